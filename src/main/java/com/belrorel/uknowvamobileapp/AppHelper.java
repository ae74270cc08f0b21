/*
 * Collects small Android helpers: shared-preference reads and writes, debug logging and toasts, a
 * network-state check, a HEAD reachability probe, WebView cookie access, device-info JSON and
 * email validation. Static members take their Context or Activity as an argument, while
 * removePreference and hasActiveNetwork use the Context given to the constructor. The constructor
 * also writes the static appTitle, which logMessage and log use as their tag, so the most recently
 * built helper sets the tag for every static log call.
 */
package com.belrorel.uknowvamobileapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AppHelper {

 protected static String appTitle = "My App";
 protected static String unknownErrorText = "Unknown Exception Occurred!" ;
 protected Context context = null;
 boolean statusFlag = false;

 protected AppHelper(Context gContext, String appName){
  this.appTitle = appName;
  this.context = gContext;
 }
 /**
  * Returns the empty string for a missing key, which the splash screen treats as "not set".
  */
 protected static String readPreference(
  Context aContext, String storeName, String key, int mode){
  SharedPreferences settings =
       aContext.getSharedPreferences(storeName, mode);
  return settings.getString(key, "");
 }
 /**
  * Posts to the UI thread, so it may be called from a background thread, as the splash screen's
  * AsyncTask does; a null message falls back to a fixed error text.
  */
 protected static void showToast(final String message, final Activity activity){
  activity.runOnUiThread(new Runnable() {
   @Override
   public void run() {
    Toast.makeText(activity, message != null ? message : "Unknown Exception Occured!", Toast.LENGTH_LONG).show();
   }
  });
 }
 protected static void logDebug(String tag, String message){
  Log.d(tag, message != null?message:"Unknown Exception Occured!");
 }

 /**
  * Maps null to "" so JSONObject.put always stores the key, since putting a null value would
  * remove it instead.
  */
 private String orEmpty(String msg){
  return  (msg==null || msg.isEmpty()?"":msg);
 }
 protected  static void logMessage(String message){
  Log.d(AppHelper.appTitle, message != null?message:unknownErrorText);
 }
 protected static void log(String message){
  logMessage(message);
 }
 /**
  * commit() writes synchronously and returns whether the write succeeded; the splash screen uses
  * that boolean to decide whether to continue.
  */
 protected  Boolean savePreference(
  Context aContext, String storeName, String key, String value, int mode){
  SharedPreferences  settings =
    aContext.getSharedPreferences(storeName, mode);
  SharedPreferences.Editor editor = settings.edit() ;
  editor.putString(key, value);
  return editor.commit();
 }
 protected boolean isOnline(){
  return  hasActiveNetwork() ;
 }
 /**
  * Sends a HEAD request with a 1500 ms connect timeout and returns true only for a 200 response;
  * any other status code or any exception gives false.
  */
 protected boolean pingUrl(String surl){
  HttpURLConnection uc=null;
  boolean reachable = false ;
  logMessage("ping URL found = " + surl);
  try {
    URL url = new URL(surl);
    uc = (HttpURLConnection) url.openConnection();
    uc.setRequestProperty("User-Agent", "Android");
    uc.setRequestProperty("Connection", "close");
    uc.setRequestMethod("HEAD");
    uc.setConnectTimeout(1500);
    uc.connect();
    reachable = uc.getResponseCode() == HttpURLConnection.HTTP_OK;
  }catch(MalformedURLException e) {
    logMessage("Instance URL is not correct - " + e.getMessage()) ;
    reachable = false ;
  }catch (IOException e) {
    logMessage("Error checking internet connection - " + e.getMessage()) ;
    reachable = false;
  }
  catch (Exception e) {
    logMessage("Error checking internet connection - " + e.getMessage()) ;
    reachable = false;
  }
  return reachable ;
 }
 protected boolean removePreference(
  String storeName, String key, int mode){
  SharedPreferences settings =
       context.getSharedPreferences(storeName, mode);
  SharedPreferences.Editor editor = settings.edit() ;
  editor.remove(key);
  return editor.commit();
 }
 /**
  * Ignores a null or empty URL; otherwise sets one name=value location cookie for that URL in the
  * shared WebView cookie store.
  */
 protected void setLocationCookie(String url, String locationString)
 {
  if (url == null || url.isEmpty())
   return ;
  CookieManager.getInstance().setCookie(url, "_UKNOWVA_LOCATION="+locationString);
 }
 /**
  * Returns true as soon as any network reports CONNECTED or CONNECTING, so a link still coming up
  * counts as online; otherwise, or when the lookup throws, the result is false.
  */
 protected boolean hasActiveNetwork(){
   boolean status = false ;
   try {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm != null) {
     NetworkInfo[] netInfo = cm.getAllNetworkInfo();
     if (netInfo != null)
      for (int i = 0; i < netInfo.length; i++) {
       if (netInfo[i].getState() == NetworkInfo.State.CONNECTED
         || netInfo[i].getState() == NetworkInfo.State.CONNECTING)
        return true ;
      }
    }
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
     public void run() {
     }
    }, 2000);
    status= false ;
   } catch (Exception e) {
    AppHelper.logMessage(e.getMessage());
    status = false ;
   }
   return status ;
 }
 /**
  * A null or empty site returns null without querying the cookie store.
  */
 protected String getCookie(String siteName){
   if(siteName == null || siteName.isEmpty())
    return null;
  return CookieManager.getInstance().getCookie(siteName);
 }
 /**
  * Every Build value goes through orEmpty so each key is present even when the platform value is
  * null; deviceID is the fixed "NA" from getDeviceId.
  */
 protected JSONObject buildDeviceInfo() throws JSONException {
  JSONObject deviceInfo = new JSONObject();
  deviceInfo.put("model",orEmpty(android.os.Build.MODEL));
  deviceInfo.put("os_type","android");
  deviceInfo.put("os_version",orEmpty(android.os.Build.VERSION.RELEASE));
  deviceInfo.put("manufacturer",orEmpty(android.os.Build.MANUFACTURER));
  deviceInfo.put("brand",orEmpty(android.os.Build.BRAND));
  deviceInfo.put("display",orEmpty(android.os.Build.DISPLAY));
  deviceInfo.put("product",orEmpty(android.os.Build.PRODUCT));
  deviceInfo.put("deviceID",orEmpty(getDeviceId()));
  deviceInfo.put("device_type",orEmpty("phone"));


  return deviceInfo ;
 }
 protected String getDeviceId(){
  return "NA" ;
 }
 /**
  * Empty text gives false without running the pattern; otherwise the whole string must match
  * Android's email address pattern.
  */
 public boolean isValidEmail(String target) {
    boolean flag = false ;
    if(!target.isEmpty() && target!=null)
      flag = Patterns.EMAIL_ADDRESS.matcher(target).matches();
    return flag ;
 }

}
