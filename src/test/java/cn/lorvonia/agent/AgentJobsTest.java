/*
 * End-to-end tests that start a BackendStub (a WebSocket port for agents and an HTTP port for
 * callers) and an OllamaStub on free local ports before each test and stop them afterwards.
 * user.home points at a per-test temporary folder, so config.json and the lock file live there.
 * This holds both for in-process OllamaAgent instances made by agent() and for child JVMs started
 * by launch(), which get the folder through -Duser.home. Calls to the backend's HTTP port travel
 * over the WebSocket to an agent and on to Ollama, and results are polled with waitFor's 20 s
 * limit.
 */
package cn.lorvonia.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson2.JSON;
import com.sun.net.httpserver.HttpServer;

import stubs.BackendStub;
import stubs.OllamaStub;

/** The agent's jobs against the stand-ins on 127.0.0.1. */
class AgentJobsTest {

    /**
     * The only token BackendStub accepts; any other gets auth_failed.
     */
    static final String TOKEN = "secret";
    static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * JUnit makes a fresh folder for each test, so no config carries over between tests.
     */
    @TempDir Path home;
    BackendStub backend;
    HttpServer ollama;
    /**
     * The three ports come from one freePorts call, so they differ.
     */
    int wsPort, httpPort, ollamaPort;
    /**
     * Every child JVM is recorded so stopAll kills it even when a test fails part way.
     */
    final List<Process> processes = new ArrayList<>();

