/*
 * Stand-in for the arrival-time service that Element asks, which can't be had here. It answers
 * getarrivaltimefromLTA?busstop=S[&svc=N] on loopback with the next three arrivals of each
 * service at the stop, computed from the small table below and the clock.
 */
package com.torrorio.sgbuses.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrivalTimeServer {
    /** Services: number, headway in minutes, wheelchair-accessible (1) or not (0), night only. */
    private static final Object[][] SERVICES = {
            { "7", 8, 1, false }, { "14e", 15, 1, false }, { "36", 10, 1, false },
            { "190", 25, 0, false }, { "NR1", 30, 1, true } };

    /** The services that call at each stop of the sample database; Tanglin Mall (09149) has no live data. */
    private static final Map<String, List<String>> STOPS = new HashMap<String, List<String>>();
    static {
        STOPS.put("09022", Arrays.asList("7", "14e", "36", "190"));
        STOPS.put("09023", Arrays.asList("7", "14e", "36", "190"));
        STOPS.put("09037", Arrays.asList("7", "14e", "36", "190", "NR1"));
        STOPS.put("09038", Arrays.asList("7", "14e", "36", "190", "NR1"));
        STOPS.put("08057", Arrays.asList("7", "190", "NR1"));
        STOPS.put("09211", Arrays.asList("14e", "NR1"));
        STOPS.put("09212", Arrays.asList("14e", "36", "NR1"));
        STOPS.put("09219", Arrays.asList("36"));
        STOPS.put("09101", Arrays.asList("7", "36"));
        STOPS.put("09102", Arrays.asList("7", "36"));
        STOPS.put("09141", Arrays.asList("7", "190"));
    }

    /** Load colours: seats available, standing, limited standing. */
    private static final String[] LOADS = { "00FF00", "FFA500", "FF0000" };

    private final HttpServer server;
    private final Clock clock;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public ArrivalTimeServer(Clock clock) throws IOException {
        this.clock = clock;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/android-sgbusesapp/getarrivaltimefromLTA", this::answer);
        server.start();
    }

    /** The base address to give Element.arrivalTimeServiceURL. */
    public String baseURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/android-sgbusesapp/";
    }

    /** The query strings of the requests answered so far. */
    public List<String> requests() {
        return new ArrayList<String>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query);
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        byte[] body;
        try {
            body = arrivals(params.get("busstop"), params.get("svc")).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer for a stop, and for one service there when svc is given. */
    JSONObject arrivals(String stop, String svc) throws JSONException {
        JSONObject answer = new JSONObject();
        JSONArray results = new JSONArray();
        List<String> services = STOPS.get(stop);
        answer.put("result_status", services == null ? "NO_SUCH_BUS_STOP" : "OK");
        answer.put("results", results);
        if (services == null) {
            return answer;
        }
        LocalTime now = LocalTime.now(clock.withZone(ZoneId.of("Asia/Singapore")));
        int minuteOfDay = now.getHour() * 60 + now.getMinute();
        for (Object[] service : SERVICES) {
            String number = (String) service[0];
            if (!services.contains(number) || (svc != null && !svc.equals(number))) {
                continue;
            }
            int headway = (Integer) service[1];
            boolean night = (Boolean) service[3];
            boolean operating = !night || now.getHour() >= 23 || now.getHour() < 2;
            // Each stop sees the service at its own offset within the headway.
            int offset = Integer.parseInt(stop) % headway;
            int untilNext = ((offset - minuteOfDay) % headway + headway) % headway;
            int trip = (minuteOfDay + untilNext) / headway;

            JSONObject result = new JSONObject();
            result.put("service_no", number);
            String[] names = { "nextbus", "subsequentbus", "thirdbus" };
            for (int i = 0; i < names.length; i++) {
                int minutes = untilNext + i * headway;
                JSONObject bus = new JSONObject();
                // -2: not operating now; -1: beyond the hour that is predicted.
                bus.put("t", !operating ? -2 : minutes > 60 ? -1 : minutes);
                bus.put("wab", service[2]);
                bus.put("load_clr", LOADS[(trip + i) % LOADS.length]);
                result.put(names[i], bus);
            }
            results.put(result);
        }
        return answer;
    }
}
