/*
 * Posts one chat message as JSON to an HTTP query endpoint and returns the raw response text
 * unparsed. Every failure, from building the URL to reading the reply, is logged and turned into
 * null, so callers must check for null instead of catching.
 */
package helper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Asks the chat service (the query API of an API.AI v1 agent) for the reply to a message. The
 * address and token come from the settings service.url and service.token.
 */
public class ServiceAPI {
    static final Logger logger = Logger.getLogger(ServiceAPI.class);

    /**
     * Returns the response body, or null when the call fails.
     */
    public String getChatContent(String message, String sessionId) {
        try {
            JSONObject query = new JSONObject();
            query.put("query", message);
            query.put("sessionId", sessionId);
            // The language sent with every query is always "vi".
            query.put("lang", "vi");
            // The endpoint is read on every call, so changing service.url between calls takes
            // effect at once, as RobotTest relies on.
            URL url = new URL(System.getProperty("service.url", "https://api.api.ai/v1/query?v=20150910"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + System.getProperty("service.token", ""));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query.toString().getBytes(StandardCharsets.UTF_8));
            }
            // HttpURLConnection's getInputStream throws for 4xx and 5xx statuses, so an error
            // reply also ends in the catch and yields null.
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // The guard skips building the log message when info logging is off.
            if(logger.isInfoEnabled()) {
                logger.info("--------Chat service failed: " + e);
            }
            return null;
        }
    }
}
