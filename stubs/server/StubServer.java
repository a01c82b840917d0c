// Stand-in for the app's backend API server (it cannot be had): a small HTTP server on 127.0.0.1 that
// serves the paths the app calls on both of its hosts, answering in the envelope
// {"Code", "Message", "Username", "Credentials", "Data"} (Code 0 is success). Its data is a seed file
// (stubs/server/seed.json); what the app posts is kept while it runs.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {
    /** A call to an API path: the raw body, the body read as JSON, and the user of the bearer token. */
    public static class Call {
        public final String path;
        public final String raw;
        public final JsonElement body;
        public final JsonObject user;

        Call(String path, String raw, JsonObject user) {
            this.path = path;
            this.raw = raw;
            this.body = parse(raw);
            this.user = user;
        }

        /** A member of a JSON object body as text, or "" when absent. */
        public String text(String name) {
            if (body.isJsonObject() && body.getAsJsonObject().has(name) && !body.getAsJsonObject().get(name).isJsonNull()) {
                return body.getAsJsonObject().get(name).getAsString();
            }
            return "";
        }

        /** The body as one value: a bare JSON string or number, or the raw text. */
        public String value() {
            return body.isJsonPrimitive() ? body.getAsString() : raw.trim();
        }
    }

    /** Answers a call with the envelope's Data, or throws Refusal for a Code other than 0. */
    public interface Api {
        JsonElement handle(Call call) throws Exception;
    }

    public static class Refusal extends Exception {
        final int code;

        public Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static final Gson gson = new GsonBuilder().serializeNulls().create();

    public final JsonObject data;
    final Map<String, Api> apis = new LinkedHashMap<>();
    final Map<String, HttpHandler> raws = new LinkedHashMap<>();
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    private HttpServer http;

    public StubServer(Path seed) throws IOException {
        try (Reader reader = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        api("/api/login/check-login", this::login);
        api("/api/util/get-app-version", call -> data.get("AppVersionInfo"));
        LogApi.register(this);
        SpeedApi.register(this);
        CellApi.register(this);
        MapApi.register(this);
        SiteApi.register(this);
        AreaApi.register(this);
    }

    /** Adds an API path that answers in the envelope, checked against the issued token. */
    public void api(String path, Api api) {
        apis.put(path, api);
    }

    /** Adds a path answered by the handler as it is (files, pages), with no token asked. */
    public void raw(String path, HttpHandler handler) {
        raws.put(path, handler);
    }

    public StubServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/api/", this::serveApi);
        for (Map.Entry<String, HttpHandler> entry : raws.entrySet()) {
            http.createContext(entry.getKey(), entry.getValue());
        }
        http.start();
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    JsonElement login(Call call) throws Refusal {
        String name = call.text("Username");
        JsonObject user = findUser(name);
        if (user == null || !user.get("Password").getAsString().equals(call.text("Password"))) {
            throw new Refusal(1, "Tên đăng nhập hoặc mật khẩu không đúng.");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, name);
        JsonObject profile = new JsonObject();
        profile.addProperty("Token", token);
        profile.addProperty("FullName", user.get("FullName").getAsString());
        profile.addProperty("Id", user.get("Id").getAsString());
        profile.addProperty("Email", user.get("Email").getAsString());
        profile.addProperty("Permissions", user.get("Permissions").getAsString());
        JsonObject reply = new JsonObject();
        reply.add("User", profile);
        return reply;
    }

    public JsonObject findUser(String name) {
        for (JsonElement element : data.getAsJsonArray("Users")) {
            if (element.getAsJsonObject().get("Username").getAsString().equals(name)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    void serveApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String raw = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        JsonObject reply = new JsonObject();
        JsonObject user = null;
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ") && tokens.containsKey(auth.substring(7))) {
            user = findUser(tokens.get(auth.substring(7)));
        }
        Api api = apis.get(path);
        int code = 0;
        String message = "";
        JsonElement result = JsonNull.INSTANCE;
        if (api == null) {
            code = 404;
            message = "Không tìm thấy " + path;
        } else if (user == null && !path.equals("/api/login/check-login")) {
            code = 401;
            message = "Phiên đăng nhập không hợp lệ.";
        } else {
            try {
                Call call = new Call(path, raw, user);
                result = api.handle(call);
                if (path.equals("/api/login/check-login")) {
                    user = findUser(call.text("Username"));
                }
            } catch (Refusal refusal) {
                code = refusal.code;
                message = refusal.getMessage();
            } catch (Exception e) {
                code = 500;
                message = e.toString();
            }
        }
        reply.addProperty("Code", code);
        reply.addProperty("Message", message);
        reply.addProperty("Username", user == null ? "" : user.get("Username").getAsString());
        reply.addProperty("Credentials", "");
        reply.add("Data", result == null ? JsonNull.INSTANCE : result);
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static JsonElement parse(String raw) {
        if (raw.trim().isEmpty()) {
            return JsonNull.INSTANCE;
        }
        try {
            return JsonParser.parseString(raw);
        } catch (RuntimeException e) {
            return new JsonPrimitive(raw);
        }
    }

    /** Starts the server: [port] [seed file]; prints its address. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json");
        StubServer server = new StubServer(seed).start(port);
        System.out.println("Stand-in server at " + server.baseUrl());
    }
}
