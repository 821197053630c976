// Stand-in for the app's version server, which can't be had here: a run or a test starts it on localhost
// and points common.Config.baseUrl at it. It answers GET /newAppVersions from its own inputs, 404 elsewhere.
// hashMatching is the product's signature check: this stand-in holds no key hash of the product's release
// key, so, as the live server does for a build not signed with that key, it answers "false" for every build.
package versionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class VersionServer {
    private final HttpServer server;
    private final String latestVersion;
    private final boolean updateForced;
    private final String testAppState;

    /** testAppState is what the server tells of the test app, e.g. "standby" while it is being tested. */
    public VersionServer(String latestVersion, boolean updateForced, String testAppState) throws IOException {
        this.latestVersion = latestVersion;
        this.updateForced = updateForced;
        this.testAppState = testAppState;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
    }

    /** Starts answering and gives the base address to append paths to. */
    public String start() {
        server.start();
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 404;
        String body = "Not Found";
        if ("GET".equals(exchange.getRequestMethod()) && "/newAppVersions".equals(exchange.getRequestURI().getPath())) {
            status = 200;
            body = "{\"hashMatching\":\"false\",\"appVersion\":\"" + latestVersion + "\",\"appUpdate\":\"" + updateForced
                    + "\",\"appTestApp\":\"" + testAppState + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
