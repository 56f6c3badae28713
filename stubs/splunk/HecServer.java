// Stand-in for the Splunk HTTP Event Collector, not here: HTTPS on loopback at the port of "splunk.url",
// self-signed. Keeps each JSON event with its token; refuses other bodies and requests without a token.
package splunk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HecServer {
	public static final BlockingQueue<String[]> events = new LinkedBlockingQueue<>();

	public static HttpsServer start() throws Exception {
		char[] pass = "hec-stand-in".toCharArray();
		File keys = File.createTempFile("hec", ".p12");
		keys.delete();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-keystore", keys.getPath(), "-storepass", new String(pass))
				.inheritIO().start().waitFor();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(keys, pass), pass);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		int port = URI.create(System.getProperty("splunk.url")).getPort();
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/services/collector", HecServer::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		int status = 200;
		String answer = "{\"text\":\"Success\",\"code\":0}";
		// Any token after "Splunk " is accepted, unlike real HEC, which rejects unknown tokens
		// with 403.
		if (auth == null || !auth.startsWith("Splunk ")) {
			status = 401;
			answer = "{\"text\":\"Token is required\",\"code\":2}";
		} else {
			try {
				// Any JSON object is kept, unlike real HEC, which refuses an object with no
				// "event" field.
				new JSONObject(body);
				events.add(new String[] {auth.substring(7), body});
			} catch (JSONException e) {
				status = 400;
				answer = "{\"text\":\"Invalid data format\",\"code\":6}";
			}
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}
}
