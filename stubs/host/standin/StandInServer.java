/*
 * Answers HTTP on a local JDK server by matching the text "METHOD path" against route patterns in
 * the order they were registered. The first full match runs its handler under the server's lock
 * and its Reply is sent; with no match the answer is a JSON 404, and any exception gives a 400
 * with no body. Every request is recorded first, so tests can read it through requests(prefix).
 * The handlers share in-memory maps of accounts, users, sessions, tokens, keys and contacts, so a
 * POST /auth call must come before the /me routes, which refuse a missing or unknown Bearer
 * session.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgSettings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the servers the code calls at its placeholder hosts, so that the program runs end
 * to end on this machine: the game's servers (startup settings, device registration, telemetry,
 * session and install reports, purchase receipt verification, the store-key endpoint and the
 * purchase health check), the time server, the game token server, the scenario (interstitial)
 * server and its images, the GDN pages, Kontagent's custom events, the "Susi" account server
 * (sign up, sign in) and the Rave login server (sessions, /me, tokens, app data keys, users,
 * contacts). One JDK HTTP server on 127.0.0.1 and a free port; pointSettingsAt writes the
 * bfgSettings keys that send each host here. Answers are computed from the request and the
 * server's memory; nothing is fetched.
 * The store key is always refused and the health check cannot be answered (the server holds no
 * key material); purchase receipts are refused unless a test calls setVerificationAccepted(true).
 * The login server knows a session by the header "Authorization: Bearer <token>" handed out by
 * POST /auth/<authKey>.
 */
public class StandInServer {

	public static class Request {
		public String method, path, query, body;
		public Map<String, List<String>> headers;

		public String param(String name) {
			return query(query).get(name);
		}

		public JSONObject json() throws Exception {
			return new JSONObject(body.isEmpty() ? "{}" : body);
		}

		String header(String name) {
			List<String> values = headers.get(name);
			return values == null ? null : values.get(0);
		}
	}

	static class Reply {
		int code;
		String type;
		byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	interface Handler {
		Reply handle(Request r, Matcher m) throws Exception;
	}

	/** The user fields PUT /me can set that personalize a guest. */
	private static final List<String> PERSONAL_FIELDS = java.util.Arrays.asList("display_name", "name", "email", "username", "gender", "birthdate");

	private final HttpServer mServer;
	private final List<Request> mRequests = Collections.synchronizedList(new ArrayList<Request>());
	private final Map<Pattern, Handler> mRoutes = new LinkedHashMap<Pattern, Handler>();
	private volatile boolean mVerificationAccepted = false;

	private final Map<String, String[]> mAccounts = new HashMap<String, String[]>();		// email -> {password, susi token, username}
	private final Map<String, String> mAccountTokens = new HashMap<String, String>();	// susi token -> email
	private final Map<String, JSONObject> mUsers = new LinkedHashMap<String, JSONObject>();	// rave uuid -> user
	private final Map<String, String> mSessions = new HashMap<String, String>();		// session -> uuid
	private final Map<String, String> mAccessTokens = new HashMap<String, String>();	// access token -> uuid
	private final Map<String, JSONObject> mKeys = new HashMap<String, JSONObject>();		// uuid -> {selected, available, rejected, unresolved}
	private final Map<String, JSONObject> mContacts = new HashMap<String, JSONObject>();	// uuid -> {contact uuid: source}
	private final Map<String, byte[]> mImages = new HashMap<String, byte[]>();		// uuid -> profile image
	private final List<String> mGameTokens = new ArrayList<String>();

