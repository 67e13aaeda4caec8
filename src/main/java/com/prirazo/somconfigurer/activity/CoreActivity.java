/*
 * Shared base for the app's screens. A subclass calls initializeCoreBase after setContentView; it
 * stores the context, activity and root view, loads the WifiManager and lays a hidden progress
 * overlay over the root. The toast, snackbar and dialog helpers each keep one current instance and
 * replace it when a new one is shown. Taps are routed back through overridable hooks:
 * handleSnackbarResponse and the two processDialog methods. startHotspot and stopHotspot share
 * mReservation on O and later, toggle the access point through reflection on older releases, and
 * report through the populateNetworkDetails overloads, which subclasses override.
 */
package com.prirazo.somconfigurer.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.prirazo.somconfigurer.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CoreActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code sent with both coarse-location permission requests made in this class.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 0;

    /**
     * This field and the two below are set only by initializeCoreBase and stay null until it runs,
     * so every helper that uses them must be called after it.
     */
    private Context _core_context;
    private Activity _current_activity;
    private View _core_activity_master_view;

    /**
     * Set in onStarted and cleared on stop or failure. While it is non-null, startHotspot reuses
     * it instead of requesting a new hotspot.
     */
    private WifiManager.LocalOnlyHotspotReservation mReservation;
    protected WifiManager mWifiManager;

    /**
     * The last toast shown, kept so that the next one can cancel it.
     */
    private Toast coreToast;
    private AlertDialog coreAlertDialog;
    private Snackbar coreSnackbar;

    private ConstraintLayout progressBarView;

    /**
     * These two fields are compared by reference in handleSnackbarResponse to decide what an
     * action tap does.
     */
    private Snackbar locationAccessSnackbar;
    private Snackbar retryHotspotSB;


    /* Core Activity Base Functions */
    public void initializeCoreBase(Activity _local_current_activity, int _parent_view_resource_id) {
        // Toasts and the permission check use the application context, not the activity.
        this._core_context = _local_current_activity.getApplicationContext();
        this._current_activity = _local_current_activity;
        // Looked up on this activity, so setContentView must already have run. The ID must name a
        // ConstraintLayout, because setProgressBar casts it.
        this._core_activity_master_view = findViewById(_parent_view_resource_id);

        // Load WifiManager
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Context.getColor(int) needs API 23, so the status bar is recoloured only from M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(getColor(R.color.colorPrimaryDark));
        }

        // Runs last because it needs the root view and the current activity stored above.
        setProgressBar();
    }


    /* Core Activity Common Functions */
    public void initSystem() {

    }


    /* Core Activity Progress bar Functions */
    public void setProgressBar() {
        // Retrieve parent view
        ConstraintLayout constraintLayout = ((ConstraintLayout) _core_activity_master_view);
        // Inflated with no parent, so layout params are set by hand on the next line. The root
        // view must be a ConstraintLayout or the cast above throws.
        progressBarView = (ConstraintLayout) _current_activity.getLayoutInflater().inflate(R.layout.progress_overlay_layout, null);
        progressBarView.setLayoutParams(new ViewGroup.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
        progressBarView.setVisibility(View.INVISIBLE);
        // Added after the screen's own children, so it is drawn over them when visible.
        constraintLayout.addView(progressBarView);
    }

    /**
     * progressBarView is null until initializeCoreBase has run, so this needs that call first.
     */
    public void showProgressHook() {
        progressBarView.setVisibility(View.VISIBLE);
    }

    public void hideProgressHook() {
        progressBarView.setVisibility(View.INVISIBLE);
    }


    /* Core Activity Toast Functions */
    public void showToast(String toastMessage, int toastDuration) {
        // Cancelling the old toast lets a new message replace it instead of waiting behind it.
        if (coreToast != null)
            coreToast.cancel();
        coreToast = Toast.makeText(_core_context, toastMessage, toastDuration);
        coreToast.show();
    }


    /* Core Activity Snackbar Functions */
    public Snackbar showSnackbar(String snackbarMsg, int snackbarDuration, String snackbarActionBtn) {
        // Only one snackbar is kept; the previous one is dismissed before a new one is made.
        if (coreSnackbar != null)
            coreSnackbar.dismiss();
        coreSnackbar = Snackbar.make(_core_activity_master_view, snackbarMsg, snackbarDuration);
        if (snackbarActionBtn != null) {
            coreSnackbar.setAction(snackbarActionBtn, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the field when the action is tapped. Any older snackbar was dismissed
                    // when this one replaced it, so the field holds the tapped one.
                    handleSnackbarResponse(coreSnackbar);
                }
            });
        }
        coreSnackbar.show();
        // Returned so callers can store it and recognise it later in handleSnackbarResponse, as
        // requestLocationPermission and the hotspot callbacks do.
        return coreSnackbar;
    }

    /**
     * Matches by reference only; a snackbar not held in either field does nothing when its action
     * is tapped.
     */
    public void handleSnackbarResponse(Snackbar snackbar) {
        if (snackbar == locationAccessSnackbar) {
            ActivityCompat.requestPermissions(_current_activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_LOCATION);
        } else if (snackbar == retryHotspotSB) {
            startHotspot();
        }
    }


    /* Core Activity Alert Dialog Functions */
    public AlertDialog showAlertDialog(String dialogTitle, String dialogMsg, String positiveBtn, String negativeBtn, Boolean cancelableFlag) {
        // Only one core dialog is allowed at a time. One still showing is dismissed, with a
        // warning toast.
        if (coreAlertDialog != null && coreAlertDialog.isShowing()) {
            showToast("Warning: Dismiss previous core dialog.", Toast.LENGTH_SHORT);
            coreAlertDialog.dismiss();
            coreAlertDialog = null;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        if (dialogTitle != null)
            dialogBuilder.setTitle(dialogTitle);
        dialogBuilder.setMessage(dialogMsg);
        // A null flag makes the dialog non-cancelable.
        dialogBuilder.setCancelable((cancelableFlag != null) ? cancelableFlag.booleanValue() : false);
        if (positiveBtn != null) {
            dialogBuilder.setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    processDialogPositiveResponse(coreAlertDialog);
                }
            });
        }
        // A negative button is always added; a null label falls back to the cancel_label string.
        dialogBuilder.setNegativeButton((negativeBtn != null) ? negativeBtn : getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                processDialogNegativeResponse(coreAlertDialog);
            }
        });
        coreAlertDialog = dialogBuilder.create();
        coreAlertDialog.show();
        return coreAlertDialog;
    }

    /**
     * Empty default; subclasses override it and check which dialog answered.
     */
    public void processDialogPositiveResponse(AlertDialog coreAlertDialog) {

    }

    public void processDialogNegativeResponse(AlertDialog coreAlertDialog) {

    }


    /* Core Activity WiFi & Hotspot Functions */
    public void checkAppPermissions() {
        // When permission is already granted, only a short snackbar confirms it; otherwise the
        // request path runs.
        int coarseLocationPermission = ActivityCompat.checkSelfPermission(_core_context, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
            showSnackbar(getString(R.string.location_permission_available), Snackbar.LENGTH_SHORT, null);
        } else {
            requestLocationPermission();
        }
    }

    private void requestLocationPermission() {
        // When the system says a rationale should be shown, an indefinite snackbar is kept in
        // locationAccessSnackbar, and its OK tap requests the permission through
        // handleSnackbarResponse. Otherwise the permission is requested at once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(_current_activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            locationAccessSnackbar = showSnackbar(getString(R.string.location_access_required), Snackbar.LENGTH_INDEFINITE, getString(R.string.ok_label));
        } else {
            showSnackbar(getString(R.string.location_unavailable), Snackbar.LENGTH_SHORT, null);
            ActivityCompat.requestPermissions(_current_activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_LOCATION);
        }
    }

    public void startHotspot() {
        // Client Wi-Fi is switched off before any hotspot start, on every API level.
        if (mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A reservation that is already held is reported again without a new request.
            // Otherwise the result of startLocalOnlyHotspot arrives later in one of the callbacks
            // below.
            if (mReservation == null) {
                // new Handler() binds to the calling thread's looper, so the callbacks run on the
                // thread that called startHotspot.
                mWifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {

                    @Override
                    public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                        super.onStarted(reservation);
                        // Kept so that stopHotspot, onDestroy and later startHotspot calls can use
                        // the same reservation.
                        mReservation = reservation;
                        populateNetworkDetails(mReservation);
                    }

                    @Override
                    public void onStopped() {
                        super.onStopped();
                        mReservation.close();
                        mReservation = null;
                        // After a stop or a failure the reservation is released and cleared. The
                        // retry snackbar is stored in retryHotspotSB, so its tap calls
                        // startHotspot again.
                        retryHotspotSB = showSnackbar("Please turn off your hotspot.", Snackbar.LENGTH_INDEFINITE, getString(R.string.retry_label));
                    }

                    @Override
                    public void onFailed(int reason) {
                        super.onFailed(reason);
                        if (mReservation != null) {
                            mReservation.close();
                        }
                        mReservation = null;
                        retryHotspotSB = showSnackbar("Please turn off your hotspot.", Snackbar.LENGTH_INDEFINITE, getString(R.string.retry_label));
                    }
                }, new Handler());
            } else {
                populateNetworkDetails(mReservation);
            }
        } else {
            // Before O, the AP is toggled only when it is off, and then checked again. If enabling
            // did not take effect, populateNetworkDetails is not called.
            if (!isApOn(getApplicationContext())) {
                configApState(getApplicationContext());
            }
            if (isApOn(getApplicationContext())) {
                populateNetworkDetails(getWifiApConfiguration(getApplicationContext()));
            }
        }
    }

    /**
     * configApState flips the current state, so before O it is called only while the AP is on,
     * which turns the AP off.
     */
    public void stopHotspot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The closed reservation is dropped, so the next startHotspot starts a new one.
            if (mReservation != null) {
                mReservation.close();
                mReservation = null;
            }
        } else {
            if (isApOn(getApplicationContext())) {
                configApState(getApplicationContext());
            }
        }
    }

    // Hidden WifiManager API, reached through reflection
    public static boolean isApOn(Context context) {
        // Any reflective failure, including a missing method, is reported as off.
        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            // getDeclaredMethod searches only the runtime class itself, not its superclasses.
            Method method = wifimanager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifimanager);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Toggles the access point through the hidden setWifiApEnabled method
    public static boolean configApState(Context context) {
        // Flips the AP: client Wi-Fi is disabled first if the AP is on, then setWifiApEnabled gets
        // a null configuration and the negation of the current state (on becomes off, off becomes
        // on). Returns true when the call completes without throwing, whatever state results.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration wifiConfiguration = null;
        try {
            if (isApOn(context)) {
                wifiManager.setWifiEnabled(false);
            }
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            method.invoke(wifiManager, wifiConfiguration, !isApOn(context));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Scans the declared methods by name. It returns null when none matches or the call throws,
     * and if several match, the last result wins.
     */
    private WifiConfiguration getWifiApConfiguration(Context context) {
        WifiConfiguration wifiConfig = null;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        for (Method method : wifiManager.getClass().getDeclaredMethods()) {
            if (method.getName().equals("getWifiApConfiguration")) {
                try {
                    wifiConfig = (WifiConfiguration) method.invoke(wifiManager);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        return wifiConfig;
    }

    /**
     * Empty hook for subclasses; called on O and later with the reservation.
     */
    public void populateNetworkDetails(WifiManager.LocalOnlyHotspotReservation reservation) {

    }

    /**
     * Empty hook; called before O with the reflected AP configuration, which may be null.
     */
    public void populateNetworkDetails(WifiConfiguration wifiConfiguration) {

    }


    /* Core Activity Base Overrides */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // A held local-only hotspot is closed with the screen. Before O, mReservation stays null,
        // so an access point is left as it is.
        if (mReservation != null)
            stopHotspot();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        stopHotspot();
        if (mWifiManager != null && mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(false);
        }
    }

    @Override
    public void onClick(View v){

    }
}
