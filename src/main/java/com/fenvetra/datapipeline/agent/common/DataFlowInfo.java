/*
 * Describes one data flow between a source entity and a sink entity, with its interaction type, a
 * properties map and an attributes map. Everything except the context entity and the attribute
 * contents is fixed in the constructor. The context entity can be set later, and attributes are
 * added one at a time. toString prints every part, including any that are null.
 */
package com.fenvetra.datapipeline.agent.common;

import com.appdynamics.datapipeline.model.interaction.DataPipelineInteractionTypes;
import com.appdynamics.edge.platform.proto.v1.Entity;
import com.appdynamics.edge.platform.proto.v1.PropertySetProto;

import java.util.HashMap;
import java.util.Map;

public class DataFlowInfo {

    private final Entity sourceEntity;

    private final Entity sinkEntity;

    /**
     * Only reassignable field; it stays null until setContextEntity is called, and toString then
     * prints it as null.
     */
    private Entity contextEntity;

    private final DataPipelineInteractionTypes dataPipelineInteractionType;

    /**
     * Never null. A null constructor argument is replaced by an empty HashMap, and a non-null map
     * is stored as given, so the caller and this object share the same map.
     */
    private final Map<String, PropertySetProto.Value> properties;

    /**
     * Starts empty and grows only through addAttribute. getAttributes returns this same live map.
     */
    private Map<String, PropertySetProto.Value> attributes = new HashMap<>();

    public DataFlowInfo(Entity sourceEntity, Entity sinkEntity, DataPipelineInteractionTypes dataPipelineInteractionType,
            Map<String, PropertySetProto.Value> properties) {
        this.sourceEntity = sourceEntity;
        this.sinkEntity = sinkEntity;
        this.dataPipelineInteractionType = dataPipelineInteractionType;
        if (properties == null) {
            this.properties = new HashMap<>();
        } else {
            this.properties = properties;
        }
    }

    public Entity getSourceEntity() {
        return sourceEntity;
    }

    public Entity getSinkEntity() {
        return sinkEntity;
    }

    public DataPipelineInteractionTypes getDataPipelineInteractionType() {
        return dataPipelineInteractionType;
    }

    public Map<String, PropertySetProto.Value> getProperties() {
        return properties;
    }

    public Map<String, PropertySetProto.Value> getAttributes() {
        return attributes;
    }

    /**
     * HashMap.put semantics apply: adding an existing key replaces its earlier value.
     */
    public void addAttribute(String key, PropertySetProto.Value value) {
        attributes.put(key, value);
    }

    public Entity getContextEntity() {
        return contextEntity;
    }

    public void setContextEntity(Entity contextEntity) {
        this.contextEntity = contextEntity;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DataFlowInfo{");
        sb.append("interactionType='").append(dataPipelineInteractionType).append('\'');
        sb.append(", sourceEntity={").append(sourceEntity).append("}");
        sb.append(", sinkEntity={").append(sinkEntity).append("}");
        sb.append(", contextEntity={").append(contextEntity).append("}");
        sb.append(", properties={").append(properties).append("}");
        sb.append(", attributes={").append(attributes).append("}");
        sb.append("}");
        return sb.toString();
    }
}
