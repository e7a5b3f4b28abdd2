/*
 * Polls a reporting endpoint on a fixed schedule, logs each returned event as JSON, and keeps a
 * resume URL on disk. At startup, init checks the required properties and fixes the jurisdiction
 * hash, taken either from onBehalfOfAccountId or from an extension of the client certificate in
 * the PKCS12 file. Each getMessage run takes its URL from memory, else from the file, else builds
 * it from baseUrl, the hash and startFromUtcSeconds, and then fetches it through
 * ReportingRestCallTemplate. The parsed reply decides whether the in-memory URL advances and which
 * URL is written back to the file, which a restart reads first.
 */
package com.lanretro.referenceclient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * This reference client repeatedly calls the streaming endpoint of the reporting service
 * 
 *  <p>{baseUrl}/streaming/{jurisdiction hash}</p>
 *  
 *  <p>and logs every returned event message through the "eventLogger" logger. The URL of the
 *  next request is kept in memory and stored in the nextUrl file.</p>
 */

@Component
public class ReferenceClientService {
	
	/**
	 * Empty defaults let init report missing values itself rather than fail at property
	 * resolution; the path and password also open the keystore that getJurHashFromCert reads.
	 */
	@Value("${p12FilePath:}")
	private String p12FilePath;
	
	@Value("${p12Password:}")
	private String p12Password;
	
	@Value("${baseUrl:}")
	private String reportingBaseUrl;
	
	/**
	 * When non-empty, this value is used as the jurisdiction hash and the certificate is not read.
	 */
	@Value("${onBehalfOfAccountId:}")
	private String requestJurHash;
	
	/**
	 * Only used when building the first URL; it must parse as a long of 0 or more, otherwise it is
	 * left out of the request.
	 */
	@Value("${startFromUtcSeconds:}")
	private String startFromUtcSeconds;
	
	/**
	 * A relative path resolves against the working directory; the file holds a single line, the
	 * URL to resume from.
	 */
	@Value("${nextUrlFilePath:nextUrl.txt}")
	private String nextUrlFilePath;

	@Autowired
	ReportingRestCallTemplate reportingRestCallTemplate;
	
	private static String JUR_HASH_OID = "2.16.840.1.113733.1.6.11";
	
	private String jurHash;
	
	/**
	 * Null means not yet loaded; getMessage fills it on its first run and afterwards replaces it
	 * only when a reply carries messages.
	 */
	private String nextUrl = null;
	
	private static final Logger logger = LoggerFactory.getLogger(ReferenceClientService.class);
	
	private static final Logger eventLogger = LoggerFactory.getLogger("eventLogger");

	private static final ObjectMapper objectMapper = new ObjectMapper();
	
	@PostConstruct
	public void init() {
		// baseUrl, keystore path and password are required; onBehalfOfAccountId and
		// startFromUtcSeconds may stay empty.
		if(p12FilePath.isEmpty() || p12Password.isEmpty() || reportingBaseUrl.isEmpty()) {
			throw new BeanInitializationException("Please specify value for required parameters.");
		}
		// Failing here aborts startup, so getMessage can rely on jurHash being non-null.
		jurHash = determineRequestJurHash();
		if(jurHash == null) {
			throw new BeanInitializationException("Unable to get jurHash information from certificate file.");
		}
	}

