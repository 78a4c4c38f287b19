/*
 * Runs the app once under Robolectric as a start command rather than a check. It starts
 * MainActivity, fetches the first loaded page through the request interceptor and prints its
 * status, type and title. It then prints the diagnostic report and takes the activity down. It
 * also supplies the request factory that the activity tests use.
 */
package com.lanvenor.roomlab.test;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host, Robolectric (README: the start command). Its name keeps it out of
 * the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomLabLauncher {
  /** A request as the WebView hands it to shouldInterceptRequest; the app reads only these two. */
  static WebResourceRequest request(String method, String url) {
    // The proxy answers getUrl with the parsed URL and every other call with the method string.
    return (WebResourceRequest) Proxy.newProxyInstance(RoomLabLauncher.class.getClassLoader(),
      new Class<?>[]{WebResourceRequest.class},
      (proxy, called, args) -> "getUrl".equals(called.getName()) ? Uri.parse(url) : method);
  }

  @Test public void start() throws Exception {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    ViewGroup content = controller.get().findViewById(android.R.id.content);
    WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    String url = shadowOf(web).getLastLoadedUrl();
    // The page is fetched as the WebView would ask for it, by GET on the URL the activity loaded.
    WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request("GET", url));
    String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
    // The dot does not cross line breaks, so the title must sit on one line. Without a match,
    // (none) is printed.
    Matcher title = Pattern.compile("<title>(.*)</title>").matcher(html);
    System.out.println(url + " -> " + page.getStatusCode() + " " + page.getMimeType()
      + ", title: " + (title.find() ? title.group(1) : "(none)"));
    Object bridge = shadowOf(web).getJavascriptInterface("RoomLabNative");
    System.out.println("diagnosticReport(): " + ((MainActivity.FilesBridge) bridge).diagnosticReport());
    controller.get().finish();
    controller.pause().stop().destroy();
  }
}
