package fr.epresse.android.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The replacement server over plain HTTP (the app's ws classes are not in the build yet): tokens issued and expired,
 * one catalogue call, one issue download checked against its Content-MD5.
 */
public class KioskServerTest {

  private KioskServer server;
  private String elvavia;

  @Before
  public void start() throws IOException {
    server = new KioskServer(KioskServer.defaultData(), 0);
    elvavia = server.baseUrl() + "/service.example/api/v1/app/286/";
  }

  @After
  public void stop() {
    server.stop();
  }

  private static final class Answer {
    int code;
    byte[] body;
    HttpURLConnection connection;

    Map<String, Object> json() {
      return Json.parseObject(new String(body, StandardCharsets.UTF_8));
    }
  }

  private static Answer call(String method, String url, String body, String... headers) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod(method);
    for (int i = 0; i < headers.length; i += 2) {
      connection.setRequestProperty(headers[i], headers[i + 1]);
    }
    if (body != null) {
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    Answer answer = new Answer();
    answer.connection = connection;
    answer.code = connection.getResponseCode();
    try (InputStream in = answer.code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
      answer.body = in == null ? new byte[0] : in.readAllBytes();
    }
    return answer;
  }

  /** As the client sends it (JNICore.encryptJdly). */
  private static String jdly(String json) {
    return IssueFiles.encodeJdly(json, new byte[16]);
  }

  private static final String DEVICE = "{\"id\":\"test-device\",\"sgn\":\"" + IssueFiles.deviceSignature("test-device")
      + "\",\"sgn_ver\":\"6.0\"}";

  /** Device registration (anonymous token), web log-in (ext token), then the Elvavia user token. */
  private String logIn(String email, String password) throws IOException {
    String device = jdly(DEVICE);
    Answer anonymous = call("POST", elvavia + "anonymous-token", "{\"app_id\":286,\"app_secret\":\"YOUR_APP_SECRET\","
        + "\"device_auth\":{\"description\":\"Test\",\"os\":\"Android 15\",\"token\":{\"crypt_mode\":\"jdly\",\"crypt_value\":\""
        + device + "\"}}}");
    assertEquals(200, anonymous.code);
    Answer login = call("POST", server.baseUrl() + "/www.newsstand.example/webviews/connexion?format=json",
        "email=" + email + "&password=" + password, "Content-Type", "application/x-www-form-urlencoded");
    assertEquals(200, login.code);
    Answer user = call("POST", elvavia + "user/login", "{\"ext_token\":\"" + login.json().get("ext_token") + "\"}",
        "x-anonymous-token", (String) anonymous.json().get("x_anonymous_token"));
    assertEquals(200, user.code);
    return (String) user.json().get("x_user_token");
  }

  @Test
  public void tokensAreIssuedAndExpire() throws IOException {
    assertEquals(401, call("POST", elvavia + "user/login", "{\"ext_token\":\"\"}", "x-anonymous-token", "unknown").code);
    assertEquals(401, call("POST", server.baseUrl() + "/www.newsstand.example/webviews/connexion?format=json",
        "email=alice@example.org&password=wrong").code);
    String token = logIn("alice@example.org", "alice-secret");

    assertEquals(200, call("GET", elvavia + "user/cloud?with_category=true", null, "x-user-token", token).code);
    assertEquals(401, call("GET", elvavia + "user/cloud", null, "x-user-token", "not-a-token").code);
    // past its lifetime: 403 without a new x-user-token, which the client's TokenInterceptor turns into 401
    server.advanceTime(3601);
    Answer expired = call("GET", elvavia + "user/cloud", null, "x-user-token", token);
    assertEquals(403, expired.code);
    assertNull(expired.connection.getHeaderField("x-user-token"));
  }

  @Test
  public void catalogueListsTheStoreCategories() throws IOException {
    Answer categories = call("GET", elvavia + "store/2/categories?main_only=true&cover_size=medium", null);
    assertEquals(200, categories.code);
    List<?> models = (List<?>) categories.json().get("models");
    Map<?, ?> first = (Map<?, ?>) models.get(0);
    assertEquals("A la une", first.get("name"));
    Set<Object> ids = new HashSet<>();
    for (Object publication : (List<?>) first.get("publications")) {
      ids.add(((Map<?, ?>) publication).get("publication_id"));
    }
    // publication 11 is not the main edition of its group, publication 30 is not sold in store 2
    assertEquals(Set.of(10L, 20L), ids);
  }

  @Test
  public void ownedIssueDownloadsWithItsMd5() throws Exception {
    String token = logIn("alice@example.org", "alice-secret");
    String downloads = server.baseUrl() + "/downloads.example/api/v1/app/APP_ID";
    String infoBody = "{\"crypt_mode\":\"jdly\",\"crypt_value\":\"" + jdly("{\"issue_id\":1001,\"mode\":\"user\"}") + "\"}";
    // the device must be locked to the user first
    assertEquals(403, call("POST", downloads + "/sla/download/get-download-info", infoBody, "x-user-token", token).code);
    assertEquals(Boolean.TRUE, call("POST", elvavia + "drm/lockdevice", "", "x-user-token", token).json().get("lock_device"));

    Answer info = call("POST", downloads + "/sla/download/get-download-info", infoBody, "x-user-token", token);
    assertEquals(200, info.code);
    String fileUrl = (String) ((List<?>) info.json().get("dwnl_file_url")).get(0);
    Answer file = call("GET", fileUrl, null);
    assertEquals(200, file.code);
    String md5 = file.connection.getHeaderField("Content-MD5");
    assertNotNull(md5);
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("MD5").digest(file.body)) {
      hex.append(String.format("%02x", b & 0xff));
    }
    assertEquals(hex.toString(), md5);
    Set<String> names = new HashSet<>();
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file.body))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        names.add(entry.getName());
      }
    }
    assertTrue(names.containsAll(Set.of("dly.txt", "document.pdf", "xmlcontentv3.dat", "thumbs/0.png")));
    // the DRM block is made for the signature of the device that asked, and refused to another one
    String drmUrl = (String) ((List<?>) info.json().get("dwnl_drm_url")).get(0);
    String drmBody = "{\"drm_token\":\"" + info.json().get("drm_token") + "\",\"scrambling_prefered\":\"1.3\","
        + "\"crypted_infos\":{\"cryptMethod\":\"jdly\",\"value\":\"%s\"}}";
    Answer drm = call("POST", drmUrl, String.format(drmBody, jdly(DEVICE)));
    assertEquals(200, drm.code);
    assertTrue(new String(drm.body, StandardCharsets.UTF_8).contains("sgn=" + IssueFiles.deviceSignature("test-device")));
    String other = "{\"id\":\"other\",\"sgn\":\"" + IssueFiles.deviceSignature("other") + "\",\"sgn_ver\":\"6.0\"}";
    assertEquals(403, call("POST", drmUrl, String.format(drmBody, jdly(other))).code);

    // an issue without right (publication 30 is outside the subscription) is refused
    String noRight = "{\"crypt_mode\":\"jdly\",\"crypt_value\":\"" + jdly("{\"issue_id\":3001,\"mode\":\"user\"}") + "\"}";
    assertEquals(403, call("POST", downloads + "/sla/download/get-download-info", noRight, "x-user-token", token).code);
  }
}
