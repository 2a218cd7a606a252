package com.garrotor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the content server (the content API the app's com.garrotor.capi client calls),
 * under /capi: the hierarchy, a block's items by page (contentlist/db_ID?itemCount&amp;pageNum
 * [&amp;postal_code]), several blocks in one POST (multilist), content lookup by article id, link
 * or title words, the live-stream item, static pages and media. Everything is computed from
 * stubs/data/stubs/content.
 */
public class ContentStub {

    private static final Pattern ITEM = Pattern.compile("(?s)\\s*<item\\b.*?</item>");
    private static final Pattern BLOCK_ID = Pattern.compile("<displayBlock id=\"(\\d+)\"");
    private static final Pattern FEED = Pattern.compile("<feedCategory\\b[^>]*>");

    static void register(final StubServer stub) {
        stub.register("/capi/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(stub, exchange);
                } catch (RuntimeException e) {
                    StubServer.send(exchange, 500, "text/plain", e.toString());
                }
            }
        });
    }

    private static void serve(StubServer stub, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/capi/".length());
        Map<String, String> query = StubServer.query(exchange);
        if (path.equals("hierarchy")) {
            StubServer.send(exchange, 200, "application/xml", stub.data("content/hierarchy.xml"));
        } else if (path.equals("livestreaming")) {
            StubServer.send(exchange, 200, "application/xml", stub.data("content/livestreaming.xml"));
        } else if (path.startsWith("contentlist/db_")) {
            int block = Integer.parseInt(path.substring("contentlist/db_".length()));
            if (!blockIds(stub).contains(block)) {
                StubServer.send(exchange, 404, "text/plain", "No display block " + block);
                return;
            }
            int count = query.containsKey("itemCount") ? Integer.parseInt(query.get("itemCount")) : -1;
            int page = query.containsKey("pageNum") ? Integer.parseInt(query.get("pageNum")) : 0;
            StubServer.send(exchange, 200, "application/xml",
                    channel(itemsOf(stub, block, query.get("postal_code"), count, page)));
        } else if (path.equals("multilist") && "POST".equals(exchange.getRequestMethod())) {
            List<String> items = new ArrayList<>();
            Matcher feed = FEED.matcher(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
            while (feed.find()) {
                String id = attribute(feed.group(), "id");
                String count = attribute(feed.group(), "itemCount");
                items.addAll(itemsOf(stub, Integer.parseInt(id), null, count == null ? -1 : Integer.parseInt(count), 0));
            }
            StubServer.send(exchange, 200, "application/xml", channel(items));
        } else if (path.equals("contentlookup")) {
            StubServer.send(exchange, 200, "application/xml", channel(lookup(stub, query.get("query"))));
        } else if (path.startsWith("pages/")) {
            String page = stub.data("content/" + path);
            StubServer.send(exchange, page == null ? 404 : 200, "text/html", page);
        } else if (path.startsWith("media/")) {
            byte[] png = read(StubServer.class.getResourceAsStream("/stubs/content/media.png"));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            OutputStream out = exchange.getResponseBody();
            out.write(png);
            out.close();
        } else {
            StubServer.send(exchange, 404, "text/plain", "Unknown content API call " + path);
        }
    }

    /** One page of the block's items (count &lt; 0: all), only those of the postal code if given. */
    private static List<String> itemsOf(StubServer stub, int block, String postalCode, int count, int page) throws IOException {
        List<String> selected = new ArrayList<>();
        for (String item : allItems(stub)) {
            if (String.valueOf(block).equals(attribute(item, "displayBlockId"))
                    && (postalCode == null || postalCode.equals(attribute(item, "postalCode")))) {
                selected.add(item);
            }
        }
        if (count < 0) {
            return selected;
        }
        int from = Math.min(selected.size(), page * count);
        return selected.subList(from, Math.min(selected.size(), from + count));
    }

    /** The items whose article id or link is the query; failing those, the ones whose title holds it. */
    private static List<String> lookup(StubServer stub, String query) throws IOException {
        List<String> exact = new ArrayList<>();
        List<String> titled = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String item : allItems(stub)) {
            String guid = element(item, "guid");
            if (query == null || !seen.add(guid)) {
                continue;
            }
            if (query.equals(guid) || query.equals(element(item, "link"))) {
                exact.add(item);
            } else if (element(item, "title").toLowerCase().contains(query.toLowerCase())) {
                titled.add(item);
            }
        }
        return exact.isEmpty() ? titled : exact;
    }

    private static List<String> allItems(StubServer stub) throws IOException {
        List<String> items = new ArrayList<>();
        Matcher matcher = ITEM.matcher(stub.data("content/items.xml"));
        while (matcher.find()) {
            items.add(matcher.group());
        }
        return items;
    }

    private static Set<Integer> blockIds(StubServer stub) throws IOException {
        Set<Integer> ids = new HashSet<>();
        Matcher matcher = BLOCK_ID.matcher(stub.data("content/hierarchy.xml"));
        while (matcher.find()) {
            ids.add(Integer.parseInt(matcher.group(1)));
        }
        return ids;
    }

    private static String channel(List<String> items) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n");
        xml.append("  <apiStatus>ok</apiStatus>");
        for (String item : items) {
            xml.append(item);
        }
        return xml.append("\n</channel></rss>\n").toString();
    }

    private static String attribute(String tag, String name) {
        Matcher matcher = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(tag.substring(0, tag.indexOf('>')));
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String element(String item, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(item);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
