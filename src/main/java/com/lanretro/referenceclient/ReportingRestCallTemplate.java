/*
 * Builds, once at startup, a RestTemplate backed by an Apache HttpClient whose TLS context
 * presents the client key from the PKCS12 file, with 5-second connect and read timeouts.
 * performGET is the path ReferenceClientService uses for its requests, and it relies on init
 * having already set restTemplate.
 */
package com.lanretro.referenceclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.annotation.PostConstruct;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Template class to execute REST calls against reporting backend
 *
 */
@Component
public class ReportingRestCallTemplate {

	/**
	 * These have no defaults, so a missing property fails startup when this bean is created.
	 */
	@Value("${p12FilePath}")
	private String p12FilePath;

	@Value("${p12Password}")
	private String p12Password;

	/**
	 * Milliseconds, applied through the request factory.
	 */
	private final static int CONNECTION_TIMEOUT = 5000;

	private final static int READ_TIMEOUT = 5000;

	protected RestTemplate restTemplate;

	private static final Logger logger = LoggerFactory.getLogger(ReportingRestCallTemplate.class);
	
	@PostConstruct
	public void init() {
		try {
			HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
			requestFactory.setReadTimeout(READ_TIMEOUT);
			requestFactory.setConnectTimeout(CONNECTION_TIMEOUT);

			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			FileInputStream instream = new FileInputStream(new File(p12FilePath));
			keyStore.load(instream, p12Password.toCharArray());
			instream.close();

			// Only key material is loaded, so the server certificate is checked against the JVM's
			// default trust store; the store password is also used as the key password.
			SSLContext sslcontext = SSLContexts
					.custom()
					.loadKeyMaterial(keyStore, p12Password.toCharArray()).build();
			// Null protocol and cipher lists leave the JVM defaults in place; the default hostname
			// verifier checks the server name against its certificate.
			SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
					sslcontext, null, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());

			CloseableHttpClient httpclient = HttpClients.custom()
					.setSSLSocketFactory(sslsf).build();

			requestFactory.setHttpClient(httpclient);

			this.restTemplate = new RestTemplate(requestFactory);
		} catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException | KeyManagementException | UnrecoverableKeyException e1) {
			logger.info("Exception thrown in setting up SSL Http Client ", e1.getMessage());
			// Rethrowing as a bean creation failure stops the application context from starting.
			throw new BeanCreationException(e1.getMessage());
		}	
	}
	
	/*
	 * Get an object of a simple type
	 */
	public <T> T performGET(String reportingFullUrl, Class<T> responseType) {
		// Returns the body converted to responseType; RestTemplate's default error handler turns
		// 4xx and 5xx replies into exceptions that propagate to the caller.
		return this.restTemplate.getForObject(reportingFullUrl, responseType);
	}	
	
}
