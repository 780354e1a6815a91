// Stand-in for the game's share server: it keeps each uploaded result picture (a PNG posted to
// /upload?device_id=...), answers with the address where it can be fetched, and serves it there.
// Start it with: java stubs/shareserver/ShareServer.java [port]   (port 8080 by default)
package shareserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShareServer {

	public final List<byte[]> pictures = new CopyOnWriteArrayList<byte[]>();
	public final List<String> device_ids = new CopyOnWriteArrayList<String>();
	private final Map<String, byte[]> shared = new ConcurrentHashMap<String, byte[]>();
	private final HttpServer server;

	public ShareServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/upload", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] png = ex.getRequestBody().readAllBytes();
				String query = ex.getRequestURI().getRawQuery();
				String device_id = query != null && query.startsWith("device_id=")
						? URLDecoder.decode(query.substring(10), "UTF-8") : "";
				String path = "/shared/" + pictures.size() + ".png";
				pictures.add(png);
				device_ids.add(device_id);
				shared.put(path, png);
				answer(ex, 200, ("http://" + ex.getRequestHeaders().getFirst("Host") + path).getBytes("UTF-8"));
			}
		});
		server.createContext("/shared/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] png = shared.get(ex.getRequestURI().getPath());
				if (png == null) answer(ex, 404, new byte[0]);
				else {
					ex.getResponseHeaders().set("Content-Type", "image/png");
					answer(ex, 200, png);
				}
			}
		});
		server.start();
	}

	private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ShareServer s = new ShareServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Share server listening on http://localhost:" + s.getPort() + "/upload");
	}
}
