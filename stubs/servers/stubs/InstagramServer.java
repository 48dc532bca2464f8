package stubs;

import static stubs.RailsServer.map;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for api.instagram.com, which can't be had here: HTTPS on port 443 of this machine,
 * reached through the app's fixed URLs once that host points here (jdk.net.hosts.file) and the
 * key in javax.net.ssl.keyStore is trusted. Its sign-in is plain: the authorize page sends the
 * first user of its store back to the redirect_uri with a code, and the token request turns that
 * code into a token and that user. Its v1 API works on its store of users and videos: user search,
 * a user's recent media, and the picture, thumbnail and video files they name, from one folder.
 */
public class InstagramServer implements HttpHandler {

	public static final String BASE_URL = "https://api.instagram.com/";

	private HttpsServer server;
	private File mediaFolder;
	private Map<String, Map<String, Object>> users = new LinkedHashMap<String, Map<String, Object>>();
	private List<Map<String, Object>> media = new ArrayList<Map<String, Object>>();
	private Map<String, String> codes = new HashMap<String, String>();
	private Map<String, String> tokens = new HashMap<String, String>();

	public static InstagramServer start(File mediaFolder) throws IOException, GeneralSecurityException {
		char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"));
		keys.load(in, password);
		in.close();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		InstagramServer gram = new InstagramServer();
		gram.mediaFolder = mediaFolder;
		gram.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		gram.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		gram.server.createContext("/", gram);
		gram.server.start();
		return gram;
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void addUser(String id, String username, String pictureFile) {
		users.put(id, map("id", id, "username", username, "full_name", username,
				"profile_picture", BASE_URL + "media/" + pictureFile));
	}

	public synchronized void addVideo(String id, String userId, String thumbnailFile, String videoFile) {
		Map<String, Object> thumbnail = map("url", BASE_URL + "media/" + thumbnailFile, "width", 150);
		Map<String, Object> video = map("url", BASE_URL + "media/" + videoFile, "width", 640);
		media.add(0, map("id", id, "type", "video", "user", map("id", userId, "username", users.get(userId).get("username")),
				"images", map("thumbnail", thumbnail, "standard_resolution", thumbnail),
				"videos", map("standard_resolution", video, "low_resolution", video)));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = RailsServer.parse(exchange.getRequestURI().getRawQuery());
		params.putAll(RailsServer.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/media/")) {
			File file = new File(mediaFolder, path.substring("/media/".length()));
			if (file.isFile())
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			else
				send(exchange, 404, new byte[0]);
			return;
		}
		// Redirects at once with a code for the first stored user, showing no login or consent
		// page and ignoring client_id and scope, unlike Instagram's authorize endpoint.
		if (path.startsWith("/oauth/authorize") && params.containsKey("redirect_uri") && !users.isEmpty()) {
			String code;
			synchronized (this) {
				code = UUID.randomUUID().toString().replace("-", "");
				codes.put(code, users.keySet().iterator().next());
			}
			exchange.getResponseHeaders().set("Location", params.get("redirect_uri") + "?code=" + code);
			send(exchange, 302, new byte[0]);
			return;
		}
		Object answer;
		synchronized (this) {
			answer = answer(path, params);
		}
		byte[] json = new Gson().toJson(answer == null ? map("meta", map("code", 400, "error_type", "APINotFoundError")) : answer)
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(exchange, answer == null ? 400 : 200, json);
	}

	/**
	 * What the API answers, or null for an unknown code, token, user or path.
	 */
	private Object answer(String path, Map<String, String> params) {
		if (path.equals("/oauth/access_token")) {
			// Checks only the code and ignores client_id, client_secret, grant_type and
			// redirect_uri, all of which Instagram's token endpoint requires.
			String userId = codes.remove(params.get("code"));
			if (userId == null)
				return null;
			String token = userId + "." + UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, userId);
			return map("access_token", token, "user", users.get(userId));
		}
		if (!tokens.containsKey(params.get("access_token")))
			return null;
		List<Object> data = new ArrayList<Object>();
		if (path.equals("/v1/users/search")) {
			String query = params.get("q").toLowerCase();
			for (Map<String, Object> user : users.values()) {
				if (((String) user.get("username")).contains(query))
					data.add(user);
			}
			// A successful answer carries only data, with no meta block, whereas Instagram's v1
			// API also sent meta with code 200.
			return map("data", data);
		}
		String[] parts = path.split("/");
		// Returns all of the user's stored videos, newest added first, in one answer; count and
		// max_id are ignored and no pagination is given, unlike Instagram.
		if (parts.length == 6 && path.startsWith("/v1/users/") && path.endsWith("/media/recent") && users.containsKey(parts[3])) {
			for (Map<String, Object> item : media) {
				if (((Map<?, ?>) item.get("user")).get("id").equals(parts[3]))
					data.add(item);
			}
			return map("data", data);
		}
		return null;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
