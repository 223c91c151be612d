/*
 * Builds a Swing window that edits the agent's stored settings, starts and stops one OllamaAgent,
 * and shows live status. The constructor lays out the form, fills it from AgentConfig.load(), and
 * starts a timer that probes the Ollama tags endpoint every ten seconds on a fresh thread, posting
 * results back with invokeLater. Save and Start both go through formToConfig, which merges form
 * values with fields kept only in the stored file; Start then saves and builds the agent from the
 * reloaded file. Stop, eviction and dispose all end in the same stopped-state reset of buttons and
 * labels.
 */
package cn.lorvonia.agent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * 通用模型代理 - 配置界面：Ollama 地址、服务器、认证、心跳、启动/停止
 */
public class AgentConfigFrame extends JFrame {

    private final JComboBox<String> serverProtocolCombo;
    private final JTextField serverHostField;
    private final JLabel serverUrlPreviewLabel;
    private final JPasswordField authTokenField;
    private final JTextField ollamaBaseUrlField;
    private final JSpinner maxConcurrentSpinner;
    private final JSpinner heartbeatSpinner;
    private final JLabel statusLabel;
    private final JLabel ollamaStatusLabel;
    private final JLabel serverStatusLabel;
    private final JLabel nodeNameLabel;
    private final JLabel modelsLabel;
    private final JTextArea configPathLabel;
    private final JButton startBtn;
    private final JButton stopBtn;
    private final JButton refreshModelsBtn;

    /**
     * Set by startAgent and cleared by stopAgent or eviction; volatile so a read on any thread
     * sees the latest instance or null.
     */
    private volatile OllamaAgent agent;
    /**
     * True from a successful start until stop or eviction; the close button, the status colour and
     * the server-status check all consult it.
     */
    private final AtomicBoolean agentRunning = new AtomicBoolean(false);
    /**
     * Created in startConnectivityTimer and stopped in dispose, so no further probes fire once the
     * window is gone.
     */
    private javax.swing.Timer connectivityTimer;

