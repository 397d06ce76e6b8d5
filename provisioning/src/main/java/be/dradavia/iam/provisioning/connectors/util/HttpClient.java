/*
 * Sends HTTP requests over HttpURLConnection and returns the status code and body as a Response
 * instead of throwing. Each request gets an Authorization header unless the caller says one is
 * present. BASIC builds and caches a header from identity and credential; OAUTH posts a
 * client-credentials grant to authorizationUrl and caches the bearer token until expires_in runs
 * out. Token fetches go back through request with authorizationPresent true, so they authenticate
 * with the basic header and do not re-enter the token logic. Cached headers, the token expiry and
 * the default header map are instance state shared by all calls.
 */
package be.dradavia.iam.provisioning.connectors.util;

import be.dradavia.util.Constants;
import be.dradavia.util.http.HttpAuthenticationType;
import be.dradavia.util.http.HttpMethod;
import be.dradavia.util.http.HttpProtocol;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.MediaType;

public class HttpClient {
	private static final Logger logger = LogManager.getLogger(HttpClient.class);

	/**
	 * Reused by resultToMap to read a JSON object into a Map<String, Object>.
	 */
	private static TypeReference<Map<String, Object>> typeRef = new TypeReference<Map<String, Object>>() {
	};

	private static final String USER_AGENT = "Dradavia-HttpClient";

	private static final String PROTOCOL_HTTP = HttpProtocol.HTTP.name().toLowerCase() + "://";
	private static final String PROTOCOL_HTTPS = HttpProtocol.HTTPS.name().toLowerCase() + "://";

	private String endpoint = null;
	/**
	 * Passed by reference to request, which writes the Authorization header into it, so this map
	 * holds the latest header between calls.
	 */
	private Map<String, String> defaultHeaders = new HashMap<>();
	private String identity = null;
	private String credential = null;
	private HttpAuthenticationType authenticationType = null;
	private String currentBasicAuthenticationToken = null;
	private String currentOAUTHBearerToken = null;

	private String authorizationUrl = null;
	/**
	 * Starts at construction time, so the first OAUTH request sees the token as expired and
	 * fetches one.
	 */
	private long tokenValidUntil = System.currentTimeMillis();

	public HttpClient(String endpoint, boolean ssl, HttpAuthenticationType authenticationType, String identity, String credential) {
		this.endpoint = constructEndpoint(endpoint, ssl);
		this.authenticationType = authenticationType;
		this.identity = identity;
		this.credential = credential;
		defaultHeaders.put("Content-Type", "application/json");
		defaultHeaders.put("User-Agent", USER_AGENT);
	}

	/**
	 * The authorization URL is only read when fetching an OAUTH bearer token.
	 */
	public HttpClient(String endpoint, boolean ssl, HttpAuthenticationType authenticationType, String identity, String credential, String authorizationUrl) {
		this(endpoint, ssl, authenticationType, identity, credential);
		this.authorizationUrl = authorizationUrl;
	}

	private String constructEndpoint(String endpoint, boolean ssl) {
		if (ssl) {
			return PROTOCOL_HTTPS + endpoint;
		} else {
			return PROTOCOL_HTTP + endpoint;
		}
	}

	public String getEndpoint() {
		return endpoint;
	}

	public Response request(String uri, HttpMethod method) {
		// Default of 5000 ms for both connect and read timeouts, with no body.
		return request(uri, method, null, 5 * 1000, 5 * 1000, defaultHeaders, false);
	}

	public Response request(String uri, HttpMethod method, int connectTimeout, int readTimeout) {
		return request(uri, method, null, connectTimeout, readTimeout, defaultHeaders, false);
	}

	public Response request(String uri, HttpMethod method, String body, int connectTimeout, int readTimeout) {
		return request(uri, method, body, connectTimeout, readTimeout, defaultHeaders, false);
	}

	/**
	 * Uses a fresh header map holding only the uri-list content type, so the default headers,
	 * User-Agent included, are not sent and are not altered.
	 */
	public Response requestUriList(String uri, HttpMethod method, String body, int connectTimeout, int readTimeout) {
		final Map<String, String> headerCopy = new HashMap<>();
		headerCopy.put("Content-Type", new MediaType("text", "uri-list").toString());
		return request(uri, method, body, connectTimeout, readTimeout, headerCopy, false);
	}

