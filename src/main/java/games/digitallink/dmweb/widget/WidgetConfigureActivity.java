/*
 * Handles the configuration step when a widget is placed, admitting at most one configured
 * instance. The result starts as cancelled, so an invalid id or an existing configured widget ends
 * the activity without adding the new widget. Otherwise it draws the first views, records the id,
 * then returns RESULT_OK with that id.
 */
package games.digitallink.dmweb.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import games.digitallink.dmweb.R;

public final class WidgetConfigureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting the cancelled result first means any early finish, including back navigation,
        // rejects the placement.
        setResult(RESULT_CANCELED);
        int appWidgetId = getIntent().getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        );
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        if (WidgetInstanceRegistry.hasAnotherConfiguredWidget(this, appWidgetId)) {
            Toast.makeText(this, R.string.widget_single_instance, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The views are pushed before RESULT_OK so the widget has content when it first appears.
        manager.updateAppWidget(
            appWidgetId,
            DmWebWidgetProvider.buildRemoteViews(this, appWidgetId)
        );
        WidgetInstanceRegistry.markConfigured(this, appWidgetId);
        Intent resultValue = new Intent().putExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            appWidgetId
        );
        setResult(RESULT_OK, resultValue);
        finish();
    }
}
