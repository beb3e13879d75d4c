package stampservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the shop's stamp service (http://stamp-service.example/index.php/services/coupon/...),
 * which can't be had here. It serves one card, read from a JSON file, and keeps each device's stamps in
 * memory. The app reaches it through the JVM proxy setting http.proxyHost/http.proxyPort.
 */
public class StampService {

    private static final String[] CARD_FIELDS =
            {"id", "stamp_num", "stamp_condition", "limit_date", "is_due_date", "status", "stamp_devices"};
    private static final DateTimeFormatter DATE_SET = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final JsonObject card;
    private final Map<String, List<String>> stamps = new HashMap<>();
    private final Map<String, LocalDate> lastStampDay = new HashMap<>();

    private StampService(String cardPath) throws IOException {
        card = JsonParser.parseString(Files.readString(Paths.get(cardPath))).getAsJsonObject();
    }

    /** Serves the card at cardPath on 127.0.0.1:port until the returned server is stopped. */
    public static HttpServer start(String cardPath, int port) throws IOException {
        StampService service = new StampService(cardPath);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", service::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        String path = exchange.getRequestURI().getPath();
        JsonObject answer = new JsonObject();
        JsonObject data = new JsonObject();
        answer.addProperty("error_code", "201");
        if (card.get("app_id").getAsString().equals(form.get("app_id"))) {
            List<String> mine = stamps.computeIfAbsent(form.get("device_id"), id -> new ArrayList<>());
            if (path.endsWith("/getDetailCouponStamp")) {
                for (String field : CARD_FIELDS) {
                    data.add(field, card.get(field));
                }
                JsonArray dateSet = new JsonArray();
                for (String date : mine) {
                    JsonObject stamp = new JsonObject();
                    stamp.addProperty("date_set", date);
                    dateSet.add(stamp);
                }
                data.add("stamp_date_set", dateSet);
                answer.addProperty("error_code", "200");
                answer.add("data", data);
            } else if (path.endsWith("/setStamp") && card.get("id").getAsString().equals(form.get("coupon_id"))) {
                answer.addProperty("error_code", setStamp(form, mine, data));
                answer.add("data", data);
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String setStamp(Map<String, String> form, List<String> mine, JsonObject data) {
        JsonObject device = new JsonObject();
        for (String field : new String[] {"uuid", "major", "minor"}) {
            device.addProperty(field, form.get(field));
        }
        String code = form.get("coupon_code");
        boolean byBeacon = "beacon_stamp".equals(code) && card.getAsJsonArray("stamp_devices").contains(device);
        if (!byBeacon && !card.get("code").getAsString().equals(code)) {
            return "204";
        }
        String deviceId = form.get("device_id");
        if (LocalDate.now().equals(lastStampDay.get(deviceId))) {
            return "205";
        }
        lastStampDay.put(deviceId, LocalDate.now());
        for (int count = Integer.parseInt(form.get("amount")); count > 0; count--) {
            mine.add(LocalDateTime.now().format(DATE_SET));
        }
        int stampNum = card.get("stamp_num").getAsInt();
        int couponCount = mine.size() / stampNum;
        mine.subList(0, couponCount * stampNum).clear();
        data.addProperty("coupon_count", couponCount);
        return "200";
    }
}
