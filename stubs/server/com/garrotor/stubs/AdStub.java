package com.garrotor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ad server (a plain stand-in, not an ad service). /ad answers an ad request in
 * the format AdResponse parses: for keyword (b) "noad" an empty answer, for "fail" an HTTP 500, for
 * "invalid" an HTTP 400, for the 300x250 size a raw HTML ad (ad_raw.xml), else an image ad with
 * click and tracking URLs (ad_image.xml). /ad/requests lists the ad requests, /ad/track records each tracking beacon,
 * which /ad/beacons lists (one query a line); /ad/click is the click-through page.
 */
class AdStub {
    private final StubServer server;
    private final List<String> beacons = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private AdStub(StubServer server) {
        this.server = server;
    }

    static void register(StubServer s) {
        final AdStub stub = new AdStub(s);
        s.register("/ad", exchange -> stub.handle(exchange));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/ad/track")) {
            beacons.add(exchange.getRequestURI().getRawQuery());
            StubServer.send(exchange, 200, "text/plain", null);
            return;
        }
        if (path.equals("/ad/beacons")) {
            StubServer.send(exchange, 200, "text/plain", String.join("\n", beacons));
            return;
        }
        if (path.equals("/ad/requests")) {
            StubServer.send(exchange, 200, "text/plain", String.join("\n", requests));
            return;
        }
        if (path.equals("/ad/click")) {
            StubServer.send(exchange, 200, "text/html", "<html><body>Advertiser page</body></html>");
            return;
        }
        requests.add(exchange.getRequestURI().getRawQuery());
        Map<String, String> query = StubServer.query(exchange);
        String keyword = query.containsKey("b") ? query.get("b") : "";
        exchange.getResponseHeaders().set("x-vrv-request-id", String.valueOf(query.get("rid")));
        exchange.getResponseHeaders().set("x-vrv-network-id", "stub");
        if (keyword.equals("fail")) {
            StubServer.send(exchange, 500, "text/plain", "ad server failure");
        } else if (keyword.equals("invalid")) {
            StubServer.send(exchange, 400, "text/plain", "invalid ad request");
        } else if (keyword.equals("noad")) {
            StubServer.send(exchange, 200, "application/xml", null);
        } else {
            String file = "300x250".equals(query.get("size")) ? "ad_raw.xml" : "ad_image.xml";
            StubServer.send(exchange, 200, "application/xml", server.data(file).replace("###KEYWORD###", keyword));
        }
    }
}
