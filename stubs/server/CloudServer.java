// Stand-in of the maker's sign-in, backup and app-download servers, which this project cannot have.
// Run: java stubs/server/CloudServer.java <port> <dataDir> <apkDir>   (listens on this machine only)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sign-in gives any account a token (kept in dataDir/tokens.txt). Backups are kept as
 * dataDir/TYPE/ID.zip, listed newest first and served by id. APKs are served from apkDir.
 * Requests with an unknown token get 401.
 */
public class CloudServer {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private final HttpServer http;
    private final File dataDir;
    private final File apkDir;
    private final File tokenFile;
    private final Set<String> tokens = new HashSet<>();

    public static void main(String[] args) throws IOException {
        CloudServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("Cloud server stand-in at " + server.url());
    }

    /** Port 0 takes a free port; url() tells where it listens. */
    public static CloudServer start(int port, File dataDir, File apkDir) throws IOException {
        return new CloudServer(port, dataDir, apkDir);
    }

    private CloudServer(int port, File dataDir, File apkDir) throws IOException {
        this.dataDir = dataDir;
        this.apkDir = apkDir;
        dataDir.mkdirs();
        tokenFile = new File(dataDir, "tokens.txt");
        if (tokenFile.exists()) {
            tokens.addAll(Files.readAllLines(tokenFile.toPath()));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "{\"code\":500}");
            } finally {
                exchange.close();
            }
        });
        http.start();
    }

    public String url() {
        String host = http.getAddress().getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The backups of that type, oldest first. */
    public File[] backups(String type) {
        File[] files = new File(dataDir, type).listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, Comparator.comparingInt(CloudServer::id));
        return files;
    }

    private static int id(File backup) {
        return Integer.parseInt(backup.getName().replace(".zip", ""));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/apk/")) {
            File apk = new File(apkDir, path.substring(5));
            if (path.indexOf('/', 5) >= 0 || !apk.isFile()) {
                send(exchange, 404, "{\"code\":404}");
            } else {
                send(exchange, 200, Files.readAllBytes(apk.toPath()));
            }
            return;
        }
        if (path.equals("/auth/login")) {
            String token = UUID.randomUUID().toString();
            synchronized (tokens) {
                tokens.add(token);
                Files.write(tokenFile.toPath(), (token + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            send(exchange, 200, "{\"code\":200,\"token\":\"" + token + "\"}");
            return;
        }
        Map<String, byte[]> parts = path.equals("/sync/upload") ? multipart(exchange) : new HashMap<>();
        String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8)
                : exchange.getRequestHeaders().getFirst("token");
        String type = parts.containsKey("type") ? new String(parts.get("type"), StandardCharsets.UTF_8) : query.get("type");
        synchronized (tokens) {
            if (token == null || !tokens.contains(token)) {
                send(exchange, 401, "{\"code\":401}");
                return;
            }
        }
        if (type == null || !type.matches("[A-Z]+")) {
            send(exchange, 400, "{\"code\":400}");
            return;
        }
        File[] backups = backups(type);
        switch (path) {
            case "/sync/upload": {
                int id = backups.length == 0 ? 1 : id(backups[backups.length - 1]) + 1;
                File dir = new File(dataDir, type);
                dir.mkdirs();
                Files.write(new File(dir, id + ".zip").toPath(), parts.getOrDefault("file", new byte[0]));
                send(exchange, 200, "{\"code\":200,\"id\":" + id + "}");
                break;
            }
            case "/sync/list": {
                StringBuilder json = new StringBuilder("{\"code\":200,\"files\":[");
                for (int i = backups.length - 1; i >= 0; i--) {
                    json.append(i < backups.length - 1 ? "," : "").append("{\"id\":").append(id(backups[i]))
                            .append(",\"size\":").append(backups[i].length())
                            .append(",\"time\":").append(backups[i].lastModified()).append('}');
                }
                send(exchange, 200, json.append("]}").toString());
                break;
            }
            case "/sync/download": {
                File backup = new File(new File(dataDir, type), query.get("id") + ".zip");
                if (Arrays.asList(backups).contains(backup)) {
                    send(exchange, 200, Files.readAllBytes(backup.toPath()));
                } else {
                    send(exchange, 404, "{\"code\":404}");
                }
                break;
            }
            default:
                send(exchange, 404, "{\"code\":404}");
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    /** The parts of a multipart/form-data body by name; a part's bytes end before the CRLF that precedes the next boundary. */
    private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + contentType.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headStart);
            int contentStart = indexOf(body, headEnd, headStart) + 4;
            if (next < 0 || contentStart < 4 || contentStart > next) {
                break;
            }
            Matcher name = NAME.matcher(new String(body, headStart, contentStart - headStart, StandardCharsets.UTF_8));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, contentStart, next - 2));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, code, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
