/*
 * Checks that an inventory report the server refuses is kept and resent by the next heartbeat, and
 * that it is resent only until it has been delivered. A loopback server records every request body
 * and uses a shared counter to answer 503 once and 200 after that. Setup registers one installed
 * app so the report has content to compare.
 */
package gt.asistec.toolbox.service;

import gt.asistec.toolbox.TestSupport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.db.LocalDatabase;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/** Inventario contra un servidor loopback que rechaza (503) el primer envío. */
class InventoryServiceTest {

    @TempDir static Path home;
    static HttpServer server;
    static final List<String> received = new CopyOnWriteArrayList<>();
    static final AtomicInteger failuresLeft = new AtomicInteger(1);

    @BeforeAll
    static void start() throws Exception {
        TestSupport.useHome(home);
        server = TestSupport.server("/api/inventory", ex -> {
            received.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // getAndDecrement returns a positive value only on the first call, so exactly one
            // request is refused.
            ex.sendResponseHeaders(failuresLeft.getAndDecrement() > 0 ? 503 : 200, -1);
            ex.close();
        }, "tok-i");
        TestSupport.registerInstalled("demo", "1.2", home.resolve("apps/demo"));
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        LocalDatabase.close();
    }

    @Test
    void anUndeliveredReportIsSentByTheNextHeartbeat() throws Exception {
        InventoryService.reportAsync();
        // The report is sent asynchronously, so this polls for up to about 5 s until it arrives.
        for (int i = 0; i < 100 && received.isEmpty(); i++) Thread.sleep(50);
        assertEquals(1, received.size(), "el primer envío llega y el servidor lo rechaza");
        String first = received.get(0);
        JsonNode sent = new ObjectMapper().readTree(first);
        assertEquals(AppConfig.deviceId(), sent.path("deviceId").asText());
        assertEquals("demo", sent.path("apps").path(0).path("id").asText());
        assertEquals("1.2", sent.path("apps").path(0).path("version").asText());

        InventoryService.reportHeartbeat();
        // Checked right after the call, so the heartbeat must resend the identical pending body
        // before it returns.
        assertEquals(List.of(first, first), received);

        InventoryService.reportHeartbeat();   // ya entregado: nada pendiente
        assertEquals(2, received.size());
    }
}
