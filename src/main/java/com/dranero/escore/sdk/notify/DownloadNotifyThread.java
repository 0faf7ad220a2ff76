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
	volatile boolean running = true;

	public DownloadNotifyThread(Context context, DownloadTask task) {
		this.context = context;
		this.task = task;
	}

	public void finish() {
		try {
			running = false;
			if (this.task.status != 2)
				this.task.status = 2;
			// Files under internal storage get their permissions opened up
			if (task.file.path.contains("/data/")) {
				String[] comDir = { "chmod", "775", task.file.path };
				try {
					Process chmod = Runtime.getRuntime().exec(comDir);
					chmod.waitFor();
					chmod.destroy();
				} catch (Exception e) {
					Logger.log("[ERR]", "NotifyThread finish: " + e);
				}
				comDir = new String[] { "chmod", "775", task.file.path + task.file.fileName };
				try {
					Process chmod = Runtime.getRuntime().exec(comDir);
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
			if (task.type == 3) {
				Notification notification = new Notification(
						android.R.drawable.stat_notify_more, task.title,
						System.currentTimeMillis());
				notification.icon = android.R.drawable.star_big_on;
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				Intent intent_downnotify = new Intent("com.dranero.escore.sdk.NOTIFY_DOWNLOADING_CANCEL");
				Bundle dnBundle = new Bundle();
				dnBundle.putInt("notify_downloading_id", -Math.abs(task.id.intValue()));
				intent_downnotify.putExtras(dnBundle);
				PendingIntent contentIntent = PendingIntent.getBroadcast(context, task.id,
						intent_downnotify, PendingIntent.FLAG_UPDATE_CURRENT);
				String contentText = task.info.text;
				notification.setLatestEventInfo(context, task.title, contentText,
						contentIntent);
				Intent intent_canceldon = new Intent("com.dranero.escore.sdk.NOTIFY_CANCEL");
				Bundle temp3 = new Bundle();
				temp3.putString("notify_clear", "notify_clear_all");
				temp3.putInt("notify_clear_id", task.id);
				intent_canceldon.putExtras(temp3);
				PendingIntent pendingIntent_canceldon = PendingIntent.getBroadcast(
						context, task.id, intent_canceldon,
						PendingIntent.FLAG_UPDATE_CURRENT);
				notification.deleteIntent = pendingIntent_canceldon;
				SdkSession.notificationManager
						.notify(-Math.abs(task.id.intValue()), notification);
			} else {
				Notification notification = new Notification();
				notification.icon = android.R.drawable.stat_sys_download;
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				Intent intent = new Intent("com.dranero.escore.sdk.NOTIFY_DOWNLOADING_CANCEL");
				Bundle temp = new Bundle();
				temp.putInt("notify_downloading_id", Math.abs(task.id.intValue()));
				intent.putExtras(temp);
				PendingIntent contentIntent = PendingIntent.getBroadcast(context,
					task.id,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
				Intent intent_canceldon = new Intent("com.dranero.escore.sdk.NOTIFY_CANCEL");
				Bundle temp3 = new Bundle();
				temp3.putString("notify_clear", "notify_clear_all");
				temp3.putInt("notify_clear_id", task.id);
				intent_canceldon.putExtras(temp3);
				PendingIntent pendingIntent_canceldon = PendingIntent.getBroadcast(
					context, task.id, intent_canceldon,
					PendingIntent.FLAG_UPDATE_CURRENT);
				notification.deleteIntent = pendingIntent_canceldon;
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
		if (!running && task.type != 3)
			SdkSession.notificationManager.cancel(Math.abs(task.id.intValue()));
	}

}
