/*
 * Tests WSHttpClient's SOAP calls through HttpSessionTransportSE against a JDK HttpServer that
 * setUp starts on a free loopback port and tearDown stops. handle records each POST's Cookie
 * header and body in posts. It answers with a SOAP envelope around body, under status; the test
 * sets both before each call. The tests then inspect posts for how values were encoded and whether
 * the session cookie came back, and check how a fault answer surfaces.
 */
package sk.caldatec.wsutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import sk.caldatec.utils.DatabaseHelper;

/** WSHttpClient's SOAP calls through HttpSessionTransportSE against a small SOAP server of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class WSHttpClientTest {
	private HttpServer server;
	private String url;
	/** Per POST: the Cookie header (or null) and the body. */
	private final List<String[]> posts = new ArrayList<String[]>();
	/** What the next POSTs answer: status and soap:Body content. */
	private volatile int status = 200;
	/**
	 * status and body are volatile because the test thread writes them and handle reads them on
	 * the server's thread. body starts null, so each test sets it before its first POST.
	 */
	private volatile String body;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which is read back for url; a backlog of 0
		// takes the default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/svc.asmx", this::handle);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/svc.asmx";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		// The cookie is set only on a request that has none, so the first call gets SID=s42 and
		// the test can see whether later calls return it.
		if (cookie == null)
			ex.getResponseHeaders().add("Set-Cookie", "SID=s42; path=/");
		int code = 200;
		String out = "<html/>";
		// Only POSTs are recorded and get the SOAP answer; any other method gets 200 with <html/>.
		if ("POST".equals(ex.getRequestMethod())) {
			// The server's thread adds while the test thread later reads, so additions lock the
			// list.
			synchronized (posts) {
				posts.add(new String[] {cookie, in});
			}
			code = status;
			out = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
		}
		byte[] b = out.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		// The length is sent before the body, so it must be the byte count of the UTF-8 text, not
		// its char count.
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	private static double number(String xml, String name) {
		// The pattern demands xsi:type="xsd:double", so a value sent as a string fails the
		// assertion, whose message prints the whole request.
		Matcher m = Pattern.compile("<" + name + " xsi:type=\"xsd:double\">([^<]*)</" + name + ">").matcher(xml);
		assertTrue(name + " as xsd:double in " + xml, m.find());
		return Double.parseDouble(m.group(1));
	}

	@Test
	public void positionGoesAsNumbersAndTheSessionCookieComesBack() throws Exception {
		HttpSessionTransportSE transport = new HttpSessionTransportSE(url, 5000);
		Location loc = new Location("gps");
		loc.setLatitude(48.1486);
		loc.setLongitude(17.1077);
		loc.setAltitude(140.5);
		body = "<SendPositionResponse xmlns=\"http://soap-service.example/\"/>";
		WSHttpClient.sendPosition(transport, "a@b.example", "key", "d@b.example", "BA123XY", loc, false);
		body = "<TestCredentialsResponse xmlns=\"http://soap-service.example/\"><TestCredentialsResult>7</TestCredentialsResult></TestCredentialsResponse>";
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// The second call returns the TestCredentialsResult 7 and stores the login email in db.
		assertEquals(7, WSHttpClient.testCredentials(transport, "a@b.example", "hash", db));

		assertEquals(2, posts.size());
		String first = posts.get(0)[1];
		// The first request carries no cookie; the second must carry the one the server set in its
		// answer.
		assertNull(posts.get(0)[0]);
		// A delta of 0 demands the exact double, so no rounding may happen on the way.
		assertEquals(48.1486, number(first, "latY"), 0);
		assertEquals(17.1077, number(first, "longX"), 0);
		assertEquals(140.5, number(first, "altZ"), 0);
		assertTrue(posts.get(1)[0], posts.get(1)[0].contains("SID=s42"));
		assertEquals("a@b.example", db.getCurrLoginEmail());
		db.close();
	}

	@Test
	public void soapFaultIsThrown() {
		// A 500 with a soap:Fault body must come back as an IOException whose message is the
		// faultstring.
		status = 500;
		body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>Key refused</faultstring></soap:Fault>";
		IOException e = assertThrows(IOException.class, () -> WSHttpClient.testCredentials(new HttpSessionTransportSE(url, 5000),
			"a@b.example", "hash", new DatabaseHelper(RuntimeEnvironment.getApplication())));
		assertEquals("Key refused", e.getMessage());
	}
}
