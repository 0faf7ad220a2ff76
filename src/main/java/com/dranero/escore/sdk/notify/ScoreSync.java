/*
 * Asks the service to add score for a task and passes the result to AppConfig.callback, always
 * with category 3. Success calls onScoreChanged with score, updateScore and unit from "data". An
 * "error" status calls onError with the server's code and message. A reply that cannot be parsed
 * gives onError(-1). If the network is down, onError(404) is sent before any request.
 */
package com.dranero.escore.sdk.notify;

import android.content.Context;

import com.download.engine.core.Logger;
import com.dranero.escore.sdk.AppConfig;
import com.dranero.escore.sdk.http.HttpUtil;
import com.dranero.escore.sdk.model.DownloadTask;
import com.dranero.escore.sdk.util.DensityUtil;
import com.dranero.escore.sdk.util.JsonUtil;

import org.json.JSONObject;

public class ScoreSync {

	public static void addScoreFromServer(Context context, DownloadTask task) {
		if (!DensityUtil.isNetworkAvailable(context))
			AppConfig.callback.onError(3, 404, "当前网络不可用, 请检查网络!");
		else {
			StringBuilder sb = new StringBuilder();
			sb.append("uuid=");
			sb.append(AppConfig.uuid);
			sb.append("&sid=");
			sb.append(AppConfig.sessionId);
			sb.append("&id=");
			sb.append(task.id);
			sb.append("&pageType=");
			sb.append(task.type);
			String code = sb.toString();
			// Blocks for up to two attempts. A null result after both attempts sends no callback
			// at all.
			byte[] scoreData = HttpUtil.postToServerAlt(context,
					"https://sdk.service.example/EScore_Service/visit/uuid_addScoreE.do", code);
			if (scoreData != null) {
				try {
					JSONObject returnJson = JsonUtil.parse(scoreData);
                    Logger.log("[SDK]", "addScoreFromServer returnJson: " + returnJson.toString());
					String status = returnJson.getString("status");
					JSONObject dataJson = returnJson.getJSONObject("data");
					// Statuses other than ok and error are ignored without a callback.
					if (dataJson != null) {
						if (status.equalsIgnoreCase("ok")) {
							int score = dataJson.getInt("score");
							int updateScore = dataJson.getInt("updateScore");
							String scoreUnit = dataJson.getString("unit");
							AppConfig.callback.onScoreChanged(3, score, updateScore, scoreUnit);
						} else if (status.equalsIgnoreCase("error")) {
							int errorCode = dataJson.getInt("code");
							String msg = dataJson.getString("message");
							// An error whose message is empty or whitespace is dropped without a
							// callback.
							if (msg != null && !msg.trim().equals(""))
								AppConfig.callback.onError(3, errorCode, msg);
						}
					}
				} catch (Exception e) {
					Logger.log("[ERR]", "addScoreFromServer: " + e);
					// Missing keys or non-JSON bytes all end up here as code -1.
					AppConfig.callback.onError(3, -1, "服务器返回数据有误, 请稍后重试!");
				}
			}
		}
	}

}
