/*
 * Turns a notification broadcast into a cancelTask call for the id carried in the intent's extras.
 */
package com.dranero.escore.sdk.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives the tap and delete broadcasts of DownloadNotifyThread's notifications.
public class NotifyCancelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The downloading id wins when present. The clear id is only its default, and 0 is used
        // when neither extra is set.
        int id = intent.getIntExtra("notify_downloading_id", intent.getIntExtra("notify_clear_id", 0));
        // Pushed notifications use negated ids, such as -5 for task 5, so abs maps both kinds back
        // to the task id.
        DownloadTaskManager.cancelTask(Math.abs(id));
    }
}
