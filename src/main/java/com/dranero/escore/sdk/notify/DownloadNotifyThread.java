/*
 * Shows one status-bar notification for one task on its own thread. Type 3 tasks get a single
 * notification under a negative id. Other types get a notification under a positive id that is
 * reposted every 0.9 s until finish clears running; it is then cancelled. finish also widens file
 * permissions for paths containing "/data/", logs action 0 and hands the task to
 * DownloadTaskManager.onTaskFinished.
 */
package com.dranero.escore.sdk.notify;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.download.engine.core.Logger;
import com.dranero.escore.sdk.AppConfig;
import com.dranero.escore.sdk.model.DownloadTask;
import com.dranero.escore.sdk.util.UrlUtil;

public class DownloadNotifyThread extends Thread {

	private Context context;
	public DownloadTask task;
	/**
	 * Volatile because finish is called from a different thread than run, and the loop in run must
	 * see the change.
	 */
	volatile boolean running = true;

	public DownloadNotifyThread(Context context, DownloadTask task) {
		this.context = context;
		this.task = task;
	}

	/**
	 * Clearing running lets run's loop exit after its current sleep. The task is then marked with
	 * status 2 and reported.
	 */
	public void finish() {
		try {
			running = false;
			task.status = 2;
			// Files under internal storage get their permissions opened up
			if (task.file.path.contains("/data/")) {
				String[] chmodCommand = { "chmod", "775", task.file.path };
				try {
					Process chmod = Runtime.getRuntime().exec(chmodCommand);
					chmod.waitFor();
					chmod.destroy();
				} catch (Exception e) {
					Logger.log("[ERR]", "NotifyThread finish: " + e);
				}
				// The first chmod covered the directory path. This one covers the joined path plus
				// file name, and each one's failure is logged separately.
				chmodCommand = new String[] { "chmod", "775", task.file.path + task.file.fileName };
				try {
					Process chmod = Runtime.getRuntime().exec(chmodCommand);
					chmod.waitFor();
					chmod.destroy();
				} catch (Exception e) {
					Logger.log("[ERR]", "NotifyThread finish: " + e);
				}
			}
			ActionUploader.uploadActionLog(context, 0, task.id.intValue(), task.type);
			DownloadTaskManager.onTaskFinished(context, task);
		} catch (Exception e) {
			Logger.log("[ERR]", "NotifyThread finish: " + e);
		}
	}

	@Override
	public void run() {
		try {
			// Type 3 uses the negated id, so its notification never replaces a looping
			// notification of another task: id 7 gives -7 here, 7 below.
			if (task.type == 3) {
				Notification notification = new Notification(
						android.R.drawable.stat_notify_more, task.title,
						System.currentTimeMillis());
				notification.icon = android.R.drawable.star_big_on;
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				Intent tapIntent = new Intent("com.dranero.escore.sdk.NOTIFY_DOWNLOADING_CANCEL");
				Bundle tapExtras = new Bundle();
				tapExtras.putInt("notify_downloading_id", -Math.abs(task.id.intValue()));
				tapIntent.putExtras(tapExtras);
				// Both PendingIntents use task.id as their request code, but their actions differ,
				// so they do not replace each other.
				PendingIntent contentIntent = PendingIntent.getBroadcast(context, task.id,
						tapIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(context, task.title, task.info.text,
						contentIntent);
				Intent deleteIntent = new Intent("com.dranero.escore.sdk.NOTIFY_CANCEL");
				Bundle deleteExtras = new Bundle();
				deleteExtras.putString("notify_clear", "notify_clear_all");
				deleteExtras.putInt("notify_clear_id", task.id);
				deleteIntent.putExtras(deleteExtras);
				PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(
						context, task.id, deleteIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				notification.deleteIntent = pendingDeleteIntent;
				SdkSession.notificationManager
						.notify(-Math.abs(task.id.intValue()), notification);
			} else {
				Notification notification = new Notification();
				notification.icon = android.R.drawable.stat_sys_download;
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				Intent intent = new Intent("com.dranero.escore.sdk.NOTIFY_DOWNLOADING_CANCEL");
				Bundle tapExtras = new Bundle();
				tapExtras.putInt("notify_downloading_id", Math.abs(task.id.intValue()));
				intent.putExtras(tapExtras);
				PendingIntent contentIntent = PendingIntent.getBroadcast(context,
					task.id,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
				Intent deleteIntent = new Intent("com.dranero.escore.sdk.NOTIFY_CANCEL");
				Bundle deleteExtras = new Bundle();
				deleteExtras.putString("notify_clear", "notify_clear_all");
				deleteExtras.putInt("notify_clear_id", task.id);
				deleteIntent.putExtras(deleteExtras);
				PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(
					context, task.id, deleteIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
				notification.deleteIntent = pendingDeleteIntent;
				// The loop body runs at least once, so a thread finished before it starts still
				// posts once before leaving. Each pass rebuilds the text from downloadingTip and
				// the encoded file URL.
				do {
					SystemClock.sleep(900L);
					StringBuilder sb = new StringBuilder();
					sb.append(AppConfig.userInfo.downloadingTip);
					sb.append(UrlUtil.encode(task.file.url));
					String contentText = sb.toString();
					notification.setLatestEventInfo(context, task.title, contentText, contentIntent);
					SdkSession.notificationManager.notify(Math.abs(task.id.intValue()), notification);
				} while (running);
			}
		} catch (Exception e) {
			Logger.log("[ERR]", "NotifyThread: " + e);
		}
		// Cancelled only on a normal finish. If an exception ends the loop while running is still
		// true, the looping notification stays.
		if (!running && task.type != 3)
			SdkSession.notificationManager.cancel(Math.abs(task.id.intValue()));
	}

}
