/*
 * Robolectric tests of the SDK against a local EScoreService. AppConfig.proxyAddress points at
 * that server, and the stored test_mode flag is set, so HttpUtil sends through it while requests
 * still name the service host. Every test begins with init, which calls startInitInstance and
 * polls for the uuid, and ends with recordAppClose and stopping the server. task saves a row to
 * DataRepository with extra = 40 + id. startDownloading registers a DownloadNotifyThread in
 * SdkSession.notifyTable and waits for its notification. Callback events are recorded as strings
 * in calls for exact comparison.
 */
package com.dranero.escore.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.download.engine.core.EngineConfig;
import com.download.engine.core.task.EngineTask;
import com.dranero.escore.sdk.http.DownloadEngineCallback;
import com.dranero.escore.sdk.http.HttpUtil;
import com.dranero.escore.sdk.model.Callback;
import com.dranero.escore.sdk.model.DownloadTask;
import com.dranero.escore.sdk.notify.ActionUploader;
import com.dranero.escore.sdk.notify.AutoNotifier;
import com.dranero.escore.sdk.notify.DataRepository;
import com.dranero.escore.sdk.notify.DownloadNotifyThread;
import com.dranero.escore.sdk.notify.ScoreSync;
import com.dranero.escore.sdk.notify.SdkSession;

