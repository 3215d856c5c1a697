/*
 * Wraps a concurrent map of pipeline settings and exposes each entry as a typed value, with one
 * getter per key from DataPipelinePropertiesConstants. The constructor copies the caller's
 * entries, and the update methods add or overwrite entries in place, so later getter calls see the
 * new values. Each typed lookup parses a String value or casts an already boxed one. A missing key
 * yields a default, a -1 or a null, and every lookup except the long one logs a warning. toString
 * reads every getter but masks the two credential fields.
 */
package com.fenvetra.datapipeline.agent.registrationinfo;

import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogContext;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogId;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.Map;

/**
 *
 * DataPipelinePropertiesInfo contains properties associated to DataPipeline service
 */
public class DataPipelinePropertiesInfo
{

    private final IADLogger logger = ADLoggerFactory.getLogger(DataPipelineAgentLogContext.DATA_PIPELINE_SERVICE_COMPONENT + this.getClass().getSimpleName());

    /**
     * This map holds both the entries copied in at construction and those added by the update
     * methods; getters read it on every call, so no value is cached.
     */
    private ADConcurrentHashMap<String, Object> propertiesMap = new ADConcurrentHashMap<>();

    public DataPipelinePropertiesInfo(Map<String, Object> dataPipelinePropertiesInfoPropertyMap)
    {
        // Entries are copied, so adding or removing keys in the caller's map afterwards does not
        // change this one.
        propertiesMap.putAll(dataPipelinePropertiesInfoPropertyMap);
        // toString calls every getter, so each absent string, int or boolean key logs its own
        // warning during construction.
        logger.info(DataPipelineAgentLogId.DPA000002.getLogMessage() + toString());
    }

    /**
     * This package-private bulk update logs nothing, unlike updatePropertyValue, and keys that are
     * absent from updatedValues keep their old values.
     */
    void updatePropertyValues(Map<String, Object> updatedValues)
    {
        propertiesMap.putAll(updatedValues);
    }

    public void updatePropertyValue(String propName, String propValue)
    {
        // The value is stored as a String, so the typed getters parse it later; "8080" stored
        // under the entity port key comes back as 8080 from getEntityServicePort.
        propertiesMap.put(propName, propValue);
        logger.info(String.format(DataPipelineAgentLogId.DPA000083.getLogMessage(), propName, propValue));
    }

    private long getLongProperty(String propName, long defaultValue)
    {
        Object propValueObj = propertiesMap.get(propName);
        if (propValueObj != null)
        {
            // A String is parsed, so "42" yields 42L, and a malformed string throws
            // NumberFormatException; any other value must be a Long, or the cast throws
            // ClassCastException.
            if (String.class.isAssignableFrom(propValueObj.getClass()))
            {
                return Long.parseLong((String) propValueObj);
            }
            else
                return (Long) propValueObj;
        }

        // A missing key falls back to the caller's default, without the warning the other lookups
        // log.
        return defaultValue;
    }

    private String getStringProperty(String propName)
    {
        Object propValueObj = propertiesMap.get(propName);
        if (propValueObj != null)
        {
            // Any non-null value is cast, so a value stored as another type throws
            // ClassCastException here.
            return (String) propValueObj;
        }

        // An absent key is logged and returned as null, and toString appends it as the text
        // "null".
        logger.warn(String.format(DataPipelineAgentLogId.DPA000076.getLogMessage(), propName));
        return null;
    }

    private int getIntegerProperty(String propName)
    {
        Object propValueObj = propertiesMap.get(propName);
        if (propValueObj != null)
        {
            // This uses the same parse-or-cast rule as the long lookup, except that a boxed value
            // must be an Integer; a stored Long would throw ClassCastException.
            if (String.class.isAssignableFrom(propValueObj.getClass()))
            {
                return Integer.parseInt((String) propValueObj);
            }
            else
            {
                return (Integer) propValueObj;
            }
        }

        logger.warn(String.format(DataPipelineAgentLogId.DPA000076.getLogMessage(), propName));
        // There is no default parameter, so every missing integer setting comes back as -1 and
        // cannot be told apart from a stored -1.
        return -1;
    }

    private boolean getBooleanProperty(String propName, boolean defaultValue)
    {
        Object propValueObj = propertiesMap.get(propName);
        if (propValueObj != null)
        {
            if (String.class.isAssignableFrom(propValueObj.getClass()))
            {
                // Boolean.parseBoolean returns true only for "true" in any case, so "yes" or "1"
                // reads as false instead of failing.
                return Boolean.parseBoolean((String) propValueObj);
            }
            else
            {
                return (Boolean) propValueObj;
            }
        }

        logger.warn(String.format(DataPipelineAgentLogId.DPA000076.getLogMessage(), propName));
        return defaultValue;
    }

    public long getAccountId()
    {
        // A missing account id returns -1L, and no warning is logged.
        return getLongProperty(DataPipelinePropertiesConstants.ACCOUNT_ID, -1L);
    }

    public String getMachineId()
    {
        return getStringProperty(DataPipelinePropertiesConstants.MACHINE_ID);
    }

    public String getAccountKey()
    {
        return getStringProperty(DataPipelinePropertiesConstants.ACCOUNT_KEY);
    }

