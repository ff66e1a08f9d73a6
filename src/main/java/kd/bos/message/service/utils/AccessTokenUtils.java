package kd.bos.message.service.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Gets a DingTalk access token; also holds the HTTP call the DingTalk clients share.
 */
public class AccessTokenUtils {

    /**
     * Sends a GET to /gettoken with the key and secret as query parameters. The parsed reply is
     * returned as it is, so the caller must check errcode before reading the token.
     */
    public static JSONObject getDingdingAccessToken(String appKey, String appSecret) {
        return call("/gettoken", null, "appkey", appKey, "appsecret", appSecret);
    }

    /**
     * GET (body null) or POST JSON to the DingTalk API; query holds name, value pairs. A failure
     * gives errcode -1 and the error text as errmsg instead of an exception.
     */
    static JSONObject call(String path, JSONObject body, String... query) {
        try {
            StringBuilder url = new StringBuilder(System.getProperty("dingtalk.url", "https://oapi.dingtalk.com"))
                    .append(path);
            // query is read in name, value pairs. Example: ("appkey","k","appsecret","s") gives
            // "?appkey=k&appsecret=s". An odd count, or a null value passed to URLEncoder, throws
            // inside the try and comes back as errcode -1.
            for (int i = 0; i < query.length; i += 2) {
                url.append(i == 0 ? '?' : '&').append(query[i]).append('=')
                        .append(URLEncoder.encode(query[i + 1], "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            // Connect and read are each limited to 10 seconds; a timeout ends up as an errcode -1
            // reply.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Without a body, the connection keeps its default GET method.
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // HttpURLConnection throws here for an HTTP status of 400 or higher, so an error
            // status yields errcode -1 rather than the server's own reply.
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;) {
                    answer.write(buf, 0, n);
                }
            }
            return JSON.parseObject(new String(answer.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            JSONObject error = new JSONObject();
            // errmsg holds the exception's class name and message, as toString gives them.
            error.put("errcode", -1);
            error.put("errmsg", e.toString());
            return error;
        }
    }
}