	/**
	 * Runs every repeatIntervalMillis milliseconds, 5000 by default, measured between the starts
	 * of runs.
	 */
	@Scheduled(fixedRateString = "${repeatIntervalMillis:5000}")
	public void getMessage() {
		String response;
		// Get nextUrl from file if never used
		if(nextUrl == null ) {
			// A missing or unreadable file yields null and an empty first line yields an empty
			// string; both fall through to building the URL from configuration.
			nextUrl = readNextUrlFromFile(nextUrlFilePath);
			if(nextUrl == null || nextUrl.isEmpty()) {
				//nextUrl not found, then make nextUrl from config input	
				nextUrl = makeRequestUrlOrThrow(reportingBaseUrl, jurHash, startFromUtcSeconds);
			}
		}
		logger.debug("sending request to URL [{}]", nextUrl);
		// The request sits outside the try, so a failed call leaves the method before any file
		// write, and the same nextUrl is sent on the next run.
		response = reportingRestCallTemplate.performGET(nextUrl, String.class);
		logger.debug("response received: [{}]", response);
		
		try {
			//get response from REST call and parse
			JsonNode rootNode = objectMapper.readTree(response);
			// path returns a MissingNode rather than null, so absent fields are checked below. The
			// in-memory nextUrl advances only when messages arrive, and is stored in the file once
			// they are logged; an empty reply stores the server's nextUrl in the file. The file is
			// read back only after a restart.
			JsonNode messageNode = rootNode.path("messages");
			JsonNode nextUrlNode = rootNode.path("nextUrl");
			JsonNode statusNode = rootNode.path("status");
			JsonNode statusCodeNode = statusNode.path("statusCode");
			
			//invalid response
			if(messageNode.isMissingNode() || nextUrlNode.isMissingNode() || statusNode.isMissingNode() || statusCodeNode.isMissingNode()) {
				//write with the same nextUrl
				writeToFile(nextUrl);
				logger.error("Response is not valid: [{}]", response);
				return;
			}
			//response contains status code except 0
			if(statusCodeNode.asLong() != 0L) {
				// Any non-zero statusCode counts as failure; asLong turns a non-numeric code into
				// 0, so such a reply is handled as a success.
				logger.info("Got failed response from server. [{}]", response);
				//write with same nextUrl
				writeToFile(nextUrl);
			} else if(messageNode.size() == 0) {
				//messages size = 0
				logger.debug("No new message has returned from the server.");
				//write with new nextUrl if there is
				writeToFile(nextUrlNode.textValue());
			} else {
				// messages has content, use new nextUrl for the next request
				nextUrl = nextUrlNode.textValue();
				//log each message
				for(int i=0;i< messageNode.size();i++) {					
					// Each element is written as compact JSON text, one log line per event,
					// through the separately named logger so its output can be routed apart from
					// diagnostics.
					eventLogger.info(messageNode.get(i).toString());
				}
				// The file is written only after every message is logged, so a crash partway
				// through the loop makes a restart fetch this batch again.
				writeToFile(nextUrl);
			}
		} catch(Exception e) {
			// Parse errors land here before any write, leaving both nextUrl and the file
			// unchanged.
			logger.error("Unexpected exception thrown while processing response.", e);
		}
		
	}
	
	/**
	 * An explicit onBehalfOfAccountId takes precedence over the certificate value.
	 */
	private String determineRequestJurHash() {
		if (requestJurHash != null && !requestJurHash.isEmpty()) {
			return requestJurHash;
		}
		return getJurHashFromCert();
	}

	private String getJurHashFromCert() {
		try {
			// Loads the same PKCS12 store the HTTP client uses, with one password for the store
			// and its keys.
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			FileInputStream instream = new FileInputStream(new File(p12FilePath));
			keyStore.load(instream, p12Password.toCharArray());
			instream.close();
			//read jurHash information from ClientCertificate
			X509Certificate clientCert = getClientCertificate(keyStore, p12Password.toCharArray());
			// Null when no alias holds a key that can be recovered with the password.
			if (clientCert == null) {
				return null;
			}
			return getJurHashFromCert(clientCert);
			
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) { 
			logger.error("Unexpected exception thrown while getting jurHash in the certificate.", e);
			return null;
		} 
	}
	
