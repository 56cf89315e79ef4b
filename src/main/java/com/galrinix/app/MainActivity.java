/*
 * Hosts the web app. Both native plugins are registered before super.onCreate so the bridge sees
 * them. Back presses are passed to a handler defined by the page, and a retry dialog appears when
 * the main page fails to load.
 */
package com.galrinix.app;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.util.Locale;

/**
 * A back press is consumed only if window.ftcHandleAndroidBack returns exactly true. A missing
 * function, false or an exception sends the task to the background instead of finishing it.
 * Subresource errors are ignored. For a main-frame error, showingConnectionError keeps just one
 * dialog open, in Spanish when the device language is "es". Retry and cancel both clear the flag;
 * Retry reloads the login page and Close finishes the activity.
 */
public class MainActivity extends BridgeActivity { private boolean showingConnectionError=false; @Override public void onCreate(Bundle savedInstanceState){registerPlugin(MobileClockPlugin.class); registerPlugin(GpsTrackingPlugin.class); super.onCreate(savedInstanceState); if(getBridge()==null)return; WebView web=getBridge().getWebView(); getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true){@Override public void handleOnBackPressed(){web.evaluateJavascript("(function(){try{return typeof window.ftcHandleAndroidBack==='function' && window.ftcHandleAndroidBack()===true;}catch(e){return false;}})()",value->{if(!"true".equals(value)&&!isFinishing())moveTaskToBack(true);});}}); CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web,true); web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false); getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()){@Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){super.onReceivedError(view,request,error);if(request.isForMainFrame()&&!showingConnectionError&&!isFinishing()){showingConnectionError=true;boolean spanish=Locale.getDefault().getLanguage().equals("es");new AlertDialog.Builder(MainActivity.this).setTitle("Farm the clock").setMessage(spanish?"Esta primera beta necesita conexión a internet. Vuelve a conectarte e inténtalo de nuevo.":"This first beta needs an internet connection. Reconnect and try again.").setPositiveButton(spanish?"Reintentar":"Retry",(d,w)->{showingConnectionError=false; view.loadUrl("https://tracker.example/login");}).setNegativeButton(spanish?"Cerrar":"Close",(d,w)->finish()).setOnCancelListener(d->showingConnectionError=false).show();}}});} }
