/*
 * Runs a foreground location service that keeps the newest GPS fix and posts it, or an empty body,
 * to a server on a single background thread at each repeating main-thread tick. onStartCommand
 * resets per-run state, shows the ongoing notification, registers for GPS updates, takes a wake
 * lock bounded by the expiry time, and posts the first tick. Server replies can end tracking,
 * change the interval and confirm saved points. The static fields active, saved and status are
 * read by the plugin, and destroyed stops work that outlives onDestroy.
 */
package com.galrinix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * A null intent or the notification's "stop" action ends the service without tracking. Each start
 * first removes the old tick and listener so a repeated start cannot run them twice. The wake lock
 * lasts until expiresAt, capped at 8 hours and at least 1 ms, so 90 minutes left gives 5,400,000
 * ms. GPS updates are requested every 30 s whatever the interval. Each tick stops the service at
 * expiresAt, or after max(2 min, interval + 60 s) without a successful reply (a 300 s interval
 * allows 360 s). Otherwise it queues an upload and reschedules itself.
 */
public class GpsTrackingService extends Service implements LocationListener { private static final int NOTIFICATION = 3001; public static volatile boolean active=false; public static volatile int saved=0; public static volatile String status="GPS stopped"; private final Handler handler=new Handler(Looper.getMainLooper()); private final ExecutorService network=Executors.newSingleThreadExecutor(); private LocationManager manager; private PowerManager.WakeLock wakeLock; private String token; private long expiresAt, lastSuccess; private int interval=30; private long lastCaptured=0; private volatile boolean destroyed=false; private volatile Location latest; @Override public IBinder onBind(Intent intent){return null;} @Override public int onStartCommand(Intent intent,int flags,int startId){ if(intent!=null&&"stop".equals(intent.getAction())){ status="GPS stopped"; stopSelf(); return START_NOT_STICKY;} if(intent==null){stopSelf();return START_NOT_STICKY;} handler.removeCallbacks(tick); token=intent.getStringExtra("token"); interval=intent.getIntExtra("interval",30); expiresAt=intent.getLongExtra("expiresAt",0); lastSuccess=System.currentTimeMillis(); saved=0; lastCaptured=0; latest=null; destroyed=false; NotificationManager nm=getSystemService(NotificationManager.class); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) nm.createNotificationChannel(new NotificationChannel("work-gps","Clocked-in GPS tracking",NotificationManager.IMPORTANCE_LOW)); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) startForeground(NOTIFICATION,notification("Starting GPS · every "+interval+" seconds"),android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION); else startForeground(NOTIFICATION,notification("Starting GPS · every "+interval+" seconds")); try{ manager=(LocationManager)getSystemService(LOCATION_SERVICE); manager.removeUpdates(this); if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)){status="GPS stopped: turn on phone location"; stopSelf(); return START_NOT_STICKY;} manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,30_000L,0f,this); PowerManager pm=(PowerManager)getSystemService(POWER_SERVICE); if(wakeLock!=null&&wakeLock.isHeld())wakeLock.release(); wakeLock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"GalriNix:WorkGps"); wakeLock.acquire(Math.max(1L,Math.min(8*60*60*1000L,expiresAt-System.currentTimeMillis()))); active=true; status="Waiting for GPS fix"; handler.post(tick);}catch(SecurityException e){status="GPS stopped: location permission required"; stopSelf();} return START_NOT_STICKY; } private Notification notification(String text){ Intent open=new Intent(this,MainActivity.class); PendingIntent pi=PendingIntent.getActivity(this,0,open,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT); Intent stopI=new Intent(this,GpsTrackingService.class).setAction("stop"); PendingIntent stop=PendingIntent.getService(this,1,stopI,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT); return new NotificationCompat.Builder(this,"work-gps").setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentTitle("Farm The Clock · GPS tracking").setContentText(text).setContentIntent(pi).setOngoing(true).addAction(0,"Stop GPS",stop).build(); } @Override public void onLocationChanged(Location location){latest=new Location(location);} @Override public void onStatusChanged(String provider,int status,Bundle extras){} @Override public void onProviderEnabled(String provider){} @Override public void onProviderDisabled(String provider){status="GPS stopped: phone location disabled";stopSelf();} private final Runnable tick=new Runnable(){@Override public void run(){ if(destroyed)return; if(System.currentTimeMillis()>=expiresAt||System.currentTimeMillis()-lastSuccess>Math.max(2*60_000L,interval*1_000L+60_000L)){status="GPS stopped: reconnect and restart tracking";stopSelf();return;} network.execute(GpsTrackingService.this::upload); handler.postDelayed(this,interval*1_000L); }};
/**
 * latest is read once, so the check and the payload use the same fix. A point is sent only if it
 * is newer than the last saved one, at most 120 s old and not from a mock provider; otherwise an
 * empty object is posted, which still refreshes lastSuccess. Errors and non-200 replies only
 * change status, so ticks keep retrying. A reply without enabled=true stops the service on the
 * main thread. A saved=true reply advances lastCaptured, so an unsaved fix is retried on the next
 * tick.
 */