    @BeforeEach
    void startStandIns() throws Exception {
        int[] ports = freePorts(3);
        wsPort = ports[0];
        httpPort = ports[1];
        ollamaPort = ports[2];
        backend = new BackendStub(wsPort, httpPort, TOKEN);
        backend.start();
        // This model list is what the tests later expect in /nodes and in the settings window.
        ollama = OllamaStub.start(ollamaPort, List.of("llama3", "qwen2"));
        // Affects this JVM only; AgentConfig reads the property on each call, so in-process saves
        // and loads land in home.
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void stopAll() throws Exception {
        processes.forEach(Process::destroyForcibly);
        backend.shutdown();
        ollama.stop(0);
    }

    @Test
    void headlessAgentServesBackendAndKeepsOneInstance() throws Exception {
        // The flags give server, token and Ollama address, so the empty input answers no prompt;
        // OllamaAgent floors the heartbeat period at 1000 ms, so heartbeats come about once a
        // second here.
        String[] args = {"--headless", "--server-url=ws://127.0.0.1:" + wsPort, "--auth-token=" + TOKEN,
            "--ollama-url=http://127.0.0.1:" + ollamaPort, "--heartbeat-interval=1"};
        Output first = launch("", args);
        first.await("配置已保存");
        first.await("Agent 已启动");
        // BackendStub adds lastHeartbeat to a node's report only when a heartbeat arrives, so this
        // proves the agent stayed registered past its first interval.
        waitFor(() -> get("/nodes").contains("\"lastHeartbeat\""));
        // The register message already carries the model list from OllamaStub.
        assertTrue(get("/nodes").contains("\"models\":[\"llama3\",\"qwen2\"]"));

        // Goes backend HTTP port → WebSocket → agent → OllamaStub and back; the body is
        // OllamaStub's reply to the user message.
        HttpResponse<String> chat = post("/api/chat", "{\"model\":\"llama3\",\"messages\":[{\"role\":\"user\",\"content\":\"你好\"}]}");
        assertEquals(200, chat.statusCode());
        assertTrue(chat.body().contains("你说的是「你好」"), chat.body());

        // Same home folder and arguments while the first still runs: the second must refuse with
        // exit code 1 and a message.
        Output second = launch("", args);
        assertTrue(second.process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, second.process.exitValue());
        assertTrue(second.text().contains("另一个 Agent 实例正在运行"));

        // As Ctrl+C does; Process.destroy() would close the output stream before it is read.
        first.process.toHandle().destroy();
        first.process.waitFor();
        // The shutdown message and the removed lock file show the first instance cleaned up on
        // normal termination.
        assertTrue(first.text().contains("正在关闭..."));
        assertFalse(Files.exists(AgentConfig.getLockFilePath()));
    }

    @Test
    void consoleAnswersAndConfigMode() throws Exception {
        // Answers that leave required values unset end the run before start, and nothing is
        // written to disk.
        Output incomplete = launch("ws\n127.0.0.1:" + wsPort + "\n\n\n\n\n\n\n", "--headless");
        incomplete.process.waitFor();
        assertTrue(incomplete.text().contains("配置不完整"));
        assertFalse(incomplete.text().contains("Agent 已启动"));
        assertFalse(Files.exists(AgentConfig.getConfigPath()));

        AgentConfig saved = new AgentConfig();
        saved.setServerUrl("ws://127.0.0.1:" + wsPort);
        saved.setAuthToken("old");
        saved.save();
        Output modified = launch("y\nwss\n127.0.0.1:1\nnew-token\n\n2\n", "--headless");
        modified.await("Agent 已启动");
        AgentConfig now = AgentConfig.load();
        assertEquals("wss", now.getServerProtocol());
        assertEquals("127.0.0.1:1", now.getServerHost());
        assertEquals("new-token", now.getAuthToken());
        assertEquals(2, now.getMaxConcurrent());

        // launch forces java.awt.headless=true, so --config reports that it needs a GUI.
        Output config = launch("", "--config");
        config.process.waitFor();
        assertTrue(config.text().contains("--config 需要图形界面"));
    }

    @Test
    void backendRefusalsEndTheAgent() throws Exception {
        // CopyOnWriteArrayList because statuses arrive on agent threads while the test thread
        // reads.
        List<String> refused = new CopyOnWriteArrayList<>();
        OllamaAgent wrong = agent("wrong", null, 4);
        wrong.setStatusListener(refused::add);
        wrong.start();

        OllamaAgent first = agent(TOKEN, null, 4);
        CompletableFuture<String> evicted = new CompletableFuture<>();
        first.setEvictListener(evicted::complete);
        first.start();
        // agent(TOKEN, null, 4) registers without an id, so the id comes from the backend, and
        // saveIds wrote it into the temporary config.
        waitFor(() -> first.getNodeId() != null);
        String id = first.getNodeId();
        assertEquals(id, AgentConfig.load().getCachedNodeId());

        // Registering with the same id makes BackendStub evict first, with a reason that contains
        // the id.
        OllamaAgent second = agent(TOKEN, id, 4);
        second.start();
        assertTrue(evicted.get(10, TimeUnit.SECONDS).contains(id));
        waitFor(() -> id.equals(second.getNodeId()));
        // Longer than the 3 s reconnect delay, so a reconnect by first would have shown by now.
        Thread.sleep(4000);
        assertNull(first.getNodeId());
        // Only second remains listed.
        assertEquals(1, JSON.parseArray(get("/nodes")).size());
        // The wrong-token agent stopped itself after auth_failed and never got an id.
        assertTrue(refused.stream().anyMatch(s -> s.startsWith("认证失败")), refused.toString());
        assertNull(wrong.getNodeId());
        first.stop();
        second.stop();
    }

    @Test
    void requestsRunAtMostMaxConcurrentAndOllamaFailuresAreAnswered() throws Exception {
        // Replaced by a server on the same port, so the agent's configured Ollama URL still
        // reaches it.
        ollama.stop(0);
        AtomicInteger now = new AtomicInteger(), peak = new AtomicInteger();
        ollama = HttpServer.create(new InetSocketAddress("127.0.0.1", ollamaPort), 0);
        ollama.createContext("/api/chat", ex -> {
            // peak records the most handler calls in progress at once; each holds for 400 ms so
            // queued requests really overlap.
            peak.accumulateAndGet(now.incrementAndGet(), Math::max);
            try { Thread.sleep(400); } catch (InterruptedException ignored) {}
            now.decrementAndGet();
            byte[] b = "{\"done\":true}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        // HttpServer without an executor handles exchanges on one thread, which would cap peak at
        // 1 whatever the agent did; the cached pool leaves the limit to the agent.
        ollama.setExecutor(Executors.newCachedThreadPool());
        ollama.start();
        OllamaAgent agent = agent(TOKEN, null, 2);
        agent.start();
        waitFor(() -> agent.getNodeId() != null);

        List<CompletableFuture<HttpResponse<String>>> calls = new ArrayList<>();
        // Five parallel calls against maxConcurrent 2: the pool queues three, so peak must be
        // exactly 2.
        for (int i = 0; i < 5; i++) {
            calls.add(CLIENT.sendAsync(request("/api/chat").POST(HttpRequest.BodyPublishers.ofString("{}")).build(), HttpResponse.BodyHandlers.ofString()));
        }
        for (CompletableFuture<HttpResponse<String>> c : calls) assertEquals(200, c.get().statusCode());
        assertEquals(2, peak.get());

        // With Ollama gone, runRequest's exception path answers 502, and BackendStub passes the
        // error text through.
        ollama.stop(0);
        HttpResponse<String> failed = post("/api/chat", "{}");
        assertEquals(502, failed.statusCode());
        assertTrue(failed.body().contains("Ollama 请求失败"), failed.body());
        agent.stop();
    }

    @Test
    void settingsWindowJobs() throws Exception {
        // Swing windows need a display; without one the test is skipped rather than failed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: run under xvfb-run");
        AgentConfig c = new AgentConfig();
        c.setServerUrl("ws://127.0.0.1:" + wsPort);
        c.setAuthToken(TOKEN);
        c.setOllamaBaseUrl("http://127.0.0.1:" + ollamaPort);
        c.setHeartbeatIntervalMs(5000);
        c.setCachedNodeId("node-9");
        c.setMachineFingerprint("fp-1");
        c.setNodeName("gpu-box");
        c.setSharingEnabled(true);
        // Includes values the window has no fields for, to check below that saving keeps them.
        c.save();
        AgentConfigFrame[] built = new AgentConfigFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            built[0] = new AgentConfigFrame();
            built[0].setVisible(true);
        });
        AgentConfigFrame f = built[0];
        // 5000 ms shows as 5, so the spinner works in seconds.
        assertEquals(5, AgentJobsTest.<JSpinner>part(f, "heartbeatSpinner").getValue());
        assertEquals("ws://127.0.0.1:" + wsPort, label(f, "serverUrlPreviewLabel"));
        // Editing the host field updates the URL preview at once, path included.
        SwingUtilities.invokeAndWait(() -> AgentJobsTest.<JTextField>part(f, "serverHostField").setText("127.0.0.1:" + wsPort + "/x"));
        assertEquals("ws://127.0.0.1:" + wsPort + "/x", label(f, "serverUrlPreviewLabel"));
        SwingUtilities.invokeAndWait(() -> {
            AgentJobsTest.<JTextField>part(f, "serverHostField").setText("127.0.0.1:" + wsPort);
            AgentJobsTest.<JTextField>part(f, "authTokenField").setText("");
        });

        // With the token blank, saving shows 校验失败 and leaves the saved token untouched; starting
        // then shows the same warning.
        click(f, "保存");
        closeDialog("校验失败");
        assertEquals(TOKEN, AgentConfig.load().getAuthToken());
        click(f, "启动");
        closeDialog("校验失败");
        Thread.sleep(500);
        // After the second warning is closed, no further dialog may appear.
        assertFalse(java.util.Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()), "one warning only");
        SwingUtilities.invokeAndWait(() -> AgentJobsTest.<JTextField>part(f, "authTokenField").setText(TOKEN));
        click(f, "保存");
        closeDialog("保存成功");
        // Saved in milliseconds again; fingerprint, sharing and node name survive the window's
        // save.
        assertTrue(Files.readString(AgentConfig.getConfigPath()).contains("\"heartbeatIntervalMs\":5000"));
        assertEquals("fp-1", AgentConfig.load().getMachineFingerprint());
        assertTrue(AgentConfig.load().isSharingEnabled() && "gpu-box".equals(AgentConfig.load().getNodeName()), "console-only values kept");

        // The labels change from agent callbacks after the click, hence waitFor for each step of
        // start, refresh and stop.
        click(f, "启动");
        waitFor(() -> label(f, "serverStatusLabel").equals("后台: ✓ 已注册"));
        click(f, "刷新模型");
        waitFor(() -> label(f, "modelsLabel").equals("模型: llama3, qwen2"));
        click(f, "停止");
        waitFor(() -> label(f, "statusLabel").equals("运行状态: 已停止") && label(f, "serverStatusLabel").equals("后台: -"));

        click(f, "启动");
        waitFor(() -> label(f, "statusLabel").contains("已注册"));
        // Closing while running asks for confirmation; disposing that dialog keeps the window
        // open.
        click(f, "关闭");
        closeDialog("确认");
        assertTrue(f.isShowing());
        // The window's agent used the saved id node-9, so this agent with the same id evicts it,
        // and the start button is enabled again.
        OllamaAgent other = agent(TOKEN, "node-9", 1);
        other.start();
        waitFor(() -> label(f, "statusLabel").startsWith("运行状态: 已被其他实例替代下线 (节点 node-9"));
        assertTrue(AgentJobsTest.<JButton>part(f, "startBtn").isEnabled());
        assertEquals("节点名称: node-9", label(f, "nodeNameLabel"));
        other.stop();

        // Once Ollama stops, the window's next poll marks it unreachable within waitFor's limit.
        ollama.stop(0);
        waitFor(() -> label(f, "ollamaStatusLabel").equals("Ollama: ✗ 不可达"));
        SwingUtilities.invokeAndWait(f::dispose);

        // main with --config in this JVM opens the window but starts no agent, so no node is
        // listed a second later.
        OllamaAgentMain.main(new String[]{"--config"});
        waitFor(() -> java.util.Arrays.stream(Frame.getFrames()).anyMatch(w -> w.isShowing() && w instanceof AgentConfigFrame));
        Thread.sleep(1000);
        assertEquals("[]", get("/nodes"));
        // Disposes every frame so no window is left for later tests.
        for (Frame w : Frame.getFrames()) SwingUtilities.invokeAndWait(w::dispose);
    }

