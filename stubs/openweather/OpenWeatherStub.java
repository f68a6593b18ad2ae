/*
 * Stand-in for OpenWeather's current-weather API (GET /data/2.5/weather), for runs and tests on
 * loopback; it is not OpenWeather. It serves the weather it is started with (a temperature in °F
 * and a condition id) in the fields that the weather service reads, main.temp and weather[0].id,
 * converted to the units the request asks for. Like the real API it answers 401 without an appid
 * and 400 without lat and lon.
 */
package openweather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class OpenWeatherStub {

    private static final String PATH = "/data/2.5/weather";

    private final HttpServer server;
    private final double temperatureF;
    private final int conditionId;
    private final AtomicInteger requests = new AtomicInteger();

    public OpenWeatherStub(double temperatureF, int conditionId) throws IOException {
        this.temperatureF = temperatureF;
        this.conditionId = conditionId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::answer);
        server.start();
    }

    /** The base URL to put in the "weatherUrl" pref. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public int requestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }

        int status;
        String body;
        // Any non-empty appid is accepted, unlike OpenWeather, which answers 401 for an unknown
        // key.
        if (query.getOrDefault("appid", "").isEmpty()) {
            status = 401;
            body = "{\"cod\":401,\"message\":\"Invalid API key.\"}";
        } else if (!query.containsKey("lat") || !query.containsKey("lon")) {
            status = 400;
            body = "{\"cod\":\"400\",\"message\":\"Nothing to geocode\"}";
        } else {
            String units = query.getOrDefault("units", "standard");
            double temperature = units.equals("imperial") ? temperatureF
                    : units.equals("metric") ? (temperatureF - 32) * 5 / 9
                    : (temperatureF - 32) * 5 / 9 + 273.15;
            status = 200;
            // Same weather for every lat and lon, unlike OpenWeather.
            body = String.format(Locale.ROOT,
                    "{\"coord\":{\"lon\":%s,\"lat\":%s},\"weather\":[{\"id\":%d}],\"main\":{\"temp\":%.2f},\"cod\":200}",
                    query.get("lon"), query.get("lat"), conditionId, temperature);
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
