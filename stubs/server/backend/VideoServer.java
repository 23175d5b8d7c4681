/*
 * Stand-in for the app's backend, which can't be had here. It serves the two short-video feeds
 * that Myurl names from videos.tsv beside this file, and the image files in img/ that the rows
 * point to. Run it from the project's root with the JDK alone:
 *     java stubs/server/backend/VideoServer.java [port]      (127.0.0.1, port 8080 by default)
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoServer implements HttpHandler {
	static final Path DIR = Paths.get("stubs/server/backend");
	/** Columns that name a file in img/: they are served as URLs back to this server. */
	static final List<String> FILE_COLUMNS = Arrays.asList("url", "videoImg", "headPortrait");
	static final List<String> BOOLEAN_COLUMNS = Arrays.asList("concern", "like");

	private final String[] header;
	private final List<String[]> rows = new ArrayList<>();

	public VideoServer() throws IOException {
		List<String> lines = Files.readAllLines(DIR.resolve("videos.tsv"), StandardCharsets.UTF_8);
		header = lines.get(0).split("\t", -1);
		for (String line : lines.subList(1, lines.size())) {
			rows.add(line.split("\t", -1));
		}
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new VideoServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Serving on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/files/") && path.substring(7).matches("[\\w.-]+")
				&& Files.isRegularFile(DIR.resolve("img").resolve(path.substring(7)))) {
			send(exchange, 200, "image/png", Files.readAllBytes(DIR.resolve("img").resolve(path.substring(7))));
		} else if (path.equals("/shortvideo/nearby") || path.equals("/shortvideo/recommend")) {
			Map<String, String> query = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			int size, page;
			try {
				size = Integer.parseInt(query.get("size"));
				page = Integer.parseInt(query.get("page"));
			} catch (NumberFormatException e) {
				size = page = 0;
			}
			if (size < 1 || page < 1) {
				send(exchange, 400, "text/plain", "size and page must be whole numbers from 1".getBytes());
				return;
			}
			List<String[]> feed = new ArrayList<>();
			for (String[] row : rows) {
				if (path.endsWith("recommend") || row[0].equals(query.get("areaId"))) {
					feed.add(row);
				}
			}
			String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/files/";
			int from = (int) Math.min((long) (page - 1) * size, feed.size());
			int to = (int) Math.min((long) from + size, feed.size());
			StringBuilder content = new StringBuilder();
			for (String[] row : feed.subList(from, to)) {
				content.append(content.length() == 0 ? "{" : ",{");
				for (int i = 1; i < header.length; i++) {
					String value = FILE_COLUMNS.contains(header[i]) ? base + row[i] : row[i];
					content.append(i == 1 ? "" : ",").append(quote(header[i])).append(':')
							.append(BOOLEAN_COLUMNS.contains(header[i]) ? value : quote(value));
				}
				content.append('}');
			}
			String body = "{\"success\":true,\"msg\":\"\",\"data\":{\"last\":" + (to == feed.size())
					+ ",\"content\":[" + content + "]}}";
			send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes());
		}
	}

	static String quote(String text) {
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