	/**
	 * With authorizationPresent true the caller's headers are sent as given; otherwise an
	 * Authorization header is computed and put into the map passed in.
	 */
	public Response request(String uri, HttpMethod method, String body, int connectTimeout, int readTimeout, Map<String, String> headers, boolean authorizationPresent) {
		final long start = System.currentTimeMillis();
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		int responseCode = 0;
		try {
			final URL url = new URL(uri);
			connection = getConnection(url, method, headers, readTimeout, connectTimeout, authorizationPresent);
			// A body is only written for POST, PUT and PATCH; for other methods it is ignored.
			if (body != null && methodSupportsBody(method)) {
				logger.debug(body);
				connection.setRequestProperty("Content-Length", "" + body.getBytes().length);
				connection.setDoOutput(true);
				final DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
				writer.write(body);
				writer.close();
				wr.flush();
				wr.close();
			}
			responseCode = connection.getResponseCode();
			logger.debug("request {} sent with method {} and response {}", url, method, responseCode);
			BufferedInputStream stream = null;
			// Status codes of 400 and above are read from the error stream so the error body is
			// still returned.
			if (responseCode < 400) {
				stream = new BufferedInputStream(connection.getInputStream());
			} else {
				// error stream can be null
				stream = new BufferedInputStream(connection.getErrorStream());
			}
			// closed in finally, also when reading fails
			inputStream = stream;
			final BufferedReader in = new BufferedReader(new InputStreamReader(stream));
			String inputLine;
			final StringBuffer response = new StringBuffer();
			// readLine drops line terminators, so a multi-line body comes back as one concatenated
			// line.
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			logger.debug("request " + url.toString() + " done in " + (System.currentTimeMillis() - start) + " ms");
			return new Response(responseCode, response.toString());
		} catch (Exception e) {
			logger.info("request " + uri + " with errors in " + (System.currentTimeMillis() - start) + " ms");
			return new Response(responseCode, "{ \"error\" : \"" + e.getMessage() + "\"}");
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.error("can not close inputstream", e);
				}
			}
		}
	}

	private boolean methodSupportsBody(HttpMethod method) {
		if (method.equals(HttpMethod.POST) || method.equals(HttpMethod.PUT) || method.equals(HttpMethod.PATCH)) {
			return true;
		}
		return false;
	}

	private HttpURLConnection getConnection(URL url, HttpMethod method, Map<String, String> headers, int readTimeout, int connectTimeout, boolean authorizationPresent) throws IOException {
		final HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod(method.name());
		con.setReadTimeout(readTimeout);
		con.setConnectTimeout(connectTimeout);

		if (!authorizationPresent) {
			headers.put("Authorization", getAuthenticationHeader());
		}
		for (String key : headers.keySet()) {
			con.setRequestProperty(key, headers.get(key));
		}
		return con;
	}

	private String getAuthenticationHeader() throws IOException {
		logger.debug("creating authentication header for authentication type {}", authenticationType);
		if (authenticationType == HttpAuthenticationType.BASIC) {
			return getBasicHeader();
		}
		if (authenticationType == HttpAuthenticationType.OAUTH) {
			return getOAUTHHeader();
		}
		// Thrown inside request's try block, so the caller gets an error Response rather than this
		// exception.
		throw new RuntimeException("authentication type " + authenticationType + " not supported");
	}

	private String getBasicHeader() {
		// Built once and reused, e.g. identity 'id' and credential 'pw' are encoded as 'id:pw'
		// behind 'Basic '.
		if (currentBasicAuthenticationToken == null) {
			String base64Creds = new String(Base64.getEncoder().encode((this.identity + ":" + this.credential).getBytes()));
			currentBasicAuthenticationToken = "Basic " + base64Creds;
		}
		return currentBasicAuthenticationToken;
	}

	private String getOAUTHHeader() throws IOException {
		logger.debug("constructing header with bearer token");
		final long now = System.currentTimeMillis();
		logger.debug(" now {} validuntil {} ", new Date(now), new Date(tokenValidUntil));
		// The token is refetched once the current time reaches tokenValidUntil; before that the
		// cached bearer header is returned.
		if (now >= tokenValidUntil) {
			logger.debug("the current bearer token is not valid anymore, requesting a new token....");
			Map<String, String> headers = new HashMap<>();
			headers.put("Authorization", getBasicHeader());
			headers.put("Content-Type", MediaType.APPLICATION_JSON.toString());
			// The second put replaces the first, so the token request is sent as form-urlencoded.
			headers.put("Content-Type", "application/x-www-form-urlencoded");
			logger.debug("auth url {}", authorizationUrl);
			final String body = "grant_type=client_credentials";
			// Passing true keeps request from calling getAuthenticationHeader again, which would
			// loop back into this method.
			final Response response = request(authorizationUrl, HttpMethod.POST, body, 5 * 1000, 5 * 1000, headers, true);
			// Only status 200 counts as success; any other code ends the fetch with an
			// IOException.
			if (!response.isSucces()) {
				throw new IOException("error getting bearer token [" + response.getCode() + "] " + response.getBody());
			}
			logger.debug("response code {}", response.getCode());
			final Map<String, Object> tokenResponse = resultToMap(response.getBody());
			if (tokenResponse == null) {
				throw new IOException("no token in the response " + response.getBody());
			}
			currentOAUTHBearerToken = "Bearer " + tokenResponse.get("access_token");
			// expires_in is given in seconds
			final long toAdd = ((Integer) tokenResponse.get("expires_in")).intValue() * 1000L;
			logger.debug("new bearer token expires in {} toadd {}", tokenResponse.get("expires_in"), toAdd);
			// E.g. expires_in 3600 adds 3,600,000 ms, so the token is reused for the next hour; an
			// expires_in that is not an Integer fails the cast.
			this.tokenValidUntil = now + toAdd;
		} else {
			logger.debug("the current bearer token is not yet expired");
		}
		return currentOAUTHBearerToken;
	}

	/**
	 * Expects a JSON object string; on any parse failure it prints the stack trace and returns
	 * null, which getOAUTHHeader checks for.
	 */
	public Map<String, Object> resultToMap(Object o) {
		try {
			return Constants.objectMapper.readValue((String) o, typeRef);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Inner, non-static class, so each Response is tied to an HttpClient instance.
	 */
	public class Response {

		public int code;
		public String body;

		public Response(int code, String body) {
			this.code = code;
			this.body = body;
		}

		@Override
		public String toString() {
			return "Response [code=" + code + ", body=" + body + "]";
		}

		/**
		 * Only 200 counts as success, so codes such as 201 or 204 return false.
		 */
		public boolean isSucces() {
			return code == 200;
		}

		public int getCode() {
			return code;
		}

		public void setCode(int code) {
			this.code = code;
		}

		public String getBody() {
			return body;
		}

		public void setBody(String body) {
			this.body = body;
		}
	}
}
