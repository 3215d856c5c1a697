/*
 * Publishes measurement batches as asynchronous protobuf PUT requests over an injected async HTTP
 * client that must already be started. The constructor fixes scheme, host, port and the versioned
 * base path once. Each reportMetrics call appends the report path and builds the PUT and its
 * headers from the shared RequestContext via ClientRequestUtil. It then passes a producer and a
 * typed response consumer to the client. Results arrive through both the returned Future and the
 * callback.
 */
package com.fenvetra.datapipeline.cloud.edge.client;

import com.appdynamics.edge.platform.proto.v1.MeasurementIngestionRequest;
import com.appdynamics.edge.platform.proto.v1.MeasurementIngestionResponse;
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

public class CloudEdgeMetricClientImpl implements CloudEdgeMetricClient {

    private final CloseableHttpAsyncClient client;
    private String baseUri = null;
    private final RequestContext requestContext;
    private final ClientRequestUtil clientRequestUtil = new ClientRequestUtil();

    public CloudEdgeMetricClientImpl(final CloseableHttpAsyncClient client,
                                     final RequestContext requestContext, String host, int port, boolean isSSL)
                                                                                     throws URISyntaxException {
        this.client = client;
        this.requestContext = requestContext;
        this.baseUri = ((isSSL ? "https://" : "http://") + host + ":" + port + CloudEdgeServiceMetadata.BASE_PATH_V1);
    }

    @Override
    public Future<MeasurementIngestionResponse> reportMetrics(final MeasurementIngestionRequest measurementIngestionRequest,
                                                                                                                final FutureCallback<MeasurementIngestionResponse> callback)
                                                                                                                                                             throws URISyntaxException {
        URI uri = new URI(baseUri + CloudEdgeServiceMetadata.REPORT_PATH);

        final HttpPut httpPut = clientRequestUtil.getHttpPut(uri, measurementIngestionRequest);

        List<Header> customHeaders = clientRequestUtil.customHeaders(requestContext, ContentType.create(CloudEdgeServiceMetadata.CONTENT_TYPE_PROTOBUF));
        // setHeaders overwrites whatever headers getHttpPut may have added, leaving exactly this
        // list.
        httpPut.setHeaders(customHeaders.toArray(new Header[customHeaders.size()]));

        HttpAsyncRequestProducer producer = HttpAsyncMethods.create(httpPut);
        // The consumer is given MeasurementIngestionResponse.class, the type the Future and
        // callback receive.
        HttpAsyncResponseConsumer<MeasurementIngestionResponse> consumer = (HttpAsyncResponseConsumer) new AsyncHttpResponseConsumer(MeasurementIngestionResponse.class);

        // Returns without waiting; the callback is invoked when the exchange completes, fails or
        // is cancelled.
        return client.execute(producer, consumer, callback);
    }

    @Override
    public void close() throws IOException {
        // Shuts down the injected client, ending sends through it for every holder of that
        // instance.
        client.close();
    }
}
