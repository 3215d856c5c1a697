/*
 * Asynchronous contract for upserting entity metadata: registerMetadata returns a Future for the
 * response and also notifies the given callback, and close ends the client's use.
 */
package com.fenvetra.datapipeline.cloud.edge.client;

import com.appdynamics.edge.platform.proto.v1.EntityIngestionRequest;
import com.appdynamics.edge.platform.proto.v1.EntityIngestionResponse;

import java.io.Closeable;
import java.net.URISyntaxException;
import java.util.concurrent.Future;

import org.apache.http.concurrent.FutureCallback;

public interface CloudEdgeEntityClient extends Closeable {
    Future<EntityIngestionResponse> registerMetadata(EntityIngestionRequest registrationRequest, FutureCallback<EntityIngestionResponse> callback) throws URISyntaxException;
}
