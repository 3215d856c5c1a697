/*
 * Static helpers for the metadata builders. They wrap strings and longs as property-set values,
 * turn a temporary id and an optional identifier into an IdReference, and concatenate parts into
 * lookup strings for interactions and entity relationships. IdReferencePlaceholder calls
 * getIdReference to build its reference on demand.
 */
package com.fenvetra.datapipeline.agent.metadata.builder.util;

import com.appdynamics.edge.platform.proto.v1.IdReference;
import com.appdynamics.edge.platform.proto.v1.Identifier;
import com.appdynamics.edge.platform.proto.v1.PropertySetProto;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogContext;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogId;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class BuilderUtil {
    private BuilderUtil(){}

    private static final IADLogger logger = ADLoggerFactory.getLogger(DataPipelineAgentLogContext.DATA_PIPELINE_METADATA_BUILDER
            + BuilderUtil.class.getSimpleName());

    public static PropertySetProto.Value getStringValue(String value){
        return PropertySetProto.Value.newBuilder().setStringValue(value).build();
    }

    public static PropertySetProto.Value getLongValue(long value){
        return PropertySetProto.Value.newBuilder().setLongValue(value).build();
    }

    public static boolean isStringEmpty(String str){
        return str == null || str.isEmpty();
    }

    /**
     * A null temporary id yields the default IdReference even when an identifier is given; a
     * non-null id gets the identifier only when one is present.
     */
    public static IdReference getIdReference(String clientTemporaryId, Identifier identifier) {
        if(clientTemporaryId == null) {
            return IdReference.getDefaultInstance();
        }

        IdReference.Builder idReferenceBuilder = IdReference.newBuilder().setClientTemporaryId(clientTemporaryId);

        if(identifier != null){
            idReferenceBuilder.setIdentifier(identifier);
        }

        return idReferenceBuilder.build();
    }

    /**
     * Source and sink are required, and a null or empty one logs a warning and returns null. Parts
     * are joined with no separator: source "a", sink "b" and context "c" give "abc", and a null or
     * empty context gives "ab".
     */
    public static String getStringForInteraction(String source, String sink, String context){
        if(isStringEmpty(source) || isStringEmpty(sink)){
            logger.warn(DataPipelineAgentLogId.DPA000085.getLogMessage());
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(source);
        sb.append(sink);
        if(!isStringEmpty(context)){
            sb.append(context);
        }

        String interactionString = sb.toString();
        // The guard skips the String.format work when trace logging is off.
        if(logger.isTraceEnabled()) {
            logger.trace(String.format(DataPipelineAgentLogId.DPA000086.getLogMessage(), interactionString, source, sink, context));
        }
        return interactionString;
    }

    public static String getStringForEntityRelationship(String parentId, String childId){
        return parentId + childId;
    }
}
