// Stand-in for the app's web servers (camserver.example, appserver.example, shake-service.example,
// alerts.example), which can't be had: a small working server with the JDK's HttpServer, on port
// 80 and, with the certificate in the key store that "appserver.keystore" names, on 443. It keeps
// accounts, the last location time and shake event of each, the users' custom shape files and the
// streamed images in the folder that "appserver.data" names, and logs each request. It takes a
// password only over TLS: one sent in the clear logs nobody in.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AppServer {
    private static AppServer running;
    private final File data;
    private final Properties accounts = new Properties();
    private final Map<String, String> lastLocation = new HashMap<>();
    private final Map<String, String> lastShake = new HashMap<>();
    private final Map<String, Boolean> streaming = new HashMap<>();
    private int imageCount;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("App server stand-in listening on ports 80 and 443");
    }

    /** Starts the server once in this JVM. */
    public static synchronized AppServer start() throws Exception {
        if (running == null) {
            running = new AppServer(new File(System.getProperty("appserver.data", "target/appserver-data")));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            http.createContext("/", running::handle);
            http.start();
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", running::handle);
            https.start();
        }
        return running;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("appserver.keystore", "target/stub-server.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private AppServer(File data) throws IOException {
        this.data = data;
        data.mkdirs();
        File file = new File(data, "accounts.properties");
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                accounts.load(in);
            }
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String user = form.getOrDefault("mobName", "");
        boolean known = exchange instanceof HttpsExchange && !user.isEmpty() && form.getOrDefault("mobPass", "").equals(accounts.getProperty(user));
        File stream = new File(data, user + "/stream");
        String reply = "NOCON";
        byte[] body = null;
        int status = 200;
        String type = "text/plain";
        switch (path) {
            case "/mobile/mobLog.php":
                reply = known ? "{\"Status\":\"OKCON\",\"Message\":\"Logged in as " + user + "\"}"
                        : "{\"Status\":\"NOCON\",\"Message\":\"Wrong user name or password, try again\"}";
                break;
            case "/connForms/register.html":
                type = "text/html";
                String name = form.getOrDefault("name", "");
                if (!"POST".equals(exchange.getRequestMethod())) {
                    reply = "<html><body><form method=\"post\">Name <input name=\"name\"> Password <input name=\"pass\" type=\"password\">"
                            + " <input type=\"submit\" value=\"Register\"></form></body></html>";
                } else if (!name.matches("[A-Za-z0-9_]{2,}") || accounts.containsKey(name)) {
                    reply = "<html><body>That name is taken or not allowed.</body></html>";
                } else {
                    accounts.setProperty(name, form.getOrDefault("pass", ""));
                    try (FileOutputStream out = new FileOutputStream(new File(data, "accounts.properties"))) {
                        accounts.store(out, "accounts of the app server stand-in");
                    }
                    log("stored account " + name);
                    reply = "<html><body>Account " + name + " created.</body></html>";
                }
                break;
            case "/mobile/locUpdater.php":
                if (known) {
                    lastLocation.put(user, form.get("locdate"));
                    log("stored location of " + user + ": " + form.get("latitude") + ", " + form.get("longitude") + ", " + form.get("locdate"));
                    reply = "OK";
                }
                break;
            case "/mobile/shakeUpdater.php":
                if (known) {
                    lastShake.put(user, form.get("shakeevent"));
                    log("stored shake event of " + user + ": " + lastShake.get(user));
                    reply = "OK";
                }
                break;
            case "/mobile/locShakeChecker.php":
                if (known) {
                    // with neither event yet the reply is empty, since "-" alone splits into no parts
                    reply = lastShake.containsKey(user) || lastLocation.containsKey(user)
                            ? lastShake.getOrDefault(user, "") + "-" + lastLocation.getOrDefault(user, "") : "";
                }
                break;
            case "/mobile/xmlSync.php":
                String[] files = new File(data, form.getOrDefault("userName", "") + "/myCustomXML").list();
                reply = files == null ? "" : String.join(",", files);
                break;
            case "/app-settings.html":
                type = "text/html";
                reply = "<html><body>GuardCam settings: choose the signs to detect, the sounds, the services and the dash cam space.</body></html>";
                break;
            case "/mobile/streamChecker.php":
                if (known) {
                    reply = streaming.getOrDefault(user, false) ? "STREAM" : "NOSTREAM";
                }
                break;
            case "/mobile/imgUpload.php":
                if (known && streaming.getOrDefault(user, false)) {
                    File image = new File(stream, String.format("%08d.jpg", ++imageCount));
                    Files.write(image.toPath(), Base64.getMimeDecoder().decode(form.getOrDefault("image", "")));
                    log("stored image " + image + " (" + image.length() + " bytes)");
                    reply = "OK";
                }
                break;
            case "/site/startStream":
                if (known) {
                    streaming.put(user, true);
                    stream.mkdirs();
                    log("streaming started for " + user);
                    reply = "OK";
                }
                break;
            case "/site/stopStream":
                if (known) {
                    streaming.put(user, false);
                    deleteImages(stream);
                    log("streaming stopped for " + user + ", images deleted");
                    reply = "OK";
                }
                break;
            case "/site/nextImage":
                File[] images = known ? stream.listFiles() : null;
                if (images != null && images.length > 0) {
                    Arrays.sort(images);
                    body = Files.readAllBytes(images[0].toPath());
                    images[0].delete();
                    log("sent and deleted image " + images[0]);
                    type = "image/jpeg";
                } else {
                    status = 204;
                }
                break;
            default:
                String[] parts = path.split("/");
                File file = parts.length == 5 && parts[1].equals("shapeDetect") && parts[3].equals("myCustomXML")
                        ? new File(data, parts[2] + "/myCustomXML/" + parts[4]) : null;
                if (file != null && file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                    type = "application/xml";
                } else {
                    status = 404;
                    reply = "Not found";
                }
        }
        log(exchange.getRequestMethod() + " " + path + " " + (known ? user : "(no login)") + " -> " + status);
        if (body == null) {
            body = reply.getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (status != 204) {
                out.write(body);
            }
        }
    }

    private static void deleteImages(File stream) {
        File[] images = stream.listFiles();
        if (images != null) {
            for (File image : images) {
                image.delete();
            }
        }
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void log(String line) {
        System.out.println("[app server] " + line);
    }
}
