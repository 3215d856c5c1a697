/*
 * Turns one time slice of metric values into a protobuf MeasurementIngestionRequest and hands it
 * to a cloud edge metric client for asynchronous delivery, with the outcome reported through the
 * caller's FutureCallback. sendMetrics drives the path: buildMeasurementPacketList groups values
 * by monitored object, each group becomes one MeasurementPacket with a 60 second granularity and
 * the slice start time, and all packets go into a single request. setHttpAsyncClient builds the
 * edge client from the service component's current properties and request context. The constructor
 * calls it, so a client exists before any send.
 */
package com.fenvetra.datapipeline.agent.metric;

import com.appdynamics.edge.platform.proto.v1.Identifier;
import com.appdynamics.edge.platform.proto.v1.Measurement;
import com.appdynamics.edge.platform.proto.v1.MeasurementIngestionRequest;
import com.appdynamics.edge.platform.proto.v1.MeasurementIngestionResponse;
import com.appdynamics.edge.platform.proto.v1.MeasurementPacket;
import com.appdynamics.edge.platform.proto.v1.MeasurementValue;
import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.agent.metricgeneration.MetricIdentifier;
import com.fenvetra.agent.metricgeneration.MetricsForTimeSlice;
import com.fenvetra.agent.metricgeneration.common.ClockUtilsHelper;
import com.fenvetra.datapipeline.agent.communication.channel.DataPipelineAbstractChannel;
import com.fenvetra.datapipeline.agent.registrationinfo.DataPipelinePropertiesInfo;
import com.fenvetra.datapipeline.agent.service.DataPipelineServiceComponent;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogContext;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogId;
import com.fenvetra.datapipeline.cloud.edge.client.CloudEdgeMetricClient;
import com.fenvetra.datapipeline.cloud.edge.client.CloudEdgeMetricClientImpl;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;

/**
 * This class builds measurement ingestion requests from metric time slices and sends them to the metric service
 */

public class DataPipelineMetricChannel extends DataPipelineAbstractChannel {

    private static final String LOGGER_NAME = DataPipelineAgentLogContext.DATA_PIPELINE_ENTITY_COMMUNICATION_CHANNEL + DataPipelineMetricChannel.class.getSimpleName();
    private static final IADLogger metricChannelLogger = ADLoggerFactory.getLogger(LOGGER_NAME);
    /**
     * Passed as the packet granularity in seconds; every packet in a request gets this same value.
     */
    private static final int GRANULARITY = 60;
    private final DataPipelineServiceComponent dataPipelineServiceComponent;
    private CloudEdgeMetricClient metricEdgeClient;

    public DataPipelineMetricChannel(DataPipelineServiceComponent dataPipelineServiceComponent, CloseableHttpAsyncClient httpAsyncClient)
                                                                                                    throws URISyntaxException {
        super(dataPipelineServiceComponent.getDataPipelinePropertiesInfo(), metricChannelLogger);
        this.dataPipelineServiceComponent = dataPipelineServiceComponent;
        // Reuses the setter so that construction and later client replacement build the edge
        // client the same way.
        setHttpAsyncClient(httpAsyncClient);
    }

    /**
     * Publishes through the given client from now on, as after the service's init() replaced a closed one.
     */
    public void setHttpAsyncClient(CloseableHttpAsyncClient httpAsyncClient) throws URISyntaxException {
        // Host, port and SSL flag are read again on each call, so a replacement client uses the
        // properties current at that moment.
        DataPipelinePropertiesInfo dataPipelinePropertiesInfo = dataPipelineServiceComponent.getDataPipelinePropertiesInfo();
        this.metricEdgeClient =
                new CloudEdgeMetricClientImpl(httpAsyncClient, dataPipelineServiceComponent.getRequestContext(),
                        dataPipelinePropertiesInfo.getMetricServiceHost(), dataPipelinePropertiesInfo.getMetricServicePort(), dataPipelinePropertiesInfo.isSSL());
    }

    public void sendMetrics(MetricsForTimeSlice<MetricIdentifier, MeasurementValue> metricsForTimeSlice,
                            final FutureCallback<MeasurementIngestionResponse> callback) {
        try {
            metricChannelLogger.debugParams(DataPipelineAgentLogId.DPA000020.getLogMessage(), new Object[]{metricsForTimeSlice.getMetricIdentifierToValueMap().size(),
                    ClockUtilsHelper.convertMilliSecondsToDate(metricsForTimeSlice.getTimeSliceStartTimestamp())});

            // All values of the slice end up in this one request, however many monitored objects
            // they span.
            MeasurementIngestionRequest request = buildMeasurementIngestionRequest(buildMeasurementPacketList(metricsForTimeSlice));

            metricChannelLogger.debugParams(DataPipelineAgentLogId.DPA000035.getLogMessage(), new Object[]{metricsForTimeSlice.getMetricIdentifierToValueMap().size(),
                    request.getMeasurementPacketsList().size(),
                    ClockUtilsHelper.convertMilliSecondsToDate(metricsForTimeSlice.getTimeSliceStartTimestamp()), request.getClientIdentifier()});

            // Delivery is asynchronous: the result reaches the caller through callback, not
            // through a return value.
            metricEdgeClient.reportMetrics(request,callback);

        } catch (Exception e) {
            // Any exception from building the request or calling reportMetrics is logged with its
            // stack trace and is not rethrown to the caller.
            metricChannelLogger.error(e.getMessage(), e);
        }
    }