import escoreservice.EScoreService;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class EScoreSdkTest {
    /**
     * Base URL of the remote service; the local server receives these requests through the proxy
     * address.
     */
    private static final String SERVICE = "http://sdk.service.example/EScore_Service/";
    private final List<String> calls = new ArrayList<String>();
    private final Callback callback = new Callback() {
        public void onError(int type, int code, String message) {
            calls.add("error " + type + " " + code + " " + message);
        }

        public void onScoreChanged(int type, int score, int updateScore, String unit) {
            calls.add("score " + type + " " + score + " " + updateScore + " " + unit);
        }
    };
    private Application context;
    private EScoreService service;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the server bind any free port, read back through port().
        service = new EScoreService(0);
        AppConfig.proxyAddress = "127.0.0.1:" + service.port();
        AppConfig.productId = "lies";
        AppConfig.appKey = "key-1";
        AppConfig.channel = "store";
        // Written before init so that StatsManager.init reads test mode as on.
        context.getSharedPreferences("escore_sdk", Context.MODE_PRIVATE).edit().putBoolean("test_mode", true).commit();
        init();
    }

    @After
    public void tearDown() {
        // Ending the session here lets the next test's init start from an inactive state.
        SdkSession.recordAppClose(context);
        service.stop();
    }

    private void init() throws InterruptedException {
        // Clearing uuid lets the loop below detect that init has finished, since startInitInstance
        // can return before setting it; 500 polls of 10 ms allow up to 5 s.
        AppConfig.uuid = null;
        SdkSession.startInitInstance(context, callback);
        for (int i = 0; i < 500 && AppConfig.uuid == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(AppConfig.uuid);
    }

    private DownloadTask task(int id, int type) {
        DownloadTask task = new DownloadTask();
        task.id = id;
        task.type = type;
        task.title = "Offer " + id;
        // Task 7 therefore carries 47, which directPushRecordsTheNotifiedTask expects in
        // lastNotifyValue.
        task.extra = 40 + id;
        task.info.text = "Install and earn points";
        task.file.path = context.getFilesDir() + "/";
        task.file.fileName = "offer.apk";
        // The space makes URL encoding visible in the downloading text as "+".
        task.file.url = "http://cdn.example/offer " + id + ".apk";
        DataRepository.saveTask(context, task);
        return task;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private DownloadNotifyThread startDownloading(int id) throws InterruptedException {
        DownloadTask task = task(id, 0);
        DownloadNotifyThread thread = new DownloadNotifyThread(context, task);
        // Registered under the id string, the key cancelTask looks up.
        SdkSession.notifyTable.put(String.valueOf(id), thread);
        thread.start();
        // A downloading notification uses the task's positive id.
        for (int i = 0; i < 500 && notifications().getNotification(id) == null; i++) {
            Thread.sleep(10);
        }
        return thread;
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    @Test
    public void initSetsUpTheSessionAndCloseEndsIt() throws Exception {
        String uuid = AppConfig.uuid;
        String session = AppConfig.sessionId;
        assertTrue(AppConfig.sdkActive);
        assertSame(callback, AppConfig.callback);
        assertNotNull(AppConfig.userInfo.downloadingTip);
        assertNotNull(SdkSession.notificationManager);
        // A fresh session starts with no notification threads.
        assertTrue(SdkSession.notifyTable.isEmpty());

        SdkSession.recordAppClose(context);
        assertFalse(AppConfig.sdkActive);
        // The uuid was persisted on close, so the init below keeps it but gets a new session id.
        assertEquals(uuid, context.getSharedPreferences("escore_sdk", Context.MODE_PRIVATE).getString("uuid", null));
        init();
        assertEquals(uuid, AppConfig.uuid);
        assertNotEquals(session, AppConfig.sessionId);
    }

    @Test
    public void autoNotifyStartsOnceAndItsTaskPushesTheStoredNotification() {
        // Type 3 is the pushable kind here; the type 0 task must produce no notification.
        task(5, 3);
        task(6, 0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoNotifier.tryStartAutoNotify(activity, 1, 30);
        TimerTask timerTask = AppConfig.autoNotifyTask;
        assertNotNull(timerTask);
        AutoNotifier.tryStartAutoNotify(activity, 1, 30);
        // A second start leaves the existing timer task in place.
        assertSame(timerTask, AppConfig.autoNotifyTask);

        // Running the task twice still yields a single notification for task 5.
        timerTask.run();
        timerTask.run();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(SdkSession.notifyTable.get("5"));
        assertEquals(1, notifications().size());
        // Pushed notifications use the negated task id, -5 for task 5.
        Notification shown = notifications().getNotification(-5);
        assertEquals("Offer 5", text(shown, Notification.EXTRA_TITLE));
        assertEquals("Install and earn points", text(shown, Notification.EXTRA_TEXT));
        // The timer-driven push leaves lastNotifyTime at 0, unlike a direct push with false, which
        // sets it.
        assertEquals(0, AppConfig.lastNotifyTime);
    }

    private static void waitFor(Thread thread) {
        try {
            // Waits up to 5 s; the thread must then have ended rather than merely timed out.
            thread.join(5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertFalse(thread.isAlive());
    }

    @Test
    public void directPushRecordsTheNotifiedTask() {
        task(7, 3);
        AutoNotifier.pushNextNotify(context, false);
        waitFor(SdkSession.notifyTable.get("7"));
        assertEquals(47, AppConfig.lastNotifyValue);
        assertTrue(AppConfig.lastNotifyTime > 0);
        assertEquals("Offer 7", text(notifications().getNotification(-7), Notification.EXTRA_TITLE));
    }

    @Test
    public void downloadingNotificationShowsUntilFinished() throws Exception {
        DownloadNotifyThread thread = startDownloading(8);
        Notification shown = notifications().getNotification(8);
        assertEquals("Offer 8", text(shown, Notification.EXTRA_TITLE));
        assertEquals(AppConfig.userInfo.downloadingTip + "http%3A%2F%2Fcdn.example%2Foffer+8.apk",
                text(shown, Notification.EXTRA_TEXT));

        // Finishing ends the thread and removes the notification. It also uploads an action log
        // with ac 0 and stores the task with status 2.
        thread.finish();
        waitFor(thread);
        assertNull(notifications().getNotification(8));
        Map<String, String> log = service.actionLogs.get(0);
        assertEquals("0", log.get("ac"));
        assertEquals("8", log.get("id"));
        assertEquals(AppConfig.uuid, log.get("uuid"));
        List<DownloadTask> done = DataRepository.queryTasks(context, 2, -1, -1);
        assertEquals(1, done.size());
        assertEquals(Integer.valueOf(8), done.get(0).id);
    }

    @Test
    public void cancelStopsTheNotificationFromTheEngineAndFromTheNotification() throws Exception {
        DownloadNotifyThread byEngine = startDownloading(9);
        EngineTask engineTask = new EngineTask();
        engineTask.id = 9;
        // Cancels through the download engine's callback, matched to the notification by
        // engineTask.id.
        DownloadEngineCallback.getInstance().onTaskCancelled(engineTask);
        waitFor(byEngine);
        assertNull(notifications().getNotification(9));

        DownloadNotifyThread byBroadcast = startDownloading(10);
        // Fires the notification's delete broadcast; idling the main looper delivers it to the
        // receiver, which cancels task 10.
        notifications().getNotification(10).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(byBroadcast);
        assertNull(notifications().getNotification(10));
        // Neither cancelled task is recorded with status 2.
        assertEquals(0, DataRepository.queryTasks(context, 2, -1, -1).size());
    }

    @Test
    public void addScoreRewardsATaskOnceAndNeedsTheNetwork() {
        DownloadTask task = task(11, 3);
        ScoreSync.addScoreFromServer(context, task);
        ScoreSync.addScoreFromServer(context, task);
        // The first award adds 10 points, and a repeat for the same task is refused with code 1.
        assertEquals("score 3 10 10 points", calls.get(0));
        assertEquals("error 3 1 This task has already been rewarded", calls.get(1));

        // With no active network the call reports an error with code 404 and makes no other
        // callback, so calls ends with three entries.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ScoreSync.addScoreFromServer(context, task(12, 3));
        assertTrue(calls.get(2), calls.get(2).startsWith("error 3 404 "));
        assertEquals(3, calls.size());
    }

    @Test
    public void uploadsSendActionLogsAndOnlyNonEmptyCoopInfo() {
        ActionUploader.uploadActionLog(context, 1, 13, 3);
        Map<String, String> log = service.actionLogs.get(0);
        assertEquals("1", log.get("ac"));
        assertEquals("13", log.get("id"));
        assertEquals("3", log.get("page_type"));
        assertEquals(AppConfig.sessionId, log.get("sid"));

        // Coop info of only whitespace is not uploaded.
        AppConfig.coopInfo = " ";
        ActionUploader.uploadCoopInfo(context);
        assertTrue(service.coopInfos.isEmpty());
        AppConfig.coopInfo = "partner-7";
        ActionUploader.uploadCoopInfo(context);
        assertEquals("partner-7", service.coopInfos.get(0).get("coop_info"));
    }

    @Test
    public void httpGoesThroughTheTestProxyAndGivesNullOnErrors() throws Exception {
        // postToServer returns the raw body. The server saw the service host and extra aik and
        // channel values taken from AppConfig.
        byte[] body = HttpUtil.postToServer(context, SERVICE + "visit/uuid_actionlogE.do", "uuid=u-1&ac=5");
        assertEquals("{\"status\":\"ok\"}", new String(body, StandardCharsets.UTF_8));
        assertEquals("sdk.service.example", service.lastOnlineHost);
        Map<String, String> sent = service.actionLogs.get(0);
        assertEquals("5", sent.get("ac"));
        assertEquals("key-1", sent.get("aik"));
        assertEquals("store", sent.get("channel"));

        // An unknown path gives null instead of throwing.
        assertNull(HttpUtil.postToServerAlt(context, SERVICE + "visit/missing.do", "uuid=u-1"));
        assertArrayEquals("{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8),
                HttpUtil.queryResource(new HttpGet(SERVICE + "common/uuid_getCoopInfo.do")));
        assertNull(HttpUtil.queryResource(new HttpGet(SERVICE + "common/missing.do")));

        // This socket accepts connections but never answers. The request runs on its own thread,
        // so a hang fails the test through the 20 s timeout rather than blocking it.
        try (ServerSocket silent = new ServerSocket(0)) {
            AppConfig.proxyAddress = "127.0.0.1:" + silent.getLocalPort();
            FutureTask<byte[]> query = new FutureTask<byte[]>(
                    () -> HttpUtil.queryResource(new HttpGet(SERVICE + "common/uuid_getCoopInfo.do")));
            new Thread(query).start();
            assertNull(query.get(20, TimeUnit.SECONDS));
        }
    }

    @Test
    public void engineConfigComesFromTheSdkSettings() {
        EngineConfig config = DownloadEngineCallback.getInstance().getConfig();
        // The engine settings are the fixed log directory, AppConfig.logConfig and at most 3
        // tasks.
        assertEquals("/YJFDownloads/.Log/", config.logDir);
        assertEquals(AppConfig.logConfig, config.logEnabled);
        assertEquals(3, config.maxTasks);
    }
}
