/*
 * Runs the Sign2Pass flow on a device: the user picks a new or existing account, registers, waits
 * for email verification, then fetches a code with a PIN. Progress is kept in the "S2P"
 * preferences as the registered, verified and have_keys flags. handleVisibility reads those flags
 * and hasChosenNewOrExisting and shows exactly one of four views. Each server call runs through
 * ServerHandler in an AsyncTask, and its onPostExecute updates the flags and view on the UI
 * thread. When started with a non-null "zoneId" extra, the fetched answer goes back to the caller
 * through setResult and the activity finishes.
 */
package se.welrenex.sign2pass;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import se.welrenex.myev.R;
import se.welrenex.sign2pass.util.CryptoHandler;
import se.welrenex.sign2pass.util.ServerHandler;

public class Sign2PassDialog extends Activity {

	private static final String TAG = "Sign2Pass";

	/**
	 * Public preference keys, so code outside this activity can read the same flags from the "S2P"
	 * preferences.
	 */
	public static final String REGISTERED_TAG = "registered";
	public static final String VERIFIED_TAG = "verified";
	/**
	 * Set to true only after FetchKeyTask stores keys; while it is true, onCreate starts no new
	 * key fetch.
	 */
	private static final String HAVE_KEYS_TAG = "have_keys";

	private View loginView;
	private TextView loginZoneIdLabel;
	private EditText loginZoneIdText;
	private EditText loginPinText;
	private TextView sign2passCode;
	private Button loginButton;

	private View registerView;
	private EditText registerPhoneTxt;
	private EditText registerEmailTxt;
	private EditText registerPinTxt;
	private TextView registerAnswer;
	private Button registerButton;
	private View waitMessage;

	private View waitingForEmailVerificationView;
	private Button checkVerificationStatusButton;

	private View selectNewOrExistingView;
	private Button startRegisterNewAccountButton;
	private Button startLoginExistingAccountButton;

	/**
	 * Held only in memory, so a recreated activity shows the chooser again to an unregistered
	 * user. Both chooser buttons set it the same way, so either one leads to the register view.
	 */
	private boolean hasChosenNewOrExisting = false;

	private ServerHandler serverHandler;

