/*
 * Groups fixed numeric limits, timing values and a service name as public static final fields, and
 * its private constructor stops the class from being instantiated from outside.
 */
package com.fenvetra.datapipeline.agent.util;

/**
 * Class to keep all constants needed for DataPipeline agent modules.
 *
 */
public class DataPipelineAgentConstants {

    /**
     * This is written without the digit separator the other limits use, but 5000 and 5_000 are the
     * same int value.
     */
    public static final int MAX_INTERACTION_REGISTER = 5000;

    public static final int MAX_ENTITY_REGISTER = 10_000;

    public static final int MAX_ENTITY_RELATIONSHIPS_REGISTER = 5_000;

    public static final int MAX_MONITORED_OBJECTS = 10_000;

    public static final String SERVICE_NAME = "DataPipelineService";

    public static final int INITIAL_DELAY_IN_SECONDS = 10;

    public static final int DEFAULT_REGISTRATION_INTERVAL = 10;

    private DataPipelineAgentConstants() {
    }
}
