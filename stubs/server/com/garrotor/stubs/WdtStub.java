package com.garrotor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for WDT's forecast feed (SkyWise): GET /wdt?lat=..&lon=..&units=us answers with the
 * forecast of the place in stubs/data/stubs/wdt/places.txt nearest to the coordinates.
 */
class WdtStub implements HttpHandler {

    private final StubServer stub;

    private WdtStub(StubServer stub) {
        this.stub = stub;
    }

    static void register(StubServer s) {
        s.register("/wdt", new WdtStub(s));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            StubServer.send(exchange, 400, "text/plain", "lat and lon required");
            return;
        }
        // Unlike a live forecast feed, any coordinates get the stored forecast of the nearest
        // listed place, found by squared distance with longitude scaled by cos(lat).
        String nearest = null;
        double best = Double.MAX_VALUE;
        for (String line : stub.data("wdt/places.txt").split("\n")) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 3 || f[0].startsWith("#")) {
                continue;
            }
            double dLat = Double.parseDouble(f[1]) - lat;
            double dLon = (Double.parseDouble(f[2]) - lon) * Math.cos(Math.toRadians(lat));
            double d = dLat * dLat + dLon * dLon;
            if (d < best) {
                best = d;
                nearest = f[0];
            }
        }
        String body = nearest == null ? null : stub.data("wdt/" + nearest + ".json");
        StubServer.send(exchange, body == null ? 404 : 200, "application/json", body);
    }
}
