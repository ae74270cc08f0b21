/*
 * Covers CreateInstanceActivity's sign-up page and Refer_Contacts' referrals. The sign-up test
 * fetches the server's result page itself and calls the JavaScript interface named android with
 * the arguments the page's script passes. It then checks that the new instance is stored,
 * confirmed and known to the server. The referral tests install the Contacts provider and run the
 * library's ContactPickerActivity, or hand a result back directly. They then press done, and the
 * server records or refuses each referral.
 */
package com.belrorel.uknowvamobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.core.ContactPickerActivity;
import com.onegravity.contactpicker.group.Group;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs 3 and 4: signing up a new instance, and referring contacts. */
public class SignUpAndReferTest extends AppTestBase {
    /**
     * The sign-up screen opens on this URL; the test also appends a name to it to submit the form.
     */
    static final String SIGN_UP = "https://portal.example/api/createinstance?package=intr";

    @Test
    public void signUpPageCreatesInstanceAndOpensMain() throws Exception {
        // A cookie set for the URL beforehand must be sent with the first load as a Cookie header.
        CookieManager.getInstance().setCookie(SIGN_UP, "portal_session=s1");
        ActivityController<CreateInstanceActivity> controller =
                Robolectric.buildActivity(CreateInstanceActivity.class, new Intent().putExtra("currentURL", SIGN_UP)).setup();
        CreateInstanceActivity screen = controller.get();
        WebView view = screen.findViewById(R.id.wv_createinstance);
        ShadowWebView web = shadowOf(view);
        assertEquals(SIGN_UP, web.getLastLoadedUrl());
        assertEquals(SIGN_UP, web.getLastAdditionalHttpHeaders().get("UKNOWVA_ALT_REFERER"));
        assertEquals("portal_session=s1", web.getLastAdditionalHttpHeaders().get("Cookie"));
        // Loading a blank page first shows that onRefresh reloads the sign-up URL rather than the
        // current page.
        view.loadUrl("about:blank");
        screen.onRefresh();
        assertEquals(SIGN_UP, web.getLastLoadedUrl());
        SwipeRefreshLayout pull = screen.findViewById(R.id.swipe_ci);
        assertTrue(pull.isRefreshing());
        // Progress reaching 100 is what ends the refresh spinner.
        web.getWebChromeClient().onProgressChanged(view, 100);
        assertFalse(pull.isRefreshing());

        // Rotating the device recreates the screen, which loads the page again.
        view = controller.recreate().get().findViewById(R.id.wv_createinstance);
        web = shadowOf(view);
        assertEquals(SIGN_UP, web.getLastLoadedUrl());

        // The page's part: submit the sign-up form, then run the script of the page that comes back.
        String page;
        try (InputStream in = new URL(SIGN_UP + "&name=Newco").openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Captures the two quoted arguments of the page's android.newInstancesetup call, in order,
        // as groups 1 and 2.
        Matcher call = Pattern.compile("android\\.newInstancesetup\\(\"([^\"]+)\", \"([^\"]+)\"\\)").matcher(page);
        assertTrue(page, call.find());
        ((PushNotificationManager) web.getJavascriptInterface("android")).newInstancesetup(call.group(1), call.group(2));

        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The started intent opens the new instance's index.php, while the stored and confirmed
        // instance is that address without index.php.
        assertEquals("http://localhost:8081/newco/index.php", main.getStringExtra("currentURL"));
        assertEquals("http://localhost:8081/newco", stored("uknowvainstance"));
        assertEquals("http://localhost:8081/newco", stored("uknowvainstance_conf"));
        assertEquals(AppConstants.setMarker, stored(AppConstants.splashFlagKey));
        assertTrue(server.instances.contains("http://localhost:8081/newco"));
    }

    /** The device's contacts, as the contacts provider's data rows. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Returns the same four rows for any query. The values assume a projection of id,
            // name, mimetype, data and type in that order, and MatrixCursor rejects a row whose
            // length differs from the projection. The rows give three people: one with phone and
            // email, one with a phone only, and one with an email only.
            MatrixCursor rows = new MatrixCursor(projection);
            rows.addRow(new Object[]{1, "Anil Mehta", Phone.CONTENT_ITEM_TYPE, "+91 98200 11111", Phone.TYPE_WORK});
            rows.addRow(new Object[]{1, "Anil Mehta", Email.CONTENT_ITEM_TYPE, "anil@mehta.example", Email.TYPE_WORK});
            rows.addRow(new Object[]{2, "Bina Shah", Phone.CONTENT_ITEM_TYPE, "555-0102", Phone.TYPE_MOBILE});
            rows.addRow(new Object[]{3, "Chetan Rao", Email.CONTENT_ITEM_TYPE, "chetan@rao.example", Email.TYPE_HOME});
            return rows;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Opens Refer_Contacts, picks the given rows in the picker and hands the result back. */
    Refer_Contacts referAfterPicking(int... rows) {
        // Registers the provider under the contacts authority, so the picker's queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Refer_Contacts refer = launch(Refer_Contacts.class, new Intent());
        Intent pick = shadowOf(refer).getNextStartedActivityForResult().intent;
        assertEquals(ContactPickerActivity.class.getName(), pick.getComponent().getClassName());
        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, pick).setup().get();
        // The picker's list and done button are the first two children of its content root, found
        // by position.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(0);
        // Four data rows from three people give three entries, one per contact.
        assertEquals(3, list.getCount());
        // Clicks by position without a view; rows 0 and 1 are the first two contacts.
        for (int row : rows) list.performItemClick(null, row, row);
        root.getChildAt(1).performClick();
        // The picker's result code and intent become Refer_Contacts' activity result.
        shadowOf(refer).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return refer;
    }

