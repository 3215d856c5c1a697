// Stand-in for the edge REST library's request helper: protobuf PUT requests and the headers that
// carry the content type and the bearer token.
package com.fenvetra.edge.services.common.rest.client;

import com.fenvetra.datapipeline.auth.token.AuthToken;
import com.fenvetra.edge.services.common.rest.auth.RequestContext;
import com.google.protobuf.MessageLite;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;

public class ClientRequestUtil {

    public HttpPut getHttpPut(URI uri, MessageLite message) {
        HttpPut httpPut = new HttpPut(uri);
        httpPut.setEntity(new ByteArrayEntity(message.toByteArray()));
        return httpPut;
    }

    /**
     * The content type, and the bearer token when the context's registry can give one.
     */
    public List<Header> customHeaders(RequestContext requestContext, ContentType contentType) {
        List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader(HttpHeaders.CONTENT_TYPE, contentType.toString()));
        AuthToken authToken = requestContext.getAuthTokenRegistry().getAuthToken();
        if (authToken != null) {
            headers.add(new BasicHeader(HttpHeaders.AUTHORIZATION, "Bearer " + authToken.getAccessToken()));
        }
        return headers;
    }
}
