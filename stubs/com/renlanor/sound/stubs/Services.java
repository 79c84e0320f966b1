/*
 * Local HTTPS replacement for the remote services the app calls, built on a relay socket listening
 * on the port given by the https.proxyPort property. The relay answers each CONNECT with 200 once
 * the request headers end, then pipes bytes both ways to an in-memory HttpsServer on a random
 * port. That server picks its answer by Host header. Hosts in refused get 403. The soundcloud.com
 * page links three scripts, and only 2-app.js holds the client_id. api-v2 checks the client_id
 * (401) and each track's track_authorization (403). ccMixter and Openverse searches are served
 * from stubs/catalogue.json. start must run before any request; each call stops the previous
 * servers, clears refused, and draws a new client_id and salt.
 */
package com.renlanor.sound.stubs;

// Remplaçant local (stubs/) de SoundCloud, ccMixter et Openverse, injoignables ici.
// Un mandataire sur 127.0.0.1:${https.proxyPort} accepte les CONNECT de l'app et les relaie vers
// un serveur HTTPS en mémoire (clé stubs/stubs.p12) qui répond d'après stubs/catalogue.json,
// selon l'en-tête Host. Ne sert que ce que MainActivity et la page appellent.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Services {

  private static HttpsServer https;
  private static ServerSocket relay;
  private static JSONObject catalogue;
  /** client_id et sel des track_authorization : nouveaux à chaque démarrage. */
  private static String clientId, salt;
  /** Hôtes qui refusent tout (403), comme un accueil qui bloque l'app ; vidé à chaque démarrage. */
  public static final Set<String> refused = ConcurrentHashMap.newKeySet();

  /** (Re)démarre le remplaçant : un nouveau démarrage change le client_id. */
  public static synchronized void start() throws Exception {
    stop();
    refused.clear();
    catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/catalogue.json")), StandardCharsets.UTF_8));
    clientId = UUID.randomUUID().toString().replace("-", "");
    salt = UUID.randomUUID().toString();
    char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      ks.load(in, pass);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pass);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    https.createContext("/", Services::handle);
    https.start();
    relay = new ServerSocket();
    relay.setReuseAddress(true);
    relay.bind(new InetSocketAddress("127.0.0.1", Integer.parseInt(System.getProperty("https.proxyPort"))));
    final ServerSocket listening = relay;
    final int target = https.getAddress().getPort();
    daemon(() -> {
      while (!listening.isClosed()) {
        try {
          Socket client = listening.accept();
          daemon(() -> tunnel(client, target));
        } catch (Exception ignored) {
        }
      }
    });
  }

  public static synchronized void stop() throws Exception {
    if (relay != null) relay.close();
    if (https != null) https.stop(0);
    relay = null;
    https = null;
  }

  private static void daemon(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
  }

  /** CONNECT hôte:443 → 200, puis les octets passent dans les deux sens vers le serveur HTTPS. */
  private static void tunnel(Socket client, int port) {
    try (Socket c = client; Socket server = new Socket("127.0.0.1", port)) {
      InputStream in = c.getInputStream();
      int last = 0, b;
      while ((b = in.read()) >= 0 && (last = (last << 8 | b)) != 0x0d0a0d0a) {
      }
      c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      daemon(() -> pipe(server, c));
      pipe(c, server);
    } catch (Exception ignored) {
    }
  }

  private static void pipe(Socket from, Socket to) {
    try {
      from.getInputStream().transferTo(to.getOutputStream());
      to.shutdownOutput();
    } catch (Exception ignored) {
    }
  }

  // ---------- réponses ----------

  private static void handle(HttpExchange x) {
    int code = 200;
    String body, type = "application/json; charset=utf-8";
    try {
      String host = x.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
      String path = x.getRequestURI().getPath();
      Map<String, String> q = query(x.getRequestURI().getRawQuery());
      if (refused.contains(host)) {
        code = 403;
        body = "{\"error\":\"refusé\"}";
      } else if (host.equals("soundcloud.com")) {
        type = "text/html; charset=utf-8";
        StringBuilder html = new StringBuilder("<!doctype html><html><body>");
        for (int i = 0; i < 3; i++) {
          html.append("<script crossorigin src=\"https://a-v2.sndcdn.com/assets/").append(i).append("-app.js\"></script>");
        }
        body = html.append("</body></html>").toString();
      } else if (host.equals("a-v2.sndcdn.com")) {
        type = "application/javascript";
        body = path.equals("/assets/2-app.js")
          ? "(function(){var c={client_id:\"" + clientId + "\",env:\"prod\"};window.__sc=c})();"
          : path.matches("/assets/[01]-app\\.js") ? "(function(){window.__boot=1})();" : null;
      } else if (host.equals("api-v2.soundcloud.com")) {
        if (!clientId.equals(q.get("client_id"))) {
          code = 401;
          body = "{\"error\":\"client_id\"}";
        } else {
          body = soundcloud(path, q);
          if ("403".equals(body)) {
            code = 403;
            body = "{\"error\":\"track_authorization\"}";
          }
        }
      } else if ((host.equals("ccmixter.org") || host.equals("www.ccmixter.org")) && path.equals("/api/query")) {
        body = ccmixter(q);
      } else if (host.equals("api.openverse.org") && path.equals("/v1/audio/")) {
        body = openverse(q);
      } else {
        body = null;
      }
      if (body == null) {
        code = 404;
        body = "{\"error\":\"introuvable\"}";
      }
    } catch (Exception e) {
      code = 500;
      body = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
    }
    try {
      byte[] out = body.getBytes(StandardCharsets.UTF_8);
      x.getResponseHeaders().set("Content-Type", type);
      x.sendResponseHeaders(code, out.length);
      try (OutputStream os = x.getResponseBody()) {
        os.write(out);
      }
    } catch (Exception ignored) {
    }
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw == null) return q;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return q;
  }

  private static boolean matches(String text, Map<String, String> q, String key) {
    String s = q.get(key);
    return s == null || text.toLowerCase(Locale.ROOT).contains(s.toLowerCase(Locale.ROOT));
  }

  private static int limit(Map<String, String> q, String key) {
    return q.containsKey(key) ? Integer.parseInt(q.get(key)) : 20;
  }

  /** Recherche dans une liste du catalogue : {collection, total_results}. */
  private static String search(String kind, String field, Map<String, String> q) throws Exception {
    JSONArray items = catalogue.getJSONArray(kind + "s"), found = new JSONArray();
    int total = 0, limit = limit(q, "limit");
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      if (!matches(item.getString(field), q, "q")) continue;
      if (total++ < limit) found.put(item(kind, item));
    }
    return new JSONObject().put("collection", found).put("total_results", total).toString();
  }

  private static String soundcloud(String path, Map<String, String> q) throws Exception {
    Matcher m;
    if ((m = Pattern.compile("/search/(track|user|playlist)s").matcher(path)).matches()) {
      return search(m.group(1), m.group(1).equals("user") ? "username" : "title", q);
    }
    if ((m = Pattern.compile("/(track|user|playlist)s/(\\d+)").matcher(path)).matches()) {
      JSONObject item = find(m.group(1) + "s", Long.parseLong(m.group(2)));
      if (item == null) return null;
      return item(m.group(1), item).toString();
    }
    if ((m = Pattern.compile("/users/(\\d+)/tracks").matcher(path)).matches()) {
      long id = Long.parseLong(m.group(1));
      if (find("users", id) == null) return null;
      JSONArray tracks = catalogue.getJSONArray("tracks"), out = new JSONArray();
      for (int i = 0; i < tracks.length(); i++) {
        if (tracks.getJSONObject(i).getLong("user") == id) out.put(track(tracks.getJSONObject(i)));
      }
      return new JSONObject().put("collection", out).toString();
    }
    // URL de transcodage : rend l'URL du flux si track_authorization est celle du titre.
    if ((m = Pattern.compile("/media/soundcloud:tracks:(\\d+)/stream/([a-z-]+)").matcher(path)).matches()) {
      JSONObject t = find("tracks", Long.parseLong(m.group(1)));
      if (t == null) return null;
      if (!authorization(t).equals(q.get("track_authorization"))) return "403";
      return new JSONObject().put("url", streamUrl(t, m.group(2))).toString();
    }
    return null;
  }

  private static JSONObject item(String kind, JSONObject o) throws Exception {
    return kind.equals("track") ? track(o) : kind.equals("user") ? user(o.getLong("id")) : playlist(o);
  }

  private static JSONObject find(String list, long id) throws Exception {
    JSONArray items = catalogue.getJSONArray(list);
    for (int i = 0; i < items.length(); i++) {
      if (items.getJSONObject(i).getLong("id") == id) return items.getJSONObject(i);
    }
    return null;
  }

  private static String authorization(JSONObject t) {
    return UUID.nameUUIDFromBytes((salt + t.optLong("id")).getBytes(StandardCharsets.UTF_8)).toString();
  }

  private static String streamUrl(JSONObject t, String protocol) {
    String name = authorization(t).substring(0, 8) + t.optLong("id");
    return protocol.equals("progressive")
      ? "https://cf-media.sndcdn.com/" + name + ".128.mp3"
      : "https://cf-hls-media.sndcdn.com/playlist/" + name + ".128.mp3/playlist.m3u8";
  }

  private static JSONObject user(long id) throws Exception {
    JSONObject u = find("users", id);
    return new JSONObject().put("id", id).put("kind", "user").put("username", u.getString("username"));
  }

  private static JSONObject track(JSONObject t) throws Exception {
    JSONArray transcodings = new JSONArray(), protocols = t.getJSONArray("protocols");
    for (int i = 0; i < protocols.length(); i++) {
      String p = protocols.getString(i);
      transcodings.put(new JSONObject()
        .put("url", "https://api-v2.soundcloud.com/media/soundcloud:tracks:" + t.getLong("id") + "/stream/" + p)
        .put("format", new JSONObject().put("protocol", p).put("mime_type", p.contains("encrypted") ? "audio/mp4" : "audio/mpeg")));
    }
    return new JSONObject()
      .put("id", t.getLong("id"))
      .put("kind", "track")
      .put("title", t.getString("title"))
      .put("duration", t.getLong("duration"))
      .put("policy", t.getString("policy"))
      .put("track_authorization", authorization(t))
      .put("user", user(t.getLong("user")))
      .put("media", new JSONObject().put("transcodings", transcodings));
  }

  private static JSONObject playlist(JSONObject p) throws Exception {
    JSONArray ids = p.getJSONArray("tracks"), tracks = new JSONArray();
    for (int i = 0; i < ids.length(); i++) tracks.put(track(find("tracks", ids.getLong(i))));
    return new JSONObject()
      .put("id", p.getLong("id"))
      .put("kind", "playlist")
      .put("title", p.getString("title"))
      .put("user", user(p.getLong("user")))
      .put("tracks", tracks);
  }

  /** /api/query?f=json&search=…&limit=… : tableau d'envois. */
  private static String ccmixter(Map<String, String> q) throws Exception {
    JSONArray items = catalogue.getJSONArray("ccmixter"), out = new JSONArray();
    int limit = limit(q, "limit");
    for (int i = 0; i < items.length() && out.length() < limit; i++) {
      JSONObject u = items.getJSONObject(i);
      if (!matches(u.getString("upload_name") + " " + u.getString("user_name"), q, "search")) continue;
      String file = u.getString("user_name") + "_-_" + u.getLong("upload_id") + ".mp3";
      out.put(new JSONObject(u.toString()).put("files", new JSONArray()
        .put(new JSONObject().put("download_url", "https://ccmixter.org/content/" + u.getString("user_name") + "/" + file))));
    }
    return out.toString();
  }

  /** /v1/audio/?q=…&page_size=… : {result_count, page_count, page, results}. */
  private static String openverse(Map<String, String> q) throws Exception {
    JSONArray items = catalogue.getJSONArray("openverse"), results = new JSONArray();
    int total = 0, size = limit(q, "page_size");
    for (int i = 0; i < items.length(); i++) {
      JSONObject a = items.getJSONObject(i);
      if (!matches(a.getString("title") + " " + a.getString("creator"), q, "q")) continue;
      if (total++ < size) {
        results.put(new JSONObject(a.toString()).put("url", "https://cdn.freesound.org/previews/" + a.getString("id") + ".mp3"));
      }
    }
    return new JSONObject()
      .put("result_count", total)
      .put("page_count", (total + size - 1) / size)
      .put("page", 1)
      .put("results", results)
      .toString();
  }
}
