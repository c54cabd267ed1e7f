/*
 * Implements the shared HTTP plumbing behind NoovClient: each request method joins urlBase with a
 * relative path, attaches headers, sends the request through a newly built Apache HttpClient and
 * turns the reply into a NoovHttpResponse, or a plain HttpResponse for makeRequest. The
 * authenticated variants get a bearer token from getAuthToken, which subclasses fill through
 * atualizarAuthToken. When the first reply is flagged as an expired token, they resend once with a
 * forced refresh. The cached authToken is the only state shared between requests. I/O and token
 * failures are logged and returned as responses with the ERRO_INTERNO status instead of being
 * thrown.
 */
package br.com.belnovik.rest;

import br.com.belnovik.rest.dto.RetornoNoovDTO;
import br.com.belnovik.rest.exception.UpdateTokenException;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.util.EntityUtils;

/**
 * Subclasses must set urlBase before any request, because every URL is urlBase followed by the
 * relative path. They must also implement atualizarAuthToken, which getAuthToken calls to fill
 * authToken.
 */
abstract class AbstractNoovClient implements NoovClient {

    private static final Logger LOGGER = Logger.getLogger(AbstractNoovClient.class.getName());

    /**
     * Relative paths handed out by the subclass getters; like the other path constants they start
     * with a slash, so plain concatenation with urlBase forms a valid URL.
     */
    static final String APP_URI_ENVIAR_DFE = "/app/dfe/";
    static final String APP_URI_VERIFY_STATUS_DOCUMENT = "/app/dfe/status";
    static final String APP_URI_VERIFY_STATUS_EVENT = "/app/event/status";

    /**
     * Base address used by the getInstance overloads that take no urlBase.
     */
    static final String URI_BASE_DEFAULT = "https://rest.belnovik.com.br/v1";
    /**
     * Login and server-time paths, used by subclasses while obtaining a token; these requests are
     * sent without an Authorization header.
     */
    static final String URI_AUTHENTICATION = "/auth/login";
    static final String URI_TIMESTAMP = "/auth/timestamp";

    /**
     * Shared by getToken and the subclasses to read the login and timestamp replies and to write
     * the login payload.
     */
    ObjectMapper jsonMapper = new ObjectMapper();

    /**
     * Cached bearer token. A blank value means none is held yet, which makes getAuthToken fetch
     * one on first use. Subclasses overwrite it in atualizarAuthToken, and setAuthToken can
     * replace it from outside.
     */
    String authToken;

    protected String urlBase;

    Boolean isIntegrationDocumentSendingOn;

    /**
     * Parses content as a JSON object and returns the string form of its token member, so
     * {"token":"abc"} yields abc. A reply without that key, or text that fails to parse as a JSON
     * object, yields the empty string, which getAuthToken treats as having no token.
     */
    public String getToken(String content) {
        String token = "";

        try {
            Map <?, ?> result = jsonMapper.readValue(content, Map.class);

            if(result.containsKey("token")) {
                token = result.get("token").toString();
            }
        } catch(IOException e) {
            LOGGER.log(Level.SEVERE, "Erro ao tentar obter o TOKEN para o conteúdo [" + content + "]", e);
        }

        return token;
    }

    /**
     * Returns "" for a response with no body and null when the entity cannot be read; callers
     * must handle null.
     */
    @Override
    public String getResponseString(HttpResponse response) {
        try {
            HttpEntity responseEntity = response.getEntity();
            // Unlike extractNoovHttpResponse, this passes no fallback charset, so a reply that
            // declares none is decoded with the library default.
            return responseEntity != null ? EntityUtils.toString(responseEntity) : "";
        }
        catch (ParseException | IOException e){
            LOGGER.log(Level.SEVERE, "Erro ao converter a resposta HTTP para String.", e);
        }
        return null;
    }

    @Override
    public NoovHttpResponse makeAuthenticatedPostRequest(String uri, String payload, String contentType) {
        // The text is encoded as UTF-8 before reaching the byte-array overload; a null payload
        // throws NullPointerException here.
        return makeAuthenticatedPostRequest(uri, payload.getBytes(Consts.UTF_8), contentType);
    }

    @Override
    public NoovHttpResponse makeAuthenticatedPostRequest(String uri, byte[] payload, String contentType) {
        // Tries the cached token first. Only a reply flagged as an expired token forces a refresh
        // and resends the same bytes. The second reply is returned as is, even if it is also
        // flagged, so there is at most one retry.
        try {
            BasicHeader[] headers = getAuthHeaders(contentType, false);
            NoovHttpResponse noovHttpResponse = makePostRequest(uri, payload, headers);

            if (noovHttpResponse.isTokenExpirado()) {
                headers = getAuthHeaders(contentType, true);
                return makePostRequest(uri, payload, headers);
            }

            return noovHttpResponse;
        } catch (UpdateTokenException e) {
            return buildTokenExceptionMessage(e);
        }
    }

