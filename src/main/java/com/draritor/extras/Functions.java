/*
 * Static helpers with no shared mutable state. They convert response bytes to text, read the clock
 * in seconds and check for a connected network. They also map a lesson number to today's start
 * time from a fixed table, read the device id, and post a notification that opens MainActivity
 * when tapped.
 */
package com.draritor.extras;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.draritor.vp.MainActivity;
import com.draritor.vp.R;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

public class Functions {

    /** Start of each lesson of the school day, lesson 1 first, as {hour, minute}. */
    private static final int[][] LESSON_START = {
            {7, 55}, {8, 40}, {9, 45}, {10, 30}, {11, 35}, {12, 20},
            {13, 30}, {14, 15}, {15, 0}, {15, 45}};

    /**
     * Null gives the empty string instead of an exception, so log lines built from a missing body
     * still work; other bytes are decoded as UTF-8.
     */
    public static String byteToString(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    /** The current time in seconds. */
    public static long getTime() {
        // Integer division drops the remainder, e.g. 12 999 ms gives 12 s; MainActivity compares
        // this with refresh times stored in seconds.
        return System.currentTimeMillis() / 1000;
    }

    public static boolean haveNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, and the check turns that into false instead of an
        // exception.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Today's start time of the given lesson in milliseconds; later lessons start with the last. */
    public static long getHourTime(int lesson) {
        // The lesson is clamped to 1..10 before one is subtracted for the index: 0 or less gives
        // lesson 1 at 7:55, 12 gives lesson 10 at 15:45, and 3 gives index 2, 9:45.
        int[] start = LESSON_START[Math.min(Math.max(lesson, 1), LESSON_START.length) - 1];
        // The calendar starts at now so the date stays today; only the time fields are replaced,
        // and zeroing seconds and milliseconds puts the result exactly on the minute.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, start[0]);
        calendar.set(Calendar.MINUTE, start[1]);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static String getImei(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    /** art: 0 class plan, 1 teacher plan, 2 chat, 4 infoboard. */
    public static void sendNotification(String msg, Context context, int id, int art) {
        String title;
        // Code 3 has no title of its own, so it and every other unlisted value fall to the app
        // name.
        switch (art) {
            case 0: title = "Vertretungsplan (Klasse)"; break;
            case 1: title = "Vertretungsplan (Lehrer)"; break;
            case 2: title = "Chat"; break;
            case 4: title = "Infoboard"; break;
            default: title = context.getString(R.string.app_name);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
        // PendingIntent, refreshed on each call.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // The long text expands through BigTextStyle, and a tap removes the notification; posting
        // again with the same id replaces it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentIntent(intent)
                .setAutoCancel(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }
}
