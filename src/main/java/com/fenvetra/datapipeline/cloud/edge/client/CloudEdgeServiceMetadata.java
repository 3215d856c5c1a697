/*
 * Holds the path segments and media type used by the edge clients. Each client joins BASE_PATH_V1
 * with REPORT_PATH or REGISTER_PATH, so leaf paths must start with a slash.
 */
package com.fenvetra.datapipeline.cloud.edge.client;

@SuppressWarnings("all")
public class CloudEdgeServiceMetadata {

    public static final String BASE_PATH = "/cloudEdge";
    public static final String BASE_PATH_V1 = "/cloudEdge/v1";

    public static final String REPORT_PATH = "/publish_measurements";
    public static final String REGISTER_PATH = "/upsert_entities";

    // content types
    public static final String CONTENT_TYPE_PROTOBUF = "application/x-protobuf";

    private CloudEdgeServiceMetadata(){}

}
