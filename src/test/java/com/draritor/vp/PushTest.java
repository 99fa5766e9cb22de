/*
 * Sends push intents through the app's broadcast, runs the GcmIntentService that the receiver
 * starts, and reads the notification with id 556. The tests show that the title and text depend on
 * the guest and infoboard flags, the stored showGuestMessages and notiInfoboard choices, whether
 * the chat is open, and the GET_ACCOUNTS permission.
 */
package com.draritor.vp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.draritor.gcm.GcmIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class PushTest extends AppTest {

    /** Delivers a message as Google's push service does; returns the chat notification's text. */
    private String push(String message, String guest, String infoboard) {
        // guest and infoboard are string flags: 1 marks a guest message or an infoboard message, 0
        // a plain chat message.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "1234567890").putExtra("message", message)
                .putExtra("guest", guest).putExtra("infoboard", infoboard);
        app.sendBroadcast(push);
        // With a condition that holds at once, this call lets the broadcast be handled before the
        // started service is read.
        waitFor(() -> true);
        Intent started = shadowOf(app).getNextStartedService();
        // When no service was started, the service step is skipped and the result comes only from
        // what is posted under 556.
        if (started != null) {
            GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1).get();
            // The service handles its intent on its own looper, read by reflection from
            // mServiceLooper; idling it runs the handler so the notification exists before it is
            // read.
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(556);
        // Cancelling all clears 556 so the next push starts empty and a null result means that
        // push posted nothing.
        manager.cancelAll();
        // Title and text are joined by a colon, for example Chat and max: Hallo give Chat: max:
        // Hallo.
        return notification == null ? null
                : notification.extras.getString(Notification.EXTRA_TITLE) + ": " + notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void pushedMessagesAreNotifiedBySetting() {
        assertEquals("Chat: max: Hallo", push("max: Hallo", "0", "0"));
        assertEquals("Chat: Gast1: Hi", push("Gast1: Hi", "1", "0"));
        assertEquals("Infoboard: Neu im Infoboard", push("Neu im Infoboard", "0", "1"));
        tinydb.putBoolean("showGuestMessages", false);
        tinydb.putBoolean("notiInfoboard", false);
        assertNull(push("Gast1: Hi", "1", "0"));
        assertNull(push("Neu im Infoboard", "0", "1"));
    }

    @Test
    public void nothingStartsWhileTheChatIsOpenOrPermissionsAreMissing() {
        // The open chat flag is reset before the permission case so that case is checked on its
        // own.
        ChatFragment.active = true;
        assertNull(push("max: Hallo", "0", "0"));
        ChatFragment.active = false;
        shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        assertNull(push("max: Hallo", "0", "0"));
    }
}
