/*
 * Lists the Wi-Fi networks a scan finds and turns the checked one plus the typed password into a
 * WifiConfiguration extra for ShareWifiActivity. onCreate turns Wi-Fi on, registers the results
 * receiver, starts a scan and shows progress; each results broadcast then hides progress and
 * rebuilds the list. networkNames is both the adapter's data and what Proceed reads, so the
 * checked row position indexes it directly. Proceed needs a checked network first and a non-blank
 * password second, and only then hands on and finishes.
 */
package com.prirazo.somconfigurer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.prirazo.somconfigurer.R;

import java.util.ArrayList;

/**
 * Scans for Wi-Fi networks, lets the user pick one and give its password, and passes them to
 * ShareWifiActivity as a WifiConfiguration.
 */
public class WifiScanActivity extends CoreActivity {

    /**
     * Owned by networksAdapter; it is changed only in the receiver, followed by
     * notifyDataSetChanged.
     */
    private ArrayList<String> networkNames = new ArrayList<>();
    private ArrayAdapter<String> networksAdapter;

    private ListView networksLV;
    private TextInputLayout networkPasswordTIL;
    private TextInputEditText networkPasswordTIET;
    private Button proceedBtn;

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgressHook();
            // Each network is listed once; hidden networks have no SSID and are left out.
            networkNames.clear();
            for (ScanResult scanResult : mWifiManager.getScanResults()) {
                if (scanResult.SSID.length() > 0 && !networkNames.contains(scanResult.SSID)) {
                    networkNames.add(scanResult.SSID);
                }
            }
            networksAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_scan);

        initializeCoreBase(this, R.id.wsa_outer_cl);
        initSystem();

        // Wi-Fi is switched on here, as the hotspot start and the Back handlers switch it off.
        mWifiManager.setWifiEnabled(true);
        // Registered before startScan so that the results broadcast for this scan is caught.
        registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        mWifiManager.startScan();
        // Hidden again when the first results broadcast arrives.
        showProgressHook();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(scanReceiver);
        super.onDestroy();
    }


    /* Wifi Scan Common Functions */

    @Override
    public void initSystem() {
        super.initSystem();

        networksLV = findViewById(R.id.wsa_networks_lv);
        networksAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, networkNames);
        networksLV.setAdapter(networksAdapter);

        networkPasswordTIL = findViewById(R.id.wsa_network_pass_til);
        networkPasswordTIET = findViewById(R.id.wsa_network_pass_tiet);

        proceedBtn = findViewById(R.id.wsa_proceed_btn);
        // Clicks go to this activity's onClick, which first lets CoreActivity handle them.
        proceedBtn.setOnClickListener(this);
    }


    /* Wifi Scan Click Listener */

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v == proceedBtn) {
            // INVALID_POSITION when no row is checked, which leads to the snackbar.
            int position = networksLV.getCheckedItemPosition();
            if (position != ListView.INVALID_POSITION) {
                // Trim is used only for the blank check; the password is handed on exactly as
                // typed, spaces included.
                if (networkPasswordTIET.getText().toString().trim().length() > 0) {
                    Intent shareWifiIntent = new Intent(this, ShareWifiActivity.class);
                    WifiConfiguration wifiConfig = new WifiConfiguration();
                    // The name is stored as the list shows it, with no quotes added.
                    wifiConfig.SSID = networkNames.get(position);
                    wifiConfig.preSharedKey = networkPasswordTIET.getText().toString();
                    shareWifiIntent.putExtra(ShareWifiActivity.EXTRAS_WIFI_CONF, wifiConfig);
                    startActivity(shareWifiIntent);
                    // This screen is finished, so it is not left under ShareWifiActivity.
                    finish();
                } else {
                    networkPasswordTIL.setError("Enter your Wi-Fi password");
                }
            } else {
                showSnackbar("Pick a Wi-Fi network", Snackbar.LENGTH_SHORT, null);
            }
        }
    }


    /* Activity Base Back Press Override */

    @Override
    public void onBackPressed() {
        // Back opens a new network selection screen and closes this one.
        startActivity(new Intent(this, NetworkSelectionActivity.class));
        finish();
    }
}
