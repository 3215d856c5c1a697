/*
 * Tests how DataPipelinePropertiesInfo reads its property map: the defaults for missing keys,
 * parsing of string values, acceptance of values already given as Long, Integer or Boolean, and
 * replacement of values through updatePropertyValue.
 */
package com.fenvetra.datapipeline.agent.registrationinfo;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static com.fenvetra.datapipeline.agent.registrationinfo.DataPipelinePropertiesConstants.ACCOUNT_ID;
import static com.fenvetra.datapipeline.agent.registrationinfo.DataPipelinePropertiesConstants.CONTROLLER_IS_SSL;
import static com.fenvetra.datapipeline.agent.registrationinfo.DataPipelinePropertiesConstants.MAX_ERROR_COUNT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataPipelinePropertiesInfoTest {

    @Test
    void missingPropertiesGiveDefaults() {
        // With an empty map, account id and port default to -1, SSL defaults to true and the host
        // is null.
        DataPipelinePropertiesInfo info = new DataPipelinePropertiesInfo(Map.of());

        assertEquals(-1L, info.getAccountId());
        assertEquals(-1, info.getMetricServicePort());
        assertTrue(info.isSSL());
        assertNull(info.getMetricServiceHost());
    }

    @Test
    void stringValuesAreParsed() {
        // The strings are parsed into typed values, and "TRUE" in upper case is read as true.
        DataPipelinePropertiesInfo info = new DataPipelinePropertiesInfo(Map.of(ACCOUNT_ID, "42",
                MAX_ERROR_COUNT, "5", CONTROLLER_IS_SSL, "TRUE"));

        assertEquals(42L, info.getAccountId());
        assertEquals(5, info.getMaxErrorCount());
        assertTrue(info.isSSL());

        // A later string update replaces the value; "no" reads as false.
        info.updatePropertyValue(CONTROLLER_IS_SSL, "no");

        assertFalse(info.isSSL());
    }

    @Test
    void typedValuesAreAcceptedAndOverriddenByStrings() {
        // Values already of the right type are used as given, without parsing.
        DataPipelinePropertiesInfo info = new DataPipelinePropertiesInfo(Map.of(ACCOUNT_ID, 7L,
                MAX_ERROR_COUNT, 3, CONTROLLER_IS_SSL, Boolean.FALSE));

        assertEquals(7L, info.getAccountId());
        assertEquals(3, info.getMaxErrorCount());
        assertFalse(info.isSSL());

        // A string update replaces a value that was first given as a typed object.
        info.updatePropertyValue(ACCOUNT_ID, "8");
        info.updatePropertyValue(MAX_ERROR_COUNT, "4");

        assertEquals(8L, info.getAccountId());
        assertEquals(4, info.getMaxErrorCount());
    }
}
