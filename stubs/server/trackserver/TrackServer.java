/*
 * Stand-in for the track and live-tracking servers the app names (www.routeshare.example,
 * www.tracker-site.example, live.routelog.example, www.live-tracking.example), which can't be had
 * here. One small program: HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 (key in server.p12,
 * its certificate naming all four hosts); the app's JVM reaches it through the hosts file stubs/hosts. Accounts and their competitions
 * come from accounts.txt; tracks and live points are kept in memory while it runs.
 *
 * Start: java stubs/server/trackserver/TrackServer.java   (from the project root, as root)
 */
package trackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackServer {

	/** A track sent by the app. */
	public static class Track {
		public final int id;
		public final String user;
		/**
		 * The whole parameter map of the request that created the track.
		 */
		public final Map<String, String> fields;
		public final List<String> points = new ArrayList<String>();
		public final List<String> waypoints = new ArrayList<String>();
		/**
		 * Competition ids added by add_clasification; adding the same one twice lists it twice.
		 */
		public final List<Integer> competitions = new ArrayList<Integer>();

		Track(int id, String user, Map<String, String> fields) {
			this.id = id;
			this.user = user;
			this.fields = fields;
		}
	}

	/** The points of a live track, and whether the app closed it. */
	public static class LiveTrack {
		public final List<String> points = new ArrayList<String>();
		/**
		 * Set by a points=-1 request.
		 */
		public boolean closed;
	}

	/**
	 * User to password, from the "account" lines of accounts.txt.
	 */
	public final Map<String, String> passwords = new HashMap<String, String>();
	/** Competition id to [owner, name]. */
	public final Map<Integer, String[]> competitions = new LinkedHashMap<Integer, String[]>();
	/**
	 * Track id to track; ids come from lastTrackId, so the first track sent is 1.
	 */
	public final Map<Integer, Track> tracks = new HashMap<Integer, Track>();
	/** "user/id_track" to its live track. */
	public final Map<String, LiveTrack> live = new HashMap<String, LiveTrack>();
	/** Path to the scheme ("http" or "https") of its last request. */
	public final Map<String, String> schemes = new HashMap<String, String>();
	/**
	 * Both servers are kept so that stop can halt them together.
	 */
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private int lastTrackId = 0;

	public static void main(String[] args) throws Exception {
		// A relative path resolves against the working directory, so the default only works when
		// run from the project root.
		Path dir = Paths.get(args.length > 0 ? args[0] : "stubs/server");
		start(dir);
		System.out.println("Track server stand-in on 127.0.0.1:80 and :443");
	}

	/** Reads dir/accounts.txt and serves on ports 80 and 443 (key dir/server.p12). */
	public static TrackServer start(Path dir) throws Exception {
		TrackServer server = new TrackServer();
		// Lines read "account <user> <password>" or "competition <owner> <id> <name>"; the split
		// limit of 4 keeps spaces in the name, so "competition ana 5 Summer Cup" maps 5 to [ana,
		// Summer Cup]. Other lines, blank ones included, are skipped, and a competition id that is
		// not a number makes start throw.
		for (String line : Files.readAllLines(dir.resolve("accounts.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+", 4);
			if (f[0].equals("account") && f.length == 3) {
				server.passwords.put(f[1], f[2]);
			} else if (f[0].equals("competition") && f.length == 4) {
				server.competitions.put(Integer.valueOf(f[2]), new String[] {f[1], f[3]});
			}
		}
		// A backlog of 0 lets the system pick its default.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext(dir.resolve("server.p12"))));
		for (HttpServer s : new HttpServer[] {http, https}) {
			// Both servers share one handler on one instance, so their dispatcher threads touch
			// the same maps; handle serialises that with synchronized.
			s.createContext("/", server::handle);
			s.start();
			server.servers.add(s);
		}
		return server;
	}

	public void stop() {
		for (HttpServer s : servers) {
			// A delay of 0 closes the servers without waiting for open exchanges.
			s.stop(0);
		}
	}

	private static SSLContext sslContext(Path keyStore) throws Exception {
		// One fixed password opens both the keystore and the key inside it.
		char[] password = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore.toFile())) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers and random source select the platform defaults; only the server's
		// own key is presented.
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		// A form body is encoded in the charset its Content-Type names; the app's client names none and uses ISO-8859-1.
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		// For "application/x-www-form-urlencoded; charset=UTF-8" everything after "charset=" is
		// taken, giving UTF-8.
		Charset charset = type.contains("charset=")
				? Charset.forName(type.substring(type.indexOf("charset=") + 8).trim()) : StandardCharsets.ISO_8859_1;
		try (InputStream in = exchange.getRequestBody()) {
			// Form bodies are percent-encoded ASCII, so the bytes are read as US-ASCII and only
			// the decoding uses the charset; body values replace query values of the same key.
			params.putAll(parse(new String(in.readAllBytes(), StandardCharsets.US_ASCII), charset));
		}
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String body;
		synchronized (this) {
			// Records the scheme per path before dispatch, so the entry is updated even for paths
			// that answer 404.
			schemes.put(path, exchange instanceof HttpsExchange ? "https" : "http");
			switch (path) {
			case "/sendtrackator.php":
				body = sendTrack(params);
				break;
			case "/utils/add_clasification.php":
				body = addClassification(params);
				break;
			case "/sharetrack.php":
			case "/lanza.php":
				body = trackPage(params.get("numerovuelo"));
				break;
			case "/utils/livetrackator.php":
			case "/utils/livetrack.php":
			case "/utils/live.php":
				body = livePoint(params);
				break;
			default:
				// A null body, from here or from an unknown track in trackPage, becomes the 404
				// below.
				body = null;
			}
		}
		if (body == null) {
			status = 404;
			body = "not found";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// Only trackPage's HTML starts with "<", so that alone picks the HTML type.
		exchange.getResponseHeaders().set("Content-Type",
				body.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
		// The length is that of the UTF-8 bytes, not of the string, so non-ASCII text is counted
		// correctly.
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parse(String form, Charset charset) {
		Map<String, String> params = new HashMap<String, String>();
		if (form == null || form.isEmpty()) {
			return params;
		}
		// "a=1&b=x%20y" gives a=1 and b="x y"; a pair without "=" gets an empty value, and a
		// repeated key keeps its last value.
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
		}
		return params;
	}

	private boolean login(String user, String password) {
		// An unknown user makes passwords.get return null, which never equals a non-null password,
		// so the login fails.
		return user != null && password != null && password.equals(passwords.get(user));
	}

	/** Answers 8 for a wrong login, else 1|track id|three competitions of the user (0 and "" for none). */
	private String sendTrack(Map<String, String> params) {
		String user = params.get("trackalia_user");
		if (!login(user, params.get("trackalia_password"))) {
			return "8";
		}
		// Pre-incrementing makes ids start at 1.
		Track track = new Track(++lastTrackId, user, params);
		for (String line : lines(params.get("points"))) {
			track.points.add(line);
		}
		for (String line : lines(params.get("waypoints"))) {
			track.waypoints.add(line);
		}
		tracks.put(track.id, track);
		StringBuilder answer = new StringBuilder("1|" + track.id);
		int listed = 0;
		// The LinkedHashMap keeps accounts.txt order, so the user's first three competitions are
		// listed; with competitions 5 "Cup" and 9 "League", track 7 answers
		// "1|7|5|Cup|9|League|0|".
		for (Map.Entry<Integer, String[]> c : competitions.entrySet()) {
			if (listed < 3 && c.getValue()[0].equals(user)) {
				answer.append('|').append(c.getKey()).append('|').append(c.getValue()[1]);
				listed++;
			}
		}
		// Pads the answer to exactly three id|name pairs.
		for (; listed < 3; listed++) {
			answer.append("|0|");
		}
		return answer.toString();
	}

	private static List<String> lines(String text) {
		List<String> lines = new ArrayList<String>();
		if (text != null) {
			// "a#b# #" gives [a, b]: entries are trimmed and blank ones dropped.
			for (String line : text.split("#")) {
				if (!line.trim().isEmpty()) {
					lines.add(line.trim());
				}
			}
		}
		return lines;
	}

	/** Adds a stored track to a competition: ok|name, or error|reason. */
	private String addClassification(Map<String, String> params) {
		Track track = tracks.get(number(params.get("edita_vuelo")));
		// Both lookups run before the checks, but an unknown track is reported ahead of an unknown
		// competition.
		String[] competition = competitions.get(number(params.get("idcompe")));
		if (track == null) {
			return "error|unknown track";
		}
		if (competition == null) {
			return "error|unknown competition";
		}
		// Parses idcompe again rather than keeping the earlier value; the result is the same.
		track.competitions.add(number(params.get("idcompe")));
		return "ok|" + competition[1];
	}

	private static int number(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private String trackPage(String number) {
		// Only the part before the first "#" is the number, so "12#x" shows track 12.
		Track track = number == null ? null : tracks.get(number(number.split("#")[0]));
		if (track == null) {
			return null;
		}
		return "<html><body><h1>Track " + track.id + " " + escape(track.fields.get("zone")) + "</h1>"
				+ "<p>User: " + escape(track.user) + "</p><p>Points: " + track.points.size() + "</p></body></html>";
	}

	private static String escape(String text) {
		// "&" is replaced first so the entities added afterwards are not escaped again.
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * A live point of the user's track: answers its number. points=-1 closes the live track.
	 * A wrong login answers errorlogin.
	 */
	private String livePoint(Map<String, String> params) {
		String user = params.get("username");
		if (!login(user, params.get("password"))) {
			return "errorlogin";
		}
		// A missing id_track makes the key end in "/null".
		String key = user + "/" + params.get("id_track");
		LiveTrack track = live.get(key);
		if (track == null) {
			track = new LiveTrack();
			// The first request for a key creates its live track, even when that request only
			// closes it.
			live.put(key, track);
		}
		if ("-1".equals(params.get("points"))) {
			track.closed = true;
			return "ok";
		}
		// Missing coordinates are stored as the text "null".
		track.points.add(params.get("hora") + "/" + params.get("latitude") + "/" + params.get("longitude")
				+ "/" + params.get("altitude"));
		// The answer is the point count after adding, so the first point answers 1.
		return String.valueOf(track.points.size());
	}
}
