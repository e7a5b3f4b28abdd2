// A stand-in for the reporting service, which can't be had here: it serves only the streaming endpoint
// that the reference client calls, over HTTPS on localhost, and requires a client certificate that its
// trust store holds. Events come from a file of JSON lines, one event object a line, each with a
// "utcSeconds" field; the file is read at each request.
// Usage: java stubs/ReportingService.java PORT JURHASH EVENTS_FILE [STORES_DIR, default stores]
// (the stores are made by stubs/make-stores.sh; their password is changeit)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class ReportingService {

	private static final char[] PASSWORD = "changeit".toCharArray();

	private static final int PAGE_SIZE = 5;

	private static final Pattern UTC_SECONDS = Pattern.compile("\"utcSeconds\"\\s*:\\s*(-?\\d+)");

	private static final Pattern QUERY_NUMBER = Pattern.compile("(position|startFromUtcSeconds)=(-?\\d+)");

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String jurHash = args[1];
		Path events = Paths.get(args[2]);
		Path stores = Paths.get(args.length > 3 ? args[3] : "stores");

		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(load(stores.resolve("server.p12")), PASSWORD);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(load(stores.resolve("server-trust.p12")));
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters sslParameters = sslContext.getDefaultSSLParameters();
				sslParameters.setNeedClientAuth(true);
				params.setSSLParameters(sslParameters);
			}
		});
		server.createContext("/streaming/", exchange -> reply(exchange, port, jurHash, events));
		server.start();
		System.out.println("Reporting service stand-in on https://localhost:" + port + "/streaming/" + jurHash);
	}

	private static KeyStore load(Path file) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file.toFile())) {
			keyStore.load(in, PASSWORD);
		}
		return keyStore;
	}

	/**
	 * messages are the events from the position that the URL carries on (0 on a first URL) whose
	 * utcSeconds is at least startFromUtcSeconds, at most PAGE_SIZE of them; nextUrl carries the position
	 * after the last one sent, or the same position when none was.
	 */
	private static void reply(HttpExchange exchange, int port, String jurHash, Path events) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		long position = 0;
		Long startFromUtcSeconds = null;
		Matcher number = QUERY_NUMBER.matcher(query == null ? "" : query);
		while (number.find()) {
			long value = Long.parseLong(number.group(2));
			if (number.group(1).equals("position")) {
				position = value;
			} else {
				startFromUtcSeconds = value;
			}
		}
		List<String> messages = new ArrayList<>();
		long next = position;
		long statusCode = 0;
		if (!path.equals("/streaming/" + jurHash)) {
			statusCode = 1;
		} else if (Files.exists(events)) {
			List<String> lines = Files.readAllLines(events, StandardCharsets.UTF_8);
			for (int i = (int) position; i < lines.size() && messages.size() < PAGE_SIZE; i++) {
				Matcher utcSeconds = UTC_SECONDS.matcher(lines.get(i));
				if (!utcSeconds.find()) {
					continue;
				}
				if (startFromUtcSeconds == null || Long.parseLong(utcSeconds.group(1)) >= startFromUtcSeconds) {
					messages.add(lines.get(i).trim());
					next = i + 1;
				}
			}
		}
		String nextUrl = "https://localhost:" + port + path + "?position=" + next
				+ (startFromUtcSeconds == null ? "" : "&startFromUtcSeconds=" + startFromUtcSeconds);
		String body = "{\"messages\":[" + String.join(",", messages) + "],\"nextUrl\":\"" + nextUrl
				+ "\",\"status\":{\"statusCode\":" + statusCode + "}}";
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
