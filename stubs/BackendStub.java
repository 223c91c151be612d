/*
 * Stand-in for the backend server (not to be had here). Agents connect over WebSocket and
 * register with the one token it accepts; it reuses the node id an agent sends or gives a new
 * one, evicts an older connection holding the same id, and keeps what heartbeats report. Its
 * HTTP port lists the nodes (GET /nodes) and hands Ollama API calls (/api/...) to a node.
 * See README for how to start it.
 */
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BackendStub extends WebSocketServer {

    private final String token;
    private final HttpServer http;
    private final Map<String, WebSocket> nodes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> reports = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    public BackendStub(int wsPort, int httpPort, String token) throws IOException {
        super(new InetSocketAddress("127.0.0.1", wsPort));
        setReuseAddr(true);
        this.token = token;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/nodes", ex -> {
            JSONArray list = new JSONArray();
            nodes.keySet().forEach(id -> list.add(reports.get(id)));
            OllamaStub.reply(ex, 200, list);
        });
        http.createContext("/api/", this::forward);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        new BackendStub(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]).start();
        System.out.println("backend stand-in: agents on ws://127.0.0.1:" + args[0] + ", HTTP on http://127.0.0.1:" + args[1]);
    }

    @Override
    public void start() {
        super.start();
        http.start();
    }

    public void shutdown() throws InterruptedException {
        http.stop(0);
        stop(1000);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JSONObject m = JSON.parseObject(text);
        String type = m.getString("type");
        if ("register".equals(type)) {
            if (!token.equals(m.getString("token"))) {
                conn.send(JSONObject.of("type", "auth_failed", "reason", "Token 无效").toJSONString());
                conn.close();
                return;
            }
            String id = m.getString("nodeId");
            if (id == null || id.isEmpty()) id = "node-" + counter.incrementAndGet();
            conn.setAttachment(id);
            m.remove("token");
            m.remove("type");
            m.put("nodeId", id);
            reports.put(id, m);
            WebSocket old = nodes.put(id, conn);
            if (old != null && old != conn) {
                old.send(JSONObject.of("type", "evicted", "reason", "节点 " + id + " 已在另一实例上线").toJSONString());
                old.close();
            }
            conn.send(JSONObject.of("type", "registered", "nodeId", id).toJSONString());
        } else if ("heartbeat".equals(type) && conn.getAttachment() != null) {
            JSONObject r = reports.get(conn.getAttachment());
            r.put("models", m.get("models"));
            r.put("running", m.get("running"));
            r.put("lastHeartbeat", System.currentTimeMillis());
        } else if ("response".equals(type)) {
            CompletableFuture<JSONObject> f = pending.remove(m.getString("id"));
            if (f != null) f.complete(m);
        }
    }

    /** Sends the call to a registered node and answers with that node's response. */
    private void forward(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        WebSocket node = nodes.values().stream().findFirst().orElse(null);
        if (node == null) {
            OllamaStub.reply(ex, 503, JSONObject.of("error", "没有在线节点"));
            return;
        }
        String id = "r-" + counter.incrementAndGet();
        CompletableFuture<JSONObject> f = new CompletableFuture<>();
        pending.put(id, f);
        JSONObject req = JSONObject.of("type", "request", "id", id, "path", ex.getRequestURI().getPath());
        if ("POST".equals(ex.getRequestMethod())) req.put("body", body);
        node.send(req.toJSONString());
        try {
            JSONObject res = f.get(120, TimeUnit.SECONDS);
            OllamaStub.reply(ex, res.getIntValue("status", 502), res.containsKey("body") ? res.getString("body") : JSONObject.of("error", res.getString("error")));
        } catch (Exception e) {
            pending.remove(id);
            OllamaStub.reply(ex, 504, JSONObject.of("error", "节点未应答: " + e));
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String id = conn.getAttachment();
        if (id != null && nodes.remove(id, conn)) reports.remove(id);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {}

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {}
}
