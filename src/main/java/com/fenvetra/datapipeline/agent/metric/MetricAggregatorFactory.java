/*
 * Creates, stores and aggregates metric aggregators keyed by MetricIdentifier, with a cap on how
 * many may be registered. Two concurrent maps hold the forward and reverse mappings, and
 * registration and both unregister methods keep them in step. aggregateAll walks the reverse map
 * to turn each changed aggregator's raw value into a protobuf MeasurementValue. safeGetAggregator
 * is the creating path: once the approximate count reaches maxMetricsAllowed, it returns the
 * shared DummyMetricAggregator instead of registering. getAggregator only looks up and throws when
 * nothing is registered.
 */
package com.fenvetra.datapipeline.agent.metric;

import com.appdynamics.edge.platform.proto.v1.Distribution;
import com.appdynamics.edge.platform.proto.v1.LongValuesDistribution;
import com.appdynamics.edge.platform.proto.v1.MeasurementValue;
import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.agent.metricgeneration.GenericRawMetricValue;
import com.fenvetra.agent.metricgeneration.MetricIdentifier;
import com.fenvetra.agent.metricgeneration.MetricType;
import com.fenvetra.agent.metricgeneration.aggregation.AMetricAggregator;
import com.fenvetra.agent.metricgeneration.aggregation.IMetricAggregator;
import com.fenvetra.agent.metricgeneration.aggregation.IMetricAggregatorFactory;
import com.fenvetra.agent.metricgeneration.aggregation.types.DummyMetricAggregator;
import com.fenvetra.agent.metricgeneration.exceptions.MetricOverflowException;
import com.fenvetra.agent.metricgeneration.exceptions.MetricUnavailableException;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogContext;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogId;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Factory to generate a metric ({@link AMetricAggregator}) for a provided {@link MetricIdentifier}.
 * Once an {@link AMetricAggregator} is generated, it is returned when passed the same {@link MetricIdentifier}
 * using {@link #getAggregator(MetricIdentifier)} or {@link #safeGetAggregator(MetricIdentifier)}
 */
public class MetricAggregatorFactory implements IMetricAggregatorFactory<MetricIdentifier, MeasurementValue> {
    private static final String CLASS_NAME = MetricAggregatorFactory.class.getSimpleName();
    private static final IADLogger logger = ADLoggerFactory.getLogger(DataPipelineAgentLogContext.DATA_PIPELINE_METRIC + CLASS_NAME);

    private final DataPipelineMeasurementSchemaMapper measurementMapper;
    /**
     * Forward map used for lookups and for the capacity count.
     */
    private final ADConcurrentHashMap<MetricIdentifier, IMetricAggregator> metricIdentifierToAggregatorMap = new ADConcurrentHashMap<>();
    /**
     * Reverse map iterated by aggregateAll and used to unregister by aggregator instance.
     */
    private final ADConcurrentHashMap<IMetricAggregator, MetricIdentifier> aggregatorToMetricIdentifierMap = new ADConcurrentHashMap<>();
    /**
     * Makes the limit error log once per factory instance; purgeAll does not reset it.
     */
    private final AtomicBoolean hasFiredOverloadAlert = new AtomicBoolean(false);
    /**
     * Compared with the approximate map size. With 100 allowed and 100 registered, new identifiers
     * receive the dummy while existing ones still resolve to their aggregators.
     */
    private int maxMetricsAllowed;
    /**
     * Volatile so readers on other threads see the latest completion time; it stays 0 until the
     * first aggregateAll.
     */
    private volatile long lastAggregateTime = 0;

    public MetricAggregatorFactory(DataPipelineMeasurementSchemaMapper measurementMapper, int maxMetricsAllowed) {
        this.measurementMapper = measurementMapper;
        this.maxMetricsAllowed = maxMetricsAllowed;
    }

    @Override
    public IMetricAggregator safeGetAggregator(MetricIdentifier metricIdentifier) {

        IMetricAggregator aggregator = metricIdentifierToAggregatorMap.get(metricIdentifier);

        if (aggregator == null) {
            // Capacity is checked only for identifiers not yet registered, so existing metrics
            // keep working at the limit.
            if (isAtCapacity()) {
                logger.debugParams(DataPipelineAgentLogId.DPA000039.getLogMessage(), maxMetricsAllowed, metricIdentifier);
                return getEmptyAggregator();
            }
            // The mapper supplies a new aggregator for the measurement type. If it is null or the
            // dummy, registerAggregator returns the dummy without storing anything.
            aggregator = measurementMapper.getAggregator(metricIdentifier.getMeasurementTypeId(), logger);
            // Uses the returned instance rather than the new one, so when another thread
            // registered the same identifier first, both callers share the winner.
            aggregator = registerAggregator(metricIdentifier, aggregator);
        }
        return aggregator;
    }

    @Override
    public IMetricAggregator registerAggregator(MetricIdentifier metricIdentifier, IMetricAggregator metricAggregator) {
        // The dummy is never stored, so it never appears in aggregateAll or counts toward
        // capacity.
        if (metricIdentifier == null || metricAggregator == null || metricAggregator == DummyMetricAggregator.getInstance()) {
            logger.debugParams(DataPipelineAgentLogId.DPA000038.getLogMessage(), metricIdentifier);
            return DummyMetricAggregator.getInstance();
        }

        // putIfAbsent lets the first registration win; a losing aggregator is dropped and gets no
        // reverse entry.
        IMetricAggregator existingMetricAggregator = metricIdentifierToAggregatorMap.putIfAbsent(metricIdentifier, metricAggregator);
        if (existingMetricAggregator == null) {
            // putIfAbsent returns null if no value was associated with key, add the reverse mapping
            aggregatorToMetricIdentifierMap.put(metricAggregator, metricIdentifier);
        }
        return metricIdentifierToAggregatorMap.get(metricIdentifier);
    }

    @Override
    public void unregisterAggregator(MetricIdentifier metricIdentifier) {
        if (metricIdentifier != null) {
            // Removes the reverse entry keyed by the aggregator that was actually stored for this
            // identifier.
            IMetricAggregator metricAggregator = metricIdentifierToAggregatorMap.remove(metricIdentifier);
            aggregatorToMetricIdentifierMap.remove(metricAggregator);
        }
    }

    public void unregisterAggregator(IMetricAggregator metricAggregator) {
        if (metricAggregator != null) {
            // Mirrors the identifier-based removal, starting from the reverse map.
            MetricIdentifier metricIdentifier = aggregatorToMetricIdentifierMap.remove(metricAggregator);
            metricIdentifierToAggregatorMap.remove(metricIdentifier);
        }
    }

    @Override
    public IMetricAggregator getAggregator(MetricIdentifier metricIdentifier) throws MetricUnavailableException {
        // Pure lookup with no creation or capacity check; this is what
        // DataPipelineMetricsRegistry.getAggregator calls.
        IMetricAggregator registeredAggregator = metricIdentifierToAggregatorMap.get(metricIdentifier);
        if (registeredAggregator == null) {
            throw new MetricUnavailableException("Aggregator does not exist for metric " + metricIdentifier);
        }
        return registeredAggregator;
    }

    @Override
    public void purgeAll() {
        // Both maps are cleared together; the overload alert flag keeps its value.
        metricIdentifierToAggregatorMap.clear();
        aggregatorToMetricIdentifierMap.clear();
    }

    @Override
    public void purge(MetricIdentifier metricIdentifier) {
        unregisterAggregator(metricIdentifier);
    }

    public Map<MetricIdentifier, MeasurementValue> aggregateAll() {
        Map<MetricIdentifier, MeasurementValue> measurementValueMap = new HashMap<>();
        Set<Map.Entry<IMetricAggregator, MetricIdentifier>> entrySet = aggregatorToMetricIdentifierMap.entrySet();
        for (Map.Entry<IMetricAggregator, MetricIdentifier> entry : entrySet) {
            // Each registered aggregator must be an AMetricAggregator, because any other type
            // fails this cast.
            AMetricAggregator<GenericRawMetricValue> metricAggregator = (AMetricAggregator<GenericRawMetricValue>) entry.getKey();
            MetricIdentifier metricIdentifier = entry.getValue();
            // Aggregators that do not report a change add no entry; only their last aggregate
            // value is reset.
            if (!metricAggregator.isChanged()) {
                logger.debugParams(DataPipelineAgentLogId.DPA000040.getLogMessage(), metricIdentifier);
                metricAggregator.resetLastAggregateValue();
                continue;
            }
            // A null raw value, or a metric type that createMeasurementValue does not convert,
            // adds nothing to the result.
            GenericRawMetricValue rawMetricValue = metricAggregator.aggregate();
            if (rawMetricValue != null) {
                MeasurementValue measurementValue = createMeasurementValue(rawMetricValue, metricAggregator.getLatestTime());
                if (measurementValue != null) {
                    measurementValueMap.put(metricIdentifier, measurementValue);
                }
            }
        }
        // Set after the loop even when the returned map is empty.
        lastAggregateTime = System.currentTimeMillis();
        return measurementValueMap;
    }

    public long getLastAggregateTime() {
        return lastAggregateTime;
    }

    private boolean isAtCapacity() {
        // For example, with maxMetricsAllowed 50, an approximate size of 50 already counts as
        // full.
        return getCurrentWeight() >= maxMetricsAllowed;
    }

    private int getCurrentWeight() {
        // An approximate size is sufficient; the value may be stale by the time it's consumed.
        return metricIdentifierToAggregatorMap.fastApproximateSize();
    }

    private IMetricAggregator getEmptyAggregator() {
        // compareAndSet lets exactly one caller, the first to hit the limit, log the error.
        if (hasFiredOverloadAlert.compareAndSet(false, true)) {
            logMetricLimitReached();
        }
        return DummyMetricAggregator.getInstance();
    }

    private void logMetricLimitReached() {
        String msg = String.format(DataPipelineAgentLogId.DPA000075.getLogMessage(), maxMetricsAllowed);
        // The exception is only built to attach a stack trace to the log entry; it is not thrown.
        logger.error(msg, new MetricOverflowException(msg));
    }

    private MeasurementValue createMeasurementValue(GenericRawMetricValue rawMetricValue, long latestTime) {
        // Only long counters and long distributions are converted. For example, current 5, min 2,
        // max 9, sum 20 and count 4 map directly into the distribution fields.
        if (rawMetricValue.getMetricType().equals(MetricType.NUMBER_LONG)) {
            // A counter carries only the current value; min, max, sum, count and latestTime are
            // ignored.
            return MeasurementValue.newBuilder().setLongValue(rawMetricValue.getCurrent()).build();
        } else if (rawMetricValue.getMetricType().equals(MetricType.DISTRIBUTION_LONG)) {
            LongValuesDistribution longValuesDistribution = LongValuesDistribution.newBuilder()
                    .setCurrent(rawMetricValue.getCurrent())
                    .setMax(rawMetricValue.getMax())
                    .setMin(rawMetricValue.getMin())
                    .setSum(rawMetricValue.getSum())
                    .build();
            return MeasurementValue.newBuilder()
                    .setDistribution(Distribution.newBuilder()
                            .setCount(rawMetricValue.getCount())
                            .setLongValues(longValuesDistribution)
                            .setLatestTime(latestTime)
                            .build())
                    .build();
        }
        // Any other metric type yields null, which aggregateAll leaves out of its result.
        return null;
    }

    @VisibleForTesting
    boolean areMetricIdentifierMapsEmpty() {
        return aggregatorToMetricIdentifierMap.isEmpty() && metricIdentifierToAggregatorMap.isEmpty();
    }

}
