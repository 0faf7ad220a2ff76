/*
 * Runs on the UI thread for each timer tick and calls AutoNotifier.pushNextNotify.
 */
package com.dranero.escore.sdk.notify;

import android.content.Context;

class NotifyUiRunnable implements Runnable {
	final NotifyTimerTask timerTask;
	private final Context context;

	NotifyUiRunnable(NotifyTimerTask timerTask, Context context) {
		this.timerTask = timerTask;
		this.context = context;
	}

	public void run() {
		// Passes true, so ticks started by the timer never update lastNotifyValue or
		// lastNotifyTime.
		AutoNotifier.pushNextNotify(context, true);
	}

}
