/*
 * A small working replacement of the diary sync server that MemiaryAPIHelper talks to, which
 * can't be had here. It runs with the JDK alone, listens on 127.0.0.1 and keeps its data in
 * memory:
 *
 *     java stubs/SyncServer.java PORT name:password ...
 *
 * PORT 0 takes a free port; the first line printed names the port. Every call is a form POST
 * with key, username and password, and is answered with a <memiary> reply. A wrong account gets
 * status false and an error from every call. /api/getuser/ checks the account; /api/setentries/
 * stores the posted day's five texts as they arrive (the app escapes them) and stamps the day
 * with the server's time; /api/getentries/ answers the server's time first, then each day of the
 * account last updated after the posted lastupdate.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class SyncServer {

	static final String[] FIELDS = {"one", "two", "three", "four", "five"};

	/** A stored day: its five texts and when it was last updated, in server milliseconds. */
	static class Day {
		long lastUpdated;
		String[] texts = new String[5];
	}

	final Map<String, String> passwords = new HashMap<>();
	/** Per account, the days by their yyyy-MM-dd date. */
	final Map<String, TreeMap<String, Day>> days = new HashMap<>();

	public static void main(String[] args) throws IOException {
		SyncServer sync = new SyncServer();
		for (int i = 1; i < args.length; i++) {
			String[] account = args[i].split(":", 2);
			sync.passwords.put(account[0], account[1]);
			sync.days.put(account[0], new TreeMap<>());
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/api/", sync::handle);
		server.start();
		System.out.println("SyncServer listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		Charset charset = StandardCharsets.UTF_8;
		if (contentType != null && contentType.contains("charset="))
			charset = Charset.forName(contentType.substring(contentType.indexOf("charset=") + 8).trim());
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
		}

		String path = exchange.getRequestURI().getPath();
		String username = form.get("username");
		StringBuilder reply = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<memiary>");
		int code = 200;
		try {
			if (!path.matches("/api/(getuser|setentries|getentries)/")) {
				code = 404;
				reply.append("<status>false</status><error>No such call</error>");
			} else if (username == null || !passwords.containsKey(username) || !passwords.get(username).equals(form.get("password"))) {
				reply.append("<status>false</status><error>Wrong username or password</error>");
			} else if (path.equals("/api/setentries/")) {
				SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
				dayFormat.setLenient(false);
				String date = dayFormat.format(dayFormat.parse(form.get("date")));
				Day day = new Day();
				day.lastUpdated = System.currentTimeMillis();
				for (int i = 0; i < 5; i++)
					day.texts[i] = form.getOrDefault(FIELDS[i], "");
				days.get(username).put(date, day);
				reply.append("<status>true</status><action>setentries</action>");
			} else if (path.equals("/api/getentries/")) {
				SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				long since = timeFormat.parse(form.get("lastupdate")).getTime();
				reply.append("<servertime>").append(timeFormat.format(new Date())).append("</servertime>");
				reply.append("<status>true</status><action>getentries</action>");
				for (Map.Entry<String, Day> entry : days.get(username).entrySet()) {
					Day day = entry.getValue();
					if (day.lastUpdated <= since)
						continue;
					reply.append("<entry><date>").append(entry.getKey()).append("</date><lastupdated>")
						.append(timeFormat.format(new Date(day.lastUpdated))).append("</lastupdated>");
					for (int i = 0; i < 5; i++)
						reply.append('<').append(FIELDS[i]).append('>').append(day.texts[i]).append("</").append(FIELDS[i]).append('>');
					reply.append("</entry>");
				}
			} else {
				reply.append("<status>true</status><action>getuser</action>");
			}
		} catch (ParseException | NullPointerException e) {
			code = 400;
			reply = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<memiary><status>false</status><error>Bad request</error>");
		}
		reply.append("</memiary>\n");

		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
