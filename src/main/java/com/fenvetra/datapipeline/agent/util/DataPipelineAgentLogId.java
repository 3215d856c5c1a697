/*
 * Enumerates coded log messages, pairing each constant with a message template, and getLogMessage
 * joins the constant's name to its template. The templates use two placeholder styles. Brace
 * markers are expanded by a parameterized logger, and percent specifiers are expanded by
 * String.format. The enum fills in neither, so callers must supply the arguments in template order
 * with the matching mechanism. The constants are grouped by comment, and their names form the
 * visible message ids.
 */
package com.fenvetra.datapipeline.agent.util;

/**
 * The ids come from name(), so renaming a constant changes the id printed in every message built
 * from it.
 */
public enum DataPipelineAgentLogId {

    // Service Component
    DPA000001("DataPipelineServiceComponent is initialized successfully"),
    /**
     * There is no placeholder here; the trailing colon and space let the caller append the
     * attribute text directly.
     */
    DPA000002("DataPipelineProperties are initialized successfully with attributes: "),

    /**
     * The two %s specifiers are filled in order, so format arguments "db" and "timeout" give
     * "Unable to connect to db, because of timeout".
     */
    DPA000003("Unable to connect to %s, because of %s"),


    // Metadata Polling Task
    DPA000004("Polling task has been rescheduled with refresh interval of %d seconds"),
    DPA000005("Health check is back to normal"),

    /**
     * String.format leaves {} untouched, so this template only gets a value when a brace-style
     * logger expands it.
     */
    DPA000006("Interaction built as [{}] "),
    DPA000007("DataPipelineRegisterTask running at its periodic interval"),
    DPA000008("Registering new Interaction [{}] "),
    DPA000009("Registering new Entity [{}] "),
    DPA000010("Metadata channel is in Connection Backoff Time"),
    DPA000011("No entities to register"),

    DPA000012("Successfully registered [%d] entities"),
    DPA000013("Successfully registered [%d] interactions"),
    DPA000014("Metadata Registration request Failed"),
    DPA000015("Metadata Registration request is Cancelled"),
    /**
     * The three markers take, left to right, the entity count, the interaction count and the
     * entityRelationship count.
     */
    DPA000016("Registering [{}] entities, [{}] interactions and [{}] entityRelationships"),
    DPA000017("Metadata Registration request is successful with serverResponseId:[%s]"),
    DPA000018("Metadata Registration request already running"),

    // Metric Sender
    DPA000019("Metric channel is in Connection Backoff Time"),
    DPA000020("Sending metric data for [{}] metrics with timestamp [{}]"),
    /**
     * %tQ prints a long, Date or Calendar timestamp as milliseconds since the epoch. The first %s
     * is the identifier count and the last %s is the server response id.
     */
    DPA000021("Successfully sent metrics for %s metric identifiers with timestamp [%tQ] and serverResponseId:[%s]"),
    DPA000022("Failed to send metrics with timestamp [%tQ]"),
    DPA000023("Request to send metrics with timestamp [%tQ] is cancelled"),
    DPA000024("Metric Sender request already running"),

    /**
     * The arguments go in this order: %d error code, then %s message, then %s client request id;
     * only the message is not wrapped in brackets.
     */
    DPA000025("Metadata Registration request returned error, with error code:[%d] and error message:%s, for clientRequestId:[%s]"),
    DPA000026("Identifying properties are null, returning null entity"),
    DPA000027("Interaction typeId is null, returning null interaction"),
    DPA000028("Successfully created entity [{}] "),
    DPA000029("Interaction with clientTemporary Id:[%s] not registered with error:%s"),
    DPA000030("Entity with clientTemporary Id:[%s] not registered with error:%s"),

    DPA000031("TypeId is null, returning null entity"),
    DPA000032("TailEntity is null, returning null interaction"),
    DPA000033("DataFlowInfo is null, so cannot create interaction"),
    DPA000034("Interaction not registered yet, so identifier is not known. Hence dropping metrics for Dataflow [%s]"),
    /**
     * Four brace markers need four logger arguments, in order: metric count, object count,
     * timestamp and client request id.
     */
    DPA000035("Sending [{}] metrics for [{}] entities/interactions for timestamp [{}] with clientRequestId:[{}] to metric edge service"),
    DPA000036("Invalid measurement type [%s] for the object: [%s]"),

    DPA000037("Aggregator not initialized for the measurement type [%s] for the object: [%s]"),
    DPA000038("Valid Aggregator not found. Returning dummy aggregator for metric identifier: [{}]"),
    /**
     * The first marker takes the limit value and the second takes the metric identifier.
     */
    DPA000039("Limit reached for maximum number of unique metrics that can be registered by an agent which is [{}]. Returning dummy aggregator for metric identifier: [{}]"),
    DPA000040("Not reporting metric as Aggregator unchanged for metric identifier: [{}]"),
    DPA000041("Invalid measurement type: [%s]"),

