/*
 * Checks the tab bar under Robolectric. Launch must show the Radio tab with the first bar child
 * selected. Clicking any child must switch the tab and its activity and leave only that child
 * selected. Host.end runs after each test so the proxy and background tasks finish.
 */
package com.jaldetec.android.afterhours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AfterhoursTest {

    @After
    public void end() throws Exception {
        Host.end();
    }

    @Test
    public void startsOnTheRadioTabMarkedSelected() throws Exception {
        AfterhoursActivity app = Host.launch();
        assertEquals(app.getString(R.string.radio), app.getTabHost().getCurrentTabTag());
        assertTrue(Host.current() instanceof RadioActivity);
        assertTrue(((ViewGroup) app.findViewById(R.id.tabs)).getChildAt(0).isSelected());
    }

    @Test
    public void tapsSwitchTabsAndMoveTheMark() throws Exception {
        AfterhoursActivity app = Host.launch();
        ViewGroup tabBar = app.findViewById(R.id.tabs);
        String[] labels = {"radio", "settings", "about", "schedule", "share"};
        Class<?>[] activities = {RadioActivity.class, SettingsActivity.class, AboutActivity.class,
                ScheduleActivity.class, ShareActivity.class};
        // Walks the tabs from last to first so that every tap changes the tab, the Radio tap at
        // index 0 included.
        for (int i = labels.length - 1; i >= 0; i--) {
            tabBar.getChildAt(i).performClick();
            // Tags are compared in lower case, so they need match the labels only when case is
            // ignored.
            assertEquals(labels[i], app.getTabHost().getCurrentTabTag().toLowerCase());
            assertTrue(activities[i].isInstance(Host.current()));
            for (int j = 0; j < labels.length; j++)
                assertEquals(i == j, tabBar.getChildAt(j).isSelected());
        }
    }
}
