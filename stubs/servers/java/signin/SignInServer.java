/*
 * A plain stand-in for the sign-in service the SDK calls at its API and login host names (the
 * build's hosts file and trust store point both at this machine): an HTTPS server on
 * 127.0.0.1:443 that keeps guest and member accounts in memory. It serves the login form
 * (/v2/Default.aspx) and its result page (/v2/JMBLogin.aspx), which ends by setting the cookie
 * "jmb=status=...&token=..." the login dialog reads, the status following the form's "action"
 * (create, login, load, trial; status error with the reason in token otherwise), and it answers
 * the account API from the tokens and ids it issued.
 */
package signin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SignInServer {
	static class Member {
		String password;
		/** Service account (game id) per "code|region". */
		final Map<String, String> games = new HashMap<String, String>();
	}

	private final HttpsServer server;
	private final Map<String, String> guests = new HashMap<String, String>(); // guest token -> guest id
	private final Map<String, Member> members = new HashMap<String, Member>(); // user -> member
	private final Map<String, Object[]> sessions = new HashMap<String, Object[]>(); // access token -> member, service
	private int lastId = 1000;

	public static SignInServer start() throws Exception {
		return new SignInServer();
	}

	private SignInServer() throws Exception {
		char[] password = System.getProperty("stand-in.password").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stand-in.keystore"))) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JsonObject in = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
		JsonObject out = new JsonObject();
		int status = 200;
		if (path.equals("/v2/Default.aspx")) {
			StringBuilder form = new StringBuilder("<form action=\"JMBLogin.aspx\">");
			for (String key : new String[] { "servicecode", "serviceregion", "gameid", "token" }) {
				if (q.containsKey(key)) {
					form.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"")
							.append(q.get(key).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append("\">");
				}
			}
			form.append("<select name=\"action\"><option>login<option>load<option>create<option>trial</select>")
					.append("<input name=\"user\"><input name=\"password\" type=\"password\"><input type=\"submit\"></form>");
			send(ex, 200, "text/html", form.toString());
			return;
		} else if (path.equals("/v2/JMBLogin.aspx")) {
			String[] result = signIn(q);
			ex.getResponseHeaders().add("Set-Cookie", "jmb=status=" + result[0] + "&token=" + result[1] + "; path=/");
			send(ex, 200, "text/html", "<p>" + result[0] + "</p>");
			return;
		} else if (path.equals("/api/guest/account")) {
			String id = guests.get(str(in, "token"));
			out.addProperty(id == null ? "Error" : "accountId", id == null ? "UNKNOWN_TOKEN" : id);
		} else if (path.equals("/api/guest/account_type")) {
			String id = str(in, "accountid");
			String type = guests.containsValue(id) ? "guest" : null;
			for (Member member : members.values()) {
				if (member.games.containsValue(id)) type = "member";
			}
			out.addProperty(type == null ? "Error" : "Message", type == null ? "UNKNOWN_ACCOUNT" : type);
		} else if (path.equals("/api/ServiceAccount/GetByMainAccountID")) {
			Object[] session = sessions.get(ex.getRequestHeaders().getFirst("access_token"));
			String id = session == null ? null : ((Member) session[0]).games.get(q.get("ServiceCode") + "|" + q.get("ServiceRegion"));
			status = session == null ? 401 : id == null ? 404 : 200;
			out.addProperty(id == null ? "Error" : "Message", session == null ? "INVALID_TOKEN" : id == null ? "NO_SERVICE_ACCOUNT" : id);
		} else if (path.equals("/api/ServiceAccount/Registration/ApplyConfirm")) {
			Object[] session = sessions.get(str(in, "ApplyOTP"));
			String id = str(in, "ServiceAccountID");
			boolean taken = false;
			for (Member member : members.values()) {
				if (session != null && member != session[0] && member.games.containsValue(id)) taken = true;
			}
			status = session == null ? 401 : taken || id == null ? 403 : 200;
			if (status == 200) ((Member) session[0]).games.put((String) session[1], id);
			out.addProperty(status == 200 ? "Message" : "Error", status == 401 ? "INVALID_TOKEN" : status == 403 ? "NOT_ALLOWED" : id);
		} else {
			status = 404;
			out.addProperty("Error", "NOT_FOUND");
		}
		send(ex, status, "application/json; charset=utf-8", out.toString());
	}

	/** The login form's answer: {status, token}, the token being the reason when the status is error. */
	private String[] signIn(Map<String, String> q) {
		String action = String.valueOf(q.get("action")), user = q.get("user"), gameId = q.get("gameid");
		String service = q.get("servicecode") + "|" + q.get("serviceregion");
		String token = UUID.randomUUID().toString().replace("-", "");
		if (action.equals("trial")) {
			guests.put(token, guests.containsValue(gameId) ? gameId : "G" + (++lastId));
			return new String[] { "trial", token };
		}
		Member member = members.get(user);
		if (action.equals("create")) {
			if (user == null || user.isEmpty() || member != null) return new String[] { "error", "ACCOUNT_NOT_CREATED" };
			member = new Member();
			member.password = String.valueOf(q.get("password"));
			members.put(user, member);
		} else if (!action.equals("login") && !action.equals("load")) {
			return new String[] { "error", "UNKNOWN_ACTION" };
		} else if (member == null) {
			return new String[] { "error", "UNKNOWN_ACCOUNT" };
		} else if (!member.password.equals(q.get("password"))) {
			return new String[] { "error", "WRONG_PASSWORD" };
		}
		if (!member.games.containsKey(service)) member.games.put(service, gameId != null ? gameId : "M" + (++lastId));
		sessions.put(token, new Object[] { member, service });
		return new String[] { action.equals("login") ? "jmblogin" : action, token };
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) ? o.get(key).getAsString() : null;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return q;
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
