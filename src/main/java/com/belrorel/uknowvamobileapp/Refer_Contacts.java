/*
 * Lets the user refer phone contacts for products. On creation it opens a contact picker for a
 * result, and onActivityResult passes the picked contacts to onContactsPicked, which stores them
 * and shows how many there are. Four check boxes choose the products. Pressing Done joins the
 * checked products into one string, and sendReferrals starts one ReferralTask per selected
 * contact. Each task posts its contact as a form to the instance endpoint when an instance URL and
 * a cookie are both set, and to the public endpoint otherwise. All tasks share the activity's
 * progress dialog and its finishedReferrals and failedReferrals counters, so the last task to
 * finish decides whether the screen closes.
 */
package com.belrorel.uknowvamobileapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.onegravity.contactpicker.core.ContactPickerActivity;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Refer_Contacts extends AppCompatActivity {

    /**
     * Raw lists read from the picker's result intent; selectedContacts is the list the referrals
     * are actually sent for.
     */
    private List<com.onegravity.contactpicker.group.Group> groupsList;
    private List<com.onegravity.contactpicker.contact.Contact> contactsList;
    /**
     * Assigned only from a non-empty picked contact list. It stays null when nothing was picked,
     * and the Done handler treats that as no contacts.
     */
    private List<com.onegravity.contactpicker.contact.Contact> selectedContacts;
    private boolean useDarkTheme;

    /**
     * Shared by every ReferralTask of one Done press. The first task's onPreExecute creates it,
     * and the last onReferralSent dismisses it and resets it to null, so the next press builds a
     * new one.
     */
    ProgressDialog progressDialog;
    TextView contactCountView;
    CheckedTextView hrmsOption, crmOption, invOption, intranetOption;
    /**
     * onReferralSent compares the finished count to this value to detect the last task, so it must
     * equal the number of tasks that sendReferrals starts.
     */
    int selectedCount;
    // Referral tasks of the current Done press that have finished, and those that failed.
    int finishedReferrals, failedReferrals;
    Button doneButton;
    /**
     * Read from the session store in onCreate; together with cookie it chooses the instance
     * endpoint over the public one.
     */
    private String instanceUrl = null;
    /**
     * Replaced in onCreate by the intent's cookie extra, which may be null. A null cookie both
     * drops the Cookie header and selects the public endpoint.
     */
    private String cookie = "";
    private FirebaseAnalytics analytics;
    private AppHelper appHelper;
    PushNotificationManager sessionStore;


    /**
     * Resets both counters before starting any task, so a repeated Done press counts from zero.
     * Each contact gets its own task with a single parameter row of name, work phone, work email
     * and products. For example, three selected contacts start three tasks, and whichever finishes
     * third closes out the batch.
     */
    void sendReferrals(String products) {

        String contactName = "", contactNumber = "", contactEmail="";
        finishedReferrals = failedReferrals = 0;
        for (com.onegravity.contactpicker.contact.Contact contact: selectedContacts) {

            contactName = contact.getDisplayName();
            contactEmail = contact.getEmail(Email.TYPE_WORK);
            contactNumber = contact.getPhone(Phone.TYPE_WORK);

            // URLEncoder.encode throws on null, so missing name, email or phone values are sent as
            // empty strings instead.
            if(contactName == null) contactName = "";
            if(contactEmail == null) contactEmail = "";
            if(contactNumber == null) contactNumber = "";

            // Tasks are started in contact order but finish asynchronously; each reports back
            // through onPostExecute to onReferralSent.
            new ReferralTask(this).execute(new String[][]{
                    {contactName, contactNumber, contactEmail, products},
            });
        }

    }

    /**
     * Takes the picked contacts as the selection and shows their count, or shows a toast and
     * closes the screen when there are none. Only the contacts list sets the selection; the group
     * lists are walked into a local list.
     */
    void onContactsPicked(List<com.onegravity.contactpicker.group.Group> groups, List<com.onegravity.contactpicker.contact.Contact> contacts) {
        try {

            if (groups != null && !groups.isEmpty()) {
                List<com.onegravity.contactpicker.contact.Contact> groupMembers = new ArrayList<>();
                for (com.onegravity.contactpicker.group.Group group : groups) {
                    for (com.onegravity.contactpicker.contact.Contact contact : group.getContacts()) {
                        groupMembers.add(contact);
                  }
                }
            }
            // An empty or null list leaves selectedContacts unchanged, which is null on the first
            // pick.
            if (contacts != null && !contacts.isEmpty() && contacts.size() > 0) {
                selectedContacts = contacts;
            }
            // If selectedContacts is still null here, the catch below closes the screen as when
            // no contacts were selected.
            selectedCount = selectedContacts.size();
            if (selectedCount < 1) {
                appHelper.showToast("No contacts selected.", Refer_Contacts.this);
                finish();
            } else {
                // Chooses singular or plural text. For example, 2 shows "2 \n contacts selected"
                // and 1 shows "1 \n contact selected".
                if (selectedCount > 1) {

                    contactCountView.setText(selectedCount + " \n contacts selected");
                } else {

                    contactCountView.setText(selectedCount + " \n contact selected");
                }
            }
        } catch (Exception e) {
            appHelper.showToast("No contacts selected.", Refer_Contacts.this);
            finish();
        }
    }

    // Pre-selects the intranet product
    void selectDefaultProduct() {
        CheckedTextView checked;

        // Both sides of the first comparison are the same literal, so intranetOption is the option
        // checked and the later branches are not reached.
        if ("INTR".equals("INTR")){
            checked = intranetOption;
        }else if ("INTR".equals("INV")){
            checked = invOption;
        }else if ("INTR".equals("CRM")){
            checked = crmOption;
        }else if ("INTR".equals("HRMS")){
            checked = hrmsOption;
        }else return;

        checked.setChecked(true);
    }


    /**
     * Posts one contact's referral off the UI thread; the tasks of one Done press share a spinner
     * dialog, and when the last completes the activity closes, or stays open if any failed.
     */
    private class ReferralTask extends AsyncTask<String[], Integer, String> {

        /**
         * The activity that started the task; it is needed as the window context for the progress
         * dialog.
         */
        Context context;

        public ReferralTask(Context context) {
            this.context = context;
        }

        /**
         * Returns "" on success, and "false" when the server answers with status false, keeps
         * failing for every attempt, or the request throws.
         */
        protected String postReferral(String[]... args) {

            String[] params = args[0];
            String contactName = params[0];
            String contactNumber = params[1];
            String contactEmail = params[2];
            String products = params[3];

            boolean postSuccess = false;
            URL url;
            HttpURLConnection httpURLConnection = null;
            int attempts = 0;


            // Wraps the products string as JSON, for example {"requirement":"CRM|INTR|"}. If put
            // fails, the error is only logged and an empty object is sent.
            JSONObject otherDetails = new JSONObject();
            try {
                otherDetails.put("requirement", products);
            } catch (JSONException e) {
                appHelper.logMessage("Error sending contacts");
            }

            try {

                // This choice applies only to the first attempt; a failed attempt switches url to
                // the public endpoint.
                if (instanceUrl != null && cookie != null) {
                    url = new URL(instanceUrl + "/index.php?option=com_custom&cmd=refercontact");
                } else {
                    url = new URL("https://api.example/api/refercontact?contact");
                }

                // Builds the form body. The keys contact, email and name and their values are
                // URL-encoded, while other_details is appended as the JSON object's text.
                String urlParameters = URLEncoder.encode("contact", "UTF-8") + "=" + URLEncoder.encode(contactNumber, "UTF-8");
                urlParameters += "&" + URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(contactEmail, "UTF-8");
                urlParameters += "&" + URLEncoder.encode("name", "UTF-8") + "=" + URLEncoder.encode(contactName, "UTF-8");
                urlParameters += "&" + URLEncoder.encode("other_details", "UTF-8") + "=" + otherDetails;

                // Retries against the public endpoint until the server reports success, five
                // attempts at most
                do {

                    // Closes the previous attempt's connection before opening a new one, because a
                    // retry may target a different URL.
                    if (httpURLConnection != null) httpURLConnection.disconnect();
                    httpURLConnection = (HttpURLConnection) url.openConnection();

                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // The Cookie header depends only on cookie, so it is also sent to the public
                    // endpoint when instanceUrl is null and a cookie exists.
                    if (cookie != null) {
                        httpURLConnection.setRequestProperty("Cookie", cookie);
                    }
                    httpURLConnection.setRequestProperty("User-Agent", "uknowva-app");
                    // Carries the URL of the current attempt, which changes after a failed
                    // attempt.
                    httpURLConnection.setRequestProperty("UKNOWVA_ALT_REFERER", String.valueOf(url));
                    httpURLConnection.setRequestProperty("__uknowva_mobile_app", "1");

                    // Closing the writer flushes the form body. getResponseCode below then
                    // completes the request and waits for the reply.
                    PrintWriter out = new PrintWriter(httpURLConnection.getOutputStream());
                    out.print(urlParameters);
                    out.close();


                    // Only a 200 response with JSON status true ends the loop. Status false
                    // returns at once. A body that is not valid JSON, or any other status code,
                    // switches to the public URL and tries again, up to the attempt limit. An
                    // IOException leaves through the catches below.
                    if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(httpURLConnection.getInputStream()));
                        // Lines are joined without separators, which JSONObject parsing tolerates.
                        String getLine, content = "";

                        while ((getLine = in.readLine()) != null) {
                            content += getLine;
                        }
                        in.close();

                        try {
                            JSONObject jsonResponse = new JSONObject(content);
                            // getBoolean throws when the status key is missing or not a boolean;
                            // the catch below then treats the attempt as failed and retries on the
                            // public endpoint.
                            boolean status = jsonResponse.getBoolean("status");
                            if (status) {
                                postSuccess = true;
                            } else {
                                return "false";
                            }

                        } catch (Exception e) {

                            url = new URL("https://api.example/api/refercontact");
                        }
                    } else {

                        url = new URL("https://api.example/api/refercontact");
                    }
                } while (!postSuccess && ++attempts < 5);

                return postSuccess ? "" : "false";
            } catch (MalformedURLException e) {
                appHelper.logDebug(AppConstants.logTag, e.getMessage());
            } catch (ProtocolException e) {
                appHelper.logDebug(AppConstants.logTag, e.getMessage());
            } catch (FileNotFoundException e) {
                appHelper.logDebug(AppConstants.logTag, e.getMessage());
            } catch (IOException e) {
                appHelper.logDebug(AppConstants.logTag, e.getMessage());
            } catch (Exception e) {
                appHelper.logDebug(AppConstants.logTag, e.getMessage());
            } finally {
                // Runs on every exit path, including the early return of "false", so no connection
                // is left open.
                if (httpURLConnection != null) httpURLConnection.disconnect();
            }

            // Reached only after one of the catches above has logged the exception.
            return "false";
        }

        /**
         * Runs on the UI thread once per task. After the last task it dismisses and clears the
         * shared dialog, then reports selectedCount as referred and finishes, or reports how many
         * failed and stays open.
         */
        protected void onReferralSent(String result) {
            // Any result other than the empty string counts as a failure.
            if (!"".equals(result)) failedReferrals++;
            // For example, with selectedCount 3 the first two calls return here, leaving
            // finishedReferrals at 1 and then 2. The third call reaches 3 and finishes the batch.
            if (++finishedReferrals < selectedCount) return;
            // Errors while dismissing are swallowed. The finally block clears the field either
            // way, so the next Done press creates a fresh dialog.
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
            } catch (Exception e) {
            } finally {
                progressDialog = null;
            }
            // The screen stays open after a failure, and pressing Done again resends the referral
            // for every selected contact, not only the ones that failed.
            if (failedReferrals > 0) {
                appHelper.showToast(failedReferrals + " of " + selectedCount + " Contacts could not be referred", Refer_Contacts.this);
                return;
            }
            appHelper.showToast(selectedCount + " Contacts referred successfully", Refer_Contacts.this);
            finish();
        }

        @Override
        protected String doInBackground(String[]... params) {
            return postReferral(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onReferralSent(result);
        }

        @Override
        protected void onPreExecute() {
            // Built from the activity passed to the constructor, because a ProgressDialog needs an
            // activity window to show. The first task of a Done press builds it for all of them.
            if (progressDialog != null) return;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Sending Contacts ...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request code 0 matches the picker launch in onCreate. Any other outcome, such as a
        // cancelled picker or a result without either list, closes this screen.
        if (requestCode == 0 && resultCode == RESULT_OK && intent != null && (intent.hasExtra("RESULT_GROUP_DATA") || intent.hasExtra("RESULT_CONTACT_DATA"))) {
            //noinspection ConstantConditions,unchecked
            groupsList = (List<com.onegravity.contactpicker.group.Group>) intent.getSerializableExtra("RESULT_GROUP_DATA");
            //noinspection ConstantConditions,unchecked
            contactsList = (List<com.onegravity.contactpicker.contact.Contact>) intent.getSerializableExtra("RESULT_CONTACT_DATA");

            onContactsPicked(groupsList, contactsList);

        } else {
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_refer__contacts);

        analytics = FirebaseAnalytics.getInstance(this);

        contactCountView = (TextView)findViewById(R.id.Num_contacts);
        contactCountView.setText("0 \n contacts selected");

        hrmsOption = (CheckedTextView) findViewById(R.id.Uknowva_HRMS);
        crmOption = (CheckedTextView) findViewById(R.id.Uknowva_CRM);
        invOption = (CheckedTextView) findViewById(R.id.Uknowva_Inv);
        intranetOption = (CheckedTextView) findViewById(R.id.Uknowva_Intranet);
        doneButton = (Button) findViewById(R.id.btn_done);

        sessionStore = new PushNotificationManager(getContext(), AppConstants.logTag);
        instanceUrl = sessionStore.getInstanceUrl();
        cookie = getIntent().getStringExtra("cookie");

        selectDefaultProduct();

        // Each option flips its own checked state; these states are read only when Done is
        // pressed.
        hrmsOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(hrmsOption.isChecked()){
                    hrmsOption.setChecked(false);
                }else {
                    hrmsOption.setChecked(true);
                }

            }
        });

        crmOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(crmOption.isChecked()){
                    crmOption.setChecked(false);
                }else {
                    crmOption.setChecked(true);
                }

            }
        });
        invOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(invOption.isChecked()){
                    invOption.setChecked(false);
                }else {
                    invOption.setChecked(true);
                }

            }
        });
        intranetOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(intranetOption.isChecked()){
                    intranetOption.setChecked(false);
                }else {
                    intranetOption.setChecked(true);
                }

            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Blocks Done until a pick has produced at least one contact.
                if (selectedContacts == null || selectedCount <= 0) {
                    appHelper.showToast("No contacts available", Refer_Contacts.this);
                } else {


                    // Products are joined in the fixed order CRM, HRMS, INV, INTR, each followed
                    // by a pipe. For example, CRM and intranet checked give "CRM|INTR|". With
                    // nothing checked the string is empty, and the referrals are still sent.
                    String products = "";

                    if (crmOption.isChecked()){
                        products += "CRM|";
                    }
                     if (hrmsOption.isChecked()){
                        products += "HRMS|";
                    }
                    if (invOption.isChecked()){
                        products += "INV|";
                    }
                    if (intranetOption.isChecked()){
                        products += "INTR|";
                    }

                    sendReferrals(products);


                    // Logged as soon as the tasks are started, before any of them has finished,
                    // and carries the instance URL.
                    Bundle bundle = new Bundle();
                    bundle.putString("Instance", instanceUrl);
                    analytics.logEvent("Referral", bundle);
                }
            }
        });

        // Request code 0 is the value that onActivityResult checks for.
        startActivityForResult(new Intent(this, ContactPickerActivity.class)
                .putExtra("EXTRA_THEME", useDarkTheme ? R.style.Theme_Dark : R.style.Theme_Light)
                .putExtra("EXTRA_CONTACT_BADGE_TYPE", com.onegravity.contactpicker.picture.ContactPictureType.ROUND.name())
                .putExtra("EXTRA_CONTACT_DESCRIPTION", com.onegravity.contactpicker.contact.ContactDescription.ADDRESS.name())
                .putExtra("EXTRA_SHOW_CHECK_ALL", true)
                .putExtra("EXTRA_SELECT_CONTACTS_LIMIT", 0)
                .putExtra("EXTRA_ONLY_CONTACTS_WITH_PHONE", false)
                .putExtra("EXTRA_CONTACT_DESCRIPTION_TYPE", 2)
                .putExtra("EXTRA_CONTACT_SORT_ORDER", com.onegravity.contactpicker.contact.ContactSortOrder.AUTOMATIC.name()),
                0);

    }

    /**
     * Returns the activity itself, so the session store is built with an activity context.
     */
    private Context getContext() {
        return this;
    }
}
