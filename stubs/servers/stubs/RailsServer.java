package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's own Rails server, which can't be had here: a small HTTP server that
 * answers every request RailsClient sends and keeps projects, users and videos in its own store,
 * in memory. It listens on the port of the setting sprinkles.rails.url, which RailsClient reads.
 */
public class RailsServer implements HttpHandler {

	private HttpServer server;
	private Map<String, String> users = new LinkedHashMap<String, String>();
	private Map<String, Project> projects = new LinkedHashMap<String, Project>();

	private static class Project {
		String uid;
		String title;
		Map<String, String> users = new LinkedHashMap<String, String>();
		List<Map<String, String>> videos = new ArrayList<Map<String, String>>();
	}

	public static RailsServer start() throws IOException {
		URI url = URI.create(System.getProperty("sprinkles.rails.url"));
		RailsServer rails = new RailsServer();
		rails.server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		rails.server.createContext("/", rails);
		rails.server.start();
		return rails;
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The username the server holds for this user uid, or null.
	 */
	public synchronized String username(String uid) {
		return users.get(uid);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		InputStream body = exchange.getRequestBody();
		params.putAll(parse(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
		String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		Object answer;
		synchronized (this) {
			answer = answer(route, params);
		}
		byte[] json = new Gson().toJson(answer == null ? map("error", "Not found: " + route) : answer)
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, json.length);
		OutputStream out = exchange.getResponseBody();
		out.write(json);
		out.close();
	}

	/**
	 * What the route answers, or null for an unknown route or project.
	 */
	private Object answer(String route, Map<String, String> params) {
		Project project = projects.get(params.get("project_uid"));
		String userUid = params.get("user_uid");
		// Routes match method and path exactly, so POST /projects without the slash gets 404,
		// whereas Rails routing treats both paths alike.
		switch (route) {
		case "POST /projects/":
			project = projects.get(params.get("project[uid]"));
			if (project == null) {
				project = new Project();
				project.uid = params.get("project[uid]");
				projects.put(project.uid, project);
			}
			project.title = params.get("project[title]");
			return describe(project);
		case "POST /users/":
			users.put(params.get("user[uid]"), params.get("user[username]"));
			return user(params.get("user[uid]"), params.get("user[username]"));
		case "GET /projects/get_all_projects":
			List<Object> mine = new ArrayList<Object>();
			for (Project p : projects.values()) {
				if (p.users.containsKey(userUid))
					mine.add(describe(p));
			}
			return map("projects", mine);
		}
		if (project == null)
			return null;
		switch (route) {
		case "GET /projects/get_project":
			List<Object> members = new ArrayList<Object>();
			for (Map.Entry<String, String> member : project.users.entrySet())
				members.add(user(member.getKey(), member.getValue()));
			return map("project", describe(project), "users", members, "videos", project.videos);
		case "PUT /projects/change_title":
			project.title = params.get("title");
			return describe(project);
		case "POST /users/add_to_project":
			users.put(userUid, params.get("username"));
			project.users.put(userUid, params.get("username"));
			return describe(project);
		case "PUT /users/remove_from_project":
			project.users.remove(userUid);
			return describe(project);
		case "POST /videos/add_to_project":
		case "PUT /videos/remove_from_project":
			for (int i = project.videos.size() - 1; i >= 0; i--) {
				if (project.videos.get(i).get("uid").equals(params.get("video[uid]")))
					project.videos.remove(i);
			}
			if (route.startsWith("POST")) {
				Map<String, String> video = new LinkedHashMap<String, String>();
				video.put("uid", params.get("video[uid]"));
				video.put("thumbnail", params.get("video[thumbnail]"));
				video.put("vid_uri", params.get("video[vid_uri]"));
				project.videos.add(video);
			}
			return describe(project);
		}
		return null;
	}

	private static Map<String, Object> describe(Project project) {
		return map("uid", project.uid, "title", project.title);
	}

	private static Map<String, Object> user(String uid, String username) {
		return map("uid", uid, "username", username);
	}

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	static Map<String, String> parse(String form) {
		Map<String, String> params = new HashMap<String, String>();
		if (form == null || form.isEmpty())
			return params;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}
}
