/*
 * Drives MainActivity under Robolectric and checks each job it does for the hosted page. The jobs
 * covered are serving local files, staying offline, file choosing, dialogs, insets and bar colors,
 * refresh-rate requests, frame diagnostics, copying, saving, sharing and lifecycle events. Page
 * calls go straight to the JavaScript interface named RoomLabNative, and the last evaluated script
 * shows what the activity sent back. Save and share finish on worker threads, so those tests poll
 * the main looper until the awaited script appears.
 */
package com.lanvenor.roomlab.test;

import static com.lanvenor.roomlab.test.RoomLabLauncher.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.FrameMetrics;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.FrameMetricsBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

/** One test a job of the app, through MainActivity as Robolectric builds it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * This is the first URL the activity loads, and the page address used by the serving, navigation
   * and dialog checks.
   */
  private static final String HOME = "https://appassets.androidplatform.net/index.html";
  /**
   * The non-ASCII room name makes the save and share round trips check that the bytes survive
   * decoding unchanged.
   */
  private static final String CONTENT = "{\"name\":\"客厅\",\"notes\":\"north wall\"}";
  /**
   * The export in the form the page passes it to save and share.
   */
  private static final String BASE64 = Base64.getEncoder().encodeToString(CONTENT.getBytes(StandardCharsets.UTF_8));
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private ViewGroup surface;
  private WebView web;
  private MainActivity.FilesBridge bridge;

  @Before public void start() {
    // setup() takes the activity through create, start and resume, so the first page load has
    // already been requested.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // The layout nests the bar surface inside the content view and the WebView inside the surface
    // as its first child. These casts fail if that nesting changes.
    surface = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    web = (WebView) surface.getChildAt(0);
    // Gets the object the page calls, by its JavaScript name.
    bridge = (MainActivity.FilesBridge) shadowOf(web).getJavascriptInterface("RoomLabNative");
  }

  /**
   * The activity's replies to the page arrive as evaluated scripts; this returns the most recent
   * one.
   */
  private String lastScript() { return shadowOf(web).getLastEvaluatedJavascript(); }

  /** Runs the main looper until the app's worker threads have posted what is awaited. */
  private static void await(BooleanSupplier done) throws InterruptedException {
    // Polls at most 500 rounds of 10 ms, about five seconds. Each round idles the main looper so
    // that runnables posted by workers run before the next check.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
    // The condition is checked once more so a timeout fails with a message.
    assertTrue("timed out", done.getAsBoolean());
  }

  private void awaitFileResult(String status) throws InterruptedException {
    // Both the event name and the exact quoted status must appear in the same latest script.
    await(() -> lastScript().contains("roomlab-file-result") && lastScript().contains("status:\"" + status + "\""));
  }

  private void awaitPicker() throws InterruptedException {
    // A picker is pending once an activity has been started for result. Peeking leaves it queued
    // for the test to take.
    await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
  }

  /**
   * Returns the frame-sample part of the diagnostic report, read fresh on each call.
   */
  private JSONObject frames() throws Exception { return new JSONObject(bridge.diagnosticReport()).getJSONObject("nativeWindowFrames"); }

  @Test public void startShowsHomePageWithBridge() {
    assertEquals("SystemBarSurface", surface.getClass().getSimpleName());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    // File access is off; pages come through the request interceptor checked below.
    assertFalse(web.getSettings().getAllowFileAccess());
    assertNotNull(bridge);
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
  }

  @Test public void servesLocalPageFilesAndFontAndRefusesTheRest() throws Exception {
    WebViewClient client = shadowOf(web).getWebViewClient();
    // The bare root and the index path both answer with the page.
    for (String url : new String[]{"https://appassets.androidplatform.net/", HOME}) {
      WebResourceResponse page = client.shouldInterceptRequest(web, request("GET", url));
      assertEquals(200, page.getStatusCode());
      assertEquals("text/html", page.getMimeType());
      assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
      assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
    }
    assertEquals("application/javascript", client.shouldInterceptRequest(web, request("GET", "https://appassets.androidplatform.net/app.js")).getMimeType());
    WebResourceResponse font = client.shouldInterceptRequest(web, request("GET", "https://appassets.androidplatform.net/fonts/noto-sans-sc-variable.woff2"));
    assertEquals(200, font.getStatusCode());
    assertEquals("font/woff2", font.getMimeType());
    // The first four bytes are the WOFF2 signature, so real font data was returned.
    assertEquals("wOF2", new String(font.getData().readNBytes(4), StandardCharsets.US_ASCII));
    // Each of these is answered with a 403 response rather than null: another host, an explicit
    // port, user info, plain http, dot-dot, an encoded backslash, an encoded NUL, and a missing
    // file.
    for (String url : new String[]{"https://example.com/index.html", "https://appassets.androidplatform.net:8443/index.html",
        "https://user@appassets.androidplatform.net/index.html", "http://appassets.androidplatform.net/index.html",
        "https://appassets.androidplatform.net/../web/index.html", "https://appassets.androidplatform.net/a%5Cindex.html",
        "https://appassets.androidplatform.net/index.html%00", "https://appassets.androidplatform.net/missing.html"}) {
      assertEquals(url, 403, client.shouldInterceptRequest(web, request("GET", url)).getStatusCode());
    }
    // The method is checked too: POST is refused even for the home page.
    assertEquals(403, client.shouldInterceptRequest(web, request("POST", HOME)).getStatusCode());
  }

  @Test public void staysOffline() {
    WebViewClient client = shadowOf(web).getWebViewClient();
    // false lets the WebView load its own host. true stops the load, and a toast explains why.
    assertFalse(client.shouldOverrideUrlLoading(web, request("GET", HOME)));
    assertTrue(client.shouldOverrideUrlLoading(web, request("GET", "https://example.com/")));
    assertEquals("此测试 App 离线运行；网页版请在浏览器中打开", ShadowToast.getTextOfLatestToast());
  }

  private static WebChromeClient.FileChooserParams accepting(String... types) {
    // Only the accept types vary in this stub; the other members return fixed values.
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return types; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  @Test public void fileChooserPicksImagesOrDocumentsAndAnswersThePage() {
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    // first and third start as empty arrays, so a later null shows the app answered them. second
    // starts as null, so a value shows it was filled.
    AtomicReference<Uri[]> first = new AtomicReference<>(new Uri[0]), second = new AtomicReference<>(), third = new AtomicReference<>(new Uri[0]);
    chrome.onShowFileChooser(web, first::set, accepting("image/*"));
    Intent images = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, images.getAction());
    assertEquals("image/*", images.getType());
    chrome.onShowFileChooser(web, second::set, accepting(".json"));
    // Opening a second chooser answers the pending first one with null.
    assertNull(first.get());
    Intent documents = shadowOf(activity).getNextStartedActivityForResult().intent;
    // An extension filter opens documents of any type, narrowed by this list of MIME types.
    assertEquals("*/*", documents.getType());
    assertArrayEquals(new String[]{"application/json", "text/plain", "application/octet-stream"},
      documents.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    Uri picked = Uri.parse("content://documents/room.json");
    shadowOf(activity).receiveResult(documents, Activity.RESULT_OK, new Intent().setData(picked));
    assertArrayEquals(new Uri[]{picked}, second.get());
    chrome.onShowFileChooser(web, third::set, accepting("image/*"));
    // A cancelled pick also answers with null.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull(third.get());
  }

  @Test public void alertAndConfirmAnswerThePage() {
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    // The receiver does nothing; the outcome is read from the JsResult afterwards.
    JsResult alert = new JsResult(result -> { });
    assertTrue(chrome.onJsAlert(web, HOME, "已保存", alert));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("已保存", shadowOf(dialog).getMessage());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling runs what the click posted before the result is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(alert.getResult());
    JsResult confirm = new JsResult(result -> { });
    assertTrue(chrome.onJsConfirm(web, HOME, "退出？", confirm));
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(confirm).wasCancelled());
  }

  /**
   * At xxhdpi one CSS pixel is three device pixels. A 96 px status bar therefore reaches the page
   * as 32.0, and a 48 px navigation bar as 16.0.
   */
  @Test @Config(qualifiers = "xxhdpi")
  public void insetsPadTheSurfaceAndReachThePageInCssPixels() {
    WindowInsets bars = new WindowInsets.Builder()
      .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 96, 0, 0))
      .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build();
    surface.dispatchApplyWindowInsets(bars);
    // The navigation bar does not pad the surface; the page receives it as its bottom inset
    // instead.
    assertEquals(0, surface.getPaddingBottom());
    assertEquals("{\"enabled\":true,\"top\":32.0,\"bottom\":16.0}", bridge.systemInsets());
    assertTrue(lastScript().contains("'roomlab-insets',{detail:" + bridge.systemInsets()));
    WindowInsets keyboard = new WindowInsets.Builder(bars)
      .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 600)).setVisible(WindowInsets.Type.ime(), true).build();
    surface.dispatchApplyWindowInsets(keyboard);
    // With a visible 600 px keyboard, the surface pads itself by 600 and the page's bottom inset
    // drops to 0.0.
    assertEquals(600, surface.getPaddingBottom());
    String lifted = "{\"enabled\":true,\"top\":32.0,\"bottom\":0.0}";
    assertEquals(lifted, bridge.systemInsets());
    // A finished page load sends the latest insets again, so a reloaded page still gets the
    // keyboard values.
    shadowOf(web).getWebViewClient().onPageFinished(web, HOME);
    assertTrue(lastScript().contains("'roomlab-insets',{detail:" + lifted));
  }

  /**
   * Native graphics mode makes draw paint real pixels that can be read back.
   */
  @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void systemBarColorsAreDrawnAndOtherFormsIgnored() {
    // 40 px of bottom padding gives the navigation bar color a band to paint in.
    surface.setPadding(0, 0, 0, 40);
    bridge.setSystemBarColors("#123456", "#ABCDEF");
    // A color name and a five-digit hex are ignored, so the first pair stays in force.
    bridge.setSystemBarColors("red", "#000000");
    bridge.setSystemBarColors("#FFFFFF", "#12345");
    Bitmap drawn = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
    surface.draw(new Canvas(drawn));
    // The pixel five rows from the top carries the first color. The pixel five rows above the
    // bottom, inside the padding, carries the second.
    assertEquals(Color.rgb(0x12, 0x34, 0x56), drawn.getPixel(5, 5));
    assertEquals(Color.rgb(0xAB, 0xCD, 0xEF), drawn.getPixel(5, surface.getHeight() - 5));
  }

  private void supportModes(float... rates) {
    Display.Mode active = web.getDisplay().getMode();
    Display.Mode[] modes = new Display.Mode[rates.length];
    // The modes share the active mode's size and take ids counting up from its id, one per rate.
    for (int i = 0; i < rates.length; i++) modes[i] = new Display.Mode(active.getModeId() + i, active.getPhysicalWidth(), active.getPhysicalHeight(), rates[i]);
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
  }

  @Test public void refreshPolicySetsAndClearsTheWindowRate() {
    supportModes(60f, 120f);
    bridge.setRefreshPolicy("window120");
    // With a 120 Hz mode available, window120 sets the window's preferred rate and tells the page
    // ok:true.
    assertEquals(120f, activity.getWindow().getAttributes().preferredRefreshRate, 0f);
    assertTrue(lastScript().contains("'roomlab-refresh-policy-result',{detail:{ok:true}}"));
    bridge.setRefreshPolicy("default");
    // default clears the preference back to 0.
    assertEquals(0f, activity.getWindow().getAttributes().preferredRefreshRate, 0f);
    String before = lastScript();
    bridge.setRefreshPolicy("fast");
    // assertSame on the script string shows that an unknown policy evaluated nothing new.
    assertSame(before, lastScript());
  }

  @Test public void refreshPolicyIsRefusedWithoutA120HzModeOrWhenAModeIsPinned() {
    supportModes(60f);
    bridge.setRefreshPolicy("window120");
    // With only 60 Hz available, the request fails with ok:false and a toast.
    assertTrue(lastScript().contains("{ok:false}"));
    assertEquals("当前显示模式不支持此窗口刷新率请求，保持原偏好", ShadowToast.getTextOfLatestToast());
    supportModes(60f, 120f);
    WindowManager.LayoutParams pinned = activity.getWindow().getAttributes();
    // With a mode id pinned by hand, the request is also refused and the rate stays 0.
    pinned.preferredDisplayModeId = web.getDisplay().getSupportedModes()[1].getModeId();
    activity.getWindow().setAttributes(pinned);
    bridge.setRefreshPolicy("window120");
    assertTrue(lastScript().contains("{ok:false}"));
    assertEquals(0f, activity.getWindow().getAttributes().preferredRefreshRate, 0f);
  }

  private void frame(long totalNs, long drawNs, int dropped) throws Exception {
    // The total, in nanoseconds, is split into a draw part and a command-issue part that add back
    // up to it.
    shadowOf(activity.getWindow()).reportOnFrameMetricsAvailable(new FrameMetricsBuilder()
      .setMetric(FrameMetrics.DRAW_DURATION, drawNs).setMetric(FrameMetrics.COMMAND_ISSUE_DURATION, totalNs - drawNs).build(), dropped);
  }

  @Test public void diagnosticSamplesFramesIntoTheReport() throws Exception {
    bridge.startDiagnostic("manual");
    // Worked numbers: totals of 20 and 10 ms give an average of 15 and a worst of 20. Draw parts
    // of 6 and 2 ms average 4. Dropped counts of 1 and 2 sum to 3. 2 frames in 500 ms give 4 fps.
    frame(20_000_000L, 6_000_000L, 1);
    frame(10_000_000L, 2_000_000L, 2);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    JSONObject report = new JSONObject(bridge.diagnosticReport());
    JSONObject frames = report.getJSONObject("nativeWindowFrames");
    assertTrue(frames.getBoolean("running"));
    assertEquals(2, frames.getInt("frames"));
    assertEquals(500, frames.getLong("durationMs"));
    assertEquals(4.0, frames.getDouble("fps"), 1e-9);
    assertEquals(15.0, frames.getDouble("avgTotalMs"), 1e-9);
    assertEquals(20.0, frames.getDouble("worstTotalMs"), 1e-9);
    assertEquals(4.0, frames.getDouble("avgDrawMs"), 1e-9);
    assertEquals(3, frames.getInt("dropped"));
    // The device part of the report names the SDK level this run uses, here 35.
    assertEquals(35, report.getJSONObject("device").getInt("sdk"));
    // The stage name reaches the lifecycle log as sample:manual.
    assertTrue(report.getJSONArray("lifecycle").toString().contains("sample:manual"));
    bridge.stopDiagnostic();
    // A frame after stop is not counted, so frames stays 2.
    frame(30_000_000L, 1_000_000L, 0);
    assertFalse(frames().getBoolean("running"));
    assertEquals(2, frames().getInt("frames"));
  }

  @Test public void diagnosticEndsByItselfAfterTenSecondsAndIgnoresUnknownStages() throws Exception {
    // An unknown stage starts no sample.
    bridge.startDiagnostic("warmup");
    assertFalse(frames().getBoolean("running"));
    bridge.startDiagnostic("startup");
    // The sample ends itself at exactly 10,000 ms. It is still running 1 ms before that, and
    // afterwards it has stopped with that duration.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9_999));
    assertTrue(frames().getBoolean("running"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertFalse(frames().getBoolean("running"));
    assertEquals(10_000, frames().getLong("durationMs"));
  }

  @Test public void copyDiagnosticTakesOnlyHeadedReportsWithinTheLimit() {
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // Only text that opens with this header line is copied.
    String report = "量房 App 本地性能诊断\n" + bridge.diagnosticReport();
    bridge.copyDiagnostic(report);
    assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals("诊断已复制；仅包含版本与性能数据", ShadowToast.getTextOfLatestToast());
    // Neither a report without the header nor a headed text with 24,000 extra characters replaces
    // the clipboard.
    bridge.copyDiagnostic(bridge.diagnosticReport());
    bridge.copyDiagnostic("量房 App 本地性能诊断\n" + "x".repeat(24_000));
    assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test public void saveWritesTheDecodedExportToThePickedFile() throws Exception {
    bridge.save("a1", "room.json", "application/json", BASE64);
    awaitPicker();
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertEquals("application/json", picker.getType());
    assertEquals("room.json", picker.getStringExtra(Intent.EXTRA_TITLE));
    // A second save while the picker is open is refused with an error result.
    bridge.save("a2", "other.json", "application/json", BASE64);
    awaitFileResult("error");
    File target = new File(activity.getFilesDir(), "room.json");
    // The pick is answered with a file URI in app storage so the written bytes can be read back.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
    awaitFileResult("saved");
    assertEquals(CONTENT, new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    // The temporary cache copy for export a1 is gone once saving ends.
    assertFalse(new File(activity.getCacheDir(), "export-a1.bin").exists());
    bridge.save("a3", "room.json", "application/json", BASE64);
    awaitPicker();
    // Cancelling the picker yields the cancelled status.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    awaitFileResult("cancelled");
  }

  @Test public void saveRefusesInvalidArguments() throws Exception {
    // Each of these ends in an error without opening a picker: an id with a slash, a name and type
    // that save does not accept, and text that is not Base64.
    bridge.save("a/1", "room.json", "application/json", BASE64);
    awaitFileResult("error");
    bridge.save("a1", "room.txt", "text/plain", BASE64);
    awaitFileResult("error");
    bridge.save("a1", "room.json", "application/json", "not base64!");
    awaitFileResult("error");
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test public void shareHandsTheExportToAnotherAppThroughTheProvider() throws Exception {
    // This export folder was last modified 25 hours ago, and the new share must remove it.
    File stale = new File(activity.getCacheDir(), "shared-exports/old");
    assertTrue(stale.mkdirs());
    Files.write(new File(stale, "old.json").toPath(), new byte[]{1});
    assertTrue(stale.setLastModified(System.currentTimeMillis() - 25 * 3_600_000L));
    bridge.share("s1", "room.dxf", "application/dxf", BASE64);
    awaitFileResult("shared");
    // The share arrives as a chooser wrapping the send intent.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    // The content URI mirrors the cache path: the authority, then the share id, then the file
    // name.
    assertEquals("content://com.lanvenor.roomlab.test.exports/s1/room.dxf", uri.toString());
    assertEquals(uri, send.getClipData().getItemAt(0).getUri());
    // The URI appears both as the stream extra and in the clip data, and read access is granted by
    // flag.
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Reading through the resolver must return the decoded export.
    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
      assertEquals(CONTENT, new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      // _display_name and _size are the OpenableColumns column names.
      assertEquals("room.dxf", cursor.getString(cursor.getColumnIndexOrThrow("_display_name")));
      assertEquals(CONTENT.getBytes(StandardCharsets.UTF_8).length, cursor.getLong(cursor.getColumnIndexOrThrow("_size")));
    }
    assertEquals("application/dxf", activity.getContentResolver().getType(uri));
    assertFalse(stale.exists());
  }

  @Test public void shareWaitsForAnOpenFileOperation() throws Exception {
    bridge.save("a1", "room.json", "application/json", BASE64);
    awaitPicker();
    // Share is refused while the save picker is still open.
    bridge.share("s1", "room.json", "application/json", BASE64);
    awaitFileResult("error");
    assertEquals("请先完成当前文件操作", ShadowToast.getTextOfLatestToast());
  }

  @Test public void backReachesThePageAndExitFinishes() {
    activity.onBackPressed();
    // Back is forwarded to the page as an event; leaving goes through the bridge's exit.
    assertEquals("window.dispatchEvent(new Event('roomlab-back'))", lastScript());
    bridge.exit();
    assertTrue(activity.isFinishing());
  }

  @Test public void pauseStopsTheSampleAndResumeTellsThePage() throws Exception {
    bridge.startDiagnostic("manual");
    // Pausing tells the page and also stops a running frame sample.
    controller.pause();
    assertEquals("window.dispatchEvent(new Event('roomlab-pause'))", lastScript());
    assertFalse(frames().getBoolean("running"));
    controller.resume();
    assertEquals("window.dispatchEvent(new Event('roomlab-resume'))", lastScript());
  }

  @Test public void recreationDuringAnExportWarns() throws Exception {
    bridge.save("a1", "room.json", "application/json", BASE64);
    awaitPicker();
    // Recreating while a save picker is open warns that the export was interrupted.
    controller.recreate();
    assertEquals("上次导出被中断，请检查目标文件后重新导出", ShadowToast.getTextOfLatestToast());
  }
}
