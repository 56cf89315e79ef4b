/*
 * Runs the app's jobs under Robolectric through a Phone that turns script lines into page calls,
 * user answers, GPS fixes and clock steps, and compares the text each line returns. A fresh Phone
 * is made before every test. Its start clears the static TrackerServer maps, so each test sets
 * server behaviour with approve and end lines before tracking starts. After every test any running
 * GpsTrackingService is destroyed, so its location listener and wake lock do not reach the next
 * test. Plugin calls are built as the bridge JSON the page posts.
 */
package com.galrinix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.webkit.CookieManager;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import phone.Phone;
import tracker.TrackerServer;

/** The jobs, driven through the phone host as the page, the user, the GPS chip and the clock drive them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * TOKEN has 64 characters and is accepted where "abc" is refused; STATUS and PREPARE are fixed
   * bridge calls that several tests reuse.
   */
  static final String TOKEN = "ab".repeat(32), FAR = "4102444800000", STATUS = call("GpsTracking", "status", "{}"), PREPARE = call("GpsTracking", "prepare", "{}");
  Phone phone;

  @Before public void start() throws Exception { phone = new Phone().start(); }
  /**
   * phone.service is null once the service has ended, so only a running one is destroyed here.
   */
  @After public void end() { if (phone.service != null) phone.service.destroy(); }

  /**
   * Each line's result gets a newline after it, so expected strings end in \n even for one line.
   */
  String run(String... lines) throws Exception { String out = ""; for (String line : lines) out += phone.run(line) + "\n"; return out; }
  static String call(String plugin, String method, String options) { return "{\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}"; }
  static String start(String token, int interval, String expiresAt) { return call("GpsTracking", "start", "{\"token\":\"" + token + "\",\"intervalSeconds\":" + interval + ",\"expiresAt\":" + expiresAt + "}"); }
  /**
   * Both location permissions are granted first, because start without them only answers with the
   * precise-location error; the interval is always 30 seconds.
   */
  void tracking(String token, String expiresAt) throws Exception { shadowOf(phone.app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"); run(start(token, 30, expiresAt)); }
  /**
   * Phone answers a bridge call as "reply " followed by the JSON, so substring(6) leaves the JSON
   * whose data object holds the field.
   */
  String data(String call, String field) throws Exception { return new JSONObject(run(call).substring(6)).getJSONObject("data").getString(field); }
  /**
   * publicKey comes back as Base64 of an X.509 SubjectPublicKeyInfo, which X509EncodedKeySpec
   * turns into the RSA key.
   */
  RSAPublicKey key() throws Exception { return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(data(call("MobileClock", "publicKey", "{}"), "publicKey")))); }

  @Test public void startsTheShell() throws Exception {
    assertEquals("https://tracker.example/login", shadowOf(phone.web).getLastLoadedUrl());
    assertTrue(CookieManager.getInstance().acceptCookie());
    assertFalse(phone.web.getSettings().getAllowFileAccess() || phone.web.getSettings().getAllowContentAccess());
    // Before any start the service reports itself inactive.
    assertTrue(run(STATUS).contains("\"success\":true,\"data\":{\"active\":false,\"saved\":"));
  }

  @Test public void backStaysOnlyWhenThePageHandlesIt() throws Exception {
    // "back true" lets the page say it handled back, so the app stays; "back false" moves the task
    // to the background instead of finishing it.
    assertEquals("stayed\nmoved to the background\n", run("back true", "back false"));
    assertFalse(phone.activity.isFinishing());
  }

  @Test public void connectionErrorOpensOneDialog() throws Exception {
    String english = "dialog Farm the clock | This first beta needs an internet connection. Reconnect and try again. | Retry | Close\n";
    // A subframe error shows nothing, the first main-frame error shows the dialog, and a second
    // error while it is showing opens no other.
    assertEquals("no dialog\n" + english + "no dialog\n", run("offline sub", "offline", "offline"));
    // Cancelling dismisses the dialog without finishing, and a later error shows it again.
    assertTrue(run("cancel", "offline").endsWith("finishing false\n" + english));
    phone.web.loadUrl("https://tracker.example/elsewhere");
    // Retry loads the login page even when the view has moved elsewhere.
    assertEquals("loaded https://tracker.example/login · finishing false\n", run("retry"));
    // substring(10) drops the "locale es\n" echo; the dialog texts follow the default locale, and
    // Close finishes the activity.
    assertEquals("dialog Farm the clock | Esta primera beta necesita conexión a internet. Vuelve a conectarte e inténtalo de nuevo. | Reintentar | Cerrar\nloaded https://tracker.example/login · finishing true\n", run("locale es", "offline", "close").substring(10));
  }

  @Test public void publicKeyIsOneRsaKey() throws Exception {
    RSAPublicKey key = key();
    assertEquals(2048, key.getModulus().bitLength());
    // Two requests give equal keys, so the same key pair is reused rather than made again.
    assertEquals(key, key());
  }

  @Test public void signsWithThePhoneKey() throws Exception {
    Signature rsa = Signature.getInstance("SHA256withRSA"); rsa.initVerify(key()); rsa.update("clock in 42".getBytes("UTF-8"));
    assertTrue(rsa.verify(Base64.getDecoder().decode(data(call("MobileClock", "sign", "{\"message\":\"clock in 42\"}"), "signature"))));
    // Two refusals split the output into three pieces: a call with no message and one with 3001
    // characters are both rejected.
    assertEquals(3, run(call("MobileClock", "sign", "{}"), call("MobileClock", "sign", "{\"message\":\"" + "x".repeat(3001) + "\"}")).split("\"Invalid clock approval\"").length);
  }

  @Test public void prepareNeedsLocationOnly() throws Exception {
    // Location is asked first, then notifications, and the page gets its success reply only after
    // both answers.
    assertTrue(run(PREPARE, "allow", "allow").matches("no reply\nallowed android.permission.ACCESS_FINE_LOCATION, android.permission.ACCESS_COARSE_LOCATION\nno reply\nallowed android.permission.POST_NOTIFICATIONS\nreply .*\"success\":true}\n"));
    shadowOf(phone.app).denyPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.POST_NOTIFICATIONS");
    assertTrue(run(PREPARE, "deny").contains("\"message\":\"Allow precise location to start GPS tracking\""));
    // Denying notifications still gives success once location is allowed.
    assertTrue(run(PREPARE, "allow", "deny").endsWith("\"success\":true}\n"));
  }

  @Test public void startRunsTheForegroundService() throws Exception {
    // Three refusals split into four pieces: the short token and the intervals 29 and 1801 are
    // rejected, while 30 is accepted below.
    assertEquals(4, run(start("abc", 30, FAR), start(TOKEN, 29, FAR), start(TOKEN, 1801, FAR)).split("Invalid GPS approval").length);
    assertTrue(run(start(TOKEN, 30, FAR)).contains("Allow precise location to start GPS tracking"));
    assertNull(phone.service);
    tracking(TOKEN, FAR);
    assertEquals("work-gps", shadowOf(phone.service.get()).getLastForegroundNotification().getChannelId());
    assertEquals(1, shadowOf(phone.app.getSystemService(LocationManager.class)).getLocationUpdateListeners().size());
    android.os.PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock(); assertTrue(first.isHeld());
    // A second start releases the wake lock that the first one took.
    tracking(TOKEN, FAR); assertFalse(first.isHeld());
  }

  @Test public void uploadsEachFreshFixOnce() throws Exception {
    run("approve " + TOKEN + " 30"); tracking(TOKEN, FAR);
    // One fix is uploaded once within 30 seconds; after 300 seconds with no new fix the text turns
    // to waiting but keeps the count.
    assertEquals("fix 1 2\nnotification GPS active · 1 points saved\nnotification Waiting for GPS fix · 1 points saved\n", run("fix 1 2", "wait 30", "wait 300"));
    assertEquals(1, TrackerServer.points.size());
    // After the server answers with a 300-second interval, the count is still 1 and the text is
    // back at waiting once the later fix and 300 seconds have passed.
    assertTrue(run("approve " + TOKEN + " 300", "wait 61", "fix 3 4", "wait 300").endsWith("\nnotification Waiting for GPS fix · 1 points saved\n"));
  }

  @Test public void trackingStopsWithItsReason() throws Exception {
    // A token the server has ended stops tracking with the shift-ended status.
    run("approve " + TOKEN + " 30", "end " + TOKEN); tracking(TOKEN, FAR);
    assertEquals("GPS stopped: shift ended or tracking disabled", GpsTrackingService.status);
    // expiresAt is 60 seconds past the phone clock's current reading, so "wait 60" reaches it.
    run("approve " + TOKEN + " 30"); tracking(TOKEN, String.valueOf(android.os.SystemClock.uptimeMillis() + 60_000)); run("wait 60");
    assertEquals("GPS stopped: reconnect and restart tracking", GpsTrackingService.status);
    // A token the server never approved gets 401 replies; tracking is still active after 149
    // seconds and has stopped after the 150th.
    tracking("cd".repeat(32), FAR); run("wait 149"); assertTrue(GpsTrackingService.active);
    run("wait 1"); assertFalse(GpsTrackingService.active);
    tracking(TOKEN, FAR); run("gps off"); assertEquals("GPS stopped: phone location disabled", GpsTrackingService.status);
    // The notification's first action is Stop GPS, and tapping it ends the service and removes the
    // notification.
    run("gps on"); tracking(TOKEN, FAR); assertEquals("tapped Stop GPS · no notification\n", run("stop gps"));
    assertEquals("GPS stopped", GpsTrackingService.status); assertNull(phone.service);
  }

  @Test public void stopReleasesTheService() throws Exception {
    tracking(TOKEN, FAR); run(call("GpsTracking", "stop", "{}"));
    assertNull(phone.service);
    // Stopping removes the location listener and releases the wake lock as well as ending the
    // service.
    assertTrue(shadowOf(phone.app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertEquals("no notification", phone.notice());
  }

  @Test public void statusReportsTheService() throws Exception {
    run("approve " + TOKEN + " 30"); tracking(TOKEN, FAR); run("fix 1 2", "wait 30");
    // active, saved and message all come from the running service.
    assertTrue(run(STATUS).contains("\"data\":{\"active\":true,\"saved\":1,\"message\":\"GPS active · 1 points saved\"}"));
    run(call("GpsTracking", "stop", "{}"));
    // After stop, saved still reports the last count of 1.
    assertTrue(run(STATUS).contains("\"data\":{\"active\":false,\"saved\":1,"));
  }
}
