/*
 * Collects a username, a password and an operator picked from a list, logs the user in, and
 * records the outcome in preferences. onCreateView and onResume fill the fields from stored
 * values, and editor actions and button clicks all go through onClick. login checks the fields,
 * shows a progress dialog and tests whether the web is reachable. If it is not and the hotspot is
 * supported, it first connects through Connector and only then starts LoginTask. LoginTask posts
 * the hashed credentials, LoginParser reads the freeuser element of the XML reply, and on success
 * onPostExecute stores the login, broadcasts ACTION_LOGIN and finishes the activity.
 */
package com.daltator.wififree.popups;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daltator.wififree.R;
import com.daltator.wififree.gcm.ServerUtilities;
import com.daltator.wififree.library.connectors.ConnectionListener;
import com.daltator.wififree.library.connectors.Connector;
import com.daltator.wififree.library.utils.ConnectionChecker;
import com.daltator.wififree.library.utils.ConnectionCheckerListener;
import com.daltator.wififree.library.utils.ConnectorUtils;
import com.daltator.wififree.models.DaltatorOperatorManager;
import com.daltator.wififree.utils.AnalyticsManager;
import com.daltator.wififree.utils.DaltatorPreferencesManager;
import com.daltator.wififree.utils.DaltatorToast;
import com.daltator.wififree.utils.DaltatorUtils;
import com.daltator.wififree.utils.Ln;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * Login fragment.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, DialogInterface.OnCancelListener, AdapterView.OnItemClickListener {
	/**
	 * Broadcast sent when the login is canceled.
	 */
	public static final String ACTION_CANCEL_LOGIN = "com.daltator.wififree.ACTION_CANCEL_LOGIN";

	/**
	 * Broadcast sent by LoginTask after a successful login, just before the hosting activity is
	 * finished.
	 */
	public static final String ACTION_LOGIN = "com.daltator.wififree.ACTION_LOGIN";

	/**
	 * Flag to show the register button, default false. The button shows a registration dialog activity.
	 */
	public static final String INCLUDE_REGISTER_BUTTON = "includeRegisterButton";

	private EditText usernameText;

	private EditText passwordText;

	private Button cancelButton;

	private Button loginButton;

	private Button networkButton;

	private Button registerButton;

	/**
	 * Operator names in the same order as networksAndCountryList, so a position picked in the
	 * chooser indexes this array; the network button shows the chosen name prefixed with '@'.
	 */
	private String[] networksList;

	private String[] networksAndCountryList;

	/**
	 * In-form login button; it is hidden when the register button is shown, but the password
	 * field's editor action still clicks it through onClick.
	 */
	private Button hiddenLoginButton;

	private LoginTask loginTask;

	/**
	 * Hosting activity, set in onAttach; used for preferences, toasts and system services, also
	 * from asynchronous callbacks.
	 */
	private Context context;

	private ProgressDialogFragment progressDialogFragment;

	private AlertDialogFragment operatorDialogFragment;

	/**
	 * Listener registered with the Connector singleton during the latest hotspot login; kept so it
	 * can be removed before a new one is added and in onDestroy.
	 */
	private ConnectionListener connectionListener;

	/**
	 * The password typed, kept in memory only while the login screen lives (pause, rotation).
	 */
	private static String typedPassword = "";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		
		Ln.d("DALTATOR LoginPopup open");
		this.usernameText = (EditText) view.findViewById(R.id.username);
		this.usernameText.setOnEditorActionListener(this);
		this.passwordText = (EditText) view.findViewById(R.id.password);
		this.passwordText.setOnEditorActionListener(this);
		this.networkButton = (Button) view.findViewById(R.id.buttonNetwork);
		this.networkButton.setOnClickListener(this);
		view.findViewById(R.id.buttonForgotPassword).setOnClickListener(this);
		this.hiddenLoginButton = (Button) view.findViewById(R.id.buttonLogin);
		this.hiddenLoginButton.setOnClickListener(this);
		this.cancelButton = (Button) view.findViewById(R.id.login_cancel_button);
		this.cancelButton.setOnClickListener(this);
		this.loginButton = (Button) view.findViewById(R.id.login_accept_button);
		this.loginButton.setOnClickListener(this);

		Bundle bundle = getArguments();

		// The register button only appears when the arguments set INCLUDE_REGISTER_BUTTON, and
		// then it takes the place of the in-form login button.
		if (bundle != null && bundle.getBoolean(INCLUDE_REGISTER_BUTTON)) {
			view.findViewById(R.id.registerHint).setVisibility(View.VISIBLE);
			this.registerButton = (Button) view.findViewById(R.id.buttonRegister);
			this.registerButton.setOnClickListener(this);
			this.registerButton.setVisibility(View.VISIBLE);
			this.hiddenLoginButton.setVisibility(View.GONE);
		}

		// Both arrays must be loaded before fillDataFields, which reads networksList at the stored
		// operator index.
		this.networksList = DaltatorOperatorManager.getOperators(this.context);
		this.networksAndCountryList = getResources().getStringArray(R.array.loginOperatorsList);

		fillDataFields();

		return view;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.buttonNetwork) {
			Ln.d("Button Operator Pressed");

			ListView operatorListView = new ListView(this.context);
			operatorListView.setCacheColorHint(Color.WHITE);

			operatorListView.setOnItemClickListener(this);

			// The list shows the operator-with-country labels, while onItemClick reads the
			// operator name at the same position in networksList.
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this.context, R.layout.custom_dialog_row, this.networksAndCountryList);
			operatorListView.setAdapter(dataAdapter);

			this.operatorDialogFragment = new AlertDialogFragment(getActivity());
			this.operatorDialogFragment.setTitle(R.string.chooseNetwork);
			this.operatorDialogFragment.setContentView(operatorListView);
			this.operatorDialogFragment.setNegativeButton(android.R.string.cancel, null);
			this.operatorDialogFragment.show(getActivity());
		} else if (id == R.id.buttonForgotPassword) {
			// Stores the shown operator without its '@' and in lower case, e.g. "@Net" becomes
			// "net", before the recovery URL is requested.
			DaltatorPreferencesManager.setStringValue("operator", this.networkButton.getText().toString().trim().substring(1).toLowerCase());
			Intent intent = new Intent(getActivity(), WebViewDialogActivity.class);
			intent.putExtra("url", DaltatorOperatorManager.getPasswordRecoverUrl(this.context));
			startActivity(intent);
		} else if (id == R.id.buttonLogin || id == R.id.login_accept_button) {
			Ln.d("DALTATOR LoginFragment - LoginPressed");
			login();

		} else if (id == R.id.login_cancel_button) {

			// Send intent to cancel.
			this.context.sendBroadcast(new Intent(ACTION_CANCEL_LOGIN));

		} else if (id == R.id.buttonRegister) {
			Ln.d("DALTATOR LoginFragment - RegisterPressed");

			/*
			 * Intent for the Registration screen.
			 */
			Intent signUpIntent = new Intent(getActivity(), SignUpDialogActivity.class);
			startActivity(signUpIntent);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The username field opens the network chooser, the password field starts the login.
		if (v == this.usernameText) {
			// Both branches go through onClick so they behave like the buttons; returning false
			// leaves the default editor handling in place.
			onClick(this.networkButton);
		} else if (v == this.passwordText) {
			onClick(this.hiddenLoginButton);
		}
		return false;
	}

	/**
	 * Called to cancel a dialog.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// Reached when the progress dialog is canceled: any open operator chooser is closed, and a
		// running LoginTask is canceled so that its onPostExecute does not run.
		if (this.operatorDialogFragment != null) {
			try {
				this.operatorDialogFragment.dismiss();
			} catch (Exception e) {
				Ln.e(e, "Error dismissing the operator dialog fragment.");
			}
			this.operatorDialogFragment = null;
		}
		if (this.loginTask != null && this.loginTask.getStatus() == AsyncTask.Status.RUNNING) {
			this.loginTask.cancel(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes networksList, which has to line up with the labels shown in the list.
		this.networkButton.setText("@" + this.networksList[position]);
		if (this.operatorDialogFragment != null) {
			try {
				this.operatorDialogFragment.dismiss();
			} catch (Exception e) {
				Ln.e(e, "Error dismissing the operator dialog fragment.");
			}
			this.operatorDialogFragment = null;
		}
	}

	public void login() {
		String username = this.usernameText.getText().toString().trim();
		String operator = this.networkButton.getText().toString().trim();
		String password = this.passwordText.getText().toString().trim();

		// The username and network are remembered even if validation fails; the password handed
		// over by sign-up is dropped so later fills fall back to typedPassword.
		DaltatorPreferencesManager.setStringValue("LAST_USER_LOGGED_IN", username);
		DaltatorPreferencesManager.remove("LAST_PASS_LOGGED_IN");
		DaltatorPreferencesManager.setStringValue("LAST_NETWORK_LOGGED_IN", operator.substring(1).toLowerCase());
		DaltatorPreferencesManager.setStringValue("operator", operator.substring(1).toLowerCase());

		// Any empty field stops here with a toast, and no request is sent.
		if ("".equalsIgnoreCase(username) || "".equalsIgnoreCase(operator) || "".equalsIgnoreCase(password)) {
			// Insufficient data
			DaltatorToast.show(this.context.getApplicationContext(), R.string.loginInsufficientData);
		} else {
			try {
				InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(this.usernameText.getWindowToken(), 0);
			} catch (Exception e) {
				// ignore, just a keyboard hiding
			}
			this.progressDialogFragment = new ProgressDialogFragment();
			this.progressDialogFragment.setOnCancelListener(this);
			this.progressDialogFragment.show(getActivity().getSupportFragmentManager(), "progressDialog");

			try {
				// The login id is the username with the operator text appended, e.g. "ana" and
				// "@net" give "ana@net". LoginTask receives only the hash, while Connector below
				// receives the plain password.
				final String usernameAndNetwork = username + operator;
				final String passwordHash = DaltatorUtils.daltatorGetHashString(password);

				// Check for internet blocking
				ConnectionChecker connectionChecker = new ConnectionChecker(getActivity());
				// The listener is called asynchronously. When the web is reachable, the login
				// request goes out at once; otherwise a supported hotspot is joined first, and the
				// request only runs once that connection succeeds.
				connectionChecker.checkWebAccessible(new ConnectionCheckerListener() {

					@Override
					public void notifyUnblockedConnection(boolean isUnblocked) {
						Ln.d("LoginFragment: notifyUnblockedConnection " + isUnblocked);
						if (isUnblocked) {
							launchLoginProcess(usernameAndNetwork, passwordHash);
						} else {
							if(ConnectorUtils.isCurrentHotspotSupported(context)){
								// Connector is a singleton that must be initialized before
								// getInstance is called.
								if (!Connector.hasBeenInitialized()){
									Connector.initialize(context.getApplicationContext());
								}
								// The previous listener is removed before a new one is made, so
								// repeated attempts don't leave several listeners that each start
								// launchLoginProcess.
								Connector.getInstance().removeListener(connectionListener);
								connectionListener = new ConnectionListener() {
									
									@Override
									public void notifyConnectionSuccessful() {
										launchLoginProcess(usernameAndNetwork, passwordHash);
									}
									
									@Override
									public void notifyConnectionProgress(int step, String progressMessage) {}
									
									@Override
									public void notifyConnectionError(int reason) {
										// A failed hotspot connection is shown as wrong
										// credentials and marks the user logged out.
										DaltatorToast.show(context.getApplicationContext(), R.string.loginWrongUserOrPassword);
										DaltatorPreferencesManager.setBooleanValue("userLoggedIn", false);
										AnalyticsManager.recordEvent("Login Fail: Blocked Connection");
									
										// Hide progress.
										if (progressDialogFragment != null) {
											progressDialogFragment.dismiss();
										}
									}
									
									@Override
									public void notifyDisconnectSuccessful() {}
									
									@Override
									public void notifyDisconnectError(int reason) {}
								};
								Connector.getInstance().connect(context, usernameAndNetwork, password, connectionListener);
							}else{
								
								//Connected state checked and not supported in current hotspot
								DaltatorToast.show(context.getApplicationContext(), R.string.invalid_hotspot);
								DaltatorPreferencesManager.setBooleanValue("userLoggedIn", false);
								if (progressDialogFragment != null) {
									progressDialogFragment.dismiss();
								}
							}
						}
					}

				});
			} catch (Exception e) {
				// ignored
			}
		}
	}

	@SuppressLint("NewApi")
	public void launchLoginProcess(String usernameAndNetwork, String passwordHash) {
		this.loginTask = new LoginTask();
		// From API 11 on, plain execute runs tasks one at a time, so the thread pool executor is
		// named to run this task in parallel; older versions use execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.loginTask.executeOnExecutor(LoginTask.THREAD_POOL_EXECUTOR, usernameAndNetwork, passwordHash);
		} else {
			this.loginTask.execute(usernameAndNetwork, passwordHash);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		// Refills the fields before the view becomes active again, so values saved in onPause or
		// by sign-up reappear.
		fillDataFields();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cache the username and network; the password only in memory, never stored in clear.
		DaltatorPreferencesManager.setStringValue("LAST_USER_LOGGED_IN", this.usernameText.getText().toString());
		typedPassword = this.passwordText.getText().toString();
		DaltatorPreferencesManager.remove("LAST_PASS_LOGGED_IN");
		// Every text this fragment puts on the network button starts with '@', which substring(1)
		// strips.
		DaltatorPreferencesManager.setStringValue("LAST_NETWORK_LOGGED_IN", this.networkButton.getText().toString().substring(1).toLowerCase());
	}

	public void fillDataFields() {
		// Get the stored data (a password only as sign-up hands it over, else the one typed)
		this.passwordText.setText(DaltatorPreferencesManager.getStringValue("LAST_PASS_LOGGED_IN", typedPassword));

		// get the operator in java index (starts in 0)
		int operatorIndex = DaltatorOperatorManager.getOperatorIndex(this.context);
		// A stored network name takes precedence; otherwise the operator at
		// DaltatorOperatorManager's index is shown, with the '@' that login and onPause strip
		// again.
		this.networkButton.setText("@" + DaltatorPreferencesManager.getStringValue("LAST_NETWORK_LOGGED_IN", this.networksList[operatorIndex]));

		String cleanedUser = DaltatorPreferencesManager.getStringValue("LAST_USER_LOGGED_IN", "");
		// Only the part before an '@' is shown, so a stored "ana@net" becomes "ana"; a name
		// without '@' is shown unchanged.
		int atIndex = cleanedUser.indexOf("@");
		if (atIndex > -1) {
			cleanedUser = cleanedUser.substring(0, atIndex);
		}
		this.usernameText.setText(cleanedUser);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The in-memory password survives rotation and recreation, but it is cleared once the
		// activity really finishes.
		if (getActivity().isFinishing()) {
			typedPassword = "";
		}
		if (this.connectionListener != null) {
			// Unregisters from the Connector singleton so that it no longer calls back into this
			// destroyed fragment.
			Connector.getInstance().removeListener(this.connectionListener);
		}
	}

	/**
	 * Receives the login id and the password hash as its two arguments, posts them in the
	 * background, and maps the outcome to one of four codes that onPostExecute turns into toasts
	 * and preference changes.
	 */
	public class LoginTask extends AsyncTask<String, Void, Integer> {
		private String username;

		private String passwordHashed;

		private static final int USER_IS_FREE = 1;
		private static final int USER_IS_PRO = 2;
		private static final int ERROR_FETCHING = -1;
		private static final int USER_IS_NOT_FOUND = 0;

		/**
		 * Connect and read timeout for the login request, in milliseconds.
		 */
		private final static int TIMEOUT = 7000;

		@SuppressLint("NewApi")
		public void startTask() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				this.executeOnExecutor(LoginTask.THREAD_POOL_EXECUTOR);
			} else {
				this.execute();
			}
		}

		@Override
		protected Integer doInBackground(String... args) {
			InputStream is = null;
			DataOutputStream dos = null;
			try {
				// Get parameters
				this.username = args[0];
				this.passwordHashed = args[1];
				// Define and call the URL
				String parameters = "paramuno=" + URLEncoder.encode(this.username, "UTF-8") + "&paramdos=" + URLEncoder.encode(this.passwordHashed, "UTF-8");
				URL url = new URL(DaltatorOperatorManager.getLoginUrl(getActivity()));
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(TIMEOUT);
				urlConnection.setReadTimeout(TIMEOUT);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				dos = new DataOutputStream(urlConnection.getOutputStream());
				dos.writeBytes(parameters);
				dos.flush();
				dos.close();
				// Check the response
				int responseCode = urlConnection.getResponseCode();
				// Only HTTP 200 is parsed. Any other status is thrown as a plain Exception, so it
				// ends as USER_IS_NOT_FOUND rather than ERROR_FETCHING.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					is = urlConnection.getInputStream();
					LoginParser loginParser = new LoginParser();
					// parse returns false when no freeuser element appears, so such a reply counts
					// as a premium user.
					boolean freeUser = loginParser.parse(is);
					if (freeUser) { // Free user
						return USER_IS_FREE;
					} else { // Premium user
						return USER_IS_PRO;
					}
				} else { // Any other response is treated as user not found
					throw new Exception("Server error. Response code: " + responseCode + " Response message: " + urlConnection.getResponseMessage());
				}
			} catch (IOException e) {
				// Network error
				if (dos != null) {
					try {
						dos.close();
					} catch (Exception dosExc) {
					}
				}
				// Timeouts and connection failures end here as ERROR_FETCHING; a SAXException from
				// malformed XML is not an IOException and falls to the next handler.
				return ERROR_FETCHING;
			} catch (Exception e) {
				// The user don't exist
				if (dos != null) {
					try {
						dos.close();
					} catch (Exception dosExc) {
					}
				}
				return USER_IS_NOT_FOUND;
			} finally {
				// Close the streams
				if (dos != null) {
					try {
						dos.close();
					} catch (Exception dosExc) {
					}
				}
				try {
					is.close();
				} catch (Exception iss) {
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Every path of doInBackground returns a code, so the unboxing here gets a non-null
			// value.
			switch (result) {
			case USER_IS_NOT_FOUND:
				DaltatorToast.show(LoginFragment.this.context.getApplicationContext(), R.string.loginWrongUserOrPassword);
				DaltatorPreferencesManager.setBooleanValue("userLoggedIn", false);
				AnalyticsManager.recordEvent("Login Fail");
				break;
			case USER_IS_FREE:
			case USER_IS_PRO:

				// Store the login data before sending it to the server.
				DaltatorPreferencesManager.setBooleanValue("userLoggedIn", true);
				// Unlike in login, the operator is stored here in its original case, and username
				// keeps the full id such as "ana@net".
				String operator = LoginFragment.this.networkButton.getText().toString().trim();
				DaltatorPreferencesManager.setStringValue("operator", operator.substring(1));
				DaltatorPreferencesManager.setStringValue("username", LoginFragment.this.usernameText.getText().toString().trim() + operator);
				DaltatorPreferencesManager.setStringValue("password", LoginFragment.this.passwordText.getText().toString().trim());
				if (result.intValue() == USER_IS_FREE) {
					DaltatorPreferencesManager.setBooleanValue("premium", false);
					DaltatorPreferencesManager.setBooleanValue("userLoggedIn", true);
					AnalyticsManager.recordEvent("Login Success", "USER TYPE", "FREE");
				} else {
					DaltatorPreferencesManager.setBooleanValue("premium", true);
					AnalyticsManager.recordEvent("Login Success", "USER TYPE", "PREMIUM");
				}

				// Data sending after login
				ServerUtilities.sendDataToDaltatorServer(LoginFragment.this.context);

				DaltatorToast.show(LoginFragment.this.context, R.string.loginOk);

				// Receivers of ACTION_LOGIN learn of the success, and then the login screen is
				// closed.
				getActivity().sendBroadcast(new Intent(ACTION_LOGIN));
				getActivity().finish();
				break;
			case ERROR_FETCHING:
			// ERROR_FETCHING and any unexpected code show a network error and mark the user logged
			// out.
			default:
				DaltatorToast.show(LoginFragment.this.context.getApplicationContext(), R.string.unknownNetworkError);
				DaltatorPreferencesManager.setBooleanValue("userLoggedIn", false);
				break;
			}
			// The progress dialog is dismissed after every outcome.
			if (LoginFragment.this.progressDialogFragment != null) {
				LoginFragment.this.progressDialogFragment.dismiss();
			}
		}
	}

	/*** Parser ***/

	private class LoginParser extends DefaultHandler {
		/**
		 * Stays false until a freeuser element closes, so a reply without one yields false.
		 */
		private boolean freeUser;

		/**
		 * Text of the current element; it is cleared at each start tag, so an end tag sees only
		 * the text after the latest start tag.
		 */
		private final StringBuffer characters = new StringBuffer();

		public boolean parse(InputStream inputStream) throws Exception {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			// ParserAdapter wraps the older Parser returned by getParser as an XMLReader, so this
			// handler can receive its callbacks.
			XMLReader xr = new ParserAdapter(sp.getParser());
			xr.setContentHandler(this);
			xr.parse(new InputSource(inputStream));
			return this.freeUser;
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			this.characters.delete(0, this.characters.length());
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			this.characters.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			// The element name is compared ignoring case; Boolean.parseBoolean gives true only for
			// "true" in any case, so "TRUE" yields true while " true" with spaces yields false.
			if (localName.equalsIgnoreCase("freeuser")) {
				try {
					this.freeUser = Boolean.parseBoolean(this.characters.toString());
				} catch (Exception e) {
					Ln.e(e, "Exception in LoginParser: ");
					this.freeUser = true;
				}
			}
		}

	}

}
