/*
 * Stand-in for the SimTris highscore server (the game's website, which cannot be had here).
 * It answers login.php, userdata.php, add.php, gethighscore.php and version.php in the format the
 * game parses, in memory, from what was posted. The registered players are read from a text file,
 * one "email,password,name" a line: the website registers them, not the game.
 * Start: java -cp target/simtris.jar server.HighscoreServer [port] [players file] [newest version]
 */
package server;

import common.CommonFunctions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class HighscoreServer implements HttpHandler {

	private static class Player {
		int id;
		String email;
		String password;
		String name;
		String session = "";
		long points;
		int lines;
		long duration;
		long registered = System.currentTimeMillis() / 1000L;
		boolean promotion;
	}

	private static class Entry {
		String name;
		String quote;
		long points;
		long time;
		int lines;
		Player player;
	}

	/** today, this month, this year, all time: how many digits of yyyyMMdd an entry shares with now */
	private static final int[] PERIOD_DIGITS = { 8, 6, 4, 0 };
	private static final String[] PERIOD_NAMES = { "today", "this month", "this year", "of all time" };

	private final List<Player> players = new ArrayList<Player>();
	private final List<Entry> entries = new ArrayList<Entry>();
	private final String newest;

	private HighscoreServer(File playersFile, String newest) throws IOException {
		this.newest = newest;
		for (String line : Files.readAllLines(playersFile.toPath())) {
			String[] cells = line.split(",", 3);
			if (cells.length == 3) {
				Player player = new Player();
				player.id = players.size() + 1;
				player.email = cells[0];
				player.password = CommonFunctions.md5(cells[1]);
				player.name = cells[2];
				players.add(player);
			}
		}
	}

	public static HttpServer start(int port, File playersFile, String newest) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new HighscoreServer(playersFile, newest));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				new File(args.length > 1 ? args[1] : "stubs/players.txt"), args.length > 2 ? args[2] : "0.2.1");
		System.out.println("SimTris highscore stand-in on http://localhost:" + server.getAddress().getPort() + "/");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : body.split("&")) {
			String[] keyValue = pair.split("=", 2);
			form.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		String path = exchange.getRequestURI().getPath();
		String answer;
		switch (path.substring(path.lastIndexOf('/') + 1)) {
		case "login.php":
			answer = login(form.get("email"), form.get("password"));
			break;
		case "userdata.php":
			answer = userdata(Integer.parseInt(form.get("id")), form.get("session"));
			break;
		case "add.php":
			answer = add(form);
			break;
		case "gethighscore.php":
			answer = highscores();
			break;
		case "version.php":
			answer = newest.equals(form.get("version")) ? "RC0"
					: "RC1<CS>SimTris " + newest + " is out. Get it at www.blockgame.example";
			break;
		default:
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String login(String email, String password) {
		for (Player player : players) {
			if (player.email.equals(email)) {
				if (!player.password.equals(password)) {
					return "RC1";
				}
				player.session = UUID.randomUUID().toString();
				return record(player, player.session);
			}
		}
		return "RC2";
	}

	/** the player's record; the session in it only for the player's own session */
	private String userdata(int id, String session) {
		for (Player player : players) {
			if (player.id == id) {
				return record(player, player.session.equals(session) ? session : "");
			}
		}
		return "RC2";
	}

	private String record(Player player, String session) {
		return "RC0<CS>" + player.name + "<CS>" + player.points + "<CS>" + player.lines + "<CS>" + session + "<CS>"
				+ "0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0" + "<CS>" + player.duration + "<CS>" + player.registered
				+ "<CS>" + rank(player) + "<CS>" + player.promotion + "<CS>" + player.id;
	}

	private static int rank(Player player) {
		return (int) Math.min(12, player.points / 10000);
	}

	/** stores the entry, credits the session's player, and answers the entry's places */
	private String add(Map<String, String> form) {
		Entry entry = new Entry();
		entry.name = form.get("name");
		entry.quote = form.get("quote");
		entry.points = Long.parseLong(form.get("points"));
		entry.time = Long.parseLong(form.get("time"));
		entry.lines = Integer.parseInt(form.get("lines"));
		entries.add(entry);
		String comment = "";
		for (Player player : players) {
			if (player.session.length() > 0 && player.session.equals(form.get("session"))) {
				entry.player = player;
				int rank = rank(player);
				player.points += entry.points;
				player.lines += entry.lines;
				player.duration += Long.parseLong(form.get("duration"));
				player.promotion = rank(player) > rank;
				if (player.promotion) {
					comment = "<PRO>";
				}
			}
		}
		for (int period = 0; period < 4; period++) {
			comment += (period > 0 ? "<EOL>" : "") + "Place " + (table(period).indexOf(entry) + 1) + " "
					+ PERIOD_NAMES[period];
		}
		return comment;
	}

	/** the entries of a period, best first */
	private List<Entry> table(int period) {
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		String now = day.format(new Date()).substring(0, PERIOD_DIGITS[period]);
		return entries.stream().filter(entry -> day.format(new Date(entry.time)).startsWith(now))
				.sorted(Comparator.comparingLong((Entry entry) -> entry.points).reversed())
				.collect(Collectors.toList());
	}

	private String highscores() {
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		List<String> tables = new ArrayList<String>();
		for (int period = 0; period < 4; period++) {
			List<String> rows = new ArrayList<String>();
			for (Entry entry : table(period)) {
				String name = entry.player == null ? entry.name
						: "<UID>" + entry.player.id + "<IS>" + entry.player.name;
				rows.add((rows.size() + 1) + ".<CS>" + entry.points + "<CS>" + name + "<CS>"
						+ format.format(new Date(entry.time)) + "<CS>" + entry.lines + "<CS>" + entry.quote);
			}
			tables.add(String.join("<EOL>", rows));
		}
		return String.join("<EOH>", tables);
	}
}
