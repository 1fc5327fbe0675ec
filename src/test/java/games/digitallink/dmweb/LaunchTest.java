package games.digitallink.dmweb;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherIntentShowsStartScreen() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("games.digitallink.dmweb", GameActivity.class.getName());
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, launch).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_screen).getVisibility());
    }
}
