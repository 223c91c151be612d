/*
 * Relays HTTP calls from a backend to a local Ollama over one WebSocket, reconnecting until
 * stopped. start() queues connect and a fixed-rate heartbeat on a single scheduler thread. On
 * open, the Listener stores the socket in ws and queues register. Each complete text message is
 * parsed and handed either to the worker pool (type "request") or to handle. runRequest replays
 * the call against Ollama and sends the result back under the same id. dropped() clears ws and
 * nodeId and queues connect again after RECONNECT_DELAY_MS. stop() sets stopped, shuts both
 * executors and aborts the socket, after which start would be rejected by the shut executors.
 */
package cn.lorvonia.agent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

/**
 * Links the local Ollama to the backend over one WebSocket. JSON messages, told apart by "type":
 * agent to backend: register, heartbeat, response; backend to agent: registered, auth_failed,
 * request, evicted.
 */
public class OllamaAgent {

    public static final String WS_PATH = "/agent/ws";
    private static final long RECONNECT_DELAY_MS = 3000;

    private final AgentConfig config;
    private final String ollamaBase;
    /**
     * The 5 s connect timeout applies to the Ollama calls; connect sets its own 10 s timeout for
     * the WebSocket handshake.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    /**
     * One thread for connect, register, heartbeat and reconnects, so these run one at a time; a
     * slow Ollama in fetchModels can hold the next task back by up to its 5 s timeout.
     */
    private final ScheduledExecutorService scheduler;
    /** One thread per allowed request, so at most maxConcurrent run against Ollama at once. */
    private final ExecutorService workers;
    /**
     * Requests currently inside runRequest, reported in each heartbeat.
     */
    private final AtomicInteger running = new AtomicInteger();
    /**
     * Set only by stop and not cleared again; connect, dropped and onText check it, so nothing
     * restarts after stop.
     */
    private volatile boolean stopped;
    /**
     * Current socket, set in onOpen and cleared by dropped and stop. Listener callbacks and send
     * compare against it, so events from an old or aborted socket don't start a second reconnect.
     */
    private volatile WebSocket ws;
    /**
     * Set from the "registered" reply and cleared on every drop or stop; heartbeats are sent only
     * while it is set.
     */
    private volatile String nodeId;
    private Consumer<String> statusListener = s -> System.out.println("运行状态: " + s);
    private Consumer<List<String>> modelsListener = m -> {};
    private Consumer<String> evictListener = r -> {};

    public OllamaAgent(AgentConfig config) {
        this.config = config;
        // A blank or missing URL falls back to Ollama's local default address; otherwise
        // surrounding spaces are trimmed.
        String base = config.getOllamaBaseUrl() == null || config.getOllamaBaseUrl().isBlank() ? "http://127.0.0.1:11434" : config.getOllamaBaseUrl().trim();
        ollamaBase = base.replaceAll("/v1$", "").replaceAll("/$", "");
        // Daemon threads don't keep the JVM alive, so a console or window can exit without calling
        // stop.
        ThreadFactory daemon = r -> {
            Thread t = new Thread(r, "ollama-agent");
            t.setDaemon(true);
            return t;
        };
        scheduler = Executors.newSingleThreadScheduledExecutor(daemon);
        // Math.max guards against 0 or a negative value, which newFixedThreadPool rejects;
        // requests beyond the pool size wait in its queue.
        workers = Executors.newFixedThreadPool(Math.max(1, config.getMaxConcurrent()), daemon);
    }

    /**
     * These are plain fields read from the agent's threads, so set them before start.
     */
    public void setStatusListener(Consumer<String> l) { statusListener = l; }
    public void setModelsListener(Consumer<List<String>> l) { modelsListener = l; }
    public void setEvictListener(Consumer<String> l) { evictListener = l; }

    /** The id the backend gave this connection; null until registered. */
    public String getNodeId() { return nodeId; }

    /** Returns at once; connecting, heartbeats and requests run on daemon threads. */
    public void start() {
        // The fingerprint is made once; saveIds writes it to disk after registration, so later
        // runs reuse it.
        if (config.getMachineFingerprint() == null || config.getMachineFingerprint().isEmpty()) {
            config.setMachineFingerprint(machineFingerprint());
        }
        // connect runs on the scheduler, so start doesn't block on the network.
        scheduler.execute(this::connect);
        // The default 30000 gives a first heartbeat 30 s after start and then one every 30 s; 200
        // would be raised to 1000.
        long every = Math.max(1000, config.getHeartbeatIntervalMs());
        scheduler.scheduleAtFixedRate(this::heartbeat, every, every, TimeUnit.MILLISECONDS);
    }

