/*
 * Stand-in for SGuard's pattern server, which can't be had here. It answers the two calls that
 * the app makes, on this machine's loopback address:
 *   /vaild_check.php?insert=yes&url=<link>  records a link that SmsReceiver blocked, in lower case;
 *   /vaild_check_test.php?url=<message>     answers MELDELOR when the decoded message holds a
 *                                           recorded link, WOWHACKER otherwise (SmsCheck).
 * It serves HTTP and HTTPS, the latter with its own self-signed key (stubs/pattern-server.p12, for
 * checker.example and sms-check.example). stubs/hosts points those names at this machine.
 * Run it on its own with: java -cp target/test-classes patternserver.PatternServer  (ports 80, 443)
 */
package patternserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PatternServer {

	public static final String KEYSTORE = "stubs/pattern-server.p12";
	public static final char[] PASSWORD = "sguard-stub".toCharArray();

	private final Set<String> links = ConcurrentHashMap.newKeySet();
	private HttpServer http;
	private HttpsServer https;

	public static void main(String[] args) throws Exception {
		new PatternServer().start(80, 443);
		System.out.println("pattern server: http on 80, https on 443 of " + InetAddress.getLoopbackAddress());
	}

	public PatternServer start(int httpPort, int httpsPort) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(managers.getKeyManagers(), null, null);

		InetAddress loopback = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : new HttpServer[] {http, https}) {
			server.createContext("/vaild_check.php", this::insert);
			server.createContext("/vaild_check_test.php", this::check);
			server.start();
		}
		return this;
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** Whether a link has been reported through insert. */
	public boolean recorded(String link) {
		return links.contains(link.toLowerCase());
	}

	private void insert(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null && query.startsWith("insert=yes&")) {
			links.add(url(exchange).toLowerCase());
			answer(exchange, "OK");
		} else {
			answer(exchange, "NO");
		}
	}

	private void check(HttpExchange exchange) throws IOException {
		String message = url(exchange).toLowerCase();
		for (String link : links) {
			if (message.contains(link)) {
				answer(exchange, "MELDELOR");
				return;
			}
		}
		answer(exchange, "WOWHACKER");
	}

	/** The url parameter, the last of the query: the rest of it, decoded, so a link may hold & or ?. */
	private static String url(HttpExchange exchange) {
		String query = exchange.getRequestURI().getRawQuery();
		int at = query == null ? -1 : query.indexOf("url=");
		return at < 0 ? "" : URLDecoder.decode(query.substring(at + 4), StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