    public AgentConfigFrame() {
        setTitle(Branding.displayName());
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setMinimumSize(new Dimension(520, 480));
        setSize(560, 520);
        setLocationRelativeTo(null);

        List<Image> icons = AppIcons.windowIconImages();
        if (!icons.isEmpty()) {
            setIconImages(icons);
        }

        JPanel main = new JPanel(new BorderLayout(12, 12));
        main.setBorder(new EmptyBorder(16, 16, 16, 16));

        // 表单区域
        JPanel form = new JPanel(new GridBagLayout());
        // One constraints object is reused for every row, so each row sets gridx, gridy and
        // weightx again: column 0 holds the label at zero weight, column 1 the field that takes
        // all extra width.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        int row = 0;

        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0;
        form.add(new JLabel("后台地址:"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        JPanel addrPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // Only the two WebSocket schemes are offered; loadForm maps any stored value other than
        // wss (ignoring case) to ws.
        serverProtocolCombo = new JComboBox<>(new String[]{"ws", "wss"});
        serverProtocolCombo.setMaximumRowCount(2);
        serverProtocolCombo.setPreferredSize(new Dimension(80, serverProtocolCombo.getPreferredSize().height));
        addrPanel.add(serverProtocolCombo);
        serverHostField = new JTextField(14);
        serverHostField.setToolTipText("IP:端口 或 域名，如 127.0.0.1:8080 或 api.example.com");
        addrPanel.add(serverHostField);
        addrPanel.add(Box.createHorizontalStrut(8));
        serverUrlPreviewLabel = new JLabel("wss://server.example");
        serverUrlPreviewLabel.setForeground(Color.GRAY);
        serverUrlPreviewLabel.setFont(serverUrlPreviewLabel.getFont().deriveFont(11f));
        addrPanel.add(serverUrlPreviewLabel);
        // 协议/主机变化时更新预览
        serverProtocolCombo.addItemListener(e -> updateServerUrlPreview());
        // Every edit of the host, removals included, refreshes the preview so it keeps matching
        // the field.
        serverHostField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override public void insertUpdate(javax.swing.event.DocumentEvent e) { updateServerUrlPreview(); }
            @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { updateServerUrlPreview(); }
            @Override public void changedUpdate(javax.swing.event.DocumentEvent e) { updateServerUrlPreview(); }
        });
        form.add(addrPanel, gbc);
        row++;

        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0;
        form.add(new JLabel("认证 Token:"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        authTokenField = new JPasswordField(28);
        authTokenField.setToolTipText("必填，用户 API Key");
        form.add(authTokenField, gbc);
        row++;

        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0;
        form.add(new JLabel("Ollama 地址:"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        ollamaBaseUrlField = new JTextField(28);
        ollamaBaseUrlField.setToolTipText("如 http://127.0.0.1:11434");
        form.add(ollamaBaseUrlField, gbc);
        row++;

        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0;
        form.add(new JLabel("最大并发:"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        // Max concurrency ranges from 1 to 32, default 4.
        maxConcurrentSpinner = new JSpinner(new SpinnerNumberModel(4, 1, 32, 1));
        form.add(maxConcurrentSpinner, gbc);
        row++;

        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0;
        form.add(new JLabel("心跳间隔(秒):"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        // Heartbeat is shown in seconds, 5 to 300 in steps of 5, default 30; formToConfig turns it
        // into milliseconds (30 becomes 30000) and loadForm divides by 1000 on the way back.
        heartbeatSpinner = new JSpinner(new SpinnerNumberModel(30, 5, 300, 5));
        form.add(heartbeatSpinner, gbc);
        row++;

        main.add(form, BorderLayout.NORTH);

        // 状态
        JPanel statusPanel = new JPanel(new GridLayout(5, 1, 4, 4));
        statusLabel = new JLabel("运行状态: 已停止");
        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.BOLD));
        statusLabel.setForeground(Color.GRAY);
        ollamaStatusLabel = new JLabel("Ollama: 未检查");
        ollamaStatusLabel.setForeground(Color.GRAY);
        serverStatusLabel = new JLabel("后台: -");
        serverStatusLabel.setForeground(Color.GRAY);
        modelsLabel = new JLabel("模型: -");
        modelsLabel.setForeground(Color.GRAY);
        nodeNameLabel = new JLabel("节点名称: -");
        nodeNameLabel.setForeground(Color.GRAY);
        statusPanel.add(statusLabel);
        statusPanel.add(ollamaStatusLabel);
        statusPanel.add(serverStatusLabel);
        statusPanel.add(nodeNameLabel);
        statusPanel.add(modelsLabel);

        // A read-only text area rather than a label, so the absolute config path can be selected
        // and copied; its background is set to the frame's so it reads like a label.
        configPathLabel = new JTextArea(2, 40);
        configPathLabel.setEditable(false);
        configPathLabel.setBackground(getBackground());
        configPathLabel.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        configPathLabel.setText("配置路径: " + AgentConfig.getConfigPath().toAbsolutePath());

        JPanel centerPanel = new JPanel(new BorderLayout(8, 8));
        centerPanel.add(statusPanel, BorderLayout.NORTH);
        centerPanel.add(configPathLabel, BorderLayout.CENTER);
        main.add(centerPanel, BorderLayout.CENTER);

        // 按钮
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 8));
        JButton saveBtn = new JButton("保存");
        startBtn = new JButton("启动");
        stopBtn = new JButton("停止");
        refreshModelsBtn = new JButton("刷新模型");
        JButton closeBtn = new JButton("关闭");

        // Save passes false, so a success dialog is shown after writing.
        saveBtn.addActionListener(e -> saveConfig(false));
        startBtn.addActionListener(e -> startAgent());
        stopBtn.addActionListener(e -> stopAgent());
        stopBtn.setEnabled(false);
        refreshModelsBtn.addActionListener(e -> fetchOllamaModelsAsync());
        // Closing while the agent runs asks first; answering no leaves both window and agent
        // untouched. stopAgent runs before dispose here and dispose calls it again, which then
        // finds the agent field already null and only resets labels.
        closeBtn.addActionListener(e -> {
            if (agentRunning.get()) {
                int r = JOptionPane.showConfirmDialog(this, "Agent 正在运行，关闭窗口将停止 Agent。是否退出？", "确认", JOptionPane.YES_NO_OPTION);
                if (r == JOptionPane.YES_OPTION) {
                    stopAgent();
                    dispose();
                }
            } else {
                dispose();
            }
        });

        buttons.add(saveBtn);
        buttons.add(startBtn);
        buttons.add(stopBtn);
        buttons.add(refreshModelsBtn);
        buttons.add(closeBtn);
        main.add(buttons, BorderLayout.SOUTH);

        add(main);

        // Order matters: the form is filled before the preview is computed, and the first
        // connectivity check reads the loaded Ollama address rather than an empty field.
        loadForm();
        updateServerUrlPreview();
        startConnectivityTimer();
    }

    /** 更新后台地址预览：协议://主机 */
    private void updateServerUrlPreview() {
        // Falls back to ws when nothing is selected and to a placeholder host when the field is
        // blank, so the preview never shows an empty scheme or host.
        String p = (String) serverProtocolCombo.getSelectedItem();
        String h = serverHostField.getText().trim();
        if (p == null) p = "ws";
        if (h.isEmpty()) h = "server.example";
        serverUrlPreviewLabel.setText(p + "://" + h);
    }

    /** 每 10 秒检查一次 Ollama 与后台连通性，并立即检查一次 */
    private void startConnectivityTimer() {
        // javax.swing.Timer fires on the event dispatch thread, so each tick reads the form fields
        // there; the HTTP request itself runs on a new thread inside checkConnectivity.
        connectivityTimer = new javax.swing.Timer(10_000, e -> checkConnectivity());
        connectivityTimer.start();
        checkConnectivity();
    }

    /**
     * Sends a GET to the tags endpoint under the configured base and counts only status 200 as
     * reachable; any exception, including the 5-second timeout or a malformed URL, counts as
     * unreachable. The server line changes only while an agent runs, where a non-empty node id
     * from the agent means it has registered.
     */
    private void checkConnectivity() {
        String ollamaUrl = ollamaBaseUrlField.getText().trim();
        if (ollamaUrl.isEmpty()) ollamaUrl = "http://127.0.0.1:11434";
        // A trailing /v1 is removed first, then one trailing slash, so a base ending in either
        // form leads to the same base plus the tags path.
        String base = ollamaUrl.replaceAll("/v1$", "").replaceAll("/$", "");
        String url = base + "/api/tags";
        SwingUtilities.invokeLater(() -> ollamaStatusLabel.setText("Ollama: 检查中..."));
        // A new thread and HttpClient per call, so a slow or hung Ollama never blocks the UI;
        // label updates go back through invokeLater.
        new Thread(() -> {
            boolean ok = false;
            try {
                java.net.http.HttpClient client = java.net.http.HttpClient.newHttpClient();
                java.net.http.HttpRequest req = java.net.http.HttpRequest.newBuilder()
                    .uri(java.net.URI.create(url))
                    .GET()
                    .timeout(java.time.Duration.ofSeconds(5))
                    .build();
                java.net.http.HttpResponse<String> resp = client.send(req,
                    java.net.http.HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                ok = resp.statusCode() == 200;
            } catch (Exception ignored) {}
            final boolean result = ok;
            SwingUtilities.invokeLater(() -> {
                ollamaStatusLabel.setText("Ollama: " + (result ? "✓ 连通" : "✗ 不可达"));
                ollamaStatusLabel.setForeground(result ? new Color(0, 128, 0) : Color.RED);
            });
        }).start();

        // With no running agent the server label keeps whatever refreshStoppedButtonState last
        // set.
        if (agentRunning.get() && agent != null) {
            boolean connected = agent.getNodeId() != null && !agent.getNodeId().isEmpty();
            SwingUtilities.invokeLater(() -> {
                serverStatusLabel.setText("后台: " + (connected ? "✓ 已注册" : "连接中..."));
                serverStatusLabel.setForeground(connected ? new Color(0, 128, 0) : Color.GRAY);
            });
        }
    }

    /**
     * Fetches the same tags endpoint and lists each entry's name field joined by commas, skipping
     * missing or empty names, so names a and empty give just a. An empty or absent models array
     * shows the none text in grey; a non-200 status shows a failure text without changing colour;
     * an exception shows its message in red.
     */
    private void fetchOllamaModelsAsync() {
        SwingUtilities.invokeLater(() -> modelsLabel.setText("模型: 加载中..."));
        new Thread(() -> {
            try {
                String base = ollamaBaseUrlField.getText().trim();
                if (base.isEmpty()) base = "http://127.0.0.1:11434";
                base = base.replaceAll("/v1$", "").replaceAll("/$", "");
                java.net.http.HttpClient client = java.net.http.HttpClient.newHttpClient();
                java.net.http.HttpRequest req = java.net.http.HttpRequest.newBuilder()
                    .uri(java.net.URI.create(base + "/api/tags"))
                    .GET()
                    .timeout(java.time.Duration.ofSeconds(5))
                    .build();
                java.net.http.HttpResponse<String> resp = client.send(req,
                    java.net.http.HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                if (resp.statusCode() == 200) {
                    com.alibaba.fastjson2.JSONObject json = com.alibaba.fastjson2.JSON.parseObject(resp.body());
                    com.alibaba.fastjson2.JSONArray arr = json.getJSONArray("models");
                    List<String> names = new ArrayList<>();
                    if (arr != null) {
                        for (int i = 0; i < arr.size(); i++) {
                            String name = arr.getJSONObject(i).getString("name");
                            if (name != null && !name.isEmpty()) names.add(name);
                        }
                    }
                    String text = names.isEmpty() ? "无" : String.join(", ", names);
                    SwingUtilities.invokeLater(() -> {
                        modelsLabel.setText("模型: " + text);
                        modelsLabel.setForeground(names.isEmpty() ? Color.GRAY : Color.BLACK);
                    });
                } else {
                    SwingUtilities.invokeLater(() -> modelsLabel.setText("模型: 获取失败"));
                }
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    modelsLabel.setText("模型: " + ex.getMessage());
                    modelsLabel.setForeground(Color.RED);
                });
            }
        }).start();
    }

    /**
     * Copies the stored config into the widgets; the node label shows the cached node id, or a
     * server-assigned placeholder when none is cached.
     */
    private void loadForm() {
        AgentConfig c = AgentConfig.load();
        serverProtocolCombo.setSelectedItem(c.getServerProtocol() != null && c.getServerProtocol().equalsIgnoreCase("wss") ? "wss" : "ws");
        serverHostField.setText(c.getServerHost());
        nodeNameLabel.setText("节点名称: " + (c.getCachedNodeId() != null && !c.getCachedNodeId().isEmpty() ? c.getCachedNodeId() : "后台分配"));
        authTokenField.setText(c.getAuthToken());
        ollamaBaseUrlField.setText(c.getOllamaBaseUrl());
        maxConcurrentSpinner.setValue(c.getMaxConcurrent());
        heartbeatSpinner.setValue(c.getHeartbeatIntervalMs() / 1000);
    }

    /**
     * Builds a fresh AgentConfig from the form. Node id, fingerprint, node name and sharing flag
     * are not on the form, so they are copied from the stored file; without this a save would
     * replace them with whatever a new AgentConfig holds. A blank Ollama address is stored as the
     * default local address.
     */
    private AgentConfig formToConfig() {
        AgentConfig c = new AgentConfig();
        // 保留已缓存的 nodeId 和机器指纹（表单中不可编辑）
        AgentConfig existing = AgentConfig.load();
        if (existing.getCachedNodeId() != null && !existing.getCachedNodeId().isEmpty()) {
            c.setCachedNodeId(existing.getCachedNodeId());
        }
        if (existing.getMachineFingerprint() != null && !existing.getMachineFingerprint().isEmpty()) {
            c.setMachineFingerprint(existing.getMachineFingerprint());
        }
        c.setNodeName(existing.getNodeName());
        c.setSharingEnabled(existing.isSharingEnabled());
        c.setServerProtocol((String) serverProtocolCombo.getSelectedItem());
        c.setServerHost(serverHostField.getText().trim());
        // getPassword returns a char array; the token is trimmed before storing.
        c.setAuthToken(new String(authTokenField.getPassword()).trim());
        c.setOllamaBaseUrl(ollamaBaseUrlField.getText().trim());
        if (c.getOllamaBaseUrl().isEmpty()) c.setOllamaBaseUrl("http://127.0.0.1:11434");
        c.setMaxConcurrent((Integer) maxConcurrentSpinner.getValue());
        c.setHeartbeatIntervalMs(((Integer) heartbeatSpinner.getValue()) * 1000);
        return c;
    }

    /**
     * A config that fails isValid is never written; the warning text asks for server host and
     * token. quiet suppresses only the success dialog, not the error dialogs.
     */
    private void saveConfig(boolean quiet) {
        AgentConfig c = formToConfig();
        if (!c.isValid()) {
            JOptionPane.showMessageDialog(this, "请填写后台主机和认证 Token", "校验失败", JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            c.save();
            // After a save the node label shows a dash when no node id is cached, whereas loadForm
            // and eviction show the server-assigned placeholder.
            nodeNameLabel.setText("节点名称: " + (c.getCachedNodeId() != null && !c.getCachedNodeId().isEmpty() ? c.getCachedNodeId() : "-"));
            if (!quiet) {
                JOptionPane.showMessageDialog(this, "配置已保存到:\n" + AgentConfig.getConfigPath().toAbsolutePath(),
                    "保存成功", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "保存失败: " + ex.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Validates and saves like saveConfig without the success dialog, and stops on either failure.
     * The agent is then built from AgentConfig.load(), so it runs on what was actually written.
     * Each listener wraps its UI change in invokeLater, so it runs on the event thread whichever
     * thread the agent calls from.
     */
    private void startAgent() {
        AgentConfig c = formToConfig();
        if (!c.isValid()) {
            JOptionPane.showMessageDialog(this, "请填写后台主机和认证 Token", "校验失败", JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            c.save();
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "保存失败: " + ex.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
            return;
        }
        agent = new OllamaAgent(AgentConfig.load());
        // The colour is chosen when the posted task runs, so a status arriving after stop is shown
        // grey.
        agent.setStatusListener(s -> SwingUtilities.invokeLater(() -> {
            statusLabel.setText("运行状态: " + s);
            statusLabel.setForeground(agentRunning.get() ? new Color(0, 128, 0) : Color.GRAY);
        }));
        agent.setModelsListener(models -> SwingUtilities.invokeLater(() ->
            modelsLabel.setText("模型: " + (models.isEmpty() ? "无" : String.join(", ", models)))));
        // Eviction is handled on the event thread by onEvictedByServer, which resets the UI and
        // drops the reference without calling stop.
        agent.setEvictListener(r -> SwingUtilities.invokeLater(() -> onEvictedByServer(r)));
        agent.start();
        // The flag is set only after agent.start() returns.
        agentRunning.set(true);
        statusLabel.setText("运行中");
        statusLabel.setForeground(new Color(0, 128, 0));
        startBtn.setEnabled(false);
        stopBtn.setEnabled(true);
        serverStatusLabel.setText("后台: 连接中...");
    }

    /**
     * Can be called repeatedly: with no agent it only resets the flag, labels and buttons.
     */
    private void stopAgent() {
        if (agent != null) {
            agent.stop();
            agent = null;
        }
        agentRunning.set(false);
        statusLabel.setText("运行状态: 已停止");
        statusLabel.setForeground(Color.GRAY);
        refreshStoppedButtonState();
    }

    /** 后台通知本实例已被其他实例替代下线 */
    private void onEvictedByServer(String reason) {
        agent = null;
        agentRunning.set(false);
        String detail = (reason != null && !reason.isEmpty()) ? " (" + reason + ")" : "";
        statusLabel.setText("运行状态: 已被其他实例替代下线" + detail);
        statusLabel.setForeground(new Color(180, 90, 0));
        refreshStoppedButtonState();
        // 刷新节点名称展示
        AgentConfig c = AgentConfig.load();
        nodeNameLabel.setText("节点名称: " + (c.getCachedNodeId() != null && !c.getCachedNodeId().isEmpty() ? c.getCachedNodeId() : "后台分配"));
        checkConnectivity();
    }

    /**
     * Shared stopped state: Start enabled, Stop disabled, server line reset to a grey dash.
     */
    private void refreshStoppedButtonState() {
        startBtn.setEnabled(true);
        stopBtn.setEnabled(false);
        serverStatusLabel.setText("后台: -");
        serverStatusLabel.setForeground(Color.GRAY);
    }

    /**
     * Runs both for the close button and for the window's close box, since DISPOSE_ON_CLOSE calls
     * dispose, so the timer halts and the agent stops either way.
     */
    @Override
    public void dispose() {
        if (connectivityTimer != null) {
            connectivityTimer.stop();
        }
        stopAgent();
        super.dispose();
    }

    /**
     * True only when the config path exists and is a regular file, not a directory.
     */
    public static boolean configFileExists() {
        return Files.isRegularFile(AgentConfig.getConfigPath());
    }

    /**
     * Switches to the system look and feel before any component exists, keeping the default if
     * that fails; the frame is then built and shown on the event dispatch thread.
     */
    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {}
        SwingUtilities.invokeLater(() -> {
            AgentConfigFrame f = new AgentConfigFrame();
            f.setVisible(true);
        });
    }
}
