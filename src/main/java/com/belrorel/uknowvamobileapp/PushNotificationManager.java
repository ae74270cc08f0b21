/*
 * Registers the device's Firebase token with the configured server, keeps the subscription state
 * in private preferences, and turns incoming JSON messages into system notifications.
 * fetchTokenAndRegister stores the token in regId and then starts registerInBackground, which
 * posts the token, user id and device info through registerDevice; registerDevice retries
 * postToServer up to five times. The result sets the registration and subscription flags and
 * updates the settings screen's static progress bar and switch. unsubscribe posts the device id to
 * the unregister path off the main thread. showNotification displays a message only when its host
 * matches the stored instance URL.
 */
package com.belrorel.uknowvamobileapp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  @File - PushNotificationManager.java.
 *  FCM push notification registration and display.
 */
public class PushNotificationManager extends AppHelper{
    /**
     * Looked up again on every showNotification call; no other method here reads it.
     */
    protected NotificationManager notificationManager;
    /**
     * Static, so the identity from the most recent constructor call is shared by all instances; it
     * names the preference file that getInstanceUrl, getUsername and getInstanceConf read.
     */
    private static String appIdentity;
    /**
     * Firebase token, set in the fetchTokenAndRegister callback and read by the background
     * registration task; it stays null until a fetch succeeds.
     */
    private String regId = null;
    /**
     * Set when the registration task's background work starts and cleared when its result is
     * handled; onPreExecute cancels a new task while it is set.
     */
    protected boolean registering = false;


    protected PushNotificationManager(Context context, String appIdentity) {
        super(context, appIdentity);
        this.appIdentity = appIdentity;
    }

