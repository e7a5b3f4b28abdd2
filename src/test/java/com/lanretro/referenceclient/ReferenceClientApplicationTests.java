/*
 * Tests the reference client both as a whole application and through its two beans alone. One test
 * starts the full application against a loopback HTTPS server that demands a client certificate.
 * That server records each request's certificate subject and URI, and the test shuts the
 * application down through the Spring Boot admin MBean. The other tests build a bare context from
 * command-line-style settings and bind a MockRestServiceServer to the client's RestTemplate, so
 * each getMessage call consumes the next queued expectation in order. The next-URL file lives in a
 * per-test temporary folder, so tests can seed, read or delete it between calls.
 */
package com.lanretro.referenceclient;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.management.ObjectName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.apache.http.ssl.SSLContexts;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.boot.test.OutputCapture;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.SimpleCommandLinePropertySource;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.ResponseCreator;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class ReferenceClientApplicationTests {

	// Made by stubs/make-stores.sh (password changeit); the client certificate carries JUR_HASH.
	private static final String STORES = "src/test/resources/stores/";

	/**
	 * FIRST_URL puts this straight after /streaming/, which is where the tests expect it unless
	 * onBehalfOfAccountId names another account.
	 */
	private static final String JUR_HASH = "6a75726861736831";

	private static final String P12 = "--p12FilePath=" + STORES + "client.p12";

	private static final String PASSWORD = "--p12Password=changeit";

	private static final String BASE_URL = "https://localhost:8443";

	/**
	 * The tests expect this URL first when no next-URL file exists and no start offset is set; a
	 * saved file takes precedence over it.
	 */
	private static final String FIRST_URL = BASE_URL + "/streaming/" + JUR_HASH;

	@Rule
	public OutputCapture output = new OutputCapture();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * These are JVM-wide default trust-store properties, set once before any test so that HTTPS
	 * connections from this process can verify the test server's certificate.
	 */
	@BeforeClass
	public static void trustTheTestServer() {
		System.setProperty("javax.net.ssl.trustStore", STORES + "client-trust.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	@Test
	public void startsAndPollsTheReportingServiceOverMutualTls() throws Exception {
		// A server on loopback that requires a client certificate its trust store holds.
		SSLContext sslContext = SSLContexts.custom()
				.loadKeyMaterial(new File(STORES + "server.p12"), "changeit".toCharArray(), "changeit".toCharArray())
				.loadTrustMaterial(new File(STORES + "server-trust.p12"), "changeit".toCharArray()).build();
		// Port 0 lets the system pick a free port, which is read back to build baseUrl, and a
		// backlog of 0 takes the system default.
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters sslParameters = sslContext.getDefaultSSLParameters();
				// The handshake fails without a trusted client certificate, so every recorded
				// request shows that the client presented one.
				sslParameters.setNeedClientAuth(true);
				params.setSSLParameters(sslParameters);
			}
		});
		String baseUrl = "https://localhost:" + server.getAddress().getPort();
		// Handler threads append while the test thread polls the size and reads entries, so the
		// list must tolerate concurrent access.
		List<String> requests = new CopyOnWriteArrayList<>();
		server.createContext("/", exchange -> {
			// The first peer certificate is the client's own, and its subject DN is stored
			// together with the path and query.
			X509Certificate peer = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
			requests.add(peer.getSubjectX500Principal().getName() + " " + exchange.getRequestURI());
			// Only the first request gets an event, so the client should move to /streaming/next
			// once and stay there.
			byte[] body = reply(requests.size() == 1 ? "[{\"id\":1}]" : "[]", baseUrl + "/streaming/next", 0)
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// main returns while polling goes on, and startFromUtcSeconds=5 is expected as a query
			// parameter on the first request.
			ReferenceClientApplication.main(new String[] { P12, PASSWORD, "--baseUrl=" + baseUrl,
					"--startFromUtcSeconds=5", "--repeatIntervalMillis=500", "--nextUrlFilePath=" + nextUrlFile(),
					"--spring.application.admin.enabled=true" });
			// This waits at most 100 × 100 ms, or 10 s, for two requests, while the client polls
			// every 500 ms.
			for (int i = 0; i < 100 && requests.size() < 2; i++) {
				Thread.sleep(100);
			}
			// Enabling the admin setting registers this MBean, so the application stops before the
			// server does and before the assertions run.
			ManagementFactory.getPlatformMBeanServer().invoke(
					new ObjectName("org.springframework.boot:type=Admin,name=SpringApplication"), "shutdown", null, null);
		} finally {
			server.stop(0);
		}
		assertEquals("CN=referenceclient /streaming/" + JUR_HASH + "?startFromUtcSeconds=5", requests.get(0));
		assertEquals("CN=referenceclient /streaming/next", requests.get(1));
		// (?s) lets .* cross lines, while [^\n]* keeps eventLogger and the event on one log line.
		assertTrue(output.toString().matches("(?s).*eventLogger[^\\n]*\\{\"id\":1\\}.*"));
		// The banner must be absent from the output.
		assertThat(output.toString(), not(containsString(":: Spring Boot ::")));
	}

	@Test
	public void refusesToStartWithoutWhatItNeeds() {
		// Each case leaves out or spoils one setting: the base URL, the password, the correct
		// password, and a certificate from which no jurHash can be read.
		assertRefused("Please specify value for required parameters.", P12, PASSWORD);
		assertRefused("p12Password", P12, "--baseUrl=" + BASE_URL);
		assertRefused("keystore password was incorrect", P12, "--p12Password=wrong", "--baseUrl=" + BASE_URL);
		assertRefused("Unable to get jurHash information from certificate file.",
				"--p12FilePath=" + STORES + "server.p12", PASSWORD, "--baseUrl=" + BASE_URL);
	}

	@Test
	public void firstUrlTakesOnBehalfOfAccountIdAndLeavesOutANegativeStart() {
		// requestTo matches the whole URL, so the request must carry the account id and no query,
		// while the -1 offset only produces a log line.
		ReferenceClientService client = client("--onBehalfOfAccountId=account", "--startFromUtcSeconds=-1");
		MockRestServiceServer server = MockRestServiceServer.createServer(client.reportingRestCallTemplate.restTemplate);
		server.expect(requestTo(BASE_URL + "/streaming/account")).andRespond(json(reply("[]", "", 0)));
		client.getMessage();
		server.verify();
		assertThat(output.toString(), containsString("time offset [-1] is not valid"));
	}

	@Test
	public void logsEventsAndFollowsNextUrlOnlyWhenEventsCome() throws Exception {
		ReferenceClientService client = client();
		MockRestServiceServer server = MockRestServiceServer.createServer(client.reportingRestCallTemplate.restTemplate);
		server.expect(requestTo(FIRST_URL)).andRespond(json(reply("[{\"id\":1},{\"id\":2}]", BASE_URL + "/two", 0)));
		server.expect(requestTo(BASE_URL + "/two")).andRespond(json(reply("[]", BASE_URL + "/three", 0)));
		// The third call still asks for /two, even though /three was written to the file after the
		// empty second reply: only a reply with events moves the URL in use.
		server.expect(requestTo(BASE_URL + "/two")).andRespond(json(reply("[]", BASE_URL + "/three", 0)));
		client.getMessage();
		assertTrue(output.toString().matches("(?s).*eventLogger[^\\n]*\\{\"id\":1\\}.*eventLogger[^\\n]*\\{\"id\":2\\}.*"));
		assertEquals(BASE_URL + "/two", read(nextUrlFile()));
		client.getMessage();
		assertEquals(BASE_URL + "/three", read(nextUrlFile()));
		client.getMessage();
		server.verify();
	}

	@Test
	public void repliesWithoutEventsKeepTheCurrentUrl() throws Exception {
		ReferenceClientService client = client();
		MockRestServiceServer server = MockRestServiceServer.createServer(client.reportingRestCallTemplate.restTemplate);
		// Each reply is faulty in its own way (no status, statusCode 3, a body that is not JSON, a
		// 500 error), followed by a valid empty page.
		server.expect(requestTo(FIRST_URL)).andRespond(json("{\"messages\":[],\"nextUrl\":\"" + BASE_URL + "/two\"}"));
		server.expect(requestTo(FIRST_URL)).andRespond(json(reply("[]", BASE_URL + "/two", 3)));
		server.expect(requestTo(FIRST_URL)).andRespond(json("not json"));
		server.expect(requestTo(FIRST_URL)).andRespond(withServerError());
		server.expect(requestTo(FIRST_URL)).andRespond(json(reply("[]", BASE_URL + "/two", 0)));

		client.getMessage();
		assertThat(output.toString(), containsString("Response is not valid"));
		assertEquals(FIRST_URL, read(nextUrlFile()));
		// The file is deleted between calls, so each check shows only what that one call wrote.
		nextUrlFile().delete();
		client.getMessage();
		assertThat(output.toString(), containsString("Got failed response from server."));
		assertEquals(FIRST_URL, read(nextUrlFile()));
		nextUrlFile().delete();
		client.getMessage();
		assertThat(output.toString(), containsString("Unexpected exception thrown while processing response."));
		// After a body that cannot be parsed, no file is written at all.
		assertFalse(nextUrlFile().exists());
		// Unlike the three faulty bodies above, a server error escapes getMessage instead of being
		// logged.
		try {
			client.getMessage();
			fail("a failed GET is thrown to the scheduler");
		} catch (RuntimeException expected) {
		}
		// The client keeps working after the thrown failure and asks for FIRST_URL again.
		client.getMessage();
		server.verify();
	}

	@Test
	public void resumesFromTheUrlInTheNextUrlFile() throws Exception {
		Files.write(nextUrlFile().toPath(), (BASE_URL + "/saved").getBytes(StandardCharsets.UTF_8));
		ReferenceClientService client = client();
		MockRestServiceServer server = MockRestServiceServer.createServer(client.reportingRestCallTemplate.restTemplate);
		server.expect(requestTo(BASE_URL + "/saved")).andRespond(json(reply("[]", BASE_URL + "/two", 0)));
		client.getMessage();
		server.verify();
	}

	/** The two beans wired as the application wires them, without the scheduler, so a test calls getMessage. */
	private ReferenceClientService client(String... settings) {
		// Every test client shares the same certificate, password, base URL and next-URL file, and
		// each test's own settings are appended after these.
		return startClient(Stream.concat(Stream.of(P12, PASSWORD, "--baseUrl=" + BASE_URL,
				"--nextUrlFilePath=" + nextUrlFile()), Stream.of(settings)).toArray(String[]::new));
	}

	private static ReferenceClientService startClient(String... settings) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// addFirst puts these arguments ahead of system properties and environment variables, and
		// the placeholder configurer resolves ${...} values from them.
		context.getEnvironment().getPropertySources().addFirst(new SimpleCommandLinePropertySource(settings));
		context.register(PropertySourcesPlaceholderConfigurer.class, ReportingRestCallTemplate.class,
				ReferenceClientService.class);
		// refresh creates the beans, so a missing or bad setting surfaces here as the
		// BeanCreationException that assertRefused catches.
		context.refresh();
		return context.getBean(ReferenceClientService.class);
	}

	private static void assertRefused(String message, String... settings) {
		try {
			startClient(settings);
			fail("started without " + message);
		} catch (BeanCreationException e) {
			assertThat(e.getMessage(), containsString(message));
		}
	}

	private File nextUrlFile() {
		// This is only a path, and the file exists only once something writes it.
		return new File(folder.getRoot(), "nextUrl.txt");
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static String reply(String messages, String nextUrl, int statusCode) {
		// For example, reply("[]", "/x", 0) gives
		// {"messages":[],"nextUrl":"/x","status":{"statusCode":0}}; nothing is escaped, so the
		// arguments must already be valid JSON text.
		return "{\"messages\":" + messages + ",\"nextUrl\":\"" + nextUrl + "\",\"status\":{\"statusCode\":" + statusCode + "}}";
	}

	private static ResponseCreator json(String body) {
		// Each mock reply is a 200 with Content-Type application/json, even when the body is not
		// JSON.
		return withSuccess(body, MediaType.APPLICATION_JSON);
	}
}
