/*
 * Runs a headless Chromium with a fresh profile and drives its one page over the DevTools
 * WebSocket, so tests can load app pages, evaluate script and send input as the given user. send
 * numbers each command and blocks until onText completes the reply with that id. Script exceptions
 * the page reports pile up in m_errors.
 */
package mellevex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Headless Chromium driven through its DevTools protocol, signed in as a user of the app.
 */
public class Browser implements AutoCloseable, WebSocket.Listener
{
    private Process m_chromium;
    private WebSocket m_socket;
    private int m_lastID = 0;
    private StringBuilder m_message = new StringBuilder();
    private Map<Integer, CompletableFuture<String>> m_replies = new ConcurrentHashMap<>();
    public List<String> m_errors = new ArrayList<>();

    public Browser(String user) throws Exception {
        m_chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--remote-debugging-port=0", "--user-data-dir=" + Files.createTempDirectory("chromium"), "about:blank")
                .redirectErrorStream(true).start();
        BufferedReader log = new BufferedReader(new InputStreamReader(m_chromium.getInputStream()));
        String line;
        // Port 0 lets Chromium pick a free port, which is known only from this announcement line
        // in its output.
        while (!(line = log.readLine()).startsWith("DevTools listening on ")) {}
        String http = line.replaceAll(".*ws://([^/]+)/.*", "http://$1/json/list");
        HttpClient client = HttpClient.newHttpClient();
        String targets = client.send(HttpRequest.newBuilder(URI.create(http)).build(), HttpResponse.BodyHandlers.ofString()).body();
        Matcher page = Pattern.compile("\"webSocketDebuggerUrl\": \"(ws://[^\"]+/page/[^\"]+)\"").matcher(targets);
        page.find();
        m_socket = client.newWebSocketBuilder().buildAsync(URI.create(page.group(1)), this).get();
        send("Runtime.enable", "{}");
        send("Network.enable", "{}");
        // From here on, every request the page makes carries the user's Basic authorization.
        send("Network.setExtraHTTPHeaders", "{\"headers\":{\"Authorization\":\"" + ITSupport.authorization(user) + "\"}}");
    }

    public String send(String method, String params) throws Exception {
        // The future is stored before the text is sent, so even an immediate reply finds it.
        int id = ++m_lastID;
        CompletableFuture<String> reply = new CompletableFuture<>();
        m_replies.put(id, reply);
        m_socket.sendText("{\"id\":" + id + ",\"method\":\"" + method + "\",\"params\":" + params + "}", true).get();
        return reply.get(20, TimeUnit.SECONDS);
    }

    public void open(String path) throws Exception {
        send("Page.navigate", "{\"url\":\"" + ITSupport.BASE + path + "\"}");
        // waitFor ends after its tries without an error, so a page lacking listForm only costs the
        // wait.
        waitFor("document.readyState == 'complete' && !!document.forms.listForm", "true");
    }

    /** The value of the script expression, as a string. */
    public String eval(String expression) throws Exception {
        // String() makes the result a plain string. Backslashes are escaped before quotes, so the
        // escapes added for quotes are not doubled.
        String reply = send("Runtime.evaluate", "{\"expression\":\"String(" + expression.replace("\\", "\\\\").replace("\"", "\\\"") + ")\"}");
        Matcher value = Pattern.compile("\"value\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(reply);
        // Only escaped quotes and newlines are undone. With no value, as on a failed evaluation,
        // the raw reply comes back. Example: 1+1 is sent as String(1+1) and yields 2.
        return value.find() ? value.group(1).replace("\\\"", "\"").replace("\\n", "\n") : reply;
    }

    public String waitFor(String expression, String expected) throws Exception {
        String value = null;
        // Polls every 100 ms, up to 100 times, which is about ten seconds. The last value is
        // returned even when it never matched, so the caller's assertion shows what was seen.
        for (int i = 0; i < 100 && !expected.equals(value); i++) {
            Thread.sleep(100);
            value = eval(expression);
        }
        return value;
    }

    @Override
    public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
        m_message.append(data);
        if (last) {
            String message = m_message.toString();
            m_message.setLength(0);
            // Replies start with their id; of the other messages, only exception events are kept.
            Matcher id = Pattern.compile("^\\{\"id\":(\\d+)").matcher(message);
            if (id.find()) {
                m_replies.remove(Integer.parseInt(id.group(1))).complete(message);
            } else if (message.contains("\"Runtime.exceptionThrown\"")) {
                m_errors.add(message);
            }
        }
        // The WebSocket delivers nothing more until asked, so each fragment requests the next.
        socket.request(1);
        return null;
    }

    @Override
    public void close() {
        m_chromium.destroyForcibly();
    }
}
