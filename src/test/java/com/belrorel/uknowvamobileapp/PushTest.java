/*
 * Checks push registration, delivery and the Settings switch, with the PortalServer recording
 * devices per instance. devices and registered read ACME's registrations. pageSetsUserAndFinishes
 * puts a user id in the encoded cookie and reports the page finished, which makes MainActivity
 * register that user. receive starts the messaging service with a raw message extra. Server
 * answers arrive asynchronously, so the tests wait with await or awaitToast.
 */
package com.belrorel.uknowvamobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

/** Jobs 7, 10 and 13: registering for push on login, receiving a notification, and Settings' switch. */
public class PushTest extends AppTestBase {

    /**
     * computeIfAbsent creates ACME's map when no device has registered yet, so lookups never meet
     * null, and returns the server's own map.
     */
    Map<String, Map<String, String>> devices() {
        return server.devices.computeIfAbsent(ACME, k -> new java.util.LinkedHashMap<>());
    }

    boolean registered(String userId) {
        return devices().values().stream().anyMatch(d -> userId.equals(d.get("userID")));
    }

    void pageSetsUserAndFinishes(MainActivity main, String userId) {
        // The cookie named by encodedKey holds the plain user id. Finishing the page is what
        // prompts the activity to read it.
        CookieManager.getInstance().setCookie(ACME, AppConstants.encodedKey + "=" + userId);
        WebView web = main.findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().onPageFinished(web, ACME);
    }

    @Test
    public void loginPageRegistersDeviceForEachUser() throws Exception {
        confirmInstance(ACME);
        MainActivity main = launch(MainActivity.class, new Intent());
        pageSetsUserAndFinishes(main, "501");
        awaitToast("Registered for Notifications");
        assertTrue(registered("501"));
        assertEquals("501", stored(AppConstants.userIdKey));
        assertEquals("true", stored(AppConstants.userIdSentKey));
        assertEquals("true", stored(AppConstants.gcmSubscriptionKey));
        // After registering, the user id, the sent flag, the subscription flag and the splash
        // marker are all stored, and a login analytics event is logged first.
        assertEquals(AppConstants.setMarker, stored(AppConstants.splashFlagKey));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("event login"));
        Map<String, String> device = devices().values().iterator().next();
        assertEquals("android", new JSONObject(device.get("deviceInfo")).getString("os_type"));

        // A different user on the same page triggers a new registration, and the stored id follows
        // it.
        pageSetsUserAndFinishes(main, "502");
        await(() -> registered("502"));
        assertEquals("502", stored(AppConstants.userIdKey));
    }

    /**
     * Builds the JSON by hand: host picks the instance, uri the page to open, and message the
     * title and text.
     */
    static String message(String host, String uri) {
        return "{\"uri\":\"" + uri + "\",\"host\":\"" + host + "\",\"type\":\"notes\",\"message\":{\"head\":\"New note\",\"content\":\"Team lunch at 1\"}}";
    }

    /**
     * Sends the messaging event with the payload under msg and starts the service once.
     */
    void receive(String msg) {
        Intent event = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("msg", msg);
        Robolectric.buildService(MyFirebaseMessagingService.class, event).create().startCommand(0, 1);
    }

    @Test
    public void notificationForOwnInstanceShowsAndOpensItsPage() throws Exception {
        confirmInstance(ACME);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message for BETA shows nothing, because only ACME is confirmed.
        receive(message("http://beta.intranet:8081", "index.php?id=1"));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        receive(message(ACME, "index.php?id=9"));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New note", shadowOf(shown).getContentTitle());
        assertEquals("Team lunch at 1", shadowOf(shown).getContentText());
        Thread.sleep(2); // a notification's id is the clock's milliseconds
        receive(message(ACME, "index.php?id=10"));
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());

        // MainActivity is set up first, so the tapped notification's intent can be delivered to it
        // as a new intent. The uri extra is then joined to ACME with a slash.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        shown.contentIntent.send();
        Intent tapped = nextStarted();
        assertEquals("index.php?id=9", tapped.getStringExtra("uri"));
        main.newIntent(tapped);
        assertEquals(ACME + "/index.php?id=9", shadowOf((WebView) main.get().findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void newTokenRegistersStoredUserAgain() throws Exception {
        store("uknowvainstance", ACME);
        store(AppConstants.splashFlagKey, AppConstants.setMarker);
        store(AppConstants.userIdKey, "777");
        // A new token registers the stored user again without any page load, given the stored
        // instance and splash marker.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fresh-token");
        await(() -> registered("777"));
        assertEquals("true", stored(AppConstants.userIdSentKey));
    }

    Switch openNotificationSetting() {
        SettingsActivity2 settings = launch(SettingsActivity2.class, new Intent());
        ListView list = settings.findViewById(R.id.Settings_list);
        // Position 0 opens the notification dialog, which holds the switch.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog.findViewById(R.id.switch1);
    }

    @Test
    public void settingsSwitchSubscribesAndUnsubscribes() throws Exception {
        store("uknowvainstance", ACME);
        Switch off = openNotificationSetting();
        // Without a stored user id, the switch is disabled and the dialog's note is shown.
        assertFalse(off.isEnabled());
        assertEquals(View.VISIBLE, ((View) off.getParent()).findViewById(R.id.subscriptionDialogNote).getVisibility());

        store(AppConstants.userIdKey, "888");
        Switch toggle = openNotificationSetting();
        assertTrue(toggle.isEnabled());
        assertFalse(toggle.isChecked());
        toggle.setChecked(true);
        awaitToast("Registered for Notifications");
        assertTrue(registered("888"));
        assertTrue(openNotificationSetting().isChecked());

        // The static field holds the switch of the latest dialog. Unchecking it unregisters the
        // device and stores false.
        SettingsActivity2.notificationSwitch.setChecked(false);
        awaitToast("Unsubscribed from App Notificaions!");
        assertEquals("false", stored(AppConstants.gcmSubscriptionKey));
        assertFalse(registered("888"));
    }
}
