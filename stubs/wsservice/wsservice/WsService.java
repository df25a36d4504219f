/*
 * Stand-in for the company's SOAP web service (importsession.asmx, synch.asmx, billing.asmx and the
 * upload handler ProcessChunk.ashx under /tracker_test/import/), for the tests and the start command.
 * A small real SOAP 1.1 server on 127.0.0.1, port 443 (HTTPS, with a self-signed key that keytool
 * makes at start), written from what the app's clients send and read; port 80 (HTTP) refuses every
 * call, as the service takes them over HTTPS only. Plain JDK.
 */
package wsservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

public class WsService {
	/** Record kinds, the values the client sends as the type of GetDeletedItemUids. */
	public static final int CAR = 1, DRIVER = 2, CUSTOMER = 3;
	/** Per kind: element name, list element of Send*, list element of Get*Uids, fields (the first is the key). */
	static final String[] KIND = {null, "Car", "Driver", "Customer"};
	static final String[] LIST = {null, "cars", "drivers", "customers"};
	static final String[] KEYS = {null, "signs", "emails", "companies"};
	static final String[][] FIELDS = {null, {"sign", "name"}, {"email", "firstName", "lastName", "company"},
		{"company", "firstName", "lastName", "street", "city", "zip", "ico", "vat", "phone", "email", "url"}};
	static final String PATH = "/tracker_test/import/";
	static final List<String> SERVICES = List.of("importsession.asmx", "synch.asmx", "billing.asmx", "importsession.asmx/ProcessChunk.ashx");
	static final String COOKIE = "ASP.NET_SessionId", STOPPER = "wsservice.stop", KEYSTORE = "wsservice.keystore";
	static final Pattern SESSION = Pattern.compile(COOKIE + "=([^;,\\s]+)");

	public static class Account {
		public final int id;
		public final String email, firstName, lastName, company, lang;
		public String pwdHash;
		public int maxCars = 2;
		public boolean noAds;
		/** Positions sent; one sent with updateOnly replaces the last. */
		public final List<Position> positions = new ArrayList<Position>();
		/** Orders (order id, else purchase token) that raised maxCars. */
		public final Set<String> orders = new LinkedHashSet<String>();
		final Map<Integer, Map<String, Rec>> recs = new HashMap<Integer, Map<String, Rec>>();
		final Map<Integer, Map<String, Long>> deleted = new HashMap<Integer, Map<String, Long>>();

		Account(int id, String email, String pwdHash, String firstName, String lastName, String company, String lang) {
			this.id = id; this.email = email; this.pwdHash = pwdHash;
			this.firstName = firstName; this.lastName = lastName; this.company = company; this.lang = lang;
		}
		Map<String, Rec> recs(int type) {
			return recs.computeIfAbsent(type, t -> new LinkedHashMap<String, Rec>());
		}
		/** uid -> time of deletion on the service */
		Map<String, Long> deleted(int type) {
			return deleted.computeIfAbsent(type, t -> new LinkedHashMap<String, Long>());
		}
		Rec byKey(int type, String key) {
			for (Rec r : recs(type).values())
				if (key != null && key.equalsIgnoreCase(r.fields.get(FIELDS[type][0])))
					return r;
			return null;
		}
	}

	/** A car, driver or customer of an account: its uid, fields by the client's names, last change. */
	public static class Rec {
		public final String uid;
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
		public long lastUpdate;

		Rec(String uid, long lastUpdate) { this.uid = uid; this.lastUpdate = lastUpdate; }
		public String get(String field) { return fields.get(field); }
		String xml(int type) {
			StringBuilder sb = new StringBuilder("<" + KIND[type] + ">" + el("uid", uid));
			for (String f : FIELDS[type])
				sb.append(el(f, fields.get(f)));
			return sb.append(el("lastUpdate", format(lastUpdate))).append("</" + KIND[type] + ">").toString();
		}
	}

	public static class Position {
		public final String driverEmail, sign;
		public final double lat, lon, alt;
		public final boolean updateOnly;
		public final long time = System.currentTimeMillis();

