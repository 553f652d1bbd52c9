package com.sytabex.musikpopsunda;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void startsWithItsList() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        assertNotNull(StartApp.find(launcher.getWindow().getDecorView(), ListView.class));
    }
}
