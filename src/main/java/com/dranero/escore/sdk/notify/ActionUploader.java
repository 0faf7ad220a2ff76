/*
 * Reports SDK state to the service, the co-operation info and per-item action events, through
 * HttpUtil.postToServerAlt. Each call is skipped when the network is down, and it blocks for the
 * whole post, including retries.
 */
package com.dranero.escore.sdk.notify;

import android.content.Context;

import com.dranero.escore.sdk.AppConfig;
import com.dranero.escore.sdk.http.HttpUtil;
import com.dranero.escore.sdk.util.DensityUtil;

public class ActionUploader {
	
	public static void uploadCoopInfo(Context context) {
		if (DensityUtil.isNetworkAvailable(context)) {
			// Posts only when coopInfo has text beyond whitespace. The server reply is discarded.
			if (AppConfig.coopInfo != null && !AppConfig.coopInfo.trim().equals(""))
					HttpUtil.postToServerAlt(context,
							"https://sdk.service.example/EScore_Service/common/uuid_getCoopInfo.do",
							"uuid=" + AppConfig.uuid +
							"&sid=" + AppConfig.sessionId +
							"&appId=" + AppConfig.productId +
							"&coop_info=" + AppConfig.coopInfo);
		}
	}

	/**
	 * The action, id and type are sent as ac, id and page_type. DownloadNotifyThread.finish calls
	 * this with action 0.
	 */
	public static void uploadActionLog(Context context, int action, int id, int type) {
		if (DensityUtil.isNetworkAvailable(context))
			HttpUtil.postToServerAlt(context,
					"https://sdk.service.example/EScore_Service/visit/uuid_actionlogE.do",
					"uuid=" + AppConfig.uuid +
					"&sid=" + AppConfig.sessionId +
					"&ac=" + action +
					"&id=" + id +
					"&page_type=" + type
					);
	}

}
