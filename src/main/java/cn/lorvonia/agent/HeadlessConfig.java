/*
 * Asks configuration questions on the console for runs without a window, sharing one reader of
 * standard input. promptConfig walks the settings in a fixed order. Each prompt shows the current
 * value in brackets, and a blank answer or end of input keeps that value. askYesNo turns one
 * answer into a boolean and falls back to the given default.
 */
package cn.lorvonia.agent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class HeadlessConfig {

    /** One reader for all prompts, so piped answers buffered by one prompt reach the next. */
    private static final BufferedReader IN = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));

    /**
     * Fills in the passed config itself when it is non-null; a new AgentConfig is made only for
     * null. An IOException stops the remaining prompts, and the config is returned with whatever
     * was set before the failure.
     */
    public static AgentConfig promptConfig(AgentConfig existing) {
        AgentConfig c = existing != null ? existing : new AgentConfig();
        try {
            System.out.print("后台协议(ws/wss) [" + c.getServerProtocol() + "]: ");
            String v = readLine(IN);
            if (v != null && !v.trim().isEmpty()) c.setServerProtocol(v.trim().toLowerCase());

            System.out.print("后台主机(IP:端口或域名) [" + c.getServerHost() + "]: ");
            v = readLine(IN);
            if (v != null && !v.trim().isEmpty()) c.setServerHost(v.trim());

            // The current token is not echoed. The required marker appears only when no existing
            // config was passed in.
            System.out.print("认证 Token " + (existing == null ? "(必填)" : "") + ": ");
            v = readLine(IN);
            if (v != null && !v.trim().isEmpty()) c.setAuthToken(v.trim());

            System.out.print("Ollama 地址 [" + c.getOllamaBaseUrl() + "]: ");
            v = readLine(IN);
            if (v != null && !v.trim().isEmpty()) c.setOllamaBaseUrl(v.trim());

            System.out.print("最大并发 [" + c.getMaxConcurrent() + "]: ");
            v = readLine(IN);
            if (v != null && !v.trim().isEmpty()) {
                // A non-numeric answer is dropped silently and the old value stays.
                try { c.setMaxConcurrent(Integer.parseInt(v.trim())); } catch (NumberFormatException ignored) {}
            }

            // The interval is shown and entered in seconds but stored in milliseconds. A stored
            // 45500 shows as 45 through integer division, and an answer of 30 stores 30000.
            System.out.print("心跳间隔(秒) [" + (c.getHeartbeatIntervalMs() / 1000) + "]: ");
            v = readLine(IN);
            if (v != null && !v.trim().isEmpty()) {
                try { c.setHeartbeatIntervalMs(Integer.parseInt(v.trim()) * 1000); } catch (NumberFormatException ignored) {}
            }

            System.out.print("节点名称 [" + (c.getNodeName() != null ? c.getNodeName() : "未设置") + "]: ");
            v = readLine(IN);
            if (v != null && !v.trim().isEmpty()) c.setNodeName(v.trim());

            System.out.print("共享算力 (y/n) [" + (c.isSharingEnabled() ? "y" : "n") + "]: ");
            v = readLine(IN);
            // Any non-blank answer other than y or yes, in any case, turns sharing off.
            if (v != null && !v.trim().isEmpty()) c.setSharingEnabled("y".equalsIgnoreCase(v.trim()) || "yes".equalsIgnoreCase(v.trim()));
        } catch (IOException e) {
            System.err.println("读取输入失败: " + e.getMessage());
        }
        return c;
    }

    /**
     * Besides y/yes and n/no, the Chinese words for yes and no are accepted. The hint shows the
     * default in upper case.
     */
    public static boolean askYesNo(String prompt, boolean defaultYes) {
        try {
            String def = defaultYes ? " (Y/n)" : " (y/N)";
            System.out.print(prompt + def + ": ");
            String line = readLine(IN);
            if (line == null || line.trim().isEmpty()) return defaultYes;
            String s = line.trim().toLowerCase();
            if (s.equals("y") || s.equals("yes") || s.equals("是")) return true;
            if (s.equals("n") || s.equals("no") || s.equals("否")) return false;
            // An unrecognised answer counts as the default rather than asking again.
            return defaultYes;
        } catch (IOException e) {
            return defaultYes;
        }
    }

    /**
     * Returns null at end of input, which callers treat the same as a blank answer.
     */
    private static String readLine(BufferedReader r) throws IOException {
        return r.readLine();
    }
}
