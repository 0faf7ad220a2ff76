/*
 * Runs on the Timer's thread and moves each tick onto the UI thread through NotifyUiRunnable.
 */
package com.dranero.escore.sdk.notify;

import android.app.Activity;
import android.content.Context;

import java.util.TimerTask;

class NotifyTimerTask extends TimerTask {
	private final Context context;

	NotifyTimerTask(Context context) {
		this.context = context;
	}

	/**
	 * The context passed to AutoNotifier must be an Activity, or this cast throws on the timer
	 * thread.
	 */
	public void run() {
		((Activity) context).runOnUiThread(new NotifyUiRunnable(this, context));
	}

}
