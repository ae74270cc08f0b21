package com.belrorel.uknowvamobileapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * settings list contains 2 options- select instance, subscribe/unsubscribe to
 * notifications <br>
 * 
 * 1. determine which option was selected <br>
 * 2. if instance was selected, let user select an uknowva instance <br>
 * 3. notifications- allow user to either subscribe/unsubscribe to uknowva
 * notifications
 */
public class SettingsActivity2 extends android.support.v7.app.AppCompatActivity {

	// progress bar on the subscription dialog
	public static ProgressBar subscriptionProgressBar;
	/**
	 * Assigned only in showSelectInstanceDialog. The instance check task shows and hides it.
	 */
	private ProgressBar  selectInstanceProgressBar;
	
	// switch on subscription dialog to subscribe/unsubscribe to notifications
	public static Switch notificationSwitch;
	
	// message returned by the server when checking an instance
	private String serverMessage = "";

	// pending instance value, cleared once the instance check completes
	private String pendingInstance = "";

	// message logger
	private AppHelper uiLogger = null;

	// activity
	private Activity activity = this;

	// dialog which user interacts with
	private AlertDialog dialog = null;

	// access to uknowva shared preferences and server calls
	private PushNotificationManager prefs = null;

	// list items in settings activity:
	// 1. enable/disable notifications
	// 2. select instance

	// settings text strings
	private final String[] menuTitles = { "Notification", "Instance" };

	// settings icons
	private final Integer[] menuIcons = { R.drawable.icon_notification_flat_64, R.drawable.icon_instance_flat_64 };

	private static List<Object> items;

	// this text is shown when there is no user id to subscribe with
	private TextView subscriptionNote = null;

	// toolbar instance for this activity
	private Toolbar toolbar = null;

	// activity's custom list adapter
	private SettingsListAdapter settingsAdapter = null;

	// list that displays the settings
	private ListView settingsList = null;
	
