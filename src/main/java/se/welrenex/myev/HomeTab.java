package se.welrenex.myev;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * Class for handling all the gui components on the home screen.
 * Clicking the battery image toggles which battery info is shown on it.
 */
public class HomeTab extends Activity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences sharedPref;
    private CarDataHolder cdh;

    private ScaleAnimation anim;
    private ImageView batteryFilling;
    private RelativeLayout batteryLayout;
    private TextView txtBattery;
    private TextView txtLast, txtLockedStatus, txtAlarmStatus, txtTempStatus,
            txtTempOutStatus;

    private int dataInBattery;

    private static final int BATTERY_SHOW_DIST = 0;
    private static final int BATTERY_SHOW_PERCENT = 1;
    private static final int BATTERY_SHOW_TTFC = 2;
    private static final int BATTERY_SHOW_AMPERE = 3;
   
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hometab3);
        txtLast = (TextView) findViewById(R.id.textLastUpdated);
        txtAlarmStatus = (TextView) findViewById(R.id.textAlarmStatus);
        txtLockedStatus = (TextView) findViewById(R.id.textLockedStatus);
        txtTempStatus = (TextView) findViewById(R.id.textTempStatus);
        txtTempOutStatus = (TextView) findViewById(R.id.textTempOutside);
        batteryFilling = (ImageView) findViewById(R.id.ImageBatteryFilling);
        txtBattery = (TextView) findViewById(R.id.textBatteryStatus);

        Typeface tf = Typeface.createFromAsset(getAssets(),
                "fonts/VolvoBroad.ttf");
        TextView lockLabel = (TextView) findViewById(R.id.textLockLabel);
        lockLabel.setTypeface(tf);
        TextView alarmLabel = (TextView) findViewById(R.id.textAlarmLabel);
        alarmLabel.setTypeface(tf);
        TextView tempLabel = (TextView) findViewById(R.id.textTempLabel);
        tempLabel.setTypeface(tf);

        dataInBattery = BATTERY_SHOW_DIST;
        batteryLayout = (RelativeLayout) findViewById(R.id.ImageBattery);
        batteryLayout.setOnClickListener(new BatteryToggle());

        sharedPref = this.getSharedPreferences("SPMyEV", Context.MODE_PRIVATE);
        sharedPref.registerOnSharedPreferenceChangeListener(this);

        updateUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);
    }

    final Handler mHandler = new Handler();
    // Create runnable for posting
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateUI();
        }
    };

    /**
     * Called when the last_updated value changes.
     * 
     * Refreshes the status fields on the activity's gui.
     * 
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Only the last_updated key triggers a refresh, so other values written in the same batch
        // must be written before it or they will not show until the next update.
        if (key.equals("last_updated")) {
            // The handler was created on the UI thread, so posting to it runs updateUI on the UI
            // thread whichever thread delivered the change.
            Thread t = new Thread() {
                public void run() {
                    mHandler.post(mUpdateResults);
                }
            };
            t.start();
        }
    }

    /**
     * Updates the UI. Reads the values in shared pref and parses them, formats
     * them and sets the textviews on the layout. Meaning: does all ui updating.
     * 
     */
    private void updateUI() {
        // A fresh holder is built on every refresh so all strings reflect the current shared
        // preference values; the battery toggle reuses this snapshot until the next refresh.
        cdh = new CarDataHolder();

        txtLast.setText(cdh.timeStr);
        txtLockedStatus.setText(cdh.lockedStr);
        txtAlarmStatus.setText(cdh.alarmStr);
        txtTempOutStatus.setText(cdh.ambTempStr);
        txtTempStatus.setText(cdh.carTempStr);

        // A new animation is built on each refresh because the start scale and the cable state may
        // both have changed.
        createAnim(cdh.batteryLevel);
        batteryFilling.startAnimation(anim);

        updateBattery();

    }

    /**
     * Updates the text in the battery layout brick. Toggles between set
     * statuses.
     * 
     */
    private void updateBattery() {
        // Modes 2 and 3 only make sense while charging; their constants must stay 2 and 3 so the
        // modulo drops exactly them.
        int numCases = 2;
        if (cdh.isCharging()) numCases = 4;
        
        // Modulo limits the index to the modes valid right now: when not charging only distance
        // and percent are shown, so a stored 3 (ampere) displays as 1 (percent), and 2 (time to
        // full) as 0 (distance).
        int dataToShow = dataInBattery % (numCases);
        switch (dataToShow) {
        case BATTERY_SHOW_DIST:
            txtBattery.setText(cdh.distStr);
            break;

        case BATTERY_SHOW_PERCENT:
            txtBattery.setText(cdh.getBatteryLevelStr());
            break;
            
        case BATTERY_SHOW_TTFC:
            txtBattery.setText(cdh.getTTFCStr());
            break;
            
        case BATTERY_SHOW_AMPERE:
            txtBattery.setText(cdh.getAmpsStr());
            break;

        }
    }

    /**
     * Creates the animation for the battery level background. The battery
     * represents the current battery level. If a cable is connected, the
     * battery repeatedly animates from the current level down to empty,
     * otherwise it stays at the current level.
     * 
     * With a too high or low battery level, the battery background will extend
     * over its normal borders.
     */
    private void createAnim(float batteryLevel) {
        
        boolean cableConnected = sharedPref.getBoolean("cable_is_connected",
                false);
        // The level is used directly as the horizontal scale, so it is expected in 0..1; e.g. 0.6
        // draws the filling at 60% width, and values outside that range draw past the battery
        // outline.
        float startX = 1.0f * batteryLevel;
        float endX = startX;
        // With a cable connected the filling shrinks from the current level to zero every 2 s and
        // restarts, which shows charging; otherwise start and end match and it stays still.
        if (cableConnected) endX = 0.0f;

        anim = new ScaleAnimation(startX, endX, 1.0f, 1.0f);
        anim.setStartOffset(0);
        anim.setDuration(2000);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);

    }

    /**
     * Class for making the battery brick react on click by toggling between showing
     * different statuses.
     * 
     */
    private class BatteryToggle implements View.OnClickListener {
        public void onClick(View v) {
            dataInBattery++;
            // Wraps after the last mode, 3, so the counter stays in 0..3 whatever the charging
            // state; updateBattery then reduces it further when not charging.
            if (dataInBattery > 3) dataInBattery = 0;
            updateBattery();
        }
    }

    /**
     * This class holds all the car data to be displayed. It parses the data
     * coming from shared pref and formats it correctly.
     * 
     */
    private class CarDataHolder {
        private DecimalFormat df = new DecimalFormat("0");
        String timeStr, lockedStr, alarmStr, ambTempStr, carTempStr, distStr;
        boolean locked;
        private float batteryLevel, ttfc;
        private int chargeMode, chargingAmps;

        public CarDataHolder() {
            long time = sharedPref.getLong("last_updated", 0);
            // Zero is the default when nothing has been stored yet, and then the time text is left
            // empty rather than showing a time long past.
            if (time != 0) {
                // The stored time is in seconds, so it is multiplied by 1000 to get the
                // milliseconds DateUtils expects.
                timeStr = getResources().getString(R.string.lastUpdated)
                        + " "
                        + DateUtils.getRelativeTimeSpanString(time * 1000,
                                new Date().getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE);
            } else {
                timeStr = "";
            }

            locked = sharedPref.getBoolean("locked", false);
            lockedStr = locked ? getResources().getString(R.string.locked)
                    : getResources().getString(R.string.unlocked);

            // Alarm modes 0, 1 and 2 map to on, off and triggered; any other value shows "--".
            switch (sharedPref.getInt("alarm_mode", 0)) {
            case 0:
                alarmStr = getResources().getString(R.string.alarm_on);
                break;
            case 1:
                alarmStr = getResources().getString(R.string.alarm_off);
                break;
            case 2:
                alarmStr = getResources().getString(R.string.alarm_trig);
                break;
            default:
                alarmStr = "--";
            }

            float ambTemp = sharedPref.getFloat("ambient_temp", 0);
            // Whole degrees only; 0x2103 is the single degree Celsius character.
            ambTempStr = df.format(ambTemp) + (char) 0x2103;

            float carTemp = sharedPref.getFloat("in_car_temp", 0);
            carTempStr = df.format(carTemp) + (char) 0x2103;

            batteryLevel = sharedPref.getFloat("battery_level", 0);

            // The stored distance is divided by 1000 for kilometres, and negative values are
            // clamped to zero; e.g. 45600 shows "46 km".
            float dist = sharedPref.getFloat("distance_to_empty", 0) / 1000;
            double distToBatt = Math.max(0f, dist);
            distStr = df.format(distToBatt) + " km";

            ttfc = sharedPref.getFloat("ttfc", 0);

            chargeMode = sharedPref.getInt("charge_mode", 0);
            chargingAmps = sharedPref.getInt("charging_setting", 0);
        }
        
        /**
         * Returns whether the car is currently charging.
         * @return if true, the car is charging.
         */
        public boolean isCharging() {
            // Both mode 23 and mode 24 count as charging, so a fully charged car (24) still shows
            // the charging modes.
            return (chargeMode == 23 || chargeMode == 24);
        }

        /**
         * Returns if the car is fully charged. If the chargemode is fully
         * charged (24) or if the remaining battery level is above a threshold
         * is interpreted as "fully charged".
         */
        public boolean isFullyCharged() {
            // A level of 0.98 or more is treated as full, so the display shows 100% and "fully
            // charged" instead of a near-full value.
            return chargeMode == 24 || batteryLevel >= 0.98;
        }

        /**
         * Returns the batterylevel as a string.
         * 
         * @return remaining battery in % as a string.
         */
        public String getBatteryLevelStr() {
            float displayedBatteryLevel = batteryLevel * 100;
            if (isFullyCharged()) {
                displayedBatteryLevel = 100;
            }
            return df.format(displayedBatteryLevel) + "%";
        }


        /**
         * Constructs a string containing time to fully charged as a text.
         */
        public String getTTFCStr() {
            String status;
            if (isFullyCharged()) {
                status = getResources().getString(R.string.batteryFullyCharged);
            } else if (ttfc != 0 && !(ttfc/60 > 48)) {
                CharSequence ttfcTimeStr = DateUtils.getRelativeTimeSpanString(
                        (new Date().getTime() + ((long) ttfc * 60 * 1000)),
                        new Date().getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE);
                status = getResources().getString(R.string.batteryChargedIn)
                        + " " + ttfcTimeStr;
            } else {
                status = getResources().getString(R.string.batteryChargedIn)
                        + " -- h";
            }
            return status;
        }
        
        /**
         * Returns a string with the amperes the car is charging with.
         * 
         * @return string with the current amperage
         */
        public String getAmpsStr() {
            // The amperage is filled into a formatted string resource, which must take one integer
            // argument.
            return getResources().getString(R.string.batteryChargingInA,chargingAmps);
        }

    }

}