    // BaseMetricHandler
    DPA000042("Aggregator not defined for measurement type: [%s]"),
    DPA000043("Invalid monitored object typeId: [%s]"),
    DPA000044("Entity identifier is null, cannot report metrics"),
    DPA000045("Interaction identifier is null, cannot report metrics"),
    DPA000046("Reporting metrics for monitored object [{}] for targets: [{}]"),
    DPA000047("MonitoredObject identifier was found null for entity identifier [%s]"),
    DPA000048("MonitoredObject identifier was found null for [%s] of interaction identifier [%s]"),

    // MessageRateMetricHandler
    DPA000049("Message payload is null, not reporting message rate metrics for [{}]"),
    DPA000050("Reporting message rate metrics for [{}]"),

    DPA000051("EntityRelationship typeId is null, returning null entityRelationship"),
    DPA000052("ParentEntity is null, returning null entityRelationship"),
    DPA000053("ChildEntity is null, returning null entityRelationship"),
    DPA000054("EntityRelationship built as [{}]"),
    DPA000055("Registering new EntityRelationship [{}]"),
    DPA000056("EntityRelationship with clientTemporaryId:[%s] not registered with error:%s"),
    DPA000057("Successfully registered [%d] entityRelationships"),
    DPA000058("Message payload is null, not reporting message size metrics for [{}]"),
    DPA000059("Reporting message size metrics for [{}]"),
    DPA000060("Message processing time is not a positive value, not reporting message processing time metrics for [{}]"),
    DPA000061("Reporting message processing time metrics for [{}]"),
    DPA000062("Consumer lag is not a positive value, not reporting consumer lag metrics for [{}]"),
    DPA000063("Reporting consumer lag metrics for [{}]"),
    DPA000064("Entity not registered yet, so identifier is not known. Hence dropping metrics for Entity [%s]"),
    DPA000065("Not reporting metrics because this metric handler is not valid for the monitored object [%s]"),
    DPA000066("Tail entity is null. Cannot create interaction."),
    DPA000067("Interaction Builder is null. Cannot create interaction."),
    DPA000068("ClientTemporaryId is not set for headEntity. Cannot create interaction."),
    DPA000069("ClientTemporaryId is not set for tailEntity. Cannot create interaction."),
    DPA000070("Parent entity is null. Cannot create entityRelationship."),
    DPA000071("Child entity is null. Cannot create entityRelationship."),
    DPA000072("EntityRelationship Builder is null. Cannot create entityRelationship."),
    DPA000073("ClientTemporaryId is not set for parentEntity. Cannot create entityRelationship."),
    DPA000074("ClientTemporaryId is not set for childEntity. Cannot create entityRelationship."),
    /**
     * %d takes the limit, so passing 10000 yields "[10000]" with no grouping separators.
     */
    DPA000075("Maximum metrics limit reached [%d] no new metrics can be created. This exception will not repeat until restart."),

    // Auth handling
    DPA000076("Property with name [%s] is null"),
    DPA000077("Unable to request token [%s] "),
    DPA000078("No token received"),
    DPA000079("Error parsing JWT json response"),
    DPA000080("Unable to get request token using credentials [%s] "),
    /**
     * This ends with a literal space after the bracket, which stays in the formatted text.
     */
    DPA000081("Unable to update the token in AuthTokenRegistry [%s] "),
    DPA000082("Unable to request token. Error not available. "),
    /**
     * Both %s specifiers are filled positionally: first the property name, then its new value.
     */
    DPA000083("Updating Property [%s] with new value [%s] "),
    DPA000084("Message payload is null, not reporting message processing time metrics for [{}]"),

    DPA000085("Returning as source/sink entity representation is empty."),
    DPA000086("Generated interaction string representation [%s] for source: [%s], sink: [%s], context; [%s]."),

    /**
     * The lone semicolon closes the constant list so that fields and a constructor can follow; the
     * comma left after the last constant is legal.
     */
    ;

    /**
     * The raw template is assigned only in the constructor, once per constant.
     */
    private String logDescription;

    /**
     * Enum constructors are implicitly private. This one runs once for each constant during class
     * initialization, storing that constant's argument.
     */
    DataPipelineAgentLogId(String msg) {
        logDescription = msg;
    }

    /**
     * The name and template are joined with ": ", so DPA000011 returns "DPA000011: No entities to
     * register". The prefix contains no % or braces, so formatting the returned string fills only
     * the template's own placeholders.
     */
    public String getLogMessage() {
        return name() + ": " + logDescription;
    }
}
