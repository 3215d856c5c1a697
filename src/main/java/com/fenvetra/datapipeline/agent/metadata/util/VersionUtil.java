package com.fenvetra.datapipeline.agent.metadata.util;

import com.appdynamics.edge.platform.proto.v1.Entity;
import com.appdynamics.edge.platform.proto.v1.Interaction;

/**
 * VersionUtil class holds utility methods for testing object equality within
 * objects generated in the Protobuf class (all of which have an equals method)
 * _except_ in cases where either of two identical objects themselves hold a
 * version value (which should be ignored when testing object equality).
 * <p>
 * For instance, Protobuf classes Entity and Interaction hold a version field,
 * so if we tested them for equality then we would likely get false when
 * comparing two identical (for all practical purposes) Entity and/or
 * Interaction objects with different version values.
 * <p>
 * Thus, with respect to objects of the aforementioned types, we instead use
 * these methods to compare the objects without accounting for version
 * value.
 */
public final class VersionUtil {

    /**
     * Not instantiable; the class holds only static helpers.
     */
    private VersionUtil() {
    }

    /**
     * Compares the values of the provided {@code entity1} and {@code entity2}
     * without paying any attention to the version value of the objects.
     *
     * @param entity1 : (Protobuf) Entity instance
     * @param entity2 : (Protobuf) Entity instance
     * @return boolean value indicating the equality of the arguments, without
     * accounting for the version value of the objects.
     */
    public static boolean areEntityVersionsEqual(Entity entity1, Entity entity2) {
        // Equality here covers only the client temporary id, display name and attributes; any
        // other field, version included, may differ and still count as equal. Both arguments must
        // be non-null, since the first one is dereferenced directly.
        return (entity1.getClientTemporaryId().equals(entity2.getClientTemporaryId())) &&
                (entity1.getDisplayName().equals(entity2.getDisplayName())) &&
                (entity1.getAttributes().equals(entity2.getAttributes()));
    }

    /**
     * Compares the values of the provided {@code interaction1} and
     * {@code interaction2} without paying any attention to the version value
     * of the objects.
     *
     * @param interaction1 : (Protobuf) Interaction instance
     * @param interaction2 : (Protobuf) Interaction instance
     * @return boolean value indicating the equality of the arguments, without
     * accounting for the version value of the objects.
     */
    public static boolean areInteractionVersionsEqual(Interaction interaction1,
                                                      Interaction interaction2) {
        // Only the client temporary id and properties are compared, so interactions that differ in
        // any other field still count as equal. Both arguments must be non-null.
        return (interaction1.getClientTemporaryId().equals(interaction2.getClientTemporaryId())) &&
                (interaction1.getProperties().equals(interaction2.getProperties()));
    }
}
