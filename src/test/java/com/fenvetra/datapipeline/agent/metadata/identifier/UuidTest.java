/*
 * Checks the Uuid identifier type in four ways. Ids hashed from a property set or from strings
 * must be reproducible and must ignore entry order. Missing content must give a fresh random id on
 * each call. The compact text form must be the unpadded Base64 of the UUID's 16 bytes. Equality
 * and hash code must follow the wrapped UUID.
 */
package com.fenvetra.datapipeline.agent.metadata.identifier;

import com.appdynamics.edge.platform.proto.v1.PropertySetProto.PropertySet;
import com.fenvetra.datapipeline.agent.metadata.builder.util.BuilderUtil;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class UuidTest {

    @Test
    void hashedIdIsDeterministicAndIndependentOfEntryOrder() {
        PropertySet abc = PropertySet.newBuilder()
                .putEntries("a", BuilderUtil.getStringValue("1"))
                .putEntries("b", BuilderUtil.getLongValue(2))
                .putEntries("c", BuilderUtil.getStringValue("3")).build();
        // Holds the same three entries as abc but inserted in reverse, so equal ids show that
        // insertion order does not reach the hash.
        PropertySet cba = PropertySet.newBuilder()
                .putEntries("c", BuilderUtil.getStringValue("3"))
                .putEntries("b", BuilderUtil.getLongValue(2))
                .putEntries("a", BuilderUtil.getStringValue("1")).build();
        // Differs from abc only in the value of "b" (2 becomes 3), so a different id shows that
        // values, not only keys, feed the hash.
        PropertySet changed = abc.toBuilder().putEntries("b", BuilderUtil.getLongValue(3)).build();

        assertEquals(Uuid.generateUuId(abc), Uuid.generateUuId(abc));
        assertEquals(Uuid.generateUuId(abc), Uuid.generateUuId(cba));
        assertNotEquals(Uuid.generateUuId(abc), Uuid.generateUuId(changed));
        assertEquals(Uuid.createHashedId("a", "b"), Uuid.createHashedId("a", "b"));
        // "ab"+"c" and "a"+"bc" run together to the same text, so differing ids show that the
        // parts are not simply concatenated before hashing.
        assertNotEquals(Uuid.createHashedId("ab", "c"), Uuid.createHashedId("a", "bc"));
    }

    @Test
    void noContentGivesARandomId() {
        // No strings, a null array and an empty property set must each give two different ids from
        // two calls, which a hash of the input could not do.
        assertNotEquals(Uuid.createHashedId(), Uuid.createHashedId());
        assertNotEquals(Uuid.createHashedId((String[]) null), Uuid.createHashedId((String[]) null));
        assertNotEquals(Uuid.generateUuId(PropertySet.getDefaultInstance()),
                Uuid.generateUuId(PropertySet.getDefaultInstance()));
    }

    @Test
    void compactStringIsTheUnpaddedBase64OfAllSixteenBytes() {
        Uuid id = Uuid.createHashedId("topic", "partition");
        UUID uuid = id.getUuid();
        // Builds the expected text independently: the high 64 bits then the low 64 bits,
        // big-endian as ByteBuffer writes them by default, then Base64 with no padding.
        String expected = Base64.getEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());

        // 16 bytes are 128 bits and Base64 carries 6 bits per character, so ceil(128 / 6) = 22
        // characters; the padded form would add "==" to reach 24.
        assertEquals(22, id.toCompactString().length());
        assertFalse(id.toCompactString().contains("="));
        assertEquals(expected, id.toCompactString());
        // toString must give exactly the compact form.
        assertEquals(expected, id.toString());
    }

    @Test
    void equalsAndHashCodeAgree() {
        Uuid id = Uuid.createHashedId("x");
        Uuid same = Uuid.createHashedId("x");
        Uuid other = Uuid.createHashedId("y");

        assertEquals(id, same);
        assertEquals(id.hashCode(), same.hashCode());
        // The hash code must be that of the wrapped UUID.
        assertEquals(id.getUuid().hashCode(), id.hashCode());
        assertNotEquals(id, other);
        // Comparing with its own text form is false, so equality requires another Uuid and not
        // matching text.
        assertFalse(id.equals(id.toString()));
        assertFalse(id.equals(null));
    }
}
