/*
 * Checks three screens opened through the navigation drawer: the settings choices filled from the
 * downloaded class and teacher lists, the infoboard text with its fallback and its error toast,
 * and the info pager whose arrow buttons hide at either end.
 */
package com.draritor.vp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTest {

    @Test
    public void downloadedListsFillTheSettingsChoices() {
        MainActivity activity = start();
        activity.onNavigationDrawerItemSelected(4);
        waitFor(() -> true);
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        ListPreference classes = (ListPreference) settings.findPreference("settingsClass");
        assertEquals("Alle Klassen", classes.getEntries()[0]);
        assertEquals("all", classes.getEntryValues()[0]);
        // Entry 0 is the added all-classes choice, so entry 8 is the class at index 7 of the
        // stored list; the teacher choices have no such entry.
        assertEquals("Klasse 10.3", classes.getEntries()[8]);
        ListPreference teachers = (ListPreference) settings.findPreference("settingsTeacher");
        assertArrayEquals(new CharSequence[]{"ABC", "KLE", "MEI", "MUE", "SCH"}, teachers.getEntryValues());
        assertEquals("Lehrer ABC", teachers.getEntries()[0]);
    }

    @Test
    public void infoboardShowsItsTextOrTheFallback() throws Exception {
        MainActivity activity = start();
        activity.onNavigationDrawerItemSelected(2);
        waitFor(() -> activity.findViewById(R.id.infoboard) != null
                && ((TextView) activity.findViewById(R.id.infoboard)).getText().toString().startsWith("Am Freitag"));
        // Without infoboard.txt the reopened screen shows its fallback text.
        new File(data, "infoboard.txt").delete();
        activity.onNavigationDrawerItemSelected(2);
        waitFor(() -> ((TextView) activity.findViewById(R.id.infoboard)).getText().toString()
                .equals("Aktuell gibt es keine Informationen hier."));

        // With requests answered by status 500 and body Fehler, opening the infoboard and
        // switching at once to the info screen must still end in the error toast after the
        // infoboard fragment is gone.
        answerAll(500, "Fehler");
        activity.onNavigationDrawerItemSelected(2);
        activity.getFragmentManager().executePendingTransactions();
        activity.onNavigationDrawerItemSelected(5);
        activity.getFragmentManager().executePendingTransactions();
        waitFor(() -> "Fehler beim Abfragen der Daten.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void infoHasFivePagesWithArrows() {
        MainActivity activity = start();
        activity.onNavigationDrawerItemSelected(5);
        settle(activity);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPagerInfo);
        View left = activity.findViewById(R.id.infoLeftArrow);
        View right = activity.findViewById(R.id.infoRightArrow);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(View.INVISIBLE, left.getVisibility());
        // Five right clicks on five pages: the item stops at index 4, so the last click changes
        // nothing and the right arrow is then hidden.
        for (int page = 1; page < 6; page++) {
            right.performClick();
            settle(activity);
            assertEquals(Math.min(page, 4), pager.getCurrentItem());
        }
        assertEquals(View.INVISIBLE, right.getVisibility());
        left.performClick();
        settle(activity);
        // One left click from the last page goes to index 3 and shows the right arrow again.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.VISIBLE, right.getVisibility());
    }
}
