/*
 * Approvals, ended tokens and saved points sit in static maps that the tests fill and clear
 * directly; a request whose token is not in approvals always gets 401 with no body.
 */
package tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the tracker server (https://tracker.example), which is outside this project: HTTPS on 127.0.0.1:443
 * with the build's tracker.example certificate. It answers POST /api/mobile-gps/point for the approvals (token and
 * interval) that its starter gives or ends, and stores each point id once.
 */
public final class TrackerServer {
  public static final Map<String, Integer> approvals = new ConcurrentHashMap<>();
  public static final Set<String> ended = ConcurrentHashMap.newKeySet();
  public static final Map<String, JSONObject> points = new ConcurrentHashMap<>();
  private static HttpsServer server;

  public static synchronized void start() throws Exception {
    if (server != null) return;
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); factory.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(factory.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0); server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/api/mobile-gps/point", TrackerServer::point); server.start();
  }

  private static void point(HttpExchange exchange) throws IOException {
    String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")), token = auth.startsWith("Bearer ") ? auth.substring(7) : "";
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    byte[] reply = new byte[0]; int code = 401;
    if ("POST".equals(exchange.getRequestMethod()) && approvals.containsKey(token)) try {
      boolean enabled = !ended.contains(token); JSONObject point = new JSONObject(body).optJSONObject("point");
      boolean saved = enabled && point != null && points.putIfAbsent(point.getString("id"), point) == null;
      reply = new JSONObject().put("enabled", enabled).put("intervalSeconds", approvals.get(token)).put("saved", saved).toString().getBytes(StandardCharsets.UTF_8); code = 200;
    } catch (JSONException e) { code = 400; }
    exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length); exchange.getResponseBody().write(reply); exchange.close();
  }
}
