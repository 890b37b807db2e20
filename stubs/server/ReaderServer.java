// Stands in for every server the app talks to (its own backend, the novel site, the search-result
// pages, the channel API, the location API, rule updates, downloads, the SMS code service): one JDK HTTP server on port
// 80 and, with a keystore, an HTTPS server on port 443; it tells the sites apart by the Host
// header. The app reaches it through the JVM hosts file (stubs/server/hosts, -Djdk.net.hosts.file).
// Run: java -cp <classes>:<protobuf-java jar> server.ReaderServer [dataDir] [assetsDir]
//        [-Dserver.http=80] [-Dserver.https=443 -Dserver.keystore=<p12> -Dserver.storepass=<pw>]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReaderServer {
	private final Backend backend;
	private final Sites sites;

	public ReaderServer(Library lib, Path dataDir) {
		this.backend = new Backend(lib, dataDir);
		this.sites = new Sites(lib);
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			Req r = new Req(ex);
			if (r.host.equals(Library.BACKEND) || r.host.equals("reader.example") || r.host.equals("sms.service.example")) {
				backend.handle(r);
			} else {
				sites.handle(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			byte[] msg = ("server error: " + e).getBytes(StandardCharsets.UTF_8);
			try {
				ex.sendResponseHeaders(500, msg.length);
				ex.getResponseBody().write(msg);
			} catch (IOException ignored) {
				// the reply had already started
			}
		} finally {
			ex.close();
		}
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Path dataDir = Path.of(args.length > 0 ? args[0] : "stubs/server");
		RuleFiles.assets = Path.of(args.length > 1 ? args[1] : "src/main/assets");
		ReaderServer server = new ReaderServer(Library.load(dataDir.resolve("library.txt")), dataDir);

		// A connection whose exchange dies before its request is read (a TLS fault, say) is closed
		// after this many seconds instead of leaving the client waiting for its own timeout.
		if (System.getProperty("sun.net.httpserver.maxReqTime") == null) {
			System.setProperty("sun.net.httpserver.maxReqTime", "5");
		}
		int httpPort = Integer.getInteger("server.http", 80);
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 64);
		http.createContext("/", server::handle);
		http.setExecutor(Executors.newFixedThreadPool(8));
		http.start();
		System.out.println("http on " + httpPort);

		String keystore = System.getProperty("server.keystore");
		if (keystore != null) {
			char[] pw = System.getProperty("server.storepass", "changeit").toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keystore)) {
				ks.load(in, pw);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			int httpsPort = Integer.getInteger("server.https", 443);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", httpsPort), 64);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", server::handle);
			https.setExecutor(Executors.newFixedThreadPool(4));
			https.start();
			System.out.println("https on " + httpsPort);
		}
	}
}
