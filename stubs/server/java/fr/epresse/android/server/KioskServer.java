// Replacement server (stand-in for the app's web services that can't be had): one HTTP server on 127.0.0.1 serving
// the Elvavia store/DRM API, the kiosk (Epresse) API, the configuration files, sign-on and web pages, summaries,
// articles and issue downloads with DRM, with real logic over stubs/server/data.json (catalogue, users, tokens, rights,
// favourites, devices and locks). The app reaches it through the one setting, the system property epresse.server:
// every original URL https://<host>/<path> becomes <epresse.server>/<host>/<path> (ws/Hosts.java).
package fr.epresse.android.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static fr.epresse.android.server.Json.obj;

public final class KioskServer {

  /** The one setting: base URL of this server, e.g. http://127.0.0.1:18080; port 0 = a free port at start. */
  public static final String PROPERTY = "epresse.server";
  static final long DAY = 86_400_000L;

  private static KioskServer running;

  private final HttpServer http;
  private final Map<String, Object> settings;
  private final Map<String, Object> configuration;
  private final Map<Long, Map<String, Object>> publications = new LinkedHashMap<>();
  private final Map<Long, Map<String, Object>> issues = new LinkedHashMap<>();
  private final Map<Long, Map<String, Object>> offers = new LinkedHashMap<>();
  private final Map<Long, Map<String, Object>> users = new LinkedHashMap<>();
  private final List<Map<String, Object>> categories;
  private final List<Map<String, Object>> editionGroups;
  private final List<Map<String, Object>> carousels;
  private final List<Map<String, Object>> whitelabels;
  private final List<Map<String, Object>> favouritesSuggestion;
  private final Map<String, Object> remoteSettings;
  /** the web pages' texts: slug -> {title, text} */
  private final Map<String, Object> pages;
  /** device key -> {key, description, sgn} */
  private final Map<String, Map<String, Object>> devices = new HashMap<>();
  /** user id -> (device key -> locked at, ms) */
  private final Map<Long, Map<String, Long>> locks = new HashMap<>();
  /** user id -> ANDROID_IDs seen by /rightful */
  private final Map<Long, Set<String>> rightfulDevices = new HashMap<>();
  /** token -> {kind: anon/user/ext/drm/sso, issued, device, user, issue, ...} */
  private final Map<String, Map<String, Object>> tokens = new HashMap<>();
  private final Set<String> usedPurchaseTokens = new LinkedHashSet<>();
  private final Map<Long, IssueFiles.Archive> archives = new HashMap<>();
  private final List<String> ojdHits = new ArrayList<>();
  private final SecureRandom random = new SecureRandom();
  private final List<Route> routes = new ArrayList<>();
  private PublicKey receiptKey;
  private long clockOffset;
  private long nextId = 90_000;

  // ---------------------------------------------------------------------------------------------- start and stop

