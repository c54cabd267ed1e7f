/*
 * Provides the credential-based client as a process-wide single instance. To log in, it fetches
 * the server time, signs the app name, developer email and that time with the API secret, and
 * posts the result to the login path. The token in the reply becomes the authToken used by the
 * inherited request methods. The inner Configuration holds the four credentials, and the
 * constructor can start RefreshToken when the client is created.
 */
package br.com.belnovik.rest;

import br.com.belnovik.rest.dto.AppAuthDTO;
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

public class AppNoovClient extends AbstractNoovClient {

    private static final Logger LOGGER = Logger.getLogger(AppNoovClient.class.getName());

    /**
     * Set by the first getInstance call. Later calls return it unchanged and ignore all their
     * arguments, including urlBase and the refresh flag.
     */
    private static AppNoovClient instance;

    // Credenciais da aplicação usadas na autenticação com o Noov.
    private Configuration configNoov;

	/**
     * Agrupa as credenciais da aplicação usadas na autenticação.
     */
    public class Configuration{
        private String apiKey;
        private String apiSecret;
        private String appName;
        private String appDevEmail;

        public Configuration(String apiKey, String apiSecret, String appName, String appDevEmail) {
            this.apiKey = apiKey;
            this.apiSecret = apiSecret;
            this.appName = appName;
            this.appDevEmail = appDevEmail;
        }
    }

    public static AppNoovClient getInstance(String apiKey, String apiSecret, String appName, String appDevEmail, boolean refreshTokenAutomaticamente) {
        return getInstance(URI_BASE_DEFAULT, apiKey, apiSecret, appName, appDevEmail, refreshTokenAutomaticamente);
    }

    public static AppNoovClient getInstance(String urlBase, String apiKey, String apiSecret, String appName, String appDevEmail, boolean refreshTokenAutomaticamente) {
        if(instance == null) {
            instance = new AppNoovClient(urlBase, apiKey, apiSecret, appName, appDevEmail, refreshTokenAutomaticamente);
        }

        return instance;
    }

    /**
     * RefreshToken receives this client only after urlBase and the credentials have been assigned.
     */
    private AppNoovClient(String urlBase, String apiKey, String apiSecret, String appName, String appDevEmail, boolean refreshTokenAutomaticamente) {
        this.urlBase = urlBase;
        this.configNoov = new Configuration(apiKey, apiSecret, appName, appDevEmail);
        if(refreshTokenAutomaticamente) {
            new RefreshToken(this).refreshToken();
        }
    }

    /**
     * If serialization fails, the error is logged and the login is posted with an empty body.
     */
    private String getJSONAuthPayload(Long timestamp, Configuration configNoov) {
        String json = "";

        try {
            AppAuthDTO appDto = createAppAuthDTO(timestamp, configNoov);
            json = jsonMapper.writeValueAsString(appDto);
        } catch (JsonProcessingException e) {
            LOGGER.log(Level.SEVERE, "Erro ao tentar obter o JSON de autenticação da API.", e);
        }

        return json;
    }

    private AppAuthDTO createAppAuthDTO(Long timestamp, Configuration configNoov) {
        // The signed text is a plain concatenation with no separators: appName "shop", appDevEmail
        // "e" and timestamp 42 give "shope42". encodeToken combines it with apiSecret to form the
        // secret sent with the key and timestamp.
        String token = configNoov.appName + configNoov.appDevEmail + timestamp;

        AppAuthDTO appDto = new AppAuthDTO();
        appDto.setApiKey(configNoov.apiKey);
        appDto.setTimestamp(timestamp);
        appDto.setSecret(NoovApiUtil.encodeToken(token, configNoov.apiSecret));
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
    public void atualizarAuthToken() {
        try {
            Long timestamp = getTimestamp();
            String jsonAuthPayload = getJSONAuthPayload(timestamp, configNoov);

            BasicHeader contentTypeHeader = new BasicHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());

            NoovHttpResponse response = makePostRequest(URI_AUTHENTICATION, jsonAuthPayload, contentTypeHeader);
            // Atualizando o TOKEN de segurança.
            this.authToken = getToken(response.getContent());
        } catch (ParseException e) {
            LOGGER.log(Level.SEVERE, "Erro ao atualizar o TOKEN de autenticação.", e);
        }
    }

    /**
     * Starts from the local clock and replaces it with the server's timestamp member when the
     * reply parses. An unreachable server yields an ERRO_INTERNO response whose text is not JSON,
     * so that case also keeps the local value and logs a warning.
     */
    private Long getTimestamp() {
        Long timestamp = System.currentTimeMillis();

        try {
            String content = makeGetRequest(URI_TIMESTAMP, null).getContent();

            Map <?, ?> result = jsonMapper.readValue(content, Map.class);
            timestamp = new Long(result.get("timestamp").toString());

        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Não foi possível obter o timestamp do servidor! Devolvendo tempo corrente em milissegundos.", e);
        }
        return timestamp;
    }
}
