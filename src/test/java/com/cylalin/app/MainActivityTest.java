/*
 * Starts MainActivity through Robolectric and checks that the Capacitor bridge loads the web app
 * with the ApkUpdater plugin registered. start() is shared with ApkUpdaterPluginTest, which reuses
 * the started activity's bridge. The test also checks that the committed R ids resolve to the
 * expected resource names.
 */
package com.cylalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Starts MainActivity as the launcher does, on a device whose WebView the bridge accepts. */
  static MainActivity start() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    // The version must be set before the activity is built, since it is read while the bridge
    // starts.
    ShadowWebView.setCurrentWebViewPackage(webView);
    // setup() takes the activity through create, start and resume before returning it.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void startsTheBridgeWithTheUpdaterAndLoadsTheWebApp() {
    MainActivity activity = start();
    Bridge bridge = activity.getBridge();
    assertNotNull(bridge.getPlugin("ApkUpdater"));
    assertEquals("https://localhost", bridge.getAppUrl());
    // The WebView must have loaded the bridge's app URL.
    assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());

    // The committed R.java names what the build ships, under the same ids.
    int[] ids = {R.string.app_name, R.string.title_activity_main, R.style.AppTheme,
      R.style.AppTheme_NoActionBar, R.style.AppTheme_NoActionBarLaunch, R.xml.config, R.xml.file_paths};
    String[] names = {"string/app_name", "string/title_activity_main", "style/AppTheme",
      "style/AppTheme.NoActionBar", "style/AppTheme.NoActionBarLaunch", "xml/config", "xml/file_paths"};
    for (int i = 0; i < ids.length; i++) {
      // ids and names match by index, and each id must resolve to package:type/name.
      assertEquals("com.cylalin.app:" + names[i], activity.getResources().getResourceName(ids[i]));
    }
  }
}