  public KioskServer(Map<String, Object> data, int port) throws IOException {
    settings = map(data.get("settings"));
    configuration = map(data.get("configuration"));
    categories = maps(data.get("categories"));
    editionGroups = maps(data.get("edition_groups"));
    carousels = maps(data.get("carousels"));
    whitelabels = maps(data.get("whitelabels"));
    favouritesSuggestion = maps(data.get("favorites_suggestion"));
    remoteSettings = map(data.get("remote_settings"));
    pages = map(data.get("pages"));
    maps(data.get("publications")).forEach(p -> publications.put(num(p.get("id")), p));
    maps(data.get("issues")).forEach(i -> issues.put(num(i.get("id")), i));
    maps(data.get("offers")).forEach(o -> offers.put(num(o.get("id")), o));
    maps(data.get("users")).forEach(u -> users.put(num(u.get("id")), u));
    for (Map<String, Object> device : maps(data.get("devices"))) {
      devices.put(str(device.get("key")), obj("key", device.get("key"), "description", device.get("description")));
      long lockedAt = device.containsKey("locked_days_ago") ? now() - num(device.get("locked_days_ago")) * DAY
          : epoch(str(device.get("locked_at")));
      locks.computeIfAbsent(num(device.get("user")), k -> new LinkedHashMap<>()).put(str(device.get("key")), lockedAt);
    }
    String key = str(settings.get("receipt_public_key"));
    if (key != null) {
      try {
        receiptKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
      } catch (GeneralSecurityException e) {
        throw new IOException("receipt_public_key", e);
      }
    }
    routes();
    HttpServer server;
    try {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    } catch (BindException e) {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    }
    http = server;
    http.createContext("/", this::handle);
    http.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread thread = new Thread(r, "kiosk-server");
      thread.setDaemon(true);
      return thread;
    }));
    http.start();
  }

  /** The shipped data file: from the classpath (next to this class), else stubs/server/data.json. */
  public static Map<String, Object> defaultData() throws IOException {
    try (InputStream in = KioskServer.class.getResourceAsStream("data.json")) {
      if (in != null) {
        return Json.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    return Json.parseObject(Files.readString(Paths.get("stubs/server/data.json")));
  }

  /**
   * Starts the server once per class loader on the port of the setting (a free one when the setting is unset or
   * names port 0) and points the setting at it. Tests and the start call this.
   */
  public static synchronized KioskServer ensureStarted() throws IOException {
    if (running == null) {
      String setting = System.getProperty(PROPERTY, "");
      int port = setting.isEmpty() ? 0 : Math.max(URI.create(setting).getPort(), 0);
      running = new KioskServer(defaultData(), port);
      System.setProperty(PROPERTY, running.baseUrl());
    }
    return running;
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
    synchronized (KioskServer.class) {
      if (running == this) {
        running = null;
      }
    }
  }

  /** Moves the server's clock forward (token expiry, lock delays). */
  public synchronized void advanceTime(long seconds) {
    clockOffset += seconds * 1000;
  }

  /** The key that verifies purchase receipts' signatures (the store's public key); none: every receipt is refused. */
  public synchronized void setReceiptKey(PublicKey key) {
    receiptKey = key;
  }

  /** usage: KioskServer [port] [data.json] */
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
    Map<String, Object> data = args.length > 1 ? Json.parseObject(Files.readString(Paths.get(args[1]))) : defaultData();
    KioskServer server = new KioskServer(data, port);
    System.out.println("kiosk server on " + server.baseUrl() + " (-D" + PROPERTY + "=" + server.baseUrl() + ")");
    Thread.currentThread().join();
  }

  // ---------------------------------------------------------------------------------------------- HTTP plumbing

  private interface Handler {
    Object handle(Req req) throws Exception;
  }

  private static final class Route {
    final String method;
    final Pattern pattern;
    final Handler handler;

    Route(String method, String regex, Handler handler) {
      this.method = method;
      this.pattern = Pattern.compile(regex);
      this.handler = handler;
    }
  }

  static final class Req {
    String method;
    String path;
    String base;
    Matcher m;
    Headers headers;
    byte[] body;
    final Map<String, List<String>> query = new LinkedHashMap<>();
    final Map<String, String> responseHeaders = new LinkedHashMap<>();

    String q(String name) {
      List<String> values = query.get(name);
      return values == null || values.isEmpty() ? null : values.get(0);
    }

    boolean flag(String name, boolean byDefault) {
      String value = q(name);
      return value == null ? byDefault : value.equals("true") || value.equals("1");
    }

    int intQ(String name, int byDefault) {
      String value = q(name);
      return value == null ? byDefault : Integer.parseInt(value);
    }

    String header(String name) {
      return headers.getFirst(name);
    }

    long g(int group) {
      return Long.parseLong(m.group(group));
    }

    String text() {
      return new String(body, StandardCharsets.UTF_8);
    }

    Map<String, Object> json() {
      try {
        return Json.parseObject(text());
      } catch (RuntimeException e) {
        throw new HttpError(400, obj("error", obj("code", 400, "message", "Malformed JSON body")));
      }
    }

    Map<String, String> form() {
      Map<String, String> form = new LinkedHashMap<>();
      String contentType = header("Content-Type");
      if (contentType != null && contentType.contains("json")) {
        json().forEach((k, v) -> form.put(k, v == null ? null : v.toString()));
        return form;
      }
      parseQuery(text(), (k, v) -> form.put(k, v));
      return form;
    }
  }

  /** A response: status, content type and bytes. */
  static final class Resp {
    final int status;
    final String type;
    final byte[] body;

    Resp(int status, String type, byte[] body) {
      this.status = status;
      this.type = type;
      this.body = body;
    }
  }

  /** An error answer: the status and the JSON (or text) body. */
  static final class HttpError extends RuntimeException {
    final int status;
    final Object body;

    HttpError(int status, Object body) {
      super(String.valueOf(body));
      this.status = status;
      this.body = body;
    }
  }

  private static HttpError elvaviaError(int status, int code, String message) {
    return new HttpError(status, obj("error", obj("code", code, "message", message)));
  }

  private static HttpError epresseError(int status, String message) {
    return new HttpError(status, obj("error", obj("code", String.valueOf(status), "description", message)));
  }

  private static void parseQuery(String raw, java.util.function.BiConsumer<String, String> sink) {
    if (raw == null || raw.isEmpty()) {
      return;
    }
    for (String pair : raw.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int eq = pair.indexOf('=');
      String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      sink.accept(key, value);
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    Resp resp;
    Req req = new Req();
    try {
      req.method = exchange.getRequestMethod().toUpperCase();
      req.path = exchange.getRequestURI().getRawPath();
      req.headers = exchange.getRequestHeaders();
      String host = req.header("Host");
      req.base = "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort());
      parseQuery(exchange.getRequestURI().getRawQuery(), (k, v) -> req.query.computeIfAbsent(k, x -> new ArrayList<>()).add(v));
      req.body = exchange.getRequestBody().readAllBytes();
      resp = dispatch(req);
    } catch (HttpError e) {
      resp = toResp(e.status, e.body);
    } catch (Exception e) {
      resp = toResp(500, obj("error", obj("code", 500, "message", String.valueOf(e))));
    }
    req.responseHeaders.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
    exchange.getResponseHeaders().set("Content-Type", resp.type);
    boolean head = "HEAD".equals(req.method);
    exchange.sendResponseHeaders(resp.status, head || resp.body.length == 0 ? -1 : resp.body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      if (!head) {
        out.write(resp.body);
      }
    }
  }

  private Resp dispatch(Req req) throws Exception {
    boolean pathKnown = false;
    for (Route route : routes) {
      Matcher m = route.pattern.matcher(req.path);
      if (!m.matches()) {
        continue;
      }
      pathKnown = true;
      if (!route.method.equals(req.method) && !(route.method.equals("GET") && req.method.equals("HEAD"))) {
        continue;
      }
      req.m = m;
      Object result;
      synchronized (this) {
        result = route.handler.handle(req);
      }
      return result instanceof Resp ? (Resp) result : toResp(200, result);
    }
    throw pathKnown ? new HttpError(405, obj("error", obj("code", 405, "message", "Method not allowed")))
        : new HttpError(404, obj("error", obj("code", 404, "message", "Not found: " + req.path)));
  }

  private static Resp toResp(int status, Object body) {
    if (body instanceof String) {
      return new Resp(status, "text/html; charset=utf-8", ((String) body).getBytes(StandardCharsets.UTF_8));
    }
    return new Resp(status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
  }

  private void route(String method, String regex, Handler handler) {
    routes.add(new Route(method, regex, handler));
  }

  // ---------------------------------------------------------------------------------------------- routes

  private void routes() {
    // Elvavia store and DRM API (ws/ElvaviaAPI.kt), base https://service.example
    String e = "/service\\.example/api/v1/app/(\\d+)/";
    route("POST", e + "anonymous-token", this::anonymousToken);
    route("POST", e + "user/login", this::userLogin);
    route("GET", e + "flux/panorama/category/([^/]+)/(\\d+)", this::newsFirstPage);
    route("GET", e + "issue/(\\d+)/articles", this::topArticles);
    route("GET", e + "user/cloud", this::cloud);
    route("GET", e + "store/(\\d+)/categories", this::categories);
    route("GET", e + "store/(\\d+)/publications/(\\d+)", this::publication);
    route("GET", e + "store/(\\d+)/edition-group/(\\d+)", this::editionGroup);
    route("GET", e + "store/(\\d+)/publications/(-|\\d+)/issues/(\\d+)", this::issue);
    route("GET", e + "store/(\\d+)/user/info", this::userInfo);
    route("GET", e + "drm/checkdevice", this::checkDevice);
    route("POST", e + "drm/lockdevice", this::lockDevice);
    route("POST", e + "drm/unlockdevice", this::unlockDevice);
    route("POST", e + "store/(\\d+)/purchase/google/offer/(\\d+)", this::purchase);
    route("POST", e + "store/(\\d+)/save/cloud", this::saveCloud);
    // the other store host (ElvaviaAPI.getDataWithIssue), store "default"
    route("GET", "/store-api\\.example/api/v1/app/(\\d+)/store/(default|\\d+)/publications/(-|\\d+)/issues/(\\d+)",
        this::issue);
    // summaries, articles, article pages
    route("GET", "/pressview5\\.elvavia\\.com/api/document/([^/]+)/(\\d+)/xmlv3/toc", this::summary);
    route("GET", "/panorama-bo\\.elvavia\\.com/api/article", this::panoramaArticles);
    route("GET", "/article\\.elvavia\\.com/article/([^/]+)/(\\d+)/([^/]+)", this::articlePage);
    // downloads and DRM (com.elvavia.documentdownloader), base https://downloads.example/api/v1/app/<app>
    String d = "/downloads\\.example/api/v1/app/[^/]+/";
    route("POST", d + "sla/download/get-download-info", this::downloadInfo);
    route("GET", d + "sla/download/file/([0-9a-f]+)\\.dly", this::downloadFile);
    route("POST", d + "sla/download/drm", this::drm);
    route("GET", d + "sla/ojd/(\\d+)", this::ojd);
    // kiosk (Epresse) API, base https://api.newsstand.example/v4
    String a = "/api\\.newsstand\\.example/v(\\d+)/";
    route("POST", a + "users/get-token/app", this::refreshExtToken);
    route("GET", a + "users/(\\d+)/favourites", this::favourites);
    route("PUT", a + "users/(\\d+)/favourites", this::replaceFavourites);
    route("POST", a + "users/(\\d+)/favourites", this::addFavourite);
    route("DELETE", a + "users/(\\d+)/favourites/(\\d+)", this::deleteFavourite);
    route("GET", a + "users/(\\d+)/rightful", this::rightful);
    route("GET", a + "users/(\\d+)", this::epresseUser);
    route("GET", a + "whitelabels", this::whitelabels);
    route("GET", a + "point_of_sales/(\\d+)/carousels", this::carousels);
    route("GET", a + "point_of_sales/(\\d+)/carousels/(\\d+)/slides", this::slides);
    route("GET", a + "point_of_sales/(\\d+)/recommended_press_titles", this::recommendedTitles);
    route("GET", a + "point_of_sales/(\\d+)/recommended_offers", this::recommendedOffers);
    // configuration files, sign-on and log-in pages, https://www.newsstand.example
    String w = "/www\\.newsstand\\.example/";
    route("GET", w + "public/sns/config-2020\\.json", r -> configuration());
    route("GET", w + "public/sns/configfavorisprod\\.json", r -> favouritesSuggestion());
    route("POST", w + "internaute/connexion/native", this::sso);
    route("GET", w + "internaute/connexion/continue", this::ssoContinue);
    route("GET", w + "webviews/connexion", r -> loginPage(null));
    route("POST", w + "webviews/connexion", this::login);
    route("GET", w + "sas", this::sas);
    // the web pages the app opens (app_strings.xml), and the articles' home and search
    route("GET", w + "webviews/(profil|credits-et-abonnements)", this::accountPage);
    route("GET", w + "webviews/offres", this::offersPage);
    // an offer's url, where /sas sends its partner user once subscribed: the answer the app's subscription reads
    route("GET", w + "webviews/offres/[\\w-]+", this::offerStatus);
    route("GET", w + "webviews/(cgvu|cgvu-ulysse|cgvu-penelope|faq|confidentialite|bienvenue)", this::textPage);
    route("GET", w + "webviews/partenaire", r -> partnerPage(r.q("partner"), null));
    route("POST", w + "webviews/partenaire", this::partnerLogin);
    route("GET", w + "articles/(recherche)?", this::articlesPage);
    // remote settings of the update and rating popups (smartappupdate / smartapprating config URLs)
    route("GET", "/settings\\.example/(update|rating)\\.json", r -> remoteSettings.get(r.m.group(1)));
    // placeholder images: covers, logos, slides, thumbnails
    route("GET", "/img/(.+)", this::image);
  }

  // ---------------------------------------------------------------------------------------------- data helpers

  @SuppressWarnings("unchecked")
  static Map<String, Object> map(Object o) {
    return o == null ? new LinkedHashMap<>() : (Map<String, Object>) o;
  }

  @SuppressWarnings("unchecked")
  static List<Map<String, Object>> maps(Object o) {
    return o == null ? new ArrayList<>() : (List<Map<String, Object>>) o;
  }

  @SuppressWarnings("unchecked")
  static List<Object> list(Object o) {
    return o == null ? new ArrayList<>() : (List<Object>) o;
  }

  static long num(Object o) {
    return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o));
  }

  static double dbl(Object o) {
    return o == null ? 0 : ((Number) o).doubleValue();
  }

  static String str(Object o) {
    return o == null ? null : o.toString();
  }

  static boolean bool(Object o) {
    return Boolean.TRUE.equals(o);
  }

  static long epoch(String date) {
    return date.length() == 10 ? LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        : Instant.parse(date).toEpochMilli();
  }

  static String iso(long millis) {
    return Instant.ofEpochMilli(millis).toString();
  }

  long now() {
    return System.currentTimeMillis() + clockOffset;
  }

  private long setting(String name) {
    return num(settings.get(name));
  }

  private String newToken(String kind, Object... fields) {
    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    String token = IssueFiles.hex(bytes);
    Map<String, Object> record = obj(fields);
    record.put("kind", kind);
    record.put("issued", now());
    tokens.put(token, record);
    return token;
  }

  private Map<String, Object> publication(long id) {
    Map<String, Object> publication = publications.get(id);
    if (publication == null) {
      throw elvaviaError(404, 404, "Unknown publication " + id);
    }
    return publication;
  }

  private Map<String, Object> issue(long id) {
    Map<String, Object> issue = issues.get(id);
    if (issue == null) {
      throw elvaviaError(404, 404, "Unknown issue " + id);
    }
    return issue;
  }

  private boolean inStore(Map<String, Object> publication, long store) {
    return list(publication.get("stores")).stream().anyMatch(s -> num(s) == store);
  }

  private long store(Req req, int group) {
    String value = req.m.group(group);
    long store = value.equals("default") ? 2 : Long.parseLong(value);
    if (!map(settings.get("stores")).containsKey(String.valueOf(store))) {
      throw elvaviaError(404, 404, "Unknown store " + store);
    }
    return store;
  }

  /** The point of sale of the kiosk side that a store sells for: 5 for the premium store, else 2. */
  private static long pointOfSale(long store) {
    return store == 5 ? 5 : 2;
  }

  private void checkApp(Req req) {
    if (num(req.m.group(1)) != setting("app_id")) {
      throw elvaviaError(404, 404, "Unknown application " + req.m.group(1));
    }
  }

  /** A publication's issues, newest first. */
  private List<Map<String, Object>> issuesOf(long publicationId) {
    return issues.values().stream().filter(i -> num(i.get("publication")) == publicationId)
        .sorted(Comparator.comparing((Map<String, Object> i) -> str(i.get("date")))
            .thenComparing(i -> num(i.get("number"))).reversed())
        .collect(Collectors.toList());
  }

  private Map<String, Object> editionGroupOf(Map<String, Object> publication) {
    Object id = publication.get("edition_group");
    return id == null ? null : editionGroups.stream().filter(g -> num(g.get("id")) == num(id)).findFirst().orElse(null);
  }

  private List<Map<String, Object>> categoriesOf(long publicationId) {
    List<Map<String, Object>> found = new ArrayList<>();
    collectCategories(categories, publicationId, found);
    return found;
  }

  private void collectCategories(List<Map<String, Object>> tree, long publicationId, List<Map<String, Object>> found) {
    for (Map<String, Object> category : tree) {
      if (list(category.get("publications")).stream().anyMatch(p -> num(p) == publicationId)) {
        found.add(category);
      }
      collectCategories(maps(category.get("childs")), publicationId, found);
    }
  }

  private String cover(Req req, long issueId, String size) {
    return req.base + "/img/issue/" + issueId + "/cover-" + size + ".jpg";
  }

  // ---------------------------------------------------------------------------------------------- tokens

  /** The anonymous token of the header: unknown 401, expired 403 (the client then asks for a new one). */
  private Map<String, Object> anonymous(Req req) {
    String token = req.header("x-anonymous-token");
    Map<String, Object> record = token == null ? null : tokens.get(token);
    if (record == null || !"anon".equals(record.get("kind"))) {
      throw elvaviaError(401, 401, "Invalid anonymous token");
    }
    if (now() - num(record.get("issued")) > setting("anon_token_ttl") * 1000) {
      throw elvaviaError(403, 403, "Expired anonymous token");
    }
    return record;
  }

  /**
   * The user token of the header: unknown 401, expired 403 without a new token (the client turns it into 401 and
   * logs in again). A valid token older than user_token_refresh_after is rolled: the answer carries x-user-token.
   */
  private Map<String, Object> user(Req req) {
    String token = req.header("x-user-token");
    Map<String, Object> record = token == null ? null : tokens.get(token);
    if (record == null || !"user".equals(record.get("kind"))) {
      throw elvaviaError(401, 401, "Invalid user token");
    }
    long age = now() - num(record.get("issued"));
    if (age > setting("user_token_ttl") * 1000) {
      throw elvaviaError(403, 403, "Expired user token");
    }
    if (age > setting("user_token_refresh_after") * 1000) {
      req.responseHeaders.put("x-user-token", newToken("user", "user", record.get("user"), "device", record.get("device")));
    }
    return record;
  }

  private Map<String, Object> userOf(Map<String, Object> token) {
    return users.get(num(token.get("user")));
  }

  /** The device described by a jdly device token {"id","sgn","sgn_ver"}; an opaque value is keyed by its MD5. */
  private Map<String, Object> device(String cryptValue, String description) {
    String id;
    String sgn = null;
    try {
      Map<String, Object> token = Json.parseObject(IssueFiles.decodeJdly(cryptValue));
      id = str(token.get("id"));
      sgn = str(token.get("sgn"));
    } catch (RuntimeException e) {
      id = "dev-" + IssueFiles.md5(cryptValue.getBytes(StandardCharsets.UTF_8));
    }
    if (id == null || id.isEmpty()) {
      throw elvaviaError(400, 400, "Invalid device token");
    }
    Map<String, Object> device = devices.computeIfAbsent(id, k -> obj("key", k));
    if (description != null) {
      device.put("description", description);
    }
    if (sgn != null) {
      device.put("sgn", sgn);
    }
    return device;
  }

  private Object anonymousToken(Req req) {
    checkApp(req);
    Map<String, Object> body = req.json();
    if (body.get("app_id") == null || num(body.get("app_id")) != setting("app_id")
        || !settings.get("app_secret").equals(body.get("app_secret"))) {
      throw elvaviaError(401, 401, "Unknown application credentials");
    }
    Map<String, Object> auth = map(body.get("device_auth"));
    Map<String, Object> token = map(auth.get("token"));
    if (!"jdly".equals(token.get("crypt_mode")) || str(token.get("crypt_value")) == null) {
      throw elvaviaError(400, 400, "Missing device token");
    }
    Map<String, Object> device = device(str(token.get("crypt_value")), str(auth.get("description")));
    return obj("x_anonymous_token", newToken("anon", "device", device.get("key")));
  }

  private Object userLogin(Req req) {
    checkApp(req);
    Map<String, Object> anonymous = anonymous(req);
    String extToken = str(req.json().get("ext_token"));
    Map<String, Object> ext = extToken == null ? null : tokens.get(extToken);
    if (ext == null || !"ext".equals(ext.get("kind"))
        || now() - num(ext.get("issued")) > setting("ext_token_ttl") * 1000) {
      throw elvaviaError(401, 401, "Invalid or expired external token");
    }
    return obj("x_user_token", newToken("user", "user", ext.get("user"), "device", anonymous.get("device")));
  }

  // ---------------------------------------------------------------------------------------------- catalogue

  private Map<String, Object> issueJson(Req req, Map<String, Object> issue, Map<String, Object> user, long store,
      boolean withRights) {
    long id = num(issue.get("id"));
    Map<String, Object> publication = publications.get(num(issue.get("publication")));
    List<Object> enrichment = maps(issue.get("articles")).isEmpty() ? List.of() : List.of("summary");
    Map<String, Object> json = obj("issue_id", id, "issue_title", issue.get("title"), "number", issue.get("number"),
        "display_date", issue.get("date"), "online_date", issue.get("date"), "puc", publication.get("puc"),
        "logistic_doc_id", issue.get("logistic_doc_id"), "has_pv_sampler", false, "version", 1,
        "expected_size", archive(id).bytes.length, "enrichment", enrichment,
        "cover_url", cover(req, id, req.q("cover_size") != null ? req.q("cover_size") : "medium"),
        "cover_thumb_url", cover(req, id, "small"), "credit_cost", issue.get("credit_cost"),
        "is_free", bool(issue.get("free")),
        "summary", maps(issue.get("articles")).stream().map(a -> str(a.get("title"))).collect(Collectors.joining(" / ")));
    issues.values().stream().filter(main -> list(main.get("addons")).stream().anyMatch(a -> num(a) == id)).findFirst()
        .ifPresent(main -> json.put("main_issues", List.of(obj("id", main.get("id"), "type", "addon"))));
    if (req.flag("with_addons", false)) {
      json.put("addons_issues", list(issue.get("addons")).stream()
          .map(a -> issueJson(req, issue(num(a)), user, store, withRights)).collect(Collectors.toList()));
    }
    if (req.flag("with_pricing", false)) {
      json.put("price", obj("google_product_id", issue.get("google_product_id"), "currency", "EUR",
          "value", issue.get("price")));
    }
    if (req.flag("with_offer", false)) {
      json.put("offers", offersFor(publication, store).stream().map(this::offerJson).collect(Collectors.toList()));
    }
    if (withRights && user != null) {
      json.put("rights", rights(user, issue));
    }
    Map<String, Object> owned = user == null ? null : cloudEntry(user, id);
    if (owned != null) {
      json.put("created_at", owned.get("date"));
    }
    return json;
  }

  private Map<String, Object> publicationJson(Req req, Map<String, Object> publication, List<Map<String, Object>> list,
      Map<String, Object> user, long store, boolean withRights) {
    long id = num(publication.get("id"));
    Map<String, Object> group = editionGroupOf(publication);
    Map<String, Object> json = obj("publication_id", id, "publication_title", publication.get("title"),
        "puc", publication.get("puc"), "logistic_code", publication.get("puc"),
        "publication_langage", publication.get("language"), "doc_type", publication.get("doc_type"),
        "logistic_pub_id", publication.get("logistic_pub_id"),
        "main_publication_id", group == null ? id : list(group.get("publications")).stream().map(KioskServer::num)
            .filter(p -> bool(publications.get(p).get("main"))).findFirst().orElse(id),
        "nb_annual_issues", publication.get("nb_annual_issues"), "periodicity", publication.get("periodicity"),
        "publication_edition", publication.get("edition"), "publication_slug", publication.get("slug"),
        "publication_image", req.base + "/img/pub/" + id + "/logo.png", "groups", List.of());
    if (group != null) {
      json.put("edition_group", obj("id", group.get("id"), "main", bool(publication.get("main")),
          "name", group.get("name"), "type", group.get("type")));
    }
    if (req.flag("with_category", false)) {
      List<Object> cats = new ArrayList<>();
      for (Map<String, Object> c : categoriesOf(id)) {
        cats.add(obj("id", c.get("id"), "name", c.get("name"), "order", c.get("weight")));
      }
      json.put("categories", cats);
    }
    json.put("issues_data", list.stream().map(i -> issueJson(req, i, user, store, withRights)).collect(Collectors.toList()));
    return json;
  }

  private static <T> List<T> page(Req req, List<T> all) {
    int perPage = req.intQ("per_page", Integer.MAX_VALUE);
    int page = Math.max(req.intQ("page", 1), 1);
    long from = Math.min((long) (page - 1) * perPage, all.size());
    return all.subList((int) from, (int) Math.min(from + perPage, all.size()));
  }

  private Object newsFirstPage(Req req) {
    checkApp(req);
    String slug = req.m.group(2);
    int count = Integer.parseInt(req.m.group(3));
    Map<String, Object> category = findCategory(categories, slug);
    if (category == null) {
      throw elvaviaError(404, 404, "Unknown category " + slug);
    }
    Set<Long> pubs = new LinkedHashSet<>();
    collectPublications(category, pubs);
    List<Map<String, Object>> models = new ArrayList<>();
    issues.values().stream().filter(i -> pubs.contains(num(i.get("publication"))))
        .sorted(Comparator.comparing((Map<String, Object> i) -> str(i.get("date"))).reversed())
        .forEach(i -> maps(i.get("articles")).forEach(a -> models.add(articleJson(req, i, a))));
    return obj("models", models.subList(0, Math.min(count, models.size())), "total", models.size());
  }

  private Map<String, Object> findCategory(List<Map<String, Object>> tree, String slug) {
    for (Map<String, Object> category : tree) {
      if (slug.equals(category.get("slug")) || slug.equals(String.valueOf(category.get("id")))) {
        return category;
      }
      Map<String, Object> child = findCategory(maps(category.get("childs")), slug);
      if (child != null) {
        return child;
      }
    }
    return null;
  }

  private static void collectPublications(Map<String, Object> category, Set<Long> into) {
    list(category.get("publications")).forEach(p -> into.add(num(p)));
    maps(category.get("childs")).forEach(c -> collectPublications(c, into));
  }

  private Map<String, Object> articleJson(Req req, Map<String, Object> issue, Map<String, Object> article) {
    Map<String, Object> publication = publications.get(num(issue.get("publication")));
    long issueId = num(issue.get("id"));
    return obj("id", article.get("id"), "title", article.get("title"), "extract", article.get("extract"),
        "section", article.get("section"), "type", article.get("type"), "page", article.get("page"),
        "thumbnail", req.base + "/img/article/" + article.get("id") + "/thumbnail.png",
        "image", req.base + "/img/article/" + article.get("id") + "/image.png",
        "issue_id", issueId, "publication_id", publication.get("id"), "number", issue.get("number"),
        "nbWords", article.get("nb_words"), "nb_words", article.get("nb_words"), "top_article", bool(article.get("top")),
        "publication_name", publication.get("title"), "publication_image", req.base + "/img/pub/" + publication.get("id") + "/logo.png",
        "kiosk_start_date", issue.get("date"), "display_date", issue.get("date"), "online_date", issue.get("date"),
        "article", req.base + "/article.elvavia.com/article/" + article.get("id") + "/" + issue.get("number") + "/"
            + publication.get("puc"));
  }

  private Object topArticles(Req req) {
    checkApp(req);
    Map<String, Object> issue = issue(req.g(2));
    List<Map<String, Object>> articles = new ArrayList<>(maps(issue.get("articles")));
    articles.sort(Comparator.comparing((Map<String, Object> a) -> !bool(a.get("top"))));
    int top = req.intQ("top", articles.size());
    return obj("models", articles.subList(0, Math.min(top, articles.size())).stream().map(a -> articleJson(req, issue, a))
        .collect(Collectors.toList()), "total", articles.size());
  }

  private Object categories(Req req) {
    checkApp(req);
    long store = store(req, 2);
    return obj("models", categoryTree(req, categories, store), "store_id", store);
  }

  private List<Object> categoryTree(Req req, List<Map<String, Object>> tree, long store) {
    List<Map<String, Object>> sorted = new ArrayList<>(tree);
    String order = req.q("category_order");
    if (order != null) {
      Comparator<Map<String, Object>> by = order.startsWith("title") ? Comparator.comparing(c -> str(c.get("name")))
          : Comparator.comparing(c -> num(c.get("weight")));
      sorted.sort(order.endsWith("desc") ? by.reversed() : by);
    }
    List<Object> out = new ArrayList<>();
    for (Map<String, Object> category : sorted) {
      List<Map<String, Object>> pubs = list(category.get("publications")).stream().map(p -> publications.get(num(p)))
          .filter(p -> inStore(p, store))
          .filter(p -> !req.flag("main_only", true) || editionGroupOf(p) == null || bool(p.get("main")))
          .collect(Collectors.toList());
      String publicationOrder = req.q("publication_order");
      if (publicationOrder != null) {
        Comparator<Map<String, Object>> by = publicationOrder.startsWith("title")
            ? Comparator.comparing(p -> str(p.get("title")))
            : Comparator.comparing(p -> issuesOf(num(p.get("id"))).stream().map(i -> str(i.get("date"))).findFirst().orElse(""));
        pubs.sort(publicationOrder.endsWith("desc") ? by.reversed() : by);
      }
      pubs = pubs.subList(0, Math.min(pubs.size(), req.intQ("nb_pub_by_category", pubs.size())));
      List<Object> items = new ArrayList<>();
      if (req.flag("with_publications", true)) {
        for (Map<String, Object> p : pubs) {
          List<Map<String, Object>> latest = issuesOf(num(p.get("id")));
          items.add(publicationJson(req, p, latest.subList(0, Math.min(1, latest.size())), null, store, false));
        }
      }
      out.add(obj("category_id", category.get("id"), "name", category.get("name"), "publications", items,
          "childs", categoryTree(req, maps(category.get("childs")), store)));
    }
    return out;
  }

  private Object publication(Req req) {
    checkApp(req);
    long store = store(req, 2);
    Map<String, Object> publication = publication(req.g(3));
    List<Map<String, Object>> all = issuesOf(num(publication.get("id")));
    List<Map<String, Object>> list = page(req, all);
    list = list.subList(0, Math.min(list.size(), req.intQ("nb_by_pub", list.size())));
    Map<String, Object> user = req.flag("with_right", false) && req.header("x-user-token") != null ? userOf(user(req)) : null;
    Map<String, Object> json = publicationJson(req, publication, list, user, store, user != null);
    json.put("count", all.size());
    return obj("models", List.of(json), "total", 1);
  }

  private Object editionGroup(Req req) {
    checkApp(req);
    long store = store(req, 2);
    Map<String, Object> group = editionGroups.stream().filter(g -> num(g.get("id")) == req.g(3)).findFirst()
        .orElseThrow(() -> elvaviaError(404, 404, "Unknown edition group"));
    List<Object> models = new ArrayList<>();
    for (Object id : list(group.get("publications"))) {
      Map<String, Object> publication = publications.get(num(id));
      if (inStore(publication, store)) {
        List<Map<String, Object>> latest = issuesOf(num(id));
        models.add(publicationJson(req, publication, latest.subList(0, Math.min(1, latest.size())), null, store, false));
      }
    }
    return obj("models", models, "total", models.size());
  }

  /** One issue in its publication (E9 without, E10 with the user's rights; also the other store host). */
  private Object issue(Req req) {
    checkAppUnlessOtherStore(req);
    long store = store(req, 2);
    Map<String, Object> issue = issue(req.g(4));
    Map<String, Object> publication = publications.get(num(issue.get("publication")));
    if (!req.m.group(3).equals("-") && req.g(3) != num(publication.get("id"))) {
      throw elvaviaError(404, 404, "Issue not in this publication");
    }
    Map<String, Object> user = req.flag("with_right", false) && req.header("x-user-token") != null ? userOf(user(req)) : null;
    // an issue without the right asked for is answered with no publication; one that this store does not sell has no offer
    if (req.flag("has_right", false) && (user == null || !hasRight(user, issue))) {
      return obj("models", List.of(), "total", 0);
    }
    return obj("models", List.of(publicationJson(req, publication, List.of(issue), user, store, user != null)), "total", 1);
  }

  private void checkAppUnlessOtherStore(Req req) {
    if (req.path.startsWith("/service.example/")) {
      checkApp(req);
    }
  }

  // ---------------------------------------------------------------------------------------------- rights

  private List<Map<String, Object>> cloud(Map<String, Object> user) {
    return maps(user.computeIfAbsent("cloud", k -> new ArrayList<>()));
  }

  private Map<String, Object> cloudEntry(Map<String, Object> user, long issueId) {
    return cloud(user).stream().filter(c -> num(c.get("issue")) == issueId).findFirst().orElse(null);
  }

  private boolean active(Map<String, Object> subscription) {
    long now = now();
    return epoch(str(subscription.get("start"))) <= now && now < epoch(str(subscription.get("end"))) + DAY
        && !"cancelled".equals(subscription.get("status"));
  }

  private boolean subscribed(Map<String, Object> user, Map<String, Object> offer) {
    return maps(user.get("subscriptions")).stream().anyMatch(s -> num(s.get("offer")) == num(offer.get("id")) && active(s));
  }

  private boolean covers(Map<String, Object> offer, Map<String, Object> issue) {
    return offer.get("publications") == null
        || list(offer.get("publications")).stream().anyMatch(p -> num(p) == num(issue.get("publication")));
  }

  /** The user's rights on an issue: 4 owned, 3 free, 2 subscription, 1 credits, 0 purchasable. */
  private List<Object> rights(Map<String, Object> user, Map<String, Object> issue) {
    List<Object> rights = new ArrayList<>();
    if (cloudEntry(user, num(issue.get("id"))) != null) {
      rights.add(obj("level", 4));
    }
    if (bool(issue.get("free"))) {
      rights.add(obj("level", 3));
    }
    for (Map<String, Object> subscription : maps(user.get("subscriptions"))) {
      Map<String, Object> offer = offers.get(num(subscription.get("offer")));
      if (!active(subscription) || !covers(offer, issue)) {
        continue;
      }
      String type = str(offer.get("type"));
      if (type.equals("persist_subscription")) {
        rights.add(obj("level", 2, "subscription_id", subscription.get("id"), "offer_id", offer.get("id")));
      } else if ((type.equals("credit") || type.equals("bundle") || type.equals("consumable"))
          && num(subscription.get("remaining")) >= num(issue.get("credit_cost"))) {
        rights.add(obj("level", 1, "subscription_id", subscription.get("id"), "offer_id", offer.get("id"),
            type.equals("consumable") ? "consumable_cost" : "credit_cost", issue.get("credit_cost")));
      }
    }
    rights.add(obj("level", 0, "price_cost", issue.get("price")));
    return rights;
  }

  private int bestLevel(Map<String, Object> user, Map<String, Object> issue) {
    return rights(user, issue).stream().mapToInt(r -> (int) num(map(r).get("level"))).max().orElse(0);
  }

  private boolean hasRight(Map<String, Object> user, Map<String, Object> issue) {
    return bestLevel(user, issue) >= 2;
  }

  private List<Map<String, Object>> offersFor(Map<String, Object> publication, long store) {
    if (!inStore(publication, store)) {
      return List.of();
    }
    return offers.values().stream()
        .filter(o -> list(o.get("pos")).stream().anyMatch(p -> num(p) == pointOfSale(store)))
        .filter(o -> o.get("publications") == null
            || list(o.get("publications")).stream().anyMatch(p -> num(p) == num(publication.get("id"))))
        .collect(Collectors.toList());
  }

  private Map<String, Object> offerJson(Map<String, Object> offer) {
    return obj("offer_id", offer.get("id"), "slug", offer.get("slug"), "title", offer.get("title"),
        "description", offer.get("title"), "type", offer.get("type"), "auto_renew", bool(offer.get("auto_renew")),
        "consumables", 0, "credits", offer.containsKey("credits") ? offer.get("credits") : 0,
        "offer_duration", offer.get("duration"), "price", obj("currency", "EUR", "value", String.valueOf(offer.get("price"))),
        "priority", offer.get("priority"));
  }

  private Object cloud(Req req) {
    checkApp(req);
    Map<String, Object> user = userOf(user(req));
    Map<Long, List<Map<String, Object>>> byPublication = new LinkedHashMap<>();
    cloud(user).stream().map(c -> issues.get(num(c.get("issue"))))
        .sorted(Comparator.comparing((Map<String, Object> i) -> str(i.get("date"))).reversed())
        .forEach(i -> byPublication.computeIfAbsent(num(i.get("publication")), k -> new ArrayList<>()).add(i));
    String only = req.q("publication_id");
    List<String> categoryFilter = req.query.getOrDefault("category", List.of());
    List<Object> models = new ArrayList<>();
    for (Map.Entry<Long, List<Map<String, Object>>> entry : byPublication.entrySet()) {
      if (only != null && entry.getKey() != Long.parseLong(only)) {
        continue;
      }
      if (!categoryFilter.isEmpty() && categoriesOf(entry.getKey()).stream()
          .noneMatch(c -> categoryFilter.contains(String.valueOf(c.get("id"))))) {
        continue;
      }
      List<Map<String, Object>> owned = entry.getValue();
      List<Map<String, Object>> shown = owned.subList(0, Math.min(owned.size(), req.intQ("nb_by_pub", owned.size())));
      Map<String, Object> json = publicationJson(req, publications.get(entry.getKey()), shown, user, 2, true);
      json.put("count", owned.size());
      models.add(json);
    }
    if ("title_asc".equals(req.q("order"))) {
      models.sort(Comparator.comparing(m -> str(map(m).get("publication_title"))));
    }
    return obj("models", page(req, models), "total", models.size());
  }

  private Object userInfo(Req req) {
    checkApp(req);
    long store = store(req, 2);
    Map<String, Object> user = userOf(user(req));
    List<Object> subscriptions = new ArrayList<>();
    for (Map<String, Object> s : maps(user.get("subscriptions"))) {
      Map<String, Object> offer = offers.get(num(s.get("offer")));
      subscriptions.add(obj("subscription_id", s.get("id"), "active", active(s), "start", s.get("start"), "end", s.get("end"),
          "offer", obj("offer_id", offer.get("id"), "title", offer.get("title"), "type", offer.get("type")),
          "remaining", s.containsKey("remaining") ? s.get("remaining") : 0, "status", active(s) ? "active" : "inactive"));
    }
    return obj("store", obj("id", store, "name", map(settings.get("stores")).get(String.valueOf(store))),
        "subscriptions", subscriptions);
  }

  private Object saveCloud(Req req) {
    checkApp(req);
    store(req, 2);
    Map<String, Object> user = userOf(user(req));
    Map<String, Object> issue = issue(num(req.json().get("issue_id")));
    long issueId = num(issue.get("id"));
    if (cloudEntry(user, issueId) != null) {
      return obj("cloud", true, "warning", "Issue already in the cloud");
    }
    Map<String, Object> chosen = null;
    int level = 0;
    for (Object right : rights(user, issue)) {
      int l = (int) num(map(right).get("level"));
      if (l > level) {
        level = l;
        chosen = map(right);
      }
    }
    if (level == 0) {
      return obj("cloud", false, "error", obj("code", 10402, "message", "No right to unlock this issue"));
    }
    Map<String, Object> subscription = null;
    Map<String, Object> offer = null;
    if (chosen.get("subscription_id") != null) {
      long subscriptionId = num(chosen.get("subscription_id"));
      subscription = maps(user.get("subscriptions")).stream().filter(s -> num(s.get("id")) == subscriptionId).findFirst()
          .orElseThrow();
      offer = offers.get(num(subscription.get("offer")));
      if (level == 1) {
        subscription.put("remaining", num(subscription.get("remaining")) - num(issue.get("credit_cost")));
      }
    }
    cloud(user).add(obj("issue", issueId, "date", iso(now())));
    return obj("offer_id", offer == null ? null : offer.get("id"), "cloud", true,
        "subscription", subscription == null ? null : obj("id", subscription.get("id"), "remaining", subscription.get("remaining")),
        "offer", offer == null ? null : offerJson(offer));
  }

  /**
   * Validates a store receipt: {"data": "<purchase JSON>", "signature": "<base64 SHA1withRSA of data>"} signed with
   * the store key (setReceiptKey / settings.receipt_public_key), for this app, this offer's product, purchased, unused.
   */
  private Object purchase(Req req) throws Exception {
    checkApp(req);
    long store = store(req, 2);
    Map<String, Object> user = userOf(user(req));
    Map<String, Object> offer = offers.get(req.g(3));
    if (offer == null) {
      throw elvaviaError(404, 404, "Unknown offer");
    }
    Map<String, Object> body = req.json();
    Map<String, Object> issue = issue(num(body.get("issue_id")));
    long issueId = num(issue.get("id"));
    if (!"google".equals(body.get("receipt_type"))) {
      return obj("error", obj("code", 10400, "message", "Unsupported receipt type"));
    }
    Map<String, Object> purchase;
    try {
      Map<String, Object> receipt = Json.parseObject(str(body.get("receipt")));
      String data = str(receipt.get("data"));
      Signature verifier = Signature.getInstance("SHA1withRSA");
      if (receiptKey == null) {
        return obj("error", obj("code", 10401, "message", "Receipt cannot be verified"));
      }
      verifier.initVerify(receiptKey);
      verifier.update(data.getBytes(StandardCharsets.UTF_8));
      if (!verifier.verify(Base64.getDecoder().decode(str(receipt.get("signature"))))) {
        return obj("error", obj("code", 10401, "message", "Invalid receipt signature"));
      }
      purchase = Json.parseObject(data);
    } catch (RuntimeException e) {
      return obj("error", obj("code", 10400, "message", "Malformed receipt"));
    }
    boolean subscriptionOffer = str(offer.get("type")).equals("persist_subscription") || str(offer.get("type")).equals("credit");
    String product = subscriptionOffer ? "fr.epresse.offer." + offer.get("slug") : str(issue.get("google_product_id"));
    if (!"fr.epresse.android".equals(purchase.get("packageName")) || !product.equals(purchase.get("productId"))
        || num(purchase.getOrDefault("purchaseState", 0L)) != 0 || str(purchase.get("purchaseToken")) == null) {
      return obj("error", obj("code", 10400, "message", "Receipt does not match this purchase"));
    }
    if (usedPurchaseTokens.contains(str(purchase.get("purchaseToken")))
        || (!subscriptionOffer && cloudEntry(user, issueId) != null)) {
      return obj("offer_id", offer.get("id"), "error", obj("code", 10404, "message", "Already purchased"));
    }
    usedPurchaseTokens.add(str(purchase.get("purchaseToken")));
    long purchaseId = nextId++;
    Map<String, Object> subscription = null;
    if (subscriptionOffer) {
      LocalDate start = Instant.ofEpochMilli(now()).atZone(ZoneOffset.UTC).toLocalDate();
      subscription = obj("id", nextId++, "offer", offer.get("id"), "start", start.toString(),
          "end", start.plusDays(num(offer.get("duration"))).toString(), "remaining", offer.get("credits"), "status", "active");
      maps(user.computeIfAbsent("subscriptions", k -> new ArrayList<>())).add(subscription);
    } else {
      cloud(user).add(obj("issue", issueId, "date", iso(now())));
    }
    return obj("offer_id", offer.get("id"), "purchase_id", purchaseId, "subscriptions", subscription == null ? null
        : obj("id", subscription.get("id"), "start_date", subscription.get("start"), "end_date", subscription.get("end"),
            "renewable", bool(offer.get("auto_renew"))));
  }

  // ---------------------------------------------------------------------------------------------- devices (DRM locks)

  private long maxDevices(Map<String, Object> user) {
    return user.containsKey("max_lock_device") ? num(user.get("max_lock_device")) : setting("max_lock_device");
  }

  private Map<String, Long> locksOf(Map<String, Object> user) {
    return locks.computeIfAbsent(num(user.get("id")), k -> new LinkedHashMap<>());
  }

  private long unlockableAt(long lockedAt) {
    return lockedAt + setting("device_unlock_delay_days") * DAY;
  }

  private Object checkDevice(Req req) {
    checkApp(req);
    Map<String, Object> token = user(req);
    Map<String, Object> user = userOf(token);
    Map<String, Long> userLocks = locksOf(user);
    String current = str(token.get("device"));
    List<Object> list = new ArrayList<>();
    userLocks.forEach((key, lockedAt) -> list.add(obj("device_description", devices.get(key).get("description"),
        "device_key", key, "locked", true, "unlockable", unlockableAt(lockedAt) <= now(),
        "unlockable_date", iso(unlockableAt(lockedAt)))));
    if (!userLocks.containsKey(current)) {
      list.add(obj("device_description", devices.get(current).get("description"), "device_key", current,
          "locked", false, "unlockable", false));
    }
    return obj("devices", list, "download_authorized", userLocks.containsKey(current),
        "nb_device_available", Math.max(0, maxDevices(user) - userLocks.size()));
  }

  private Object lockDevice(Req req) {
    checkApp(req);
    Map<String, Object> token = user(req);
    Map<String, Object> user = userOf(token);
    Map<String, Long> userLocks = locksOf(user);
    String current = str(token.get("device"));
    if (!userLocks.containsKey(current)) {
      if (userLocks.size() >= maxDevices(user)) {
        return obj("lock_device", false, "unlock_device", false,
            "error", obj("code", 10409, "message", "Maximum number of devices reached"));
      }
      userLocks.put(current, now());
    }
    return obj("lock_device", true, "unlock_device", false);
  }

  private Object unlockDevice(Req req) {
    checkApp(req);
    Map<String, Object> user = userOf(user(req));
    Map<String, Long> userLocks = locksOf(user);
    List<Object> keys = list(req.json().get("device_keys"));
    for (Object key : keys) {
      Long lockedAt = userLocks.get(str(key));
      if (lockedAt == null || unlockableAt(lockedAt) > now()) {
        throw elvaviaError(400, 10410, "Device " + key + " cannot be unlocked yet");
      }
    }
    keys.forEach(k -> userLocks.remove(str(k)));
    return obj("unlock_device", true, "device_keys", keys);
  }

  // ---------------------------------------------------------------------------------------------- downloads and DRM

  /** The archive of an issue, made once: PDF pages, thumbnails and the table of contents from the data. */
  private IssueFiles.Archive archive(long issueId) {
    return archives.computeIfAbsent(issueId, id -> {
      Map<String, Object> issue = issues.get(id);
      Map<String, Object> publication = publications.get(num(issue.get("publication")));
      int pages = (int) num(issue.get("pages"));
      int colour = Integer.parseInt(str(publication.get("color")), 16);
      List<String> texts = new ArrayList<>();
      List<byte[]> thumbnails = new ArrayList<>();
      for (int p = 1; p <= pages; p++) {
        int page = p;
        texts.add(issue.get("title") + " - page " + p + maps(issue.get("articles")).stream()
            .filter(a -> num(a.get("page")) == page).map(a -> " - " + a.get("title")).collect(Collectors.joining()));
        thumbnails.add(IssueFiles.png(60, 85, p == 1 ? colour : 0xf2f2f2));
      }
      List<Object> entities = new ArrayList<>();
      for (Map<String, Object> a : maps(issue.get("articles"))) {
        entities.add(obj("id", a.get("id"), "creator", publication.get("title"), "section", a.get("section"),
            "title", a.get("title"), "type", a.get("type"), "pdfPages", List.of(a.get("page"))));
      }
      Map<String, Object> meta = obj("uid", "issue-" + id, "scrambling", 103, "ltr", 1, "summary", 1,
          "title", issue.get("title"), "pages", pages);
      byte[] contentKey = new byte[16];
      random.nextBytes(contentKey);
      return IssueFiles.archive(meta, IssueFiles.pdf(texts), thumbnails, obj("entities", entities, "bonus", List.of()),
          Map.of(), contentKey);
    });
  }

  private Object downloadInfo(Req req) {
    Map<String, Object> outer = req.json();
    Map<String, Object> inner;
    try {
      inner = Json.parseObject(IssueFiles.decodeJdly(str(outer.get("crypt_value"))));
    } catch (RuntimeException e) {
      throw elvaviaError(400, 400, "Invalid crypt_value");
    }
    Map<String, Object> issue;
    if (inner.get("issue_id") != null) {
      issue = issue(num(inner.get("issue_id")));
    } else {
      long doc = num(inner.get("logistic_doc_id"));
      issue = issues.values().stream().filter(i -> num(i.get("logistic_doc_id")) == doc).findFirst()
          .orElseThrow(() -> elvaviaError(404, 404, "Unknown document"));
    }
    Map<String, Object> user = null;
    String device;
    if ("anonymous".equals(inner.get("mode"))) {
      device = str(anonymous(req).get("device"));
      if (!bool(issue.get("free"))) {
        throw elvaviaError(403, 10403, "This issue needs a user with a right");
      }
    } else {
      Map<String, Object> token = user(req);
      user = userOf(token);
      device = str(token.get("device"));
      if (!hasRight(user, issue)) {
        throw elvaviaError(403, 10403, "No right on this issue");
      }
      if (!locksOf(user).containsKey(device)) {
        throw elvaviaError(403, 10409, "This device is not locked to the user");
      }
    }
    long issueId = num(issue.get("id"));
    String drmToken = newToken("drm", "issue", issueId, "device", device, "user", user == null ? null : user.get("id"));
    String base = req.base + req.path.substring(0, req.path.indexOf("/sla/"));
    Map<String, Object> response = obj("dwnl_file_url", List.of(base + "/sla/download/file/" + drmToken + ".dly"),
        "dwnl_drm_url", List.of(base + "/sla/download/drm"), "drm_token", drmToken,
        "ojd_url", base + "/sla/ojd/" + issueId);
    if (user != null) {
      rights(user, issue).stream().map(KioskServer::map).filter(r -> r.get("offer_id") != null).findFirst()
          .ifPresent(r -> response.put("offer", obj("offer_id", r.get("offer_id"))));
    }
    return response;
  }

  private Map<String, Object> drmToken(String token) {
    Map<String, Object> record = token == null ? null : tokens.get(token);
    if (record == null || !"drm".equals(record.get("kind"))
        || now() - num(record.get("issued")) > setting("drm_token_ttl") * 1000) {
      throw elvaviaError(403, 403, "Invalid or expired download token");
    }
    return record;
  }

  private Object downloadFile(Req req) {
    Map<String, Object> token = drmToken(req.m.group(1));
    byte[] archive = archive(num(token.get("issue"))).bytes;
    req.responseHeaders.put("Content-MD5", IssueFiles.md5(archive));
    return new Resp(200, "application/octet-stream", archive);
  }

  private Object drm(Req req) {
    Map<String, Object> body = req.json();
    Map<String, Object> token = drmToken(str(body.get("drm_token")));
    Map<String, Object> infos = map(body.get("crypted_infos"));
    Map<String, Object> device;
    try {
      device = Json.parseObject(IssueFiles.decodeJdly(str(infos.get("value"))));
    } catch (RuntimeException e) {
      throw elvaviaError(400, 400, "Invalid device token");
    }
    // the block is bound to the signature of the device that asked for the download, and to no other
    String id = str(device.get("id"));
    String sgn = str(device.get("sgn"));
    if (id == null || !id.equals(token.get("device")) || !IssueFiles.deviceSignature(id).equals(sgn)) {
      throw elvaviaError(403, 10411, "The download was not asked for this device");
    }
    return new Resp(200, "application/octet-stream", IssueFiles.drmBlock(archive(num(token.get("issue"))), sgn));
  }

  private Object ojd(Req req) {
    ojdHits.add(req.m.group(1));
    return new Resp(204, "text/plain", new byte[0]);
  }

  // ---------------------------------------------------------------------------------------------- summaries, articles

  private Map<String, Object> issueByPucAndNumber(String puc, long number) {
    return issues.values().stream()
        .filter(i -> puc.equals(String.valueOf(publications.get(num(i.get("publication"))).get("puc"))) && num(i.get("number")) == number)
        .findFirst().orElseThrow(() -> elvaviaError(404, 404, "Unknown document " + puc + "/" + number));
  }

  private Object summary(Req req) {
    Map<String, Object> issue = issueByPucAndNumber(req.m.group(1), req.g(2));
    List<Object> entities = new ArrayList<>();
    for (Map<String, Object> a : maps(issue.get("articles"))) {
      entities.add(obj("id", a.get("id"), "title", a.get("title"), "topTitle", a.get("section"), "section", a.get("section"),
          "type", a.get("type"), "preview", a.get("extract"), "pdfPages", List.of(a.get("page")),
          "surface", dbl(a.get("nb_words")) / 2000.0, "firstImage", req.base + "/img/article/" + a.get("id") + "/image.png",
          "firstImageRatio", 1.5, "firstImageSurface", 0.25));
    }
    return obj("entities", entities);
  }

  private Object panoramaArticles(Req req) {
    long id = Long.parseLong(req.q("phenix_issue_id"));
    Map<String, Object> issue = issue(id);
    Map<String, Object> publication = publications.get(num(issue.get("publication")));
    List<Object> articles = new ArrayList<>();
    if (bool(publication.get("article_mode"))) {
      for (Map<String, Object> a : maps(issue.get("articles"))) {
        // Panorama's own article ids are numbers (bo Article.id), the external id is the issue's article id
        articles.add(obj("id", id * 100 + articles.size() + 1, "external_article_id", a.get("id"), "slug", a.get("id"),
            "categories", List.of(a.get("section")), "character_count", num(a.get("nb_words")) * 6,
            "date_added", issue.get("date"), "has_image", true, "origin", obj("id", 1, "name", "pdf"),
            "issue", obj("display_date", issue.get("date"), "id", id, "logistic_doc_id", issue.get("logistic_doc_id"),
                "number", issue.get("number"), "phenix_issue_id", id, "publication_id", publication.get("id"),
                "publication_image", req.base + "/img/pub/" + publication.get("id") + "/logo.png",
                "publication_title", publication.get("title"), "puc", publication.get("puc"))));
      }
    }
    int limit = req.intQ("limit", 50);
    int offset = req.intQ("offset", 0);
    List<Object> shown = articles.subList(Math.min(offset, articles.size()), Math.min(offset + limit, articles.size()));
    return obj("articles", shown, "pagination", obj("limit", limit, "max_result", articles.size(), "offset", offset),
        "total", articles.size());
  }

  private Object articlePage(Req req) {
    Map<String, Object> issue = issueByPucAndNumber(req.m.group(3), req.g(2));
    Map<String, Object> article = maps(issue.get("articles")).stream().filter(a -> req.m.group(1).equals(a.get("id")))
        .findFirst().orElseThrow(() -> new HttpError(404, "<html><body>Article introuvable</body></html>"));
    return "<html><head><meta charset=\"utf-8\"><title>" + html(article.get("title")) + "</title></head><body><h1>"
        + html(article.get("title")) + "</h1><h2>" + html(publications.get(num(issue.get("publication"))).get("title"))
        + " - " + html(issue.get("date")) + "</h2><p>" + html(article.get("extract")) + "</p></body></html>";
  }

  private static String html(Object text) {
    return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  // ---------------------------------------------------------------------------------------------- kiosk (Epresse) API

  /** Unsigned calls carry ?x-api-key=..., signed ones x-api-key and x-api-signature headers. */
  private void checkApiKey(Req req, boolean signed) throws Exception {
    String key = signed ? req.header("x-api-key") : (req.q("x-api-key") != null ? req.q("x-api-key") : req.header("x-api-key"));
    if (!settings.get("api_key").equals(key)) {
      throw epresseError(403, "Invalid API key");
    }
    if (signed) {
      // seed = METHOD + URL without query + name+value of the query parameters sorted by name (x-api-key left out)
      StringBuilder seed = new StringBuilder(req.method).append(req.base).append(req.path);
      Map<String, String> sorted = new TreeMap<>();
      req.query.forEach((k, v) -> {
        if (!k.equals("x-api-key")) {
          sorted.put(k, v.get(0));
        }
      });
      sorted.forEach((k, v) -> seed.append(k).append(v));
      String expected = Base64.getEncoder().encodeToString(hmacSha1(seed.toString(), str(settings.get("api_secret")))
          .getBytes(StandardCharsets.UTF_8));
      if (!expected.equals(req.header("x-api-signature"))) {
        throw epresseError(403, "Invalid signature");
      }
    }
  }

  static String hmacSha1(String text, String key) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
    return IssueFiles.hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
  }

  private Map<String, Object> epresseUser(long id) {
    Map<String, Object> user = users.get(id);
    if (user == null) {
      throw epresseError(404, "Unknown user");
    }
    return user;
  }

  private Object refreshExtToken(Req req) throws Exception {
    checkApiKey(req, false);
    String reminder = req.q("reminder_token");
    Map<String, Object> user = users.values().stream().filter(u -> reminder != null && reminder.equals(u.get("reminder_token")))
        .findFirst().orElse(null);
    if (user == null || req.q("device_id") == null || req.q("device_id").isEmpty()) {
      throw epresseError(403, "Invalid reminder token");
    }
    return obj("data", obj("user_token", newToken("ext", "user", user.get("id"))));
  }

  private Object favouritesResponse(Map<String, Object> user, String type) {
    List<Object> list = new ArrayList<>();
    for (Map<String, Object> f : maps(user.get("favourites"))) {
      if (type == null || type.equals(f.get("type"))) {
        list.add(obj("id", f.get("id"), "favourite_type", f.get("type"), "position", f.get("position"),
            "links", obj("edition", f.get("edition"), "category", f.get("category"))));
      }
    }
    return obj("favourites", list);
  }

  private Object favourites(Req req) throws Exception {
    checkApiKey(req, false);
    return favouritesResponse(epresseUser(req.g(2)), req.q("favourite_type"));
  }

  private Map<String, Object> favourite(Map<String, Object> json, Map<String, Object> user, int position) {
    String type = str(json.get("favourite_type"));
    Map<String, Object> links = map(json.get("links"));
    long target = num(links.getOrDefault(type, -1L));
    boolean exists = type != null && (type.equals("category") ? findCategory(categories, String.valueOf(target)) != null
        : type.equals("edition") && publications.containsKey(target));
    if (!exists) {
      throw epresseError(400, "Unknown favourite " + type + " " + target);
    }
    long id = maps(user.get("favourites")).stream().mapToLong(f -> num(f.get("id"))).max().orElse(0) + 1 + position;
    return obj("id", id, "type", type, type, target, "position", position);
  }

  private Object replaceFavourites(Req req) throws Exception {
    checkApiKey(req, false);
    Map<String, Object> user = epresseUser(req.g(2));
    // the client sends its editions and its categories in separate calls: each replaces the favourites of its types
    List<Map<String, Object>> sent = maps(req.json().get("favourites"));
    Set<Object> types = sent.stream().map(f -> f.get("favourite_type")).collect(Collectors.toSet());
    List<Object> replaced = new ArrayList<>(maps(user.get("favourites")).stream().filter(f -> !types.contains(f.get("type")))
        .collect(Collectors.toList()));
    int position = 0;
    for (Map<String, Object> f : sent) {
      replaced.add(favourite(f, user, position++));
    }
    user.put("favourites", replaced);
    return favouritesResponse(user, null);
  }

  private Object addFavourite(Req req) throws Exception {
    checkApiKey(req, false);
    Map<String, Object> user = epresseUser(req.g(2));
    Map<String, Object> added = favourite(map(req.json().get("favourites")), user, maps(user.get("favourites")).size());
    maps(user.computeIfAbsent("favourites", k -> new ArrayList<>())).add(added);
    return favouritesResponse(user, null);
  }

  private Object deleteFavourite(Req req) throws Exception {
    checkApiKey(req, false);
    Map<String, Object> user = epresseUser(req.g(2));
    if (!maps(user.get("favourites")).removeIf(f -> num(f.get("id")) == req.g(3))) {
      throw epresseError(404, "Unknown favourite");
    }
    return obj();
  }

  private Object epresseUser(Req req) throws Exception {
    checkApiKey(req, false);
    Map<String, Object> user = epresseUser(req.g(2));
    List<Object> identities = new ArrayList<>();
    List<Object> ids = new ArrayList<>();
    for (Map<String, Object> identity : maps(user.get("identities"))) {
      ids.add(identity.get("id"));
      identities.add(obj("id", identity.get("id"), "provider", identity.get("provider"),
          "provider_identifier", identity.get("provider_identifier"), "provider_data", "{}",
          "links", obj("user", user.get("id"))));
    }
    Map<String, Object> json = obj("users", obj("id", user.get("id"), "first_name", user.get("first_name"),
        "last_name", user.get("last_name"), "email", user.get("email"), "title", user.get("title"),
        "ex_odyssee", bool(user.get("ex_odyssee")), "newsletters", user.get("newsletters"),
        "links", obj("identities", ids, "store", 2)));
    if ("identities".equals(req.q("include"))) {
      json.put("linked", obj("identities", identities));
    }
    return json;
  }

  private Object rightful(Req req) throws Exception {
    checkApiKey(req, true);
    Map<String, Object> user = epresseUser(req.g(2));
    Set<String> seen = rightfulDevices.computeIfAbsent(num(user.get("id")), k -> new LinkedHashSet<>());
    String serviceId = req.q("service_id");
    boolean rightful = seen.contains(serviceId) || seen.size() < setting("max_rightful_devices");
    if (rightful && serviceId != null) {
      seen.add(serviceId);
    }
    return obj("users", obj("id", user.get("id"), "is_rightful", rightful, "error_code", rightful ? null : -1001));
  }

  private Object whitelabels(Req req) throws Exception {
    checkApiKey(req, true);
    Map<String, Object> user = epresseUser(Long.parseLong(req.q("user_id")));
    List<Object> list = new ArrayList<>();
    for (Object slug : list(user.get("whitelabels"))) {
      whitelabels.stream().filter(w -> slug.equals(w.get("slug"))).findFirst().ifPresent(w -> {
        Map<String, Object> json = new LinkedHashMap<>(w);
        String img = req.base + "/img/whitelabel/" + slug + "/";
        json.put("logos", obj("kiosk", densities(img + "kiosk"), "tabbar_icon",
            obj("default_state", densities(img + "tab"), "selected", densities(img + "tab-selected"))));
        list.add(json);
      });
    }
    return obj("whitelabels", list);
  }

  private static Map<String, Object> densities(String prefix) {
    return obj("mdpi", prefix + "-mdpi.png", "hdpi", prefix + "-hdpi.png", "xhdpi", prefix + "-xhdpi.png",
        "xxhdpi", prefix + "-xxhdpi.png");
  }

  private Object carousels(Req req) throws Exception {
    checkApiKey(req, false);
    long pos = req.g(2);
    return obj("carousels", carousels.stream().filter(c -> list(c.get("pos")).stream().anyMatch(p -> num(p) == pos))
        .map(c -> obj("id", c.get("id"), "slug", c.get("slug"), "label", c.get("label"), "description", c.get("description"),
            "links", obj("point_of_sale", pos)))
        .collect(Collectors.toList()));
  }

  private Object slides(Req req) throws Exception {
    checkApiKey(req, false);
    long pos = req.g(2);
    Map<String, Object> carousel = carousels.stream()
        .filter(c -> num(c.get("id")) == req.g(3) && list(c.get("pos")).stream().anyMatch(p -> num(p) == pos))
        .findFirst().orElseThrow(() -> epresseError(404, "Unknown carousel"));
    List<Object> slides = new ArrayList<>();
    for (Map<String, Object> s : maps(carousel.get("slides"))) {
      String img = req.base + "/img/slide/" + s.get("id");
      Map<String, Object> data = obj("name", s.get("name"), "text", s.get("text"), "button_label", s.get("button_label"),
          "position", s.get("position"), "image", img, "big_image", img + "/big.png", "small_image", img + "/small.png",
          "smartphone_image", img + "/smartphone.png", "tablet_image", img + "/tablet.png");
      Map<String, Object> links = obj("carousel", carousel.get("id"));
      if (s.get("issue") != null) {
        Map<String, Object> issue = issue(num(s.get("issue")));
        Map<String, Object> publication = publications.get(num(issue.get("publication")));
        data.put("name", publication.get("title"));
        data.put("number", issue.get("number"));
        data.put("issue", issue.get("id"));
        data.put("date", issue.get("date"));
        data.put("image", req.base + "/img/issue/" + issue.get("id"));
        data.put("logo", req.base + "/img/pub/" + publication.get("id") + "/logo.png");
        links.putAll(obj("issue", issue.get("id"), "press_title", publication.get("id"), "version", publication.get("id")));
      }
      if (s.get("category") != null) {
        links.put("category", s.get("category"));
      }
      if (s.get("offer") != null) {
        data.put("url", req.base + str(offers.get(num(s.get("offer"))).get("url")));
      }
      slides.add(obj("id", s.get("id"), "slide_type", s.get("type"), "data", data, "links", links));
    }
    return obj("slides", slides);
  }

  private Object recommendedTitles(Req req) throws Exception {
    checkApiKey(req, false);
    long title = Long.parseLong(req.q("press_title_id"));
    Set<Long> related = new LinkedHashSet<>();
    for (Map<String, Object> category : categoriesOf(title)) {
      list(category.get("publications")).forEach(p -> related.add(num(p)));
    }
    related.remove(title);
    related.removeIf(p -> !inStore(publications.get(p), req.g(2)));
    return obj("issues", List.of(), "recommended_press_titles", obj("type", "press_titles", "ids", new ArrayList<>(related)));
  }

  private Object recommendedOffers(Req req) throws Exception {
    checkApiKey(req, false);
    long pos = req.g(2);
    Map<String, Object> user = req.q("user_id") == null ? null : epresseUser(Long.parseLong(req.q("user_id")));
    Map<String, Object> issue = req.q("issue_id") == null ? null : issue(Long.parseLong(req.q("issue_id")));
    List<Object> list = new ArrayList<>();
    for (Map<String, Object> offer : offers.values()) {
      if (!list(offer.get("pos")).stream().anyMatch(p -> num(p) == pos) || str(offer.get("type")).equals("unit_purchase")
          || (issue != null && !covers(offer, issue))) {
        continue;
      }
      if (user != null && subscribed(user, offer)) {
        continue;
      }
      String price = String.format(java.util.Locale.ROOT, "%.2f", dbl(offer.get("price")));
      String[] parts = price.split("\\.");
      long cents = Math.round(dbl(offer.get("price")) * 100);
      Map<String, Object> supplement = obj("credits", offer.get("credits"), "titre", offer.get("title"), "sous-titre", offer.get("subtitle"),
          "prix-kiosque-ttc", cents, "button", "S'abonner", "url-achat", req.base + offer.get("url"),
          "url-webview", req.base + offer.get("url"), "type-offre", offer.containsKey("type_offre") ? offer.get("type_offre") : str(offer.get("type")).equals("credit") ? "abodd" : "abo",
          "iterations", obj("nb", 1, "prix-ttc", cents),
          "popups", obj("information_popup", obj("title", offer.get("title"), "subtitle", offer.get("title"),
              "price_info", obj("number", parts[0], "exponent", parts[1], "frequency", "/mois",
                  "duration", offer.get("free_months") == null ? null : offer.get("free_months") + " mois offert")),
              "subscription_popup", obj("title", offer.get("title"), "subtitle", offer.get("title"), "price", price + " EUR",
              "terms", "J'accepte les <a href=\"" + req.base + "/www.newsstand.example/webviews/cgvu\">conditions</a>",
              "whitelabel_caption", offer.get("title"))));
      list.add(obj("id", offer.get("id"), "slug", offer.get("slug"), "url", req.base + offer.get("url"),
          "name", offer.get("title"), "sellable", true, "supplement", supplement));
    }
    return obj("offers", list, "recommended_offers", obj("type", "offers",
        "ids", list.stream().map(o -> str(map(o).get("slug"))).collect(Collectors.toList())));
  }

  // ---------------------------------------------------------------------------------------------- configuration, sign-on

  private Object configuration() {
    Map<String, Object> json = new LinkedHashMap<>(configuration);
    Map<String, Object> lock = new LinkedHashMap<>(map(configuration.get("lock_device_config")));
    lock.put("max_lock_device", setting("max_lock_device"));
    json.put("lock_device_config", lock);
    return json;
  }

  private Object favouritesSuggestion() {
    List<Object> suggestions = new ArrayList<>();
    for (Map<String, Object> s : favouritesSuggestion) {
      String type = str(s.get("type"));
      Object name = type.equals("category") ? findCategory(categories, str(s.get("id"))).get("name")
          : publications.get(num(s.get("id"))).get("title");
      suggestions.add(obj("id", s.get("id"), "name", name, "type", type));
    }
    return obj("suggestions", suggestions);
  }

  /** The payload of the "signed_in" JS message, with a fresh ext token. */
  private Map<String, Object> signedIn(Map<String, Object> user) {
    return obj("epresse_id", user.get("id"), "reminder_token", user.get("reminder_token"),
        "ext_token", newToken("ext", "user", user.get("id")), "finale", bool(user.get("finale")));
  }

  private String signedInPage(Map<String, Object> user) {
    String json = Json.write(signedIn(user));
    return "<html><body><script>" + NATIVE + "(\"signed_in\", "
        + Json.write(json) + ");</script><p id=\"signed_in\" data-payload=\"" + html(json) + "\">Connecte</p></body></html>";
  }

  private String loginPage(String message) {
    return "<html><body>" + logInForm(message, "<input name=\"email\" type=\"email\"/>") + "</body></html>";
  }

  /** A log-in form (its login input, a password) posted to its own page, under the message of a refused log-in. */
  private static String logInForm(String message, String loginInput) {
    return (message == null ? "" : "<p class=\"error\">" + html(message) + "</p>") + "<form method=\"post\">" + loginInput
        + "<input name=\"password\" type=\"password\"/><button type=\"submit\">Se connecter</button></form>";
  }

  /** The log-in page's form: email and password; ?format=json answers the signed_in payload as JSON. */
  private Object login(Req req) {
    Map<String, String> form = req.form();
    Map<String, Object> user = users.values().stream()
        .filter(u -> u.get("email").equals(form.get("email")) && u.get("password").equals(form.get("password")))
        .findFirst().orElse(null);
    boolean json = "json".equals(req.q("format"));
    if (user == null) {
      throw json ? epresseError(401, "Wrong email or password") : new HttpError(401, loginPage("Identifiants incorrects"));
    }
    return json ? signedIn(user) : signedInPage(user);
  }

  private Object sso(Req req) throws Exception {
    Map<String, String> form = req.form();
    String cle = form.get("cle");
    if (cle == null || !hmacSha1(cle, str(settings.get("sso_secret"))).equals(form.get("signature"))) {
      throw epresseError(403, "Invalid signature");
    }
    String provider = form.get("service_type");
    Map<String, Object> user = users.values().stream().filter(u -> maps(u.get("identities")).stream()
        .anyMatch(i -> i.get("provider").equals(provider) && i.get("provider_identifier").equals(form.get("service_id"))))
        .findFirst().orElse(null);
    if (user == null) {
      return obj("legit", false, "url", req.base + "/www.newsstand.example/webviews/connexion");
    }
    return obj("legit", true, "url", req.base + "/www.newsstand.example/internaute/connexion/continue?token="
        + newToken("sso", "user", user.get("id")));
  }

  private Object ssoContinue(Req req) {
    Map<String, Object> token = tokens.remove(String.valueOf(req.q("token")));
    if (token == null || !"sso".equals(token.get("kind")) || now() - num(token.get("issued")) > 600_000) {
      throw new HttpError(403, loginPage("Lien de connexion expire"));
    }
    return signedInPage(userOf(token));
  }

  /**
   * The SAS link: user_id, url, ts and secret = HMAC-SHA1(user_id + url + ts); a partner user subscribes to the partner
   * offer of the url; then the user, signed in on this browser (cookie sas, also on the url for a client that keeps no
   * cookie, as the app's own call following the redirect), is sent to the url (https://host/path on this server, as the
   * app's Hosts setting).
   */
  private Object sas(Req req) throws Exception {
    String userId = req.q("user_id");
    String url = req.q("url");
    String ts = req.q("ts");
    if (userId == null || url == null || ts == null
        || !hmacSha1(userId + url + ts, str(settings.get("sas_secret"))).equals(req.q("secret"))) {
      return obj("status", false, "error", obj("code", "403", "description", "Invalid signature"));
    }
    Map<String, Object> user = epresseUser(Long.parseLong(userId));
    Map<String, Object> offer = offers.values().stream().filter(o -> o.get("url") != null && url.endsWith(str(o.get("url")))).findFirst().orElse(null);
    if (offer != null && !list(user.get("whitelabels")).contains(offer.get("slug"))) {
      return obj("status", false, "error", obj("code", "402", "description", "No partner right for this offer"));
    }
    if (offer != null && !subscribed(user, offer)) {
      LocalDate start = Instant.ofEpochMilli(now()).atZone(ZoneOffset.UTC).toLocalDate();
      maps(user.computeIfAbsent("subscriptions", k -> new ArrayList<>())).add(obj("id", nextId++, "offer", offer.get("id"),
          "start", start.toString(), "end", start.plusDays(num(offer.get("duration"))).toString(), "remaining", offer.get("credits"),
          "status", "active"));
    }
    String token = newToken("web", "user", user.get("id"));
    req.responseHeaders.put("Set-Cookie", "sas=" + token + "; Path=/");
    String location = url.startsWith("https://") ? req.base + "/" + url.substring(8) : url;
    req.responseHeaders.put("Location", location + (location.contains("?") ? "&" : "?") + "sas=" + token);
    return new Resp(302, "text/html; charset=utf-8", new byte[0]);
  }

  // ---------------------------------------------------------------------------------------------- web pages

  /** The pages' scripts call the app's bridges: AbstractWebViewFragment.notifyNative, AbstractArticlyFragment.doAction. */
  private static final String NATIVE = "window.EpresseAndroid && EpresseAndroid.notifyNative";
  private static final String ARTICLY = "window.ePresseAndroid && ePresseAndroid.doAction";

  private static String page(Object title, String body) {
    return "<html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body><h1>" + html(title) + "</h1>"
        + body + "</body></html>";
  }

  /** A button whose script hands the bridge an action and its JSON. */
  private static String button(String label, String bridge, String action, Map<String, Object> json) {
    return "<button onclick=\"" + html(bridge + "(" + Json.write(action) + ", " + Json.write(Json.write(json)) + ")") + "\">"
        + html(label) + "</button>";
  }

  /** The sign-in that a SAS link set on this browser (cookie sas, else the url's sas), or null. */
  private Map<String, Object> webToken(Req req) {
    Matcher m = Pattern.compile("(?:^|;\\s*)sas=(\\w+)").matcher(String.valueOf(req.header("Cookie")));
    Map<String, Object> token = tokens.get(m.find() ? m.group(1) : String.valueOf(req.q("sas")));
    return token != null && "web".equals(token.get("kind")) ? token : null;
  }

  /** The user that a SAS link signed in on this browser. */
  private Map<String, Object> webUser(Req req) {
    Map<String, Object> token = webToken(req);
    if (token == null) {
      throw new HttpError(401, page("Non connecte", ""));
    }
    return userOf(token);
  }

  /** An offer's url: true when the user that a SAS link signed in on this browser holds an active subscription to it. */
  private Object offerStatus(Req req) {
    Map<String, Object> token = webToken(req);
    Map<String, Object> offer = offers.values().stream().filter(o -> req.path.equals(o.get("url"))).findFirst().orElse(null);
    return obj("status", token != null && offer != null && subscribed(userOf(token), offer), "error", null);
  }

  /** My account (disconnect) and credits and subscriptions (coupon) pages: the user's name, subscriptions, credits. */
  private Object accountPage(Req req) {
    Map<String, Object> user = webUser(req);
    boolean account = req.m.group(1).equals("profil");
    StringBuilder body = new StringBuilder("<p>" + html(user.get("first_name") + " " + user.get("last_name")) + "</p><ul>");
    for (Map<String, Object> s : maps(user.get("subscriptions"))) {
      body.append("<li>").append(html(offers.get(num(s.get("offer"))).get("title")))
          .append(active(s) ? " - jusqu'au " + s.get("end") : " - termine")
          .append(s.get("remaining") == null ? "" : " - " + s.get("remaining") + " credits restants").append("</li>");
    }
    body.append("</ul>").append(account ? button("Se deconnecter", NATIVE, "disconnect", obj())
        : "<form onsubmit=\"" + html(NATIVE + "('valid_coupon', JSON.stringify({coupon: this.coupon.value})); return false") + "\">"
            + "<input name=\"coupon\"/><button type=\"submit\">Utiliser le coupon</button></form>");
    return page(account ? "Mon compte" : "Credits et abonnements", body.toString());
  }

  private Object offersPage(Req req) {
    StringBuilder body = new StringBuilder("<ul>");
    offers.values().stream().filter(o -> o.get("url") != null).forEach(o -> body.append("<li>")
        .append(html(o.get("title") + " - " + o.get("price") + " EUR")).append(" ")
        .append(button("S'abonner", NATIVE, "start_purchase", obj("url", req.base + o.get("url"), "offre", o.get("slug"))))
        .append("</li>"));
    return page("Nos offres", body + "</ul>");
  }

  /** Terms, FAQ, privacy and welcome (whose "later" closes it) pages, from data.json's pages. */
  private Object textPage(Req req) {
    Map<String, Object> text = map(pages.get(req.m.group(1)));
    return page(text.get("title"), "<p>" + html(text.get("text")) + "</p>"
        + (req.m.group(1).equals("bienvenue") ? button("Plus tard", NATIVE, "cancel", obj("neverAsk", false)) : ""));
  }

  private String partnerPage(String partner, String message) {
    return page("Connexion " + partner, logInForm(message, "<input name=\"login\"/>"));
  }

  /** The partner page's form: the user with that partner's identity (login) and its password is signed in. */
  private Object partnerLogin(Req req) {
    Map<String, String> form = req.form();
    String partner = req.q("partner");
    Map<String, Object> user = users.values().stream().filter(u -> u.get("password").equals(form.get("password"))
        && maps(u.get("identities")).stream()
            .anyMatch(i -> i.get("provider").equals(partner) && i.get("provider_identifier").equals(form.get("login"))))
        .findFirst().orElse(null);
    if (user == null) {
      throw new HttpError(401, partnerPage(partner, "Identifiants incorrects"));
    }
    return signedInPage(user);
  }

  /** The articles' home (the recent articles) and search (those matching ?q=); each opens through the bridge. */
  private Object articlesPage(Req req) {
    String q = req.m.group(1) == null || req.q("q") == null ? "" : req.q("q").toLowerCase(java.util.Locale.ROOT);
    StringBuilder body = new StringBuilder("<form action=\"recherche\"><input name=\"q\"/>"
        + "<button type=\"submit\">Rechercher</button></form><ul>");
    issues.values().stream().sorted(Comparator.comparing((Map<String, Object> i) -> str(i.get("date"))).reversed())
        .forEach(i -> maps(i.get("articles")).stream()
            .filter(a -> (a.get("title") + " " + a.get("extract")).toLowerCase(java.util.Locale.ROOT).contains(q)).forEach(a -> {
              Map<String, Object> json = articleJson(req, i, a);
              body.append("<li>").append(button(str(a.get("title")), ARTICLY, "openArticle", obj("articlyURL", json.get("article"),
                  "mediaTitle", json.get("publication_name"), "articleTitle", a.get("title"), "articleChapo", a.get("extract"))))
                  .append(" ").append(html(a.get("extract"))).append("</li>");
            }));
    return page(req.m.group(1) == null ? "Articles" : "Recherche", body + "</ul>");
  }

  // ---------------------------------------------------------------------------------------------- images

  /** A plain PNG: the publication's colour for covers and logos, a colour from the path otherwise; size from the name. */
  private Object image(Req req) {
    String path = req.m.group(1);
    Matcher m = Pattern.compile("(issue|pub)/(\\d+).*").matcher(path);
    int colour = 0x808080 ^ (path.hashCode() & 0x7f7f7f);
    if (m.matches()) {
      long id = Long.parseLong(m.group(2));
      Map<String, Object> publication = m.group(1).equals("pub") ? publications.get(id)
          : issues.containsKey(id) ? publications.get(num(issues.get(id).get("publication"))) : null;
      if (publication == null) {
        throw new HttpError(404, "no image");
      }
      colour = Integer.parseInt(str(publication.get("color")), 16);
    }
    Function<String, Boolean> has = path::contains;
    int w = has.apply("icon") || has.apply("logo") || has.apply("tab") ? 64 : has.apply("small") || has.apply("thumbnail") ? 90
        : has.apply("big") || has.apply("large") || has.apply("tablet") ? 480 : 240;
    int h = has.apply("icon") || has.apply("logo") || has.apply("tab") ? 64 : w * 4 / 3;
    return new Resp(200, "image/png", IssueFiles.png(w, h, colour));
  }
}
