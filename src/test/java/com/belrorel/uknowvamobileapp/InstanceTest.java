/*
 * Covers choosing an instance in SelectInstance's dialog and changing it from SettingsActivity2's
 * list, with the PortalServer answering the instance checks and holding device registrations.
 * submitInSelectInstance and changeInSettings type into the dialog, press OK and return the next
 * started intent. The tests inspect that intent for the target activity, the instance extra or the
 * error message, and check the stored preferences. deviceOn seeds a registration on the server, so
 * the Settings tests can see whether a change removed it from the previous instance.
 */
package com.belrorel.uknowvamobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Jobs 11 and 12: selecting an instance, and changing it in Settings, through the instance check service. */
public class InstanceTest extends AppTestBase {

    /**
     * Each call launches a fresh SelectInstance and fills the latest dialog, which the screen
     * builds as a support AlertDialog. The screen must be finishing whether or not the instance
     * was accepted.
     */
    Intent submitInSelectInstance(String typed) throws Exception {
        SelectInstance screen = launch(SelectInstance.class, new Intent());
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_your_instance)).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = nextStarted();
        assertTrue(screen.isFinishing());
        return next;
    }

    @Test
    public void selectInstanceNormalizesChecksAndOpensMain() throws Exception {
        // The stored instance prefills the field. The stored user id must be cleared once a new
        // instance is confirmed, as the last assertions show.
        store("uknowvainstance", ACME);
        store(AppConstants.userIdKey, "501");
        SelectInstance screen = launch(SelectInstance.class, new Intent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(ACME, ((EditText) dialog.findViewById(R.id.input_your_instance)).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // Spaces, upper case, a trailing slash and a missing scheme are all normalised, so the
        // typed text ends up equal to ACME.
        Intent main = submitInSelectInstance(" ACME.Intranet:8081/ ");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(ACME, main.getStringExtra("instance"));
        assertEquals(ACME, stored("uknowvainstance_conf"));
        assertEquals("", stored(AppConstants.userIdKey));
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void selectInstanceRejectsInvalidAndEmptyInput() throws Exception {
        Intent again = submitInSelectInstance("https://www.unknown.example");
        assertEquals(SelectInstance.class.getName(), again.getComponent().getClassName());
        assertEquals("https://unknown.example", stored("uknowvainstance"));
        assertEquals("", stored("uknowvainstance_conf"));
        launch(SelectInstance.class, again);
        assertEquals("https://unknown.example is not a registered instance", ShadowToast.getTextOfLatestToast());

        // Empty input comes back as the errorMsg extra and is also shown as a toast.
        Intent empty = submitInSelectInstance("");
        assertEquals("Please input a valid instance!", empty.getStringExtra("errorMsg"));
        assertEquals("Please input a valid instance!", ShadowToast.getTextOfLatestToast());
    }

    SettingsActivity2 settings;

    Intent changeInSettings(String typed) throws Exception {
        settings = launch(SettingsActivity2.class, new Intent());
        ListView list = settings.findViewById(R.id.Settings_list);
        // Position 1 is the instance entry; position 0 is Notification, as the next test checks.
        list.performItemClick(list.getChildAt(1), 1, 1);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.input_your_instance);
        // The dialog opens on the stored instance, even an unconfirmed one.
        assertEquals(stored("uknowvainstance"), input.getText().toString());
        input.setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return nextStarted();
    }

    /**
     * The server keys registrations by instance, then by registration key. computeIfAbsent returns
     * the server's own map, so later removals show up in the returned map.
     */
    Map<String, Map<String, String>> deviceOn(String instance) {
        Map<String, String> device = new HashMap<>();
        device.put("userID", "501");
        device.put("deviceInfo", "{\"deviceID\":\"NA\"}");
        server.devices.computeIfAbsent(instance, k -> new LinkedHashMap<>()).put("reg-" + instance, device);
        return server.devices.get(instance);
    }

    @Test
    public void settingsListsBothOptionsAndBackArrowCloses() {
        SettingsActivity2 screen = launch(SettingsActivity2.class, new Intent());
        ListView list = screen.findViewById(R.id.Settings_list);
        assertEquals("Notification", ((TextView) list.getChildAt(0).findViewById(R.id.settingsListItemText)).getText());
        assertEquals(R.drawable.icon_instance_flat_64,
                shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.imgIcon)).getDrawable()).getCreatedFromResId());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void changedInstanceUnregistersOnPreviousFirst() throws Exception {
        confirmInstance(ACME);
        Map<String, Map<String, String>> onAcme = deviceOn(ACME);
        // Typed without a scheme, this must become BETA. The registration seeded on ACME must be
        // gone, which shows the unregister was sent to the previous instance.
        Intent main = changeInSettings("beta.intranet:8081");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(BETA, main.getStringExtra("instance"));
        assertFalse(onAcme.containsKey("reg-" + ACME));
        assertEquals(BETA, stored("uknowvainstance"));
        assertEquals(BETA, stored("uknowvainstance_conf"));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void unchangedInstanceIsStoredWithoutUnregistering() throws Exception {
        // Only the unconfirmed key holds BETA, yet entering the same value counts as unchanged and
        // leaves the registration in place.
        store("uknowvainstance", BETA);
        Map<String, Map<String, String>> onBeta = deviceOn(BETA);
        Intent main = changeInSettings(BETA);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(onBeta.containsKey("reg-" + BETA));
        assertEquals(BETA, stored("uknowvainstance_conf"));
    }

    @Test
    public void firstInstanceIsStoredWithoutUnregistering() throws Exception {
        // Nothing is stored beforehand, so there is no previous instance to unregister from.
        Intent main = changeInSettings("acme.intranet:8081");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(ACME, stored("uknowvainstance_conf"));
    }

    @Test
    public void invalidOrEmptyInstanceGoesToSelectInstance() throws Exception {
        store("uknowvainstance", ACME);
        Intent invalid = changeInSettings("nowhere.example");
        assertEquals(SelectInstance.class.getName(), invalid.getComponent().getClassName());
        assertEquals("http://nowhere.example is not a registered instance", invalid.getStringExtra("errorMsg"));
        Intent empty = changeInSettings("");
        assertEquals("Please input a valid instance!", empty.getStringExtra("errorMsg"));
    }
}
