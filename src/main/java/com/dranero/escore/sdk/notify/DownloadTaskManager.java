/*
 * Stops the notification thread of a task through SdkSession.notifyTable, and records a finished
 * task by saving it to DataRepository.
 */
package com.dranero.escore.sdk.notify;

import android.content.Context;

import com.dranero.escore.sdk.model.DownloadTask;

public class DownloadTaskManager {
    // Ends the task's notification thread; its loop then cancels the notification.
    public static void cancelTask(int id) {
        if (SdkSession.notifyTable != null) {
            // The table is keyed by the id as a string, so threads must be registered under
            // String.valueOf of the same id.
            DownloadNotifyThread thread = SdkSession.notifyTable.get(String.valueOf(id));
            if (thread != null) {
                thread.running = false;
            }
        }
    }

    public static void onTaskFinished(Context context, DownloadTask task) {
        // Because saveTask replaces any row with the same id, this updates the stored task rather
        // than adding a duplicate.
        DataRepository.saveTask(context, task);
    }
}
