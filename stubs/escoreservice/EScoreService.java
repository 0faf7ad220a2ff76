// Stand-in for the EScore offer service (not the real one): a small HTTP server on loopback for
// the three paths the SDK posts to. It decodes the "m" field (Base64 of "k=v&k=v" text), adds
// each task's points to its uuid's score once, and keeps the action logs and coop info it gets.
// Run alone: java stubs/escoreservice/EScoreService.java [port]
package escoreservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EScoreService {
    static final int POINTS_PER_TASK = 10;

    private final HttpServer server;
    private final Map<String, Integer> scores = new HashMap<>();
    private final Set<String> rewarded = new HashSet<>();
    public final List<Map<String, String>> actionLogs = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> coopInfos = Collections.synchronizedList(new ArrayList<>());
    public volatile String lastOnlineHost;

    public EScoreService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/EScore_Service/visit/uuid_addScoreE.do", ex -> answer(ex, addScore(read(ex))));
        server.createContext("/EScore_Service/visit/uuid_actionlogE.do", ex -> {
            actionLogs.add(read(ex));
            answer(ex, "{\"status\":\"ok\"}");
        });
        server.createContext("/EScore_Service/common/uuid_getCoopInfo.do", ex -> {
            coopInfos.add(read(ex));
            answer(ex, "{\"status\":\"ok\"}");
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String addScore(Map<String, String> request) {
        String uuid = request.get("uuid");
        if (uuid == null || !rewarded.add(uuid + "/" + request.get("id"))) {
            return "{\"status\":\"error\",\"data\":{\"code\":1,\"message\":\"This task has already been rewarded\"}}";
        }
        int score = scores.merge(uuid, POINTS_PER_TASK, Integer::sum);
        return "{\"status\":\"ok\",\"data\":{\"score\":" + score + ",\"updateScore\":" + POINTS_PER_TASK
                + ",\"unit\":\"points\"}}";
    }

    private Map<String, String> read(HttpExchange ex) throws IOException {
        lastOnlineHost = ex.getRequestHeaders().getFirst("X-Online-Host");
        String m = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true).get("m");
        if (m == null) {
            return new HashMap<>();
        }
        return form(new String(Base64.getDecoder().decode(m), StandardCharsets.UTF_8), false);
    }

    private static Map<String, String> form(String text, boolean urlEncoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                fields.put(pair.substring(0, eq), urlEncoded ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
            }
        }
        return fields;
    }

    private static void answer(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        EScoreService service = new EScoreService(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("EScore service stand-in on 127.0.0.1:" + service.port());
    }
}
