// Stand-in for the services the agent talks to, all on one port of this machine: the controller's
// OAuth token endpoint, the entity service (upsert_entities) and the metric service
// (publish_measurements). It prints one line per request saying what it received.
// Run: java ... com.fenvetra.edge.standin.EdgeStandInServer PORT
package com.fenvetra.edge.standin;

import com.appdynamics.edge.platform.proto.v1.Entity;
import com.appdynamics.edge.platform.proto.v1.EntityIngestionRequest;
import com.appdynamics.edge.platform.proto.v1.EntityIngestionResponse;
import com.appdynamics.edge.platform.proto.v1.EntityRelationship;
import com.appdynamics.edge.platform.proto.v1.EntityRelationshipIdResult;
import com.appdynamics.edge.platform.proto.v1.EntityRelationshipIdentifier;
import com.appdynamics.edge.platform.proto.v1.ErrorStatus;
import com.appdynamics.edge.platform.proto.v1.IdResult;
import com.appdynamics.edge.platform.proto.v1.Identifier;
import com.appdynamics.edge.platform.proto.v1.Interaction;
import com.appdynamics.edge.platform.proto.v1.InteractionIdResult;
import com.appdynamics.edge.platform.proto.v1.Measurement;
import com.appdynamics.edge.platform.proto.v1.MeasurementIngestionRequest;
import com.appdynamics.edge.platform.proto.v1.MeasurementIngestionResponse;
import com.appdynamics.edge.platform.proto.v1.MeasurementPacket;
import com.appdynamics.edge.platform.proto.v1.MeasurementValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class EdgeStandInServer {
    private final HttpServer server;
    private final PrintStream out;
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> assignedIds = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);
    private final List<EntityIngestionRequest> upserts = new CopyOnWriteArrayList<>();
    private final List<MeasurementIngestionRequest> publishes = new CopyOnWriteArrayList<>();

    public EdgeStandInServer(int port, PrintStream out) throws IOException {
        this.out = out;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/auth/v1/oauth/token", this::token);
        server.createContext("/cloudEdge/v1/upsert_entities", this::upsert);
        server.createContext("/cloudEdge/v1/publish_measurements", this::publish);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        EdgeStandInServer server = new EdgeStandInServer(Integer.parseInt(args[0]), System.out);
        System.out.println("stand-in listening on localhost:" + server.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<EntityIngestionRequest> getUpserts() {
        return upserts;
    }

    public List<MeasurementIngestionRequest> getPublishes() {
        return publishes;
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        String grantType = form.get("grant_type");
        boolean granted = "password".equals(grantType) ? !isEmpty(form.get("username")) && !isEmpty(form.get("password"))
                : "refresh_token".equals(grantType) && refreshTokens.contains(form.get("refresh_token"));
        out.println("token " + grantType + " grant" + ("password".equals(grantType) ? " for " + form.get("username") : "")
                + (granted ? ": issued" : ": refused"));
        if (!granted) {
            reply(exchange, 401, "application/json", new byte[0]);
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.add(accessToken);
        refreshTokens.add(refreshToken);
        String json = "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"bearer\",\"refresh_token\":\""
                + refreshToken + "\",\"expires_in\":3600}";
        reply(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void upsert(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        EntityIngestionRequest request = EntityIngestionRequest.parseFrom(exchange.getRequestBody());
        upserts.add(request);
        EntityIngestionResponse.Builder response = EntityIngestionResponse.newBuilder()
                .setServerResponseId(UUID.randomUUID().toString());
        for (Entity entity : request.getEntitiesList()) {
            response.addEntityIds(idResult(entity.getClientTemporaryId(), entity.getTypeId()));
        }
        for (Interaction interaction : request.getInteractionsList()) {
            response.addInteractionIds(InteractionIdResult.newBuilder()
                    .setResult(idResult(interaction.getClientTemporaryId(), interaction.getTypeId())));
        }
        for (EntityRelationship relationship : request.getEntityRelationshipsList()) {
            EntityRelationshipIdResult.Builder result = EntityRelationshipIdResult.newBuilder()
                    .setClientTemporaryId(relationship.getClientTemporaryId());
            if (relationship.getTypeId().isEmpty()) {
                result.setErrorStatus(emptyTypeId());
            } else {
                result.setEntityRelationshipId(EntityRelationshipIdentifier.newBuilder()
                        .setId(assignId(relationship.getClientTemporaryId())));
            }
            response.addEntityRelationshipIds(result);
        }
        out.println("upsert " + response.getServerResponseId() + ": " + request.getEntitiesCount() + " entities, "
                + request.getInteractionsCount() + " interactions, " + request.getEntityRelationshipsCount()
                + " relationships");
        reply(exchange, 200, "application/x-protobuf", response.build().toByteArray());
    }

    private void publish(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        MeasurementIngestionRequest request = MeasurementIngestionRequest.parseFrom(exchange.getRequestBody());
        publishes.add(request);
        MeasurementIngestionResponse response = MeasurementIngestionResponse.newBuilder()
                .setServerResponseId(UUID.randomUUID().toString()).build();
        StringBuilder line = new StringBuilder("publish ").append(request.getMeasurementPacketsCount()).append(" packets:");
        for (MeasurementPacket packet : request.getMeasurementPacketsList()) {
            line.append(" [").append(packet.getMonitoredObjectId().getTypeId()).append('/')
                    .append(packet.getMonitoredObjectId().getId()).append(" at ").append(packet.getTimestamp());
            for (Map.Entry<String, Measurement> measurement : packet.getMeasurementByMeasurementTypeMap().entrySet()) {
                line.append(' ').append(measurement.getKey()).append('=');
                for (MeasurementValue value : measurement.getValue().getMeasurementValuesList()) {
                    line.append(value.hasDistribution() ? "{current " + value.getDistribution().getLongValues().getCurrent()
                            + ", count " + value.getDistribution().getCount() + ", sum " + value.getDistribution().getLongValues().getSum()
                            + ", min " + value.getDistribution().getLongValues().getMin() + ", max "
                            + value.getDistribution().getLongValues().getMax() + "}" : String.valueOf(value.getLongValue()));
                }
            }
            line.append(']');
        }
        out.println(line);
        reply(exchange, 200, "application/x-protobuf", response.toByteArray());
    }

    /**
     * An entity's or interaction's identifier carries its own type; an empty type is refused.
     */
    private IdResult idResult(String clientTemporaryId, String typeId) {
        IdResult.Builder result = IdResult.newBuilder().setClientTemporaryId(clientTemporaryId);
        if (typeId.isEmpty()) {
            return result.setErrorStatus(emptyTypeId()).build();
        }
        return result.setIdentifier(Identifier.newBuilder().setTypeId(typeId).setId(assignId(clientTemporaryId))).build();
    }

    private String assignId(String clientTemporaryId) {
        return assignedIds.computeIfAbsent(clientTemporaryId, key -> String.valueOf(nextId.getAndIncrement()));
    }

    private static ErrorStatus emptyTypeId() {
        return ErrorStatus.newBuilder().setCode(400).setMessage("empty type id").build();
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")
                && accessTokens.contains(authorization.substring("Bearer ".length()))) {
            return true;
        }
        out.println(exchange.getRequestURI().getPath() + ": refused, no valid bearer token");
        reply(exchange, 401, "application/x-protobuf", new byte[0]);
        return false;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream responseBody = exchange.getResponseBody()) {
            responseBody.write(body);
        }
    }
}
