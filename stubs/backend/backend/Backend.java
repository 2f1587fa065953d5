// Stand-in for the app's back end, which can't be had here: the app server's HTTP API (http.Urls),
// the bikes' lock server (http.NetConnection) and the MQTT side of the ride reports
// (service.MQTTService), with a real MQTT broker (Moquette) inside. All on this machine only.
// Its data lives in memory: it seeds a few vehicles, one fence and a few users; users who log in for
// the first time are created; orders are created, located, ended and costed from what the app sends.
// Start it with the README's back-end command, or new Backend().start() / stop() in a test.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
    // The ports that the app's settings name (Urls.HOST, NetConnection.PORT, MQTTService.HOST).
    public static final int HTTP_PORT = 8080;
    public static final int LOCK_PORT = 8081;
    public static final int MQTT_PORT = 1883;
    public static final String REPORT_TOPIC = "ebike/location";
    public static final String REPLY_TOPIC = "ebike/location/reply/";
    /** An order may be reported faulty during its first minutes (试骑). */
    public static final long TRIAL_MILLIS = 5 * 60 * 1000;
    /** 1 yuan for each started half hour. */
    public static final double PRICE_PER_HALF_HOUR = 1.0;

    public static class Vehicle {
        public String id, no, status;
        public double lat, lng;
        public int battery;

        Vehicle(String id, String no, double lat, double lng, int battery, String status) {
            this.id = id;
            this.no = no;
            this.lat = lat;
            this.lng = lng;
            this.battery = battery;
            this.status = status;
        }
    }

    public static class User {
        public String id, tel, username, sex, userStatus;
        public double deposit, balance;
    }

    public static class Order {
        public String id, orderid, uid, vehicleId, paytype = "0";
        public long start, end;
        public int minutes;
        public double trip, price;
        /** Reported positions, {lat, lng}, the vehicle's own first. */
        public final List<double[]> positions = new ArrayList<>();
    }

    public final Map<String, Vehicle> vehicles = new LinkedHashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<Order> orders = new ArrayList<>();
    /** Fence polygons, each corner {lng, lat}. */
    public final List<double[][]> fences = new ArrayList<>();

    private HttpServer http;
    private ServerSocket lock;
    private Server broker;

    public Backend() {
        vehicles.put("10001", new Vehicle("10001", "86001", 30.2745, 120.1555, 80, "1"));
        vehicles.put("10002", new Vehicle("10002", "86002", 30.2750, 120.1562, 50, "1"));
        vehicles.put("10003", new Vehicle("10003", "86003", 30.2738, 120.1548, 60, "2"));
        vehicles.put("10004", new Vehicle("10004", "86004", 30.2790, 120.1600, 90, "3"));
        fences.add(new double[][]{{120.1540, 30.2735}, {120.1570, 30.2735}, {120.1570, 30.2760}, {120.1540, 30.2760}});
        addUser("13800000000", "小明", "1", "1", 299, 20);
        addUser("13800000001", null, "2", "2", 299, 0);
    }

    private User addUser(String tel, String username, String sex, String userStatus, double deposit, double balance) {
        User user = new User();
        user.id = String.valueOf(users.size() + 1);
        user.tel = tel;
        user.username = username;
        user.sex = sex;
        user.userStatus = userStatus;
        user.deposit = deposit;
        user.balance = balance;
        users.put(tel, user);
        return user;
    }

    public static void main(String[] args) throws IOException {
        new Backend().start();
        System.out.println("back end: http://127.0.0.1:" + HTTP_PORT + "/, lock server 127.0.0.1:" + LOCK_PORT
                + ", MQTT tcp://127.0.0.1:" + MQTT_PORT);
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
        http.createContext("/", this::serve);
        http.start();

        lock = new ServerSocket();
        lock.setReuseAddress(true);
        lock.bind(new InetSocketAddress(loopback, LOCK_PORT));
        Thread locks = new Thread(this::acceptLocks, "lock-server");
        locks.setDaemon(true);
        locks.start();

        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", String.valueOf(MQTT_PORT));
        props.setProperty("websocket_port", "disabled");
        props.setProperty("allow_anonymous", "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("netty.epoll", "false");
        props.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(props), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "ride-reports";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
                error.printStackTrace();
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                if (msg.getTopicName().equals(REPORT_TOPIC)) {
                    report(msg.getPayload().toString(StandardCharsets.UTF_8));
                }
                super.onPublish(msg);
            }
        }));
    }

    public void stop() {
        http.stop(0);
        try {
            lock.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        broker.stopServer();
    }

    // MQTT: "uid#vehicleNo#orderid#lat#lon#" is recorded for its open order, then answered.
    private void report(String message) {
        String[] fields = message.split("#");
        synchronized (this) {
            Order order = order(fields[2]);
            if (order != null && order.paytype.equals("0")) {
                order.positions.add(new double[]{Double.parseDouble(fields[3]), Double.parseDouble(fields[4])});
            }
        }
        broker.internalPublish(MqttMessageBuilders.publish().topicName(REPLY_TOPIC + fields[0]).retained(false)
                .qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.copiedBuffer("ok#" + fields[2], StandardCharsets.UTF_8))
                .build(), "backend");
    }

    // Lock server: one command line a connection, answered with the same frame whose field 4 carries
    // the lock's battery level third ("...#123456A,10,<battery>##"); an unknown lock gets no answer.
    private void acceptLocks() {
        while (!lock.isClosed()) {
            try (Socket socket = lock.accept()) {
                String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                String reply = line == null ? null : lockCommand(line);
                if (reply != null) {
                    OutputStream out = socket.getOutputStream();
                    out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException e) {
                // closed by stop(), or the app hung up
            }
        }
    }

    private synchronized String lockCommand(String line) {
        String[] fields = line.split("#");
        Vehicle vehicle = fields.length > 4 ? vehicleByNo(fields[3]) : null;
        if (vehicle == null) {
            return null;
        }
        String[] lockFields = fields[4].split(",");
        fields[4] = lockFields[0] + "," + lockFields[1] + "," + vehicle.battery;
        return String.join("#", fields) + "##";
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        int status = 200;
        String type = "application/json; charset=utf-8";
        try {
            Map<String, String> params = form(exchange.getRequestBody());
            if (name.equals("head.png")) {
                body = read(Backend.class.getResourceAsStream("head.png"));
                type = "image/png";
            } else if (PAGES.containsKey(name)) {
                body = ("<html><body><h3>" + PAGES.get(name) + "</h3></body></html>").getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                body = api(name, params).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // an unknown call, vehicle, user or order
            status = 404;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static final Map<String, String> PAGES = new HashMap<>();

    static {
        PAGES.put("userGuide", "用户指南：扫码开锁，骑行结束后停在围栏内，点击结束用车即可关锁计费。");
        PAGES.put("aboutUs", "关于我们：共享电单车，绿色出行。");
        PAGES.put("Usehelp", "使用帮助：车辆故障请在开锁后五分钟内上报，客服电话 400-000-0000。");
    }

    private synchronized JSONObject api(String name, Map<String, String> p) throws JSONException {
        JSONObject reply = new JSONObject();
        switch (name) {
            case "login": {
                User user = users.get(p.get("tel"));
                if (user == null) {
                    user = addUser(p.get("tel"), null, null, "0", 0, 0);
                }
                return reply.put("user", userJson(user));
            }
            case "getUserInfo":
                return reply.put("user", userJson(userById(p.get("id"))));
            case "getMyOrderCount": {
                int time = 0;
                double trip = 0, price = 0;
                for (Order order : orders) {
                    if (order.uid.equals(p.get("uid"))) {
                        time += order.minutes;
                        trip += order.trip;
                        price += order.price;
                    }
                }
                return reply.put("resultData", new JSONObject().put("trip", format(trip)).put("price", format(price))
                        .put("time", String.valueOf(time)));
            }
            case "getmMyOrderStatus": {
                JSONArray open = new JSONArray();
                for (Order order : orders) {
                    if (order.uid.equals(p.get("uid")) && !order.paytype.equals("1")) {
                        open.put(new JSONObject().put("paytype", order.paytype).put("id", order.id)
                                .put("starttime", time(order.start)).put("endtimee", order.end == 0 ? "" : time(order.end))
                                .put("price", format(order.price)).put("orderid", order.orderid)
                                .put("time", String.valueOf(order.minutes)).put("trip", format(order.trip))
                                .put("uid", order.uid).put("vehicleid", order.vehicleId));
                    }
                }
                return reply.put("resultData", open);
            }
            case "getAllVehicke": {
                JSONArray all = new JSONArray();
                for (Vehicle vehicle : vehicles.values()) {
                    all.put(new JSONObject().put("vehicleid", vehicle.id).put("latitude", String.valueOf(vehicle.lat))
                            .put("longitude", String.valueOf(vehicle.lng)));
                }
                return reply.put("resultData", all);
            }
            case "queryElectricFence": {
                JSONArray all = new JSONArray();
                for (double[][] fence : fences) {
                    StringBuilder latlon = new StringBuilder();
                    for (double[] corner : fence) {
                        latlon.append(latlon.length() > 0 ? ";" : "").append(corner[0]).append(',').append(corner[1]);
                    }
                    all.put(new JSONObject().put("latlon", latlon.toString()));
                }
                return reply.put("resultData", all);
            }
            case "transforVehicleId": {
                // "1": no deposit, "2": no balance, else the vehicle's lock number
                User user = userById(p.get("uid"));
                String no = user.deposit <= 0 ? "1" : user.balance <= 0 ? "2" : vehicle(p.get("vehicleId")).no;
                return reply.put("resultData", no);
            }
            case "getVehicleId": {
                JSONArray found = new JSONArray();
                Vehicle vehicle = vehicles.get(p.get("vehicleid"));
                if (vehicle != null) {
                    found.put(new JSONObject().put("vehicleid", vehicle.id).put("vehicleNo", vehicle.no)
                            .put("status", vehicle.status).put("battery", vehicle.battery));
                }
                return reply.put("returnData", found);
            }
            case "updateVehicle":
                vehicleByNo(p.get("vehicleid")).status = p.get("status");
                return reply.put("resultData", "0");
            case "addOrder": {
                // "11": the user has an open order; "1": the vehicle is not free; else the new order id
                User user = userById(p.get("uid"));
                Vehicle vehicle = vehicles.get(p.get("vehicleId"));
                for (Order order : orders) {
                    if (order.uid.equals(user.id) && !order.paytype.equals("1")) {
                        return reply.put("resultdata", "11");
                    }
                }
                if (vehicle == null || !vehicle.status.equals("1")) {
                    return reply.put("resultdata", "1");
                }
                Order order = new Order();
                order.id = String.valueOf(orders.size() + 1);
                order.start = System.currentTimeMillis();
                order.orderid = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date(order.start)) + order.id;
                order.uid = user.id;
                order.vehicleId = vehicle.id;
                order.positions.add(new double[]{vehicle.lat, vehicle.lng});
                orders.add(order);
                return reply.put("resultdata", order.orderid);
            }
            case "getMyMinuteOrder":
                return reply.put("resultData", System.currentTimeMillis() - order(p.get("orderid")).start < TRIAL_MILLIS ? "0" : "1");
            case "getElectronicFence": {
                List<double[]> positions = order(p.get("orderid")).positions;
                double[] last = positions.get(positions.size() - 1);
                return reply.put("resultData", inFence(last[0], last[1]) ? "0" : "1");
            }
            case "electricVehicleCost": {
                Order order = order(p.get("orderid"));
                order.end = System.currentTimeMillis();
                order.minutes = (int) Math.max(1, (order.end - order.start + 59999) / 60000);
                order.price = PRICE_PER_HALF_HOUR * ((order.minutes + 29) / 30);
                for (int i = 1; i < order.positions.size(); i++) {
                    order.trip += distance(order.positions.get(i - 1), order.positions.get(i));
                }
                order.paytype = "2";
                double[] last = order.positions.get(order.positions.size() - 1);
                Vehicle vehicle = vehicles.get(order.vehicleId);
                vehicle.lat = last[0];
                vehicle.lng = last[1];
                return reply.put("returnData", "0");
            }
            case "repairVehicle": {
                Vehicle vehicle = vehicles.get(p.get("vehicleId"));
                if (vehicle != null) {
                    vehicle.status = "2";
                }
                return reply.put("resultData", vehicle != null ? "0" : "1");
            }
            default:
                throw new IllegalArgumentException("no such call: " + name);
        }
    }

    private JSONObject userJson(User user) throws JSONException {
        return new JSONObject().put("id", user.id).put("tel", user.tel).put("username", orNull(user.username))
                .put("sex", orNull(user.sex)).put("userStatus", user.userStatus)
                .put("headimg", "http://127.0.0.1:" + HTTP_PORT + "/head.png");
    }

    private static Object orNull(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    private User userById(String id) {
        for (User user : users.values()) {
            if (user.id.equals(id)) {
                return user;
            }
        }
        throw new IllegalArgumentException("no such user: " + id);
    }

    private Vehicle vehicle(String id) {
        Vehicle vehicle = vehicles.get(id);
        if (vehicle == null) {
            throw new IllegalArgumentException("no such vehicle: " + id);
        }
        return vehicle;
    }

    private Vehicle vehicleByNo(String no) {
        for (Vehicle vehicle : vehicles.values()) {
            if (vehicle.no.equals(no)) {
                return vehicle;
            }
        }
        return null;
    }

    public synchronized Order order(String orderid) {
        for (Order order : orders) {
            if (order.orderid.equals(orderid)) {
                return order;
            }
        }
        return null;
    }

    /** Ray casting: is the point inside one of the fences? */
    private boolean inFence(double lat, double lng) {
        for (double[][] fence : fences) {
            boolean inside = false;
            for (int i = 0, j = fence.length - 1; i < fence.length; j = i++) {
                if ((fence[i][1] > lat) != (fence[j][1] > lat)
                        && lng < (fence[j][0] - fence[i][0]) * (lat - fence[i][1]) / (fence[j][1] - fence[i][1]) + fence[i][0]) {
                    inside = !inside;
                }
            }
            if (inside) {
                return true;
            }
        }
        return false;
    }

    /** Great-circle distance in kilometres between two {lat, lng} points. */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private static String format(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(millis));
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(read(in), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