	private StandInServer() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::serve);
		routes();
	}

	public static StandInServer start() throws Exception {
		StandInServer server = new StandInServer();
		server.mServer.start();
		return server;
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** What the server received on paths starting with the prefix, oldest first. */
	public List<Request> requests(String pathPrefix) {
		List<Request> found = new ArrayList<Request>();
		synchronized (mRequests) {
			for (Request r : mRequests) {
				if (r.path.startsWith(pathPrefix)) {
					found.add(r);
				}
			}
		}
		return found;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Test switch: purchase receipts are accepted ("ok") only after a test's own call. */
	public void setVerificationAccepted(boolean accepted) {
		mVerificationAccepted = accepted;
	}

	public void setPaid(boolean paid) {
		setVerificationAccepted(paid);
	}

	/** Points every host the code calls at the server through bfgSettings. */
	@SuppressWarnings("unchecked")
	public static void pointSettingsAt(StandInServer server) {
		String url = server.url();
		bfgSettings.set("mts_serverdomain", url);
		bfgSettings.set("bfg_telemetry_service", url);
		bfgSettings.set("bfg_game_token_service", url);
		bfgSettings.set("bfg_interstitial_service", url + "/scenario/v1/scenario");
		bfgSettings.set("bfg_scenario_service", url);
		bfgSettings.set("bfg_account_service", url);
		bfgSettings.set("bfg_time_service", url + "/time/");
		bfgSettings.set("bfg_gdn_service", url + "/gdn/");
		bfgSettings.set("bfg_kontagent_service", url);
		Hashtable<String, Object> rave = (Hashtable<String, Object>) bfgSettings.get("rave");
		rave = rave == null ? new Hashtable<String, Object>() : rave;
		rave.put("RaveSettings.General.ServerURL", url);
		bfgSettings.set("rave", rave);
	}

	private void route(String methodAndPath, Handler handler) {
		mRoutes.put(Pattern.compile(methodAndPath), handler);
	}

	private void routes() {
		// The game's servers
		route("POST /(telemetry|reporting|msgtracking|device)/.+", (r, m) -> {
			r.json();
			return json(200, "{'result':'ok'}");
		});
		route("GET /purchase/google/v1/getToken/.+", (r, m) -> json(403, "{'error':'no key is handed out'}"));
		route("GET /purchase/serviceCheck/v1/.+", (r, m) -> json(503, "{'error':'no key to sign the check'}"));
		route("POST /purchase/(amazon|google)/v1/.+", (r, m) -> json(200, new JSONObject().put("result",
				mVerificationAccepted && "purchase".equals(r.json().optString("eventType")) ? "ok" : "failed")));
		route("GET /startup/settings/v1/([^/]+)/([^/]+)/([^/]+)", (r, m) -> json(200, new JSONObject()
				.put("appStoreId", m.group(2)).put("reviewUrl", "market://details?id=" + m.group(2))
				.put("ratingsPrompt", 1).put("crashAnalytics", 0).put("reportingPercentage", 100).put("gdnEnabled", 1)));
		// The JDK server stamps every answer with the "Date" header the time manager reads
		route("(GET|HEAD) /time/", (r, m) -> new Reply(200, "text/plain", new byte[0]));
		route("POST /identity/gameTokens", (r, m) -> {
			JSONObject ask = r.json();
			String token = ask.getString("gameExternalId") + "." + UUID.randomUUID();
			mGameTokens.add(token);
			return json(200, new JSONObject().put("token", token));
		});
		route("GET /scenario/v1/scenario", (r, m) -> mGameTokens.contains(r.param("gametoken"))
				? json(200, scenario(r.param("placement"))) : json(401, "{'error':'unknown game token'}"));
		route("POST /scenario/v1/transitions/(.+)", (r, m) -> json(200, new JSONObject().put("transition", m.group(1))));
		route("GET /scenario/images/(.+)\\.png", (r, m) -> png(m.group(1).hashCode()));
		route("GET /gdn/(static/)?", (r, m) -> new Reply(200, "text/html; charset=utf-8", ("<html><body class=\"gdn-webview\"><h1>"
				+ (m.group(1) == null ? "GDN" : "GDN static") + "</h1><p>" + r.param("bundleID") + " " + r.param("language")
				+ "</p></body></html>").getBytes("UTF-8")));
		route("GET /api/v1/([^/]+)/evt/", (r, m) -> json(r.param("n") == null || r.param("n").isEmpty() ? 400 : 200, new JSONObject().put("key", m.group(1)).put("event", r.param("n"))));

		// The "Susi" account server
		route("POST /api/rave/signup", (r, m) -> {
			JSONObject ask = r.json();
			String email = ask.optString("email");
			if (mAccounts.containsKey(email)) {
				return json(200, new JSONObject().put("success", false).put("email", new JSONObject().put("msg", "Email already in use")));
			}
			mAccounts.put(email, new String[] {ask.optString("pass"), null, email.replaceAll("@.*", "")});
			return json(200, signIn(email));
		});
		route("GET /sallig/signin/post", (r, m) -> {
			String[] account = mAccounts.get(r.param("email_login"));
			if (account == null || !account[0].equals(r.param("pass"))) {
				return json(200, new JSONObject().put("success", false).put("email_login", new JSONObject().put("msg", account == null ? "Unknown email" : ""))
						.put("pass", new JSONObject().put("msg", account == null ? "" : "Wrong password")));
			}
			return json(200, signIn(r.param("email_login")));
		});
		route("GET /sallig/forgotpass/post", (r, m) -> json(200, mAccounts.containsKey(r.param("email_forgot")) ? new JSONObject().put("success", true)
				: new JSONObject().put("success", false).put("email_forgot", new JSONObject().put("msg", "Unknown email"))));
		route("GET /sallig/username/post", (r, m) -> {
			for (String[] account : mAccounts.values()) {
				if (account[2].equals(r.param("username"))) {
					return json(200, new JSONObject().put("success", false).put("username", new JSONObject().put("msg", "Username taken")));
				}
			}
			return json(200, new JSONObject().put("success", true));
		});

		// The Rave login server
		route("POST /auth/([^/]+)", (r, m) -> login(r, m.group(1)));
		route("GET /([^/]+)/email/verify", (r, m) -> json(200, new JSONObject().put("exists", mAccounts.containsKey(r.param("email")))
				.put("has_password", mAccounts.containsKey(r.param("email")))));
		route("GET /me", (r, m) -> me(r, (uuid, user) -> new JSONObject().put("user", user)));
		route("PUT /me", (r, m) -> me(r, (uuid, user) -> {
			JSONObject changes = r.json().getJSONObject("user");
			for (String key : names(changes)) {
				user.put(key, changes.get(key));
				// A guest who gives personal details becomes a personalized user
				if ("anonymous".equals(user.optString("state")) && PERSONAL_FIELDS.contains(key)) {
					user.put("state", "personalized");
				}
			}
			return new JSONObject().put("user", user.put("updated_at", now()));
		}));
		route("GET /me/token", (r, m) -> me(r, (uuid, user) -> {
			String token = UUID.randomUUID().toString();
			mAccessTokens.put(token, uuid);
			return new JSONObject().put("token", token);
		}));
		route("GET /me/token/(.+)", (r, m) -> me(r, (uuid, user) -> new JSONObject()
				.put("is_valid", uuid.equals(mAccessTokens.get(m.group(1)))).put("expires", now(7))));
		route("POST /me/report_user", (r, m) -> me(r, (uuid, user) -> new JSONObject()));
		route("POST /me/facebook/post", (r, m) -> me(r, (uuid, user) -> new JSONObject().put("posted", r.json().optString("message"))));
		route("GET /me/connect/([^/]+)", (r, m) -> me(r, (uuid, user) -> new JSONObject().put("user", user)
				.put(m.group(1), new JSONObject().put("connected", user.has(field(m.group(1)))))));
		route("DELETE /me/connect/([^/]+)", (r, m) -> me(r, (uuid, user) -> {
			user.remove(field(m.group(1)));
			// The removed field is answered as null: a missing key leaves the device's value unchanged
			return new JSONObject().put("user", new JSONObject(user.toString()).put(field(m.group(1)), JSONObject.NULL)).put(m.group(1), new JSONObject().put("connected", false));
		}));
		route("GET /me(/application)?/identities", (r, m) -> me(r, (uuid, user) -> {
			JSONArray identities = new JSONArray().put(uuid);
			for (String key : new String[] {"third_party_id", "fb_uid", "gplus_uid"}) {
				if (user.has(key)) {
					identities.put(user.get(key));
				}
			}
			return new JSONObject().put("identities", identities);
		}));
		route("POST /me/profile_image", (r, m) -> me(r, (uuid, user) -> {
			mImages.put(uuid, java.util.Base64.getMimeDecoder().decode(r.json().getString("image")));
			return new JSONObject().put("user", user.put("profile_image_url", url() + "/images/" + uuid).put("updated_at", now()));
		}));
		route("GET /images/([^/]+)", (r, m) -> mImages.containsKey(m.group(1))
				? new Reply(200, "image/jpeg", mImages.get(m.group(1))) : json(404, "{'error':'no image'}"));
		route("GET /applications/[^/]+/users/random", (r, m) -> me(r, (uuid, user) -> {
			JSONArray users = new JSONArray();
			for (JSONObject other : mUsers.values()) {
				if (users.length() < Integer.parseInt(r.param("limit")) && (!other.get("uuid").equals(uuid) || "true".equals(r.param("include_self")))) {
					users.put(other);
				}
			}
			return new JSONObject().put("users", users);
		}));
		route("GET /users", (r, m) -> {
			JSONArray users = new JSONArray();
			for (JSONObject other : mUsers.values()) {
				if (other.optString("email").equalsIgnoreCase(r.param("email"))) {
					users.put(other);
				}
			}
			return json(200, new JSONObject().put("users", users));
		});
		route("GET /me/application/save_keys", (r, m) -> me(r, (uuid, user) -> keys(uuid)));
		route("GET /me/application/save_keys/available", (r, m) -> me(r, (uuid, user) -> new JSONObject().put("uuids", keys(uuid).get("available"))));
		route("POST /me/application/save_keys", (r, m) -> me(r, (uuid, user) -> {
			JSONArray available = keys(uuid).getJSONArray("available");
			if (!contains(available, r.json().getString("uuid"))) {
				available.put(r.json().getString("uuid"));
			}
			return new JSONObject();
		}));
		route("PUT /me/application/save_keys/unresolve", (r, m) -> me(r, (uuid, user) -> {
			JSONArray unresolved = r.json().getJSONArray("app_data_keys");
			return new JSONObject().put("unresolved", keys(uuid).put("unresolved", unresolved).put("selected", JSONObject.NULL).get("unresolved"));
		}));
		route("PUT /me/application/save_keys/([^/]+)", (r, m) -> me(r, (uuid, user) -> {
			JSONObject keys = keys(uuid);
			if (!contains(keys.getJSONArray("available"), m.group(1))) {
				keys.getJSONArray("available").put(m.group(1));
			}
			return keys.put("selected", m.group(1)).put("unresolved", new JSONArray());
		}));
		route("DELETE /me/application/save_keys/([^/]+)", (r, m) -> me(r, (uuid, user) -> {
			JSONObject keys = keys(uuid);
			keys.put("available", without(keys.getJSONArray("available"), m.group(1)));
			return m.group(1).equals(keys.opt("selected")) ? keys.put("selected", JSONObject.NULL) : keys;
		}));
		route("GET /users/([^/]+)/save_key", (r, m) -> keys(m.group(1)).isNull("selected")
				? json(404, "{'error':'no key'}") : json(200, new JSONObject().put("uuid", keys(m.group(1)).get("selected"))));
		route("GET /users/([^/]+)", (r, m) -> mUsers.containsKey(m.group(1))
				? json(200, new JSONObject().put("user", mUsers.get(m.group(1)))) : json(404, "{'error':'no such user'}"));
		route("POST /application/users/save_keys", (r, m) -> {
			JSONArray ids = r.json().getJSONArray("user_uuids");
			JSONArray sets = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				if (!keys(ids.getString(i)).isNull("selected")) {
					sets.put(new JSONObject().put("user_uuid", ids.getString(i)).put("app_data_key_uuid", keys(ids.getString(i)).get("selected")));
				}
			}
			return json(200, new JSONObject().put("key_sets", sets));
		});
		route("GET /me/contacts(/facebook)?", (r, m) -> me(r, (uuid, user) -> {
			JSONArray list = new JSONArray();
			JSONObject contacts = contacts(uuid);
			String source = m.group(1) != null ? "facebook" : r.param("source");
			for (String id : names(contacts)) {
				if (source == null || source.equals(contacts.get(id))) {
					list.put(m.group(1) != null ? mUsers.get(id) : new JSONObject().put("source", contacts.get(id)).put("user", mUsers.get(id)));
				}
			}
			return new JSONObject().put("contacts", list);
		}));
		route("POST /me/contacts", (r, m) -> me(r, (uuid, user) -> {
			JSONObject ask = r.json();
			JSONArray wanted = ask.has("usernames") ? ask.getJSONArray("usernames") : ask.optJSONArray("emails");
			for (JSONObject other : mUsers.values()) {
				String match = ask.has("usernames") ? other.optString("username") : other.optString("email");
				if (wanted != null && contains(wanted, match) && !other.getString("uuid").equals(uuid)) {
					contacts(uuid).put(other.getString("uuid"), ask.optString("source"));
				}
			}
			return new JSONObject().put("added", contacts(uuid).length());
		}));
		route("DELETE /me/contacts/([^/]+)", (r, m) -> me(r, (uuid, user) -> new JSONObject().put("removed", contacts(uuid).remove(m.group(1)) != null)));
	}

	private void serve(HttpExchange exchange) {
		try {
			Request r = new Request();
			r.method = exchange.getRequestMethod();
			r.path = exchange.getRequestURI().getPath();
			r.query = exchange.getRequestURI().getRawQuery();
			r.headers = exchange.getRequestHeaders();
			r.body = new String(read(exchange.getRequestBody()), "UTF-8");
			mRequests.add(r);
			Reply reply = json(404, new JSONObject().put("error", "no such path: " + r.path));
			for (Map.Entry<Pattern, Handler> route : mRoutes.entrySet()) {
				Matcher m = route.getKey().matcher(r.method + " " + r.path);
				if (m.matches()) {
					synchronized (this) {
						reply = route.getValue().handle(r, m);
					}
					break;
				}
			}
			exchange.getResponseHeaders().set("Content-Type", reply.type);
			boolean noBody = "HEAD".equals(r.method) || reply.body.length == 0;
			exchange.sendResponseHeaders(reply.code, noBody ? -1 : reply.body.length);
			if (!noBody) {
				exchange.getResponseBody().write(reply.body);
			}
		} catch (Exception e) {
			try {
				exchange.sendResponseHeaders(400, -1);
			} catch (Exception ignored) {
			}
		} finally {
			exchange.close();
		}
	}

	// ---- Rave login server state

	interface MeHandler {
		JSONObject handle(String uuid, JSONObject user) throws Exception;
	}

	/** Runs the handler for the session's user, or refuses an unknown session. */
	private Reply me(Request r, MeHandler handler) throws Exception {
		String uuid = session(r);
		if (uuid == null) {
			return json(401, new JSONObject().put("error", new JSONObject().put("code", 432).put("message", "invalid session")));
		}
		return json(200, handler.handle(uuid, mUsers.get(uuid)));
	}

	/**
	 * Signs in with a plugin's auth key and dictionary: "guest" makes an anonymous user; the third
	 * party source's key needs the account server's token for that email; other keys (Facebook)
	 * need a token. With a session the account is connected to that session's user.
	 */
	private Reply login(Request r, String key) throws Exception {
		JSONObject ask = r.json();
		String uuid = session(r);
		String field = field(key);
		String external = null;
		if ("third_party_id".equals(field)) {
			String email = mAccountTokens.get(ask.optString("usertoken"));
			if (email == null || !email.equals(ask.optString("email"))) {
				return json(401, new JSONObject().put("error", new JSONObject().put("code", 302).put("message", "account token refused")));
			}
			external = mAccounts.get(email)[2];
		} else if (field != null) {
			if (ask.optString("token").isEmpty()) {
				return json(401, new JSONObject().put("error", new JSONObject().put("code", 302).put("message", "no token")));
			}
			// The Facebook stand-in's tokens start with its user id and a dot; other tokens get an id from their hash
			Matcher uid = Pattern.compile("(\\d+)\\..+").matcher(ask.getString("token"));
			external = uid.matches() ? uid.group(1) : Integer.toHexString(ask.getString("token").hashCode());
		}
		for (JSONObject user : mUsers.values()) {
			if (external != null && external.equals(user.optString(field))) {
				uuid = user.getString("uuid");
			}
		}
		if (uuid == null) {
			uuid = UUID.randomUUID().toString().replace("-", "");
			mUsers.put(uuid, new JSONObject().put("uuid", uuid).put("state", "anonymous").put("display_name", "Guest " + uuid.substring(0, 6))
					.put("created_at", now()).put("updated_at", now()));
		}
		JSONObject user = mUsers.get(uuid);
		if (field != null) {
			user.put(field, external).put("state", "active");
			String email = "third_party_id".equals(field) ? ask.getString("email") : null;
			if (email != null) {
				user.put("email", email).put("username", external);
			}
		}
		String session = UUID.randomUUID().toString();
		mSessions.put(session, uuid);
		return json(200, new JSONObject().put("token", session).put("user", user).put(key, new JSONObject().put("connected", field != null)));
	}

	private String session(Request r) {
		String auth = r.header("Authorization");
		return auth == null ? null : mSessions.get(auth.replaceFirst("^Bearer ", ""));
	}

	/** The user field an auth key connects: the third party source's key connects the account server's user. */
	private static String field(String key) {
		return "guest".equals(key) ? null : "facebook".equals(key) ? "fb_uid" : "google".equals(key) ? "gplus_uid" : "third_party_id";
	}

	private JSONObject signIn(String email) throws Exception {
		String[] account = mAccounts.get(email);
		mAccountTokens.remove(account[1]);
		account[1] = UUID.randomUUID().toString();
		mAccountTokens.put(account[1], email);
		return new JSONObject().put("success", true).put("usertoken", account[1]).put("useremail", email).put("username", account[2]);
	}

	private JSONObject keys(String uuid) throws Exception {
		if (!mKeys.containsKey(uuid)) {
			mKeys.put(uuid, new JSONObject().put("selected", JSONObject.NULL).put("available", new JSONArray())
					.put("rejected", new JSONArray()).put("unresolved", new JSONArray()));
		}
		return mKeys.get(uuid);
	}

	private JSONObject contacts(String uuid) {
		if (!mContacts.containsKey(uuid)) {
			mContacts.put(uuid, new JSONObject());
		}
		return mContacts.get(uuid);
	}

	// ---- Scenario server

	/** A one-overlay scenario for the placement: a start transition and a close hotspot. */
	private JSONObject scenario(String placement) throws Exception {
		JSONObject frame = new JSONObject().put("x1", 0).put("y1", 0).put("x2", 16).put("y2", 16);
		JSONObject overlay = new JSONObject().put("id", placement + "-overlay").put("immutableId", placement + "-overlay").put("metadata", "{}")
				.put("assets", new JSONObject().put("HDP", asset(placement + "-p")).put("HDL", asset(placement + "-l")))
				.put("hotspots", new JSONArray().put(new JSONObject().put("transitionId", placement + "-close")
						.put("frames", new JSONObject().put("HDP", frame).put("HDL", frame))));
		return new JSONObject().put("id", placement).put("language", "en").put("clientProperties", new JSONObject().put("gutterPercent", 10))
				.put("overlays", new JSONArray().put(overlay))
				.put("transitions", new JSONArray()
						.put(new JSONObject().put("id", placement + "-start").put("immutableId", placement + "-start").put("type", "SCENARIO_START")
								.put("toOverlayId", placement + "-overlay"))
						.put(new JSONObject().put("id", placement + "-close").put("immutableId", placement + "-close").put("type", "HARD_CLOSE")
								.put("fromOverlayId", placement + "-overlay")));
	}

	private JSONObject asset(String name) throws Exception {
		return new JSONObject().put("backgroundImageURL", url() + "/scenario/images/" + name + ".png");
	}

	// ---- Helpers

	private static Reply json(int code, Object body) throws Exception {
		String text = body instanceof String ? new JSONObject(((String) body).replace('\'', '"')).toString() : body.toString();
		return new Reply(code, "application/json; charset=utf-8", text.getBytes("UTF-8"));
	}

	/** A small solid PNG whose colour follows the name. */
	private static Reply png(int seed) throws Exception {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 32 * 32; i++) {
			image.setRGB(i % 32, i / 32, seed & 0xffffff);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return new Reply(200, "image/png", out.toByteArray());
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			try {
				params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			} catch (Exception ignored) {
			}
		}
		return params;
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static boolean contains(JSONArray array, String value) throws Exception {
		for (int i = 0; i < array.length(); i++) {
			if (array.getString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	private static JSONArray without(JSONArray array, String value) throws Exception {
		JSONArray rest = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			if (!array.getString(i).equals(value)) {
				rest.put(array.getString(i));
			}
		}
		return rest;
	}

	private static List<String> names(JSONObject object) {
		List<String> names = new ArrayList<String>();
		for (java.util.Iterator<String> it = object.keys(); it.hasNext(); ) {
			names.add(it.next());
		}
		return names;
	}

	private static String now() {
		return now(0);
	}

	/** RFC 3339 in UTC, days from now. */
	private static String now(int days) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(System.currentTimeMillis() + days * 86400000L));
	}
}
