/*
 * Starts the agent either behind a Swing configuration window or, without a display, through
 * console prompts and command-line flags. In the console path the config is settled first: it may
 * be kept, edited, built from arguments, or asked for. It is then reloaded from disk with the
 * arguments applied again. startAgent takes a file lock so only one agent runs on the machine, and
 * the lock is held until a shutdown hook stops the agent and releases it.
 */
package cn.lorvonia.agent;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class OllamaAgentMain {

    /**
     * Kept open for the whole run, because closing the file closes its channel and drops the lock.
     */
    private static RandomAccessFile lockRaf;
    private static FileLock lockHandle;

    public static void main(String[] args) {
        boolean headless = isHeadless(args);

        // Config mode is checked before any config is loaded and always returns; it opens the
        // window only when a display is available.
        if (isConfigMode(args)) {
            if (headless) {
                System.err.println("--config 需要图形界面，当前为无窗口模式。请使用 --server-url= 等参数配置。");
            } else {
                AgentConfigFrame.main(args);
            }
            return;
        }

        AgentConfig config = AgentConfig.load();
        // Both flags come from this first load, and they pick the branch in runHeadless.
        boolean configExists = AgentConfigFrame.configFileExists();
        boolean configValid = config.isValid();

        if (headless) {
            runHeadless(args, config, configExists, configValid);
        } else {
            runWithGui();
        }
    }

    private static void runHeadless(String[] args, AgentConfig config, boolean configExists, boolean configValid) {
        if (configExists && configValid) {
            // Loads again so the prompts and the override logic start from a fresh copy instead of
            // the one main read.
            config = AgentConfig.load();
            applyCliOverrides(args, config);
            System.out.println("当前配置: 后台=" + config.getServerProtocol() + "://" + config.getServerHost() + ", Ollama=" + config.getOllamaBaseUrl());
            // Defaults to no, so pressing Enter keeps the saved config.
            if (HeadlessConfig.askYesNo("配置已存在，是否修改", false)) {
                config = HeadlessConfig.promptConfig(config);
                try {
                    config.save();
                    System.out.println("配置已保存");
                } catch (Exception e) {
                    System.err.println("保存失败: " + e.getMessage());
                    return;
                }
            }
        } else {
            // With no valid saved config, the arguments are laid over the loaded values. The
            // result is saved only if it passes isValid; otherwise the user is prompted for the
            // rest.
            config = parseCliArgs(args, config);
            if (config.isValid()) {
                try {
                    config.save();
                    System.out.println("配置已保存");
                } catch (Exception e) {
                    System.err.println("保存失败: " + e.getMessage());
                    return;
                }
            } else {
                System.out.println("请配置以下参数（可传参: --server-url=ws://... --auth-token=xxx --ollama-url=http://...）:");
                config = HeadlessConfig.promptConfig(config);
                if (!config.isValid()) {
                    System.err.println("配置不完整，需填写后台服务器地址和认证 Token");
                    return;
                }
                try {
                    config.save();
                    System.out.println("配置已保存");
                } catch (Exception e) {
                    System.err.println("保存失败: " + e.getMessage());
                    return;
                }
            }
        }

        // Reloads what was saved and reapplies the arguments, so the running config is the file
        // plus this run's flags.
        config = AgentConfig.load();
        applyCliOverrides(args, config);

        if (!config.isValid()) {
            System.err.println("配置不完整，需填写后台服务器地址和认证 Token");
            return;
        }

        startAgent(config);
    }

    private static void runWithGui() {
        SwingUtilities.invokeLater(() -> {
            AgentConfigFrame f = new AgentConfigFrame();
            f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            f.setVisible(true);
        });
    }

    /**
     * The lock must be held before anything else; a second instance exits with status 1 without
     * touching the config.
     */
    private static void startAgent(AgentConfig config) {
        if (!acquireInstanceLock()) {
            System.err.println("另一个 Agent 实例正在运行，无法启动（同一台电脑只能运行一个 Agent）");
            System.exit(1);
            return;
        }
        try {
            // Saves the effective config, flag overrides included. A failure is ignored so the
            // agent still starts.
            config.save();
        } catch (Exception e) { }
        OllamaAgent agent = new OllamaAgent(config);
        agent.start();
        System.out.println("Agent 已启动，按 Ctrl+C 退出...");
        // Stopping the agent and releasing the lock happen on JVM shutdown, for example after
        // Ctrl+C.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            System.out.println("正在关闭...");
            agent.stop();
            releaseInstanceLock();
        }));
        try {
            // Joining the current thread waits on itself, so main blocks until interrupted while
            // the agent runs on its own threads.
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {}
    }

    private static boolean acquireInstanceLock() {
        try {
            Path lockPath = AgentConfig.getLockFilePath();
            lockRaf = new RandomAccessFile(lockPath.toFile(), "rw");
            FileChannel channel = lockRaf.getChannel();
            // tryLock returns null, without blocking, when another process holds the lock.
            lockHandle = channel.tryLock();
            if (lockHandle == null) {
                lockRaf.close();
                return false;
            }
            // Replaces old contents with this process id, written by writeUTF as a two-byte length
            // followed by the characters.
            lockRaf.setLength(0);
            lockRaf.writeUTF(String.valueOf(ProcessHandle.current().pid()));
            return true;
        } catch (IOException e) {
            System.err.println("获取实例锁失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * Releases the lock before closing the file, then deletes the lock file. Errors are swallowed
     * because this runs inside the shutdown hook.
     */
    private static void releaseInstanceLock() {
        try {
            if (lockHandle != null) {
                lockHandle.release();
                lockHandle = null;
            }
            if (lockRaf != null) {
                lockRaf.close();
                lockRaf = null;
            }
            try {
                Files.deleteIfExists(AgentConfig.getLockFilePath());
            } catch (Exception ignored) { }
        } catch (Exception ignored) { }
    }

    private static boolean isHeadless(String[] args) {
        if (args != null) {
            for (String a : args) {
                // The flag forces console mode even when a display exists; otherwise AWT decides.
                if ("--headless".equals(a)) return true;
            }
        }
        return GraphicsEnvironment.isHeadless();
    }

    private static boolean isConfigMode(String[] args) {
        if (args == null) return false;
        for (String a : args) {
            // The flags --config and -c must match exactly, while the bare word config matches in
            // any case.
            if ("--config".equals(a) || "-c".equals(a) || "config".equalsIgnoreCase(a)) return true;
        }
        return false;
    }

    private static AgentConfig parseCliArgs(String[] args, AgentConfig base) {
        // With null args the base object itself is returned; otherwise a new config is made from
        // six base fields. This keeps the caller's config untouched.
        if (args == null) return base;
        AgentConfig c = new AgentConfig();
        c.setServerProtocol(base.getServerProtocol());
        c.setServerHost(base.getServerHost());
        c.setAuthToken(base.getAuthToken());
        c.setOllamaBaseUrl(base.getOllamaBaseUrl());
        c.setMaxConcurrent(base.getMaxConcurrent());
        c.setHeartbeatIntervalMs(base.getHeartbeatIntervalMs());

        for (String a : args) {
            // Each substring offset equals its prefix length, for example 13 for --server-url=.
            // When a flag repeats, the later one wins because the loop applies arguments in order.
            if (a.startsWith("--server-url=")) c.setServerUrl(a.substring(13).trim());
            else if (a.startsWith("-s=")) c.setServerUrl(a.substring(3).trim());
            else if (a.startsWith("--server-protocol=")) c.setServerProtocol(a.substring(18).trim().toLowerCase());
            else if (a.startsWith("--server-host=")) c.setServerHost(a.substring(14).trim());
            else if (a.startsWith("-h=")) c.setServerHost(a.substring(3).trim());
            else if (a.startsWith("--auth-token=")) c.setAuthToken(a.substring(13).trim());
            else if (a.startsWith("-t=")) c.setAuthToken(a.substring(3).trim());
            else if (a.startsWith("--ollama-url=")) c.setOllamaBaseUrl(a.substring(13).trim());
            else if (a.startsWith("-o=")) c.setOllamaBaseUrl(a.substring(3).trim());
            else if (a.startsWith("--max-concurrent=")) {
                try { c.setMaxConcurrent(Integer.parseInt(a.substring(17).trim())); } catch (NumberFormatException ignored) {}
            } else if (a.startsWith("--heartbeat-interval=")) {
                // Given in seconds like the prompt, so --heartbeat-interval=30 stores 30000 ms; a
                // bad number leaves the base value.
                try { c.setHeartbeatIntervalMs(Integer.parseInt(a.substring(21).trim()) * 1000); } catch (NumberFormatException ignored) {}
            }
        }
        return c;
    }

    private static void applyCliOverrides(String[] args, AgentConfig config) {
        // The parse works on a separate copy, and its six fields are then copied back so the
        // caller's object is changed in place.
        AgentConfig over = parseCliArgs(args, config);
        config.setServerProtocol(over.getServerProtocol());
        config.setServerHost(over.getServerHost());
        config.setAuthToken(over.getAuthToken());
        config.setOllamaBaseUrl(over.getOllamaBaseUrl());
        config.setMaxConcurrent(over.getMaxConcurrent());
        config.setHeartbeatIntervalMs(over.getHeartbeatIntervalMs());
    }
}
