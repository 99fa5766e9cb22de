package com.draritor.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.draritor.extras.Functions;
import com.draritor.extras.TinyDB;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        TinyDB tinydb = new TinyDB(this.getApplicationContext());

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             * */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                Log.i("ERRO", "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                Log.i("ERROR", "Deleted messages on server");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                if (!(extras.getString("from").equals("google.com/iid"))) {
                    if (extras.get("guest").toString().equals("1")) {
                        if (tinydb.getBoolean("showGuestMessages", true)) {
                            Functions.sendNotification(extras.get("message").toString(), this, 556, 2);
                        } else {
                            Log.d("DrariTorGCM", "Gast Nachricht erhalten aber nicht veröffentlicht (Settings)");
                        }
                    } else if (extras.get("infoboard").toString().equals("1")) {
                        if (tinydb.getBoolean("notiInfoboard", true)) {
                            Functions.sendNotification(extras.get("message").toString(), this, 556, 4);
                        }
                    } else {
                        Functions.sendNotification(extras.get("message").toString(), this, 556, 2);
                    }
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
