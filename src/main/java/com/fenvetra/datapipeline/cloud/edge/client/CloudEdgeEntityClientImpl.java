/*
 * Sends entity-upsert requests as asynchronous protobuf PUTs to a base URI fixed once in the
 * constructor. registerMetadata appends the register path, has ClientRequestUtil build the PUT and
 * its headers from the shared RequestContext, and passes the request to the injected async client.
 * That client must already be started. The returned Future and the callback both deliver the
 * response that the consumer produces.
 */
package com.fenvetra.datapipeline.cloud.edge.client;

import com.appdynamics.edge.platform.proto.v1.EntityIngestionRequest;
import com.appdynamics.edge.platform.proto.v1.EntityIngestionResponse;
import com.fenvetra.edge.services.common.rest.auth.RequestContext;
import com.fenvetra.edge.services.common.rest.client.AsyncHttpResponseConsumer;
import com.fenvetra.edge.services.common.rest.client.ClientRequestUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.nio.client.methods.HttpAsyncMethods;
import org.apache.http.nio.protocol.HttpAsyncRequestProducer;
import org.apache.http.nio.protocol.HttpAsyncResponseConsumer;

public class CloudEdgeEntityClientImpl implements CloudEdgeEntityClient {
    private final CloseableHttpAsyncClient client;
    private final RequestContext requestContext;
    private final String baseUri;
    private final ClientRequestUtil clientRequestUtil = new ClientRequestUtil();

    public CloudEdgeEntityClientImpl(CloseableHttpAsyncClient client, RequestContext requestContext, String host, int port, boolean isSSL) {
        this.client = client;
        this.requestContext = requestContext;
        this.baseUri = ((isSSL ? "https://" : "http://") + host + ":" + port + CloudEdgeServiceMetadata.BASE_PATH_V1);
    }

    @Override
    public Future<EntityIngestionResponse> registerMetadata(EntityIngestionRequest registrationRequest, FutureCallback<EntityIngestionResponse> callback) throws URISyntaxException {
        // A malformed host surfaces here as URISyntaxException on each call, not at construction.
        URI uri = new URI(baseUri + CloudEdgeServiceMetadata.REGISTER_PATH);
        HttpPut httpPut = clientRequestUtil.getHttpPut(uri, registrationRequest);
        List<Header> customHeaders = clientRequestUtil.customHeaders(requestContext, ContentType.create(CloudEdgeServiceMetadata.CONTENT_TYPE_PROTOBUF));
        // setHeaders replaces any headers already on the request, so this list becomes its full
        // header set.
        httpPut.setHeaders(customHeaders.toArray(new Header[customHeaders.size()]));
        HttpAsyncRequestProducer producer = HttpAsyncMethods.create(httpPut);
        HttpAsyncResponseConsumer<EntityIngestionResponse> consumer = (HttpAsyncResponseConsumer) new AsyncHttpResponseConsumer(EntityIngestionResponse.class);
        return client.execute(producer, consumer, callback);
    }

    @Override
    public void close() throws IOException {
        // Closes the injected client too, so any other holder of the same instance can no longer
        // send through it.
        client.close();
    }
}