private void upload(){ HttpsURLConnection c=null; try{ if(destroyed)return; JSONObject body=new JSONObject(); Location point=latest; long now=System.currentTimeMillis(); boolean fresh=point!=null&&point.getTime()>lastCaptured&&now-point.getTime()<=120_000L&&!point.isFromMockProvider(); if(fresh){JSONObject p=new JSONObject(); p.put("id",UUID.randomUUID().toString()); p.put("capturedAt",point.getTime()); p.put("latitude",point.getLatitude()); p.put("longitude",point.getLongitude()); p.put("accuracy",point.getAccuracy()); body.put("point",p);} c=(HttpsURLConnection)new URL("https://tracker.example/api/mobile-gps/point").openConnection(); c.setConnectTimeout(10_000); c.setReadTimeout(10_000); c.setRequestMethod("POST"); c.setRequestProperty("Content-Type","application/json"); c.setRequestProperty("Origin","https://tracker.example"); c.setRequestProperty("Authorization","Bearer "+token); c.setDoOutput(true); byte[] payload=body.toString().getBytes(StandardCharsets.UTF_8); c.setFixedLengthStreamingMode(payload.length); try(OutputStream out=c.getOutputStream()){out.write(payload);} if(c.getResponseCode()!=200) throw new Exception("Upload failed"); String raw; try(InputStream in=c.getInputStream()){ByteArrayOutputStream buffer=new ByteArrayOutputStream(); byte[] temp=new byte[2048]; int read; while((read=in.read(temp))!=-1)buffer.write(temp,0,read); raw=buffer.toString("UTF-8");} JSONObject res=new JSONObject(raw); if(destroyed)return; if(!res.optBoolean("enabled")){status="GPS stopped: shift ended or tracking disabled"; handler.post(this::stopSelf); return;} lastSuccess=System.currentTimeMillis(); interval=res.optInt("intervalSeconds",interval); if(fresh&&res.optBoolean("saved")){lastCaptured=point.getTime();saved++;} status=fresh?("GPS active · "+saved+" points saved"):("Waiting for GPS fix · "+saved+" points saved"); handler.post(()->{if(!destroyed)getSystemService(NotificationManager.class).notify(NOTIFICATION,notification(status));}); }catch(Exception e){if(!destroyed)status="GPS connection interrupted · retrying";} finally{ if(c!=null)c.disconnect(); }}
/**
 * destroyed is set first, so a pending tick or upload returns early instead of touching status or
 * the notification. shutdownNow also interrupts an upload in progress.
 */
@Override public void onDestroy(){destroyed=true; active=false;latest=null;token=null;handler.removeCallbacks(tick); if(manager!=null)manager.removeUpdates(this); if(wakeLock!=null&&wakeLock.isHeld())wakeLock.release(); network.shutdownNow(); stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy();} }
