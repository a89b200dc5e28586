/*
 * Stand-in for Facebook's sign-in and Graph API posting on loopback, a plain stand-in, not a
 * rebuild: a sign-in page redirecting with a code, access tokens for codes it issued, feed posts
 * recorded when made with its tokens. The helpers are TwitterServer's.
 */
package standin;

import static standin.TwitterServer.*;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public class FacebookServer {

    /** The posts accepted, as "name link". */
    public final List<String> posts = new CopyOnWriteArrayList<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();

    /** Starts on a free loopback port and points facebook4j at it, reached directly. */
    public void start() throws IOException {
        String base = TwitterServer.start(this::handle);
        System.setProperty("facebook4j.oauth.authorizationURL", base + "dialog");
        System.setProperty("facebook4j.oauth.accessTokenURL", base + "token");
        System.setProperty("facebook4j.restBaseURL", base);
        System.setProperty("facebook4j.http.useSSL", "false");
        System.setProperty("facebook4j.http.proxyHost", "");
    }

    private void handle(HttpExchange x) throws IOException {
        Map<String, String> p = params(x);
        String path = x.getRequestURI().getPath(), uri = p.get("redirect_uri"), id = UUID.randomUUID().toString();
        if (path.equals("/dialog") && uri != null) {
            codes.put(id, uri);
            redirect(x, uri + "?code=" + id);
        } else if (path.equals("/token") && uri != null && uri.equals(codes.remove(p.get("code")))) {
            tokens.add(id);
            x.getResponseHeaders().set("facebook-api-version", "v2.8");
            send(x, 200, "{\"access_token\":\"" + id + "\"}");
        } else if (path.endsWith("/feed") && tokens.contains(p.get("access_token")) && p.get("link") != null) {
            posts.add(p.get("name") + " " + p.get("link"));
            send(x, 200, "{\"id\":\"1_" + posts.size() + "\"}");
        } else {
            send(x, 401, "{}");
        }
    }
}
