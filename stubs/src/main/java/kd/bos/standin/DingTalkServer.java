// Stand-in for DingTalk's server: issues access tokens to the apps it is given and keeps the status
// of todos and process instances, on loopback.
package kd.bos.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DingTalkServer {

    private static final List<String> TODO_STATUSES = Arrays.asList("COMPLETED", "CANCELED");
    private static final List<String> INSTANCE_STATUSES = Arrays.asList("COMPLETED", "TERMINATED");
    private static final List<String> RESULTS = Arrays.asList("agree", "refuse");

    private final HttpServer server;
    private final Map<String, String> secrets = new HashMap<>();
    private final Map<String, Long> agents = new HashMap<>();
    // access token -> agent id of the app it was issued to
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<Long, String> todoInstances = new HashMap<>();
    private final Map<Long, String> todoStatuses = new HashMap<>();
    private final Map<String, String> instanceStatuses = new HashMap<>();

    private DingTalkServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts on a free port and points the setting dingtalk.url at it. */
    public static DingTalkServer start() {
        try {
            DingTalkServer s = new DingTalkServer();
            s.server.start();
            System.setProperty("dingtalk.url", "http://127.0.0.1:" + s.server.getAddress().getPort());
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("dingtalk.url");
    }

    public synchronized void addApp(String appKey, String appSecret, long agentId) {
        secrets.put(appKey, appSecret);
        agents.put(appKey, agentId);
    }

    public synchronized void addTodo(String processInstanceId, long todoId) {
        todoInstances.put(todoId, processInstanceId);
        todoStatuses.put(todoId, "RUNNING");
    }

    public synchronized void addProcessInstance(String processInstanceId) {
        instanceStatuses.put(processInstanceId, "RUNNING");
    }

    public synchronized String todoStatus(long todoId) {
        return todoStatuses.get(todoId);
    }

    public synchronized String processInstanceStatus(String processInstanceId) {
        return instanceStatuses.get(processInstanceId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;) {
                    body.write(buf, 0, n);
                }
            }
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            answer = answer(exchange.getRequestURI().getPath(), query,
                    new String(body.toByteArray(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            answer = reply(40035, "invalid request: " + e);
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(String path, Map<String, String> query, String body) {
        if ("/gettoken".equals(path)) {
            String appKey = query.get("appkey");
            if (appKey == null || !secrets.containsKey(appKey) || !secrets.get(appKey).equals(query.get("appsecret"))) {
                return reply(40089, "invalid appkey or appsecret");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            // A token never expires here, although expires_in reports 7200 seconds. DingTalk's
            // tokens lapse after that time.
            tokens.put(token, agents.get(appKey));
            return reply(0, "ok").fluentPut("access_token", token).fluentPut("expires_in", 7200);
        }
        boolean todo = "/topapi/process/workrecord/task/update".equals(path);
        if (!todo && !"/topapi/process/workrecord/update".equals(path)) {
            return reply(40035, "unknown api: " + path);
        }
        Long agentId = tokens.get(query.get("access_token"));
        if (agentId == null) {
            return reply(40014, "invalid access_token");
        }
        JSONObject req = JSON.parseObject(body).getJSONObject("request");
        if (req == null || !agentId.equals(req.getLong("agentid"))) {
            return reply(40035, "agentid " + (req == null ? null : req.get("agentid"))
                    + " is not the agent of this token's app");
        }
        String instanceId = req.getString("process_instance_id");
        // A todo update carries its tasks; a process instance update is itself the one item.
        JSONArray items = todo ? req.getJSONArray("tasks") : new JSONArray().fluentAdd(req);
        if (items == null || items.isEmpty()) {
            return reply(40035, "no tasks");
        }
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            Long todoId = item.getLong("task_id");
            if (todo ? todoId == null || !todoInstances.containsKey(todoId) : !instanceStatuses.containsKey(instanceId)) {
                return reply(40035, todo ? "todo not found: " + todoId : "process instance not found: " + instanceId);
            }
            if (todo && !todoInstances.get(todoId).equals(instanceId)) {
                return reply(40035, "todo " + todoId + " is not in process instance " + instanceId);
            }
            String status = item.getString("status");
            if (!(todo ? TODO_STATUSES : INSTANCE_STATUSES).contains(status)
                    || !RESULTS.contains(item.getString("result"))) {
                return reply(40035, "invalid status or result: " + status + ", " + item.getString("result"));
            }
        }
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (todo) {
                todoStatuses.put(item.getLong("task_id"), item.getString("status"));
            } else {
                instanceStatuses.put(instanceId, item.getString("status"));
            }
        }
        return reply(0, "ok");
    }

    private static JSONObject reply(int errcode, String errmsg) {
        return new JSONObject().fluentPut("errcode", errcode).fluentPut("errmsg", errmsg);
    }
}
