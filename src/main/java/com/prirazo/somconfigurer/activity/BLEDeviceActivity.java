/*
 * Builds the Wi-Fi details handed in by the intent into one JSON value and writes it over GATT to
 * a Bluetooth LE device the user picks from a live scan list. Control runs through the GATT
 * callback in a fixed order: a connection starts service discovery, discovery looks up the
 * credentials characteristic and starts the write, and the write's status ends the transfer. Every
 * ending, good or bad, goes through finishTransfer, which closes the connection and then reports
 * on the UI thread. The two lists devices and deviceLabels are kept at matching indexes, so a
 * tapped row position picks its device.
 */
package com.prirazo.somconfigurer.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.material.snackbar.Snackbar;
import com.prirazo.somconfigurer.R;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Finds SoM boards by a Bluetooth LE scan, and writes the received Wi-Fi credentials to the one the
 * user taps.
 */
public class BLEDeviceActivity extends CoreActivity implements AdapterView.OnItemClickListener {

    /**
     * The board's GATT service and the characteristic that takes the credentials. The value written
     * is UTF-8 JSON text: {"ssid":"...","password":"..."}.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("6e0a0001-2b5c-4f1d-9d3e-5a0c1f7b8e21");
    public static final UUID CREDENTIALS_CHARACTERISTIC_UUID = UUID.fromString("6e0a0002-2b5c-4f1d-9d3e-5a0c1f7b8e21");

    /**
     * Read from the intent in onCreate; its SSID and preSharedKey are only read once a tapped
     * board's services are discovered.
     */
    private WifiConfiguration wifiConfig;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The connection opened by the latest tap, null until a board is tapped; only Back reads it,
     * to close it.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Grows in step with deviceLabels, which backs the list adapter, so row n of the list is
     * devices.get(n).
     */
    private ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private ArrayList<String> deviceLabels = new ArrayList<>();
    private ArrayAdapter<String> devicesAdapter;

    private ListView devicesLV;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Each board is listed once (devices are equal by address), under its name or else
            // its address.
            BluetoothDevice device = result.getDevice();
            // The scan may report the same device many times; results for A, B, A leave two rows.
            if (devices.contains(device))
                return;
            devices.add(device);
            deviceLabels.add((device.getName() != null) ? device.getName() : device.getAddress());
            // Called after both lists have grown, so the list never shows a row whose device is
            // missing.
            devicesAdapter.notifyDataSetChanged();
        }
    };

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast comes for each state change; only STATE_ON starts the scan, and a
            // missing extra reads as ERROR and is ignored.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                startScan();
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Success here only asks for discovery; the write follows in onServicesDiscovered. A
            // state other than connected, or a discovery request that is refused, ends the
            // transfer at once.
            if (newState != BluetoothProfile.STATE_CONNECTED || !gatt.discoverServices()) {
                finishTransfer(gatt, "The connection to the board dropped.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // A missing service or a missing characteristic both leave null, and both get the same
            // message.
            BluetoothGattCharacteristic characteristic = (service != null) ? service.getCharacteristic(CREDENTIALS_CHARACTERISTIC_UUID) : null;
            if (characteristic == null) {
                finishTransfer(gatt, "This board does not take network details.");
                return;
            }
            // JSONObject.quote adds the quotes and escapes the text; SSID HomeNet and password
            // home-pass give {"ssid":"HomeNet","password":"home-pass"}.
            String credentials = "{\"ssid\":" + JSONObject.quote(wifiConfig.SSID)
                    + ",\"password\":" + JSONObject.quote(wifiConfig.preSharedKey) + "}";
            // The value is stored on the characteristic first, because writeCharacteristic sends
            // the value the characteristic holds.
            characteristic.setValue(credentials.getBytes(StandardCharsets.UTF_8));
            // False means the write never started, so no onCharacteristicWrite will come and the
            // transfer has to be ended here.
            if (!gatt.writeCharacteristic(characteristic)) {
                finishTransfer(gatt, "Sending the network details failed.");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The connection is closed whatever the status, so one tap sends the details at most
            // once.
            finishTransfer(gatt, (status == BluetoothGatt.GATT_SUCCESS) ? "Network details sent to the board." : "Sending the network details failed.");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_device);

        wifiConfig = getIntent().getParcelableExtra(ShareWifiActivity.EXTRAS_WIFI_CONF);

        initializeCoreBase(this, R.id.bda_outer_cl);
        // initSystem creates devicesAdapter, which has to exist before startScan because each scan
        // result notifies it.
        initSystem();

        // Bluetooth is switched on first when it is off; the scan starts once it is on.
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Registered before enable() so that the STATE_ON broadcast that follows the call is
        // caught.
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        if (mBluetoothAdapter.isEnabled()) {
            startScan();
        } else {
            // enable() returns before the radio is on; the scan starts later from
            // bluetoothStateReceiver.
            mBluetoothAdapter.enable();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(bluetoothStateReceiver);
        stopScan();
        super.onDestroy();
    }


    /* BLE Device Common Functions */

    @Override
    public void initSystem() {
        super.initSystem();

        devicesLV = findViewById(R.id.bda_devices_lv);
        devicesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, deviceLabels);
        devicesLV.setAdapter(devicesAdapter);
        devicesLV.setOnItemClickListener(this);
    }

    private void startScan() {
        mBluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
    }

    private void stopScan() {
        // Skipped while Bluetooth is off, as getBluetoothLeScanner gives null then.
        if (mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
    }

    /**
     * Ends the transfer: the connection is closed, so nothing else is sent, and the user is told
     * how it went.
     */
    private void finishTransfer(BluetoothGatt gatt, final String message) {
        gatt.close();
        // GATT callbacks may come off the main thread, so the progress and snackbar views are
        // touched only through runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressHook();
                showSnackbar(message, Snackbar.LENGTH_LONG, null);
            }
        });
    }


    /* BLE Device Click Listener */

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The scan is stopped before connecting; autoConnect false asks for a direct connection
        // now.
        stopScan();
        // Stays up until finishTransfer hides it on any outcome.
        showProgressHook();
        mBluetoothGatt = devices.get(position).connectGatt(this, false, gattCallback);
    }


    /* Activity Base Back Press Override */

    @Override
    public void onBackPressed() {
        // Back stops the scan, closes any open connection and opens a new network selection
        // screen.
        stopScan();
        if (mBluetoothGatt != null)
            mBluetoothGatt.close();
        startActivity(new Intent(this, NetworkSelectionActivity.class));
        finish();
    }
}
