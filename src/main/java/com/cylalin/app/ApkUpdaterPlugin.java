/*
 * Downloads an APK over HTTPS into the app cache, checks its SHA-256 against a hex digest from the
 * caller, and opens it in the system installer through a FileProvider content URI. install checks
 * its inputs on the calling thread, then runs the download, hashing and installer launch on a new
 * thread. download follows redirects one hop at a time, and streamToFile sends "progress" events
 * to JavaScript listeners on the UI thread. The static helpers hold the URL, redirect and checksum
 * rules and use no plugin state.
 */
package com.cylalin.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

@CapacitorPlugin(name = "ApkUpdater")
public class ApkUpdaterPlugin extends Plugin {
  /**
   * A fixed name means each install overwrites the previous download, because streamToFile opens
   * the file without append.
   */
  private static final String APK_NAME = "cylalin-update.apk";
  static final String APK_MIME = "application/vnd.android.package-archive";
  /**
   * With 5, five redirects are followed, and a sixth redirect response throws TOO_MANY_REDIRECTS,
   * since nextRedirectUrl gets hop counts 0 through 5.
   */
  static final int MAX_REDIRECTS = 5;

  @PluginMethod
  public void canRequestPackageInstalls(PluginCall call) {
    JSObject result = new JSObject();
    result.put("allowed", canInstall());
    call.resolve(result);
  }

  /**
   * Below Android O there is no per-app install permission to query, so installing counts as
   * allowed.
   */
  private boolean canInstall() {
    if (requiresInstallPermission(Build.VERSION.SDK_INT)) {
      return getContext().getPackageManager().canRequestPackageInstalls();
    }
    return true;
  }

  @PluginMethod
  public void openInstallSettings(PluginCall call) {
    // On older versions no settings screen opens, but the call still resolves.
    if (requiresInstallPermission(Build.VERSION.SDK_INT)) {
      Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
      intent.setData(Uri.parse(unknownSourcesData(getContext().getPackageName())));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
    }
    call.resolve();
  }

