/*
 * Checks what a start of MainActivity leaves behind: downloaded class and teacher lists in tinydb,
 * one push registration recorded by the test server, a stored plan, a scheduled refresh alarm and
 * the plan fragment on screen, and that each navigation drawer position swaps in its own fragment.
 */
package com.draritor.vp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Fragment;
import android.content.Context;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startLoadsListsRegistersArmsAlarmAndShowsPlan() {
        MainActivity activity = start();
        assertEquals("5.1", tinydb.getListString("listClasses").get(0));
        assertTrue(tinydb.getListString("listTeacher").contains("MUE"));
        assertFalse(tinydb.getString("lastRefreshClasses").isEmpty());
        // Registration runs in the background, so the test waits until the server has recorded
        // exactly one.
        waitFor(() -> server.registrations.size() == 1);
        assertNotNull(server.registrations.get(0));
        assertFalse(tinydb.getListString("vertretungenData").isEmpty());
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof VertretungenFragment);
    }

    @Test
    public void drawerShowsEachScreen() {
        MainActivity activity = start();
        // Positions 0 and 1 both show VertretungenFragment; only their art argument tells them
        // apart, 1 for position 0 and 2 for position 1.
        Class<?>[] screens = {VertretungenFragment.class, VertretungenFragment.class, InfoboardFragment.class,
                ChatFragmentLogin.class, SettingsFragment.class, InfoFragment.class};
        for (int position = 0; position < screens.length; position++) {
            activity.onNavigationDrawerItemSelected(position);
            // The fragment transaction has to run before content_frame shows the new screen.
            settle(activity);
            Fragment shown = activity.getFragmentManager().findFragmentById(R.id.content_frame);
            assertEquals(screens[position], shown.getClass());
            if (position < 2) {
                assertEquals(position + 1, shown.getArguments().getInt("art"));
            }
        }
    }
}
