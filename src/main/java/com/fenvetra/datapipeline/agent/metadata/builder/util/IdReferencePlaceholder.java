/*
 * Keeps a temporary id and an optional identifier, and builds the matching IdReference on demand
 * through BuilderUtil.getIdReference.
 */
package com.fenvetra.datapipeline.agent.metadata.builder.util;

import com.appdynamics.edge.platform.proto.v1.IdReference;
import com.appdynamics.edge.platform.proto.v1.Identifier;

public class IdReferencePlaceholder {
    private final String clientTemporaryId;
    private final Identifier identifier;
    /**
     * Both fields are null here, so getIdReference on the default instance returns the default
     * IdReference.
     */
    private static final IdReferencePlaceholder DEFAULT_INSTANCE = new IdReferencePlaceholder(null, null);

    public IdReferencePlaceholder(String clientTemporaryId, Identifier identifier) {
        this.clientTemporaryId = clientTemporaryId;
        this.identifier = identifier;
    }

    public String getClientTemporaryId(){
        return clientTemporaryId;
    }

    /**
     * A new IdReference is built on each call.
     */
    public IdReference getIdReference(){
        return BuilderUtil.getIdReference(clientTemporaryId, identifier);
    }

    public static IdReferencePlaceholder getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
