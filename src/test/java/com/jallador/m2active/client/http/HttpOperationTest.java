/*
 * Runs one JDK HttpServer on a free localhost port for the whole class; its handler picks a reply
 * by path (JSON, XML, Basic auth, an OAuth check, an unknown MIME type, a 20000-byte download, a
 * PNG, a slow reply) and otherwise echoes the method, Content-Type, body and raw query joined by
 * "|". Before each test the script program restarts with BASE set and a run(op) helper that clears
 * R, installs a resultHandler copying status, httpStatusCode and receivedData into R, and calls
 * execute. result(field) polls until R is set and then reads one field, so an operation must be
 * started through run before result is called. checkOAuth rebuilds the OAuth 1.0 base string on
 * the server side and compares HMAC-SHA1 signatures.
 */
package com.jallador.m2active.client.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jallador.m2active.client.TestProgram;
import com.jallador.m2active.client.controls.ImageManager;
import com.jallador.m2active.client.util.ColorUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Script HTTP operations against a local server: requests, bodies, parsing, auth, OAuth, cancel. */
@RunWith(RobolectricTestRunner.class)
public class HttpOperationTest {

	static HttpServer server;
	static String base;
	static byte[] png;

	@BeforeClass
	public static void startServer() throws Exception {
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		// A 3x2 RGB image encoded as PNG with ImageIO, whose bytes are served at /img.png.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(3, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", image);
		png = image.toByteArray();
		// Port 0 lets the system choose a free port, which is read back into base once the server
		// has started.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				String path = x.getRequestURI().getPath(), query = x.getRequestURI().getRawQuery();
				String type = "text/plain", body;
				int code = 200;
				if (path.equals("/json")) {
					type = "application/json";
					body = "{\"a\":1,\"s\":\"t\",\"list\":[1,2,{\"x\":\"y\"}]}";
				} else if (path.equals("/xml")) {
					type = "text/xml";
					body = "<root id=\"7\"><item>one</item><item>two</item><name lang=\"en\">N</name></root>";
				} else if (path.equals("/auth")) {
					String auth = x.getRequestHeaders().getFirst("Authorization");
					// Only the Basic header for user u with password p is accepted.
					boolean ok = ("Basic " + android.util.Base64.encodeToString("u:p".getBytes(), android.util.Base64.NO_WRAP)).equals(auth);
					// On refusal the challenge names the realm r, which is the value the script's
					// handler receives as realm.
					if (!ok) x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"r\"");
					code = ok ? 200 : 401;
					body = ok ? "welcome" : "no";
				} else if (path.equals("/oauth")) {
					// The signing key cs&ts is the consumer secret and the token secret joined by
					// &, as OAuth 1.0 HMAC-SHA1 requires.
					body = checkOAuth(x.getRequestHeaders().getFirst("Authorization"), query, base + "/oauth", "cs&ts");
				} else if (path.equals("/odd")) {
					type = "application/x-odd";
					body = "{\"k\":\"v\"}";
				} else if (path.startsWith("/download")) {
					type = "application/octet-stream";
					// 20000 'd' characters, which UTF-8 encodes as 20000 bytes.
					body = new String(new char[20000]).replace('\0', 'd');
				} else if (path.equals("/img.png")) {
					type = "image/png";
					// A null body selects the PNG bytes below instead of text.
					body = null;
				} else if (path.equals("/slow")) {
					// The 1500 ms sleep is longer than the 300 ms timeout test and leaves time to
					// cancel an operation in flight.
					try { Thread.sleep(1500); } catch (InterruptedException e) { }
					body = "late";
				} else {
					// A missing header or query is printed as "null", so a plain GET with a query
					// echoes "GET|null||a=b%20c".
					body = x.getRequestMethod() + "|" + x.getRequestHeaders().getFirst("Content-Type") + "|" + read(x.getRequestBody())
							+ "|" + query;
				}
				byte[] bytes = body == null ? png : body.getBytes("UTF-8");
				x.getResponseHeaders().add("Content-Type", type);
				// Sends a fixed Content-Length taken from the bytes, so the client reads a body of
				// known size.
				x.sendResponseHeaders(code, bytes.length);
				x.getResponseBody().write(bytes);
				x.close();
			}
		});
		// A cached pool lets the slow handler sleep without holding up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@Before
	public void startProgram() {
		TestProgram.start();
		TestProgram.eval("BASE = '" + base + "' return true");
		// R is cleared before execute, so result() waits for this operation and never reads a
		// previous one.
		TestProgram.eval("function run(op) R = nil; op.resultHandler = function() "
				+ "R = {status = op.status, code = op.httpStatusCode, data = op.receivedData} end; op:execute() return op end return true");
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// The loop stops when read returns 0 or -1.
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		return out.toString("UTF-8");
	}

	/** The server side of OAuth 1.0: rebuild the base string from the request and check the signature. */
	static String checkOAuth(String header, String query, String url, String key) {
		try {
			List<String> pairs = new ArrayList<String>();
			String signature = null;
			// substring(6) removes the "OAuth " prefix. Each part has the form name="value", and
			// the value lies between name.length()+2 and the closing quote.
			for (String part : header.substring(6).split(", ")) {
				String name = part.substring(0, part.indexOf('='));
				String value = URLDecoder.decode(part.substring(name.length() + 2, part.length() - 1), "UTF-8");
				// The signature is kept aside, and every other parameter is percent-encoded again
				// for the base string.
				if (name.equals("oauth_signature")) signature = value;
				else pairs.add(ColorUtil.percentEncode(name, true) + "=" + ColorUtil.percentEncode(value, true));
			}
			// The raw query is already encoded, and + is rewritten as %20, so q=a+b becomes
			// q=a%20b before sorting.
			if (query != null) for (String q : query.split("&")) pairs.add(q.replace("+", "%20"));
			// The pairs are sorted as encoded name=value strings. The order only matters across
			// distinct names, and these are all different here.
			Collections.sort(pairs);
			StringBuilder data = new StringBuilder();
			for (String p : pairs) data.append(data.length() > 0 ? "&" : "").append(p);
			// Builds "GET&" plus the encoded URL plus the encoded parameter string. The parameters
			// are therefore encoded twice, for example = becomes %3D.
			String baseString = "GET&" + ColorUtil.percentEncode(url, true) + "&" + ColorUtil.percentEncode(data.toString(), true);
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA1"));
			String expected = android.util.Base64.encodeToString(mac.doFinal(baseString.getBytes()), android.util.Base64.NO_WRAP);
			// A mismatch returns the server's base string, so a failing assertion shows what was
			// signed on this side.
			return expected.equals(signature) ? "valid" : "invalid " + baseString;
		} catch (Exception e) {
			return "error " + e;
		}
	}

	static Object result(String field) {
		// Waits up to eight seconds and fails with "no result" if R is never set.
		assertTrue("no result", TestProgram.waitFor("return R ~= nil", 8000));
		return TestProgram.eval("return R." + field);
	}

	@Test
	public void getTextWithParameters() {
		TestProgram.eval("op = HttpGetOperation.new(BASE..'/text') op:addParameter('a', 'b c') run(op) return true");
		// The space in b c is sent as %20 in the query, and the empty body leaves nothing between
		// the two bars.
		assertEquals("GET|null||a=b%20c", result("data"));
		// Numbers come back from script as Double, so the code is 200.0.
		assertEquals(200.0, result("code"));
		assertEquals(0.0, result("status"));
	}

	@Test
	public void parsesJsonAndXmlIntoTables() {
		TestProgram.eval("run(HttpGetOperation.new(BASE..'/json')) return true");
		// JSON numbers arrive as Double (1.0), and list[3] is the third element because script
		// tables count from 1.
		assertEquals("1.0 t y", String.valueOf(result("data.a")) + " " + result("data.s") + " " + result("data.list[3].x"));
		TestProgram.eval("run(HttpGetOperation.new(BASE..'/xml')) return true");
		// An attribute becomes a plain field, element text becomes xmlelementvalue, and the
		// repeated item elements become an indexed list.
		assertEquals("7 two N en", result("data.root.id") + " " + result("data.root.item[2].xmlelementvalue") + " "
				+ result("data.root.name.xmlelementvalue") + " " + result("data.root.name.lang"));
	}

	@Test
	public void postsJsonXmlTextAndFormBodies() throws Exception {
		TestProgram.eval("op = HttpPostOperation.new(BASE..'/echo') op.bodyType = 0 op.body = {a = 'b', n = {1, 2}} run(op) return true");
		// The echo splits into method, Content-Type, body and query.
		String[] echo = ((String) result("data")).split("\\|");
		assertEquals("POST application/json; charset=UTF-8", echo[0] + " " + echo[1]);
		JSONObject json = new JSONObject(echo[2]);
		assertEquals("b 2", json.getString("a") + " " + json.getJSONArray("n").getInt(1));

		TestProgram.eval("op = HttpPostOperation.new(BASE..'/echo') op.bodyType = 2 "
				+ "op.body = {root = {id = '7', item = {{xmlelementvalue = 'one'}, {xmlelementvalue = 'two'}}}} run(op) return true");
		// contains is used instead of equality, so text around the root element, such as a
		// declaration, does not matter.
		assertTrue((String) result("data"), ((String) result("data")).contains("<root id=\"7\"><item>one</item><item>two</item></root>"));

		TestProgram.eval("op = HttpPutOperation.new(BASE..'/echo') op.bodyType = 1 op.body = 'plain' run(op) return true");
		assertEquals("PUT|text/plain; charset=UTF-8|plain|null", result("data"));

		TestProgram.eval("op = HttpPostOperation.new(BASE..'/echo') op.bodyType = 3 op:addFormParameter('a', 'b c') run(op) return true");
		// Form encoding turns the space into +, unlike the %20 used in the GET query above.
		assertEquals("POST|application/x-www-form-urlencoded; charset=UTF-8|a=b+c|null", result("data"));
	}

	@Test
	public void deleteAndCancel() {
		TestProgram.eval("run(HttpDeleteOperation.new(BASE..'/echo')) return true");
		assertEquals("DELETE|null||null", result("data"));
		// cancel runs right after execute, while the server is still sleeping.
		TestProgram.eval("op = run(HttpGetOperation.new(BASE..'/slow')) op:cancel() return true");
		TestProgram.idle(2000); // the late response must not complete the operation again
		// The status is still CANCELLED after the late reply arrived, so that reply did not
		// replace it.
		assertEquals(HttpOperation.CANCELLED + 0.0, result("status"));
	}

	@Test
	public void authChallengeAnsweredCancelledOrGlobal() {
		TestProgram.eval("op = HttpGetOperation.new(BASE..'/auth') "
				+ "op.authenticationHandler = function(realm, host) REALM = realm op:setCredentials('u', 'p') end run(op) return true");
		// A single challenge round gives the welcome and 200, and REALM holds the realm from the
		// server's header.
		assertEquals("welcome 200.0 r", result("data") + " " + result("code") + " " + TestProgram.eval("return REALM"));

		TestProgram.eval("op = HttpGetOperation.new(BASE..'/auth') "
				+ "op.authenticationHandler = function() op:cancelAuthentication() end run(op) return true");
		assertEquals(HttpOperation.AUTHENTICATION_CANCELLED + 0.0, result("status"));
		// After a cancelled challenge the 401 from the server remains in httpStatusCode.
		assertEquals(401.0, result("code"));

		// Without a handler of its own the operation asks the global HttpClient.authenticationHandler.
		TestProgram.eval("HttpClient.authenticationHandler = function() HttpClient.setCredentials('u', 'p') end "
				+ "run(HttpGetOperation.new(BASE..'/auth')) return true");
		assertEquals("welcome", result("data"));
	}

	@Test
	public void oauthSignatureMatchesTheServersBaseString() {
		TestProgram.eval("op = HttpGetOperation.new(BASE..'/oauth') op:addParameter('q', 'a b') "
				+ "op:setOauthConsumerKeyAndSecret('ck', 'cs') op:setOauthTokenKeyAndSecret('tk', 'ts') run(op) return true");
		assertEquals("valid", result("data"));
	}

	@Test
	public void oauthBaseStringDropsDefaultPort() {
		// The URL names port 80 explicitly, while the server side checks against the URL without a
		// port. The key is cs& because no token secret is set.
		HttpGetOperation op = new HttpGetOperation("http://example.com:80/x");
		op.consumerKey = "ck";
		op.consumerSecret = "cs";
		// addOAuthHeader is called directly with no request sent, and the header is checked by
		// reading it back.
		op.addOAuthHeader();
		assertEquals("valid", checkOAuth(op.getHeader("Authorization"), null, "http://example.com/x", "cs&"));
	}

	@Test
	public void jsonOfTableAndUrlencode() throws Exception {
		// getJSON serialises nested tables, and a list becomes a JSON array, so n[1] is 2.
		JSONObject json = new JSONObject((String) TestProgram.eval("return HttpClient.getJSON({a = 'b', n = {1, 2, {c = true}}})"));
		assertEquals("b 2 true", json.getString("a") + " " + json.getJSONArray("n").getInt(1) + " "
				+ json.getJSONArray("n").getJSONObject(2).getBoolean("c"));
		// urlencode writes a space as + and & as %26.
		assertEquals("a+b%26c", TestProgram.eval("return HttpClient.urlencode('a b&c')"));
	}

	@Test
	public void multipartUploadsFileAndMediaWithProgress() throws Exception {
		// Both files go into the client's cache directory through write() below.
		File txt = write("up.txt", "file body"), jpg = write("up.jpg", "jpeg bytes");
		TestProgram.eval("P = {} op = HttpPostOperation.new(BASE..'/echo') op.bodyType = HttpOperation.BODY_MULTIPART_FORM_DATA "
				+ "op:addFormParameter('a', 'b') op:addFileUpload('f', File.new('" + txt + "', 'text/plain')) "
				+ "op:addMediaUpload('m', Media.newWithFile(File.new('" + jpg + "', 'image/jpeg'))) "
				+ "op.uploadProgressUpdate = function(p) P[#P + 1] = p end run(op) return true");
		String echo = (String) result("data");
		// The media part is named after its form field m, while the file part keeps its file name
		// up.txt.
		assertTrue(echo, echo.startsWith("POST|multipart/form-data; boundary=") && echo.contains("name=\"a\"")
				&& echo.contains("name=\"f\"; filename=\"up.txt\"\r\nContent-Type: text/plain") && echo.contains("file body")
				&& echo.contains("name=\"m\"; filename=\"m\"\r\nContent-Type: image/jpeg") && echo.contains("jpeg bytes"));
		// Each upload part reports 0 first and 1 last.
		assertEquals("2 0 1", TestProgram.eval("local z = 0 for _, p in ipairs(P) do if p == 0 then z = z + 1 end end "
				+ "return z .. ' ' .. P[1] .. ' ' .. P[#P]"));
	}

	static File write(String name, String text) throws Exception {
		// start() is called here for the context it returns.
		File f = new File(TestProgram.start().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	@Test
	public void downloadFileWithProgressIntoFilesDir() {
		TestProgram.eval("P = {} op = HttpGetOperation.new(BASE..'/download/big.bin') op.downloadFile = true "
				+ "op.downloadProgressUpdate = function(p) P[#P + 1] = p end run(op) return true");
		// With downloadFile set, receivedData is a table describing the saved file rather than its
		// content.
		assertEquals("20000.0 application/octet-stream", result("data.size") + " " + result("data.mimeType"));
		// The file is named after the last path segment and is saved in the files directory.
		assertEquals(20000, new File(TestProgram.start().getFilesDir(), "big.bin").length());
		// More than three progress reports are required, starting at 0 and ending at 1.
		assertEquals(Boolean.TRUE, TestProgram.eval("return #P > 3 and P[1] == 0 and P[#P] == 1"));
	}

	@Test
	public void timeoutEndsInNetworkError() {
		// A 300 ms timeout against the 1500 ms reply must end in NETWORK_ERROR.
		TestProgram.eval("op = HttpGetOperation.new(BASE..'/slow') op.timeout = 300 run(op) return true");
		assertEquals(HttpOperation.NETWORK_ERROR + 0.0, result("status"));
	}

	@Test
	public void contentTypeMappingParsesUnknownMime() {
		// Mapping the unknown type to JSON makes the body parse into a table.
		TestProgram.eval("HttpOperation.setContentTypeMapping('application/x-odd', HttpOperation.BODY_APPLICATION_JSON) "
				+ "run(HttpGetOperation.new(BASE..'/odd')) return true");
		assertEquals("v", result("data.k"));
		// Mapping the type to plain text returns the raw string instead.
		TestProgram.eval("HttpOperation.setContentTypeMapping('application/x-odd', HttpOperation.BODY_TEXT_PLAIN) "
				+ "run(HttpGetOperation.new(BASE..'/odd')) return true");
		assertEquals("{\"k\":\"v\"}", result("data"));
		// Calling the mapping without a body type leaves the type unknown again, and the operation
		// reports INVALID_DATA_RECEIVED.
		TestProgram.eval("HttpOperation.setContentTypeMapping('application/x-odd') run(HttpGetOperation.new(BASE..'/odd')) return true");
		assertEquals(HttpOperation.INVALID_DATA_RECEIVED + 0.0, result("status"));
	}

	@Test
	public void serverNameFromConfigIsTheBaseUrl() {
		TestProgram.eval("Config.httpServers.api = BASE .. '/' return true");
		// Only constructing HttpClient makes the new api entry visible to operations.
		new HttpClient(); // reads Config.httpServers, as registration does
		// The second argument names the configured server, and 'echo' is resolved against its base
		// URL.
		TestProgram.eval("run(HttpGetOperation.new('echo', 'api')) return true");
		assertEquals("GET|null||null", result("data"));
	}

	@Test
	public void imageResponseGoesToImageManager() {
		String key = base.substring(7) + "/img.png";
		TestProgram.eval("L = {} ImageManager.loadImage(nil, '" + key + "', nil, { imageLoaded = function(self, ref) L.ref = ref end }) "
				+ "run(HttpGetOperation.new(BASE..'/img.png')) return true");
		assertEquals(key, result("data"));
		assertEquals(key, TestProgram.eval("return L.ref"));
		com.jallador.m2active.client.platform.Bitmap2 bitmap = ImageManager.getInstance().getBitmap(key);
		// Only the ratio is checked: 3 by 2 gives 1.5, whatever unit the bitmap uses.
		assertEquals(1.5, bitmap.getWidth() / bitmap.getHeight(), 1e-9); // the 3 x 2 image
	}

	@Test
	public void oddResponsesAndUnbuildableBodiesStillComplete() {
		final int[] hits = new int[1];
		// The context is added to the running server, and hits counts every request it receives.
		server.createContext("/oddity/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				hits[0]++;
				boolean xml = x.getRequestURI().getPath().endsWith(".xml");
				// The XML reply is malformed because the a element is never closed.
				byte[] bytes = (xml ? "<root><a></root>" : "body").getBytes("UTF-8");
				if (xml) x.getResponseHeaders().add("Content-Type", "text/xml");
				x.sendResponseHeaders(200, bytes.length);
				x.getResponseBody().write(bytes);
				x.close();
			}
		});
		// Without a Content-Type the body is unreadable data, but a download keeps it.
		TestProgram.eval("run(HttpGetOperation.new(BASE..'/oddity/none')) return true");
		assertEquals(HttpOperation.INVALID_DATA_RECEIVED + 0.0, result("status"));
		TestProgram.eval("op = HttpGetOperation.new(BASE..'/oddity/a.bin') op.downloadFile = true run(op) return true");
		// The file download keeps the 4 bytes of "body" and completes with status 0.
		assertEquals("0.0 4.0", result("status") + " " + result("data.size"));
		// Downloaded again, the short name makes no temp file: an error, not a wait without end.
		TestProgram.eval("op = HttpGetOperation.new(BASE..'/oddity/a.bin') op.downloadFile = true run(op) return true");
		assertEquals(HttpOperation.UNKNOWN_ERROR + 0.0, result("status"));
		TestProgram.eval("run(HttpGetOperation.new(BASE..'/oddity/bad.xml')) return true");
		assertEquals(HttpOperation.INVALID_DATA_RECEIVED + 0.0, result("status"));
		// An XML body with a value outside any element fails and is not sent.
		int sent = hits[0];
		TestProgram.eval("op = HttpPostOperation.new(BASE..'/oddity/post') op.bodyType = 2 op.body = {id = '7'} run(op) return true");
		assertEquals(HttpOperation.UNKNOWN_ERROR + 0.0, result("status"));
		// An unchanged hit count proves that the failed body was never sent.
		assertEquals(sent, hits[0]);
	}

	@Test
	public void unknownServerNameIsRefused() {
		// pcall turns each constructor's error for the unconfigured name into false instead of
		// stopping the script.
		assertEquals("false false false false", TestProgram.eval("local r = {} for _, c in ipairs({HttpGetOperation, HttpDeleteOperation, "
				+ "HttpPostOperation, HttpPutOperation}) do r[#r + 1] = tostring(pcall(c.new, 'echo', 'nosuch')) end return table.concat(r, ' ')"));
	}

	@Test
	public void cancelledChallengeGetsNoEarlierCredentials() {
		// N counts handler calls: the first call supplies credentials and every later one cancels.
		TestProgram.eval("N = 0 op = HttpGetOperation.new(BASE..'/auth') op.authenticationHandler = function() N = N + 1 "
				+ "if N == 1 then op:setCredentials('u', 'p') else op:cancelAuthentication() end end run(op) return true");
		assertEquals("welcome", result("data"));
		// run clears R and executes op again, so its second challenge reaches the handler with N
		// at 2.
		TestProgram.eval("run(op) return true"); // the same operation again: this challenge is cancelled
		assertEquals(HttpOperation.AUTHENTICATION_CANCELLED + 0.0, result("status"));
		// the server's last answer is the refusal, not a welcome to the earlier credentials
		assertEquals(Boolean.TRUE, TestProgram.eval("for _, h in ipairs(op.responseHeaders) do if h:lower():find('www-authenticate', 1, true) then return true end end return false"));
	}
}