	private String getJurHashFromCert(X509Certificate cert) {
		byte[] extensionValue = cert.getExtensionValue(JUR_HASH_OID);
		if(extensionValue != null) {
			// Drops the first four bytes of the encoded extension value and decodes the rest with
			// the platform default charset.
			return new String(extensionValue, 4, extensionValue.length - 4); 
		}
		logger.info("Cannot find jurHash extension in the certificate. Subject DN: [{}], Issuer DN: [{}].", cert.getSubjectDN(), cert.getIssuerDN());
		return null;
	}

	private void writeToFile(String nextUrl) {

		FileWriter fileWriter = null;
		try {
			// Passing false truncates the file, so it holds only the latest URL, with no trailing
			// newline.
			fileWriter = new FileWriter(nextUrlFilePath, false);
			logger.debug("Writing next url: [{}] to file : [{}]", nextUrl, nextUrlFilePath);
			fileWriter.write(nextUrl);

		} catch (Exception e) {
			// Write failures are only logged; the in-memory nextUrl is unaffected, so polling
			// continues, but a restart resumes from whatever the file last held.
			logger.error("Failed to write nextURL [{}] to file [{}]", nextUrl, nextUrlFilePath);
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					logger.error("Unexpected exception thrown while closing the file writer");
				}
			}
		}
	}

	
	private String readNextUrlFromFile (String nextUrlFilePath) {

		FileReader fileReader = null;
		BufferedReader br = null;
		try {
			File nextUrlFile = new File(nextUrlFilePath);
			fileReader = new FileReader(nextUrlFile);
			br = new BufferedReader(fileReader);
			// Only the first line is read and anything after it is ignored; an empty file returns
			// null.
			return br.readLine();
		}catch(IOException e) {
			logger.error("Unable to read next url from nextUrl file. Probably this is the first time you start this client or that file could be lost.");
		}finally {
			try {
				if(fileReader != null) {
					fileReader.close();
				}
				if(br != null) {
					br.close();
				}
			}catch(IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Walks every alias and keeps the certificate of the last one whose private key is recovered
	 * with the password; aliases that throw, such as on a wrong key password or a non-X.509 entry,
	 * are skipped, and null means none matched.
	 */
	private static X509Certificate getClientCertificate(KeyStore keyStore, char[] password) throws KeyStoreException {
		Enumeration<String> aliases = keyStore.aliases();   
		X509Certificate ret  = null;
		while(aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			try {
				X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
				PrivateKey key = (PrivateKey) keyStore.getKey(alias, password);
				if (key != null) {
					ret = cert;
				}
			} catch (Exception e) { /* keep trying */ }
		}
		return ret;
	} 

	/**
	 * Appends "/streaming/" and the hash to baseUrl, plus the start parameter when it is valid;
	 * for example, baseUrl "B", hash "abc" and "1500" give
	 * "B/streaming/abc?startFromUtcSeconds=1500".
	 */
	private String makeRequestUrlOrThrow(String baseUrl, String jurHash, String startFromUtcSeconds) {
		if (jurHash == null) {
			throw new RuntimeException("Cannot get jurisdiction hash from certificate file");
		}

		StringBuilder requestUrlBuilder = new StringBuilder();
		requestUrlBuilder.append(baseUrl).append("/streaming/")
			.append(jurHash);

		// startFromUtcSeconds validation
		if (startFromUtcSeconds != null && !startFromUtcSeconds.isEmpty()) {
			try {
				long startUtcSeconds = Long.parseLong(startFromUtcSeconds);
				if (startUtcSeconds < 0) {
					// This throw is caught by the catch below, so a negative value, like a
					// non-numeric one, is logged and left out of the URL rather than stopping the
					// client.
					throw new RuntimeException("startFromUtcSeconds parameter cannot be less than 0.");
				}
				requestUrlBuilder.append("?").append("startFromUtcSeconds=").append(startFromUtcSeconds);
			} catch (Exception e) {
				logger.error("time offset [{}] is not valid, this parameter will be ignored in the request.",
						startFromUtcSeconds);
			}
		}
		return requestUrlBuilder.toString();
	}
	
}