	private SharedPreferences settings;
	/**
	 * One ProgressDialog shared by the verification, registration and code-fetch tasks.
	 */
	private ProgressDialog dialog;
	private Resources res;
	/**
	 * True only when the intent has a non-null "zoneId". It hides the zone field on the login view
	 * and sends the fetch answer to the caller instead of showing it.
	 */
	private boolean zoneIdProvided;
	private String zoneId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.s2pmain);

		// The same preferences object goes to ServerHandler and CryptoHandler.storeKeys, so the
		// flags and stored keys share one store.
		settings = getSharedPreferences("S2P", Context.MODE_PRIVATE);
		res = getResources();

		TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		serverHandler = new ServerHandler(settings, telephonyMgr, res);

		// Choose between new and existing account

		selectNewOrExistingView = findViewById(R.id.selectexistingornewlayout);
		startRegisterNewAccountButton = (Button) findViewById(R.id.register_new_account_button);
		startRegisterNewAccountButton.setOnClickListener(new StartRegisterNewAccountListener());
		startLoginExistingAccountButton = (Button) findViewById(R.id.login_existing_account_button);
		startLoginExistingAccountButton.setOnClickListener(new StartLoginExistingAccountListener());

		// Register with new account

		waitMessage = findViewById(R.id.wait_line);

		registerView = findViewById(R.id.registerlayout);
		registerPhoneTxt = (EditText) findViewById(R.id.register_phone_number);
		// Prefills the phone field with the line number when telephony reports one.
		registerPhoneTxt.setText(telephonyMgr.getLine1Number()); // if we can get
																	// it
		registerEmailTxt = (EditText) findViewById(R.id.register_email);
		registerPinTxt = (EditText) findViewById(R.id.register_pin_number);

		registerAnswer = (TextView) findViewById(R.id.register_answer);

		registerButton = (Button) findViewById(R.id.register_submit);
		registerButton.setOnClickListener(new RegisterListener());

		// VERIFY ACCOUNT

		waitingForEmailVerificationView = findViewById(R.id.waitingforverificationemaillayout);

		checkVerificationStatusButton = (Button) findViewById(R.id.check_verification_status_button);
		checkVerificationStatusButton.setOnClickListener(new CheckVerificationStatusListener());

		loginView = findViewById(R.id.loginlayout);
		loginZoneIdLabel = (TextView) findViewById(R.id.login_zoneIdLabel);
		loginZoneIdText = (EditText) findViewById(R.id.login_zoneIdText);
		loginPinText = (EditText) findViewById(R.id.login_pin_number);
		sign2passCode = (TextView) findViewById(R.id.sign2passCode);
		loginButton = (Button) findViewById(R.id.login_submit);
		loginButton.setOnClickListener(new LoginListener());

		zoneIdProvided = getIntent().hasExtra("zoneId");
		if (zoneIdProvided) {
			zoneId = getIntent().getExtras().getString("zoneId");
			// A "zoneId" extra that is present but null counts as not provided.
			zoneIdProvided = (zoneId != null);
			loginZoneIdText.setText(zoneId);
			Log.d(TAG, "s2pDialog zoneId passed in = " + zoneId);
		}

		dialog = new ProgressDialog(this);

		// SHOW relevant views
		handleVisibility();

		// FetchKeyTask shows the wait line and disables both chooser buttons until keys arrive, so
		// a user cannot start registering without keys.
		fetchOpenKeys();
	}

	@Override
	public void onStop() {
		// Clearing here also empties the PIN fields, so the login view starts empty after
		// returning to the activity.
		super.onStop();
		// Clear all input and result fields.
		clearFields();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "s2p onStart");
		// The zone id is read again here because onStop cleared loginZoneIdText, and onStart runs
		// before the activity is shown again.
		zoneIdProvided = getIntent().hasExtra("zoneId");
		if (zoneIdProvided) {
			zoneId = getIntent().getExtras().getString("zoneId");
			zoneIdProvided = (zoneId != null);
			loginZoneIdText.setText(zoneId);
			Log.d(TAG, "s2pDialog zoneId passed in via new intent = " + zoneId);
		}
		handleVisibility();
	}

	private void clearFields() {
		loginZoneIdText.setText("");
		loginPinText.setText("");
		sign2passCode.setText("");
		registerPhoneTxt.setText("");
		registerEmailTxt.setText("");
		registerPinTxt.setText("");
		registerAnswer.setText("");
	}

	/**
	 * Sets the pixel format of the window once it is attached.
	 */
	@Override
	public void onAttachedToWindow() {
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	private void handleVisibility() {
		// A missing flag reads as false, so a fresh install starts on the chooser view.
		boolean registered = settings.getBoolean(REGISTERED_TAG, false);
		boolean verified = settings.getBoolean(VERIFIED_TAG, false);

		selectNewOrExistingView.setVisibility(!registered && !hasChosenNewOrExisting ? View.VISIBLE : View.GONE);
		registerView.setVisibility(!registered && hasChosenNewOrExisting ? View.VISIBLE : View.GONE);

		waitingForEmailVerificationView.setVisibility(registered && !verified ? View.VISIBLE : View.GONE);

		loginView.setVisibility(registered && verified ? View.VISIBLE : View.GONE);
		if (loginView.getVisibility() == View.VISIBLE) {
			// Carries the PIN typed at registration into the login form. This only helps when the
			// login view appears without an onStop in between.
			loginPinText.setText(registerPinTxt.getText());
			loginZoneIdLabel.setVisibility(zoneIdProvided ? View.GONE : View.VISIBLE);
			loginZoneIdText.setVisibility(zoneIdProvided ? View.GONE : View.VISIBLE);
		}

		// This method only ever hides the wait line. FetchKeyTask is what shows it.
		boolean haveKeys = settings.getBoolean(HAVE_KEYS_TAG, false);
		if (haveKeys)
			waitMessage.setVisibility(View.INVISIBLE);
	}

	private void fetchOpenKeys() {
		boolean haveKeys = settings.getBoolean(HAVE_KEYS_TAG, false);
		if (!haveKeys) {
			new FetchKeyTask().execute();
		}
	}

	/**
	 * Answers from the server are matched as exact strings. A leading '#' marks an error whose
	 * text follows the '#'. "OK", a new account, sets only registered, which leaves the user on
	 * the email verification view. "LOGGED IN OK", an existing account, sets both registered and
	 * verified. Any other answer only shows a generic failure.
	 */
	private void processRegisterAnswer(String answer) {
		if (answer.startsWith("#")) {
			Log.v(TAG, "Error registering: " + answer);
			registerAnswer.setText(res.getString(R.string.unableToRegister) + "\n" + answer.substring(1));
		}
		else if (answer.equals("OK")) {
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean(REGISTERED_TAG, true);
			edit.commit();
		}
		else if (answer.equals("LOGIN FAILED")) {
			registerAnswer.setText(res.getString(R.string.unableToRegister) + "\n"
					+ res.getString(R.string.wrongCredentialsExistingAccount));
		}
		else if (answer.equals("LOGGED IN OK")) {
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean(REGISTERED_TAG, true);
			edit.putBoolean(VERIFIED_TAG, true);
			edit.commit();
		}
		else {
			Log.v(TAG, "Error registering: " + answer);
			registerAnswer.setText(res.getString(R.string.unableToRegister));
		}
	}

	/*
	 * Pick up orientation change!
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Asks the server whether the email link was used. Only the answer "YES" sets verified; any
	 * other answer leaves the flags unchanged, and the user stays on the waiting view.
	 */
	private class CheckVerificationStatusTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			dialog.setMessage(res.getString(R.string.checkingVerificationStatus));
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... args) {
			return serverHandler.checkVerificationStatus();
		}

		@Override
		protected void onPostExecute(String answer) {
			if (dialog.isShowing())
				dialog.dismiss();

			if (answer.equals("YES")) {
				SharedPreferences.Editor edit = settings.edit();
				edit.putBoolean(VERIFIED_TAG, true);
				edit.commit();
			}
			else if (answer.equals("NO")) {
				// not verified yet, nothing to store
			}

			// Runs for every answer, so a "YES" switches straight to the login view.
			handleVisibility();
		}

	}

	private class CheckVerificationStatusListener implements View.OnClickListener {
		public void onClick(View v) {
			new CheckVerificationStatusTask().execute();
		}
	}

	/**
	 * Gets the key material once per install. Its result gates the chooser buttons and sets the
	 * have_keys flag.
	 */
	private class FetchKeyTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			waitMessage.setVisibility(View.VISIBLE);
			startRegisterNewAccountButton.setEnabled(false);
			startLoginExistingAccountButton.setEnabled(false);
		}

		@Override
		protected String doInBackground(String... arg0) {
			return serverHandler.fetchKeys();
		}

		@Override
		protected void onPostExecute(String answer) {
			waitMessage.setVisibility(View.INVISIBLE);

			// On a '#' error, the buttons stay disabled and the error text shows in both the
			// register and login answer fields.
			if (answer.startsWith("#")) {
				registerAnswer.setText(res.getString(R.string.unableToFetchCode) + "\n" + answer.substring(1));
				sign2passCode.setText(res.getString(R.string.unableToFetchCode) + "\n" + answer.substring(1));
			}
			else {
				// Keeps only the text before the first ';'. For example, "K1;extra" stores "K1".
				CryptoHandler.storeKeys(answer.substring(0, answer.indexOf(";")), settings);
				SharedPreferences.Editor edit = settings.edit();
				edit.putBoolean(HAVE_KEYS_TAG, true);
				edit.commit();
				startRegisterNewAccountButton.setEnabled(true);
				startLoginExistingAccountButton.setEnabled(true);
			}
		}

	}

	/**
	 * Reads the PIN and zone fields directly from doInBackground, so their values at run time are
	 * what gets sent, together with the registered flag.
	 */
	private class FetchSign2PassID extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			dialog.setMessage(res.getString(R.string.fetchingCode));
			dialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			return serverHandler.fetchSign2PassId(loginPinText.getText().toString(), loginZoneIdText.getText()
					.toString(), settings.getBoolean(REGISTERED_TAG, false));
		}

		@Override
		protected void onPostExecute(String answer) {
			if (dialog.isShowing())
				dialog.dismiss();

			Log.d(TAG, "zidp= " + zoneIdProvided + " regged= " + settings.getBoolean(REGISTERED_TAG, false));
			// Without a caller-supplied zone, the result is shown here: errors go behind the
			// unableToFetchCode text, and a success clears the old inputs first.
			if (!zoneIdProvided) {
				if (answer.startsWith("#")) {
					sign2passCode.setText(res.getString(R.string.unableToFetchCode) + "\n" + answer.substring(1));
				}
				else {
					clearFields(); // if succesful, clear the old stuff
					sign2passCode.setText(groupString(answer));
				}
			}
			else {// return to caller
				// The raw answer, including a '#' error string, goes back to the caller with
				// RESULT_OK. The caller must check for the '#' prefix itself.
				Intent result = new Intent();
				result.putExtra("answer", answer);
				setResult(RESULT_OK, result);
				finish();
			}
		}

		// Splits the code into space-separated pairs of characters.
		private String groupString(String string) {
			char[] chars = string.toCharArray();
			StringBuffer str = new StringBuffer();
			for (int i = 0; i < chars.length; i += 2) {
				str.append(chars, i, ((i == chars.length - 1) ? 1 : 2));
				str.append(' ');
			}
			return str.toString();
		}

	}

	private class LoginListener implements View.OnClickListener {
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			// Hides the keyboard before the dialog appears, so the code field is not covered.
			imm.hideSoftInputFromWindow(loginButton.getApplicationWindowToken(), 0);
			new FetchSign2PassID().execute();
		}
	}

	private class StartLoginExistingAccountListener implements View.OnClickListener {
		public void onClick(View v) {
			// Persists nothing; only the in-memory choice changes and the views are recomputed.
			hasChosenNewOrExisting = true;
			handleVisibility();
		}
	}

	private class StartRegisterNewAccountListener implements View.OnClickListener {
		public void onClick(View v) {
			hasChosenNewOrExisting = true;
			handleVisibility();
		}
	}

	/**
	 * Registration is only reachable while the register view is shown, which means registered is
	 * false.
	 */
	private class RegisterListener implements View.OnClickListener {
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(registerButton.getApplicationWindowToken(), 0);
			new RegisterTask().execute();
		}
	}

	private class RegisterTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			dialog.setMessage(res.getString(R.string.registeringDev));
			dialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			// Sends the PIN, phone and email as they are at run time. processRegisterAnswer
			// interprets the answer.
			return serverHandler.registerDevice(registerPinTxt.getText().toString(), registerPhoneTxt
					.getText().toString(), registerEmailTxt.getText().toString());
		}

		@Override
		protected void onPostExecute(String answer) {
			if (dialog.isShowing())
				dialog.dismiss();
			// The flags must be updated before handleVisibility, or the old view would stay on
			// screen.
			processRegisterAnswer(answer);
			handleVisibility();
			Log.d(TAG, "zidp= " + zoneIdProvided + " regged= " + settings.getBoolean(REGISTERED_TAG, false));

			// A LOGGED IN OK answer sets both flags together. When a caller gave a zone, the code
			// is then fetched and returned without a second tap.
			if (zoneIdProvided && settings.getBoolean(REGISTERED_TAG, false)
					&& settings.getBoolean(VERIFIED_TAG, false)) {
				// fetch the code right away without waiting for the user
				new FetchSign2PassID().execute();
			}
		}
	}

}
