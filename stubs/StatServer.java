/*
 * Stand-in for the analytics SDK's statistics and version server, which can't be had here.
 * Run: java stubs/StatServer.java [port]   (port 8765 by default; the SDK posts to the address in
 * the system property renvavan.server, http://127.0.0.1:8765/ by default).
 *
 * It prints every "para" entry of each POST ({"para":["mq=...&data=...", ...]}) and answers success.
 * A version-check entry (mq=res_version_check) is answered from stubs/patch.json, the latest patch:
 * status 1 with the patch when its resVersion is above the app's version_code, else status 0 and a
 * message.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatServer {
	private static final Path PATCH = Path.of(System.getProperty("patch", "stubs/patch.json"));

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String answer = "{\"status\":1}";
			for (String entry : paraEntries(body)) {
				System.out.println(entry);
				if (entry.startsWith("mq=res_version_check&")) {
					answer = versionAnswer(entry);
				}
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		System.out.println("StatServer listening on 127.0.0.1:" + port);
	}

	/** The strings of the "para" array, JSON escapes undone. */
	static List<String> paraEntries(String json) {
		List<String> entries = new ArrayList<>();
		int i = json.indexOf('[', Math.max(json.indexOf("\"para\""), 0));
		while (i >= 0 && i < json.length() && json.charAt(i) != ']') {
			int start = json.indexOf('"', i);
			if (start < 0) {
				break;
			}
			StringBuilder entry = new StringBuilder();
			for (i = start + 1; i < json.length() && json.charAt(i) != '"'; i++) {
				char c = json.charAt(i);
				if (c == '\\') {
					c = json.charAt(++i);
					if (c == 'u') {
						c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
						i += 4;
					} else if (c == 'n') {
						c = '\n';
					} else if (c == 't') {
						c = '\t';
					}
				}
				entry.append(c);
			}
			entries.add(entry.toString());
			i++;
			while (i < json.length() && (json.charAt(i) == ',' || Character.isWhitespace(json.charAt(i)))) {
				i++;
			}
		}
		return entries;
	}

	static String versionAnswer(String entry) throws IOException {
		String patch = Files.readString(PATCH).trim();
		int latest = number(patch, "\"resVersion\"\\s*:\\s*(\\d+)");
		int current = number(entry, "&version_code=(\\d+)");
		if (latest > current) {
			return "{\"status\":1," + patch.substring(1);
		}
		return "{\"status\":0,\"message\":\"version " + current + " is the latest\"}";
	}

	private static int number(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
	}
}
