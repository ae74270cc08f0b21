/*
 * Entry screen that either forwards a returning user to MainActivity or collects an email and
 * resolves which instance that user belongs to. onStart first asks for storage and location
 * permissions; when all are held and the stored splash flag is set, MainActivity opens after 3000
 * ms. With no flag, the email form is shown; a valid email is saved and its instances are looked
 * up on a background AsyncTask. One result continues at once, several open a picker. Continuing
 * saves the instance, resets push registration and fetches the username through Volley, which on
 * success opens MainActivity.
 */
package com.belrorel.uknowvamobileapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends android.support.v7.app.AppCompatActivity {
    AppHelper helper ;
    PushNotificationManager instanceStore ;
    String email;
    Button extUserButton;
    TextView signupButton;
    Button referButton;
    EditText emailField ;
    ImageView logoView ;
    TextView signupText ;
    ProgressBar progressBar ;
    /**
     * Set by fetchInstancesForEmail for a single result or by the picker for several; read by
     * continueWithInstance and passed to MainActivity as the instance extra.
     */
    private String selectedInstance;
    String username ;
      /**
       * Filled only when the lookup returns a count other than one; the picker's item index maps
       * straight into this array.
       */
      CharSequence[] instanceChoices ;
    /**
     * Read from preferences in onCreate; empty means no flag is stored, which shows the login
     * controls and blocks both forwards to MainActivity.
     */
    private String splashFlag = "";
    /**
     * "S" for exactly one instance, "M" for any other count; written on the background thread,
     * read in onPostExecute. A true status with an empty data array also gives "M", so the picker
     * opens with no items.
     */
    private String instanceMode="S" ;
    private Activity activity = this ;
    private String statusMessage = "";
    // Runs the timed forward to MainActivity; cleared when the screen stops.
    private final Handler splashHandler = new Handler();
    // One request queue for this screen's lookups, stopped when the screen is destroyed.
    private RequestQueue requestQueue;
    /**
     * All three must be granted before either forward to MainActivity runs; missing ones are
     * requested together under request code 10.
     */
    String[] requiredPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};


    /**
     * Shows a toast for an empty email; otherwise saves it and looks up its instances off the main
     * thread, because fetchInstancesForEmail does blocking network I/O.
     */
    private void verifyEmail(String email){
        if(email.isEmpty() || email==null) {
            AppHelper.showToast("Please input a valid email!", activity);
            AppHelper.logMessage("check email -"+email);
        } else {
            final String _email = email ;
            // The progress bar shows in onPreExecute and hides in onPostExecute, both on the main
            // thread; doInBackground reaches the UI only through showToast, which posts to the UI
            // thread.
            AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {
                String email = _email ;
                @Override
                protected Boolean doInBackground(String... params) {
                   boolean success = false;
                   // The lookup runs only if the email was stored; a failed save goes straight to
                   // the not-found dialog.
                   success = saveEmailId(email) ;
                   if(success) {
                       success = fetchInstancesForEmail(email);
                   }
                    return success;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    super.onPostExecute(success);
                    progressBar.setVisibility(View.GONE) ;
                  // Any failed lookup, including a network error already toasted, also opens the
                  // not-found dialog.
                  if(success){
                      if(instanceMode.equals("M"))
                          showInstancePicker();
                      else
                          continueWithInstance();
                  } else{
                      showUserNotFoundDialog(email);
                  }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressBar.setVisibility(View.VISIBLE) ;
                }
            };
            task.execute(email);
        }
    }
    /**
     * Starts only if some app resolves the mailto intent; otherwise nothing happens and no message
     * is shown.
     */
    private void sendSupportEmail(String recepient, String subject){
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recepient});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }

    }
    /**
     * Blocking GET with a 3000 ms connect timeout, so it must run off the main thread. Returns
     * true only when the JSON status is true, leaving the result in selectedInstance or
     * instanceChoices plus instanceMode; any I/O, JSON or other exception returns false after a
     * toast.
     */
    private boolean fetchInstancesForEmail(String _email){
        boolean success = false ;
        HttpURLConnection urlConnection = null;
        String response ;
        try {
            // Uri.encode escapes the email so characters such as + and @ stay inside one query
            // value.
            URL url = new URL("https://portal.example/api/getinstancesfromemail?email="+Uri.encode(_email));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(3000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are rejoined with newlines before parsing; the JSON parser ignores that
            // whitespace.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            response = sb.toString();
            Log.d("result", response);
            JSONObject json = new JSONObject(response);
            AppHelper.logMessage(response) ;
            if(json.getBoolean("status")) {
                success = true ;
                JSONArray instanceArray = json.getJSONArray("data");
                // Example: data ["a"] sets selectedInstance to "a" with mode S; ["a","b"] fills a
                // two-element instanceChoices with mode M.
                if(instanceArray.length()== 1)
                {
                    selectedInstance = instanceArray.getString(0) ;
                    instanceMode = "S" ;
                } else {
                    instanceMode = "M" ;
                    instanceChoices = new CharSequence[instanceArray.length()] ;
                    for(int i=0 ; i< instanceArray.length() ; i++){
                        try {
                            instanceChoices[i] = instanceArray.getString(i);
                        } catch (JSONException e) {e.printStackTrace();}
                    }


                }

            }
        } catch (IOException e) {
            success = false ;
            String errMsg = e.getMessage() ;
            AppHelper.logMessage("Server:  Error: " + errMsg);
            // A certificate path validation failure is reported to the user as a wrong device
            // date/time.
            if(errMsg.contains("ExtCertPathValidatorException")) {
                AppHelper.showToast("Your device has invalid date/time set!", activity);
            } else {
                AppHelper.showToast("Unable to connect to Internet", activity);
            }
        } catch (JSONException e) {
            success = false ;
            AppHelper.logMessage("Server:  Error: " + e.getMessage());
            AppHelper.showToast("Server Json Error "+ e.getMessage(), activity);
        } catch(Exception e) {
            success = false ;
            AppHelper.logMessage("Server:  Error: " + e.getMessage());
            AppHelper.showToast("Uknown Server Connection Error "+ e.getMessage(), activity);
        }finally {
            // Disconnect runs on every path, success or failure.
            if(urlConnection != null)
                urlConnection.disconnect();
        }
        return success ;
    }
    /**
     * Contact Us starts a support email to the address in string resources with the entered email
     * in the subject; Cancel clears the field so the user can retype.
     */
    private void showUserNotFoundDialog(final String email){
        AlertDialog alertDialog ;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        alertDialog = builder.create() ;
        alertDialog.setTitle("Sorry! User not found");
        alertDialog.setMessage("We didn't find any valid user for "+ email+ ".\nClick on contact us for help or cancel to try again. ");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Contact Us",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendSupportEmail(getString(R.string.support_email), email+ " is having issue with intranet mobile app");
                        dialog.dismiss();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        emailField.setText("");
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }
    /**
     * Every save here writes to the private preference store named by AppConstants.logTag. This
     * one stores the same value as saveInstance under a different key, and only its result decides
     * whether continueWithInstance proceeds.
     */
    private boolean saveInstanceConfig(String instance){
        return helper.savePreference(
                asContext(),
                AppConstants.logTag, "uknowvainstance_conf", instance,
                Activity.MODE_PRIVATE);
    }
    private boolean saveInstance(String instance){
        return helper.savePreference(
                asContext(),
                AppConstants.logTag, "uknowvainstance", instance,
                Activity.MODE_PRIVATE);
    }
    private boolean saveEmailId(String email){
        return helper.savePreference(
                asContext(),
                AppConstants.logTag, AppConstants.emailIdKey, email,
                Activity.MODE_PRIVATE);
    }
    private boolean saveUsername(String username){
        return helper.savePreference(
                asContext(),
                AppConstants.logTag, "uknowvausername", username,
                Activity.MODE_PRIVATE);
    }
    /**
     * Returns true only when nothing is missing. Otherwise it requests the missing permissions and
     * returns false, and the outcome arrives later in onRequestPermissionsResult under code 10.
     */
    private boolean requestMissingPermissions(){
        boolean success = false ;
        List<String> missingPermissions = new ArrayList<>();
        // check all required dynamic permissions


        for (String permission : requiredPermissions) {
            int res = android.support.v4.content.ContextCompat.checkSelfPermission(asActivity(), permission);
            if (res != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (!missingPermissions.isEmpty()) {
            // request all missing permissions
            final String[] permissions = missingPermissions
                    .toArray(new String[missingPermissions.size()]);
            ActivityCompat.requestPermissions(this, permissions, 10);
        } else {
            success = true ;
        }
        return success;
    }

    /**
     * Choosing an item copies its text into selectedInstance and continues; dismissing the dialog
     * without a choice calls nothing further.
     */
    private void showInstancePicker(){
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
        builder.setTitle("Select your instance");
        builder.setItems(instanceChoices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedInstance = instanceChoices[which].toString() ;

                continueWithInstance();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * The instance is stored before push registration is reset and the username fetched. If the
     * config save fails, a toast shows and the screen finishes with no lookup.
     */
    private void continueWithInstance(){
        if(saveInstanceConfig(selectedInstance)){
            saveInstance(selectedInstance);
            instanceStore.resetRegistration();
            fetchUsername(email, selectedInstance);

            }
        else{
            AppHelper.showToast("Make sure device storage is working", activity);
            finish();
        }

    }
    private Context asContext(){
        return this ;
    }
    /**
     * Asynchronous. Volley delivers callbacks on the main thread, so views and toasts are used
     * directly, and the screen's request queue is built on the first call. On success the
     * username is saved, MainActivity is opened with instance, email and username extras, and
     * this screen finishes.
     */
    public void fetchUsername(final String emailID, final String instance){
        progressBar.setVisibility(View.VISIBLE) ;
        final StringRequest request ;
        // Both query values go through Uri.encode, so an instance name containing spaces or &
        // stays one parameter.
        String url = "https://portal.example/api/getinstanceusernamefromemail?email="+Uri.encode(emailID)+"&instance="+Uri.encode(instance);
        request = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressBar.setVisibility(View.GONE);
                        try {
                            JSONObject json = new JSONObject(response);
                            // Reading status as a string gives its text form, so a false status
                            // makes the toast below show "false".
                            statusMessage = json.getString("status");
                            if(! json.getBoolean("status")) {
                                Toast.makeText(asActivity(), statusMessage, Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                username = json.getString("data");
                                Toast.makeText(asActivity(), username, Toast.LENGTH_LONG).show();
                                saveUsername(username);
                                Intent i = new Intent(asContext(), MainActivity.class);
                                Bundle data = new Bundle() ;
                                data.putString("instance", selectedInstance) ;
                                // This uses the email field set by the login button;
                                // continueWithInstance passes that same field as emailID.
                                data.putString("email", email) ;
                                data.putString("username", username) ;
                                i.putExtras(data) ;
                                startActivity(i);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(asActivity(), "Server Json Error " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                error.printStackTrace();
                Toast.makeText(asActivity(), error.toString(), Toast.LENGTH_LONG).show();
            }
        });
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(asActivity());
        requestQueue.add(request) ;
    }
    /**
     * Only the login button and email field are made visible; other controls keep their layout
     * visibility.
     */
    void showLoginControls(){
        extUserButton.setVisibility(View.VISIBLE);
        emailField.setVisibility(View.VISIBLE) ;
    }
    Activity asActivity(){
        return this ;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        helper = new AppHelper(asContext(), AppConstants.logTag);
        instanceStore = new PushNotificationManager(asContext(), AppConstants.logTag);
        signupButton = (TextView)findViewById(R.id.btn_Signup);
        extUserButton = (Button)findViewById(R.id.btn_Ext_usr);
        referButton = (Button)findViewById(R.id.btn_Refer);
        emailField = (EditText) findViewById(R.id.et_emailid);
        logoView = (ImageView) findViewById(R.id.top_logo);
        signupText = (TextView) findViewById(R.id.txt_signup);
        progressBar = (ProgressBar) findViewById(R.id.progressBarEmail);


        // readPreference returns "" for a missing key, which is the value every later splashFlag
        // check tests.
        splashFlag = helper.readPreference(
                asContext(),
                AppConstants.logTag, AppConstants.splashFlagKey,
                Activity.MODE_PRIVATE);
        if(splashFlag.equals(""))
            showLoginControls();

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This screen finishes after opening signup, so Back from there does not return
                // here.
                startActivity(new Intent(asContext(), CreateInstanceActivity.class).putExtra("currentURL", "https://portal.example/api/createinstance?package=intr"));
                finish();
            }
        });
        extUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Kept in the field so the later username fetch can pass it on as the email extra.
                email = emailField.getText().toString();

                // Only text matching the email pattern reaches verifyEmail; anything else gets a
                // toast.
                if(helper.isValidEmail(email))
                    verifyEmail(email);
                else
                    AppHelper.showToast("Email Invalid!", activity);
            }
        });
        referButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(asContext(), Refer_Contacts.class));
                // Finishes like the signup button, removing this screen from the back stack.
                finish();
            }
        });

    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Every requested permission must be granted. With an empty flag and all granted, this
        // returns without finishing so the login form stays. With the flag set and all granted,
        // MainActivity opens at once with no splash delay. Any denial shows a toast and finishes.
        switch (requestCode) {
            case 10:
                // An empty grantResults, as on a cancelled request, counts as denied; example:
                // GRANTED, DENIED, GRANTED gives false.
                boolean allGranted = grantResults.length > 0;
                for (int result : grantResults) allGranted &= result == PackageManager.PERMISSION_GRANTED;
                if (allGranted) {
                    if(splashFlag.equals(""))
                        return;
                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(i);
                } else {
                    AppHelper.showToast("Please re-open the app & accept all the permissions to proceed. ", asActivity());
                }
                finish();
                break;
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, so permissions are rechecked and the timed
        // forward is posted again; when anything is missing, nothing is posted here and forwarding
        // is left to onRequestPermissionsResult.
        if(requestMissingPermissions()) {
            if (!splashFlag.equals(""))
            {
                // After splashDelayMs MainActivity opens and this screen finishes; onStop removes
                // the pending post if the screen is left first.
                splashHandler.postDelayed(new Runnable() {

                    /*
                     * Showing splash screen with a timer.
                     */

                    @Override
                    public void run() {
                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(i);

                        // close this activity
                        finish();
                    }
                }, splashDelayMs);
            }
        }

    }
    @Override
    protected void onStop() {
        super.onStop();
        // onStart posts the timed forward again when the screen is visible once more.
        splashHandler.removeCallbacksAndMessages(null);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) requestQueue.stop();
    }
    /**
     * Delay in milliseconds before a returning user is forwarded; static, so shared by every
     * instance of this screen.
     */
    private static int splashDelayMs = 3000 ;

}
