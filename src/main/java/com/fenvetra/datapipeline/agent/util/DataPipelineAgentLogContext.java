package com.fenvetra.datapipeline.agent.util;

/**
 * Holds string prefixes rooted at DATA_PIPELINE_BASE. Every value ends with a dot, so appending a
 * name yields a dotted path such as "com.fenvetra.datapipeline.metric.x".
 */
public class DataPipelineAgentLogContext {

    public static final String DATA_PIPELINE_BASE = "com.fenvetra.datapipeline.";

    public static final String DATA_PIPELINE_METADATA_BUILDER = DATA_PIPELINE_BASE + "metadatabuilder.";

    public static final String DATA_PIPELINE_SERVICE_COMPONENT = DATA_PIPELINE_BASE + "service.";

    public static final String DATA_PIPELINE_ENTITY_COMMUNICATION_CHANNEL =
        DATA_PIPELINE_BASE + "entitycommunicationchannel.";

    public static final String DATA_PIPELINE_METRIC_COMMUNICATION_CHANNEL =
        DATA_PIPELINE_BASE + "metriccommunicationchannel.";

    public static final String DATA_PIPELINE_ENTITY_REGISTRY = DATA_PIPELINE_BASE + "entityregistry.";

    public static final String DATA_PIPELINE_ENTITY_REGISTER_TASK = DATA_PIPELINE_BASE + "entityregistertask.";

    public static final String DATA_PIPELINE_METRIC = DATA_PIPELINE_BASE + "metric.";

    public static final String DATA_PIPELINE_AUTH = DATA_PIPELINE_BASE + "auth.";

    private DataPipelineAgentLogContext() {
    }
}
