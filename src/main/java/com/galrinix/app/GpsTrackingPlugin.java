/*
 * Gives the web layer a permission flow, start and stop controls, and a status query for the
 * background GPS service. prepare asks for location permission first and then, on Android 13 and
 * later, notification permission. Each request resumes in its callback with the same call. start
 * checks the approval token and interval, then launches the service with them as intent extras.
 * status only reads the static fields the service updates.
 */
package com.galrinix.app;

import android.Manifest;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * The aliases "location" and "notifications" are the names that getPermissionState and
 * requestPermissionForAlias use below, so renaming one here means renaming every string that
 * refers to it.
 */
@CapacitorPlugin(name="GpsTracking", permissions={@Permission(alias="location", strings={Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}), @Permission(alias="notifications", strings=Manifest.permission.POST_NOTIFICATIONS)})
public class GpsTrackingPlugin extends Plugin {
  // If location is already granted, no dialog is shown and the call goes straight to the
  // notification step.
  @PluginMethod public void prepare(PluginCall call) { if (getPermissionState("location") != PermissionState.GRANTED) requestPermissionForAlias("location", call, "locationResult"); else notificationPermission(call); }
  // The callback name must match the "locationResult" string passed in prepare. A denial rejects
  // the call and ends the chain.
  @PermissionCallback private void locationResult(PluginCall call) { if (getPermissionState("location")==PermissionState.GRANTED) notificationPermission(call); else call.reject("Allow precise location to start GPS tracking"); }
  // Below API 33 (TIRAMISU), notification permission is not requested at runtime, so the call
  // resolves at once.
  private void notificationPermission(PluginCall call){ if(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU||getPermissionState("notifications")==PermissionState.GRANTED)call.resolve(); else requestPermissionForAlias("notifications", call, "notificationResult"); }
  // Resolves whether the user granted or denied notifications, so a denial never blocks tracking.
  @PermissionCallback private void notificationResult(PluginCall call){ call.resolve(); }
  // The token must be exactly 64 lowercase hex characters, and the interval must be between 30 and
  // 1800 seconds inclusive, so 29 or 1801 is rejected. A missing expiresAt becomes 0, and the
  // service's first tick then stops tracking because the current time is already past it. API 26
  // and later need startForegroundService, and any exception while starting the service rejects
  // the call.
  @PluginMethod public void start(PluginCall call){ String token=call.getString("token"); Integer interval=call.getInt("intervalSeconds"); if(token==null||!token.matches("[a-f0-9]{64}")||interval==null||interval<30||interval>1800){call.reject("Invalid GPS approval");return;} if(getPermissionState("location")!=PermissionState.GRANTED){call.reject("Allow precise location to start GPS tracking");return;} try{Intent i=new Intent(getContext(),GpsTrackingService.class);i.putExtra("token",token);i.putExtra("interval",interval);i.putExtra("expiresAt",call.getLong("expiresAt",0L));if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)getContext().startForegroundService(i);else getContext().startService(i);call.resolve();}catch(Exception e){call.reject("Open the app and try starting GPS again");} }
  // Resolves even if the service was not running.
  @PluginMethod public void stop(PluginCall call){ getContext().stopService(new Intent(getContext(),GpsTrackingService.class)); call.resolve(); }
  // onDestroy resets only active, so after a stop, saved and message still show the last run's
  // values.
  @PluginMethod public void status(PluginCall call){ JSObject o=new JSObject(); o.put("active",GpsTrackingService.active); o.put("saved",GpsTrackingService.saved); o.put("message",GpsTrackingService.status); call.resolve(o); }
}
