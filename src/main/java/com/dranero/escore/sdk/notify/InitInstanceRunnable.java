/*
 * Resets SDK start-up state on a background thread, started from SdkSession.startInitInstance. It
 * clears the AppConfig flags and counters, stores the caller's callback and a new UserInfo, and
 * sets up the notification manager and thread table in SdkSession. It then starts StatsManager and
 * starts DownloadEngine with product and channel data, so notification and download code must not
 * run before this finishes.
 */
package com.dranero.escore.sdk.notify;

import android.app.NotificationManager;
import android.content.Context;

import com.download.engine.core.DownloadEngine;
import com.download.engine.core.Logger;
import com.dranero.escore.sdk.AppConfig;
import com.dranero.escore.sdk.http.DownloadEngineCallback;
import com.dranero.escore.sdk.model.Callback;
import com.dranero.escore.sdk.model.UserInfo;
import com.dranero.escore.sdk.stats.StatsManager;
import com.dranero.escore.sdk.util.DensityUtil;

import java.util.Hashtable;

import org.json.JSONObject;

class InitInstanceRunnable implements Runnable {
	private final Callback callback;
	private final Context context;

	InitInstanceRunnable(Callback callback, Context context) {
		this.callback = callback;
		this.context = context;
	}

	public void run() {
		try {
			// Math.random()*5 is in [0,5); adding 5 and truncating gives an integer from 5 to 9.
			AppConfig.randomDelay = (int) ((Math.random() * 5) + 5);
			AppConfig.userInfo = new UserInfo();
			AppConfig.callback = callback;
			AppConfig.ready = false;
			AppConfig.extraInfo1 = "";
			AppConfig.extraInfo2 = "";
			AppConfig.sdkActive = true;
			AppConfig.autoNotifyStarted = false;
			AppConfig.lastNotifyTime = 0;
			AppConfig.lastNotifyValue = 0;
			AppConfig.scoreLocked = false;
			AppConfig.actionLocked = false;
			SdkSession.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// A new table replaces any earlier one, so threads from a previous start are no longer
			// tracked after re-initialisation.
			SdkSession.notifyTable = new Hashtable<String, DownloadNotifyThread>();
			StatsManager.getInstance().init(context);
			JSONObject object = new JSONObject();
			object.put("product_id", AppConfig.productId);
			object.put("channel", DensityUtil.getChannel(context));
			object.put("sub_channel", DensityUtil.getSubChannel(context));
			object.put("oem", "123");
			// The engine gets the single DownloadEngineCallback instance, so its cancellations
			// reach DownloadTaskManager.
			DownloadEngine.getInstance().init(DownloadEngineCallback.getInstance(), context, object);
		} catch (Exception e) {
			Logger.log("[ERR]", "initInstance: " + e);
		}
	}
}
