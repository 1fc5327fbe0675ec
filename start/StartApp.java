/*
 * Launches the app under Robolectric and prints what it shows. GameActivity is built from a
 * launcher intent, and its root view is printed and possibly saved. Start is then tapped, and the
 * main looper is idled until the WebView reports a loaded URL. Next, widget id 1 is bound to the
 * provider, the configure activity runs for it, and the view the shadow manager holds for that id
 * is printed and saved. print walks visible views depth first, adding two spaces of indent per
 * level, and save draws a bitmap only in native graphics mode.
 */
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import games.digitallink.dmweb.GameActivity;
import games.digitallink.dmweb.R;
import games.digitallink.dmweb.widget.DmWebWidgetProvider;
import games.digitallink.dmweb.widget.WidgetConfigureActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The app's start under Robolectric: GameActivity from its launcher intent, Start tapped, then one
 * widget placed the way a home screen does. It prints what the screen and the widget show and,
 * where Robolectric's native graphics load, saves target/start-screen.png and
 * target/start-widget.png. Run: mvn -B test -Dstart -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final String PACKAGE = "games.digitallink.dmweb";

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(PACKAGE, GameActivity.class.getName());
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, launch).setup().get();
        View screen = activity.findViewById(R.id.game_root);
        System.out.println("== Screen");
        print(screen, "");
        save(screen, "start-screen.png");

        activity.findViewById(R.id.start_game_button).performClick();
        WebView webView = activity.findViewById(R.id.game_webview);
        // Waits at most 100 rounds of 50 ms, about five seconds, idling the main looper each round
        // so queued work can run; if no URL has loaded by then, the run still goes on and prints
        // null.
        for (int i = 0; i < 100 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== After Start");
        print(screen, "");
        System.out.println("WebView URL: " + shadowOf(webView).getLastLoadedUrl());

        // A home screen allocates and binds an id, runs the configure activity, then shows the
        // RemoteViews the provider set.
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        ShadowAppWidgetManager home = shadowOf(manager);
        // bindAppWidgetIdIfAllowed binds only when the host allows it, so this permission must be
        // set before the call below.
        home.setAllowedToBindAppWidgets(true);
        // The id is picked here rather than allocated through a host.
        int widgetId = 1;
        manager.bindAppWidgetIdIfAllowed(widgetId, new ComponentName(PACKAGE,
            DmWebWidgetProvider.class.getName()));
        Robolectric.buildActivity(WidgetConfigureActivity.class, new Intent()
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
        // Runs work left on the main looper during configuration before the widget's view is read.
        shadowOf(Looper.getMainLooper()).idle();
        View widget = home.getViewFor(widgetId);
        System.out.println("== Widget " + widgetId);
        print(widget, "");
        save(widget, "start-widget.png");
    }

    private static void print(View view, String indent) {
        // A null view prints nothing, and a hidden or gone view is skipped together with its whole
        // subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        // Views without an id print an empty name.
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + name + text
            + (view.isEnabled() ? "" : " (disabled)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    private static void save(View view, String name) throws Exception {
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) return;
        // A view not yet laid out has width or height 0 and takes 480 by 800 instead; a view laid
        // out 300 wide with height 0 is drawn at 300 by 800.
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/" + name);
    }
}
