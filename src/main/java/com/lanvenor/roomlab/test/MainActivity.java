/*
 * Hosts a single WebView that serves bundled web pages from a fixed HTTPS host and exposes a
 * JavaScript bridge so the page can export or share files, colour the system bars, request a 120
 * Hz window refresh rate and run ten-second frame diagnostics. The bridge runs on a WebView
 * background thread, checks its input, and hands all UI work to the main thread. Results go back
 * to the page as window CustomEvents. The saveId, pending and writing fields allow one export or
 * share at a time. diagnosticGeneration makes listeners and timers from an earlier diagnostic
 * sample do nothing.
 */
package com.lanvenor.roomlab.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.FrameMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * isLocal accepts only https URLs on this host with no explicit port and no user info, and
   * shouldInterceptRequest serves such requests from the APK.
   */
  private static final String HOST = "appassets.androidplatform.net";
  private static final String HOME = "https://" + HOST + "/index.html";
  /**
   * Request codes that route onActivityResult either to the page's file-chooser callback (OPEN) or
   * to the save-document copy (SAVE).
   */
  private static final int OPEN = 101, SAVE = 102;
  /**
   * 30 MiB is 31,457,280 bytes and is passed to ExportFiles.prepare. The bridge caps base64 input
   * at 41,943,044 characters, four more than 4 × 31,457,280 / 3 = 41,943,040.
   */
  private static final int LIMIT = 30 * 1024 * 1024;
  /**
   * upload is the pending chooser callback and is always answered, with null on cancel or
   * teardown. edgeInsets is volatile because the bridge thread reads it. lifecycle holds at most
   * 24 trace entries.
   */
  private WebView web; private ValueCallback<Uri[]> upload; private String saveId; private File pending; private boolean writing; private volatile String edgeInsets = "{\"enabled\":false,\"top\":0,\"bottom\":0}"; private final FrameStats frameStats = new FrameStats(); private final ArrayDeque<String> lifecycle = new ArrayDeque<>(); private final long traceStart = SystemClock.elapsedRealtime();
  /**
   * diagnosticGeneration is incremented by every stop. A frame listener or delayed task that
   * captured an older value then sees a mismatch and does nothing.
   */
  private volatile boolean resumed; private Window.OnFrameMetricsAvailableListener metricsListener; private boolean metricsRegistered; private volatile int diagnosticGeneration; private HandlerThread metricsThread; private SystemBarSurface systemBarSurface; private volatile String deviceDiagnostic = "{}"; private String refreshPolicy = "default"; private String viewRequestAtSampleStart = "UNAVAILABLE";

  /**
   * Converts pixel insets to density-independent units, e.g. top 96 px at density 3.0 becomes
   * 32.0. An unchanged payload string returns early, so repeated inset passes send no duplicate
   * page events.
   */
  private void publishEdgeInsets(int top, int bottom) {
    float density = getResources().getDisplayMetrics().density;
    String payload = "{\"enabled\":true,\"top\":" + (top / density)
      + ",\"bottom\":" + (bottom / density) + "}";
    if (payload.equals(edgeInsets)) return;
    edgeInsets = payload;
    if (web != null) web.evaluateJavascript(
      "window.dispatchEvent(new CustomEvent('roomlab-insets',{detail:" + payload + "}))",
      null);
  }

  /**
   * Reports the WebView's requested frame rate on API 35 and above as a label: NaN is "DEFAULT",
   * then the category constants are matched, and any other non-negative finite value is shown in
   * hertz, e.g. 90f gives "90.0 Hz". Any runtime failure reads as "UNAVAILABLE".
   */
  private String actualViewRequest() {
    if (web == null || Build.VERSION.SDK_INT < 35) return "UNSUPPORTED";
    try {
      float value = web.getRequestedFrameRate();
      if (Float.isNaN(value)) return "DEFAULT";
      if (value == View.REQUESTED_FRAME_RATE_CATEGORY_HIGH) return "HIGH";
      if (value == View.REQUESTED_FRAME_RATE_CATEGORY_NORMAL) return "NORMAL";
      if (value == View.REQUESTED_FRAME_RATE_CATEGORY_LOW) return "LOW";
      if (value == View.REQUESTED_FRAME_RATE_CATEGORY_NO_PREFERENCE) return "NO_PREFERENCE";
      if (!Float.isFinite(value) || value < 0f) return "UNAVAILABLE";
      return Float.toString(value) + " Hz";
    } catch (RuntimeException ignored) { return "UNAVAILABLE"; }
  }

  /**
   * True only on API 34 or above with the view attached to a display, when some supported mode has
   * the active mode's physical resolution and a rate within 0.2 Hz of 120. For example, 119.88 Hz
   * qualifies and 90 Hz does not.
   */
  private boolean supportsWindow120() {
    if (Build.VERSION.SDK_INT < 34 || web == null || web.getDisplay() == null) return false;
    Display display = web.getDisplay();
    Display.Mode active = display.getMode();
    for (Display.Mode mode : display.getSupportedModes()) {
      if (mode.getPhysicalWidth() == active.getPhysicalWidth()
        && mode.getPhysicalHeight() == active.getPhysicalHeight()
        && Math.abs(mode.getRefreshRate() - 120f) < .2f) return true;
    }
    return false;
  }

  /**
   * Runs on the main thread. It copies the current window attributes so that only the refresh
   * preference changes. window120 is refused when no matching mode exists or when a display mode
   * id is already preferred. Success or failure always ends with a fresh device snapshot, a result
   * event to the page and, on failure, a toast.
   */
  private void changeRefreshPolicy(String policy) {
    boolean ok = false;
    if (web != null && !isDestroyed()) {
      try {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        boolean high = "window120".equals(policy);
        if (high && (!supportsWindow120() || params.preferredDisplayModeId != 0)) {
          // Never change physical display mode or screen resolution to satisfy this request.
          throw new IllegalStateException("No compatible window preference");
        }
        // Leave the view-level request at its default; only the window's
        // preferred refresh rate is changed. The actual result is reported by
        // the device and FrameMetrics diagnostic.
        if (Build.VERSION.SDK_INT >= 35) web.setRequestedFrameRate(Float.NaN);
        // 0 clears the window's refresh preference and leaves the rate to the system.
        params.preferredRefreshRate = high ? 120f : 0f;
        getWindow().setAttributes(params);
        // Updated only after setAttributes returns, so the diagnostic shows the last policy that
        // was actually applied.
        refreshPolicy = policy;
        ok = true;
        trace(high ? "policy_window120" : "policy_default");
      } catch (RuntimeException ignored) { ok = false; }
    }
    captureDeviceDiagnostic();
    if (web != null) web.evaluateJavascript(
      "window.dispatchEvent(new CustomEvent('roomlab-refresh-policy-result',{detail:{ok:"
      + ok + "}}))", null);
    if (!ok) toast("当前显示模式不支持此窗口刷新率请求，保持原偏好");
  }

  /**
   * Stopping when nothing runs still bumps the generation and takes a snapshot. The listener is
   * removed only if registration succeeded, as tracked by metricsRegistered.
   */
  private void stopNativeDiagnostic() {
    frameStats.stop();
    diagnosticGeneration++;
    if (metricsRegistered) { getWindow().removeOnFrameMetricsAvailableListener(metricsListener); metricsRegistered = false; }
    captureDeviceDiagnostic();
  }

  /**
   * Ignored unless the activity is resumed. Any running sample is stopped first, so at most one
   * listener is registered. Frame callbacks arrive on metricsThread, which onCreate must have
   * started. Durations are converted from nanoseconds, e.g. 16,666,667 ns becomes 16.67 ms.
   */
  private void startNativeDiagnostic(String stage) {
    if (web == null || isDestroyed() || !resumed) return;
    stopNativeDiagnostic();
    viewRequestAtSampleStart = actualViewRequest();
    captureDeviceDiagnostic();
    frameStats.start(SystemClock.elapsedRealtime());
    trace("sample:" + stage);
    // Read after stopNativeDiagnostic has incremented the counter, so this sample's listener and
    // timers match until the next stop.
    final int generation = diagnosticGeneration;
    metricsListener = (window, metrics, dropped) -> {
      // Frames are counted only while this sample is current and the activity is resumed.
      // Callbacks still queued after a pause or a newer start are dropped.
      if (generation == diagnosticGeneration && resumed) frameStats.add(SystemClock.elapsedRealtime(), metrics.getMetric(FrameMetrics.TOTAL_DURATION) / 1_000_000.0, metrics.getMetric(FrameMetrics.DRAW_DURATION) / 1_000_000.0, dropped);
    };
    try {
      getWindow().addOnFrameMetricsAvailableListener(metricsListener, new Handler(metricsThread.getLooper()));
      metricsRegistered = true;
    } catch (RuntimeException ignored) { trace("frame_metrics_unavailable"); }
    // Refresh the device snapshot shortly before the sample ends, then stop it.
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      if (generation == diagnosticGeneration && resumed) captureDeviceDiagnostic();
    }, 9500);
    new Handler(Looper.getMainLooper()).postDelayed(() -> { if (generation == diagnosticGeneration) stopNativeDiagnostic(); }, 10000);
  }

  /**
   * Synchronized with lifecycleSnapshot because the bridge thread reads the deque. Entries look
   * like "1520ms resume", timed from activity construction, and the oldest entry is dropped past
   * 24.
   */
  private synchronized void trace(String event) {
    if (lifecycle.size() >= 24) lifecycle.removeFirst();
    lifecycle.addLast((SystemClock.elapsedRealtime() - traceStart) + "ms " + event);
  }

  /**
   * Copies under the lock so the JSON array is built from a stable list.
   */
  private synchronized JSONArray lifecycleSnapshot() { return new JSONArray(new ArrayList<>(lifecycle)); }

  /**
   * Builds the snapshot on the main thread into a volatile string, so the bridge thread can read
   * it without touching views. Any exception replaces the whole snapshot with an error object.
   */
  private void captureDeviceDiagnostic() {
    if (web == null) return;
    try {
      JSONObject device = new JSONObject();
      device.put("appVersion", "0.1.121-v85-preview114");
      device.put("androidVersion", Build.VERSION.RELEASE);
      device.put("sdk", Build.VERSION.SDK_INT);
      device.put("model", Build.MANUFACTURER + " " + Build.MODEL);
      PackageInfo provider = WebView.getCurrentWebViewPackage();
      device.put("webView", provider == null ? "unknown" : provider.packageName + " " + provider.versionName);
      device.put("hardwareAccelerated", web.isHardwareAccelerated());
      device.put("layerType", web.getLayerType());
      Display display = web.getDisplay();
      if (display != null) {
        device.put("reportedDisplayHz", display.getRefreshRate());
        device.put("modeHz", display.getMode().getRefreshRate());
        // A sorted set removes duplicate rates, e.g. modes at 60, 120 and 60 Hz give [60.0,
        // 120.0].
        TreeSet<Float> rates = new TreeSet<>();
        for (Display.Mode mode : display.getSupportedModes()) rates.add(mode.getRefreshRate());
        device.put("supportedHz", new JSONArray(rates));
      }
      device.put("appRequestedRefreshPolicy", refreshPolicy);
      device.put("intendedViewPolicy", "default");
      device.put("windowPreferredRefreshRate", getWindow().getAttributes().preferredRefreshRate);
      device.put("windowPreferredDisplayModeId", getWindow().getAttributes().preferredDisplayModeId);
      device.put("window120Supported", supportsWindow120());
      device.put("actualViewRequest", actualViewRequest());
      device.put("viewRequestAtSampleStart", viewRequestAtSampleStart);
      device.put("deviceSnapshotElapsedMs", SystemClock.elapsedRealtime() - traceStart);
      deviceDiagnostic = device.toString();
    } catch (Exception ignored) { deviceDiagnostic = "{\"error\":\"device info unavailable\"}"; }
  }

  /**
   * Called on the bridge thread. It reparses the cached device JSON, adds frame statistics for the
   * current time and the trace, and returns "{}" if any part fails.
   */
  private String diagnosticReport() {
    try {
      JSONObject report = new JSONObject();
      report.put("device", new JSONObject(deviceDiagnostic));
      report.put("nativeWindowFrames", new JSONObject(frameStats.snapshot(SystemClock.elapsedRealtime())));
      report.put("lifecycle", lifecycleSnapshot());
      return report.toString();
    } catch (Exception ignored) { return "{}"; }
  }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved); trace("create");
    // exportPending is written by onSaveInstanceState. The temporary file state is not restored,
    // so the user only gets a warning.
    if (saved != null && saved.getBoolean("exportPending", false)) toast("上次导出被中断，请检查目标文件后重新导出");
    systemBarSurface = new SystemBarSurface();
    web = new WebView(this); systemBarSurface.addView(web, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(systemBarSurface);
    // Must run before any startNativeDiagnostic call, which takes this thread's looper.
    metricsThread = new HandlerThread("roomlab-frame-metrics"); metricsThread.start();
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    if (Build.VERSION.SDK_INT >= 29) {
      getWindow().setStatusBarContrastEnforced(false);
      getWindow().setNavigationBarContrastEnforced(false);
    }
    if (Build.VERSION.SDK_INT >= 28) getWindow().setNavigationBarDividerColor(Color.TRANSPARENT);
    // Set the initial bar colours before the window goes edge to edge.
    systemBarSurface.setColors(Color.WHITE, Color.rgb(232, 233, 236));
    // From API 30 the window draws edge to edge with transparent bars, and the surface's own
    // drawing shows through them.
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
      getWindow().setStatusBarColor(Color.TRANSPARENT);
      getWindow().setNavigationBarColor(Color.TRANSPARENT);
    }
    // On API 30 and above, left and right padding cover the bars and cutout, and top padding stays
    // zero so the page draws under the status bar and receives the top inset in dp. Bottom padding
    // appears only while the keyboard is visible, and the navigation inset is then published as 0.
    // Below API 30 all four sides are padded and nothing is published.
    systemBarSurface.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= 30) {
        Insets sys = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Insets ime = insets.getInsets(WindowInsets.Type.ime());
        boolean imeVisible = insets.isVisible(WindowInsets.Type.ime());
        view.setPadding(sys.left, 0, sys.right, imeVisible ? ime.bottom : 0);
        publishEdgeInsets(sys.top, imeVisible ? 0 : sys.bottom);
        // Consuming stops the WebView from applying the same insets again.
        return WindowInsets.CONSUMED;
      }
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    // Forces a first inset pass so padding and published insets exist before the page loads.
    systemBarSurface.requestApplyInsets();
    WebSettings s = web.getSettings();
    // The page needs JavaScript and DOM storage. File URL access and mixed content are disabled.
    s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false);
    s.setAllowContentAccess(true); s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setSupportMultipleWindows(false); s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setMediaPlaybackRequiresUserGesture(true); web.setOverScrollMode(View.OVER_SCROLL_NEVER);
    WebView.setWebContentsDebuggingEnabled(false);
    // Bridge methods are invoked on a WebView background thread, not the main thread.
    web.addJavascriptInterface(new FilesBridge(), "RoomLabNative");
    web.setWebViewClient(new WebViewClient() {
      // Resends the current insets after each local page load, because events dispatched before
      // the page's listeners existed are not seen.
      @Override public void onPageFinished(WebView view, String url) {
        if (isLocal(Uri.parse(url)))
          view.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('roomlab-insets',{detail:"
            + edgeInsets + "}))",
            null);
      }
      // Serves every local GET from assets under "web" and the one font path from a raw resource.
      // For example, /css/app.css opens "web/css/app.css" as text/css. Other hosts, other methods,
      // "..", backslashes, NUL characters and missing assets all get an empty 403.
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!isLocal(uri) || !"GET".equals(request.getMethod())) return deny();
        String path = uri.getPath(); if (path == null || path.equals("/")) path = "/index.html";
        if (path.contains("..") || path.contains("\\") || path.contains("\0")) return deny();
        try {
          InputStream stream = "/fonts/noto-sans-sc-variable.woff2".equals(path)
            ? getResources().openRawResource(R.raw.roomlab_noto)
            : getAssets().open("web" + path);
          Map<String, String> headers = new HashMap<>();
          // Allow only same-origin scripts and resources plus inline styles;
          // forbid framing, external connections, plugins and off-origin resources.
          headers.put("Content-Security-Policy", "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; font-src 'self'; connect-src 'self' blob:; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'");
          headers.put("X-Content-Type-Options", "nosniff");
          return new WebResourceResponse(mime(path), "UTF-8", 200, "OK", headers, stream);
        } catch (IOException ignored) { return deny(); }
      }
      // Returning false lets the WebView navigate within the local host. Every other URL is
      // blocked with a toast.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (isLocal(request.getUrl())) return false;
        toast("此测试 App 离线运行；网页版请在浏览器中打开"); return true;
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        if (upload != null) upload.onReceiveValue(null); upload = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE);
        String[] accepted = params.getAcceptTypes();
        if (accepted != null && Arrays.stream(accepted).anyMatch(t -> t.startsWith("image/"))) intent.setType("image/*");
        else { intent.setType("*/*"); intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/json","text/plain","application/octet-stream"}); }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivityForResult(intent, OPEN); }
        catch (ActivityNotFoundException exception) { upload.onReceiveValue(null); upload = null; toast("未找到系统文件选择器"); }
        return true;
      }
      // Returning true hands the JsResult to this dialog, which must confirm or cancel it. The
      // cancel listener covers dismissal by back press or outside tap.
      @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(MainActivity.this).setMessage(message)
          .setPositiveButton("好", (d, w) -> result.confirm()).setOnCancelListener(d -> result.cancel()).show();
        return true;
      }
      @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(MainActivity.this).setMessage(message)
          .setPositiveButton("确认", (d, w) -> result.confirm())
          .setNegativeButton("取消", (d, w) -> result.cancel())
          .setOnCancelListener(d -> result.cancel()).show();
        return true;
      }
    });
    // API 33 and above route back gestures here. Older versions use onBackPressed. Both leave the
    // decision to the page.
    if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, this::handleBack);
    web.loadUrl(HOME);
  }

  private static boolean isLocal(Uri uri) {
    return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) && uri.getPort() == -1 && uri.getUserInfo() == null;
  }
  private static WebResourceResponse deny() {
    return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
  }
  /**
   * The first matching suffix wins, and unknown suffixes are served as application/octet-stream.
   */
  private static String mime(String path) {
    if (path.endsWith(".html")) return "text/html"; if (path.endsWith(".js") || path.endsWith(".mjs")) return "application/javascript";
    if (path.endsWith(".css")) return "text/css"; if (path.endsWith(".svg")) return "image/svg+xml";
    if (path.endsWith(".woff2")) return "font/woff2"; if (path.endsWith(".ttf")) return "font/ttf";
    if (path.endsWith(".png")) return "image/png"; if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
    if (path.endsWith(".json")) return "application/json"; return "application/octet-stream";
  }

  @Override protected void onActivityResult(int code, int status, Intent data) {
    super.onActivityResult(code, status, data);
    // The trace and snapshot run for every result, before the request code is handled.
    trace(code == SAVE ? (status == RESULT_OK ? "save_picker_saved" : "save_picker_cancelled") : "file_picker_return");
    captureDeviceDiagnostic();
    if (code == OPEN) {
      // A null array tells the WebView the selection was cancelled.
      if (upload != null) { upload.onReceiveValue(status == RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null); upload = null; }
    } else if (code == SAVE) {
      // Fields are captured before any reset. If the temporary file is gone, or the fields are
      // null after recreation, the slot is cleared and an error is reported.
      String id = saveId; File source = pending;
      if (id == null || source == null || !source.isFile()) { saveId = null; pending = null; writing = false;
        result(id, "error", "导出已中断，请重新导出"); return; }
      // A cancelled picker deletes the temporary file that ExportFiles.prepare wrote.
      if (status != RESULT_OK || data == null || data.getData() == null) { saveId = null; pending.delete(); result(id, "cancelled", "已取消保存"); return; }
      Uri target = data.getData(); writing = true;
      new Thread(() -> {
        boolean ok = false;
        // Mode "wt" truncates the target, so a shorter export leaves no old trailing bytes. The
        // copy runs off the main thread in 64 KiB chunks.
        try (InputStream in = new FileInputStream(source); OutputStream out = getContentResolver().openOutputStream(target, "wt")) {
          if (out == null) throw new IOException(); byte[] buffer = new byte[65536]; int read;
          while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
          out.flush(); ok = true;
        } catch (Exception ignored) { ok = false; }
        boolean finalOk = ok;
        // The state is reset back on the main thread, and the temporary file is deleted whether or
        // not the copy succeeded.
        runOnUiThread(() -> { writing = false; saveId = null; source.delete();
          result(id, finalOk ? "saved" : "error", finalOk ? "文件已保存" : "写入失败，请检查空间后重试"); });
      }, "roomlab-export").start();
    }
  }

  private void result(String id, String status, String message) {
    // JSONObject.quote escapes each value as a JS string literal, and a null id is sent as "".
    if (web != null) web.evaluateJavascript("window.dispatchEvent(new CustomEvent('roomlab-file-result',{detail:{id:" + JSONObject.quote(id == null ? "" : id) + ",status:" + JSONObject.quote(status) + ",message:" + JSONObject.quote(message) + "}}))", null);
    toast(message);
  }
  private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
  /**
   * resumed is set before the page's resume event, so a "resume" diagnostic started from it passes
   * the resumed check.
   */
  @Override protected void onResume() { super.onResume(); resumed = true; trace("resume"); captureDeviceDiagnostic(); if (web != null) web.evaluateJavascript("window.dispatchEvent(new Event('roomlab-resume'))", null); }
  @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); trace(hasFocus ? "focus_gained" : "focus_lost"); if (hasFocus) captureDeviceDiagnostic(); }
  /**
   * resumed is cleared first so in-flight frame callbacks are dropped before the sample is
   * stopped.
   */
  @Override protected void onPause() { resumed = false; trace("pause"); stopNativeDiagnostic(); web.evaluateJavascript("window.dispatchEvent(new Event('roomlab-pause'))", null); super.onPause(); }
  @Override protected void onSaveInstanceState(Bundle out) {
    // Flag an unfinished export so the recreated activity can warn about it.
    out.putBoolean("exportPending", saveId != null || writing);
    super.onSaveInstanceState(out);
  }
  @Override public void onBackPressed() { handleBack(); }
  private void handleBack() { web.evaluateJavascript("window.dispatchEvent(new Event('roomlab-back'))", null); }
  @Override protected void onDestroy() {
    // The upload callback is answered here because the WebView waits on it. Setting web to null
    // turns later calls to result and captureDeviceDiagnostic into no-ops.
    resumed = false; stopNativeDiagnostic(); if (metricsThread != null) metricsThread.quitSafely(); if (upload != null) { upload.onReceiveValue(null); upload = null; }
    if (web != null) { web.removeJavascriptInterface("RoomLabNative"); web.destroy(); web = null; }
    super.onDestroy();
  }

  /**
   * Each method checks its arguments on the bridge thread and posts view or window work to the
   * main thread. Getters return volatile strings directly.
   */
  public final class FilesBridge {
    @JavascriptInterface public String systemInsets() { return edgeInsets; }
    /**
     * Only #RRGGBB is accepted, e.g. "#1A2B3C". "#FFF" or colour names return early, so parseColor
     * never sees a format it would reject.
     */
    @JavascriptInterface public void setSystemBarColors(String topHex, String bottomHex) {
      if (topHex == null || bottomHex == null
          || !topHex.matches("#[0-9a-fA-F]{6}") || !bottomHex.matches("#[0-9a-fA-F]{6}")) return;
      int top = Color.parseColor(topHex);
      int bottom = Color.parseColor(bottomHex);
      runOnUiThread(() -> {
        if (!isDestroyed() && systemBarSurface != null) systemBarSurface.setColors(top, bottom);
      });
    }
    @JavascriptInterface public void setRefreshPolicy(String policy) {
      // Only the two known policies are forwarded, and other strings are ignored.
      if (!"window120".equals(policy) && !"default".equals(policy)) return;
      runOnUiThread(() -> changeRefreshPolicy(policy));
    }
    @JavascriptInterface public void startDiagnostic(String stage) {
      if (!"startup".equals(stage) && !"manual".equals(stage) && !"resume".equals(stage)) return;
      runOnUiThread(() -> startNativeDiagnostic(stage));
    }
    @JavascriptInterface public void stopDiagnostic() { runOnUiThread(() -> stopNativeDiagnostic()); }
    @JavascriptInterface public String diagnosticReport() { return MainActivity.this.diagnosticReport(); }
    @JavascriptInterface public void copyDiagnostic(String report) {
      // Copies only text under 24,000 characters that starts with the fixed report heading.
      if (report == null || report.length() > 24_000 || !report.startsWith("量房 App 本地性能诊断")) return;
      runOnUiThread(() -> {
        try {
          ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
          if (clipboard == null) throw new IllegalStateException();
          clipboard.setPrimaryClip(ClipData.newPlainText("量房 App 本地性能诊断", report));
          toast("诊断已复制；仅包含版本与性能数据");
        } catch (RuntimeException ignored) { toast("无法复制，请展开诊断文字截图"); }
      });
    }
    @JavascriptInterface public void exit() { runOnUiThread(() -> finish()); }
    /**
     * Checks the arguments, claims the single file slot on the main thread and sanitizes the name.
     * A worker then deletes old share folders, writes the decoded file with ExportFiles.prepare,
     * and opens the system chooser with a content URI under the package's ".exports" authority,
     * with path id then name.
     */
    @JavascriptInterface public void share(String id, String name, String type, String base64) {
      if (id == null || !id.matches("[a-zA-Z0-9-]{1,80}") || name == null || name.length() > 180
          || base64 == null || base64.length() > 41_943_044
          || !("application/json".equals(type) || "application/dxf".equals(type))) {
        runOnUiThread(() -> result(id, "error", "分享参数无效或文件超过 30 MB")); return;
      }
      runOnUiThread(() -> {
        if (saveId != null || writing) { result(id, "error", "请先完成当前文件操作"); return; }
        saveId = id; writing = true;
        // Slashes, colons, wildcards, quotes, angle brackets, pipes and control characters become
        // '-', e.g. "a/b:c.dxf" becomes "a-b-c.dxf".
        String safe = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "-");
        File directory = new File(new File(getCacheDir(), "shared-exports"), id);
        File output = new File(directory, safe);
        new Thread(() -> {
          boolean ok = false;
          try {
            File parent = directory.getParentFile();
            File[] stale = parent == null ? null : parent.listFiles();
            // Folders older than 24 × 3,600,000 = 86,400,000 ms lose their direct files and are
            // then removed. A folder that holds subfolders stays.
            if (stale != null) for (File old : stale) if (old.isDirectory()
              && System.currentTimeMillis() - old.lastModified() > 24L * 3_600_000L) {
              File[] files = old.listFiles(); if (files != null) for (File file : files) if (file.isFile()) file.delete();
              old.delete();
            }
            // mkdirs returns false if the folder already exists, so a reused id fails with an
            // error. Empty, "." and ".." names are refused.
            if (safe.isEmpty() || safe.equals(".") || safe.equals("..") || !directory.mkdirs())
              throw new IOException();
            ExportFiles.prepare(base64, output, LIMIT); ok = true;
          } catch (Exception ignored) { }
          boolean prepared = ok;
          runOnUiThread(() -> {
            writing = false; saveId = null;
            // If the activity is gone, the files are removed without notifying the page.
            if (isFinishing() || isDestroyed() || web == null) { output.delete(); directory.delete(); return; }
            if (!prepared) {
              output.delete(); directory.delete();
              result(id, "error", "无法准备分享文件，请检查空间后重试"); return;
            }
            try {
              Uri uri = new Uri.Builder().scheme("content").authority(getPackageName() + ".exports")
                .appendPath(id).appendPath(safe).build();
              Intent send = new Intent(Intent.ACTION_SEND).setType(type);
              send.putExtra(Intent.EXTRA_STREAM, uri);
              send.setClipData(ClipData.newUri(getContentResolver(), safe, uri));
              send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              startActivity(Intent.createChooser(send, "分享文件"));
              // "shared" means the chooser was opened, not that any app received the file.
              result(id, "shared", "已打开系统分享");
            } catch (Exception exception) {
              output.delete(); directory.delete();
              result(id, "error", "无法打开分享，请使用保存到手机");
            }
          });
        }, "roomlab-share-prepare").start();
      });
    }
    /**
     * Writes the decoded data to export-<id>.bin in the cache and remembers it in pending for the
     * SAVE result. writing clears once the file is written, but saveId stays set until the picker
     * returns, so a second save is refused meanwhile.
     */
    @JavascriptInterface public void save(String id, String name, String type, String base64) {
      if (id == null || !id.matches("[a-zA-Z0-9-]{1,80}") || name == null || name.length() > 180
          || base64 == null || base64.length() > 41_943_044
          || !("application/json".equals(type) || "application/dxf".equals(type))) {
        runOnUiThread(() -> result(id, "error", "导出参数无效或文件超过 30 MB")); return;
      }
      runOnUiThread(() -> {
        if (saveId != null || writing) { result(id, "error", "请先完成当前文件保存"); return; }
        saveId = id; writing = true;
        File output = new File(getCacheDir(), "export-" + id + ".bin");
        pending = output;
        new Thread(() -> {
          boolean ok = false;
          try { ExportFiles.prepare(base64, output, LIMIT); ok = true; } catch (Exception ignored) { }
          final boolean prepared = ok;
          runOnUiThread(() -> {
            writing = false;
            if (isFinishing() || isDestroyed() || web == null) { output.delete(); saveId = null; pending = null; return; }
            if (!prepared) { output.delete(); saveId = null; pending = null;
              result(id, "error", "无法准备导出文件，请检查空间后重试"); return; }
            try {
              Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE);
              // The suggested title strips the same punctuation as share, but only CR and LF among
              // control characters.
              intent.setType(type); intent.putExtra(Intent.EXTRA_TITLE, name.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "-"));
              trace("save_picker_open"); startActivityForResult(intent, SAVE);
            } catch (Exception exception) { saveId = null; pending = null; output.delete();
              result(id, "error", "无法打开文件保存，请重试"); }
          });
        }, "roomlab-export-prepare").start();
      });
    }
  }
  /**
   * Paints the whole background in the top colour and a strip in the bottom colour as tall as the
   * bottom padding. That padding is the keyboard height on API 30 and above, or the bottom system
   * inset below it.
   */
  private final class SystemBarSurface extends FrameLayout {
    private int topColor = Color.WHITE;
    private int bottomColor = Color.rgb(232, 233, 236);
    private final Paint paint = new Paint();
    SystemBarSurface() {
      super(MainActivity.this);
      setWillNotDraw(false);
    }
    void setColors(int top, int bottom) {
      // Redraws only when a colour actually changes.
      if (topColor != top || bottomColor != bottom) {
        topColor = top;
        bottomColor = bottom;
        invalidate();
      }
      // Before API 30 the framework bar colours follow the drawn surface.
      if (Build.VERSION.SDK_INT < 30) {
        MainActivity.this.getWindow().setStatusBarColor(top);
        MainActivity.this.getWindow().setNavigationBarColor(bottom);
      }
    }
    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      canvas.drawColor(topColor);
      paint.setColor(bottomColor);
      // For example, height 2400 with padding 900 fills rows 1500 to 2400. With zero padding
      // nothing is drawn.
      canvas.drawRect(0, getHeight() - getPaddingBottom(), getWidth(), getHeight(), paint);
    }
  }
}