	// user inputs his instance here
	private EditText instanceInput = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings2);

		// initiate toolbar
		toolbar = (Toolbar) findViewById(R.id.app_bar);
		
		// set toolbar to be the action bar
		setSupportActionBar(toolbar);
		
		// message logger bound to uknowva's shared preferences file
		uiLogger = new AppHelper(getAppContext(), AppConstants.logTag);

		// access to uknowva shared preferences file
		prefs = new PushNotificationManager(this, AppConstants.logTag);

		// initialize settings list
		settingsList = (ListView) findViewById(R.id.Settings_list);

		// show this action bar as a back button
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		} catch (NullPointerException e) {
			uiLogger.showToast("Could not set back button-" + e.getMessage(), activity);
		} catch (Exception e) {
			uiLogger.showToast("Some error occurred while setting up back button", activity);
		}

		// custom list adapter that displays settings in a specific format (see
		// settings_list.xml)
		settingsAdapter = new SettingsListAdapter(this, R.layout.settings_list, menuTitles, menuIcons);

		settingsList.setAdapter(settingsAdapter);

		// change resources based on which settings option was selected
		settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// do stuff based on which item was selected
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// user selected to change his instance
					if (position == Arrays.asList(menuTitles).indexOf("Instance")) {

						// Positions are matched by looking titles up in menuTitles. Reordering
						// that array keeps each click on the right dialog as long as the adapter
						// shows the same order.
						showSelectInstanceDialog();
						
					// user selected to access notifications
					} else if (position == Arrays.asList(menuTitles).indexOf("Notification")) {

						showNotificationDialog();

					}
			}
		});
	}

	/**
	 * validates the instance the user submitted: <br>
	 * 1. normalize the input and check it with the instance check server <br>
	 * 2. if the instance changed, unregister the device id on the previous
	 * instance server and store the new instance <br>
	 * 3. open main activity on success, otherwise the select instance screen
	 * 
	 * @param instance
	 */
	private void saveInstance(String instance) {

		// user entered a valid instance (and not empty string or null)
		if (instance != null && !instance.isEmpty()) {
			
			// checkInstance runs off the main thread. onPreExecute and onPostExecute run on the
			// main thread, so views and startActivity are only touched there.
			new AsyncTask() {

				/**
				 * validate user entered valid instance
				 * 
				 */
				protected Boolean checkInstance(String... params) {

					// Normalization example: " Example.COM/ " becomes "example.com", then gets
					// AppConstants.protocol + "://" in front. Only one trailing slash is dropped, so
					// "example.com//" keeps one.
					boolean isInstanceValid = false;
					prefs.log("instance before space filter=" + instanceUrl);
					
					// remove spaces
					instanceUrl = instanceUrl.replaceAll("\\s", "");
					prefs.log("instance after space filter=" + instanceUrl);

					// make sure user did not enter uppercase in the instance
					instanceUrl = instanceUrl.toLowerCase();

					// remove '/' from the end of uknowva instance
					if (instanceUrl.endsWith("/")) {

						instanceUrl = instanceUrl.substring(0, instanceUrl.length() - 1);
					}

					// instance does not contain http:// or https://
					boolean containsHTTP_OR_HTTP = (instanceUrl.matches("^(http|https)://.*$"));
					prefs.log("url containsHTTP_OR_HTTP = " + containsHTTP_OR_HTTP);

					if (!containsHTTP_OR_HTTP) {

						instanceUrl = AppConstants.protocol + "://" + instanceUrl;
					}

					// get rid of 'www.' from user's instance

					// http://
					instanceUrl = instanceUrl.replaceAll("http://www\\.", "http://");
					// https://
					instanceUrl = instanceUrl.replaceAll("https://www\\.", "https://");

					// check that instance is valid
					isInstanceValid = isInstanceValid(instanceUrl);

					// success: user submitted a valid instance
					if (isInstanceValid) {
						
						// The comparison uses the normalized value, so a stored instance typed
						// again with other case or spaces takes the store-only branch.
						prefs.log("check what instance is sent for check = " + instanceUrl);

						// user changed his instance:
						// 1. unregister id from previous instance server
						// 2. modify instance in sh. pref.
						if (!instanceUrl.equals(prefs.getInstanceUrl()) && !prefs.getInstanceUrl().isEmpty()) {

							prefs.log("instance!=u.getUknowvaInstanceShPref()=" + instanceUrl + " "
									+ prefs.getInstanceUrl());

							// The device ID is unregistered on the previously stored instance
							// before the new one is saved. If that reply is not JSON with success
							// equal to 1, the new instance is not stored and the check counts as
							// failed.
							HashMap<String, String> requestParams = new HashMap<String, String>();

							// 1. make a server call to previous server
							String url = prefs.getInstanceUrl() + AppConstants.unregisterPath;
							requestParams.put("deviceID", prefs.getDeviceId());
							String result = prefs.postToServer(url, requestParams);

							try {

								// convert result to json
								JSONObject json = new JSONObject(result);

								// A missing "success" key throws JSONException, which is caught
								// below as a failure.
								boolean idSyncSuccessfull = json.getInt("success") == 1;

								// unregistered id on prev instance
								if (idSyncSuccessfull) {

									// store new instance in shared
									// preferences
									if (prefs.resetRegistration()
											&& storeInstance(instanceUrl)) {

										// Reached only when resetRegistration returns true and
										// storeInstance then succeeds. storeInstance is skipped
										// when resetRegistration is false.
										isInstanceValid = true;

										// could not store new instance in shared
										// preferences
									} else {
										isInstanceValid = false;
									}

									// could not unregister id on prev instance
									// server
								} else {
									isInstanceValid = false;
								}

							} catch (JSONException e) {
								isInstanceValid = false;
							} catch (Exception e) {
								isInstanceValid = false;
							}

						} else {
							// Same instance as stored, or none stored yet, so nothing is unregistered
							// and the result depends only on the shared preferences write.
							isInstanceValid = storeInstance(instanceUrl);
						}
					}

					return isInstanceValid;
				}

				@Override
				protected Object doInBackground(Object[] params) {
					return checkInstance((String[]) params);
				}

				@Override
				protected void onPreExecute() {
					// Relies on dialog and selectInstanceProgressBar still holding the views set
					// up in showSelectInstanceDialog.
					super.onPreExecute();
					// show progress bar when user request is being processed
					selectInstanceProgressBar.setVisibility(ProgressBar.VISIBLE);

					// make sure user does not hit the button again
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}

				@Override
				protected void onPostExecute(Object result) {
					handleResult((Boolean) result);
				}

				protected void handleResult(Boolean isInstanceValid) {

					super.onPostExecute(isInstanceValid);
					
					Intent intent;

					// instance check was successful
					if (isInstanceValid) {

						// instance was set
						if (storeConfInstance(instanceUrl)) {

							selectInstanceProgressBar.setVisibility(ProgressBar.GONE);

							// open main activity
							intent = new Intent(getAppContext(), MainActivity.class);

							// pass the instance to main activity
							intent.putExtra("instance", instanceUrl);

							// make sure that when user presses the back button
							// he does not go back to the settings page
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

							startActivity(intent);

							// failed to store the instance
						} else {

							// update status in custom log
							uiLogger.showToast("Unable to set Uknowva Instance to device", activity);

							// inform user that device instance was not set
							intent = new Intent(getAppContext(), SelectInstance.class).putExtra("errorMsg",
									"Make sure device storage is working");
							startActivity(intent);
						}

					} else {

						// inform user instance is invalid
						intent = new Intent(getAppContext(), SelectInstance.class);

						// store the instance inside shared preferences anyway
						if (storeInstance(instanceUrl)) {

							// pass server message to select instance
							intent.putExtra("errorMsg", serverMessage);

						} else {
							intent.putExtra("errorMsg", "Make sure device storage is working");
						}

						startActivity(intent);
					}

					// Set to null here, not back to the empty string it started with.
					pendingInstance = null;
					// Every outcome ends here, so this activity always finishes after an instance
					// check, whether it passed or failed.
					closeActivity();
				}

				// instance being checked; normalized in the background
				String instanceUrl = "";
				{
					// Runs when the task is built, before execute, so the field starts as the raw
					// input. checkInstance ignores its params and rewrites this field in the
					// background, and handleResult later reads the normalized value.
					instanceUrl = instance;
				}

			}.execute(new String[] { instance });

		} else {

			// Null or empty input never starts a network call, and the user goes straight to
			// SelectInstance.
			uiLogger.showToast("Please input a valid instance!", activity);

			Intent selectInstanceIntent = new Intent(getAppContext(), SelectInstance.class).putExtra("errorMsg",
					"Please input a valid instance!");
			startActivity(selectInstanceIntent);

			// close this activity, since uknowva should move forward to display
			// select instance screen
			finish();
		}

	}

	/**
	 * check with the instance check server if the uknowva instance is valid
	 * 
	 * @param instance
	 * @return true or false
	 */
	private boolean isInstanceValid(String instance) {

		HttpURLConnection connection = null;

		// Uri.encode keeps the instance's "://" and "/" inside the url query parameter instead of
		// splitting the check URL.
		try {
			// connect to the instance check server
			URL uknowvaInstanceUrl = new URL("https://instance-check.example/api/checkinstance?url="
					+ Uri.encode(instance));

			// The 3000 ms limit applies to connecting only.
			connection = (HttpURLConnection) uknowvaInstanceUrl.openConnection();
			connection.setConnectTimeout(3000);

			// read instance status from server
			BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line;

			while ((line = rd.readLine()) != null) {
				sb.append(line).append("\n");
			}

			String result = sb.toString();
			Log.d("result", result);

			// convert server response to json
			JSONObject json = new JSONObject(result);
			uiLogger.logMessage(result);

			// keep the message server sent back
			serverMessage = json.getString("message");

			// return isvalid
			return json.getBoolean("isvalid");

		} catch (IOException e) {

			// serverMessage may still hold a message from an earlier check, since it is only set
			// after a successful parse.
			uiLogger.logMessage("Server: " + serverMessage + " Error: " + e.getMessage());
			uiLogger.showToast("Unable to connect to Internet", activity);
			return false;

		} catch (JSONException e) {

			uiLogger.logMessage("Server: " + serverMessage + " Error: " + e.getMessage());
			uiLogger.showToast("Server Json Error " + e.getMessage(), activity);
			return false;

		} catch (Exception e) {

			uiLogger.logMessage("Server: " + serverMessage + " Error: " + e.getMessage());
			uiLogger.showToast("Uknown Server Connection Error " + e.getMessage(), activity);
			return false;

		} finally {

			// Runs after every return above, so the connection is released on success and on each
			// error path.
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * actually store the instance in shared preferences
	 * 
	 * @param instance
	 * @return
	 */
	private boolean storeInstance(String instance) {
		return uiLogger.savePreference(getAppContext(), AppConstants.logTag, "uknowvainstance", instance, MODE_PRIVATE);
	}

	/**
	 * store the confirmed instance in shared preferences
	 * 
	 * @param instance
	 * @return
	 */
	private boolean storeConfInstance(String instance) {
		return uiLogger.savePreference(getAppContext(), AppConstants.logTag, "uknowvainstance_conf", instance, MODE_PRIVATE);
	}

	/**
	 * dialog which let's user subscribe/unsubscribe to notifications
	 */
	private void showNotificationDialog() {

			// subscribe/unsubscribe dialog presented to user
			LayoutInflater inflater = LayoutInflater.from(getAppContext());
			View subscriptionChoiceView = inflater.inflate(R.layout.notification_subscription_dialog, null);
			dialog = new AlertDialog.Builder(this).create();
			dialog.setView(subscriptionChoiceView);
			dialog.setCancelable(true);

			// consists of text and switch
			notificationSwitch = (Switch) subscriptionChoiceView.findViewById(R.id.switch1);
			subscriptionNote = (TextView) subscriptionChoiceView.findViewById(R.id.subscriptionDialogNote);

			// around the switch to provide feedback
			subscriptionProgressBar = (ProgressBar) subscriptionChoiceView.findViewById(R.id.progressBar2);

			// set status of switch by user id subscription status on GCM
			String userID = prefs.readSetting(AppConstants.userIdKey);
			prefs.log("userID openNotificationSubscriptionDialog=" + userID);

			boolean subscribedToGCM = prefs.isNotificationsEnabled();
			prefs.log("subscribedToGCM=" + subscribedToGCM);

			// The checked state is set before the listener is attached, so opening the dialog does
			// not trigger subscribe or unsubscribe.
			notificationSwitch.setChecked(subscribedToGCM);

			// no user id to subscribe to gcm to receive notifications
			if (userID.isEmpty()) {
				// Without a user ID the switch cannot be toggled, and the note is shown instead.
				notificationSwitch.setEnabled(false);
				subscriptionNote.setVisibility(TextView.VISIBLE);
			}

			notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				/**
				 * user wants to subscribe/unsubscribe to notifications
				 */
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// subscribe user id
					if (isChecked) {

						// Subscribing uses the user ID, while unsubscribing below uses the device
						// ID.
						prefs.fetchTokenAndRegister(userID);

						// unsubscribe this device
					} else {
						prefs.unsubscribe(prefs.getDeviceId());
					}
				}
			});

			dialog.show();
	}

	/**
	 * returns context to be used as application context
	 * 
	 * @return
	 */
	private Context getAppContext() {
		return getApplicationContext();
	}

	/**
	 * closes this activity
	 */
	private void closeActivity() {
		this.finish();
	}

	/**
	 * a dialog that allows user to provide an instance
	 */
	private void showSelectInstanceDialog() {

		// user chose to select instance
		LayoutInflater inflater = LayoutInflater.from(getAppContext());
		View selectInstanceDialog = inflater.inflate(R.layout.select_instance_dialog, null);
		dialog = new AlertDialog.Builder(this).create();
		dialog.setView(selectInstanceDialog);

		// in case user does not have instance, he can't cancel the insertion
		// of an instance
		dialog.setCancelable(prefs.hasConfiguredInstance());

		// title of dialog asking user to select own instance
		dialog.setTitle(getResources().getString(R.string.selectInstance));
		dialog.setMessage(getResources().getString(R.string.instanceExample));

		// progress bar shown while the instance is being checked
		selectInstanceProgressBar = (ProgressBar) selectInstanceDialog.findViewById(R.id.selectInstancePBar);

		// grab user input
		instanceInput = (EditText) selectInstanceDialog.findViewById(R.id.input_your_instance);
		// Prefilled with the stored instance, so the user can submit it as is.
		instanceInput.setText(prefs.getInstanceUrl());

		// show user buttons to select and not select instance
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Done", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

					String userInstance = instanceInput.getText().toString();

					saveInstance(userInstance);
			}
		});

		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// if user does not have an instance, he must insert one!
				if (!prefs.hasConfiguredInstance()){

					// With no stored instance, cancelling closes the whole settings screen rather
					// than leaving it without an instance.
					finish();
				}else {
					// The dialog parameter shadows the field, so the outer reference is needed to
					// dismiss it.
					SettingsActivity2.this.dialog.dismiss();
				}
			}
		});

		dialog.show();
	}

	/**
	 * back button on action bar override implementation
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:

			// Closes this screen, and the event still goes on to super.
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// log activity lifecycle event
		uiLogger.logMessage("onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
