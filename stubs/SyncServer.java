/*
 * Stand-in for the portal's sync server that ConnectClass talks to. Started with
 *   java stubs/SyncServer.java PORT USERS
 * where USERS is a file of lines name<TAB>password<TAB>email. It keeps its state in memory while it
 * runs: each user's own card, uploaded with set=, and each user's online contacts. It prints the
 * method and address of each request, as a web server's log does.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class SyncServer {

	static class User {
		String name, password, email, card;
		Date cardDate;
		Map<String, String> contacts = new LinkedHashMap<>();
	}

	static final Map<String, User> users = new LinkedHashMap<>();
	static final Map<String, User> sessions = new HashMap<>();

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Path.of(args[1]))) {
			String[] fields = line.split("\t");
			if (fields.length == 3) {
				User user = new User();
				user.name = fields[0];
				user.password = fields[1];
				user.email = fields[2];
				users.put(user.name, user);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", SyncServer::handle);
		server.start();
		System.out.println("Sync server on http://127.0.0.1:" + args[0] + "/abgenie.php");
	}

	static void handle(HttpExchange exchange) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		Map<String, String> params = new HashMap<>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		byte[] answer;
		synchronized (users) {
			answer = answer(params).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	static void parse(String query, Map<String, String> params) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
	}

	static String answer(Map<String, String> params) {
		if (params.containsKey("username")) {
			User user = users.get(params.get("username"));
			if (user == null || !user.password.equals(params.get("password"))) {
				return "BottomLabel\tWrong name or password";
			}
			String session = UUID.randomUUID().toString().replace("-", "");
			sessions.put(session, user);
			StringBuilder lines = new StringBuilder("?PHPSESSID=" + session + "\n");
			lines.append("TopLabel\tLogged in as ").append(user.name).append('\n');
			if (user.card == null) {
				lines.append("no vcard\n");
			}
			for (String uid : user.contacts.keySet()) {
				lines.append(contact(user, uid)).append('\n');
			}
			return lines.toString();
		}
		User user = sessions.get(params.get("PHPSESSID"));
		if (user == null) {
			return "BottomLabel\tPlease log in again";
		}
		if (params.containsKey("set")) {
			user.card = params.get("set");
			user.cardDate = new Date();
			return "vcard saved";
		}
		if (params.containsKey("get")) {
			User match = match(user.contacts.get(params.get("get")));
			return match == null ? "" : match.card;
		}
		for (String change : new String[] { "add", "updateEmail" }) {
			if (params.containsKey(change)) {
				if (params.getOrDefault("email", "").isEmpty()) {
					return "BottomLabel\tNo e-mail for " + params.get(change);
				}
				user.contacts.put(params.get(change), params.get("email"));
				return contact(user, params.get(change));
			}
		}
		if (params.containsKey("delete")) {
			user.contacts.remove(params.get("delete"));
			return "deleted";
		}
		return "BottomLabel\tUnknown request";
	}

	/** The user whose e-mail is the given one and who has uploaded a card, or null. */
	static User match(String email) {
		for (User user : users.values()) {
			if (user.email.equals(email) && user.card != null) {
				return user;
			}
		}
		return null;
	}

	static String contact(User user, String uid) {
		String email = user.contacts.get(uid);
		User match = match(email);
		if (match != null) {
			return "Matched\t" + uid + "\t" + new SimpleDateFormat("yyyyMMddHHmmss").format(match.cardDate);
		}
		return "Open\t" + uid + "\t" + email;
	}
}
