/*
 * Supplies product names, file names and version strings, each read from a classpath properties
 * file with a built-in default. The file is loaded once in the static initialiser; if it is absent
 * or fails to load, the properties stay empty and every getter returns its default.
 */
package cn.lorvonia.agent;

import java.io.InputStream;
import java.util.Properties;

public final class Branding {
    private static final Properties PROPS = new Properties();
    static {
        try (InputStream in = Branding.class.getResourceAsStream("/Branding.properties")) {
            if (in != null) {
                PROPS.load(in);
            }
        } catch (Exception ignored) {}
    }
    private Branding() {}
    private static String p(String key, String def) {
        return PROPS.getProperty(key, def);
    }
    /**
     * Tries the primary key, then the legacy key, then the default; a blank primary counts as
     * absent and found values are trimmed. So if only the legacy zip key is set, its trimmed value
     * wins.
     */
    private static String pOrLegacy(String primary, String legacy, String def) {
        String v = p(primary, "");
        if (v != null && !v.isBlank()) {
            return v.trim();
        }
        v = p(legacy, def);
        return v != null ? v.trim() : def;
    }
    public static String displayName() {
        return p("LORVONIA_AGENT_DISPLAY_NAME", "Lorvonia Agent");
    }
    public static String appFileName() {
        return p("LORVONIA_AGENT_APP_FILE_NAME", "LorvoniaAgent");
    }
    public static String storageFolderName() {
        return p("LORVONIA_AGENT_STORAGE_FOLDER_NAME", "LorvoniaAgent");
    }
    public static String lockFileName() {
        return p("LORVONIA_AGENT_LOCK_FILE_NAME", ".lorvonia-agent.lock");
    }
    public static String distZipBasename() {
        return pOrLegacy("LORVONIA_AGENT_DIST_ZIP_BASENAME", "LORVONIA_AGENT_PORTABLE_ZIP_BASENAME", "lorvonia-agent");
    }
    public static String distJarName() {
        return pOrLegacy("LORVONIA_AGENT_DIST_JAR_NAME", "LORVONIA_AGENT_PORTABLE_JAR_NAME", "LorvoniaAgent.jar");
    }
    public static String protocolProductId() {
        return p("LORVONIA_AGENT_PROTOCOL_PRODUCT_ID", "lorvonia-agent-jvm");
    }
    /**
     * Prefers the properties value, then the jar manifest's Implementation-Version, then a fixed
     * fallback; a blank value at either of the first two steps falls through.
     */
    public static String semanticVersion() {
        String fromProps = p("LORVONIA_AGENT_SEMANTIC_VERSION", "").trim();
        if (!fromProps.isEmpty()) {
            return fromProps;
        }
        Package pkg = Branding.class.getPackage();
        if (pkg != null) {
            String v = pkg.getImplementationVersion();
            if (v != null && !v.isBlank()) {
                return v.trim();
            }
        }
        return "1.0.0";
    }
    public static String agentWireVersion() {
        // With defaults this gives "lorvonia-agent-jvm/1.0.0".
        return protocolProductId() + "/" + semanticVersion();
    }
}