    @Test
    public void pickedContactsAreReferredWithTickedProducts() throws Exception {
        Refer_Contacts refer = referAfterPicking(0, 1);
        assertEquals("2 \n contacts selected", ((TextView) refer.findViewById(R.id.Num_contacts)).getText().toString());
        CheckedTextView intranet = refer.findViewById(R.id.Uknowva_Intranet), hrms = refer.findViewById(R.id.Uknowva_HRMS);
        // Intranet starts ticked. Ticking HRMS as well gives the requirement string HRMS|INTR|,
        // with a trailing bar.
        assertTrue(intranet.isChecked());
        hrms.performClick();
        assertTrue(hrms.isChecked());
        int before = server.referrals.size();
        refer.findViewById(R.id.btn_done).performClick();
        awaitToast("2 Contacts referred successfully");
        // The toast can come before the server has stored both referrals, so the count is awaited
        // too. The order of the two is not fixed, so the first contact's record is chosen by name.
        await(() -> server.referrals.size() == before + 2);
        Map<String, String> anil = server.referrals.get(before).get("name").equals("Anil Mehta")
                ? server.referrals.get(before) : server.referrals.get(before + 1);
        assertEquals("+91 98200 11111", anil.get("contact"));
        assertEquals("anil@mehta.example", anil.get("email"));
        assertEquals("{\"requirement\":\"HRMS|INTR|\"}", anil.get("other_details"));
        assertTrue(refer.isFinishing());
    }

    @Test
    public void pickedGroupIsCountedAndFailedReferralsAreReported() throws Exception {
        Refer_Contacts refer = launch(Refer_Contacts.class, new Intent());
        Intent pick = shadowOf(refer).getNextStartedActivityForResult().intent;
        // Builds the picker's result directly: a group holding the name-only contact, plus two
        // single contacts, one of which is also in the group. The label still reads 2, the number
        // of distinct contacts.
        Contact nameOnly = new Contact("Dev Null"), withEmail = new Contact("Eka Iyer");
        withEmail.add(false, Email.TYPE_WORK, "eka@iyer.example");
        Group team = new Group();
        team.getContacts().add(nameOnly);
        shadowOf(refer).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("RESULT_GROUP_DATA", new ArrayList<>(List.of(team)))
                .putExtra("RESULT_CONTACT_DATA", new ArrayList<>(List.of(withEmail, nameOnly))));
        assertEquals("2 \n contacts selected", ((TextView) refer.findViewById(R.id.Num_contacts)).getText().toString());

        // The server refuses a contact with neither number nor email.
        int before = server.referrals.size();
        refer.findViewById(R.id.btn_done).performClick();
        awaitToast("1 of 2 Contacts could not be referred");
        // Only one referral is recorded, and the screen stays open after a partial failure.
        assertEquals(before + 1, server.referrals.size());
        assertFalse(refer.isFinishing());

        // A server that stays down is tried a few times, not forever.
        server.referralsDown = true;
        // The flag is reset in finally, so a failed wait cannot leave referrals down for the rest
        // of the test.
        try {
            refer.findViewById(R.id.btn_done).performClick();
            awaitToast("2 of 2 Contacts could not be referred");
        } finally {
            server.referralsDown = false;
        }
        assertFalse(refer.isFinishing());
    }

    @Test
    public void oneContactLabelAndDoneWithoutContacts() throws Exception {
        // Row 2 is the contact with a phone only, and one contact takes the singular label.
        Refer_Contacts refer = referAfterPicking(2);
        assertEquals("1 \n contact selected", ((TextView) refer.findViewById(R.id.Num_contacts)).getText().toString());
        // With nothing picked, done only shows a toast and the screen stays open.
        Refer_Contacts empty = launch(Refer_Contacts.class, new Intent());
        empty.findViewById(R.id.btn_done).performClick();
        assertEquals("No contacts available", ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());
    }

    @Test
    public void cancelledPickClosesScreen() {
        Refer_Contacts refer = launch(Refer_Contacts.class, new Intent());
        Intent pick = shadowOf(refer).getNextStartedActivityForResult().intent;
        // Cancelling the picker closes the referral screen.
        shadowOf(refer).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(refer.isFinishing());
    }
}
