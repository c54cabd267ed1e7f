/*
 * Provides the deprecated credential-based client, whose login flow matches AppNoovClient. It is a
 * lazily created single instance that signs the app name, developer email and server time with the
 * API secret, posts them to the login path and caches the returned token for the inherited request
 * methods. It keeps the credentials in NoovConfiguration and always starts RefreshToken from the
 * credential constructor. A ParseException during login is turned into UpdateTokenException.
 */
package br.com.belnovik.rest;

import br.com.belnovik.rest.config.NoovConfiguration;
import br.com.belnovik.rest.dto.AppAuthDTO;
import br.com.belnovik.rest.exception.UpdateTokenException;
import br.com.belnovik.rest.scheduler.RefreshToken;
import br.com.belnovik.rest.util.NoovApiUtil;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.ParseException;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;

/**
 * @deprecated 
 * Utilize br.com.belnovik.rest.AppNoovClient.
 */
@Deprecated
public class Noov extends AbstractNoovClient {

    private static final Logger LOGGER = Logger.getLogger(Noov.class.getName());

    /**
     * Both getInstance overloads share this field, so whichever runs first fixes urlBase and the
     * credentials; later arguments are ignored.
     */
    private static Noov instance;

    // Credenciais da aplicação usadas na autenticação com o Noov.
    private NoovConfiguration configNoov;

    public static Noov getInstance(String apiKey, String apiSecret, String appName, String appDevEmail) {
        if(instance == null) {
            instance = new Noov(apiKey, apiSecret, appName, appDevEmail);
        }

        return instance;
    }

    public static Noov getInstance(String urlBase, String apiKey, String apiSecret, String appName, String appDevEmail) {
        if(instance == null) {
            instance = new Noov(urlBase, apiKey, apiSecret, appName, appDevEmail);
        }

        return instance;
    }

    private Noov(String apiKey, String apiSecret, String appName, String appDevEmail) {
        this(URI_BASE_DEFAULT, apiKey, apiSecret, appName, appDevEmail);
    }

    /**
     * Assigns urlBase and the credentials before starting RefreshToken, which this constructor
     * always does, unlike AppNoovClient where it is optional.
     */
    protected Noov(String urlBase, String apiKey, String apiSecret, String appName, String appDevEmail) {
        this.urlBase = urlBase;
        this.configNoov = new NoovConfiguration(apiKey, apiSecret, appName, appDevEmail);
        new RefreshToken(this).refreshToken();
    }

    /**
     * Assigns nothing: urlBase and configNoov stay null until set elsewhere, and RefreshToken is
     * not started.
     */
    protected Noov() {
    }

    /**
     * On failure only the exception message is logged, and the login is posted with an empty body.
     */
    private String getJSONAuthPayload(Long timestamp, NoovConfiguration configNoov) {
        String json = "";

        try {
            AppAuthDTO appDto = createAppAuthDTO(timestamp, configNoov);
            json = jsonMapper.writeValueAsString(appDto);
        } catch (JsonProcessingException e) {
            LOGGER.severe(e.getMessage());
        }

        return json;
    }

    private AppAuthDTO createAppAuthDTO(Long timestamp, NoovConfiguration configNoov) {
        AppAuthDTO appDto = new AppAuthDTO();
        appDto.setApiKey(configNoov.getApiKey());
        appDto.setTimestamp(timestamp);
        // The timestamp is read back from the DTO, so the signed text matches the value that is
        // sent. The concatenation has no separators, as in AppNoovClient.
        String token = configNoov.getAppName() + configNoov.getAppDevEmail() + appDto.getTimestamp();
        appDto.setSecret(NoovApiUtil.encodeToken(token, configNoov.getApiSecret()));
        return appDto;
    }

    @Override
    public String getUrlBaseUpload()
    {
        return APP_URI_ENVIAR_DFE;
    }

    @Override
    public String getUrlBaseVerifyStatusDocument()
    {
        return APP_URI_VERIFY_STATUS_DOCUMENT;
    }

    @Override
    public String getUrlBaseVerifyStatusEvent()
    {
        return APP_URI_VERIFY_STATUS_EVENT;
    }

    @Override
    public void atualizarAuthToken() throws UpdateTokenException {
        try {
            Long timestamp = getTimestamp();
            String jsonAuthPayload = getJSONAuthPayload(timestamp, getConfigNoov());

            BasicHeader contentTypeHeader = new BasicHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());

            NoovHttpResponse response = makePostRequest(URI_AUTHENTICATION, jsonAuthPayload, contentTypeHeader);
            // Atualizando o TOKEN de segurança.
            this.authToken = getToken(response.getContent());

        } catch (ParseException e) {
            LOGGER.log(Level.SEVERE, "Erro ao atualizar o TOKEN de autenticação.", e);
            throw new UpdateTokenException("Erro ao atualizar o TOKEN de comunicação com a API do Noov.", e);
        }
    }

    /**
     * Protected so subclasses can override it. It falls back to the local clock when the reply
     * cannot be read as JSON, logging only the exception message.
     */
    protected Long getTimestamp() {
        Long timestamp = System.currentTimeMillis();

        try {
            String content = makeGetRequest(URI_TIMESTAMP, null).getContent();
            Map<?, ?> result = jsonMapper.readValue(content, Map.class);

            timestamp = new Long(result.get("timestamp").toString());
        } catch (IOException e) {
            LOGGER.warning(e.getMessage());
        }

        return timestamp;
    }

    private NoovConfiguration getConfigNoov() {
        return configNoov;
    }
}