    public String getAccountName()
    {
        return getStringProperty(DataPipelinePropertiesConstants.ACCOUNT_NAME);
    }

    public String getAccessKey()
    {
        return getStringProperty(DataPipelinePropertiesConstants.ACCESS_KEY);
    }

    public String getApplicationName()
    {
        return getStringProperty(DataPipelinePropertiesConstants.APPLICATION_NAME);
    }

    public String getApplicationId()
    {
        return getStringProperty(DataPipelinePropertiesConstants.APPLICATION_ID);
    }

    public String getTierName()
    {
        return getStringProperty(DataPipelinePropertiesConstants.TIER_NAME);
    }

    public String getNodeName()
    {
        return getStringProperty(DataPipelinePropertiesConstants.NODE_NAME);
    }

    public String getNodeId()
    {
        return getStringProperty(DataPipelinePropertiesConstants.NODE_ID);
    }

    public String getEntityServiceHost()
    {
        return getStringProperty(DataPipelinePropertiesConstants.ENTITY_EDGE_SERVICE_HOST);
    }

    public int getEntityServicePort()
    {
        return getIntegerProperty(DataPipelinePropertiesConstants.ENTITY_EDGE_SERVICE_PORT);
    }

    public String getMetricServiceHost()
    {
        return getStringProperty(DataPipelinePropertiesConstants.METRIC_EDGE_SERVICE_HOST);
    }

    public int getMetricServicePort()
    {
        return getIntegerProperty(DataPipelinePropertiesConstants.METRIC_EDGE_SERVICE_PORT);
    }

    public int getMaxErrorCount()
    {
        return getIntegerProperty(DataPipelinePropertiesConstants.MAX_ERROR_COUNT);
    }

    public int getMaxCallsBetweenAttempts()
    {
        return getIntegerProperty(DataPipelinePropertiesConstants.MAX_CALLS_BETWEEN_ATTEMPTS);
    }

    public String getControllerHost()
    {
        return getStringProperty(DataPipelinePropertiesConstants.CONTROLLER_HOST);
    }

    /**
     * The controller port is read as a String, unlike the service ports, so it is not parsed and a
     * missing key yields null, not -1.
     */
    public String getControllerPort()
    {
        return getStringProperty(DataPipelinePropertiesConstants.CONTROLLER_PORT);
    }

    public boolean isSSL()
    {
        // SSL defaults to true when the key is absent, after the missing-key warning is logged.
        return getBooleanProperty(DataPipelinePropertiesConstants.CONTROLLER_IS_SSL, true);
    }

    public int getConnectionRequestTimeout()
    {
        return getIntegerProperty(DataPipelinePropertiesConstants.CONNECTION_REQUEST_TIMEOUT);
    }

    public int getConnectionTimeout()
    {
        return getIntegerProperty(DataPipelinePropertiesConstants.CONNECTION_TIMEOUT);
    }

    public int getConnectionsForHost()
    {
        return getIntegerProperty(DataPipelinePropertiesConstants.CONNECTIONS_FOR_HOST);
    }

    public int getMaxConnections()
    {
        return getIntegerProperty(DataPipelinePropertiesConstants.MAX_CONNECTIONS);
    }

    @Override
    public String toString()
    {
        // Both credential fields print "****" in place of their values; every other field shows
        // its getter's result, including null or -1 for missing keys.
        final StringBuilder sb = new StringBuilder("DataPipelinePropertiesInfo{");
        sb.append("accountId=").append(getAccountId());
        sb.append(", machineId='").append(getMachineId()).append('\'');
        sb.append(", accountKey='").append("****").append('\'');
        sb.append(", accountName='").append(getAccountName()).append('\'');
        sb.append(", accessKey='").append("****").append('\'');
        sb.append(", applicationName='").append(getApplicationName()).append('\'');
        sb.append(", applicationId='").append(getApplicationId()).append('\'');
        sb.append(", tierName='").append(getTierName()).append('\'');
        sb.append(", nodeName='").append(getNodeName()).append('\'');
        sb.append(", nodeId='").append(getNodeId()).append('\'');
        sb.append(", entityServiceHost='").append(getEntityServiceHost()).append('\'');
        sb.append(", entityServicePort=").append(getEntityServicePort());
        sb.append(", maxErrorCount='").append(getMaxErrorCount()).append('\'');
        sb.append(", metricServiceHost='").append(getMetricServiceHost()).append('\'');
        sb.append(", metricServicePort=").append(getMetricServicePort());
        sb.append(", maxCallsBetweenAttempts='").append(getMaxCallsBetweenAttempts()).append('\'');
        sb.append(", controllerHost='").append(getControllerHost()).append('\'');
        sb.append(", controllerPort='").append(getControllerPort()).append('\'');
        sb.append(", isSSL='").append(isSSL()).append('\'');
        sb.append(", connectionRequestTimeout='").append(getConnectionRequestTimeout()).append('\'');
        sb.append(", connectionTimeout='").append(getConnectionTimeout()).append('\'');
        sb.append(", connectionsForHost='").append(getConnectionsForHost()).append('\'');
        sb.append(", maxConnections='").append(getMaxConnections()).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
