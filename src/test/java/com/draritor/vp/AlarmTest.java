/*
 * Checks the plan alarm end to end. With an 8-hour interval it must be armed at the hour Intervall
 * gives, at minute 0, and repeat every 8 hours. Firing it must, without any screen, post
 * notification 2 and store 7 plan entries. A boot broadcast must re-arm it only while notiVP is
 * on.
 */
package com.draritor.vp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.draritor.model.Intervall;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class AlarmTest extends AppTest {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void alarmIsArmedAtTheIntervallHourAndFetchesWithoutScreen() throws Exception {
        tinydb.putInt("vpIntervall", 8);
        tinydb.putString("class", "7.2");
        // No activity is started here, so the static context that arming reads is set by hand.
        MainActivity.context = app;
        MainActivity.startVertretungenAM();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(new Intervall(8).getNextTime(tinydb), start.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, start.get(Calendar.MINUTE));
        // 8 h × 60 × 60 × 1000 gives a repeat of 28 800 000 ms.
        assertEquals(8 * 60 * 60 * 1000L, alarm.getIntervalMs());

        // Sending the operation delivers the broadcast as the alarm going off would.
        alarm.operation.send();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getNotification(2) != null);
        assertEquals(7, tinydb.getListString("vertretungenData").size());
    }

    @Test
    public void bootRearmsTheAlarmOnlyWhileNotificationsAreOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> alarms().peekNextScheduledAlarm() != null);
        // Removing the first alarm lets the second boot be judged from an empty schedule.
        alarms().getNextScheduledAlarm();
        tinydb.putBoolean("notiVP", false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // An always-true condition just runs the looper once so the second broadcast is handled.
        waitFor(() -> true);
        assertNull(alarms().peekNextScheduledAlarm());
    }
}
