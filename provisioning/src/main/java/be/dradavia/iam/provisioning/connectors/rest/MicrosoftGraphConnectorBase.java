/*
 * Base for connectors that call a Microsoft Graph-style API through Spring's RestTemplate.
 * restTemplate builds a template whose request factory stamps a user agent and a bearer token on
 * each request it creates. getToken supplies that token, either from a fixed value or from a
 * cached client-credentials grant, and getRequest and postRequest build HAL-JSON request entities
 * for callers to send. The cached token, its lifetime and its request time are instance state
 * shared by every template built from the same connector.
 */
package be.dradavia.iam.provisioning.connectors.rest;

import be.dradavia.iam.provisioning.connectors.Connector;
import be.dradavia.util.StringUtils;
import be.dradavia.util.io.IOUtils;
import be.dradavia.util.provisioning.TargetSystemAttribute;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.rest.webmvc.convert.UriListHttpMessageConverter;
import org.springframework.hateoas.MediaTypes;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.HttpComponentsAsyncClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public abstract class MicrosoftGraphConnectorBase extends Connector {

    public MicrosoftGraphConnectorBase(Map<String, String> config, List<TargetSystemAttribute> targetSystemAttributes) throws Exception {
        super(config, targetSystemAttributes);
    }    

    private static final Logger logger = LogManager.getLogger(MicrosoftGraphConnectorBase.class);
    
    public static final String QUERY_PARAM_PAGE = "page";
    public static final String QUERY_PARAM_SIZE = "size";
    public static final String QUERY_PARAM_SORT = "sort";
    public static final String QUESTION_MARK = "?";
    public static final String AMPERSAND = "&";
    public static final String EQUALS = "=";
    public static final String PLUS = "+";
    public static final String PLUS_REPLACEMENT = "%20";
    public final static int DEFAULT_CONNECT_TIMEOUT = 5000;
    public final static int DEFAULT_REQUEST_TIMEOUT = 60000;

    /**
     * Cached token. expiresIn holds seconds from expires_in and timeTokenRequested holds
     * milliseconds; getToken sets all three together.
     */
    private String token = null;
    private Integer expiresIn = null;
    private long timeTokenRequested = 0;

    public static final String CONFIG_KEY_CLIENTID = "clientId";
    public static final String CONFIG_KEY_SECRET = "secret";
    public static final String CONFIG_KEY_OAUTH_TOKENURL = "tokenUrl";
    
    /**
     * Builds a new mapper on each call that omits null fields, indents output, ignores unknown
     * properties on read and doesn't fail on empty beans.
     */
    private ObjectMapper objectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        
        return objectMapper;
    }
    
    /**
     * RestTemplate uses the first converter that can handle a type, so JSON is tried before form
     * and uri-list.
     */
    private void configureMessageConverters(List<HttpMessageConverter<?>> messageConverters) {
        messageConverters.add(new MappingJackson2HttpMessageConverter(objectMapper()));
        messageConverters.add(new FormHttpMessageConverter());
        messageConverters.add(new UriListHttpMessageConverter());
    }

    /**
     * connectTimeout is narrowed to int by the cast. The anonymous factory's initializer block
     * applies both timeouts when the factory is built.
     */
    public RestTemplate restTemplate(long connectTimeout, int readTimeout, String authorizationUrl, String fixedToken, String clientID, String secret) {
        RestTemplate restTemplate = new RestTemplate();
        // The token is looked up for each request created, so an expired cached token is renewed
        // on the next call. The header value is "Bearer " followed by what getToken returns.
        restTemplate.setRequestFactory(new HttpComponentsAsyncClientHttpRequestFactory() { 
            {
                setConnectTimeout((int) connectTimeout);
                setReadTimeout(readTimeout);
            }

            @Override
            public ClientHttpRequest createRequest(URI uri, HttpMethod httpMethod) throws IOException {
                ClientHttpRequest request = super.createRequest(uri, httpMethod);
                request.getHeaders().add(HttpHeaders.USER_AGENT, "Microsoft-GraphConnector-1.0");
                // getToken runs for each created request, so a cached token that has expired is
                // renewed on the next call without rebuilding the template.
                request.getHeaders().add(HttpHeaders.AUTHORIZATION, "Bearer " + getToken(authorizationUrl, fixedToken, clientID, secret));
                return request;
            }
        });   
        List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
        configureMessageConverters(messageConverters);
        // Replaces RestTemplate's default converters with the three configured above.
        restTemplate.setMessageConverters(messageConverters);
        return restTemplate;
    }
    
    /**
     * A non-empty fixedToken wins, with no network call. Otherwise the cached token is reused
     * while timeTokenRequested + 1000 * expiresIn is later than now; for example, expires_in 3600
     * fetched at time t is reused until t + 3,600,000 ms. After that, a new token is requested.
     */
    @SuppressWarnings("unchecked")
    public String getToken(String authorizationUrl, String fixedToken, String clientId, String clientSecret) {
        
        if (!StringUtils.isEmpty(fixedToken)) {
            return fixedToken;
        } else {
            // Checking token first keeps expiresIn.intValue from running before any token has been
            // fetched, since both are set together.
            if (token != null && (timeTokenRequested + (1000 * expiresIn.intValue()) > System.currentTimeMillis())) {
                return token;
            } else {
                logger.debug("getting new token"); 
                HttpHeaders requestHeaders = new HttpHeaders();
                requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
                requestHeaders.setCacheControl(CacheControl.noCache().getHeaderValue());
                logger.debug("headers ready");

                MultiValueMap<String, String> body = new LinkedMultiValueMap<String, String>();
                body.add("grant_type", "client_credentials");
                body.add("client_id", clientId);
                body.add("client_secret", clientSecret);
                body.add("scope", "https://graph.microsoft.com/.default");

                HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(body, requestHeaders);
                
                // A plain template is used, not the configured one, so fetching the token doesn't
                // go through the factory that itself calls getToken.
                RestTemplate restTemplate = new RestTemplate();
                ResponseEntity<Map> response = restTemplate.exchange(authorizationUrl, HttpMethod.POST, requestEntity, Map.class);
                token = (String)response.getBody().get("access_token");
                // The cast expects the JSON number to arrive as an Integer.
                expiresIn = (Integer)response.getBody().get("expires_in");
                // The time is taken after the reply arrives, so the lifetime counts from receipt.
                timeTokenRequested = System.currentTimeMillis();
                return token;
            }
        }
    }

    /**
     * Create a GET-request for the given URL accepting HAL JSON.
     *
     * @param URL
     * @return
     */
    public RequestEntity<Void> getRequest (final String URL)
    {
        // Removes a literal "{?projection}" template placeholder; braces and "?" are regex
        // metacharacters and so are escaped. For example, ".../users{?projection}" becomes
        // ".../users".
        final String url = URL.replaceAll("\\{\\?projection\\}", "");
        logger.debug("constructing getRequest for url [{}]", url);
        // URI.create throws IllegalArgumentException for a malformed URL.
        final URI uri = URI.create(url);
        return RequestEntity.get(uri).accept(MediaTypes.HAL_JSON).acceptCharset(IOUtils.defaultCharset()).build();
    }

    /**
     * Builds a POST with no body and the same accept headers as getRequest, without stripping the
     * projection placeholder.
     */
    public RequestEntity<Void> postRequest (final String url)
    {
        logger.debug("constructing postRequest for url [{}]", url);
        final URI uri = URI.create(url);
        return RequestEntity.post(uri).accept(MediaTypes.HAL_JSON).acceptCharset(IOUtils.defaultCharset()).build();
    }

}
