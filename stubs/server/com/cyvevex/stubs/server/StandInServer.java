package com.cyvevex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's server (not part of the app): a small HTTP server on 127.0.0.1 that does
 * the server's work for the requests the app sends (update check, server time, notification
 * registration here; activation, confirmation, code validation and transactions in
 * {@link Requests}), from each request and the state in {@link Registry}. It answers every
 * request with HTTP 200 and a compact XML document whose root attributes carry the result code
 * and the values the app reads, with the first child element some answers have, as the app's
 * response parser expects.
 * The port is a setting: the system property "standin.port" (default 8765, the port the shipped
 * profiles name).
 */
public class StandInServer {

    public static final int DEFAULT_PORT = 8765;

    private final HttpServer http;
    final Registry registry;

    private StandInServer(HttpServer http, Registry registry) {
        this.http = http;
        this.registry = registry;
    }

    public static int port() {
        return Integer.getInteger("standin.port", DEFAULT_PORT);
    }

    /** Starts the server on 127.0.0.1 at {@link #port()} with a registry read from the seed file. */
    public static StandInServer start() throws IOException {
        return start(port(), Registry.load());
    }

    public static StandInServer start(int port, Registry registry) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StandInServer server = new StandInServer(http, registry);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stand-in server on http://127.0.0.1:" + port());
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> in = form(ex.getRequestURI().getRawQuery());
        in.putAll(form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        Element root = new Element("DP4Mobile");
        synchronized (registry) {
            answer(ex.getRequestURI().getPath(), in, root);
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        byte[] body = root.write(xml).toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Fills the answer to one request: the root attributes, and the first child some requests have. */
    void answer(String path, Map<String, String> in, Element root) {
        Map<String, String> out = root.attributes;
        switch (path) {
            case "/update":
                out.put("retCode", "0");
                out.put("updateApplication", registry.updateFor(in.get("version")));
                break;
            case "/time":
                out.put("retCode", "0");
                out.put("serverTime", String.valueOf(System.currentTimeMillis() / 1000));
                break;
            case "/notification/register":
                String refused = registry.registerNotification(in.get("serialNumber"), in.get("sequenceNumber"), in.get("notificationIdentifier"));
                result(out, refused);
                // the push registrations happen in the background: the log shows them
                System.err.println("stand-in server: notification registration of " + in.get("serialNumber") + ": " + (refused == null ? "kept" : refused));
                break;
            default:
                if (!Requests.answer(registry, path, in, root) && !SecureActivation.answer(registry, path, in, root)
                        && !SecureMessages.answer(registry, path, in, root)) {
                    result(out, "Unknown request " + path);
                }
        }
    }

    /** An element of the answer: attributes and child elements, written compact. */
    static class Element {
        final String name;
        final Map<String, String> attributes = new LinkedHashMap<>();
        final List<Element> children = new ArrayList<>();

        Element(String name) {
            this.name = name;
        }

        Element add(String childName) {
            Element child = new Element(childName);
            children.add(child);
            return child;
        }

        StringBuilder write(StringBuilder xml) {
            xml.append('<').append(name);
            for (Map.Entry<String, String> e : attributes.entrySet()) {
                xml.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
            }
            if (children.isEmpty()) {
                return xml.append("/>");
            }
            xml.append('>');
            for (Element child : children) {
                child.write(xml);
            }
            return xml.append("</").append(name).append('>');
        }
    }

    /** A null error is success; otherwise the error text goes back with a non-zero result code. */
    static void result(Map<String, String> out, String error) {
        out.put("retCode", error == null ? "0" : "1");
        if (error != null) {
            out.put("message", error);
        }
    }

    static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty() || text.trim().startsWith("<")) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        is.transferTo(bos);
        return bos.toByteArray();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
