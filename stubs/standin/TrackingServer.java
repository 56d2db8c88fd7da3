// Stand-in for the tracking (ad) server: a small HTTP server on this machine that answers the app-status
// XML from its own settings and keeps each request it took.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TrackingServer {
	public volatile String browserStatus = "active";
	public volatile String notOpenBrowserVersion = "";
	public volatile String packetStatus = "active";
	private final List<String> requests = new ArrayList<String>();
	private final HttpServer server;

	public TrackingServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				URI uri = exchange.getRequestURI();
				synchronized (requests) {
					requests.add(uri.getPath() + "?" + uri.getQuery());
				}
				String body = !uri.getPath().endsWith("/appStatus") ? "" : "<app><browserStatus>" + browserStatus
						+ "</browserStatus><notOpenBrowserVersion>" + notOpenBrowserVersion
						+ "</notOpenBrowserVersion><packetStatus>" + packetStatus + "</packetStatus></app>";
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
		server.start();
	}

	public List<String> getRequests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	public void stop() {
		server.stop(0);
	}
}
