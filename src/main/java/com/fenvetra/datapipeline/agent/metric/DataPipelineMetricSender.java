/*
 * Implements the metric sender contract on top of DataPipelineMetricChannel, allowing at most one
 * ingestion request in flight at a time. Each send creates a MetricReporterCallback that passes
 * the result on to the caller's callback and records, in volatile flags, whether the request is
 * still running and whether it failed. The next sendMetrics call reads those flags from the
 * previous callback to update the channel's error count. Only after that does it ask the channel
 * whether to back off.
 */
package com.fenvetra.datapipeline.agent.metric;

import com.appdynamics.edge.platform.proto.v1.MeasurementIngestionResponse;
import com.appdynamics.edge.platform.proto.v1.MeasurementValue;
import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.agent.metricgeneration.IMetricSender;
import com.fenvetra.agent.metricgeneration.IMetricSenderCallback;
import com.fenvetra.agent.metricgeneration.MetricIdentifier;
import com.fenvetra.agent.metricgeneration.MetricStatusResponse;
import com.fenvetra.agent.metricgeneration.MetricsForTimeSlice;
import com.fenvetra.agent.metricgeneration.common.ClockUtilsHelper;
import com.fenvetra.agent.metricgeneration.exceptions.MetricSendException;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogContext;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogId;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import org.apache.http.concurrent.FutureCallback;

/**
 * This class sends metric time slices through the metric channel and tracks the
 * outcome of the last request to decide on error counting and connection back-off.
 */

public class DataPipelineMetricSender implements IMetricSender<MetricIdentifier, MeasurementValue> {

    private final static String CLASS_NAME = DataPipelineMetricSender.class.getSimpleName();
    private static final IADLogger logger = ADLoggerFactory.getLogger(DataPipelineAgentLogContext.DATA_PIPELINE_METRIC + CLASS_NAME);
    private final DataPipelineMetricChannel dataPipelineMetricChannel;
    /**
     * Callback of the most recent request actually sent; null until the first send, and replaced
     * only when a new request goes out.
     */
    private MetricReporterCallback metricReporterCallback;

    public DataPipelineMetricSender(DataPipelineMetricChannel dataPipelineMetricChannel) {
        this.dataPipelineMetricChannel = dataPipelineMetricChannel;
    }

    public void sendMetrics(MetricsForTimeSlice<MetricIdentifier, MeasurementValue> metricsForTimeSlice,
                            IMetricSenderCallback metricSenderCallback) {

        // A slice that arrives while the previous request is still running is dropped, and its
        // caller is told so through cancelled().
        if (metricReporterCallback != null && metricReporterCallback.isRequestAlreadyRunning()) {
            logger.debug(DataPipelineAgentLogId.DPA000024.getLogMessage());
            metricSenderCallback.cancelled();
            return;
        }
        // The previous outcome adjusts the error count: a failure increments it, a success resets
        // it. This field is replaced only when a send happens, so a failed callback is counted
        // again on each later call that stops at the back-off check.
        if (metricReporterCallback!= null && metricReporterCallback.isRequestFailed()) {
            dataPipelineMetricChannel.incrementError();
        } else if (metricReporterCallback != null) {
            dataPipelineMetricChannel.resetError();
        }

        // When back-off applies, the slice is not sent and no new callback replaces the old one.
        if (dataPipelineMetricChannel.isConnectionBackOffRequired()) {
            logger.debug(DataPipelineAgentLogId.DPA000019.getLogMessage());
            return;
        }
        metricReporterCallback = new MetricReporterCallback(metricsForTimeSlice, metricSenderCallback);
        dataPipelineMetricChannel.sendMetrics(metricsForTimeSlice, metricReporterCallback);
    }

    /**
     * Needs no setup beyond construction, so it always reports true.
     */
    public boolean isInitialized() {
        return true;
    }

    @VisibleForTesting
    DataPipelineMetricChannel getDataPipelineMetricChannel() {
        return dataPipelineMetricChannel;
    }

    class MetricReporterCallback implements FutureCallback<MeasurementIngestionResponse> {

        private MetricsForTimeSlice metricsForTimeSlice;
        private IMetricSenderCallback metricSenderCallback;
        /**
         * These flags are written on the HTTP client's callback thread and read in sendMetrics, so
         * they are volatile to be seen across the threads.
         */
        private volatile boolean isRequestAlreadyRunning;
        private volatile boolean isRequestFailed;

        MetricReporterCallback(MetricsForTimeSlice metricsForTimeSlice, IMetricSenderCallback senderCallback) {
            this.metricsForTimeSlice = metricsForTimeSlice;
            this.metricSenderCallback = senderCallback;
            // Marked running from creation, before the channel is asked to send, so a later
            // sendMetrics already sees this request as busy.
            this.isRequestAlreadyRunning = true;
        }

        @Override
        public void completed(MeasurementIngestionResponse response) {
            // Success means a non-null response with a non-empty server response id. Any other
            // response is reported as unsuccessful but leaves isRequestFailed false, so the next
            // send resets the error count.
            metricSenderCallback.completed(MetricStatusResponse
                    .of(response != null && !response.getServerResponseId().isEmpty()));
            if (response != null) {
                logger.info(String.format(DataPipelineAgentLogId.DPA000021.getLogMessage(),
                        metricsForTimeSlice.getMetricIdentifierToValueMap().size(),
                        ClockUtilsHelper.convertMilliSecondsToDate(metricsForTimeSlice.getTimeSliceStartTimestamp()),
                        response.getServerResponseId()));
            }
            // Cleared last, so the request counts as running until the caller's callback and the
            // log line have both run.
            isRequestAlreadyRunning = false;
        }

        public void failed(Exception e) {
            metricSenderCallback.failed(new MetricSendException(e));
            logger.error(String.format(DataPipelineAgentLogId.DPA000022.getLogMessage(),
                    ClockUtilsHelper.convertMilliSecondsToDate(metricsForTimeSlice.getTimeSliceStartTimestamp())));
            // Written before the running flag is cleared, so a thread that reads the volatile
            // running flag as false also sees the failure.
            isRequestFailed = true;
            isRequestAlreadyRunning = false;
        }

        public void cancelled() {
            metricSenderCallback.cancelled();
            logger.error(String.format(DataPipelineAgentLogId.DPA000023.getLogMessage(),
                    ClockUtilsHelper.convertMilliSecondsToDate(metricsForTimeSlice.getTimeSliceStartTimestamp())));
            // A cancelled request counts as a failure, so the next send increments the channel's
            // error count.
            isRequestFailed = true;
            isRequestAlreadyRunning = false;
        }

        public boolean isRequestAlreadyRunning() {
            return isRequestAlreadyRunning;
        }

        public boolean isRequestFailed() {
            return isRequestFailed;
        }
    }
}
