package mailboxserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for the mailbox server the app posts to, for local runs and tests; it is not the real
 * backend. It serves HTTPS on localhost with the keystore made by keys.sh, starts from the data in
 * seed.txt (a fresh copy at each start, kept in memory) and answers each /SASsy/mobile/ request
 * with the XML that the app's http/DataParsing reads. Its images are JPEGs it draws itself.
 * It speaks plain HTTP/1.1 (one request per connection) on a TLS socket itself, because the
 * app's client looks for the header name "Set-Cookie" in exactly that case, which the JDK's
 * HttpsServer does not keep.
 * Settings (system properties): server.port (8443), server.keystore
 * (target/server/keystore.p12, password changeit), server.seed (stubs/server/seed.txt).
 */
public class MailboxServer {

	static {
		System.setProperty("java.awt.headless", "true");
	}

	private static final String MOBILE = "/SASsy/mobile/";
	private static final String ENVELOPES = "/SASsy/files/envelopes/";
	private static final String LOGO = "/SASsy/files/store/logo/";
	private static final String SESSION = "SESSIONID";
	private static final long DAY = 24L * 3600 * 1000;

	/** A user of the seed. */
	static class User {
		String name, password, id, store, tier, box, account, token;
		String[] address;
	}

	/** One action row of a mail piece, as the app's MailInfo holds it. */
	static class Row {
		String id, user, envelope, picture, action, read, address;
		Long request, response;
		int done;
		long created;
	}

	/** One request: its path, Cookie headers and inputXml; the reply's Set-Cookie values. */
	static class Exchange {
		String path, inputXml;
		final List<String> cookies = new ArrayList<String>(), setCookies = new ArrayList<String>();
	}

	private final ServerSocket socket;
	private final ExecutorService pool;
	private final long start = System.currentTimeMillis() / 1000 * 1000;
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
	private String serviceConfig, logo, storeName;
	private final List<String[]> plans = new ArrayList<String[]>();
	private final Map<String, User> users = new HashMap<String, User>();
	private final List<Row> rows = new ArrayList<Row>();
	private final Map<String, User> sessions = new HashMap<String, User>();
	private final Set<String> changed = new HashSet<String>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private int nextActionId;
	/** What follows each cookie's value in a Set-Cookie header (servers that send no Version exist). */
	public volatile String cookieAttributes = "; Version=1; Path=/";

	/** Starts a server on localhost at the port, with a fresh copy of the seed. */
	public static MailboxServer start(int port) throws Exception {
		return new MailboxServer(port);
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(System.getProperty("server.port", "8443"));
		start(port);
		System.out.println("Mailbox stand-in server on https://localhost:" + port + " (Ctrl-C stops it)");
		Thread.currentThread().join();
	}

