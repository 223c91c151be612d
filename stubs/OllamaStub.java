/*
 * Stand-in for Ollama (a host program; no language model is rebuilt here). GET /api/tags lists the
 * model names given at start; POST /api/chat and /api/generate answer a listed model with text
 * made from the request, an unknown model with 404. See README for how to start it.
 */
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OllamaStub {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("Ollama stand-in on http://127.0.0.1:" + args[0] + ", models: " + String.join(", ", Arrays.asList(args).subList(1, args.length)));
    }

    public static HttpServer start(int port, List<String> models) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/api/tags", ex -> {
            JSONArray list = new JSONArray();
            // Entries hold only name and model, unlike Ollama, which also gives size, digest and
            // modified_at.
            models.forEach(m -> list.add(JSONObject.of("name", m, "model", m)));
            reply(ex, 200, JSONObject.of("models", list));
        });
        s.createContext("/api/chat", ex -> answer(ex, models, true));
        s.createContext("/api/generate", ex -> answer(ex, models, false));
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        return s;
    }

    private static void answer(HttpExchange ex, List<String> models, boolean chat) throws IOException {
        JSONObject req = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String model = req.getString("model");
        if (!models.contains(model)) {
            reply(ex, 404, JSONObject.of("error", "model \"" + model + "\" not found, try pulling it first"));
            return;
        }
        String prompt;
        if (chat) {
            JSONArray messages = req.getJSONArray("messages");
            prompt = messages.getJSONObject(messages.size() - 1).getString("content");
        } else {
            prompt = req.getString("prompt");
        }
        String text = "[" + model + "] 你说的是「" + prompt + "」，共 " + prompt.length() + " 个字";
        // The stub ignores the request's stream flag and always sends one JSON object with done
        // true, unlike Ollama, which streams newline-delimited chunks unless stream is false.
        JSONObject out = JSONObject.of("model", model, "done", true);
        if (chat) out.put("message", JSONObject.of("role", "assistant", "content", text));
        else out.put("response", text);
        reply(ex, 200, out);
    }

    /** Sends json as is when it is already text. */
    static void reply(HttpExchange ex, int status, Object json) throws IOException {
        byte[] b = (json instanceof String text ? text : JSON.toJSONString(json)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
