/*
 * Holds the notification state shared by the notify package and the SDK's start and close entry
 * points. startInitInstance fills the two static fields on a new thread. recordAppClose saves
 * stats, releases the download engine and resets the AppConfig notify state, so tryStartAutoNotify
 * can start again.
 */
package com.dranero.escore.sdk.notify;

import android.app.NotificationManager;
import android.content.Context;

import com.download.engine.core.DownloadEngine;
import com.download.engine.core.Logger;
import com.dranero.escore.sdk.AppConfig;
import com.dranero.escore.sdk.model.Callback;
import com.dranero.escore.sdk.stats.StatsManager;

import java.util.Hashtable;

public class SdkSession {

    /**
     * Both fields stay null until InitInstanceRunnable runs; before that, DownloadNotifyThread and
     * AutoNotifier would fail on them.
     */
    public static NotificationManager notificationManager = null;
    public static Hashtable<String, DownloadNotifyThread> notifyTable = null;

    /**
     * Resetting autoNotifyStarted lets tryStartAutoNotify schedule again in a later session. The
     * Timer itself keeps its thread.
     */
    public static void recordAppClose(Context context) {
        try {
            StatsManager.getInstance().save();
            DownloadEngine.getInstance().release();
            if (AppConfig.autoNotifyTask != null) {
                AppConfig.autoNotifyTask.cancel();
            }
            AppConfig.sdkActive = false;
            AppConfig.autoNotifyStarted = false;
            AppConfig.lastNotifyTime = 0;
            AppConfig.lastNotifyValue = 0;
        } catch (Exception e) {
            Logger.log("[ERR]", "recordAppClose: " + e);
        }
    }

	/**
	 * Returns at once. Initialisation finishes later on its own thread, and callers get no signal
	 * when it completes.
	 */
	public static void startInitInstance(Context context, Callback callback) {
		Thread exeThread = new Thread(new InitInstanceRunnable(callback, context));
		exeThread.start();
	}
}
