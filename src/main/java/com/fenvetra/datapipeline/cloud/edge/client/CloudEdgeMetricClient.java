/*
 * Asynchronous contract for publishing measurements: reportMetrics returns a Future for the
 * response while also notifying the given callback, and close ends the client's use.
 */
package com.fenvetra.datapipeline.cloud.edge.client;

import com.appdynamics.edge.platform.proto.v1.MeasurementIngestionRequest;
import com.appdynamics.edge.platform.proto.v1.MeasurementIngestionResponse;

import java.io.Closeable;
import java.net.URISyntaxException;
import java.util.concurrent.Future;

import org.apache.http.concurrent.FutureCallback;

public interface CloudEdgeMetricClient extends Closeable {

    Future<MeasurementIngestionResponse> reportMetrics(MeasurementIngestionRequest measurementIngestionRequest, FutureCallback<MeasurementIngestionResponse> callback) throws URISyntaxException;
}