  @PluginMethod
  public void install(final PluginCall call) {
    final String urlText = call.getString("url");
    // A missing sha256 gets the default and then fails shouldVerifyChecksum, so the call is
    // rejected with CHECKSUM_REQUIRED.
    final String checksum = call.getString("sha256", "");
    // The checks run in order, and the first one that fails sets the rejection code.
    if (!isHttpsUrl(urlText)) {
      call.reject("INVALID_URL");
      return;
    }
    if (!canInstall()) {
      call.reject("INSTALL_PERMISSION_REQUIRED");
      return;
    }
    if (!shouldVerifyChecksum(checksum)) {
      call.reject("CHECKSUM_REQUIRED");
      return;
    }

    // Network and hashing work runs off the calling thread, and the call is resolved or rejected
    // from this thread.
    new Thread(() -> {
      File file = new File(getContext().getCacheDir(), APK_NAME);
      try {
        download(urlText, file);
        String actual = digest(file);
        // A file that does not match is deleted before any installer sees it.
        if (!checksumMatches(checksum, actual)) {
          file.delete();
          call.reject("CHECKSUM_MISMATCH");
          return;
        }

        // For package com.cylalin.app the authority is com.cylalin.app.fileprovider.
        Uri uri = FileProvider.getUriForFile(
          getContext(),
          fileProviderAuthority(getContext().getPackageName()),
          file
        );
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME);
        intent.addFlags(installerFlags());

        getContext().startActivity(intent);
        JSObject result = new JSObject();
        result.put("launched", true);
        call.resolve(result);
      } catch (Exception error) {
        file.delete();
        call.reject("DOWNLOAD_FAILED");
      }
    }).start();
  }

  private void download(String urlText, File file) throws Exception {
    if (!isHttpsUrl(urlText)) {
      throw new SecurityException("INSECURE_URL");
    }

    HttpURLConnection connection = null;
    try {
      String target = urlText;
      // Redirects are followed manually so each hop can be checked for HTTPS.
      for (int redirects = 0; ; redirects += 1) {
        connection = (HttpURLConnection) new URL(target).openConnection();
        // Automatic redirects are turned off so that every hop goes through nextRedirectUrl.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.connect();
        int status = connection.getResponseCode();
        String location = connection.getHeaderField("Location");
        String nextTarget = nextRedirectUrl(target, status, location, redirects, MAX_REDIRECTS);
        if (nextTarget == null) {
          // A final response outside 200 to 299 fails; for example, 404 throws "HTTP 404".
          if (status < HttpURLConnection.HTTP_OK || status >= HttpURLConnection.HTTP_MULT_CHOICE) {
            throw new Exception("HTTP " + status);
          }
          break;
        }
        // Each redirect hop is closed before the next one opens, and the field is set to null so
        // the finally block does not disconnect it a second time.
        connection.disconnect();
        connection = null;
        target = nextTarget;
      }

      streamToFile(connection, file);
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  private void streamToFile(HttpURLConnection connection, File file) throws Exception {
    // This is -1 when the server sends no length, and emitProgress then reports a null total.
    long contentLength = connection.getContentLengthLong();
    try (InputStream input = connection.getInputStream();
         FileOutputStream output = new FileOutputStream(file, false)) {
      byte[] buffer = new byte[64 * 1024];
      long received = 0L;
      int read;
      while ((read = input.read(buffer)) > 0) {
        output.write(buffer, 0, read);
        received += read;
        emitProgress(received, contentLength);
      }
      output.flush();
    }
  }

  private void emitProgress(long received, long total) {
    final JSObject payload = new JSObject();
    payload.put("received", received);
    // A null total tells listeners that the size is unknown, so they cannot compute a percentage.
    payload.put("total", total > 0 ? total : null);
    // If no activity is attached, progress events are dropped.
    if (getActivity() != null) {
      getActivity().runOnUiThread(() -> notifyListeners("progress", payload));
    }
  }

  static boolean isHttpsUrl(String value) {
    if (value == null) return false;
    try {
      URL parsed = new URL(value);
      // Needs the https scheme and a non-empty host; a malformed string returns false.
      return "https".equalsIgnoreCase(parsed.getProtocol())
        && parsed.getHost() != null
        && !parsed.getHost().isEmpty();
    } catch (Exception error) {
      return false;
    }
  }

  static String nextRedirectUrl(
    String currentUrl,
    int status,
    String location,
    int redirects,
    int maxRedirects
  ) throws Exception {
    if (!isRedirect(status)) return null;
    if (redirects >= maxRedirects) throw new IllegalStateException("TOO_MANY_REDIRECTS");
    if (location == null || location.trim().isEmpty()) {
      throw new SecurityException("REDIRECT_WITHOUT_LOCATION");
    }

    final URL next;
    try {
      next = new URL(new URL(currentUrl), location.trim());
    } catch (Exception error) {
      throw new SecurityException("INVALID_REDIRECT");
    }
    if (!"https".equalsIgnoreCase(next.getProtocol())) {
      throw new SecurityException("INSECURE_REDIRECT");
    }
    return next.toString();
  }

  static boolean shouldVerifyChecksum(String checksum) {
    // Accepts exactly 64 hex digits in any case, unless all of them are zero.
    return checksum != null && checksum.matches("(?i)[0-9a-f]{64}") && !checksum.matches("0{64}");
  }

  static boolean checksumMatches(String expected, String actual) {
    return expected != null && actual != null && expected.equalsIgnoreCase(actual);
  }

  static String fileProviderAuthority(String packageName) {
    return packageName + ".fileprovider";
  }

  static String unknownSourcesData(String packageName) {
    return "package:" + packageName;
  }

  static String digest(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[64 * 1024];
      int read;
      while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
    }
    StringBuilder hex = new StringBuilder();
    // Each byte becomes two lowercase hex digits, giving 64 characters that checksumMatches
    // compares without regard to case.
    for (byte value : digest.digest()) hex.append(String.format("%02x", value));
    return hex.toString();
  }

  static int installerFlags() {
    return Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
  }

  static boolean isRedirect(int status) {
    // Any status from 300 to 399 counts, including 304.
    return status >= HttpURLConnection.HTTP_MULT_CHOICE
      && status < HttpURLConnection.HTTP_BAD_REQUEST;
  }

  static boolean requiresInstallPermission(int sdkInt) {
    // Android O is API level 26.
    return sdkInt >= Build.VERSION_CODES.O;
  }
}
