/*
 * Tests how DataPipelineMetricSender controls requests to a mocked DataPipelineMetricChannel.
 * While one request is still open, later slices are cancelled and not sent. A finished request's
 * failure, cancellation or success reaches the channel's error counter only on the following send.
 * A slice is dropped while the channel asks for back-off. Each test settles a request by calling
 * completed, failed or cancelled on the FutureCallback taken from the channel mock.
 */
package com.fenvetra.datapipeline.agent.metric;

import com.appdynamics.edge.platform.proto.v1.MeasurementIngestionResponse;
import com.appdynamics.edge.platform.proto.v1.MeasurementValue;
import com.fenvetra.agent.metricgeneration.IMetricSenderCallback;
import com.fenvetra.agent.metricgeneration.MetricIdentifier;
import com.fenvetra.agent.metricgeneration.MetricStatusResponse;
import com.fenvetra.agent.metricgeneration.MetricsForTimeSlice;
import org.apache.http.concurrent.FutureCallback;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import java.io.IOException;
import java.util.Map;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class DataPipelineMetricSenderTest {

    /**
     * Carries a non-empty server response id, and the sender reports it as a success. The default
     * instance used in the first test lacks that id and is reported as unsuccessful.
     */
    private static final MeasurementIngestionResponse ACCEPTED =
            MeasurementIngestionResponse.newBuilder().setServerResponseId("r-1").build();

    private final DataPipelineMetricChannel channel = mock(DataPipelineMetricChannel.class);
    /**
     * The channel is a plain mock, so isConnectionBackOffRequired answers false unless stubbed,
     * and sends go through.
     */
    private final DataPipelineMetricSender sender = new DataPipelineMetricSender(channel);
    /**
     * An empty slice with timestamp 0 is enough, because the mocked channel never looks at the
     * measurements.
     */
    private final MetricsForTimeSlice<MetricIdentifier, MeasurementValue> slice = new MetricsForTimeSlice<>(0L, Map.of());
    private final IMetricSenderCallback callback = mock(IMetricSenderCallback.class);

    @SuppressWarnings("unchecked")
    private FutureCallback<MeasurementIngestionResponse> lastRequest() {
        ArgumentCaptor<FutureCallback<MeasurementIngestionResponse>> captor = ArgumentCaptor.forClass(FutureCallback.class);
        verify(channel, atLeastOnce()).sendMetrics(any(), captor.capture());
        return captor.getValue();
    }

    @Test
    void cancelsSlicesWhileRequestRuns() {
        IMetricSenderCallback skipped = mock(IMetricSenderCallback.class);
        sender.sendMetrics(slice, callback);

        // The first request is still unanswered, so this slice is cancelled on its own callback
        // and never reaches the channel.
        sender.sendMetrics(slice, skipped);

        verify(skipped).cancelled();
        verify(channel, times(1)).sendMetrics(any(), any());

        // Completing the request frees the sender, so the next send reaches the channel and its
        // call count becomes 2.
        lastRequest().completed(MeasurementIngestionResponse.getDefaultInstance());
        sender.sendMetrics(slice, skipped);

        verify(callback).completed(argThat(response -> !response.isSuccess()));
        verify(channel, times(2)).sendMetrics(any(), any());
    }

    @Test
    void countsFailedRequestsOnNextSendAndResetsAfterSuccess() {
        sender.sendMetrics(slice, callback);
        // A failure alone does not touch the error counter; it is counted when the next send
        // starts.
        lastRequest().failed(new IOException("refused"));
        verify(channel, never()).incrementError();

        sender.sendMetrics(slice, callback);
        lastRequest().cancelled();
        sender.sendMetrics(slice, callback);

        verify(callback).failed(any());
        verify(channel, times(2)).incrementError();
        verify(channel, never()).resetError();

        // After a successful response, the next send resets the counter and adds no increment, so
        // the count stays at two.
        lastRequest().completed(ACCEPTED);
        sender.sendMetrics(slice, callback);

        verify(callback).completed(argThat(MetricStatusResponse::isSuccess));
        verify(channel).resetError();
        verify(channel, times(2)).incrementError();
    }

    @Test
    void dropsSliceDuringBackOff() {
        // The first check asks for back-off and later checks do not, so only the first of the two
        // sends is dropped.
        when(channel.isConnectionBackOffRequired()).thenReturn(true, false);

        sender.sendMetrics(slice, callback);

        verify(channel, never()).sendMetrics(any(), any());

        sender.sendMetrics(slice, callback);

        verify(channel).sendMetrics(any(), any());
    }
}
