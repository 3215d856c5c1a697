/*
 * Obtains OAuth tokens by POSTing URL-encoded forms to a fixed token endpoint, using either
 * account credentials or a refresh token. Both public request methods build a form and pass it to
 * one shared request method, which blocks on an async HTTP client started in the constructor. A
 * 200 response body is parsed by a hand-written splitter into an AuthToken; any other status is
 * logged and turns into a null result. The client stays open until close is called.
 */
package com.fenvetra.datapipeline.auth.client;

import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogContext;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogId;
import com.fenvetra.datapipeline.auth.token.AuthToken;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import static com.fenvetra.datapipeline.auth.client.AuthenticationClientConstants.ACCESS_KEY_FIELD;
import static com.fenvetra.datapipeline.auth.client.AuthenticationClientConstants.ACCESS_TOKEN;
import static com.fenvetra.datapipeline.auth.client.AuthenticationClientConstants.AGENT_USERNAME;
import static com.fenvetra.datapipeline.auth.client.AuthenticationClientConstants.BASE_PATH;
import static com.fenvetra.datapipeline.auth.client.AuthenticationClientConstants.EXPIRES_IN;
import static com.fenvetra.datapipeline.auth.client.AuthenticationClientConstants.GRANT_TYPE;
import static com.fenvetra.datapipeline.auth.client.AuthenticationClientConstants.REFRESH_TOKEN;
import static com.fenvetra.datapipeline.auth.client.AuthenticationClientConstants.TOKEN_TYPE;
import static com.fenvetra.datapipeline.auth.client.AuthenticationClientConstants.USERNAME;

public class AuthenticationClientImpl implements AuthenticationClient {
    private final IADLogger logger = ADLoggerFactory.getLogger(DataPipelineAgentLogContext.DATA_PIPELINE_AUTH + this.getClass().getSimpleName());

    /**
     * Started once in the constructor and reused for every request; close shuts it down.
     */
    private final CloseableHttpAsyncClient client;
    private final String baseUri;
    private final String accountAccessKey;
    private final String userName;

    public AuthenticationClientImpl(String accountName,
                                    String accountAccessKey,
                                    String host,
                                    String port,
                                    boolean isSSL) {
        client = createClient();
        this.accountAccessKey = accountAccessKey;

        String scheme = isSSL ? "https" : "http";
        baseUri = scheme + "://" + host + ":" + port + BASE_PATH;
        // Example: accountName "acct" gives "singularity-agent@acct".
        userName = AGENT_USERNAME + "@" + accountName;
    }

    @Override
    public AuthToken requestUsingCredentials() throws URISyntaxException, ExecutionException, InterruptedException, IOException {
        // Password grant form: the account access key goes under the "password" field, with the
        // agent username built in the constructor.
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair(ACCESS_KEY_FIELD, accountAccessKey));
        form.add(new BasicNameValuePair(USERNAME, userName));
        form.add(new BasicNameValuePair(GRANT_TYPE, "password"));
        return requestToken(form);
    }

    @Override
    public AuthToken requestUsingRefreshToken(String refreshToken) throws URISyntaxException, ExecutionException, InterruptedException, IOException {
        // Refresh grant form: sends only the refresh token and grant type, with no username or
        // key.
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair(REFRESH_TOKEN, refreshToken));
        form.add(new BasicNameValuePair(GRANT_TYPE, "refresh_token"));
        return requestToken(form);
    }

    @Override
    public void close() throws IOException {
        client.close();
    }

    /**
     * Shared by both grant types; returns a parsed token on HTTP 200 and null on any other status,
     * while URI, execution and body-read failures are thrown to the caller.
     */
    private AuthToken requestToken(List<NameValuePair> form) throws ExecutionException, InterruptedException, IOException, URISyntaxException {
        URI uri = new URI(baseUri);
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(form, Consts.UTF_8);
        HttpPost httpPost = new HttpPost(uri);
        httpPost.setEntity(entity);

        // Passes no callback and blocks on get(), so each call waits until the response arrives or
        // the socket timeout fails it with an ExecutionException.
        HttpResponse response = client.execute(httpPost, null).get();

        StatusLine statusLine = response.getStatusLine();
        if (statusLine.getStatusCode() == 200) {
            String token = EntityUtils.toString(response.getEntity(), "UTF-8");
            return parseTokenFromString(token);
        } else {
            String errorMsg;
            // Logs the status reason phrase when the server sent one, otherwise a generic message.
            if (statusLine.getReasonPhrase() != null) {
                errorMsg = String.format(DataPipelineAgentLogId.DPA000077.getLogMessage(), statusLine.getReasonPhrase());
            } else {
                errorMsg = DataPipelineAgentLogId.DPA000082.getLogMessage();
            }
            logger.error(errorMsg);
            return null;
        }
    }

    private CloseableHttpAsyncClient createClient() {
        RequestConfig requestConfig = RequestConfig
                .custom()
                .setConnectionRequestTimeout(AuthenticationClientConstants.DEFAULT_CONNECTION_TIMEOUT_MILLIS)
                .setSocketTimeout(AuthenticationClientConstants.DEFAULT_READ_TIMEOUT)
                .build();

        // Uses the timeouts above as the default for every request this client sends.
        CloseableHttpAsyncClient httpAsyncClient = HttpAsyncClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .build();

        // The async client must be started before execute can run requests, so it is started here,
        // before any request method is called.
        httpAsyncClient.start();
        return httpAsyncClient;
    }

    /**
     * Given the json response string, it massages it and extracts all the values onto a map.
     * Moves through the map and create an instance of AuthToken
     *
     * @param token the json like string to parse
     * @return an instance of AuthToken if parsing is successful, null otherwise
     */
    AuthToken parseTokenFromString(String token) {
        // A null body logs an error and yields null instead of throwing.
        if (token == null) {
            logger.error(DataPipelineAgentLogId.DPA000078.getLogMessage());
            return null;
        }
        // Strips braces, quotes and all whitespace, so {"access_token":"abc","expires_in":3600}
        // becomes access_token:abc,expires_in:3600. Any of these characters inside a value is also
        // removed.
        String sanitizedTokenString = token.replaceAll("[{\n\\s\"}]", ""); // clean up the json response
        // Flat split on commas, so this works only for single-level responses with no commas
        // inside values.
        String[] entries = sanitizedTokenString.split(",");
        Map<String, String> fields = new HashMap<>();
        for (String entry : entries) {
            String[] keyValuePair = entry.split(":");
            // Any entry without exactly one colon, such as a value that contains a colon or is
            // empty, aborts parsing and returns null.
            if (keyValuePair.length != 2) {
                logger.error(DataPipelineAgentLogId.DPA000079.getLogMessage());
                return null;
            }
            fields.put(keyValuePair[0], keyValuePair[1]);
        }

        // Missing keys become null fields, but a missing or non-numeric expires_in makes
        // Long.parseLong throw NumberFormatException to the caller.
        return new AuthToken(fields.get(ACCESS_TOKEN), fields.get(TOKEN_TYPE), fields.get(REFRESH_TOKEN), Long.parseLong(fields.get(EXPIRES_IN)));
    }

}
