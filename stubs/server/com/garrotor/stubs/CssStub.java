package com.garrotor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for the publisher's remote CSS (the diagnostics deep link's url): GET /css/NAME answers
 * with stubs/data/stubs/css/NAME, or 404.
 */
class CssStub implements HttpHandler {

    private final StubServer stub;

    private CssStub(StubServer stub) {
        this.stub = stub;
    }

    static void register(StubServer s) {
        s.register("/css/", new CssStub(s));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/css/".length());
        String css = name.matches("[\\w.-]+") ? stub.data("css/" + name) : null;
        if (css == null) {
            StubServer.send(exchange, 404, "text/plain", "no such CSS: " + name);
        } else {
            StubServer.send(exchange, 200, "text/css", css);
        }
    }
}
