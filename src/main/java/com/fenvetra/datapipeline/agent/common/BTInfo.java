/*
 * Holds a business transaction's name and entry point type as two final strings fixed at
 * construction and read through getters. It defines no toString, so a payload's toString prints
 * this object in the default Object form.
 */
package com.fenvetra.datapipeline.agent.common;

/**
 * Contains the Business Transaction entry point
 */
public class BTInfo {
    public static final String BT_NAME = "btName";
    public static final String BT_ENTRYPOINT_TYPE = "btEntryPointType";

    private final String btName;
    private final String btEntryPointType;

    public BTInfo(String btName, String btEntryPointType) {
        this.btName = btName;
        this.btEntryPointType = btEntryPointType;
    }

    public String getBtName() {
        return btName;
    }

    public String getBtEntryPointType() {
        return btEntryPointType;
    }
}
