/*
 * Stand-in for the Dorvirix API server, which can't be had here. It answers, on 127.0.0.1 only,
 * the two session-authorised GETs the app makes, from a data folder given at its start:
 *   <base>/houses/{id}/widget-summary              -> DATA/houses/{id}/widget-summary.json
 *   <base>/houses/{id}/notification-digest?hour=H  -> DATA/houses/{id}/notification-digest-H.json
 * DATA/token holds the bearer token it accepts: any other gets 401. An unknown house, a missing
 * file or any other path gets 404. Each request is printed with its answer.
 * Start: java stubs/dorvirixapi/DorvirixApiStub.java PORT stubs/dorvirixapi/data
 */
package dorvirixapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DorvirixApiStub {
  private static final Pattern ROUTE = Pattern.compile(".*/houses/([^/]+)/(widget-summary|notification-digest)");
  private static final Pattern HOUR = Pattern.compile("(?:^|&)hour=(\\d{1,2})(?:&|$)");

  private DorvirixApiStub() {}

  public static HttpServer start(int port, Path data) throws IOException {
    String token = new String(Files.readAllBytes(data.resolve("token")), StandardCharsets.UTF_8).trim();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> answer(exchange, data, token));
    server.start();
    return server;
  }

  private static void answer(HttpExchange exchange, Path data, String token) throws IOException {
    byte[] body = new byte[0];
    int code = 404;
    Matcher route = ROUTE.matcher(exchange.getRequestURI().getRawPath());
    boolean routed = "GET".equals(exchange.getRequestMethod()) && route.matches();
    if (routed && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      code = 401;
    } else if (routed) {
      String house = URLDecoder.decode(route.group(1), StandardCharsets.UTF_8);
      String file = "widget-summary.json";
      if (route.group(2).equals("notification-digest")) {
        String query = exchange.getRequestURI().getRawQuery();
        Matcher hour = HOUR.matcher(query == null ? "" : query);
        file = hour.find() ? "notification-digest-" + Integer.parseInt(hour.group(1)) + ".json" : null;
      }
      Path path = file == null || house.contains("/") || house.startsWith(".")
          ? null : data.resolve("houses").resolve(house).resolve(file);
      if (path != null && Files.isRegularFile(path)) {
        body = Files.readAllBytes(path);
        code = 200;
      }
    }
    System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
    System.out.println("Dorvirix API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/api");
  }
}
