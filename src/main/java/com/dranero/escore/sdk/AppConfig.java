/*
 * Process-wide static settings and session state shared across the SDK. The embedding app fills
 * the identity fields, StatsManager.init assigns uuid and sessionId, and the remaining flags and
 * timer fields are read and written elsewhere in the SDK. None of these fields is volatile or
 * guarded by a lock.
 */
package com.dranero.escore.sdk;

import com.dranero.escore.sdk.model.Callback;
import com.dranero.escore.sdk.model.UserInfo;

import java.util.TimerTask;

public class AppConfig {
    // Set by the embedding app before startInitInstance.
    public static String productId;
    public static String appKey;
    public static String channel;
    public static String coopInfo;
    public static boolean logConfig = true;
    // Host (and port) that HttpUtil sends to in test mode.
    public static String proxyAddress = "10.0.0.172";

    /**
     * Kept across launches through StatsManager's preferences, while sessionId is replaced on
     * every init.
     */
    public static String uuid;
    public static String sessionId;
    public static Callback callback;
    public static UserInfo userInfo;
    public static int randomDelay;
    public static boolean ready;
    public static String extraInfo1;
    public static String extraInfo2;
    public static boolean sdkActive;
    public static boolean scoreLocked;
    public static boolean actionLocked;
    public static TimerTask autoNotifyTask;
    public static boolean autoNotifyStarted;
    public static long lastNotifyTime;
    public static int lastNotifyValue;
}