		Position(String driverEmail, String sign, double lat, double lon, double alt, boolean updateOnly) {
			this.driverEmail = driverEmail; this.sign = sign; this.lat = lat; this.lon = lon; this.alt = alt; this.updateOnly = updateOnly;
		}
	}

	public static class Upload {
		public final String id, login, fileName;
		public final ByteArrayOutputStream data = new ByteArrayOutputStream();
		/** -1 while open, else the FinishUpload code (0 done) */
		public int result = -1;
		public boolean cancelled;
		/** the decompressed XML document of a finished upload */
		public String xml;

		Upload(String id, String login, String fileName) { this.id = id; this.login = login; this.fileName = fileName; }
	}

	private static final Object lock = new Object();
	private static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();	// by lower-case e-mail
	private static final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();
	private static final Map<String, String> sessions = new HashMap<String, String>();			// session -> upload begun in it
	private static int nextId = 101, minVersion = 0;
	private static HttpServer http, https;
	private static Runnable stopper;

	/**
	 * Starts the service once per JVM (a copy of this class loaded by another class loader, e.g. another
	 * Robolectric sandbox, is stopped first), and makes this JVM trust its certificate, as a phone
	 * trusts the real service's.
	 */
	public static synchronized void start() {
		if (http != null)
			return;
		Object other = System.getProperties().get(STOPPER);
		if (other instanceof Runnable)
			((Runnable) other).run();
		try {
			SSLContext ssl = sslContext();
			InetAddress lo = InetAddress.getByName("127.0.0.1");
			http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
			HttpsServer s = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
			s.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https = s;
			for (HttpServer server : new HttpServer[] {http, https}) {
				server.createContext(PATH, WsService::handle);
				server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "wsservice"); t.setDaemon(true); return t; }));
			}
			// started from a daemon thread, so their dispatcher threads are daemons too and keep no JVM alive
			Thread starter = new Thread(() -> { http.start(); https.start(); });
			starter.setDaemon(true);
			starter.start();
			starter.join();
			SSLContext.setDefault(ssl);
			HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
			stopper = WsService::stop;
			System.getProperties().put(STOPPER, stopper);
		} catch (Exception e) {
			stop();
			throw new IllegalStateException("web-service stand-in cannot start: " + e, e);
		}
	}

	public static synchronized void stop() {
		if (http != null) http.stop(0);
		if (https != null) https.stop(0);
		http = https = null;
		if (stopper != null) System.getProperties().remove(STOPPER, stopper);
		stopper = null;
	}

	/** Forgets all accounts, records, uploads and sessions; the minimum version goes back to 0. */
	public static void reset() {
		synchronized (lock) {
			accounts.clear(); uploads.clear(); sessions.clear();
			nextId = 101; minVersion = 0;
		}
	}

	static SSLContext sslContext() throws Exception {
		char[] pw = "changeit".toCharArray();
		String path = System.getProperty(KEYSTORE);
		if (path == null || !new File(path).isFile()) {
			File f = File.createTempFile("wsservice", ".p12");
			f.delete();
			f.deleteOnExit();
			String keytool = System.getProperty("java.home") + "/bin/keytool";
			Process p = new ProcessBuilder(new File(keytool).canExecute() ? keytool : "keytool", "-genkeypair", "-alias", "ws",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=ws.example",
				"-ext", "SAN=dns:ws.example,dns:tracker.example,dns:tracker.vendor.example,dns:tracker.soap-service.example,dns:localhost,ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", "changeit", "-keypass", "changeit")
				.redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			if (p.waitFor() != 0)
				throw new IOException("keytool: " + out);
			System.setProperty(KEYSTORE, path = f.getPath());
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path)) { ks.load(in, pw); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ssl;
	}

	static void handle(HttpExchange ex) throws IOException {
		byte[] in = ex.getRequestBody().readAllBytes();
		String svc = ex.getRequestURI().getPath().substring(PATH.length()), type = "text/xml; charset=utf-8", out;
		int status = 200;
		synchronized (lock) {
			String sid = session(ex.getRequestHeaders());
			if (sid == null)
				sessions.put(sid = UUID.randomUUID().toString().replace("-", "").substring(0, 24), null);
			// always (re)set: a client with a default CookieManager may send it unasked, and the
			// transports take the session from the answer to their first call
			ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; path=/");
			if (!(ex instanceof HttpsExchange)) {
				status = 403; type = "text/plain"; out = "HTTPS required";
			} else if (!SERVICES.contains(svc)) {
				status = 404; type = "text/plain"; out = "Not found";
			} else if (!"POST".equals(ex.getRequestMethod())) {
				type = "text/html; charset=utf-8"; out = "<html><body>" + svc + "</body></html>";
			} else if (svc.endsWith(".ashx")) {
				// a raw chunk of the upload named by the query's uploadId and begun in this session (its
				// Cookie); the answer is the result code, as ProcessChunk's
				String query = ex.getRequestURI().getRawQuery(), id = null;
				for (String kv : query == null ? new String[0] : query.split("&"))
					if (kv.startsWith("uploadId="))
						id = URLDecoder.decode(kv.substring(9), StandardCharsets.UTF_8);
				Upload u = open(id);
				type = "text/plain";
				if (u == null) {
					out = "1";
				} else if (!u.id.equals(sessions.get(sid))) {
					out = "2";
				} else {
					u.data.write(in); out = "0";
				}
			} else {
				try {
					out = soap(in, ex.getRequestHeaders().getFirst("SOAPAction"), sid);
				} catch (Exception e) {
					status = 500;
					out = envelope("<soap:Fault><faultcode>soap:" + (e instanceof IllegalArgumentException ? "Client" : "Server")
						+ "</faultcode><faultstring>" + esc(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>");
				}
			}
		}
		byte[] b = out.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/** The known session named in a Cookie request header. */
	static String session(Headers h) {
		if (h.get("Cookie") != null)
			for (String v : h.get("Cookie")) {
				Matcher m = SESSION.matcher(v);
				while (m.find())
					if (sessions.containsKey(m.group(1)))
						return m.group(1);
			}
		return null;
	}

	static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
			+ body + "</soap:Body></soap:Envelope>";
	}

	/** Answers a call in the namespace it came in: Response/Result, the Result holding what call() gives. */
	static String soap(byte[] in, String action, String sid) throws Exception {
		Element body = child(parse(in), "Body");
		List<Element> calls = body == null ? null : children(body, null);
		if (calls == null || calls.isEmpty())
			throw new IllegalArgumentException("No SOAP body");
		Element c = calls.get(0);
		String m = local(c), ns = c.getNamespaceURI();
		if (ns == null) {
			String a = action == null ? "" : action.replace("\"", "");
			ns = a.endsWith(m) ? a.substring(0, a.length() - m.length()) : "";
		}
		String result = call(m, c, sid);
		return envelope("<" + m + "Response xmlns=\"" + esc(ns) + "\">"
			+ (result == null ? "" : "<" + m + "Result>" + result + "</" + m + "Result>") + "</" + m + "Response>");
	}

	static String call(String m, Element c, String sid) throws Exception {
		int type = m.contains("Car") ? CAR : m.contains("Driver") ? DRIVER : CUSTOMER;
		switch (m) {
		case "RegisterUser": {
			String email = p(c, "email"), pwd = p(c, "pwd");
			if (empty(email) || empty(pwd))
				return "-2";
			if (accounts.containsKey(email.toLowerCase()))
				return "-1";
			return String.valueOf(add(email, pwd, p(c, "firstName"), p(c, "lastName"), p(c, "company"), p(c, "lang")).id);
		}
		case "TestCredentials": {
			Account a = auth(p(c, "email"), p(c, "key"));
			return String.valueOf(a == null ? -1 : a.id);
		}
		case "TestCredentialsWithParams": {
			Account a = auth(p(c, "email"), p(c, "key"));
			int id = a == null ? -1 : num(p(c, "version"), 0) < minVersion ? -4 : a.id;
			return el("usrId", "" + id) + el("maxCars", "" + (id > 0 ? a.maxCars : 2)) + el("noAds", "" + (id > 0 && a.noAds));
		}
		case "SendPosition": {
			Account a = need(c);
			Position pos = new Position(p(c, "driverEmail"), p(c, "sign"), Double.parseDouble(p(c, "latY")),
				Double.parseDouble(p(c, "longX")), Double.parseDouble(p(c, "altZ")), Boolean.parseBoolean(p(c, "updateOnly")));
			if (pos.updateOnly && !a.positions.isEmpty())
				a.positions.set(a.positions.size() - 1, pos);
			else
				a.positions.add(pos);
			return null;
		}
		case "GetCars": case "GetDrivers": case "GetCustomers": {
			long since = date(p(c, "lastSync"), Long.MIN_VALUE);
			StringBuilder sb = new StringBuilder();
			for (Rec r : need(c).recs(type).values())
				if (r.lastUpdate >= since)
					sb.append(r.xml(type));
			return sb.toString();
		}
		case "SendCars": case "SendDrivers": case "SendCustomers":
			return String.valueOf(receive(need(c), type, child(c, LIST[type])));
		case "GetCarUids": case "GetDriverUids": case "GetCustomerUids": {
			Account a = need(c);
			StringBuilder sb = new StringBuilder();
			for (Element e : children(child(c, KEYS[type]), null)) {
				Rec r = a.byKey(type, text(e));
				if (r != null)
					sb.append("<Pair>" + el("key", text(e)) + el("value", r.uid) + "</Pair>");
			}
			return sb.toString();
		}
		case "GetDeletedItemUids": {
			Account a = need(c);
			long since = date(p(c, "lastSync"), Long.MIN_VALUE);
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Long> d : a.deleted(num(p(c, "type"), 0)).entrySet())
				if (d.getValue() >= since)
					sb.append(el("string", d.getKey()));
			return sb.toString();
		}
		case "BeginUpload": {
			Account a = auth(p(c, "login"), p(c, "key"));
			if (a == null)
				return el("result", "2");
			Upload u = new Upload(UUID.randomUUID().toString(), a.email, p(c, "fileName"));
			uploads.put(u.id, u);
			sessions.put(sid, u.id);
			return el("result", "0") + el("uploadId", u.id);
		}
		case "ProcessChunk": {
			Upload u = open(p(c, "uploadId"));
			if (u == null)
				return "1";
			u.data.write(Base64.getMimeDecoder().decode(p(c, "chunk")));
			return "0";
		}
		case "FinishUpload": {
			Upload u = open(p(c, "uploadId"));
			return String.valueOf(u == null ? 1 : (u.result = finish(u)));
		}
		case "CancelUpload": {
			Upload u = open(p(c, "uploadId"));
			if (u != null)
				u.cancelled = true;
			return null;
		}
		case "BuyCar": {
			Account a = auth(p(c, "login"), p(c, "key"));
			String order = empty(p(c, "orderId")) ? p(c, "purchaseToken") : p(c, "orderId");
			if (a == null)
				return "-1";
			if (empty(order))
				return "-2";
			if (a.orders.add(order))
				a.maxCars++;
			return String.valueOf(a.maxCars);
		}
		default:
			throw new IllegalArgumentException("Unknown method " + m);
		}
	}

	/**
	 * Stores the records a client sends: new ones, and known ones unless the service holds a newer
	 * change. A record without uid takes that of the account's record with its key, else a new one.
	 * Refused (false) when the account's cars would exceed its limit.
	 */
	static boolean receive(Account a, int type, Element list) {
		Map<String, Rec> recs = a.recs(type);
		Map<String, Element> in = new LinkedHashMap<String, Element>();
		for (Element e : children(list, null)) {
			String uid = p(e, "uid");
			if (empty(uid)) {
				Rec k = a.byKey(type, p(e, FIELDS[type][0]));
				uid = k != null ? k.uid : newUid();
			}
			in.put(uid, e);
		}
		Set<String> all = new LinkedHashSet<String>(recs.keySet());
		all.addAll(in.keySet());
		if (type == CAR && all.size() > a.maxCars)
			return false;
		for (Map.Entry<String, Element> e : in.entrySet()) {
			Rec old = recs.get(e.getKey()), r = new Rec(e.getKey(), date(p(e.getValue(), "lastUpdate"), System.currentTimeMillis()));
			if (old != null && old.lastUpdate > r.lastUpdate)
				continue;
			for (String f : FIELDS[type])
				if (p(e.getValue(), f) != null)
					r.fields.put(f, p(e.getValue(), f));
			recs.put(r.uid, r);
			a.deleted(type).remove(r.uid);	// sent again (still used by a track there): alive again
		}
		return true;
	}

	/** 0 for a gzip'd XML document of tracks with a valid header, else the code the client maps to a message. */
	static int finish(Upload u) {
		byte[] raw;
		Element root;
		try {
			raw = new GZIPInputStream(new ByteArrayInputStream(u.data.toByteArray())).readAllBytes();
		} catch (IOException e) {
			return 3;	// transfer error
		}
		try {
			root = parse(raw);
		} catch (Exception e) {
			return 4;	// import error
		}
		Element h = child(root, "header");
		List<Element> tracks = children(root, "track");
		if (!"tracks".equals(local(root)) || h == null || tracks.isEmpty())
			return 4;
		// the check as DatabaseHelper.getExportCheck makes it: seeded with the device id and the timestamp,
		// folded over the track uids
		String check = md5("EMIS Tracker " + h.getAttribute("imei") + " " + h.getAttribute("timestamp"));
		for (Element t : tracks) {
			Element ps = child(t, "positions");
			if (empty(t.getAttribute("uid")) || ps == null || children(ps, "position").isEmpty())
				return 4;
			check = md5(check + t.getAttribute("uid"));
		}
		if (!h.getAttribute("email").equalsIgnoreCase(u.login) || !check.equals(h.getAttribute("check")))
			return 2;	// unauthorized
		u.xml = new String(raw, StandardCharsets.UTF_8);
		return 0;
	}

	static Upload open(String id) {
		Upload u = id == null ? null : uploads.get(id);
		return u == null || u.result >= 0 || u.cancelled ? null : u;
	}

	static Account add(String email, String pwdHash, String firstName, String lastName, String company, String lang) {
		Account a = new Account(nextId++, email, pwdHash, firstName, lastName, company, lang);
		accounts.put(email.toLowerCase(), a);
		return a;
	}

	/** The account whose key, made as GlobalUtils.getWSKey makes it from the e-mail sent and the kept hash, is the one sent. */
	static Account auth(String email, String key) {
		Account a = email == null ? null : accounts.get(email.toLowerCase());
		return a != null && key != null && key.equals(wsKey(email, a.pwdHash)) ? a : null;
	}

	static Account need(Element c) {
		Account a = auth(p(c, "login"), p(c, "key"));
		if (a == null)
			throw new SecurityException("Unauthorized");
		return a;
	}

	/** GlobalUtils.getWSKey: SHA-1 of the SHA-1 of the e-mail interleaved with the password hash. */
	public static String wsKey(String email, String pwdHash) {
		String mail = sha1(email);
		StringBuilder key = new StringBuilder(80);
		for (int i = 0; i < mail.length() || i < pwdHash.length(); ++i) {
			if (i < mail.length()) key.append(mail.charAt(i));
			if (i < pwdHash.length()) key.append(pwdHash.charAt(i));
		}
		return sha1(key.toString());
	}

	/** Lower-case hex, as GlobalUtils.getSHAHashString (the app's password hash). */
	public static String sha1(String s) { return hash("SHA1", s, 40); }
	static String md5(String s) { return hash("MD5", s, 32); }

	static String hash(String alg, String s, int len) {
		try {
			String h = new BigInteger(1, MessageDigest.getInstance(alg).digest(s.getBytes())).toString(16);
			while (h.length() < len) h = "0" + h;
			return h;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String newUid() { return UUID.randomUUID().toString().replace("-", ""); }

	static String format(long t) { return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(t); }

	static long date(String s, long def) {
		try {
			return empty(s) ? def : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(s.trim()).getTime();
		} catch (Exception e) {
			return def;
		}
	}

	static int num(String s, int def) {
		try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
	}

	static boolean empty(String s) { return s == null || s.length() == 0; }

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String el(String name, String value) { return value == null ? "" : "<" + name + ">" + esc(value) + "</" + name + ">"; }

	static Element parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
	}

	static String local(Node n) { return n.getLocalName() != null ? n.getLocalName() : n.getNodeName().replaceFirst(".*:", ""); }

	/** The child elements named so (any namespace), or all with name null. */
	static List<Element> children(Element e, String name) {
		List<Element> l = new ArrayList<Element>();
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name == null || name.equals(local(n))))
				l.add((Element) n);
		return l;
	}

	static Element child(Element e, String name) {
		List<Element> l = children(e, name);
		return l.isEmpty() ? null : l.get(0);
	}

	static String text(Element e) {
		return e == null || "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil")) ? null : e.getTextContent();
	}

	/** A request property by its local name. */
	static String p(Element c, String name) { return text(child(c, name)); }

	// ---- for the tests: what the service holds, and what its portal does ----

	public static void setMinVersion(int version) {
		synchronized (lock) { minVersion = version; }
	}

	public static Account account(String email) {
		synchronized (lock) { return accounts.get(email.toLowerCase()); }
	}

	public static List<Account> accounts() {
		synchronized (lock) { return new ArrayList<Account>(accounts.values()); }
	}

	/** An account as registration makes it; pwdHash as the app hashes a password (sha1). */
	public static Account addAccount(String email, String pwdHash) {
		synchronized (lock) { return add(email, pwdHash, null, null, null, null); }
	}

	/** The account's cars, drivers or customers. */
	public static List<Rec> records(String email, int type) {
		synchronized (lock) { return new ArrayList<Rec>(account(email).recs(type).values()); }
	}

	/** The record with that key (sign, e-mail, company), or null. */
	public static Rec record(String email, int type, String key) {
		synchronized (lock) { return account(email).byKey(type, key); }
	}

	/**
	 * Adds (uid null or new) or changes a record as the portal does, stamped now (System.currentTimeMillis,
	 * the clock the app's code sees too); fields as name, value pairs. Gives its uid.
	 */
	public static String putRecord(String email, int type, String uid, String... fields) {
		synchronized (lock) {
			Rec old = uid == null ? null : account(email).recs(type).get(uid), r = new Rec(uid == null ? newUid() : uid, System.currentTimeMillis());
			if (old != null) {
				r.fields.putAll(old.fields);
				r.lastUpdate = Math.max(r.lastUpdate, old.lastUpdate + 1);	// a change is newer than what it changes
			}
			for (int i = 0; i + 1 < fields.length; i += 2)
				r.fields.put(fields[i], fields[i + 1]);
			account(email).recs(type).put(r.uid, r);
			account(email).deleted(type).remove(r.uid);
			return r.uid;
		}
	}

	/** Deletes a record as the portal does; GetDeletedItemUids reports it from then on. */
	public static boolean deleteRecord(String email, int type, String uid) {
		synchronized (lock) {
			if (account(email).recs(type).remove(uid) == null)
				return false;
			account(email).deleted(type).put(uid, System.currentTimeMillis());
			return true;
		}
	}

	public static Position lastPosition(String email) {
		synchronized (lock) {
			List<Position> l = account(email).positions;
			return l.isEmpty() ? null : l.get(l.size() - 1);
		}
	}

	public static List<Upload> uploads() {
		synchronized (lock) { return new ArrayList<Upload>(uploads.values()); }
	}

	/** The XML documents of the uploads finished with 0, in order. */
	public static List<String> finishedUploads() {
		synchronized (lock) {
			List<String> l = new ArrayList<String>();
			for (Upload u : uploads.values())
				if (u.result == 0)
					l.add(u.xml);
			return l;
		}
	}
}