    /**
     * Config built in memory and never saved; heartbeats keep the 30 s default.
     */
    OllamaAgent agent(String token, String nodeId, int maxConcurrent) {
        AgentConfig c = new AgentConfig();
        c.setServerUrl("ws://127.0.0.1:" + wsPort);
        c.setAuthToken(token);
        c.setCachedNodeId(nodeId);
        c.setOllamaBaseUrl("http://127.0.0.1:" + ollamaPort);
        c.setMaxConcurrent(maxConcurrent);
        return new OllamaAgent(c);
    }

    /** Runs OllamaAgentMain in its own JVM with this test's home, answering prompts from input. */
    Output launch(String input, String... args) throws IOException {
        // Same java binary and class path as the test, with headless forced for the child.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), OllamaAgentMain.class.getName()));
        cmd.addAll(List.of(args));
        // stderr is merged into stdout so Output captures both.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        processes.add(p);
        p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing stdin gives the child end of input once the given answers are read.
        p.getOutputStream().close();
        return new Output(p);
    }

    static class Output {
        final Process process;
        /**
         * StringBuffer because the reader thread appends while the test thread reads.
         */
        final StringBuffer out = new StringBuffer();
        final Thread reader;

        Output(Process p) {
            process = p;
            // Draining the pipe without pause keeps a chatty child from blocking on a full buffer
            // and lets await see partial output.
            reader = new Thread(() -> {
                try (java.io.Reader r = new java.io.InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)) {
                    char[] buf = new char[1024];
                    for (int n; (n = r.read(buf)) > 0; ) out.append(buf, 0, n);
                } catch (IOException ignored) {}
            });
            reader.start();
        }