    /**
     * Builds a form-encoded body such as regID=abc&userID=7, UTF-8 encoding each key and value and
     * sending a null value as empty. Pair order follows the HashMap's iteration order. An encoding
     * exception ends the loop, and whatever was built up to that point is returned.
     */
    private String encodeParams(HashMap<String, String> params){
        StringBuilder result = new StringBuilder();
        try {
            boolean first = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (first) {
                    first = false;
                } else {
                   result.append("&");
                }
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (Exception e){
        }
        return result.toString();
    }


    /**
     * Returns true once a reply parses as JSON with an integer success field equal to 1. A null or
     * empty reply counts as a failed attempt and is retried, up to five attempts in all. A reply
     * that does not parse, or has no usable success field, shows a configuration toast and returns
     * false at once with no retry.
     */
    private boolean registerDevice(String regId, String userId, String deviceInfo)  {
        String reg_url = getInstanceUrl()+ "/plugins/user/appnotifications/register.php";
        String msg =""; boolean regStatus = false;

        HashMap<String, String> postValues = new HashMap<String, String>();
        postValues.put("regID", regId);
        postValues.put("userID", userId);
        postValues.put("deviceInfo", deviceInfo);

        int attempt = 1;
        // The loop stops at the first success. If the second attempt succeeds, the post is sent
        // twice; five null replies in a row give false.
        while (!regStatus && attempt <= 5) {
            msg = postToServer(reg_url, postValues);
            if(msg!= null && !msg.isEmpty()) {
                JSONObject json;
                try {
                    logDebug("result = ", msg);
                    json = new JSONObject(msg);
                    regStatus = json.getInt("success") == 1;
                    if (json.has("msg")) json.getString("msg");
                }catch (RuntimeException e){
                    msg = e.getMessage();
                    logMessage(msg);
                    showToast("Server App Configuration Error!",(Activity)context);
                    return false;
                }
                catch (JSONException e) {
                    showToast("Server App Configuration Error!",(Activity)context);
                    msg = e.getMessage();
                    logMessage(msg);
                    return false;
                } catch (Exception e) {
                    showToast("Server App Configuration Error!",(Activity)context);
                    msg = e.getMessage();
                    logMessage(msg);
                    return false;
                }
            }
            logMessage(attempt + "] " + msg);
        attempt++;
        }
    return regStatus;
    }

    private boolean hasStoredValue(String key){
        String value = readPreference(context, AppConstants.logTag, key, Context.MODE_PRIVATE);
        if(value == null || value.isEmpty()) return false;
        return true;
    }

    /**
     * Runs registration on an AsyncTask whose single parameter is the user id; the token is read
     * from the regId field, not from the arguments.
     */
    private void registerInBackground(final String userId) {
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(final String... params) {
                registering = true;
                Boolean regStatus = false;
                // Logs only whether a token is present, never its value.
                logMessage("regID received = " + (regId != null));
                String deviceInfo = null;
                // If device info cannot be built, registration still goes ahead with a null
                // deviceInfo, which encodeParams sends as an empty value.
                try {
                    deviceInfo = String.valueOf(buildDeviceInfo());
                } catch (JSONException e) {
                    showToast("Could not fetch system information!",(Activity)context);
                }
                // With no token, no request is sent and the task reports failure.
                if(regId != null && !regId.isEmpty()) {
                    regStatus = registerDevice(regId, params[0], deviceInfo);
                }
                return regStatus;
            }

            // Called from onPostExecute on the UI thread. On success it stores the registration
            // flag ("true") and the subscription flag; on failure it unchecks the settings switch.
            // The static settings views are null-checked because they may not be set.
            protected void onRegistered(Boolean regStatus) {
                registering = false;
                try {
                    String msg = "";
                    if (regStatus) {
                        if (SettingsActivity2.subscriptionProgressBar != null) {
                            SettingsActivity2.subscriptionProgressBar.setVisibility(View.GONE);
                        }
                        // Store registration flag
                        storeRegistrationFlag(regStatus.toString());
                        storeSubscriptionFlag("true");
                        msg = "Registered for Notifications";
                        showToast(msg, (Activity) context);
                    } else {
                        if (SettingsActivity2.subscriptionProgressBar != null) {
                            SettingsActivity2.subscriptionProgressBar.setVisibility(View.GONE);
                        }
                        if (SettingsActivity2.notificationSwitch != null) {
                            SettingsActivity2.notificationSwitch.setChecked(false);
                        }
                        msg = "FCM Registration Error";
                        showToast(msg, (Activity) context);
                    }


                } catch (RuntimeException e) {
                    logMessage("Storing Reg Id Failed -" + " GCM Registration -" + e);
                } catch (Exception e) {
                    logMessage("Storing Reg Id Failed -" + " GCM Registration -" + e);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (SettingsActivity2.subscriptionProgressBar != null) {
                    SettingsActivity2.subscriptionProgressBar.setVisibility(View.VISIBLE);
                }
                // Cancels this task if an earlier registration task has not yet delivered its
                // result.
                if (registering) cancel(true);
            }

            @Override
            protected void onPostExecute(Boolean o) {
                onRegistered(o);
            }
        }.execute(userId);
    }

    /**
     * Removes all WebView cookies. On API 22 and above it calls removeAllCookies and then flush;
     * below that it uses the CookieSyncManager sequence. Any exception is only logged.
     */
    private void clearCookies() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                logMessage("Using ClearCookies code for API >=" + Build.VERSION_CODES.LOLLIPOP_MR1);
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                logMessage("Using ClearCookies code for API <" + Build.VERSION_CODES.LOLLIPOP_MR1);
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                // sync() runs after the removals so the cleared state is written out.
                cookieSyncMngr.sync();
            }
        } catch (NullPointerException e) {
            logMessage(e.getMessage());
        } catch (RuntimeException e) {
            logMessage(e.getMessage());
        } catch (Exception e) {
            logMessage(e.getMessage());
        }
    }

    /**
     * isRegistered checks only that this value is non-empty, not what it says.
     */
    private void storeRegistrationFlag(String flag){
        savePreference(context, AppConstants.logTag, AppConstants.userIdSentKey, flag, Context.MODE_PRIVATE);
    }

    /**
     * Returns ic_notify on API 21 and above, and uknowva_icon below that.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notify : R.drawable.uknowva_icon;
    }

    /**
     * Sends params as a form-encoded POST and returns the response lines joined without line
     * breaks. It returns null when the url or params are null or empty, when pingUrl fails, when
     * the status is not 200, or when any exception occurs. The connection is always disconnected
     * in finally. The call blocks on network I/O, and the callers here run it inside background
     * tasks.
     */
    public String postToServer(String postUrl, HashMap<String, String> params) {
        String result = null;
        HttpURLConnection conn = null;
        try {
            if (postUrl == null || params == null || postUrl.isEmpty() || params.isEmpty()) return result;
            // Fail if cannot send data to server url
            if(!pingUrl(postUrl)){
                showToast("Ooop! Unable to reach the server!",(Activity)context);
                return result;
            }
            URL url = new URL(postUrl);
            conn = (HttpURLConnection) url.openConnection();
            // Connect and read each time out after 15 seconds, so one registerDevice attempt can
            // take about 30 seconds plus the ping.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            String query = encodeParams(params);
            // Fixed-length streaming needs the exact byte count. getBytes and PrintWriter both use
            // the default charset, and URL-encoded text is ASCII, so the byte count equals the
            // character length.
            conn.setFixedLengthStreamingMode(query.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(query);
            out.close();
            // Only HTTP 200 is read; any other status, including other 2xx codes, leaves result
            // null.
            int responseCode=conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                result = "";
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String tmp;
                while ((tmp = br.readLine()) != null){
                    result += tmp;
                }
                br.close();
                if(result == "") result = null;
            }
        }catch (ProtocolException e) {
            logMessage(e.getMessage());
            result = null;
        } catch (IOException e) {
            logMessage(e.getMessage());
            result = null;
        } catch (IllegalAccessError e) {
            logMessage(e.getMessage());
            result = null;
        }  catch (Exception e) {
            logMessage(e.getMessage());
            result = null;
        } finally {
            if (conn != null) conn.disconnect();
        }
        return result;
    }

    protected String readCookie(String url, String key) {
        return parseCookie(url, key);
    }

    /**
     * Splits the url's cookie string on ';' and returns the text after the first '=' of the first
     * entry whose trimmed form starts with key=. For example, key "sid" in "a=1; sid=xy=z" gives
     * "xy=z". A null url or key, no match, or any exception gives null.
     */
    protected String parseCookie(String url, String key) {
        String value = null;
        if (url == null || key == null) return null;
        try {
            String rawCookie = getCookie(url);
            String[] c = rawCookie.split(";");
            if (c == null) return null;
            for (String e : c) {
                if (e.trim().startsWith(key + "="))
                    return e.substring(e.indexOf('=') + 1);
            }
        } catch (Exception e) {
        }
        return value;
    }

    public void storeSubscriptionFlag(String flag) {
        savePreference(context, AppConstants.logTag, AppConstants.gcmSubscriptionKey, flag, Context.MODE_PRIVATE);
    }

    /**
     * True only when the instance configuration preference holds a non-empty value.
     */
    public boolean hasConfiguredInstance(){
        if(getInstanceConf()==null || getInstanceConf().isEmpty())
            return false;
            return true;
    }


    /**
     * Reads the "uknowvainstance" key from the preference file named by appIdentity; both the
     * register and unregister URLs are built from this value.
     */
    public String getInstanceUrl(){
        return readPreference(context,appIdentity, "uknowvainstance", Context.MODE_PRIVATE);
    }

    /**
     * Requests the Firebase instance token asynchronously and returns before the token arrives.
     * Only on success is the token stored and registration started; a failure is just logged as a
     * warning.
     */
    public void fetchTokenAndRegister(final String userId){
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener( new OnCompleteListener<InstanceIdResult>()
                {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task)
                    {

                        if(task.isSuccessful())
                        {
                            regId= task.getResult().getToken();
                            registerInBackground(userId);

                        }
                        else
                        {
                            Log.w( "getInstanceId failed", task.getException() );
                            return;
                        }
                    }
                } );

    }

    public String getUsername(){
       return readPreference(context,appIdentity, "uknowvausername", Context.MODE_PRIVATE);
    }

    /**
     * Expects JSON with uri, host, and a message object holding head and content. A missing field,
     * malformed JSON or invalid URL shows a toast and posts nothing.
     */
    protected void showNotification(String message) {
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String msgHead="",msgBody="",uri="";
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int icon = getNotificationIcon();
        // The current time in milliseconds, truncated to int, serves as both the notification id
        // and the PendingIntent request code, so notifications posted in different milliseconds do
        // not replace one another.
        int notificationId = (int) System.currentTimeMillis();
        logMessage("msg came to GCMnotification-" + message);
        try {
            JSONObject json = new JSONObject(message);
            uri = json.getString("uri");
            JSONObject messageObj = json.getJSONObject("message");
            msgBody = messageObj.getString("content");
            msgHead = messageObj.getString("head");
            String hostedOn = json.getString("host");
            URL mainURL = new URL(getInstanceUrl());
            URL secURL = new URL(hostedOn);
            logMessage("host hostedON & instance"+secURL+" "+mainURL+ " " + hostedOn);
            // Only hostnames are compared, so a different scheme, port or path still matches; a
            // message for another host is dropped without any toast.
            if (!mainURL.getHost().equals(secURL.getHost())) return;

        } catch (JSONException e) {
            showToast("JsonException while recieving a notification, Please contact Admin",(Activity)context);
            logMessage("Notification Exception" + e.getMessage());
            return;
        } catch (Exception e) {
            showToast("Exception recieving a notification, Please contact Admin",(Activity)context);
            logMessage("Notification Exception" + e.getMessage());
            return;
        }
        // Clicking on the notification opens MainActivity with the target uri
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("uri", uri);
        // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity instance instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Each notification gets its own request code, so an earlier one keeps its own uri
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;

        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(msgHead)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msgBody))
                .setContentText(msgBody)
                .setAutoCancel(true);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setSound(soundUri);
        mBuilder.setVibrate(AppConstants.vibratePattern);
        // The LED blinks in AppConstants.notificationColor, 3000 ms on and 3000 ms off.
        mBuilder.setLights(AppConstants.notificationColor, 3000, 3000);

        notification = mBuilder.build();
        notificationManager.notify(notificationId, notification);
    }


    public String getInstanceConf(){
        return readPreference(context, appIdentity, "uknowvainstance_conf", Context.MODE_PRIVATE);
    }

    /**
     * Saved under userIdKey; resetRegistration removes it.
     */
    public void storeUserId(String userId){
        savePreference(context,AppConstants.logTag,AppConstants.userIdKey,userId, Context.MODE_PRIVATE);
    }

    public String readSetting(String key){
            return readPreference(context,AppConstants.logTag,key, Context.MODE_PRIVATE);
    }



    /**
     * True when any non-empty value is stored under userIdSentKey, which a successful registration
     * sets and resetRegistration removes.
     */
    protected boolean isRegistered(){
       return hasStoredValue(AppConstants.userIdSentKey);
    }


    /**
     * The url is built on the calling thread and passed to the task as its second parameter. A
     * reply with success equal to 1 stores the subscription flag as "false". A null, unparsable or
     * unsuccessful reply shows an error toast and leaves the flag unchanged.
     */
    public void unsubscribe(final String deviceID) {
        logMessage("unsubscribe-called");
        String unregister_url = getInstanceUrl() + AppConstants.unregisterPath;

        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                SettingsActivity2.subscriptionProgressBar.setVisibility(View.VISIBLE);
                super.onPreExecute();
            }

            protected String doInBackground(String... params) {
                HashMap<String, String> postValues = new HashMap<String, String>();
                postValues.put("deviceID", params[0]);
                return postToServer(params[1], postValues);
            }

            protected void onPostExecute(String result) {
                logMessage(result);
                try {
                    JSONObject json = new JSONObject(result);
                    Boolean regStatus = json.getInt("success") == 1;
                    if (regStatus) {
                        storeSubscriptionFlag("false");
                        // This hides the ProgBar
                        SettingsActivity2.subscriptionProgressBar.setVisibility(View.GONE);
                        result = "Unsubscribed from App Notificaions!";
                        showToast(result, (Activity) context);
                    } else {
                        showToast("Unable to unsubscribe from App Notifications!", (Activity) context);
                    }
                } catch (Exception e){
                    showToast("Unable to unsubscribe from App Notifications!", (Activity) context);
                }
                // Hides the progress bar after the failure paths as well; the success branch has
                // already hidden it.
                SettingsActivity2.subscriptionProgressBar.setVisibility(View.GONE);
                super.onPostExecute(result);
            }
        }.execute(deviceID, unregister_url);
    }

    /**
     * Compares the stored subscription flag with "true". The flag is written as "true" on
     * registration and as "false" on unsubscribe or reset.
     */
    public boolean isNotificationsEnabled(){
        return readPreference(context,AppConstants.logTag,AppConstants.gcmSubscriptionKey, Context.MODE_PRIVATE).equals("true");
    }


    /**
     * Returns true only when Play Services reports SUCCESS. Otherwise it shows the resolution
     * dialog with request code 9000 for a recoverable error, or logs that the device is
     * unsupported, and returns false.
     */
    protected boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context,
                        9000).show();
            } else {
                logMessage("This device does not support Google Play Services.");
            }
            return false;
        }
        return true;
    }



    /**
     * Because && short-circuits, if removing the user id reports failure, the registration flag is
     * kept and the method returns false.
     */
    protected boolean resetRegistration(){
        // Clear Cookies
        clearCookies();
        // Update Notification Flags
        storeSubscriptionFlag("false");
        // Remove stored user id and registration flag
        return removePreference(AppConstants.logTag, AppConstants.userIdKey, Context.MODE_PRIVATE) &&
                removePreference(AppConstants.logTag, AppConstants.userIdSentKey, Context.MODE_PRIVATE);
    }


    /**
     * Exposed to page JavaScript in a WebView. It saves the same instance value as both the
     * instance and its configuration under logTag, restarts MainActivity with url as currentURL,
     * and then sets the splash flag.
     */
    @JavascriptInterface
    public void newInstancesetup(String instance, String url){
        savePreference(context,AppConstants.logTag,"uknowvainstance",instance, Context.MODE_PRIVATE);
        savePreference(context, AppConstants.logTag, "uknowvainstance_conf", instance, Context.MODE_PRIVATE);
        context.startActivity(new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("currentURL", url));
        savePreference(context, AppConstants.logTag, AppConstants.splashFlagKey, AppConstants.setMarker, Context.MODE_PRIVATE);
    }

}
