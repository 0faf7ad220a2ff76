/*
 * Sends the SDK's HTTP traffic over one shared, lazily built Apache HttpClient. postToServer and
 * postToServerAlt wrap the caller's key=value string with fixed SDK fields and encode it into a
 * single form field "m". They try requestPost twice, three seconds apart. requestPost and
 * queryResource set per-request timeouts and go through executeRequest, which may reroute the
 * request through a proxy and turns any status other than 200 or 206 into null. Every failure is
 * logged and returned as null rather than thrown.
 */
package com.dranero.escore.sdk.http;

import android.content.Context;
import android.os.SystemClock;

import com.download.engine.core.Logger;
import com.dranero.escore.sdk.AppConfig;
import com.dranero.escore.sdk.stats.StatsManager;
import com.dranero.escore.sdk.util.JsonUtil;
import com.dranero.escore.sdk.util.StringCodec;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpUtil {
    /**
     * Shared by all requests; built only in getClient and cleared only in finalize.
     */
    private static HttpClient client = null;

    /**
     * Shuts down the shared connection manager and clears the static field, so the next getClient
     * builds a new client.
     */
    @Override
    public void finalize() {
        if (client != null) {
            ClientConnectionManager ccm = client.getConnectionManager();
            if (ccm != null) {
                ccm.shutdown();
                client = null;
            }
        }
    }

    private static String extractHost(String url) {
        String host = null;
        if (url != null && !url.equals("")) {
            url = url.replaceFirst("^https?://", "");
            host = url.substring(0, url.indexOf("/"));
        }
        return host;
    }

    /**
     * Exactly one of rq and rp is used, chosen by isGet. Callers get either a response with status
     * 200 or 206, or null.
     */
    private static HttpResponse executeRequest(HttpClient client, HttpGet rq, HttpPost rp, boolean isGet) {
        HttpResponse response = null;
        try {
            // Send the request through the AppConfig.proxyAddress proxy and keep the original host in X-Online-Host
            if (StatsManager.getInstance().isTestMode()) {
                String url = null;
                if (isGet) {
                    url = rq.getURI().toURL().toString();
                } else {
                    url = rp.getURI().toURL().toString();
                }
                String newUrl = rewriteUrl(url);
                String host = extractHost(url);
                if (isGet) {
                    rq.setURI(URI.create(newUrl));
                    rq.setHeader("X-Online-Host", host);
                } else {
                    rp.setURI(URI.create(newUrl));
                    rp.setHeader("X-Online-Host", host);
                }
            }
            if (isGet) {
                response = client.execute(rq);
            } else {
                response = client.execute(rp);
            }
            StatusLine status = response.getStatusLine();
            int resCode = status.getStatusCode();
            // Reading the body of a rejected response releases its pooled connection before the
            // response is dropped. A 206 passes here, but both callers accept only 200, so it
            // still ends as a null result.
            if (resCode != 200 && resCode != 206) {
                try {
                    EntityUtils.toByteArray(response.getEntity());
                } catch (Exception e) {
                    Logger.log("[ERR]", "executeRequest: " + e);
                }
                response = null;
            }
        } catch (Exception e) {
            Logger.log("[ERR]", "executeRequest: " + e);
        }
        return response;
    }

    /**
     * Synchronized, so concurrent first calls build only one client. The thread-safe connection
     * manager lets several threads share that client.
     */
    private static synchronized HttpClient getClient() {
        if (client == null) {
            HttpParams params = new BasicHttpParams();

            // 设置一些基本参数
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            HttpProtocolParams.setUseExpectContinue(params, true);
            HttpClientParams.setRedirecting(params, true);
            // This is how long to wait for a free pooled connection, in milliseconds. Connect and
            // read timeouts are set on each request instead.
            ConnManagerParams.setTimeout(params, 2500);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory
                    .getSocketFactory(), 443));

            // 使用线程安全的连接管理来创建HttpClient
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schemeRegistry);
            client = new DefaultHttpClient(conMgr, params);
        }
        return client;
    }

    /**
     * Synchronized on the class, so this method and postToServerAlt send only one request at a
     * time across the whole SDK.
     */
    public static synchronized byte[] postToServer(Context context, String url, String code) {
        byte[] result = null;
        Logger.log("[SDK]", "postUrl: " + url + " codeStr: " + code);
        try {
            // The caller's string must already be key=value pairs; the SDK fields are appended
            // with '&'. For example, "uuid=u" becomes "uuid=u&yjf_version=...&appId=...".
            StringBuilder sb = new StringBuilder(code);
            sb.append("&yjf_version=");
            sb.append("androidV3.0.0");
            sb.append("&appId=");
            sb.append(AppConfig.productId);
            sb.append("&channel=");
            sb.append(AppConfig.channel);
            sb.append("&aik=");
            sb.append(AppConfig.appKey);
            sb.append("&aid=");
            sb.append(AppConfig.productId);
            List<NameValuePair> urlCode = new ArrayList<NameValuePair>(2);
            // The whole query string is encoded and sent as one form field named "m", not as
            // separate fields.
            urlCode.add(new BasicNameValuePair("m", StringCodec.encode(sb.toString())));
            HttpPost rp = new HttpPost(url);
            // With the counter at 2, the loop makes two attempts. Each failure is followed by a 3
            // s sleep, including the last one, so a call that fails twice blocks for about 6 s
            // plus the request times.
            int attemptsLeft = 2;
            do {
                result = requestPost(rp, urlCode);
                if (result != null) {
                    Logger.log("[system.out]", "path:: " + url);
                    Logger.log("[system.out]", "code:: " + code);
                    Logger.log("[system.out]", "json:: " + JsonUtil.parse(result));
                    Logger.log("[system.out]", "--------------------------------------------- ");
                    return result;
                }
                SystemClock.sleep(3000L);
                attemptsLeft--;
            } while (attemptsLeft > 0);
        } catch (Exception e) {
            Logger.log("[ERR]", "postToServer: " + e);
        }

        return result;
    }

    /**
     * Sends a GET and returns the body bytes only on a 200 response that has an entity. Any other
     * outcome returns null.
     */
    public static byte[] queryResource(HttpGet request) {
        byte[] result = null;
        try {
            HttpClient client = getClient();
            // Five seconds to connect and six seconds per socket read, in milliseconds. These
            // apply to this request only, not to the shared client.
            request.getParams().setIntParameter("http.connection.timeout", 5000);
            request.getParams().setIntParameter("http.socket.timeout", 6000);
            HttpResponse response = executeRequest(client, request,
                    null, true);
            if (response != null) {
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        result = EntityUtils.toByteArray(entity);
                        entity.consumeContent();
                    }
                }
            }
        } catch (Exception e) {
            Logger.log("[ERR]", "queryResource: " + e);
        }
        return result;
    }

    /**
     * Sends one POST. The same HttpPost is reused across retries, and its entity is rebuilt on
     * every call.
     */
    private static byte[] requestPost(HttpPost rp, List<NameValuePair> urlCode) {
        byte[] result = null;
        try {
            HttpClient client = getClient();
            // POSTs get longer limits than GETs: 11 s to connect and 12 s per read.
            rp.getParams().setIntParameter("http.connection.timeout", 11000);
            rp.getParams().setIntParameter("http.socket.timeout", 12000);
            rp.setEntity(new UrlEncodedFormEntity(urlCode));
            HttpResponse response = executeRequest(client, null, rp, false);
            if (response != null) {
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        result = EntityUtils.toByteArray(entity);
                        entity.consumeContent();
                    } else {
                        // A 200 response without a body counts as success and gives an empty
                        // array, not null. This stops the retry loop in postToServer.
                        result = new byte[0];
                    }
                }
            }
        } catch (Exception e) {
            Logger.log("[ERR]", "requestPost: " + e);
        }
        return result;
    }

    private static String rewriteUrl(String url) {
        String newUrl = null;
        if (url != null && !url.equals("")) {
            url = url.replaceFirst("^https?://", "");
            newUrl = "http://" + AppConfig.proxyAddress + url.substring(url.indexOf("/"), url.length());
        }
        return newUrl;
    }

    /**
     * Same flow as postToServer, with the same appended fields, retries and class-wide lock. Only
     * the log labels differ.
     */
    public static synchronized byte[] postToServerAlt(Context context, String url, String code) {
        byte[] result = null;
        Logger.log("[SDK]", "postUrl: " + url + " codeStr: " + code);
        try {
            StringBuilder sb = new StringBuilder(code);
            sb.append("&yjf_version=");
            sb.append("androidV3.0.0");
            sb.append("&appId=");
            sb.append(AppConfig.productId);
            sb.append("&channel=");
            sb.append(AppConfig.channel);
            sb.append("&aik=");
            sb.append(AppConfig.appKey);
            sb.append("&aid=");
            sb.append(AppConfig.productId);
            List<NameValuePair> urlCode = new ArrayList<NameValuePair>(2);
            urlCode.add(new BasicNameValuePair("m", StringCodec.encode(sb.toString())));
            HttpPost rp = new HttpPost(url);
            int attemptsLeft = 2;
            do {
                result = requestPost(rp, urlCode);
                if (result != null) {
                    Logger.log("[system.out]", "path2: " + url);
                    Logger.log("[system.out]", "code2: " + code);
                    Logger.log("[system.out]", "json2: " + JsonUtil.parse(result));
                    Logger.log("[system.out]", "---------------------------------------------");
                    return result;
                }
                SystemClock.sleep(3000L);
                attemptsLeft--;
            } while (attemptsLeft > 0);
        } catch (Exception e) {
            Logger.log("[ERR]", "postToServerAlt: " + e);
        }

        return result;
    }
}
