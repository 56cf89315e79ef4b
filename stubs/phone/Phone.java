/*
 * Runs service starts, the bridge thread and pending uploads to completion in settle before each
 * line returns, where a phone would run them on its own schedule.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.*;
import android.net.Uri;
import android.os.*;
import android.webkit.*;
import android.widget.TextView;

import com.galrinix.app.GpsTrackingService;
import com.galrinix.app.MainActivity;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.nio.file.*;
import java.security.Security;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import tracker.TrackerServer;

/**
 * Stand-in for the Android phone and the page's JavaScript, which these machines lack; Robolectric hosts the app.
 * It gives the device facts that Robolectric lacks (a WebView package, the AndroidKeyStore, today's date), starts
 * MainActivity as Android does, starts and ends GpsTrackingService when the app or its notification asks, and does
 * script lines (see README) as the page, the user, the GPS chip, the clock and the tracker server would.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
  public final Application app = RuntimeEnvironment.getApplication();
  public MainActivity activity;
  public WebView web;
  public ServiceController<GpsTrackingService> service;
  private int calls;
  private String lastReply;
  private ShadowActivity.PermissionsRequest answered;
  private Dialog dialog;

  /** mvn -q test -Dtest=Phone -Dscript=FILE */
  @Test public void script() throws Exception {
    start();
    for (String line : Files.readAllLines(Path.of(System.getProperty("script")))) if (!line.isBlank()) System.out.println("> " + line + "\n" + run(line));
  }

  public Phone start() throws Exception {
    PackageInfo webView = new PackageInfo(); webView.packageName = "com.google.android.webview"; webView.versionName = "131.0.6778.39";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Security.removeProvider("AndroidKeyStore"); Security.addProvider(new AndroidKeyStore());
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    TrackerServer.start(); TrackerServer.approvals.clear(); TrackerServer.ended.clear(); TrackerServer.points.clear();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = activity.getBridge().getWebView(); settle();
    return this;
  }

  /** Does one script line and returns what came back. */
  public String run(String line) throws Exception {
    String[] w = line.trim().split("\\s+");
    LocationManager gps = app.getSystemService(LocationManager.class);
    switch (w[0]) {
      case "allow": case "deny": return answer(w[0].equals("allow"));
      case "fix": Location fix = new Location(LocationManager.GPS_PROVIDER); fix.setLatitude(Double.parseDouble(w[1])); fix.setLongitude(Double.parseDouble(w[2])); fix.setAccuracy(5);
        // The fix's time comes from the uptime clock and its accuracy is fixed at 5 metres,
        // whereas a real GPS fix carries UTC wall time and a measured accuracy.
        fix.setTime(SystemClock.uptimeMillis()); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos()); shadowOf(gps).simulateLocation(fix); settle(); return line;
      // Time moves in whole one-second steps with a settle after each, so timers are only seen to
      // fire at second boundaries.
      case "wait": for (int s = 0; s < Integer.parseInt(w[1]); s++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); settle(); } return notice();
      case "gps": shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, w[1].equals("on")); settle(); return notice();
      case "approve": TrackerServer.ended.remove(w[1]); TrackerServer.approvals.put(w[1], Integer.parseInt(w[2])); return "approved";
      case "end": TrackerServer.ended.add(w[1]); return "ended";
      case "points": return "points " + TrackerServer.points.values();
      case "stop": Notification n = notification(); if (n == null) return notice();
        n.actions[0].actionIntent.send(); settle(); return "tapped " + n.actions[0].title + " · " + notice();
      case "back": activity.getOnBackPressedDispatcher().onBackPressed(); shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(w[1]); settle();
        return activity.isFinishing() ? "finished" : shadowOf(activity).isTaskMovedToBack() ? "moved to the background" : "stayed";
      case "offline": return offline(w.length == 1);
      case "retry": case "close": case "cancel": if (dialog == null || !dialog.isShowing()) return "no dialog";
        if (w[0].equals("cancel")) dialog.cancel(); else ((AlertDialog) dialog).getButton(w[0].equals("retry") ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE).performClick();
        settle(); return "loaded " + shadowOf(web).getLastLoadedUrl() + " · finishing " + activity.isFinishing();
      case "locale": Locale.setDefault(Locale.forLanguageTag(w[1])); return line;
      default: JSONObject call = new JSONObject(line); if (!call.has("callbackId")) call.put("callbackId", String.valueOf(++calls));
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(call.toString()); settle(); return reply();
    }
  }

  /** The user's answer to the app's last permission request. */
  private String answer(boolean allow) throws Exception {
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    if (asked == null || asked == answered) return "no permission asked";
    answered = asked; int[] results = new int[asked.requestedPermissions.length];
    Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (allow) shadowOf(app).grantPermissions(asked.requestedPermissions); else shadowOf(app).denyPermissions(asked.requestedPermissions);
    // Every permission in one request gets the same answer, whereas a real user can grant some and
    // deny others.
    Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, result); settle();
    return (allow ? "allowed " : "denied ") + String.join(", ", asked.requestedPermissions) + "\n" + reply();
  }

  /** The page's load fails, as the WebView tells its client. */
  private String offline(boolean mainFrame) throws Exception {
    Dialog before = ShadowDialog.getLatestDialog();
    // Every error reports the login URL and a host-lookup failure, whatever page or cause the
    // WebView would report.
    shadowOf(web).getWebViewClient().onReceivedError(web, new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse("https://tracker.example/login"); } public boolean isForMainFrame() { return mainFrame; } public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; } public String getMethod() { return "GET"; } public Map<String, String> getRequestHeaders() { return Map.of(); } },
      new WebResourceError() { public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; } public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; } });
    settle(); Dialog shown = ShadowDialog.getLatestDialog();
    if (shown == before || !shown.isShowing()) return "no dialog";
    AlertDialog alert = (AlertDialog) (dialog = shown);
    return "dialog " + ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText() + " | " + ((TextView) alert.findViewById(android.R.id.message)).getText()
        + " | " + alert.getButton(Dialog.BUTTON_POSITIVE).getText() + " | " + alert.getButton(Dialog.BUTTON_NEGATIVE).getText();
  }

  /** The reply that the bridge handed to the page since the last one. */
  private String reply() {
    String js = shadowOf(web).getLastEvaluatedJavascript();
    if (js == null || js.equals(lastReply) || !js.startsWith("window.Capacitor.fromNative(")) return "no reply";
    lastReply = js; return "reply " + js.substring(28, js.length() - 1);
  }

  private Notification notification() { return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3001); }

  /** The tracking notification's text, as the phone shows it. */
  public String notice() {
    Notification n = notification();
    return n == null ? "no notification" : "notification " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
  }

  /** Runs the bridge's thread, the main thread and the uploads, and starts or ends the service as Android does. */
  private void settle() throws Exception {
    for (int round = 0; round < 3; round++) {
      CountDownLatch bridge = new CountDownLatch(1); activity.getBridge().execute(bridge::countDown); bridge.await(10, TimeUnit.SECONDS);
      shadowOf(Looper.getMainLooper()).idle();
      while (shadowOf(app).getNextStoppedService() != null) end();
      for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
        service = (service == null ? Robolectric.buildService(GpsTrackingService.class, i).create() : service.withIntent(i)).startCommand(0, 1);
      if (service != null && shadowOf(service.get()).isStoppedBySelf()) end();
      if (service == null) continue;
      Field uploads = GpsTrackingService.class.getDeclaredField("network"); uploads.setAccessible(true);
      try { ((ExecutorService) uploads.get(service.get())).submit(() -> {}).get(20, TimeUnit.SECONDS); } catch (RejectedExecutionException e) {}
    }
  }

  private void end() { if (service != null) service.destroy(); service = null; }
}
