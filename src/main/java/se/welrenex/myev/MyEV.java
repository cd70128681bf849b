/*
 * Main tabbed screen that builds five tabs, shows the current car identifier in the top bar and,
 * when no user-ID cookie exists, runs a sign-in flow before data fetching starts. On start, a
 * background task looks up the device. Depending on the reply, it then either launches
 * Sign2PassDialog with a zone ID, activates with a stored activation code, or asks the user for
 * one. Dialog results return through onActivityResult, which completes sign-in off the main thread
 * and then starts a Timer that polls through FetchTask. The fields zoneId, userCode,
 * activationCode and sign2PassId carry state between these steps. A preference listener restarts
 * polling when the interval changes and refreshes the top bar after each update.
 */
package se.welrenex.myev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;

import se.welrenex.myev.util.FetchTask;
import se.welrenex.myev.util.PreferenceWrapper;
import se.welrenex.myev.util.Util;
import se.welrenex.sign2pass.Sign2PassDialog;
import se.welrenex.sign2pass.util.ServerHandler;

/**
 * The MyEV activity used as main entrypoint. 
 * Holds options menu logic, tab init logic.
 * 
 * TODO move tab related logic to a separate class if possible.
 */
public class MyEV extends TabActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Tags passed to newTabSpec that identify each tab within the TabHost.
	 */
	public static final String TAG_HOME = "home";
	public static final String TAG_MAP = "map";
	public static final String TAG_STATS = "stats";
	public static final String TAG_MANUAL = "manual";
	public static final String SETTINGS = "settings";
	
	/**
	 * Key in the default preferences under which activationCode outlives the activity; it is read
	 * in onCreate and written in onPause.
	 */
	public static final String ACTIVATION_CODE_KEY = "MyEVActivationCode";
	
	private TabHost tabHost;

	private Resources res;

	/**
	 * Non-null only while a fetch schedule exists; onPause cancels and nulls it so that onResume
	 * knows to start a new one.
	 */
	private Timer fetchDataTimer;

	/**
	 * Created with the activity, so it posts to the main thread; onSharedPreferenceChanged uses it
	 * to run mUpdateResults there.
	 */
	final Handler mHandler = new Handler();

	private static final String SIGN2PASS_SHARED_PREFS_TAG = "S2P";

	/**
	 * Request codes for starting Sign2PassDialog; onActivityResult switches on them to choose the
	 * next sign-in step.
	 */
	private static final int REQ_S2P_ACTIVATION_CODE = 0;
	private static final int REQ_S2P_ZONE_ID = 1;
	private static final int REQ_S2P_LOG_IN_TO_WEBSITE = 2;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and refreshed in onPrepareDialog.
	 */
	private static final int DIALOG_CHANGE_CAR = 2;
	private static final int DIALOG_ACTIVATION_CODE = 3;
	private static final int DIALOG_ONE_TIME_TOKEN = 5;

	// shared prefs for sign2pass
	private SharedPreferences s2pPrefs;
	
	/**
	 * Set, together with userCode, only by parseDeviceIdResult from a two-part server reply.
	 */
	private String zoneId;
	
	private String activationCode;

	/**
	 * Prefix joined to Sign2Pass answers, both for authentication and for the one-time token text.
	 */
	private String userCode;
	
	/**
	 * Answer from the website-login Sign2Pass run; onPrepareDialog builds the token message from
	 * it.
	 */
	private String sign2PassId;
	
	/**
	 * Default preferences, which hold pollpref and the activation code and also serve as the
	 * second store inside PreferenceWrapper.
	 */
	private SharedPreferences prefsShared;
	
	/**
	 * alter displayed license plate text
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			regNr.setText(pw.getCurrentCarIdentifier());
		}
	};

	/**
	 * Wraps both preference stores; it supplies the car list, the current car identifier and car
	 * data updates.
	 */
	private PreferenceWrapper pw;

	private TextView regNr;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Log.d("MyEV", "onCreate");

		regNr = (TextView) findViewById(R.id.regNrTopBar);
		res = getResources();

		// The same listener is registered on this store, so a last_updated write here also
		// refreshes the top bar.
		SharedPreferences sharedPref = getSharedPreferences("SPMyEV", Activity.MODE_PRIVATE);
		sharedPref.registerOnSharedPreferenceChangeListener(this);
		
		// add s2p shared prefs and listener
		s2pPrefs = getSharedPreferences(SIGN2PASS_SHARED_PREFS_TAG, Context.MODE_PRIVATE);
		prefsShared = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		prefsShared.registerOnSharedPreferenceChangeListener(this);
		
		// extract the code used to activate if present in prefs
		activationCode = prefsShared.getString(MyEV.ACTIVATION_CODE_KEY, null);
		
		pw = new PreferenceWrapper(sharedPref, prefsShared);

		tabHost = (TabHost) findViewById(android.R.id.tabhost); // The activity TabHost
		// setup must precede addTab when the TabHost is obtained by findViewById.
		tabHost.setup();
		tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider); // vertical seaparator
		// Tabs appear in the order they are added here.
		addTab(HomeTab.class, TAG_HOME, res.getString(R.string.tab_Home), res.getDrawable(R.drawable.ic_tab_home));
		addTab(MapTab.class, TAG_MAP, res.getString(R.string.tab_Map), res.getDrawable(R.drawable.ic_tab_map));
		addTab(StatsTab.class, TAG_STATS, res.getString(R.string.tab_Stats), res.getDrawable(R.drawable.ic_tab_stats));
		addTab(ManualTab.class, TAG_MANUAL, res.getString(R.string.tab_Manual),
				res.getDrawable(R.drawable.ic_tab_manual));
		addTab(SettingsTab.class, SETTINGS, res.getString(R.string.tab_Settings),
				res.getDrawable(R.drawable.ic_tab_settings));

		// Initial plate text; later changes arrive through mUpdateResults.
		regNr.setText(pw.getCurrentCarIdentifier());
	}

	
	/**
	 * Run whenever the activity becomes visible.
	 */
	protected void onStart() {
		super.onStart();
		
		// ensure we are up to date with auth info etc
		Util.syncCookies(this);
		
		// start activity to log in if cookies are not present
		if( !Util.hasUserIDCookie() ){
			// The network calls run in the background; the main thread may make none.
			new AsyncTask<Void, Void, String>() {
				// Returns the zone;user reply for a registered device, otherwise null, which sends
				// onPostExecute down the activation-code branches.
				protected String doInBackground(Void... args) {
					// FIRST check if this device is already registered using device id (signed in)
					return isDeviceRegisteredInMyPEV()
							? Util.fetchZoneIDwithDeviceID(ServerHandler.getDeviceId(s2pPrefs)) : null;
				}

				protected void onPostExecute(String result) {
					// Checks in order: a registered device goes to Sign2Pass with its zone ID, a
					// stored code is activated, and otherwise the user is prompted.
					if( result != null ){
						//start the s2p signin process
						boolean deviceIdReturnedOK = parseDeviceIdResult(result);			
						// A reply that does not split into exactly two parts matches no branch, so
						// no dialog is shown.
						if( deviceIdReturnedOK ){
							startS2PActivityDialog(REQ_S2P_ZONE_ID);
						}
						
					}
					// THEN if NOT: check for Activation code
					else if(activationCode != null){
						
						// The ActivateMyEv constructor also writes this code back into the
						// activationCode field.
						ActivateMyEv wrapper = new ActivateMyEv(MyEV.this, getResources().getString(R.string.activating_myev_account), activationCode);
						wrapper.execute();
						
					}
					// THEN if NOT: Show a dialog asking for Activation Code
					else{
						// This dialog is not cancelable, so it stays open until a code is
						// submitted.
						showDialog(DIALOG_ACTIVATION_CODE );
					}
				}
			}.execute();
		}
		
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Initial fetch of data from server.
		if (fetchDataTimer == null) {
			// Polling starts here only once a cookie exists; before sign-in, SignIn.onPostExecute
			// starts it instead.
			if( Util.hasUserIDCookie() )
				initFetch();
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Reverses both listener registrations made in onCreate.
		getSharedPreferences("SPMyEV", Activity.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		prefsShared.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	
	/**
	 * Makes a network call, so it is only called from doInBackground methods.
	 */
	private boolean isDeviceRegisteredInMyPEV() {
		String deviceId = ServerHandler.getDeviceId(s2pPrefs);
		return Util.existsUserWithDeviceID( deviceId );
	}
	

	/**
	 * Splits on semicolons. For example, "Z1;ab" sets zoneId to "Z1" and userCode to "ab" and
	 * returns true, while "Z1" or "a;b;c" returns false and leaves both fields unchanged.
	 */
	private boolean parseDeviceIdResult( String theDeviceIdResult) {
		boolean rc = true;
		
		String[] split = theDeviceIdResult.split(";");
		if( split.length == 2 ){
			
			rc = true;
		
			this.zoneId = split[0];
			this.userCode = split[1];
			
		}
		else{
			rc = false;
		}
		
		return rc;
	}


	/**
	 * The request code is echoed back to onActivityResult to select the follow-up step for this
	 * Sign2Pass run.
	 */
	private void startS2PActivityDialog( int dialogType ){
		Intent i = new Intent(MyEV.this, Sign2PassDialog.class);
        i.putExtra("zoneId", zoneId);
        
        startActivityForResult(i, dialogType);
        
	}
	
	
	/**
	 * Can be called from sign-in, onResume and a poll-interval change; cancelling first keeps at
	 * most one schedule running.
	 */
	private void initFetch() {
		
		if (fetchDataTimer != null) {
			fetchDataTimer.cancel();
		}
		fetchDataTimer = new Timer();

		// The interval is a string of milliseconds. For example, "600000" runs a fetch at once and
		// then every 600000 ms; a non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		String updInterval = prefsShared.getString("pollpref", "600000"); // default 10 min
		Integer period = Integer.valueOf(updInterval);
		FetchTask ft = new FetchTask(pw);

		// Zero or a negative value schedules one immediate fetch and no repeats.
		if (period > 0) { // 0 = manual updates only
			fetchDataTimer.schedule(ft, 0, period);
		}
		else {
			fetchDataTimer.schedule(ft, 0);
		}

	}

	/**
	 * Each tab hosts the given activity through an Intent and shows a custom indicator view.
	 */
	private void addTab(Class<?> tabActivity, String tag, CharSequence label, Drawable drawable) {
		View tabview = createTabView(tabHost.getContext(), label, drawable);
		Intent intent = new Intent(this, tabActivity);
		TabHost.TabSpec spec = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
		tabHost.addTab(spec);

	}

	/**
	 * Inflates tabs_bg and sets the label text and the icon as the image background.
	 */
	private static View createTabView(final Context context, final CharSequence text, final Drawable icon) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		ImageView iv = (ImageView) view.findViewById(R.id.tabsImage);
		iv.setBackgroundDrawable(icon);

		return view;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	/**
	 * s2p looks up the zone ID in the background before opening Sign2PassDialog; changeCar lists
	 * the stored cars.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.s2p:
				LoginToWebsiteTask task = new LoginToWebsiteTask(); 
				task.execute();
				return true;
			case R.id.changeCar:
				showDialog(DIALOG_CHANGE_CAR);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = null;

		switch (id) {
			case DIALOG_CHANGE_CAR:
				// items and ids are parallel arrays, so the clicked position indexes the car id.
				CharSequence[] items = pw.getMyCars();
				final int[] ids = pw.getMyCarIDs();
				final ListAdapter adapter = new LicensePlateAdapter(MyEV.this, items);

				builder.setTitle(R.string.available_cars);
				// -1 means no item is preselected.
				builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
											
						ChangeCar wrapper = new ChangeCar(MyEV.this, getResources().getString(R.string.fetching_car_data), ids[item]);
						wrapper.execute();
						
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;
			
			case DIALOG_ACTIVATION_CODE:
				builder.setTitle(R.string.activate_myev);
				builder.setMessage(R.string.activation_code);
				builder.setIcon(getResources().getDrawable(R.drawable.icon));
				builder.setCancelable(false); // force the user to provide code
				
				// The dialog is managed and reused after its first creation, so this same field
				// keeps its text across later showings.
				final EditText input = new EditText(this);
				input.setText("");
				builder.setView(input);
				
				// This local activationCode shadows the field; ActivateMyEv copies it into the
				// field.
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String activationCode = input.getText().toString();
						
						ActivateMyEv wrapper = new ActivateMyEv(MyEV.this, getResources().getString(R.string.activating_myev_account), activationCode);
						wrapper.execute();
					}
				});
				
				
				dialog = builder.create();

				break;
				
				
			// The message set here is a placeholder; onPrepareDialog replaces it before each
			// showing.
			case DIALOG_ONE_TIME_TOKEN:
				builder.setTitle("Log in to website");
				builder.setMessage("Code");
				builder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
	                 public void onClick(final DialogInterface dialog, int which) {
	                      dialog.dismiss();
	                 }
	            });
				dialog = builder.create();

				break;
			default:
				dialog = null;	
		}
			
		
		return dialog;
	}
	
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        // A "#Invalid PIN" answer shows a retry message; otherwise the token is userCode plus the
        // answer, uppercased, so "ab" and "c12" give "ABC12".
        if (id == DIALOG_ONE_TIME_TOKEN) {
            if( sign2PassId.equalsIgnoreCase("#Invalid PIN") ){
            	((AlertDialog) dialog).setMessage("Invalid PIN, please try again.");
            }
            else{
            	if (userCode != null && sign2PassId != null)
            		((AlertDialog) dialog).setMessage("Your one time token is: " + userCode.toUpperCase() + sign2PassId.toUpperCase());
            	else
            		((AlertDialog) dialog).setMessage("--");
            }
            
        }
    }	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK and RESULT_CANCELED are acted on.
		if (resultCode == Activity.RESULT_OK){
			
			switch (requestCode) {
			
				// Activation Code
				case REQ_S2P_ACTIVATION_CODE:
					// SignIn.onPostExecute starts polling once this background call returns.
					new SignIn() {
						protected Void doInBackground(Void... args) {
							// move the device into myPEV abd get a userid connected to the device id..
							Util.connectAccount(activationCode, ServerHandler.getDeviceId(s2pPrefs));
							return null;
						}
					}.execute();
					
					break;
					
				// Device ID	
				case REQ_S2P_ZONE_ID:
					
					String ans = data.getExtras().getString("answer");
					// The answer is appended to userCode; for example, userCode "u1" and answer
					// "99" give "u199".
					final String newCode = "" + userCode + ans;
					new SignIn() {
						protected Void doInBackground(Void... args) {
							Util.authenticateUser(newCode);
							return null;
						}
					}.execute();
					
					break;
					
				// Log in to website	
				case REQ_S2P_LOG_IN_TO_WEBSITE:
					
					// Stored here before showDialog so that onPrepareDialog can read it.
					sign2PassId = data.getExtras().getString("answer");
					Util.log("log in to website answer received");
		    		showDialog( DIALOG_ONE_TIME_TOKEN );
					
		    		break;
		    		
				default:
					break;
					
			}
		}
		else if (resultCode == Activity.RESULT_CANCELED) {

			// unless we have a registered and verified (confirmed) sign2pass session, the s2p dialog was
			// aborted before we completed registering and verifying / confirming the device id.
			// we will have to bail..
			boolean registered = s2pPrefs.getBoolean("registered", false);
			// Cancelling exits the app unless both flags are set, so cancelling website login
			// after a completed registration keeps the app open.
			boolean verified = s2pPrefs.getBoolean("verified", false);
			if( !registered || !verified ){ 
				// this will exit the app
				finish();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("MyEV", "onPause");
		
		// store activation code for later use (in case the app is killed while waiting for s2p to complete)
		SharedPreferences.Editor edit = prefsShared.edit();
		// Saved on every pause so that onCreate can resume activation if the process is killed
		// during Sign2Pass.
		edit.putString(MyEV.ACTIVATION_CODE_KEY, activationCode);
		edit.commit();
		
		// Polling stops while the activity is paused; onResume restarts it.
		if (fetchDataTimer != null) {
			fetchDataTimer.cancel();
			fetchDataTimer = null;
		}
	}

	/**
	 * Gives callers that hold this activity the shared PreferenceWrapper.
	 */
	public PreferenceWrapper getPreferenceWrapper() {
		return pw;
	}

	/*
	 * OnSharedPreferenceChangeListener
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Both stores notify this listener, so a last_updated key from either one triggers the
		// refresh; the new thread only posts to mHandler, so setText still runs on the main
		// thread.
		if (key.equals("last_updated")) {
			Thread t = new Thread() {
				public void run() {
					mHandler.post(mUpdateResults); // Post to main thread to avoid crashes.
				}
			};
			t.start();
		}
		else if( key.equals("pollpref")){
			initFetch();
		}


	}
	
	
	/**
	 * Signs in off the main thread, then continues with normal flow and starts fetching stuff.
	 */
	private abstract class SignIn extends AsyncTask<Void, Void, Void> {
		/**
		 * Subclasses supply only doInBackground; every completed sign-in then starts polling.
		 */
		@Override
		protected void onPostExecute(Void result) {
			initFetch();
		}
	}


	/**
	 * Switches the current car and fetches its data, passing either the error text or the new
	 * identifier to setPostExecuteMsg.
	 */
	private class ChangeCar extends TaskWrapper {

		private int carId;
		
		public ChangeCar(Context ctx, String preExecuteMsg, int carId) {
			super(ctx, preExecuteMsg);
			this.carId = carId;
		}

		@Override
		protected Void doInBackground(Integer... args) {
			// The current car is switched before the fetch, so it stays changed even if the fetch
			// returns an error.
			pw.setCurrentCar(carId);
			String json = Util.getCarData(carId);
			// A leading "#" marks an error reply; for example, "#Timeout" becomes the message
			// "Timeout".
			if (json.startsWith("#")) {
				// error
				setPostExecuteMsg(json.substring(1));
			}
			else {
				pw.updateCurrentCarData(json);
				setPostExecuteMsg( pw.getCurrentCarIdentifier().toString() );
			}
			
			return null;
		}
		
		
	}

	
	/**
	 * Activates with a code and, on a valid reply, hands control to Sign2Pass; otherwise it
	 * reports an error and prompts again.
	 */
	private class ActivateMyEv extends TaskWrapper {

		public ActivateMyEv( Context ctx, String preExecuteMsg, String theActivationCode) {
			super(ctx, preExecuteMsg);
			
			// save thee as an instance variable used for storing in prefs
			// for further usage later
            MyEV.this.activationCode = theActivationCode;
		}

		@Override
		protected Void doInBackground(Integer... args) {
			
			// Reads the field set by the constructor.
			String result = Util.fetchZoneIDwithActivationCode(activationCode);
			boolean deviceIdReturnedOK = parseDeviceIdResult(result);			
			if( deviceIdReturnedOK ){
				
				// start s2p
				runOnUiThread(new Runnable() {
                    public void run() {
                    	startS2PActivityDialog(REQ_S2P_ACTIVATION_CODE);
                    }
				});
				
			} else {
				// set error msg...
				setPostExecuteMsg( getResources().getString(R.string.error_activate_myev_account) );
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// A non-empty message means activation failed, so the prompt is reopened after the
			// toast; on success the message stays empty and Sign2Pass is already running.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (!postExecuteMsg.equals("")) {
				Toast.makeText(ctx.getApplicationContext(), postExecuteMsg, Toast.LENGTH_LONG).show();
				showDialog(DIALOG_ACTIVATION_CODE);
			}
		}

				
	}
	
	
	
	/**
	 * Caches each row's TextView in a ViewHolder stored as the view tag, so a recycled row skips
	 * findViewById.
	 */
	static class LicensePlateAdapter extends ArrayAdapter<CharSequence> {

		private static final int RESOURCE = R.layout.license_plate_row;
		private LayoutInflater inflater;

		public LicensePlateAdapter(Context context, CharSequence[] objects) {
			super(context, RESOURCE, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// No recycled row is available, so a new one is inflated and its holder attached.
			if (convertView == null) {
				convertView = inflater.inflate(RESOURCE, null);
				holder = new ViewHolder();
				holder.plate = (TextView) convertView.findViewById(R.id.regNr);

				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			CharSequence reg = getItem(position);
			holder.plate.setText(reg);

			return convertView;
		}

		static class ViewHolder {
			TextView plate;
		}
	}



	/**
	 * Shows progress while the zone ID is fetched, then opens Sign2PassDialog for website login.
	 */
	private class LoginToWebsiteTask extends AsyncTask<Void, Void, String> {
		
		protected ProgressDialog dialog;

		
		protected void onPreExecute() {
			dialog = new ProgressDialog(MyEV.this);
			dialog.setMessage(getResources().getString(R.string.preparingForLogin));
			dialog.show();
		}
		
		
		@Override
		protected String doInBackground(Void... args) {
			// Uses the same lookup as onStart, but without first checking that the device is
			// registered.
			String result = Util.fetchZoneIDwithDeviceID(ServerHandler.getDeviceId(s2pPrefs));
			boolean deviceIdReturnedOK = parseDeviceIdResult(result);
			
			// Null when the reply is malformed, which onPostExecute turns into a toast.
			return deviceIdReturnedOK ? zoneId : null;
		}

		
		@Override
		protected void onPostExecute(String theZoneId) {
			// The progress dialog is dismissed before either outcome is shown.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
			if( theZoneId == null){
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.unableToFetchCode), Toast.LENGTH_LONG).show();
			}
			else{
				// everything is OK, ask the user for PIN code and then log in!
				Intent i = new Intent(MyEV.this, Sign2PassDialog.class);
				i.putExtra("zoneId", theZoneId);
		        startActivityForResult(i, REQ_S2P_LOG_IN_TO_WEBSITE);
			}
		}

	}	

	
}
