/*
 * Lets the user choose between scanning for Wi-Fi and sharing a personal hotspot. The toggle sets
 * network; the proceed button opens a confirmation dialog whose text follows that choice. A
 * positive answer, routed back through processDialogPositiveResponse, starts WifiScanActivity or
 * ShareHotspotActivity and finishes this screen.
 */
package com.prirazo.somconfigurer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.prirazo.somconfigurer.R;

public class NetworkSelectionActivity extends CoreActivity {
    /**
     * Starts as WIFI and changes only through the toggle listener; it decides both the dialog text
     * and the next screen.
     */
    private String network = "WIFI";

    private ToggleButton networkToggler;
    private Button proceedBtn;

    private AlertDialog confirmationDialog;

    /* Base Activity Overrides */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_selection);

        // Must follow setContentView, because it looks up the root view. initSystem and
        // checkAppPermissions then use the fields it sets.
        initializeCoreBase(this, R.id.nsa_outer_cl);
        initSystem();
        checkAppPermissions();
    }


    /* Activity Common Functions */

    @Override
    public void initSystem() {
        super.initSystem();

        networkToggler = findViewById(R.id.nsa_toggle_btn);
        networkToggler.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means WIFI and unchecked means HOTSPOT.
                if (isChecked) {
                    network = "WIFI";
                } else {
                    network = "HOTSPOT";
                }
            }
        });

        proceedBtn = findViewById(R.id.nsa_proceed_btn);
        proceedBtn.setOnClickListener(this);
    }


    /* Activity Alert Dialog Overrides */

    @Override
    public void processDialogPositiveResponse(AlertDialog coreAlertDialog) {
        super.processDialogPositiveResponse(coreAlertDialog);

        // Reacts only to the dialog this screen opened; the reference is stored when proceed is
        // tapped.
        if (coreAlertDialog == confirmationDialog) {
            if (network == "WIFI") {
                gotoWiFiScanActivity();
            } else if (network == "HOTSPOT") {
                gotoShareHotspotActivity();
            }
        }
    }

    private void gotoWiFiScanActivity() {
        startActivity(new Intent(this, WifiScanActivity.class));
        // finish() removes this screen, so Back from the next one does not return here.
        finish();
    }

    private void gotoShareHotspotActivity() {
        startActivity(new Intent(this, ShareHotspotActivity.class));
        finish();
    }



    /* Activity Click Listener */

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v == proceedBtn) {
            if (network == "WIFI") {
                // The returned dialog is kept so that processDialogPositiveResponse can recognise
                // its answer.
                confirmationDialog = showAlertDialog(
                        "Network Confirmation",
                        "Are you sure you want to see all available Wi-Fi(s)?",
                        getString(R.string.confirm_label),
                        null,
                        true
                );
            } else if (network == "HOTSPOT") {
                confirmationDialog = showAlertDialog(
                        "Network Confirmation",
                        "Are you sure you want to share your personal hotspot to your SoMthing?",
                        getString(R.string.confirm_label),
                        null,
                        true
                );
            }
        }

    }





    /* Activity Base Back Press Override */

    @Override
    public void onBackPressed() {
        // The base method stops the hotspot and Wi-Fi but does not finish, so finish() is called
        // here.
        super.onBackPressed();
        finish();
    }
}
