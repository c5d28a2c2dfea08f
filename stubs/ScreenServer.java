/*
 * Stand-in for the vendor's screen server (screens.vendor.example and service.vendor.example in MainActivity),
 * which can't be had here. Run: java stubs/ScreenServer.java [port] [pageVersion] [newestAppVersion]
 * GET /public/login?sn=… and /splash/… answer a small page naming the sn; POST /screen/checkPageVersion
 * answers the page version, or the APK to update to when the app's version is below newestAppVersion.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves, on the first argument's port (default 80), an HTML page echoing the query for the login
 * and splash paths, and for checkPageVersion a JSON code: 1 when the body has no sn, 999 with an
 * APK link when appver is below the third argument, else 0 with the second argument as page
 * version.
 */
public class ScreenServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        int pageVersion = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        int newestAppVersion = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/public/login", exchange -> page(exchange));
        server.createContext("/splash/", exchange -> page(exchange));
        server.createContext("/screen/checkPageVersion", exchange -> {
            String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String sn = find(json, "\"sn\"\\s*:\\s*\"([^\"]*)\"");
            String appver = find(json, "\"appver\"\\s*:\\s*(\\d+)");
            String answer;
            if (sn == null || sn.isEmpty()) {
                answer = "{\"code\":1,\"msg\":\"no sn\"}";
            } else if (appver != null && Integer.parseInt(appver) < newestAppVersion) {
                String host = exchange.getRequestHeaders().getFirst("Host");
                answer = "{\"code\":999,\"msg\":\"http://" + host + "/apk/autobrowser.apk\"}";
            } else {
                answer = "{\"code\":0,\"data\":{\"version\":" + pageVersion + "}}";
            }
            send(exchange, "application/json", answer);
        });
        server.start();
        System.out.println("ScreenServer on port " + port + ", page version " + pageVersion + ", newest app version " + newestAppVersion);
    }

    private static void page(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String sn = query == null ? "" : query.replaceAll("^(sn|code)=", "");
        send(exchange, "text/html; charset=utf-8", "<html><body><h1>Screen " + sn + "</h1></body></html>");
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