        /** All the output, once the process has ended. */
        String text() throws InterruptedException {
            // Waits up to 5 s for the reader to reach end of stream, which comes once the process
            // has exited.
            reader.join(5000);
            return out.toString();
        }

        void await(String s) throws Exception {
            waitFor(() -> out.toString().contains(s));
        }
    }

    /** A private widget of the window, read as the user sees it. */
    @SuppressWarnings("unchecked")
    static <T> T part(AgentConfigFrame f, String name) {
        try {
            // Reads private fields of the window by name, so renaming a field there makes these
            // tests fail with IllegalStateException.
            java.lang.reflect.Field field = AgentConfigFrame.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(f);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static String label(AgentConfigFrame f, String name) {
        return AgentJobsTest.<JLabel>part(f, name).getText();
    }

    static JButton button(Container root, String text) {
        for (Component c : root.getComponents()) {
            // Depth-first search through nested containers; the first button with exactly this
            // text wins.
            if (c instanceof JButton b && text.equals(b.getText())) return b;
            JButton inner = c instanceof Container k ? button(k, text) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** Clicks on the event thread, where a modal dialog may then wait. */
    static void click(AgentConfigFrame f, String text) {
        // invokeAndWait would hang if the click opens a modal dialog, because it returns only when
        // the dialog closes; invokeLater returns at once, and callers follow with closeDialog or
        // waitFor.
        SwingUtilities.invokeLater(button(f.getContentPane(), text)::doClick);
    }

    static void closeDialog(String title) throws Exception {
        JDialog[] found = new JDialog[1];
        // Polls until a showing dialog with exactly this title exists; disposing it on the event
        // thread ends the modal wait left by click.
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())) found[0] = d;
            }
            return found[0] != null;
        });
        SwingUtilities.invokeAndWait(found[0]::dispose);
    }

    String get(String path) {
        try {
            // Failures give an empty string, so waitFor conditions keep polling instead of
            // throwing while a server isn't ready.
            return CLIENT.send(request(path).build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            return "";
        }
    }

    HttpResponse<String> post(String path, String body) throws Exception {
        return CLIENT.send(request(path).POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + path));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 20 s limit, checked every 100 ms; running out fails the test through assertTrue.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    /** Held open together, so the ports differ: the backend binds its WebSocket port only later, on its own thread. */
    static int[] freePorts(int n) throws IOException {
        ServerSocket[] held = new ServerSocket[n];
        int[] ports = new int[n];
        try {
            // Port 0 lets the OS choose; all n sockets stay open until the loop ends, so n = 3
            // gives three different ports, which are then freed for the servers.
            for (int i = 0; i < n; i++) ports[i] = (held[i] = new ServerSocket(0)).getLocalPort();
        } finally {
            for (ServerSocket s : held) if (s != null) s.close();
        }
        return ports;
    }
}
