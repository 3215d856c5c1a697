/*
 * Mutable carrier for everything reported about one pipeline event, filled through setters with no
 * constructor arguments. It carries either an Interaction with its type or a DataFlowInfo, plus
 * business transaction info, a target entity, message batch counters, timing, lag and the set of
 * metric targets to report. The lag and message payload are read by the metric handlers.
 * metricTargets says which of them should run.
 */
package com.fenvetra.datapipeline.agent.common;

import com.appdynamics.datapipeline.model.interaction.DataPipelineInteractionTypes;
import com.appdynamics.edge.platform.proto.v1.Entity;
import com.appdynamics.edge.platform.proto.v1.Interaction;

import java.util.HashSet;
import java.util.Set;

public class DataPipelineAgentPayload {

    private Interaction interaction;

    private DataPipelineInteractionTypes dataPipelineInteractionType;

    private DataFlowInfo dataFlowInfo;

    private BTInfo btInfo;

    private Entity targetEntity;

    private MessagePayload messagePayload;

    /**
     * Defaults to 0. The processing-time handler reads its values from messagePayload, not from
     * this field.
     */
    private long processingTimeInMillis;

    /**
     * Defaults to 0. The consumer-lag handler reports only values above 0, so an unset lag is
     * never reported.
     */
    private long lagAmount;

    /**
     * HashSet, so adding the same target twice keeps one entry. getMetricTargets returns this live
     * set, not a copy.
     */
    private Set<MetricTarget> metricTargets = new HashSet<>();

    public Interaction getInteraction() {
        return interaction;
    }

    public void setInteraction(Interaction interaction) {
        this.interaction = interaction;
    }

    public DataPipelineInteractionTypes getDataPipelineInteractionType() {
        return dataPipelineInteractionType;
    }

    public void setDataPipelineInteractionType(DataPipelineInteractionTypes dataPipelineInteractionType) {
        this.dataPipelineInteractionType = dataPipelineInteractionType;
    }

    public DataFlowInfo getDataFlowInfo() {
        return dataFlowInfo;
    }

    public void setDataFlowInfo(DataFlowInfo dataFlowInfo) {
        this.dataFlowInfo = dataFlowInfo;
    }

    public BTInfo getBtInfo() {
        return btInfo;
    }

    public void setBtInfo(BTInfo btInfo) {
        this.btInfo = btInfo;
    }

    public Entity getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(Entity targetEntity) {
        this.targetEntity = targetEntity;
    }

    public MessagePayload getMessagePayload() {
        return messagePayload;
    }

    public void setMessagePayload(MessagePayload messagePayload) {
        this.messagePayload = messagePayload;
    }

    public long getProcessingTimeInMillis() {
        return processingTimeInMillis;
    }

    public void setProcessingTimeInMillis(long processingTimeInMillis) {
        this.processingTimeInMillis = processingTimeInMillis;
    }

    public long getLagAmount() {
        return lagAmount;
    }

    public void setLagAmount(long lagAmount) {
        this.lagAmount = lagAmount;
    }

    public Set<MetricTarget> getMetricTargets() {
        return metricTargets;
    }

    public void addMetricTarget(MetricTarget metricTarget) {
        metricTargets.add(metricTarget);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DataPipelineAgentPayload{");
        // A non-null interaction takes precedence: its type is printed with it and dataFlowInfo is
        // left out. Only when interaction is null is dataFlowInfo printed instead.
        if (interaction != null) {
            sb.append("interaction={").append(interaction).append("}, ");
            sb.append("interactionType={").append(dataPipelineInteractionType).append("}, ");
        } else {
            sb.append("dataFlowInfo={").append(dataFlowInfo).append("}, ");
        }
        sb.append("btInfo={").append(btInfo).append("}, ");
        sb.append("targetEntity={").append(targetEntity).append("}, ");
        sb.append("messagePayload={").append(messagePayload).append("}");
        sb.append("processingTimeInMillis={").append(processingTimeInMillis).append("}");
        sb.append("lagAmount={").append(lagAmount).append("}");
        sb.append("metricTargets={").append(metricTargets).append("}");
        sb.append("}");
        return sb.toString();
    }
}
