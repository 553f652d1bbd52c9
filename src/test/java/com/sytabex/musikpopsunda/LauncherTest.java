/*
 * Builds the launcher activity and checks that its list has one row per screen from
 * ScreensTest.screens(), in the same order, each showing that screen's "<name>_activity_title"
 * string.
 */
package com.sytabex.musikpopsunda;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheScreensInTheBuild() throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = StartApp.find(launcher.getWindow().getDecorView(), ListView.class);
        List<Object[]> screens = ScreensTest.screens();
        assertEquals(screens.size(), list.getCount());
        for (int i = 0; i < screens.size(); i++) {
            // Element 0 of each screen entry is the name used as the resource prefix.
            int title = launcher.getResources().getIdentifier(screens.get(i)[0] + "_activity_title", "string", launcher.getPackageName());
            assertEquals(launcher.getString(title), list.getItemAtPosition(i));
        }
    }
}
