/*
 * Test helper that launches a Python chat server as a child process and reads the port from the
 * first line it prints. The constructor then points the zalo.url and service.url properties at
 * that server, so the code under test talks to it from then on. Tests push incoming messages and
 * friend requests into it with post and receive, and use state and sent to read back what the
 * program did. stop kills the process.
 */
package helper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs stubs/chat_server.py on a free port and points zalo.url and service.url at it.
 */
class ChatStandIn {
    private final Process process;
    private final String url;

    ChatStandIn() throws Exception {
        // The script name is relative, so the JVM must run in the directory that holds
        // chat_server.py.
        process = new ProcessBuilder("python3", "chat_server.py", "0").start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        url = "http://127.0.0.1:" + line.substring("port ".length());
        System.setProperty("zalo.url", url + "/");
        System.setProperty("service.url", url + "/query");
    }

    void post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Opening the input stream sends the request and waits for the reply. An error status
        // throws here, so a rejected post fails the test.
        connection.getInputStream().close();
    }

    void receive(String name, String text) throws Exception {
        post("/api/receive", new JSONObject().put("name", name).put("text", text));
    }

    JSONObject state() throws Exception {
        try (InputStream in = new URL(url + "/api/state").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The texts that the program sent into the conversation with this name. */
    JSONArray sent(String name) throws Exception {
        JSONArray sent = new JSONArray();
        JSONArray conversations = state().getJSONArray("conversations");
        for (int ix = 0; ix < conversations.length(); ix++) {
            JSONObject conversation = conversations.getJSONObject(ix);
            // Every conversation with a matching name is scanned, so messages from duplicate names
            // are merged in their listed order.
            if (!conversation.getString("name").equals(name)) continue;
            JSONArray messages = conversation.getJSONArray("messages");
            for (int jx = 0; jx < messages.length(); jx++) {
                JSONObject message = messages.getJSONObject(jx);
                if (message.getString("from").equals("me")) sent.put(message.getString("text"));
            }
        }
        return sent;
    }

    void stop() {
        // destroy only asks the process to end and does not wait for it to exit.
        process.destroy();
    }
}
