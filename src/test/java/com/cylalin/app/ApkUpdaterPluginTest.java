package com.cylalin.app;

import static com.cylalin.app.ApkUpdaterPlugin.isHttpsUrl;
import static com.cylalin.app.ApkUpdaterPlugin.nextRedirectUrl;
import static com.cylalin.app.ApkUpdaterPlugin.shouldVerifyChecksum;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Calls ApkUpdater as the web app's JavaScript does, through the started MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterPluginTest {
  /**
   * An all-zero payload; only its length and digest matter, and the length is the total the
   * progress events must report.
   */
  private static final byte[] APK = new byte[200_000];
  private static String sha256;
  private static HttpsServer server;

  private final List<JSONObject> sent = new ArrayList<>();
  private MainActivity activity;
  private WebView webView;
  private int calls;

  @Before
  public void start() throws Exception {
    // The server, its digest and the default socket factory are static, so they are built once and
    // reused by every later test instance.
    if (server == null) serve();
    activity = MainActivityTest.start();
    webView = activity.getBridge().getWebView();
    // Reset to allowed before every test, because a test that denies installs would otherwise
    // leave later tests denied.
    allowInstalls(true);
  }

  /** Serves the APK over HTTPS on 127.0.0.1 with a key made here, which the client trusts. */
  private static void serve() throws Exception {
    // Signum 1 keeps the digest positive, and %064x pads it to 64 lowercase hex digits, so a
    // digest whose first byte is zero still yields 64 characters.
    sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(APK)));
    File keys = Files.createTempDirectory("tls").resolve("keys.p12").toFile();
    char[] pass = "secret".toCharArray();
    assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
      "-keystore", keys.getPath(), "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
      "-ext", "san=ip:127.0.0.1").start().waitFor());
    KeyStore store = KeyStore.getInstance(keys, pass);
    KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509");
    km.init(store, pass);
    TrustManagerFactory tm = TrustManagerFactory.getInstance("SunX509");
    // Trust comes from the same store as the key, so the client accepts this one self-signed
    // certificate.
    tm.init(store);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
    // The default factory applies to every HttpsURLConnection in this JVM, which is how the
    // plugin's download reaches this server.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

    // Port 0 binds any free port; url() reads the port actually bound.
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/app.apk")) {
        // A fixed content length gives the client a known total for its progress events.
        exchange.sendResponseHeaders(200, APK.length);
        exchange.getResponseBody().write(APK);
      } else {
        // /moved redirects over https, /insecure over http.
        String to = path.equals("/moved") ? "/app.apk" : url("/app.apk").replace("https", "http");
        exchange.getResponseHeaders().set("Location", to);
        // Length -1 sends the redirect with no body.
        exchange.sendResponseHeaders(302, -1);
      }
      exchange.close();
    });
    server.start();
  }

  private static String url(String path) {
    return "https://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private static void allowInstalls(boolean allowed) {
    // ShadowPackageManager keeps this in a static that outlives each test.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(allowed);
  }

  /** Posts a message to the bridge as the page's JavaScript does; returns its callback id. */
  private String post(String method, String options) {
    // The ids restart at cb1 in each test, because JUnit makes a new instance for each one.
    String id = "cb" + ++calls;
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
      "{\"callbackId\":\"" + id + "\",\"pluginId\":\"ApkUpdater\",\"methodName\":\"" + method
        + "\",\"options\":" + options + ",\"type\":\"message\"}");
    return id;
  }

  /** Posts a call and runs the main looper until its answer is back and nothing is left to run. */
  private JSONObject answer(String method, String options) throws Exception {
    String id = post(method, options);
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    String last = shadowOf(webView).getLastEvaluatedJavascript();
    JSONObject answer = null;
    // This waits up to 30 seconds. An idle looper with no answer sleeps briefly so that tasks
    // posted from other threads can arrive. Once the answer is seen, the loop keeps running tasks
    // until the looper is idle, so any later messages also land in sent.
    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
      if (looper.isIdle()) {
        if (answer != null) return answer;
        Thread.sleep(5);
        continue;
      }
      looper.runOneTask();
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      if (script == last) continue;
      last = script;
      // The bridge answers with window.Capacitor.fromNative({...}).
      JSONObject message = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
      sent.add(message);
      if (id.equals(message.getString("callbackId"))) answer = message;
    }
    throw new AssertionError("no answer to " + method);
  }

  private JSONObject install(String url, String sha) throws Exception {
    return answer("install", "{\"url\":\"" + url + "\",\"sha256\":\"" + sha + "\"}");
  }

  private String error(String url, String sha) throws Exception {
    return install(url, sha).getJSONObject("error").getString("message");
  }

  @Test
  public void canRequestPackageInstallsTellsTheDevicePermission() throws Exception {
    assertTrue(answer("canRequestPackageInstalls", "{}").getJSONObject("data").getBoolean("allowed"));
    allowInstalls(false);
    assertFalse(answer("canRequestPackageInstalls", "{}").getJSONObject("data").getBoolean("allowed"));
  }

  @Test
  public void openInstallSettingsOpensThisAppsUnknownSourcesScreen() throws Exception {
    assertTrue(answer("openInstallSettings", "{}").getBoolean("success"));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
    assertEquals("package:com.cylalin.app", intent.getDataString());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
  }

  @Test
  public void installFollowsARedirectVerifiesAndHandsTheApkToTheInstaller() throws Exception {
    // Posted without waiting, since addListener's events arrive while install's answer loop pumps
    // the looper.
    String listener = post("addListener", "{\"eventName\":\"progress\"}");
    // The upper-cased checksum is still expected to match, so the comparison must ignore case.
    assertTrue(install(url("/moved"), sha256.toUpperCase()).getJSONObject("data").getBoolean("launched"));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("content://com.cylalin.app.fileprovider/updates/cylalin-update.apk", intent.getDataString());
    assertEquals("application/vnd.android.package-archive", intent.getType());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
    // The whole payload must be in the app's cache dir under the name the content URI points to.
    assertEquals(APK.length, new File(activity.getCacheDir(), "cylalin-update.apk").length());
    // The listener's last event tells the whole download.
    JSONObject progress = null;
    for (JSONObject message : sent) {
      if (listener.equals(message.getString("callbackId"))) progress = message.getJSONObject("data");
    }
    // Only the last event from the listener is kept, so received and total must both equal the
    // full length at the end.
    assertEquals(APK.length, progress.getLong("received"));
    assertEquals(APK.length, progress.getLong("total"));
  }

  @Test
  public void installRejectsEachFailureAndLaunchesNothing() throws Exception {
    // A plain http URL is refused as invalid before anything is fetched.
    assertEquals("INVALID_URL", error("http://127.0.0.1/app.apk", sha256));
    assertEquals("CHECKSUM_REQUIRED", error(url("/app.apk"), ""));
    assertEquals("CHECKSUM_REQUIRED", error(url("/app.apk"), "0".repeat(64)));
    assertEquals("CHECKSUM_MISMATCH", error(url("/app.apk"), "ab".repeat(32)));
    // After the mismatch, no downloaded file may remain in the cache dir.
    assertFalse(new File(activity.getCacheDir(), "cylalin-update.apk").exists());
    // The download fails when a redirect leads to http.
    assertEquals("DOWNLOAD_FAILED", error(url("/insecure"), sha256));
    allowInstalls(false);
    // With a valid URL and checksum, only the missing install permission is left to fail.
    assertEquals("INSTALL_PERMISSION_REQUIRED", error(url("/app.apk"), sha256));
    // None of the failures above started an activity.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void redirectsAreFollowedOnlyToHttpsAndAtMostFiveTimes() throws Exception {
    String from = "https://example.test/a/old";
    // A status that is not a redirect yields null, meaning there is nothing to follow.
    assertNull(nextRedirectUrl(from, 200, "/new", 0, 5));
    // Redirect count 4 with limit 5 is still allowed, and the relative "new" resolves against
    // /a/old to /a/new.
    assertEquals("https://example.test/a/new", nextRedirectUrl(from, 301, "new", 4, 5));
    // A redirect with no Location header throws SecurityException.
    assertThrows(SecurityException.class, () -> nextRedirectUrl(from, 302, null, 0, 5));
    // Reaching the limit (count 5 of 5) throws IllegalStateException rather than following.
    assertThrows(IllegalStateException.class, () -> nextRedirectUrl(from, 302, "new", 5, 5));
    assertThrows(SecurityException.class,
      () -> nextRedirectUrl(from, 307, "http://example.test/new", 0, 5));
  }

  @Test
  public void checksumsAndUrlsFollowTheirRules() {
    // Sixty-four characters that are not hex do not count as a checksum to verify.
    assertFalse(shouldVerifyChecksum("g".repeat(64)));
    // A URL with https but no host is rejected, as is text that does not parse as a URL.
    assertFalse(isHttpsUrl("https:///app.apk"));
    assertFalse(isHttpsUrl("not a url"));
  }
}
