/*
 * Stand-in for Twitter's sign-in and posting service on loopback, a plain stand-in, not a rebuild:
 * request tokens, a sign-in page redirecting to the callback with a verifier, access tokens for
 * verifiers it issued, tweets recorded when posted with its access tokens. Signatures go unchecked.
 */
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;

import java.io.IOException;
import java.net.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers OAuth sign-in and status updates from in-memory maps: each request token gets one
 * redirect, and each verifier buys one access token.
 */
public class TwitterServer {

    public final List<String> posts = new CopyOnWriteArrayList<>();
    private final Map<String, String> callbacks = new HashMap<>(), verifiers = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();

    /** Starts on a free loopback port and points twitter4j at it, reached directly. */
    public void start() throws IOException {
        String base = start(this::handle);
        for (String name : new String[] {"requestToken", "authorization", "authentication", "accessToken"})
            System.setProperty("twitter4j.oauth." + name + "URL", base + name);
        System.setProperty("twitter4j.restBaseURL", base);
        System.setProperty("twitter4j.http.proxyHost", "");
    }

    private void handle(HttpExchange x) throws IOException {
        Map<String, String> p = params(x);
        String path = x.getRequestURI().getPath(), token = p.get("oauth_token"), id = UUID.randomUUID().toString();
        String status = p.get("status"), at = "\"created_at\":\"Mon Jan 01 00:00:00 +0000 2024\"";
        if (path.equals("/requestToken")) {
            callbacks.put(id, p.get("oauth_callback"));
            send(x, 200, "oauth_token=" + id + "&oauth_token_secret=" + id.hashCode());
        } else if (path.equals("/authentication") && callbacks.containsKey(token)) {
            verifiers.put(token, id);
            redirect(x, callbacks.remove(token) + "?oauth_token=" + token + "&oauth_verifier=" + id);
        } else if (path.equals("/accessToken") && String.valueOf(p.get("oauth_verifier")).equals(verifiers.remove(token))) {
            tokens.add(id);
            // Unlike Twitter, the reply carries no user_id or screen_name.
            send(x, 200, "oauth_token=" + id + "&oauth_token_secret=" + id.hashCode());
        } else if (path.equals("/statuses/update.json") && tokens.contains(token) && status != null) {
            posts.add(status);
            send(x, 200, "{\"id\":" + posts.size() + ",\"text\":\"" + status.replaceAll("[\"\\\\]", "\\\\$0") + "\","
                    + at + ",\"user\":{\"id\":1," + at + "}}");
        } else {
            send(x, 401, "{}");
        }
    }

    /** Starts a loopback server; returns its base URL. */
    static String start(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The OAuth header's, query's and body's parameters. */
    static Map<String, String> params(HttpExchange x) throws IOException {
        Map<String, String> p = new HashMap<>();
        String auth = x.getRequestHeaders().getFirst("Authorization");
        for (String pair : ((auth == null ? "" : auth.substring(6).replace("\"", "").replace(',', '&')) + "&"
                + x.getRequestURI().getRawQuery() + "&" + new String(x.getRequestBody().readAllBytes(), UTF_8)).split("&"))
            if (pair.indexOf('=') > 0)
                p.put(pair.split("=")[0], URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), UTF_8));
        return p;
    }

    static void redirect(HttpExchange x, String location) throws IOException {
        x.getResponseHeaders().set("Location", location);
        send(x, 302, "");
    }

    static void send(HttpExchange x, int code, String body) throws IOException {
        x.sendResponseHeaders(code, 0);
        x.getResponseBody().write(body.getBytes(UTF_8));
        x.close();
    }
}
