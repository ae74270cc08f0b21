/*
 * Receives Firebase Cloud Messaging callbacks. On a message it takes the raw "msg" data string,
 * hands it to PushNotificationManager to show a notification, and then parses it only to log its
 * parts. On a new token it checks a stored splash flag. If the flag is set and a user id is
 * stored, it asks PushNotificationManager to fetch the token and register it for that user.
 */
package com.belrorel.uknowvamobileapp;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    private AppHelper messageHelper;
    String userId;
    PushNotificationManager sessionStore;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        messageHelper = new AppHelper(this.getApplicationContext(), AppConstants.logTag);
        sessionStore = new PushNotificationManager(this.getApplicationContext(), AppConstants.logTag);
        // Read the "msg" entry of the data payload.
        String msg = remoteMessage.getData().get("msg");

        // The notification is shown from the raw string before parsing, so a malformed payload
        // still reaches showNotification.
        sessionStore.showNotification( msg);
        String uri = "", type = "", head = "", content = "";
        try {
            // Expects an object with a "message" object holding "head" and "content", plus "uri"
            // and "type"; the first missing key or wrong type jumps to the catch, leaving later
            // fields at "".
            JSONObject msgJson = new JSONObject(msg);
            JSONObject messageBody = ((JSONObject) msgJson.get("message"));
            head = (String) messageBody.get("head");
            content = (String) messageBody.get("content");
            uri = (String) msgJson.get("uri");
            type = (String) msgJson.get("type");
        } catch (Exception e) {
            messageHelper.logMessage("Notification Error: Error Parsing.");
        }
        messageHelper.logMessage("Firebase received msg: main" + msg + "URI:" + uri + "Type: " + type + "Head: " + head + "Content: " + content);

    }

    @Override
    public void onNewToken(String token) {
        messageHelper.logMessage("Refreshed token received.");
        messageHelper = new AppHelper(this.getApplicationContext(), AppConstants.logTag);
        sessionStore = new PushNotificationManager(this.getApplicationContext(), AppConstants.logTag);
        String splashFlag = messageHelper.readPreference(this.getApplicationContext(), AppConstants.logTag, AppConstants.splashFlagKey, MODE_PRIVATE);
        // The stored user id is read only once the splash flag holds a non-empty value.
        if (!splashFlag.equals(""))
        {
            userId = sessionStore.readSetting(AppConstants.userIdKey);
        }

        // Registration runs only with a non-empty user id.
        if(userId != null && !userId.isEmpty()) {
            sessionStore.fetchTokenAndRegister(userId);
        }
    }
}
