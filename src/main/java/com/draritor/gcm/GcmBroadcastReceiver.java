/*
 * Receives push-message broadcasts and hands them to GcmIntentService while holding a wake lock.
 * It does this only when both the accounts permission and the phone-state permission are granted
 * and the chat screen is not active.
 */
package com.draritor.gcm;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.draritor.vp.ChatFragment;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Both permission checks must pass. If either one is denied, the message is dropped
        // without any log entry.
        int perGetAccounts = ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS);
        int perTelefon = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if (perGetAccounts == PackageManager.PERMISSION_GRANTED && perTelefon == PackageManager.PERMISSION_GRANTED) {
            ComponentName comp = new ComponentName(context.getPackageName(),
                    GcmIntentService.class.getName());
            // While ChatFragment.active is true the message is only logged, so GcmIntentService
            // does not run and posts no notification for it.
            if (!ChatFragment.active) {
                startWakefulService(context, intent.setComponent(comp));
            } else {
                Log.d("DrariTor GCM", "Chat war aktiv");
            }
        }
        // The result code is set to OK on every path, including the paths where the message was
        // dropped.
        setResultCode(Activity.RESULT_OK);
    }
}
