package com.garrotor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for the AccuWeather and WSI weather feeds: GET /accuweather?location=L and
 * /wsi?location=L serve the data file weather/accuweather_L.xml or weather/wsi_L.xml, 404 for a
 * location without data.
 */
class WeatherStub implements HttpHandler {

    private final StubServer server;
    private final String provider;

    private WeatherStub(StubServer server, String provider) {
        this.server = server;
        this.provider = provider;
    }

    static void register(StubServer s) {
        s.register("/accuweather", new WeatherStub(s, "accuweather"));
        s.register("/wsi", new WeatherStub(s, "wsi"));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String location = StubServer.query(exchange).get("location");
        // Unlike the live feeds, only locations with a stored data file are known; any other
        // location, or one with other characters, gets 404.
        String body = (location == null || !location.matches("[A-Za-z0-9-]+")) ? null
                : server.data("weather/" + provider + "_" + location + ".xml");
        if (body == null) {
            StubServer.send(exchange, 404, "text/plain", "no weather for location " + location);
        } else {
            StubServer.send(exchange, 200, "application/xml", body);
        }
    }
}
