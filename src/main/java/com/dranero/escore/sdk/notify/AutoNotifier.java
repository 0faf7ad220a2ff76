/*
 * Drives repeating notifications: a shared Timer runs a NotifyTimerTask every few minutes, which
 * leads back to pushNextNotify on the UI thread. pushNextNotify takes the first task returned by
 * DataRepository.queryTasks and starts one DownloadNotifyThread per task id, recording it in
 * SdkSession.notifyTable. State is shared through AppConfig (autoNotifyTask, autoNotifyStarted,
 * lastNotify*). SdkSession.recordAppClose cancels the task and resets the flag.
 */
package com.dranero.escore.sdk.notify;

import android.content.Context;

import com.download.engine.core.Logger;
import com.dranero.escore.sdk.AppConfig;
import com.dranero.escore.sdk.model.DownloadTask;
import com.dranero.escore.sdk.util.DensityUtil;

import java.util.List;
import java.util.Timer;

public class AutoNotifier {
    /**
     * A single Timer that lives for the whole process; later schedules reuse its thread.
     */
    private static Timer timer;

    private static void startAutoNotify(Context context, int mins) {
        if (timer == null)
            timer = new Timer();
        if (AppConfig.autoNotifyTask != null) {
            AppConfig.autoNotifyTask.cancel();
        }
        try {
            AppConfig.autoNotifyTask = new NotifyTimerTask(context);
            // Both the first delay and the period are mins minutes, in milliseconds: 5 gives
            // 300000 ms. Any earlier task was cancelled just above, so only one task runs at a
            // time.
            timer.schedule(AppConfig.autoNotifyTask, mins * 60 * 1000, mins * 60 * 1000);
        } catch (Exception e) {
            Logger.log("[ERR]", "startAutoNotify: " + e);
        }
    }

    /**
     * Starts only when i is 1, the network is up, and no schedule was started since the flag was
     * last reset.
     */
    public static void tryStartAutoNotify(Context context, int i, int mins) {
        if (DensityUtil.isNetworkAvailable(context) && i == 1
                && !AppConfig.autoNotifyStarted) {
            startAutoNotify(context, mins);
            AppConfig.autoNotifyStarted = true;
        }
    }

    public static void pushNextNotify(Context context, boolean willCheckTime) {
        if (DensityUtil.isNetworkAvailable(context)) {
            List<DownloadTask> list = DataRepository.queryTasks(context, -1, 3, -1);
            if (list != null && list.size() > 0) {
                DownloadTask task = list.get(0);
                // The table is keyed by the id's string form. A task that already has a thread is
                // skipped, so repeated calls never start a second thread for the same id.
                DownloadNotifyThread newNotifyThread = SdkSession.notifyTable
                        .get(String.valueOf(task.id));
                if (newNotifyThread == null) {
                    newNotifyThread = new DownloadNotifyThread(context, task);
                    SdkSession.notifyTable.put(String.valueOf(task.id),
                            newNotifyThread);
                    newNotifyThread.start();
                    // Only calls that are not timer-driven record the task's extra value and the
                    // current time. Timer calls pass true and leave these unchanged.
                    if (!willCheckTime) {
                        AppConfig.lastNotifyValue = task.extra;
                        AppConfig.lastNotifyTime = System.currentTimeMillis();
                    }
                }
            }
        }
    }
}
