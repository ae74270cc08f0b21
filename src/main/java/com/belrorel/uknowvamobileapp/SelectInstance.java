/*
 * Asks for an instance address in a dialog that cannot be cancelled, normalises the address,
 * checks it with a remote check service and saves it. submitInstance does the work in an
 * AsyncTask. The background step cleans the input, stores it as the unconfirmed instance
 * preference and calls verifyInstance. The UI step then either saves the confirmed preference and
 * opens MainActivity, or restarts this screen with an errorMsg extra. onCreate reads that extra
 * from the intent or the saved state and shows it as a toast. serverMessage is written by
 * verifyInstance on the worker thread and read afterwards in onPostExecute.
 */
package com.belrorel.uknowvamobileapp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectInstance extends AppCompatActivity implements View.OnClickListener {
    private android.support.v7.app.AlertDialog dialog;
    private EditText instanceInput;
    private ProgressBar progressBar;
    /**
     * errorMessage defaults to empty, so onCreate shows no toast when no errorMsg extra is passed.
     */
    private String serverMessage= "", errorMessage="";
    private Activity activity=this;
    private AppHelper appHelper;
    private PushNotificationManager sessionStore=null;


    /**
     * For example, the input " My Site/ " becomes "mysite" after removing whitespace, lower-casing
     * and dropping one trailing slash. Because it has no http or https scheme,
     * AppConstants.protocol and "://" are then put in front.
     */
    private void submitInstance(String input) {
        if(!input.isEmpty() && input != null) {
            String instance = input;
            new AsyncTask<String, Integer, Boolean>(){
                // The task keeps its own copy because doInBackground rewrites it, and
                // onPostExecute saves that final form and passes it to MainActivity.
                String url = instance;
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                protected Boolean doInBackground(String... strings) {
                    sessionStore.log("instance before space filter="+url);
                    url = url.replaceAll("\\s","");
                    sessionStore.log("instance after space filter="+url);
                    url = url.toLowerCase();
                    if (url.endsWith("/")) {
                        url = url.substring(0, url.length() - 1);
                    }

                    // Only an http or https scheme counts; any other input gets the default
                    // protocol prefix.
                    boolean hasProtocol=url.matches("^(http|https)://.*$");
                    sessionStore.log("url containsHTTP_OR_HTTP = "+hasProtocol);
                    if(!hasProtocol){
                        url=AppConstants.protocol+"://"+url;
                    }

                    if(storeInstance(url)){
                        url=url.replaceAll("http://www\\.","http://");
                        url=url.replaceAll("https://www\\.","https://");
                        sessionStore.log("check what instance is sent for check = "+url);
                        return verifyInstance(url);
                    }

                    return false;
                }

                @Override
                protected void onPostExecute(Boolean isVerified) {
                    super.onPostExecute(isVerified);
                    // Only a verified instance that was also saved opens MainActivity and resets
                    // the push registration.
                    if(isVerified){
                        if(storeConfInstance(url)){
                            sessionStore.resetRegistration();
                            progressBar.setVisibility(View.GONE);
                            startActivity(new Intent(getAppContext(), MainActivity.class).putExtra("instance", url));
                        } else{
                            appHelper.showToast("Unable to set Uknowva Instance to device",activity);
                            startActivity(new Intent(getAppContext(), SelectInstance.class).putExtra("errorMsg", "Make sure device storage is working"));
                        }
                    } else{
                        // storeInstance writes the preference again here, and its result
                        // chooses between the server message and the storage message.
                        startActivity(new Intent(getAppContext(), SelectInstance.class).putExtra("errorMsg", storeInstance(url)? serverMessage :"Make sure device storage is working"));
                    }
                    // Every path ends by closing this screen. A retry runs in the fresh copy
                    // started above.
                    errorMessage =null;
                    closeScreen();
                }
            }.execute(instance);
        } else{
            appHelper.showToast("Please input a valid instance!", this.activity);
            appHelper.logMessage("check instance URL -"+input);
            startActivity(new Intent(getAppContext(), SelectInstance.class).putExtra("errorMsg", "Please input a valid instance!"));
            finish();
        }
    }

    private boolean storeConfInstance(String newUrl){
        return appHelper.savePreference(getAppContext(), AppConstants.logTag, "uknowvainstance_conf", newUrl, MODE_PRIVATE);
    }

    /**
     * Returns the isvalid flag of the service's JSON reply and keeps its message in serverMessage.
     * The whole base URL is percent-encoded as one query value. A missing message or isvalid key
     * raises JSONException and yields false. Only the connect timeout is set, at 3000 ms. Every
     * failure path logs, shows a toast and returns false.
     */
    private boolean verifyInstance(String baseUrl){
        HttpURLConnection connection = null;
        try{
            String encoded = Uri.encode(baseUrl);
            URL url = new URL("https://api.example/api/checkinstance?url="+encoded);
            connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout(3000);

            BufferedReader responseStream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = responseStream.readLine()) != null) {
                result.append(line).append("\n");
            }
            String responseStr= result.toString();
            Log.d("result", responseStr);

            JSONObject jObj = new JSONObject(responseStr);
            appHelper.logMessage(responseStr);
            serverMessage= jObj.getString("message");
            Log.w("SERVERMSG",""+serverMessage);
            return jObj.getBoolean("isvalid");
        } catch(IOException e){
            String exceptionMessage= e.getMessage();
            appHelper.logMessage("Server: "+serverMessage+" Error: "+exceptionMessage);
            // A certificate-path validation failure is reported to the user as a device clock
            // problem; every other IOException is reported as a connection problem.
            if(exceptionMessage.contains("ExtCertPathValidatorException")){
                appHelper.showToast("Your device has invalid date/time set!",activity);
            } else{
                appHelper.showToast("Unable to connect to Internet",activity);
            }
            return false;
        } catch(JSONException jsone){
            appHelper.logMessage("Server: "+serverMessage+" Error: "+jsone.getMessage());
            appHelper.showToast("Server Json Error "+jsone.getMessage(),activity);
            return false;
        } catch(Exception e){
            appHelper.logMessage("Server: "+serverMessage+" Error: "+e.getMessage());
            appHelper.showToast("Uknown Server Connection Error "+e.getMessage(),activity);
            return false;
        } finally{
            if(connection!=null)
            connection.disconnect();
        }
    }

    private boolean storeInstance(String newUrl){
        return appHelper.savePreference(getAppContext(), AppConstants.logTag, "uknowvainstance", newUrl, MODE_PRIVATE);
    }

    /**
     * Shared exit for both the back button and the end of the submit task.
     */
    private void closeScreen(){

        finish();
    }

    private Context getAppContext() {
        return getApplicationContext();
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_instance);
        // Keeps the layout from resizing when the keyboard opens over the dialog.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // A fresh launch reads errorMsg from the intent, while a recreated activity reads it from
        // the saved state.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras != null && extras.containsKey("errorMsg")) {
                errorMessage =extras.getString("errorMsg");
            }
        } else{

            if(savedInstanceState.containsKey("errorMsg")) {
                errorMessage = savedInstanceState.getString("errorMsg");
            }
        }
        // The helpers must exist before the dialog's Done handler and the submit task use them for
        // logging and storage.
        appHelper= new AppHelper(getAppContext(),AppConstants.logTag);
        sessionStore = new PushNotificationManager(getAppContext(),AppConstants.logTag);
        appHelper.logMessage("onCreate called..");
        LayoutInflater layoutInflater = LayoutInflater.from(getAppContext());
        View promptView = layoutInflater.inflate(R.layout.select_instance_dialog, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this).create();
        dialog.setView(promptView);
        // Not cancelable, so the dialog closes only through Done or Cancel.
        dialog.setCancelable(false);
        dialog.setTitle(getResources().getString(R.string.selectInstance));
        dialog.setMessage(getResources().getString(R.string.instanceExample));

        progressBar=(ProgressBar) promptView.findViewById(R.id.selectInstancePBar);
        instanceInput = (EditText) promptView.findViewById(R.id.input_your_instance);
        // Pre-fills the field with the instance URL held by the session store.
        instanceInput.setText(sessionStore.getInstanceUrl());

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String instanceUrl = instanceInput.getText().toString();
                        submitInstance(instanceUrl);
                    }
                });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        finish();
                    }
                });

        dialog.show();

        // The message passed in by a failed submit attempt is shown once the dialog is already
        // visible.
        if(!errorMessage.isEmpty()){
            appHelper.showToast(errorMessage, activity);
        }
    }
}
