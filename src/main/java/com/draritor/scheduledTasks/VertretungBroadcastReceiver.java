/*
 * Handles each alarm tick. A new DataFetcher is created only when Functions.haveNetworkConnection
 * reports a connection; otherwise the tick does nothing and waits for the next one.
 */
package com.draritor.scheduledTasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draritor.extras.Functions;
import com.draritor.vp.DataFetcher;

public class VertretungBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Functions.haveNetworkConnection(context)) {
            new DataFetcher(context, context, null, false, false);
        }
    }
}