    /**
     * Package-private for tests. Packets are emitted in HashMap iteration order, so the returned
     * list has no defined order.
     */
    @VisibleForTesting
    List<MeasurementPacket> buildMeasurementPacketList(MetricsForTimeSlice metricsForTimeslice) {
        long timestamp = metricsForTimeslice.getTimeSliceStartTimestamp();
        List<MeasurementPacket> measurementPacketList = new ArrayList<>();

        /* Get MetricIdentifier with MeasurementValue Map from MetricsForTimeSlice */
        Map<MetricIdentifier, MeasurementValue> metricIdentifierToMeasurementValue = metricsForTimeslice.getMetricIdentifierToValueMap();

        /* Map containing one MeasurementPacket per Identifier */
        Map<Identifier, MeasurementPacket.Builder> identifierMeasurementPacketMap = new HashMap<>();

        /* Create a measurement packet for every unique monitored object identifier and add measurement values */
        for (Map.Entry<MetricIdentifier, MeasurementValue> metricEntry : metricIdentifierToMeasurementValue.entrySet()) {
            MetricIdentifier metricIdentifier = metricEntry.getKey();
            MeasurementValue measurementValue = metricEntry.getValue();

            // Example: values for (A, cpu), (A, mem) and (B, cpu) yield two packets, A's holding
            // measurements keyed cpu and mem and B's holding cpu. If two identifiers share both
            // object and measurement type id, the later entry replaces the earlier one in the
            // packet's map.
            if (identifierMeasurementPacketMap.containsKey(metricIdentifier.getMonitoredObjectIdentifier())) {
                MeasurementPacket.Builder measurementPacketBuilder = identifierMeasurementPacketMap.get(metricIdentifier.getMonitoredObjectIdentifier());
                measurementPacketBuilder.putMeasurementByMeasurementType(metricIdentifier.getMeasurementTypeId(), buildMeasurement(metricIdentifier, measurementValue));
            } else {
                // The first value seen for an object creates its builder, carrying the id,
                // granularity, slice timestamp and that first measurement.
                identifierMeasurementPacketMap.put(metricIdentifier.getMonitoredObjectIdentifier(),
                        buildMeasurementPacketBuilder(metricIdentifier, measurementValue, GRANULARITY, timestamp));
            }
        }

        /* Convert each value set in each Measurement Packet builder to an actual message */
        for (MeasurementPacket.Builder measurementPacketBuilder : identifierMeasurementPacketMap.values()) {
            // Builders are only turned into messages after every value has been added, since a
            // built packet can no longer take measurements.
            measurementPacketList.add(measurementPacketBuilder.build());
        }

        return measurementPacketList;
    }

    /* Builder */
    private MeasurementPacket.Builder buildMeasurementPacketBuilder(MetricIdentifier metricIdentifier, MeasurementValue measurementValue, int granularity, long timestamp) {
        Measurement measurement = buildMeasurement(metricIdentifier, measurementValue);
        return MeasurementPacket.newBuilder()
                .setMonitoredObjectId(metricIdentifier.getMonitoredObjectIdentifier())
                .setGranularitySecs(granularity)
                .setTimestamp(timestamp)
                .putMeasurementByMeasurementType(metricIdentifier.getMeasurementTypeId(), measurement);
    }

    private Measurement buildMeasurement(MetricIdentifier metricIdentifier, MeasurementValue measurementValue) {
        // Each Measurement carries exactly one value, plus a category string mapped from the
        // identifier's numeric category.
        return Measurement.newBuilder().setCategoryId(buildCategory(metricIdentifier.getCategory()))
                .addMeasurementValues(measurementValue)
                .build();
    }

    private MeasurementIngestionRequest buildMeasurementIngestionRequest(List<MeasurementPacket> measurementPackets) {
        return MeasurementIngestionRequest.newBuilder().addAllMeasurementPackets(measurementPackets).build();
    }

    /**
     * Maps category ids 0 to 4 to their category strings, for example 2 gives _rateMC; any other
     * id gives null.
     */
    private static String buildCategory(int categoryId){
        switch(categoryId){
            case 0:
                return "_meterMC";
            case 1:
                return "_counterMC";
            case 2:
                return "_rateMC";
            case 3:
                return "_gaugeMC";
            case 4:
                return "_monticMC";
            default:
                return null;
        }

    }

}
