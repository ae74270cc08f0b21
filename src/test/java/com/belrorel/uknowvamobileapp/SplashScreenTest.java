/*
 * Tests the email lookup on the splash screen, from typing an address to the screen it leads to.
 * Each test goes through submit, which launches SplashScreen, enters the email and clicks
 * btn_Ext_usr. It then checks one outcome: MainActivity started with the instance and username
 * extras and the same values stored, a picker dialog when the email has two instances, a not-found
 * dialog that offers a support mail, a toast for a malformed or unreachable lookup, or the sign-up
 * and refer screens.
 */
package com.belrorel.uknowvamobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 2: finding the user's instance by email through the replacement portal. */
public class SplashScreenTest extends AppTestBase {

    /**
     * Returns the screen so a test can check isFinishing or the email field afterwards. The
     * lookup's answer is checked after this returns, through awaitDialog, nextStarted or
     * awaitToast.
     */
    SplashScreen submit(String email) {
        SplashScreen screen = launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
        ((EditText) screen.findViewById(R.id.et_emailid)).setText(email);
        screen.findViewById(R.id.btn_Ext_usr).performClick();
        return screen;
    }

    /**
     * The dialog can appear after submit returns, hence the wait. A plain Dialog, or no dialog at
     * all, keeps the condition false.
     */
    AlertDialog awaitDialog() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The instance must be saved under both uknowvainstance_conf and uknowvainstance, and the
     * latest toast must show the username.
     */
    void assertOpensMainFor(String instance, String username) throws InterruptedException {
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(instance, main.getStringExtra("instance"));
        assertEquals(username, main.getStringExtra("username"));
        assertEquals(instance, stored("uknowvainstance_conf"));
        assertEquals(instance, stored("uknowvainstance"));
        assertEquals(username, stored("uknowvausername"));
        assertEquals(username, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void knownEmailWithOneInstanceOpensMain() throws Exception {
        SplashScreen screen = submit("asha@acme.example");
        assertOpensMainFor(ACME, "asha.rao");
        // The email is stored under emailIdKey here; the malformed-email test expects an empty
        // string under the same key.
        assertEquals("asha@acme.example", stored(AppConstants.emailIdKey));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void severalInstancesArePickedFromList() throws Exception {
        // This address matches two instances, so a picker appears instead of MainActivity starting
        // at once.
        submit("ravi@group.example");
        AlertDialog picker = awaitDialog();
        assertEquals("Select your instance", ((TextView) picker.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(2, picker.getListView().getCount());
        // Position 1 is the second row; the test expects it to select BETA with username ravi.k.
        picker.getListView().performItemClick(null, 1, 1);
        assertOpensMainFor(BETA, "ravi.k");
    }

    @Test
    public void unknownEmailShowsUserNotFound() throws Exception {
        // Robolectric's package manager resolves no activity for a mailto SENDTO intent until one
        // is registered, so a fake mail app is added here.
        Intent mail = new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        SplashScreen screen = submit("nobody@nowhere.example");
        AlertDialog dialog = awaitDialog();
        assertEquals("Sorry! User not found", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The positive button must start a SENDTO intent whose first EXTRA_EMAIL entry is the
        // support_email string.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals(app.getString(R.string.support_email), sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Submitting again must raise a second dialog; waiting for one that differs from the first
        // keeps the old dialog from being read.
        screen.findViewById(R.id.btn_Ext_usr).performClick();
        await(() -> ShadowDialog.getLatestDialog() != dialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs pending main-looper work so the field is checked after the negative button's
        // effect.
        idle();
        assertEquals("", ((EditText) screen.findViewById(R.id.et_emailid)).getText().toString());
    }

    @Test
    public void malformedEmailIsRefusedWithoutLookup() throws Exception {
        // An address without an @ is refused before any lookup: no dialog, an empty stored email,
        // and the screen stays open.
        SplashScreen screen = submit("not-an-email");
        assertEquals("Email Invalid!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("", stored(AppConstants.emailIdKey));
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void failedConnectionToastsNoInternet() throws Exception {
        // An empty PKCS12 key store trusts no certificate, so every HTTPS handshake through this
        // context fails validation.
        KeyStore trustsNothing = KeyStore.getInstance("PKCS12");
        trustsNothing.load(null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trustsNothing);
        SSLContext failing = SSLContext.getInstance("TLS");
        failing.init(null, trust.getTrustManagers(), null);
        SSLSocketFactory normal = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Only HttpsURLConnections created after this call pick up the failing factory by default.
        HttpsURLConnection.setDefaultSSLSocketFactory(failing.getSocketFactory());
        try {
            submit("asha@acme.example");
            awaitToast("Unable to connect to Internet");
        } finally {
            // The default factory is static for the whole JVM, so it is restored even if the toast
            // never comes, keeping later tests on the normal one.
            HttpsURLConnection.setDefaultSSLSocketFactory(normal);
        }
    }

    @Test
    public void signUpAndReferOpenTheirScreens() throws Exception {
        SplashScreen screen = launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
        screen.findViewById(R.id.btn_Signup).performClick();
        Intent signUp = nextStarted();
        assertEquals(CreateInstanceActivity.class.getName(), signUp.getComponent().getClassName());
        // The sign-up button must pass the create-instance URL with package=intr as the currentURL
        // extra.
        assertEquals("https://portal.example/api/createinstance?package=intr", signUp.getStringExtra("currentURL"));
        launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN)).findViewById(R.id.btn_Refer).performClick();
        assertEquals(Refer_Contacts.class.getName(), nextStarted().getComponent().getClassName());
    }
}
