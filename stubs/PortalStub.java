// Stand-in, not the agency's servers: a small HTTPS server for this machine that answers what the app asks
// of the update server (www.insurer.example) and of the portal's native endpoints (www.portal.example,
// portal.example), which can't be had here. The hosts reach it through the settings in pom.xml (a hosts
// file and a trust store holding its self-signed certificate). It works from a data folder:
//   apks/bus-<code>.apk (+ bus-<code>.txt release notes)  -> api_app_version.php, musteri_apk_indir.php
//   pdfs/<name>.pdf                                       -> <name>.pdf, api/musteri_pdf.php?file=, api/pdf_proxy.php?file=
//   push_secret.txt (the secret it accepts)               -> api/push_register.php appends to push_tokens.txt
// Usage: java -cp <classes> stubs.PortalStub <port> <data folder> <PKCS12 key store> <password>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalStub {
    private static final Pattern APK = Pattern.compile("bus-(\\d+)\\.apk");
    private final File data;

    private PortalStub(File data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        char[] password = args[3].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        PortalStub stub = new PortalStub(new File(args[1]));
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getResponseCode());
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("PortalStub listening on " + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (path.endsWith("/api_app_version.php")) {
            versionInfo(exchange);
        } else if (path.endsWith("/musteri_apk_indir.php") || path.endsWith(".apk")) {
            File apk = query.containsKey("v") ? new File(data, "apks/bus-" + query.get("v") + ".apk") : newestApk();
            sendFile(exchange, apk, "application/vnd.android.package-archive");
        } else if (path.endsWith("/api/push_register.php") && "POST".equals(exchange.getRequestMethod())) {
            pushRegister(exchange);
        } else if (path.endsWith(".pdf") || path.endsWith("/api/musteri_pdf.php") || path.endsWith("/api/pdf_proxy.php")) {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie == null || cookie.isBlank()) {
                send(exchange, 403, "text/plain", "login required".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = path.endsWith(".pdf") ? path.substring(path.lastIndexOf('/') + 1) : query.getOrDefault("file", "");
            sendFile(exchange, new File(data, "pdfs/" + new File(name).getName()), "application/pdf");
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private File newestApk() {
        File[] files = new File(data, "apks").listFiles();
        File newest = null;
        int newestCode = -1;
        for (File f : files == null ? new File[0] : files) {
            Matcher m = APK.matcher(f.getName());
            if (m.matches() && Integer.parseInt(m.group(1)) > newestCode) {
                newestCode = Integer.parseInt(m.group(1));
                newest = f;
            }
        }
        return newest;
    }

    private void versionInfo(HttpExchange exchange) throws IOException {
        File apk = newestApk();
        StringBuilder json = new StringBuilder("{\"\":true,\"available\":").append(apk != null);
        if (apk != null) {
            Matcher m = APK.matcher(apk.getName());
            m.matches();
            String code = m.group(1);
            File notesFile = new File(apk.getParentFile(), "bus-" + code + ".txt");
            String notes = notesFile.isFile() ? Files.readString(notesFile.toPath()).trim() : "";
            String host = exchange.getRequestHeaders().getFirst("Host");
            json.append(",\"version_code\":").append(code)
                .append(",\"version_name\":\"").append(code).append('"')
                .append(",\"download_url\":\"https://").append(host).append("/musteri_apk_indir.php?v=").append(code).append('"')
                .append(",\"release_notes\":\"").append(escape(notes)).append('"');
        }
        send(exchange, 200, "application/json", json.append('}').toString().getBytes(StandardCharsets.UTF_8));
    }

    private void pushRegister(HttpExchange exchange) throws IOException {
        Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        File secretFile = new File(data, "push_secret.txt");
        String secret = secretFile.isFile() ? Files.readString(secretFile.toPath()).trim() : "";
        String token = body.getOrDefault("token", "");
        if (secret.isEmpty() || !secret.equals(body.get("secret"))) {
            send(exchange, 403, "application/json", "{\"ok\":false}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (token.isBlank()) {
            send(exchange, 400, "application/json", "{\"ok\":false}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Files.writeString(new File(data, "push_tokens.txt").toPath(), token + "\n", StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        send(exchange, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange exchange, File file, String type) throws IOException {
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
    }
}
