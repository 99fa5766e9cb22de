/*
 * Reschedules the repeating alarm that fires VertretungBroadcastReceiver. After boot, onReceive
 * checks the stored notiVP flag (default true) before calling startVertretungenAM. That method can
 * also be called directly. It takes the first trigger hour from Intervall.getNextTime and the
 * repeat period from the stored vpIntervall setting.
 */
package com.draritor.scheduledTasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.draritor.extras.TinyDB;
import com.draritor.model.Intervall;

import java.util.Calendar;

public class DeviceBootReceiver extends BroadcastReceiver {
    TinyDB tinydb;

    @Override
    public void onReceive(Context context, Intent intent) {
        tinydb = new TinyDB(context);
        // Only the boot-completed action starts the alarm; any other action delivered here is
        // ignored.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            if (tinydb.getBoolean("notiVP",true)) {
                startVertretungenAM(context);
            }
        }
    }
    public static void startVertretungenAM(Context context) {
        TinyDB tinydb = new TinyDB(context);
        Intent alarmIntent = new Intent(context, VertretungBroadcastReceiver.class);
        // Request code 0 and the same target class give a matching PendingIntent on every call, so
        // a later setRepeating replaces the earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intervall intervall = new Intervall(tinydb.getInt("vpIntervall",4));
        int nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int startHour = intervall.getNextTime(tinydb);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, startHour);
        calendar.set(Calendar.MINUTE, 00);
        // Example: with startHour 7, a current time of 7:00 or 9:30 moves the first trigger to
        // 7:00 tomorrow, while 6:59 keeps it at 7:00 today.
        if (startHour <= nowHour) { //the start hour has already passed today, so start tomorrow
            calendar.add(Calendar.DATE, 1);
        }
        // The period is getIntervall() hours in milliseconds; a getIntervall() of 4 gives 4 ×
        // 3,600,000 = 14,400,000 ms.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                intervall.getIntervall() * AlarmManager.INTERVAL_HOUR, pendingIntent);
        Log.d("FFGAlarm","Alarm starts at date "+calendar.get(Calendar.DAY_OF_MONTH)+"."+calendar.get(Calendar.MONTH)+"."+calendar.get(Calendar.YEAR)+" with "+intervall.getIntervall()+" hours");
    }
}