	private MailboxServer(int port) throws Exception {
		loadSeed(System.getProperty("server.seed", "stubs/server/seed.txt"));
		char[] pass = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(
				System.getProperty("server.keystore", "target/server/keystore.p12"))) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		socket = ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "mailbox-server");
			t.setDaemon(true);
			return t;
		});
		pool.execute(() -> {
			while (!socket.isClosed()) {
				try {
					Socket client = socket.accept();
					pool.execute(() -> serve(client));
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	/** Stops the server at once. */
	public void stop() {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
		pool.shutdownNow();
	}

	/** What the tests look at: the number of live sessions and a user's push token. */
	public synchronized int sessionCount() {
		return sessions.size();
	}

	public synchronized String token(String name) {
		return users.get(name).token;
	}

	private void loadSeed(String file) throws Exception {
		int maxId = 0;
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			for (int i = 0; i < f.length; i++) {
				f[i] = "-".equals(f[i].trim()) ? null : f[i].trim();
			}
			if ("store".equals(f[0])) {
				serviceConfig = f[1];
				logo = f[2];
				storeName = f[3];
			} else if ("plan".equals(f[0])) {
				plans.add(new String[] { f[1], f[2] });
			} else if ("user".equals(f[0])) {
				User u = new User();
				u.name = f[1];
				u.password = f[2];
				u.id = f[3];
				u.store = f[4];
				u.tier = f[5];
				u.box = f[6];
				u.account = f[7];
				u.address = new String[] { f[8], f[9], f[10], f[11], f[12], f[13] };
				users.put(u.name, u);
			} else if ("action".equals(f[0])) {
				Row r = new Row();
				r.id = f[1];
				r.user = f[2];
				r.envelope = f[3];
				r.picture = f[4];
				r.action = f[5];
				r.request = ago(f[6]);
				r.response = ago(f[7]);
				r.done = Integer.parseInt(f[8]);
				r.read = f[9];
				r.created = ago(f[10]);
				rows.add(r);
				maxId = Math.max(maxId, Integer.parseInt(r.id));
			}
		}
		nextActionId = maxId + 1;
	}

	private Long ago(String days) {
		return days == null ? null : start - (long) (Double.parseDouble(days) * DAY);
	}

	/** Reads one request from the connection, answers it and closes the connection. */
	private void serve(Socket client) {
		try (Socket c = client) {
			c.setSoTimeout(20000);
			InputStream in = new BufferedInputStream(c.getInputStream());
			String[] request = line(in).split(" ");
			Exchange ex = new Exchange();
			int length = 0;
			for (String h = line(in); !h.isEmpty(); h = line(in)) {
				int colon = h.indexOf(':');
				String name = colon < 0 ? h : h.substring(0, colon).trim().toLowerCase(Locale.ROOT);
				if (name.equals("content-length")) {
					length = Integer.parseInt(h.substring(colon + 1).trim());
				} else if (name.equals("cookie")) {
					ex.cookies.add(h.substring(colon + 1));
				}
			}
			ex.path = new URI(request[1]).getPath();
			ex.inputXml = form(new String(in.readNBytes(length), StandardCharsets.UTF_8)).get("inputXml");
			String status = "404 Not Found";
			byte[] body = null;
			try {
				body = answer(ex);
			} catch (Exception e) {
				e.printStackTrace();
				status = "500 Server Error";
			}
			StringBuilder head = new StringBuilder(body == null ? "HTTP/1.1 " + status + "\r\n"
					: "HTTP/1.1 200 OK\r\nContent-Type: "
							+ (ex.path.startsWith(MOBILE) ? "text/xml; charset=UTF-8" : "image/jpeg") + "\r\n");
			for (String cookie : ex.setCookies) {
				head.append("Set-Cookie: ").append(cookie).append("\r\n");
			}
			head.append("Content-Length: ").append(body == null ? 0 : body.length)
					.append("\r\nConnection: close\r\n\r\n");
			OutputStream out = c.getOutputStream();
			out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			if (body != null) {
				out.write(body);
			}
			out.flush();
		} catch (Exception e) {
			// a broken or refused connection: nothing to answer
		}
	}

	/** One line of the request head, without its line end. */
	private static String line(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				throw new IOException("connection closed");
			}
			if (b != '\r') {
				sb.append((char) b);
			}
		}
		return sb.toString();
	}

	/** The reply body for the request, or null for a missing file. */
	private byte[] answer(Exchange ex) throws Exception {
		if (ex.path.startsWith(MOBILE)) {
			return api(ex, ex.path.substring(MOBILE.length()), ex.inputXml == null ? "" : ex.inputXml)
					.getBytes(StandardCharsets.UTF_8);
		} else if (ex.path.startsWith(LOGO)) {
			return ex.path.substring(LOGO.length()).equals(logo) ? logoImage() : null;
		} else if (ex.path.startsWith(ENVELOPES)) {
			return envelopeFile(ex.path.substring(ENVELOPES.length()).split("/"));
		}
		return null;
	}

	/** The fields of a form body (application/x-www-form-urlencoded). */
	private static Map<String, String> form(String text) throws Exception {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty()) {
				fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}

	/** The session id in the Cookie header (the last one, should it hold several). */
	private static String sessionId(Exchange ex) {
		String id = null;
		for (String header : ex.cookies) {
			for (String part : header.split("[;,]")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && SESSION.equals(kv[0])) {
					id = kv[1];
				}
			}
		}
		return id;
	}

	private synchronized String api(Exchange ex, String name, String in) throws Exception {
		if (name.equals("login")) {
			User u = users.get(field(in, "UserName"));
			if (u == null || !u.password.equals(field(in, "Password"))) {
				return result("failure", "Invalid user name or password", "");
			}
			String sid = UUID.randomUUID().toString().replace("-", "");
			sessions.put(sid, u);
			ex.setCookies.add("userid=" + u.id + cookieAttributes);
			ex.setCookies.add("storeid=" + u.store + cookieAttributes);
			ex.setCookies.add(SESSION + "=" + sid + cookieAttributes);
			return result("success", "success", "<Role><![CDATA[C]]></Role>" + el("Tier", u.tier)
					+ el("Mistiming", "" + TimeZone.getDefault().getRawOffset()) + el("ExpireTime", "60"));
		}
		if (name.equals("forgotPassword")) {
			return users.containsKey(field(in, "UserName"))
					? result("success", "An email has been sent to reset your password", "")
					: result("inform", "No account was found with that user name", "");
		}
		String sid = sessionId(ex);
		User u = sid == null ? null : sessions.get(sid);
		if (u == null) {
			return result("failure", "Please log in", "");
		}
		switch (name) {
		case "logo":
			return "<Result>" + el("IsLogo", logo) + "</Result>";
		case "logout":
			sessions.remove(sid);
			return result("success", "You have logged out", "");
		case "serviceConfig":
			return "<Result><Store>" + el("ServiceConfig", serviceConfig) + "</Store></Result>";
		case "mailboxList":
			return mailboxList(u);
		case "checkRefresh":
			return result("success", null, el("CheckNewBox", changed.remove(u.id) ? "Y" : "N"));
		case "read": {
			Row row = row(u, field(in, "ActionId"));
			if (row == null) {
				return result("failure", "No such mail", "");
			}
			for (Row r : rows) {
				if (r.user.equals(u.id) && r.envelope.equals(row.envelope)) {
					r.read = "Y";
				}
			}
			changed.add(u.id);
			return result("success", "The mail has been archived", "");
		}
		case "delete": {
			String envelope = field(in, "EnvelopeId");
			rows.removeIf(r -> r.user.equals(u.id) && r.envelope.equals(envelope));
			changed.add(u.id);
			return result("success", "The mail has been deleted", "");
		}
		case "doneAction": {
			Row from = row(u, field(in, "ActionId"));
			String action = field(in, "ActionName");
			if (from == null || action == null || action.isEmpty()) {
				return result("failure", "No such mail", "");
			}
			Row r = new Row();
			r.id = "" + nextActionId++;
			r.user = u.id;
			r.envelope = from.envelope;
			r.picture = from.picture;
			r.action = action;
			r.address = field(in, "Address");
			r.request = System.currentTimeMillis();
			r.read = "N";
			r.created = from.created;
			rows.add(r);
			changed.add(u.id);
			return result("success", "Your request has been sent",
					el("ActionId", r.id) + el("RequestTime", time(r.request)));
		}
		case "saveToken":
			u.token = field(in, "Token");
			return result("success", null, "");
		case "usageReport":
			return usageReport(u);
		case "getImage":
			return getImage(u, field(in, "Id"), field(in, "EnvelopeId"), field(in, "Index"));
		default:
			return result("failure", "Unknown request", "");
		}
	}

	private Row row(User u, String actionId) {
		for (Row r : rows) {
			if (r.user.equals(u.id) && r.id.equals(actionId)) {
				return r;
			}
		}
		return null;
	}

	private String mailboxList(User u) {
		StringBuilder sb = new StringBuilder("<Result>");
		for (Row r : rows) {
			if (r.user.equals(u.id)) {
				sb.append("<Action>").append(el("Id", r.id)).append(el("BoxNumber", u.box))
						.append(el("AccountId", u.account)).append(el("PictureId", r.picture))
						.append(el("ActionName", r.action)).append(el("RequestTime", time(r.request)))
						.append(el("ResponseTime", time(r.response))).append(el("IsDone", "" + r.done))
						.append(el("EnvelopeId", r.envelope)).append(el("IsRead", r.read))
						.append(el("CreateTime", time(r.created))).append("</Action>");
			}
		}
		String[] a = u.address;
		sb.append("<Account>").append(el("Street1", a[0])).append(el("Street2", a[1]))
				.append(el("City", a[2])).append(el("State", a[3])).append(el("ZipCode", a[4]))
				.append(el("Country", a[5])).append("</Account>");
		return sb.append("</Result>").toString();
	}

	/** This month's pieces (by creation) and actions (by request) of the user, then the plan. */
	private String usageReport(User u) {
		Set<String> envelopes = new HashSet<String>();
		Map<String, Integer> n = new HashMap<String, Integer>();
		for (Row r : rows) {
			if (r.user.equals(u.id) && thisMonth(r.created)) {
				envelopes.add(r.envelope);
			}
			if (r.user.equals(u.id) && r.action != null && r.request != null && thisMonth(r.request)) {
				n.merge("Rescan".equals(r.action) ? "Scan" : r.action, 1, Integer::sum);
			}
		}
		StringBuilder sb = new StringBuilder("<Result><Action>")
				.append(el("EnvelopeNum", "" + envelopes.size()))
				.append(el("ScanNum", "" + n.getOrDefault("Scan", 0)))
				.append(el("DepositNum", "" + n.getOrDefault("Deposit", 0)))
				.append(el("ShredNum", "" + n.getOrDefault("Shred", 0)))
				.append(el("SendNum", "" + n.getOrDefault("Forward", 0)))
				.append(el("TrashNum", "" + n.getOrDefault("Trash", 0))).append("</Action>");
		for (String[] p : plans) {
			sb.append("<Action>").append(el("Plan", p[0])).append(el("Rate", p[1])).append("</Action>");
		}
		return sb.append("</Result>").toString();
	}

	private static boolean thisMonth(long time) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& now.get(Calendar.MONTH) == then.get(Calendar.MONTH);
	}

	/**
	 * The envelope (id equal to the envelope id) or page index of a scan of the user's mail, Base64
	 * of "AES256" and the AES/ECB/PKCS5Padding data keyed with the MD5 hex of the user id.
	 */
	private String getImage(User u, String id, String envelope, String index) throws Exception {
		byte[] jpeg = null;
		for (Row r : rows) {
			if (!r.user.equals(u.id) || !prefix(r.envelope).equals(envelope)) {
				continue;
			}
			if (envelope.equals(id)) {
				jpeg = envelopeImage(r, 1);
			} else if (r.picture != null && prefix(r.picture).equals(id) && index != null
					&& index.matches("\\d") && Integer.parseInt(index) < count(r.picture)) {
				jpeg = pageImage(r, Integer.parseInt(index));
			}
			if (jpeg != null) {
				break;
			}
		}
		if (jpeg == null) {
			return result("failure", "No such image", "");
		}
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		StringBuilder hex = new StringBuilder();
		for (byte b : md5.digest(u.id.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex.toString().getBytes(StandardCharsets.UTF_8), "AES"));
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write("AES256".getBytes(StandardCharsets.UTF_8));
		data.write(aes.doFinal(jpeg));
		return result("success", null, el("Image", Base64.getEncoder().encodeToString(data.toByteArray())));
	}

	/** A file under envelopes/<store id>/<envelope id without its count>/<name>.jpg, or null. */
	private synchronized byte[] envelopeFile(String[] parts) throws Exception {
		if (parts.length != 3 || !parts[2].endsWith(".jpg")) {
			return null;
		}
		String name = parts[2].substring(0, parts[2].length() - 4);
		if (name.length() < 2 || !Character.isDigit(name.charAt(name.length() - 1))) {
			return null;
		}
		int n = count(name);
		for (Row r : rows) {
			User owner = owner(r);
			if (!prefix(r.envelope).equals(parts[1]) || owner == null || !owner.store.equals(parts[0])) {
				continue;
			}
			if (prefix(name).equals(parts[1]) && n >= 1 && n <= count(r.envelope)) {
				return envelopeImage(r, n);
			}
			if (r.picture != null && prefix(r.picture).equals(prefix(name)) && n < count(r.picture)) {
				return pageImage(r, n);
			}
		}
		return null;
	}

	private User owner(Row r) {
		for (User u : users.values()) {
			if (u.id.equals(r.user)) {
				return u;
			}
		}
		return null;
	}

	/** An id without its last character, the count digit. */
	private static String prefix(String id) {
		return id.substring(0, id.length() - 1);
	}

	/** The count digit that ends an id. */
	private static int count(String id) {
		return id.charAt(id.length() - 1) - '0';
	}

	private byte[] envelopeImage(Row r, int n) throws Exception {
		String id = prefix(r.envelope);
		return image("E" + id + n, 400, 300, "Envelope", id, "Image " + n + ", box " + owner(r).box);
	}

	private byte[] pageImage(Row r, int page) throws Exception {
		String id = prefix(r.picture);
		return image("P" + id + page, 400, 300, "Scanned page " + (page + 1) + " of " + count(r.picture),
				id, "Envelope " + prefix(r.envelope));
	}

	private synchronized byte[] logoImage() throws Exception {
		return image("L", 300, 80, storeName, "", "");
	}

	/** A JPEG with three lines of text, drawn once and kept. */
	private byte[] image(String key, int w, int h, String title, String line1, String line2) throws Exception {
		byte[] jpeg = images.get(key);
		if (jpeg == null) {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0xF4, 0xEE, 0xDC));
			g.fillRect(0, 0, w, h);
			g.setColor(new Color(0x40, 0x40, 0x40));
			g.drawRect(6, 6, w - 13, h - 13);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h < 100 ? 20 : 24));
			g.drawString(title, 20, h < 100 ? 48 : 110);
			g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 18));
			g.drawString(line1, 20, 160);
			g.drawString(line2, 20, 200);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			jpeg = out.toByteArray();
			images.put(key, jpeg);
		}
		return jpeg;
	}

	private String time(Long millis) {
		return millis == null ? null : timeFormat.format(new Date(millis));
	}

	/** A Result with Status, Message (when not null) and more elements, no white space between. */
	private static String result(String status, String message, String more) {
		return "<Result>" + el("Status", status) + el("Message", message) + more + "</Result>";
	}

	/** The element, or "" for a null or empty value (left out rather than sent empty). */
	private static String el(String name, String value) {
		if (value == null || value.isEmpty()) {
			return "";
		}
		return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				+ "</" + name + ">";
	}

	/** The text of the first such element of the request XML, unescaped, or null. */
	private static String field(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&") : null;
	}
}
