// Stand-in for the cloud server that NetUtils uploads to: an HTTP server on loopback that checks
// HTTP Basic credentials and keeps the latest record it received for each serial number.
// Alone: java stubs/cloud-server/com/midarel/cloud/server/CloudServer.java PORT APP_KEY APP_SECRET
package com.midarel.cloud.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudServer {
    private static final Pattern RECORD = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern SERIAL = Pattern.compile("\"serialNumber\":\"([^\"]*)\"");

    private final HttpServer server;
    private final Map<String, String> records = new ConcurrentHashMap<>();
    private final AtomicInteger requests = new AtomicInteger();

    public CloudServer(int port, String appKey, String appSecret) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString((appKey + ":" + appSecret).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else {
                for (Matcher record = RECORD.matcher(body); record.find(); ) {
                    Matcher serial = SERIAL.matcher(record.group());
                    if (serial.find()) {
                        records.put(serial.group(1), record.group());
                    }
                }
            }
            requests.incrementAndGet();
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/beacons";
    }

    /** The latest record stored for each serial number, as JSON. */
    public Map<String, String> records() {
        return Map.copyOf(records);
    }

    /** How many requests have been answered, refused ones included. */
    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CloudServer server = new CloudServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("cloud server listening on " + server.url());
    }
}
