package com.garrotor.stubs;

import java.io.StringReader;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the Google Mobile Ads servers (the stubs/libs stand-in of play-services-ads asks
 * here): GET /gms/ad?format=banner|interstitial&unit=ID[&size=WxH] answers the unit's creative
 * from gms/inventory.properties, or 204 (no fill) for a unit it does not hold.
 */
class GoogleAdStub {

    static void register(final StubServer server) {
        server.register("/gms/ad", exchange -> {
            Map<String, String> q = StubServer.query(exchange);
            Properties inventory = new Properties();
            inventory.load(new StringReader(server.data("gms/inventory.properties")));
            String text = inventory.getProperty(q.getOrDefault("unit", ""));
            if (text == null) {
                StubServer.send(exchange, 204, "text/html", null);
                return;
            }
            String[] size = q.getOrDefault("size", "").split("x");
            boolean sized = size.length == 2;
            String html = server.data("gms/ad.html")
                    .replace("${WIDTH}", sized ? size[0] + "px" : "100%")
                    .replace("${HEIGHT}", sized ? size[1] + "px" : "100%")
                    .replace("${TEXT}", text + " (" + q.get("format") + ")");
            StubServer.send(exchange, 200, "text/html; charset=utf-8", html);
        });
    }
}
