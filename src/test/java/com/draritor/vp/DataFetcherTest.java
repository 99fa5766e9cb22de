/*
 * Tests that DataFetcher downloads the plan pages from the test data directory, stores rows and
 * messages of the day in tinydb, leaves the old plan when a page is missing, and posts class or
 * teacher notifications. The fetch helper empties lastRefresh, constructs a DataFetcher and waits
 * until lastRefresh is set again, so tests read tinydb only after a fetch has written it. stored
 * parses each JSON row of vertretungenData for one field. The notification checks read the
 * shadowed NotificationManager, where id 2 carries tomorrow's count and id 1 today's.
 */
package com.draritor.vp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.draritor.extras.Functions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

public class DataFetcherTest extends AppTest {

    private void fetch() {
        // Emptying lastRefresh first gives waitFor a change to watch; without it the wait could
        // end at once on a value left by start or an earlier fetch.
        tinydb.putString("lastRefresh", "");
        // Constructing the fetcher is enough to start the download; the object itself is not kept.
        new DataFetcher(app, app, null, false, false);
        waitFor(() -> !tinydb.getString("lastRefresh").isEmpty());
    }

    private List<String> stored(String key) throws Exception {
        List<String> values = new ArrayList<>();
        // Each stored entry is one JSON-encoded row; getString throws if a row lacks the key,
        // which fails the test.
        for (String entry : tinydb.getListString("vertretungenData")) {
            values.add(new JSONObject(entry).getString(key));
        }
        return values;
    }

    @Test
    public void downloadFollowsRefreshPagesAndDropsNewClasses() throws Exception {
        fetch();
        // Seven rows in page order; the dates on the next line show that the last row, 7.1, is
        // dated today although it follows tomorrow's rows.
        assertEquals(List.of("7.2", "8", "9.1", "7.2", "10.3", "10", "7.1"), stored("klasse"));
        assertEquals(List.of(day(0), day(0), day(0), day(1), day(1), day(1), day(0)), stored("date"));
        assertEquals("---", stored("text").get(0));
        List<String> motd = tinydb.getListString("motdData");
        // Two messages are stored; the first is dated today and carries the cleaning-duty line.
        assertEquals(2, motd.size());
        assertEquals(day(0), new JSONObject(motd.get(0)).getString("date"));
        assertTrue(new JSONObject(motd.get(0)).getString("text").contains("Reinigungsdienst: Klasse 7.2"));
    }

    @Test
    public void failedRequestLeavesTheStoredPlan() {
        // start leaves a stored plan and refresh time, which serve as the baseline after the
        // failed refresh.
        MainActivity activity = start();
        String plan = tinydb.getString("vertretungenData");
        String lastRefresh = tinydb.getString("lastRefresh");
        // Page f2 holds tomorrow's plan; deleting its file makes that request fail during the
        // refresh.
        new java.io.File(data, "planschueler/f2/subst_001.htm").delete();
        activity.findViewById(R.id.action_refresh).performClick();
        // The refresh shows a dialog; waiting until it closes means the failed fetch has finished.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Both the rows and the refresh time must be unchanged, so today's page alone is not
        // written over the stored plan.
        assertEquals(plan, tinydb.getString("vertretungenData"));
        assertEquals(lastRefresh, tinydb.getString("lastRefresh"));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void assertNotified(int id, String text, String title) {
        Notification notification = notifications().getNotification(id);
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
    }

    /** Today's substitution is notified only while its lesson is still ahead. */
    private void assertTodayNotifiedWhileAhead(int lesson, String title) {
        // The expected result depends on the wall clock: while the millisecond time returned for
        // this lesson number is still ahead, today's row is notified, otherwise no notification
        // with id 1 exists.
        if (System.currentTimeMillis() < Functions.getHourTime(lesson)) {
            assertNotified(1, "Du hast heute 1 Vertretung!", title);
        } else {
            assertNull(notifications().getNotification(1));
        }
    }

    @Test
    public void classSubstitutionsAreNotifiedOnce() {
        // Class 7.2 has one row today in lesson 3 and one row tomorrow, which gives both counts of
        // one.
        tinydb.putString("class", "7.2");
        fetch();
        assertNotified(2, "Du hast morgen 1 Vertretung!", "Vertretungsplan (Klasse)");
        assertTodayNotifiedWhileAhead(3, "Vertretungsplan (Klasse)");
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A second fetch of the same plan posts nothing, so rows already notified are remembered
        // between fetches.
        fetch();
        assertEquals(0, notifications().size());
    }

    @Test
    public void todaysRowWithoutLessonIsStoredAndNotified() throws Exception {
        Path page = data.toPath().resolve("planschueler/f1/subst_001.htm");
        // Blanking the lesson cell of today's page f1 leaves the first 7.2 row without a lesson.
        Files.writeString(page, Files.readString(page).replace("<td class=\"list\">3</td>", "<td class=\"list\"></td>"));
        tinydb.putString("class", "7.2");
        fetch();
        // The empty lesson is stored as ---, and this row is notified for today whatever the clock
        // shows, unlike the lesson 3 case.
        assertEquals("---", stored("stunde").get(0));
        assertNotified(1, "Du hast heute 1 Vertretung!", "Vertretungsplan (Klasse)");
    }

    @Test
    public void teacherSubstitutionsAreNotified() {
        tinydb.putString("class", "7.2");
        tinydb.putString("teacher", "SCH");
        // vpArt 1 switches notifications to the teacher plan; teacher SCH then has one row
        // tomorrow and one in lesson 5 today.
        tinydb.putInt("vpArt", 1);
        fetch();
        assertNotified(2, "Du hast morgen 1 Vertretung!", "Vertretungsplan (Lehrer)");
        assertTodayNotifiedWhileAhead(5, "Vertretungsplan (Lehrer)");
    }
}
