/*
 * Wraps a 128-bit UUID as two longs and renders it as a short Base64 key. Ids are either random or
 * derived from content: createHashedId joins strings and derives a name-based UUID from them.
 * generateUuId feeds createHashedId a sorted list of property entries, so the same properties give
 * the same id. Equality and hashing use only the two longs.
 */
package com.fenvetra.datapipeline.agent.metadata.identifier;

import com.appdynamics.edge.platform.proto.v1.PropertySetProto;
import com.google.common.annotations.VisibleForTesting;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;

public class Uuid {
    private long uuidMsb;
    private long uuidLsb;

    private Uuid(UUID uuid) {
        this.uuidMsb = uuid.getMostSignificantBits();
        this.uuidLsb = uuid.getLeastSignificantBits();
    }

    @VisibleForTesting
    UUID getUuid() {
        return new UUID(uuidMsb, uuidLsb);
    }

    public String getKey() {
        return toCompactString();
    }

    public String toCompactString() {
        Base64 codec = new Base64();
        byte[] encoded = codec.encode(bytesFromUUID(this));
        String s = new String(encoded);
        // 16 bytes encode to 24 standard Base64 characters ending in "==", so splitting on "="
        // keeps the first 22 characters as the key.
        return s.split("=")[0];
    }

    public String toString() {
        return getKey();
    }

    public boolean equals(Object o){
        if (o == this) {
            return true;
        } else if (o instanceof Uuid) {
            Uuid other = (Uuid) o;
            return uuidMsb == other.uuidMsb && uuidLsb == other.uuidLsb;
        } else {
            return false;
        }
    }

    public int hashCode(){
        long hilo = uuidMsb ^ uuidLsb;
        // Folds the XOR of both halves into 32 bits, the same way java.util.UUID computes its
        // hash.
        return ((int) (hilo >> 32)) ^ (int) hilo;
    }

    public static Uuid createRandomId(){
        return new Uuid(UUID.randomUUID());
    }

    public static Uuid createHashedId(String... contents){
        UUID uuid;
        // Check no arguments passed
        if (contents == null || contents.length == 0){
            // With no content the id is random, so repeated calls do not reproduce it.
            uuid = UUID.randomUUID();
        } else {
            // Join the contents with ':' into one key string
            StringBuilder keyString = new StringBuilder();
            boolean first = true;
            for (String content : contents) {
                if (!first) {
                    keyString.append(":");
                }
                // A null element is appended as the text "null"; for example ("a", "b") becomes
                // the key string "a:b".
                keyString.append(content);
                first = false;
            }

            // Generate a name-based (MD5) UUID from the key string
            byte[] bytes = keyString.toString().getBytes(StandardCharsets.UTF_8);
            uuid = UUID.nameUUIDFromBytes(bytes);
        }

        return new Uuid(uuid);
    }

    public static Uuid generateUuId(PropertySetProto.PropertySet propertySet) {
        List<String> idContent = new ArrayList<String>();

        if (propertySet != null) {
            Set<String> keys = propertySet.getEntriesMap().keySet();
            for (String key : keys) {
                PropertySetProto.Value value = propertySet.getEntriesMap().get(key);
                String valStr = value != null ? value.toString() : "";
                idContent.add(key + ":" + valStr);
            }
        }

        // Sorting removes any dependence on map iteration order. A null or empty property set
        // leaves the list empty, which createHashedId turns into a random id.
        Collections.sort(idContent);
        return createHashedId(idContent.toArray(new String[]{}));
    }

    private static byte[] bytesFromUUID(Uuid uuid) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.uuidMsb);
        bb.putLong(uuid.uuidLsb);

        return bb.array();
    }
}
