/*
 * Shows the SSID and key of a WifiConfiguration received under "wifi_conf". When share is tapped,
 * it forwards the same object to BLEDeviceActivity under the same key and finishes.
 */
package com.prirazo.somconfigurer.activity;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prirazo.somconfigurer.R;

public class ShareWifiActivity extends CoreActivity {

    public static final String EXTRAS_WIFI_CONF = "wifi_conf";
    private WifiConfiguration wifiConfig;

    private TextView currentNetworkTV, networkPasswordTV;
    private Button shareBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_wifi);

        // Read before initSystem, which displays it. It is null when the intent has no such extra;
        // the labels then keep their layout text and share forwards null.
        wifiConfig = getIntent().getParcelableExtra(EXTRAS_WIFI_CONF);

        initializeCoreBase(this, R.id.swa_outer_cl);
        initSystem();
    }


    @Override
    public void initSystem() {
        super.initSystem();

        currentNetworkTV = findViewById(R.id.swa_network_name_tv);
        networkPasswordTV = findViewById(R.id.swa_network_pass_tv);

        shareBtn = findViewById(R.id.swa_share_btn);

        // Without a configuration, the labels are left unchanged.
        if (wifiConfig != null) {
            currentNetworkTV.setText(wifiConfig.SSID);
            networkPasswordTV.setText(wifiConfig.preSharedKey);
        }

        shareBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v == shareBtn) {
            Intent bleIntent = new Intent(this, BLEDeviceActivity.class);
            bleIntent.putExtra(ShareWifiActivity.EXTRAS_WIFI_CONF, wifiConfig);
            startActivity(bleIntent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The base method stops the hotspot and disables Wi-Fi; this screen then returns to the
        // scan screen.
        super.onBackPressed();
        startActivity(new Intent(this, WifiScanActivity.class));
        finish();
    }
}
