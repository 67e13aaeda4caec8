/*
 * Starts a hotspot as soon as the screen opens and shows the progress overlay until either
 * populateNetworkDetails overload hides it. The user types an SSID and a password. Share checks
 * that both are non-blank, puts them into a WifiConfiguration and sends it to BLEDeviceActivity
 * under the "wifi_conf" extra. A field's error is cleared when it receives text again.
 */
package com.prirazo.somconfigurer.activity;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.prirazo.somconfigurer.R;

public class ShareHotspotActivity extends CoreActivity {
    private static final String TAG = "ShareHotspotActivity";
    private WifiManager.LocalOnlyHotspotReservation mReservation;
    private WifiManager mWifiManager;

    private TextInputLayout currentNetworkTIL, networkPasswordTIL;
    private TextInputEditText currentNetworkTIET, networkPasswordTIET;
    private Button shareBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_hotspot);

        initializeCoreBase(this, R.id.sha_outer_cl);
        initSystem();
        // The overlay is shown before startHotspot and hidden only in populateNetworkDetails. If
        // the start fails, it stays up behind the retry snackbar.
        showProgressHook();
        startHotspot();
    }


    /* Share Hotspot Common Functions */

    @Override
    public void initSystem() {
        super.initSystem();

        currentNetworkTIL = findViewById(R.id.sha_network_name_til);
        networkPasswordTIL = findViewById(R.id.sha_network_pass_til);
        currentNetworkTIET = findViewById(R.id.sha_network_name_tiet);
        networkPasswordTIET = findViewById(R.id.sha_network_pass_tiet);

        shareBtn = findViewById(R.id.sha_share_btn);
        shareBtn.setOnClickListener(this);

        currentNetworkTIET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text blanks the error set by a failed share tap.
                if (s.toString().length() > 0) {
                    currentNetworkTIL.setError("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        networkPasswordTIET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() > 0) {
                    networkPasswordTIL.setError("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /* Share Hotspot WiFi Network Details */

    @Override
    public void populateNetworkDetails(WifiConfiguration wifiConfiguration) {
        hideProgressHook();
    }

    @Override
    public void populateNetworkDetails(WifiManager.LocalOnlyHotspotReservation reservation) {
        hideProgressHook();
    }


    /* Share Hotspot Click Listeners */

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v == shareBtn) {
            // The checks trim, but the values stored below are read untrimmed, so an SSID of " ab
            // " passes and is sent with its spaces.
            if (currentNetworkTIET.getText().toString().trim().length() > 0) {
                if (networkPasswordTIET.getText().toString().trim().length() > 0) {
                    Intent bleIntent = new Intent(this, BLEDeviceActivity.class);
                    WifiConfiguration wifiConfig = new WifiConfiguration();
                    wifiConfig.SSID = currentNetworkTIL.getEditText().getText().toString();
                    wifiConfig.preSharedKey = networkPasswordTIL.getEditText().getText().toString();
                    // The key equals ShareWifiActivity.EXTRAS_WIFI_CONF.
                    bleIntent.putExtra("wifi_conf", wifiConfig);
                    startActivity(bleIntent);
                    finish();
                } else {
                    // The password is checked only after the SSID passes, so each tap sets at most
                    // one error.
                    networkPasswordTIL.setError("Enter your hotspot password");
                }
            } else {
                currentNetworkTIL.setError("Enter your hotspot SSID");
            }
        }
    }


    /* Activity Base Back Press Override */

    @Override
    public void onBackPressed() {
        // Does not call super, so the base hotspot and Wi-Fi shutdown is skipped here. A held
        // reservation is still closed in onDestroy after finish().
        startActivity(new Intent(this, NetworkSelectionActivity.class));
        finish();
    }
}