    /** Safe to call more than once, and after eviction. */
    public void stop() {
        // stopped is set first, so callbacks caused by the abort below see it and don't schedule a
        // reconnect.
        stopped = true;
        nodeId = null;
        // shutdownNow interrupts a running connect, heartbeat or Ollama call, and later
        // submissions are rejected.
        scheduler.shutdownNow();
        workers.shutdownNow();
        WebSocket socket = ws;
        // ws is cleared before abort, so onClose and onError for this socket fail the socket == ws
        // test and do nothing.
        ws = null;
        if (socket != null) socket.abort();
    }

    private void connect() {
        if (stopped) return;
        status("连接中...");
        try {
            // URI.create throws for a malformed host; the catch below turns that into another
            // retry after the delay.
            URI uri = URI.create(config.getServerProtocol() + "://" + config.getServerHost() + WS_PATH);
            http.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(10)).buildAsync(uri, new Listener())
                .exceptionally(e -> {
                    dropped("连接失败: " + (e.getCause() != null ? e.getCause() : e));
                    return null;
                });
        } catch (Exception e) {
            dropped("连接失败: " + e.getMessage());
        }
    }

    /** Reconnects after a short pause unless stopped. */
    private void dropped(String why) {
        // Clearing both first stops heartbeats and sends until a new socket registers.
        ws = null;
        nodeId = null;
        if (stopped) return;
        status(why + "，" + RECONNECT_DELAY_MS / 1000 + " 秒后重连");
        // Retries go on every RECONNECT_DELAY_MS for as long as the backend can't be reached.
        scheduler.schedule(this::connect, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void register() {
        // cachedNodeId is null on the first run, so the backend picks the id; later runs send the
        // saved id. fetchModels blocks the scheduler thread here for up to 5 s.
        send(new JSONObject()
            .fluentPut("type", "register")
            .fluentPut("token", config.getAuthToken())
            .fluentPut("nodeId", config.getCachedNodeId())
            .fluentPut("nodeName", config.getNodeName())
            .fluentPut("fingerprint", config.getMachineFingerprint())
            .fluentPut("version", Branding.agentWireVersion())
            .fluentPut("maxConcurrent", config.getMaxConcurrent())
            .fluentPut("sharing", config.isSharingEnabled())
            .fluentPut("models", fetchModels()));
    }

    private void heartbeat() {
        // Models are fetched before the registration check, so modelsListener also hears about
        // Ollama while disconnected.
        List<String> models = fetchModels();
        if (nodeId == null) return;
        send(new JSONObject().fluentPut("type", "heartbeat").fluentPut("models", models).fluentPut("running", running.get()));
    }

    private void handle(JSONObject msg) {
        String type = msg.getString("type");
        if ("registered".equals(type)) {
            // The id is kept in memory, in config and on disk, so the next register sends it back.
            nodeId = msg.getString("nodeId");
            config.setCachedNodeId(nodeId);
            saveIds();
            status("已注册 (节点 " + nodeId + ")");
        } else if ("auth_failed".equals(type)) {
            // stop comes before the status call, so the failure reason is the last status a
            // listener sees.
            stop();
            status("认证失败: " + msg.getString("reason"));
        } else if ("evicted".equals(type)) {
            // Any other message type falls through both branches and is ignored.
            String reason = msg.getString("reason");
            stop();
            status("已被其他实例替代下线 (" + reason + ")");
            evictListener.accept(reason);
        }
    }

    /** Answers with Ollama's status and body, or with an error when Ollama can't be reached. */
    private void runRequest(JSONObject req) {
        // The response echoes the request's id so the backend can match it to the waiting call.
        JSONObject res = new JSONObject().fluentPut("type", "response").fluentPut("id", req.getString("id"));
        // Counted from before the Ollama call until the finally block, so a failure still
        // decrements it.
        running.incrementAndGet();
        try {
            String body = req.getString("body");
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(ollamaBase + req.getString("path")))
                .timeout(Duration.ofMinutes(10)).header("Content-Type", "application/json");
            // No body means GET, any body means POST; a reply taking longer than 10 minutes ends
            // as an exception below.
            HttpResponse<String> r = http.send(body == null ? b.GET().build() : b.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            res.fluentPut("status", r.statusCode()).fluentPut("body", r.body());
        } catch (Exception e) {
            // Every failure, from a refused connection to a timeout, becomes status 502 with an
            // error field and no body.
            res.fluentPut("status", 502).fluentPut("error", "Ollama 请求失败: " + e);
        } finally {
            running.decrementAndGet();
        }
        // Sent after running is decremented; if the socket dropped meanwhile, send discards the
        // response.
        send(res);
    }

    /** Ollama's model names from GET /api/tags; empty when it can't be reached. */
    private List<String> fetchModels() {
        // A non-200 reply, a missing models array or any exception leaves the list empty, and
        // empty or missing names are skipped.
        List<String> names = new ArrayList<>();
        try {
            HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(ollamaBase + "/api/tags")).timeout(Duration.ofSeconds(5)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            JSONArray arr = r.statusCode() == 200 ? JSON.parseObject(r.body()).getJSONArray("models") : null;
            for (int i = 0; arr != null && i < arr.size(); i++) {
                String name = arr.getJSONObject(i).getString("name");
                if (name != null && !name.isEmpty()) names.add(name);
            }
        } catch (Exception ignored) {}
        // The listener hears every poll, an empty list included, on the calling thread.
        modelsListener.accept(names);
        return names;
    }

    /**
     * synchronized keeps worker and scheduler threads from sending at once, since the JDK
     * WebSocket allows only one outstanding send; waiting up to 10 s for completion keeps that
     * true.
     */
    private synchronized void send(JSONObject msg) {
        WebSocket socket = ws;
        if (socket == null) return;
        try {
            socket.sendText(msg.toJSONString(), true).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // A failed or slow send aborts the socket; only the current socket calls dropped, so a
            // socket already replaced doesn't schedule a second reconnect.
            socket.abort();
            if (socket == ws) dropped("发送失败: " + e);
        }
    }

    /** Writes the node id and fingerprint into the saved config, leaving its other values alone. */
    private void saveIds() {
        try {
            // Reloading instead of saving config keeps whatever else is on disk, such as changes
            // made after this agent started; if the file can't be read, load's defaults are
            // written together with these two ids.
            AgentConfig saved = AgentConfig.load();
            saved.setCachedNodeId(config.getCachedNodeId());
            saved.setMachineFingerprint(config.getMachineFingerprint());
            saved.save();
        } catch (IOException e) {
            status("保存节点信息失败: " + e.getMessage());
        }
    }

    private void status(String s) {
        statusListener.accept(s);
    }

    /** Made from this machine's host name, OS and user, so it stays the same here. */
    private static String machineFingerprint() {
        String host;
        try {
            // An unresolvable host name (UnknownHostException is an IOException) leaves the host
            // empty; OS, architecture and user still go into the seed.
            host = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            host = "";
        }
        String seed = host + "|" + System.getProperty("os.name") + "|" + System.getProperty("os.arch") + "|" + System.getProperty("user.name");
        // nameUUIDFromBytes turns the seed into a name-based UUID, so the same host, OS,
        // architecture and user give the same string on every run.
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private class Listener implements WebSocket.Listener {
        /**
         * Collects the fragments of one text message until last is true, then is emptied for the
         * next.
         */
        private final StringBuilder text = new StringBuilder();

        @Override
        public void onOpen(WebSocket socket) {
            // ws is set before register is queued, so send has a socket to use.
            ws = socket;
            status("已连接，注册中...");
            // The JDK WebSocket delivers nothing until messages are requested; each onText asks
            // for one more.
            socket.request(1);
            scheduler.execute(OllamaAgent.this::register);
        }

        @Override
        public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
            text.append(data);
            if (last && !stopped) {
                JSONObject msg = JSON.parseObject(text.toString());
                text.setLength(0);
                // Requests go to the worker pool so a long Ollama call doesn't hold up later
                // messages; other types are handled on this thread.
                if ("request".equals(msg.getString("type"))) workers.execute(() -> runRequest(msg));
                else handle(msg);
            }
            socket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket socket, int code, String reason) {
            // Only a close of the current socket reconnects; a close after stop or after a
            // replacement is ignored.
            if (socket == ws) dropped("连接断开" + (reason == null || reason.isEmpty() ? "" : ": " + reason));
            return null;
        }

        @Override
        public void onError(WebSocket socket, Throwable error) {
            if (socket == ws) dropped("连接错误: " + error);
        }
    }
}
