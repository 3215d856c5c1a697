/*
 * Checks how AuthenticationClientImpl.parseTokenFromString maps a token answer in JSON to an
 * AuthToken. A full answer gives its access and refresh tokens. Null input, or an answer with the
 * access token a:b and no refresh token, gives null. An answer holding only an access token throws
 * NumberFormatException.
 */
package com.fenvetra.datapipeline.auth.client;

import com.fenvetra.datapipeline.auth.token.AuthToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AuthenticationClientImplTest {

    /**
     * JUnit's default per-method lifecycle builds a fresh client for each test, and close()
     * releases it after each one.
     */
    private final AuthenticationClientImpl client = new AuthenticationClientImpl("acme", "key", "localhost", "8090", false);

    @AfterEach
    void close() throws IOException {
        client.close();
    }

    @Test
    void parsesTokenAnswer() {
        AuthToken token = client.parseTokenFromString("{\n  \"access_token\": \"abc\",\n  \"token_type\": \"bearer\",\n"
                + "  \"refresh_token\": \"def\",\n  \"expires_in\": 3600\n}");

        assertEquals("abc", token.getAccessToken());
        assertEquals("def", token.getRefreshToken());
    }

    @Test
    void rejectsMissingOrMalformedAnswer() {
        assertNull(client.parseTokenFromString(null));
        assertNull(client.parseTokenFromString("{\"access_token\":\"a:b\",\"expires_in\":3600}"));
        assertThrows(NumberFormatException.class, () -> client.parseTokenFromString("{\"access_token\":\"abc\"}"));
    }
}