    @Override
    public NoovHttpResponse makeAuthenticatedPutRequest(String uri, String payload, String contentType) {
        // Same single-retry pattern as the POST variant. The String payload goes through the
        // String overload of makePutRequest, which encodes it as UTF-8.
        try {
            BasicHeader[] headers = getAuthHeaders(contentType, false);
            NoovHttpResponse noovHttpResponse = makePutRequest(uri, payload, headers);

            if (noovHttpResponse.isTokenExpirado()) {
                headers = getAuthHeaders(contentType, true);
                return makePutRequest(uri, payload, headers);
            }

            return noovHttpResponse;
        } catch (UpdateTokenException e) {
            return buildTokenExceptionMessage(e);
        }
    }

	@Override
	public NoovHttpResponse makeAuthenticatedGetRequest(String uri, Map<String, String> params, String contentType) {
		// binaryContent false makes the reply body be read as text into the content field.
		return makeAuthenticatedGetRequest(uri, params, contentType, false);
	}
	
    @Override
    public NoovHttpResponse makeAuthenticatedGetRequest(String uri, Map<String, String> params, String contentType, boolean binaryContent) {
        // binaryContent is passed to both attempts, so a retried download is read in the same mode
        // as the first one.
        try {
            BasicHeader[] headers = getAuthHeaders(contentType, false);
            NoovHttpResponse noovHttpResponse = makeGetRequest(uri, params, binaryContent, headers);

            if (noovHttpResponse.isTokenExpirado()) {
                headers = getAuthHeaders(contentType, true);
                return makeGetRequest(uri, params, binaryContent, headers);
            }
            return noovHttpResponse;
        } catch (UpdateTokenException e) {
            return buildTokenExceptionMessage(e);
        }
    }

    @Override
    public NoovHttpResponse makeAuthenticatedDeleteRequest(String uri, Map<String, String> params, String contentType) {
        // params become the query string on both attempts; same single retry on an expired token.
        try {
            BasicHeader[] headers = getAuthHeaders(contentType, false);
            NoovHttpResponse noovHttpResponse = makeDeleteRequest(uri, params, headers);

            if (noovHttpResponse.isTokenExpirado()) {
                headers = getAuthHeaders(contentType, true);
                return makeDeleteRequest(uri, params, headers);
            }

            return noovHttpResponse;
        } catch (UpdateTokenException e) {
            return buildTokenExceptionMessage(e);
        }
    }

    @Override
    public NoovHttpResponse makePostRequest(String uri, String payload, Header... headers) {
        return makePostRequest(uri, payload.getBytes(Consts.UTF_8), headers);
    }

    @Override
    public NoovHttpResponse makePostRequest(String uri, byte[] payload, Header... headers) {
        // The URL is urlBase plus uri by plain concatenation, with no separator added.
        return makePayloadRequest(payload, new HttpPost(urlBase + uri), headers);
    }

    @Override
    public NoovHttpResponse makePutRequest(String uri, String payload, Header... headers) {
        return makePutRequest(uri, payload.getBytes(Consts.UTF_8), headers);
    }

    @Override
    public NoovHttpResponse makePutRequest(String uri, byte[] payload, Header... headers) {
        return makePayloadRequest(payload, new HttpPut(urlBase + uri), headers);
    }

    @Override
    public NoovHttpResponse makeGetRequest(String uri, Map<String, String> params, Header... headers) {
        return makeGetRequest(uri, params, false, headers);
    }
    
    @Override
    public NoovHttpResponse makeGetRequest(String uri, Map<String, String> params, boolean binaryContent, Header... headers) {
        // A null params map leaves the URL without a query string.
        return makeParamsRequest(params, new HttpGet(urlBase + uri), binaryContent, headers);
    }
    
    @Override
    public NoovHttpResponse makeDeleteRequest(String uri, Map<String, String> params, Header... headers) {
        // DELETE replies are always read as text.
        return makeParamsRequest(params, new HttpDelete(urlBase + uri), false, headers);
    }

    @Override
    public RetornoNoovDTO getResponseNoov (HttpResponse response) {
        RetornoNoovDTO retorno = new RetornoNoovDTO();
        retorno.setCodigo(response.getStatusLine().getStatusCode());
        retorno.setMotivo(response.getStatusLine().getReasonPhrase());
        return retorno;
    }

