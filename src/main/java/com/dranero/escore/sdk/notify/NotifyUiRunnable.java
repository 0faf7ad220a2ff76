package com.dranero.escore.sdk.notify;

import android.content.Context;

class NotifyUiRunnable implements Runnable {
	final NotifyTimerTask timerTask;
	private final Context context;

	NotifyUiRunnable(NotifyTimerTask nTimerTask, Context context) {
		timerTask = nTimerTask;
		this.context = context;
	}

	public void run() {
		AutoNotifier.pushNextNotify(context, true);
	}

}
