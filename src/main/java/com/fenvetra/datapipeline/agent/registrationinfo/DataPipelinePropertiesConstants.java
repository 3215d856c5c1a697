/*
 * Holds the string keys under which the pipeline agent's settings are looked up in a properties
 * map. Each key is the shared "datapipeline" prefix followed by a dotted suffix, so ACCOUNT_ID
 * resolves to "datapipeline.controller.accountId".
 */
package com.fenvetra.datapipeline.agent.registrationinfo;

public class DataPipelinePropertiesConstants
{
    /**
     * Every key below is built from this prefix, so changing it renames every property the
     * supplied map must contain.
     */
    private final static String PROPERTY_PREFIX = "datapipeline";

    public static final String ACCOUNT_ID = PROPERTY_PREFIX + ".controller.accountId";
    public static final String MACHINE_ID = PROPERTY_PREFIX + ".controller.machineId";
    public static final String ACCOUNT_KEY = PROPERTY_PREFIX + ".controller.accountKey";
    public static final String ACCOUNT_NAME = PROPERTY_PREFIX + ".controller.accountName";
    public static final String ACCESS_KEY = PROPERTY_PREFIX + ".controller.accessKey";
    public static final String APPLICATION_ID = PROPERTY_PREFIX + ".controller.applicationId";
    public static final String APPLICATION_NAME = PROPERTY_PREFIX + ".controller.applicationName";
    public static final String TIER_NAME = PROPERTY_PREFIX + ".controller.tierName";
    public static final String NODE_NAME = PROPERTY_PREFIX + ".controller.nodeName";
    public static final String NODE_ID = PROPERTY_PREFIX + ".controller.nodeId";
    public static final String MAX_ERROR_COUNT = PROPERTY_PREFIX + ".max.error.count";

    /**
     * The endpoint and HTTP connection keys follow; CONNECTION_TIMEOUT, for example, resolves to
     * "datapipeline.connection.timeout".
     */
    public static final String MAX_CALLS_BETWEEN_ATTEMPTS = PROPERTY_PREFIX + ".max.calls.between.attempts";
    public static final String ENTITY_EDGE_SERVICE_HOST = PROPERTY_PREFIX + ".entity.service.host";
    public static final String ENTITY_EDGE_SERVICE_PORT = PROPERTY_PREFIX + ".entity.service.port";
    public static final String METRIC_EDGE_SERVICE_HOST = PROPERTY_PREFIX + ".metric.service.host";
    public static final String METRIC_EDGE_SERVICE_PORT = PROPERTY_PREFIX + ".metric.service.port";
    public static final String CONTROLLER_HOST = PROPERTY_PREFIX + ".controller.host";
    public static final String CONTROLLER_PORT = PROPERTY_PREFIX + ".controller.port";
    public static final String CONTROLLER_IS_SSL = PROPERTY_PREFIX + ".controller.isSSL";
    public static final String CONNECTION_REQUEST_TIMEOUT = PROPERTY_PREFIX + ".connection.request.timeout";
    public static final String CONNECTION_TIMEOUT = PROPERTY_PREFIX + ".connection.timeout";
    public static final String CONNECTIONS_FOR_HOST = PROPERTY_PREFIX + ".connections.for.host";
    public static final String MAX_CONNECTIONS = PROPERTY_PREFIX + ".max.connections";

    /**
     * The constructor is private, so the class is never instantiated and is used only through its
     * static constants.
     */
    private DataPipelinePropertiesConstants()
    {

    }
}
