// Stand-in for the four servers the app calls, which can't be had here: the strings server, the
// passes server, the track server and GeoIP. One HTTPS server on 127.0.0.1:443; the hosts file
// stubs/hosts maps the four host names to it, and its key is the keystore that the build makes,
// which the test JVM also trusts. Passes and tracks are computed from stubs/data/satellites.tle.
package com.torrotia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServer {

  static final Path DATA = Paths.get(System.getProperty("stubs.dir", "stubs"), "data");
  private static HttpsServer server;

  /** Starts the server once per JVM; a second call while it runs does nothing. */
  public static synchronized void start() throws Exception {
    if (server != null) {
      return;
    }
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);

    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.setExecutor(Executors.newCachedThreadPool(runnable -> {
      Thread thread = new Thread(runnable, "stub-server");
      thread.setDaemon(true);
      return thread;
    }));
    Orbits orbits = new Orbits(DATA.resolve("satellites.tle"));
    String strings = Files.readString(DATA.resolve("strings.json"));
    server.createContext("/data/strings_en-US.json", json(query -> strings));
    server.createContext("/v1.1/passes", json(query -> orbits.passes(
        Double.parseDouble(query.get("latitude")), Double.parseDouble(query.get("longitude")),
        Integer.parseInt(query.getOrDefault("numDays", "1"))).toString()));
    server.createContext("/v1/trackpath", json(query -> orbits.trackPaths().toString()));
    server.createContext("/v1/ip/geo.json", json(query -> geoIp(query.get("remote")).toString()));
    server.start();
  }

  /** Stops the server, as when the network is down; start brings it back. */
  public static synchronized void stop() {
    if (server != null) {
      server.stop(0);
      server = null;
    }
  }

  interface Answer {
    String body(Map<String, String> query) throws Exception;
  }

  private static HttpHandler json(Answer answer) {
    return exchange -> {
      byte[] body;
      int status = 200;
      try {
        Map<String, String> query = query(exchange);
        body = answer.body(query).getBytes(StandardCharsets.UTF_8);
      } catch (Exception e) {
        status = 400;
        e.printStackTrace();
        body = JSONObject.quote(e.toString()).getBytes(StandardCharsets.UTF_8);
      }
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.getResponseHeaders().set("Cache-Control", "max-age=0");
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    };
  }

  private static Map<String, String> query(HttpExchange exchange) {
    Map<String, String> query = new HashMap<>();
    query.put("remote", exchange.getRemoteAddress().getAddress().getHostAddress());
    String raw = exchange.getRequestURI().getRawQuery();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        String[] kv = pair.split("=", 2);
        query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return query;
  }

  /** The caller's address looked up in geoip.tsv; an unknown address gets no location. */
  static JSONObject geoIp(String address) throws Exception {
    JSONObject answer = new JSONObject().put("ip", address);
    List<String> lines = Files.readAllLines(DATA.resolve("geoip.tsv"));
    for (String line : lines) {
      String[] cols = line.split("\t");
      if (cols[0].equals(address)) {
        answer.put("latitude", cols[1]).put("longitude", cols[2]).put("country_code", cols[3]);
      }
    }
    return answer;
  }
}