    @Override
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    @Override
    public HttpResponse makeAuthenticatedRequest(String uri, String payload, String contentType) {
        BasicHeader[] headers;

        try{
            headers = getAuthHeaders(contentType, false);
        } catch (UpdateTokenException e) {
            return new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1,
                            NoovHttpResponseCodes.ERRO_INTERNO.getCod(),
                            "Erro ao atualizar o TOKEN de conexão com o Noov. ["+e.getMessage()+"]"));
        }

        return makeRequest(uri, payload, headers);
    }

    /**
     * The returned response comes from a client closed on return from dispatchNative; its entity
     * was read into memory before that, so the caller can still read it.
     */
    @Override
    public HttpResponse makeRequest(String uri, String payload, Header... headers) {
        try {
            HttpPost httpMethod = new HttpPost(urlBase + uri);
            httpMethod.setHeaders(headers);
            // The payload is sent as UTF-8 text. The entity carries StringEntity's default text
            // content type, which HttpClient adds only when headers hold no Content-Type.
            httpMethod.setEntity(new StringEntity(payload, Consts.UTF_8));
            return dispatchNative(httpMethod);
        } catch (IOException e) {
            LOGGER.severe(e.getMessage());
            return new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, NoovHttpResponseCodes.ERRO_INTERNO.getCod(), "Erro ao requisitar a API do Noov. ["+e.getMessage()+"]"));
        }
    }

	@Override
	public String getAuthTokenOld() {
		return this.authToken;
	}
	
	@Override
	public String getAuthToken() throws UpdateTokenException {
		return getAuthToken(false);
    }
	
	@Override
	public String getAuthToken(boolean atualizarToken) throws UpdateTokenException {
		// Assim poderemos reaproveitar o mesmo Token para autenticação, ao invés de sempre gerar um novo.
		if (StringUtils.isBlank(this.authToken)) {
			atualizarAuthToken();
			return this.authToken;
		}
		
		// Ao informarmos se queremos atualizar o Token, chamamos o método de atualização para garantir os dados novos de autenticação.
		if (atualizarToken) {
			atualizarAuthToken();			
		}
		
		return this.authToken;
	}
	
	
	/**
	 * The content wraps the exception message in brackets after a fixed prefix.
	 */
	private NoovHttpResponse buildTokenExceptionMessage(
			UpdateTokenException exception) {
		return new NoovHttpResponseBuilder().
				withContent("Erro ao construir os HEADERs de autenticação com a API ["+ exception.getMessage() + "]").
				withStatus(NoovHttpResponseCodes.ERRO_INTERNO).
				build();
	}	
	    
    /**
     * Builds a pooled client for this single request, allowing 500 connections in total and 100
     * per route. The client honours the standard JVM networking system properties and is closed
     * when the try block exits.
     */
    private CloseableHttpResponse dispatchNative(HttpRequestBase httpMethod) throws IOException {
		// Pool de conexões HTTP das requisições.
    	PoolingHttpClientConnectionManager connPool = new PoolingHttpClientConnectionManager();
    	
		// Configurando o número máximo de conexões.
        connPool.setMaxTotal(500);
		// Definindo a configuração do número máximo de requisições por rota.
        connPool.setDefaultMaxPerRoute(100);

        try(CloseableHttpClient httpClient = HttpClients.custom().useSystemProperties().setConnectionManager(connPool).build()){
            //Realiza o request
            CloseableHttpResponse response = httpClient.execute(httpMethod);
            if (response.getEntity() != null) {
                // Reading the body into memory before the client closes is what keeps it readable
                // for the caller; a reply without an entity is returned unchanged.
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        }
    }

    /**
     * Query parameters are added before the headers are set and the request is sent. I/O and URI
     * syntax errors become ERRO_INTERNO responses that carry the request headers back as response
     * headers.
     */
    private NoovHttpResponse makeParamsRequest(Map<String, String> params, HttpRequestBase httpMethod, boolean binaryContent,  Header... headers) {
        try{
            if( params != null) {
                injectParams(params, httpMethod);
            }
            httpMethod.setHeaders(headers);
            return execute(httpMethod, binaryContent);
        } catch (IOException | URISyntaxException e) {
            String errorMessage = "Erro ao realizar um request com parâmetros.";
            LOGGER.log(Level.SEVERE, errorMessage, e);
            return getNoovHttpResponseError(errorMessage, e, headers);
        }
    }

    private <T extends HttpEntityEnclosingRequestBase> NoovHttpResponse makePayloadRequest(byte[] payload, T httpMethod, Header... headers) {
        try{
            httpMethod.setHeaders(headers);
            // The entity is labelled application/json. HttpClient adds that Content-Type only when
            // headers do not already hold one, so the authenticated calls go out with the caller's
            // contentType.
            httpMethod.setEntity(new ByteArrayEntity(payload, ContentType.APPLICATION_JSON));

            return execute(httpMethod, false);
        } catch (IOException e) {
            String errorMessage = "Erro ao realizar um request com payload.";
            LOGGER.log(Level.SEVERE, errorMessage, e);
            return getNoovHttpResponseError(errorMessage, e, headers);
        }
    }

    /**
     * Content is the message followed by the exception message in brackets, for example "Erro ao
     * realizar um request com payload. [Connection refused]". Each request header is copied as a
     * response header.
     */
    private NoovHttpResponse getNoovHttpResponseError(String errorMessage, Exception e, Header[] headers) {
        NoovHttpResponseBuilder noovHttpResponseBuilder = new NoovHttpResponseBuilder().
                withContent(errorMessage + " [" + e.getMessage() + "]").
                withStatus(NoovHttpResponseCodes.ERRO_INTERNO);
        for (Header header : headers) {
            noovHttpResponseBuilder.withHeader(header.getName(), header.getValue());
        }

        return noovHttpResponseBuilder.build();
    }    

    /**
     * Exactly two headers. Getting the token may cost a login round-trip, and a blank token still
     * produces "Bearer " with nothing after it.
     */
    private BasicHeader[] getAuthHeaders(String contentType, boolean forcarAtualizacaoToken) throws UpdateTokenException {
    	
        // Montamos o Header com o TOKEN de autentificação.
        final String token = getAuthToken(forcarAtualizacaoToken);
        BasicHeader[] headers = { new BasicHeader("Content-Type", contentType),
        				          new BasicHeader("Authorization", "Bearer " + token) };    
        
        return headers;
    }

    /**
     * Same per-call client setup as dispatchNative. Here the body is fully read inside the try,
     * before the client is closed.
     */
    private NoovHttpResponse execute(HttpRequestBase httpMethod, boolean binaryContent) throws IOException {
        // Pool de conexões HTTP das requisições.
    	PoolingHttpClientConnectionManager connPool = new PoolingHttpClientConnectionManager();
    	
		// Configurando o número máximo de conexões.
        connPool.setMaxTotal(500);
		// Definindo a configuração do número máximo de requisições por rota.
        connPool.setDefaultMaxPerRoute(100);

        try(CloseableHttpClient httpClient = HttpClients.custom().useSystemProperties().setConnectionManager(connPool).build()){

            //Realiza o request
            CloseableHttpResponse closeableHttpResponse = httpClient.execute(httpMethod);
            return extractNoovHttpResponse(closeableHttpResponse, binaryContent);
        }

    }

    /**
     * A response with no body, such as a 204, gets an empty content.
     */
    private NoovHttpResponse extractNoovHttpResponse(CloseableHttpResponse response, boolean binaryContent) throws IOException {
        // Preparando a resposta.
        NoovHttpResponse httpRespose = new NoovHttpResponse();
        
        HttpEntity entity = response.getEntity() != null ? response.getEntity() : new ByteArrayEntity(new byte[0]);

        // Garantir que obteremos as informações no formato correto de acordo com o tipo do retorno.
        if( !binaryContent ) { 
        	// UTF-8 is only the fallback; a charset declared by the reply takes precedence.
        	httpRespose.setContent(EntityUtils.toString(entity, "UTF-8"));
        } else {
        	httpRespose.setBinaryContent(EntityUtils.toByteArray(entity));
        }
        
        httpRespose.setStatus(response.getStatusLine().getStatusCode());
        httpRespose.setStatusText(response.getStatusLine().getReasonPhrase());

        // Preparando os Headers.
        Header[] responseHeaders = response.getAllHeaders();
        // Header names are map keys, so a repeated header such as several Set-Cookie lines keeps
        // only its last value. Names keep the server's case, so lookups are case-sensitive.
        Map<String, String> httpResposeHeaders = new HashMap<>();
        
        for (Header header : responseHeaders) {
        	httpResposeHeaders.put(header.getName(), header.getValue());
        }
        
        httpRespose.setHeaders(httpResposeHeaders);
        return httpRespose;
    }

    private <T extends HttpRequestBase> void injectParams(Map<String, String> params, T httpMethod) throws URISyntaxException {
        // Parameters are appended to any query already on the URI, and URIBuilder encodes them.
        URIBuilder uriBuilder = new URIBuilder(httpMethod.getURI());
        for (Map.Entry<String, String> param: params.entrySet()) {
            uriBuilder.addParameter(param.getKey(), param.getValue());
        }
        httpMethod.setURI(uriBuilder.build());
    }
}
