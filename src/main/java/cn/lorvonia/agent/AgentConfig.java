/*
 * Holds the agent's connection and runtime settings and moves them to and from config.json under
 * the user's home folder with fastjson2. load() turns any read or parse failure into a default
 * instance. save() writes a temporary file in the same folder and then moves it over config.json.
 * Both paths are worked out from the user.home property on each call, so changing that property
 * redirects later loads and saves. OllamaAgent reads these values when it is built and started,
 * and saveIds writes back the node id and fingerprint after registration.
 */
package cn.lorvonia.agent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;
import com.alibaba.fastjson2.annotation.JSONField;

/**
 * Agent settings, stored as JSON in ~/{storageFolderName}/config.json.
 */
public class AgentConfig {

    private String serverProtocol = "ws";
    /**
     * Host and token are blank by default, so a fresh instance fails isValid until both are set.
     */
    private String serverHost = "";
    private String authToken = "";
    /**
     * OllamaAgent falls back to this same address when the value is blank, and strips a trailing
     * "/v1" and slash from it.
     */
    private String ollamaBaseUrl = "http://127.0.0.1:11434";
    /**
     * Size of OllamaAgent's worker pool; values below 1 are raised to 1 there.
     */
    private int maxConcurrent = 4;
    /**
     * Heartbeat period in milliseconds; OllamaAgent uses at least 1000.
     */
    private int heartbeatIntervalMs = 30_000;
    private String nodeName;
    /**
     * Id from the last "registered" reply, sent with the next register message.
     */
    private String cachedNodeId;
    /**
     * Filled by OllamaAgent.start from host name, OS and user when empty.
     */
    private String machineFingerprint;
    private boolean sharingEnabled;

    /** A missing or unreadable file gives the defaults. */
    public static AgentConfig load() {
        // Any exception (missing file, bad JSON) and a null parse result both fall through to a
        // fresh default instance, so callers don't get null.
        try {
            AgentConfig c = JSON.parseObject(Files.readString(getConfigPath(), StandardCharsets.UTF_8), AgentConfig.class);
            if (c != null) return c;
        } catch (Exception ignored) {}
        return new AgentConfig();
    }

    public void save() throws IOException {
        // The storage folder is created first, so the first save on a new machine works.
        Path path = getConfigPath();
        Files.createDirectories(path.getParent());
        // Written beside it and moved in place, so the window or another agent never reads half a file.
        Path tmp = Files.createTempFile(path.getParent(), "config", ".tmp");
        Files.writeString(tmp, JSON.toJSONString(this, JSONWriter.Feature.PrettyFormat), StandardCharsets.UTF_8);
        // ATOMIC_MOVE makes the rename all-or-nothing; on a file system that can't do that,
        // Files.move throws instead of copying.
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public static Path getConfigPath() {
        // user.home is read on every call, so pointing it at another folder (as the tests do)
        // changes where load and save go.
        return Paths.get(System.getProperty("user.home"), Branding.storageFolderName(), "config.json");
    }

    public static Path getLockFilePath() {
        // The lock file sits next to config.json in the same folder.
        return getConfigPath().resolveSibling(Branding.lockFileName());
    }

    /** Host and token are required. */
    @JSONField(serialize = false)
    public boolean isValid() {
        // The JSONField annotation keeps this getter out of config.json; without it fastjson2
        // would save a "valid" property. Blank strings count as missing, so a token of " " fails.
        return serverHost != null && !serverHost.isBlank() && authToken != null && !authToken.isBlank();
    }

    /** Splits "ws://host:port" or "wss://host" into protocol and host; without a scheme only the host is set. */
    public void setServerUrl(String url) {
        int i = url.indexOf("://");
        if (i >= 0) {
            serverProtocol = url.substring(0, i).toLowerCase();
            url = url.substring(i + 3);
        }
        // Only trailing slashes go, so connect doesn't form "//agent/ws" when it appends its path
        // to the host.
        serverHost = url.replaceAll("/+$", "");
    }

    public String getServerProtocol() { return serverProtocol; }
    public void setServerProtocol(String serverProtocol) { this.serverProtocol = serverProtocol; }
    public String getServerHost() { return serverHost; }
    public void setServerHost(String serverHost) { this.serverHost = serverHost; }
    public String getAuthToken() { return authToken; }
    public void setAuthToken(String authToken) { this.authToken = authToken; }
    public String getOllamaBaseUrl() { return ollamaBaseUrl; }
    public void setOllamaBaseUrl(String ollamaBaseUrl) { this.ollamaBaseUrl = ollamaBaseUrl; }
    public int getMaxConcurrent() { return maxConcurrent; }
    public void setMaxConcurrent(int maxConcurrent) { this.maxConcurrent = maxConcurrent; }
    public int getHeartbeatIntervalMs() { return heartbeatIntervalMs; }
    public void setHeartbeatIntervalMs(int heartbeatIntervalMs) { this.heartbeatIntervalMs = heartbeatIntervalMs; }
    public String getNodeName() { return nodeName; }
    public void setNodeName(String nodeName) { this.nodeName = nodeName; }
    public String getCachedNodeId() { return cachedNodeId; }
    public void setCachedNodeId(String cachedNodeId) { this.cachedNodeId = cachedNodeId; }
    public String getMachineFingerprint() { return machineFingerprint; }
    public void setMachineFingerprint(String machineFingerprint) { this.machineFingerprint = machineFingerprint; }
    public boolean isSharingEnabled() { return sharingEnabled; }
    public void setSharingEnabled(boolean sharingEnabled) { this.sharingEnabled = sharingEnabled; }
}
