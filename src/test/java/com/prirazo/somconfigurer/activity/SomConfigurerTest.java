/*
 * Drives each screen under Robolectric and checks what the user would see: which activity starts
 * next with which extras, and which texts, field errors or progress overlay appear. A test
 * launches screens through setup(), acts by clicking views or by calling the callbacks that the
 * shadows recorded, then idles the main looper so posted work and snackbars settle before it
 * asserts. Started activities are read from a queue on the application shadow, so each nextStarted
 * call takes one start. HotspotWifiManager keeps hotspot callbacks and a stop count so tests can
 * answer hotspot starts themselves, and location permission is granted before each test.
 */
package com.prirazo.somconfigurer.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.prirazo.somconfigurer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The app's jobs under Robolectric, whose shadows stand in for the Wi-Fi radio, the SoM board and,
 * through HotspotWifiManager, the phone's hotspot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SomConfigurerTest.HotspotWifiManager.class)
public class SomConfigurerTest {

    /** The phone's hotspot: ShadowWifiManager does not answer startLocalOnlyHotspot. */
    @Implements(WifiManager.class)
    public static class HotspotWifiManager extends ShadowWifiManager {
        /**
         * Each start appends its callback, so index n holds the n-th start; nothing is answered
         * unless a test calls the callback.
         */
        final List<WifiManager.LocalOnlyHotspotCallback> callbacks = new ArrayList<>();
        /**
         * Counts stopLocalOnlyHotspot calls.
         */
        int stops;

        @Implementation
        protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
            callbacks.add(callback);
        }

        @Implementation
        protected void stopLocalOnlyHotspot() {
            stops++;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    private static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    private static Intent withWifiConf(String ssid, String password) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = ssid;
        wifiConfig.preSharedKey = password;
        return new Intent().putExtra(ShareWifiActivity.EXTRAS_WIFI_CONF, wifiConfig);
    }

    /**
     * getNextStartedActivity removes the start it returns, so two calls read two starts in order;
     * when nothing started, the null intent fails on getComponent.
     */
    private Intent nextStarted(Class<?> expected) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static WifiConfiguration wifiConf(Intent intent) {
        return intent.getParcelableExtra(ShareWifiActivity.EXTRAS_WIFI_CONF);
    }

    private void assertHandedOn(Class<?> expected, String ssid, String password) {
        WifiConfiguration wifiConfig = wifiConf(nextStarted(expected));
        assertEquals(ssid, wifiConfig.SSID);
        assertEquals(password, wifiConfig.preSharedKey);
    }

    /**
     * Reads the last child of the screen's outer layout, which these tests treat as the progress
     * overlay.
     */
    private static int overlayVisibility(Activity activity, int outerId) {
        ViewGroup outer = activity.findViewById(outerId);
        return outer.getChildAt(outer.getChildCount() - 1).getVisibility();
    }

    /**
     * Idles first so a snackbar posted through runOnUiThread is on screen before its text is read.
     */
    private static String snackbarText(Activity activity) {
        ShadowLooper.idleMainLooper();
        return ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks a button of the newest dialog, such as DialogInterface.BUTTON_POSITIVE, and lets the
     * result run.
     */
    private static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Before
    public void grantLocation() {
        // Otherwise network selection's permission request is the next activity started.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void splashShowsProgressThenOpensNetworkSelection() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertEquals(View.VISIBLE, overlayVisibility(splash, R.id.splash_outer_cl));
        // Idling 1499 ms leaves the start not yet run; one more millisecond reaches the 1500 ms
        // mark and it runs.
        ShadowLooper.idleMainLooper(1499, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        nextStarted(NetworkSelectionActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void confirmOpensWifiScanOrShareHotspotAndCancelStays() {
        NetworkSelectionActivity selection = launch(NetworkSelectionActivity.class, null);
        click(selection, R.id.nsa_proceed_btn);
        // The negative answer leaves the screen open and starts nothing.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(selection.isFinishing());

        click(selection, R.id.nsa_proceed_btn);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        nextStarted(WifiScanActivity.class);
        assertTrue(selection.isFinishing());

        selection = launch(NetworkSelectionActivity.class, null);
        // The toggle switches the choice so the same confirmation leads to the hotspot screen
        // instead.
        click(selection, R.id.nsa_toggle_btn);
        click(selection, R.id.nsa_proceed_btn);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        nextStarted(ShareHotspotActivity.class);
    }

    @Test
    public void locationCheckReportsGrantedAsksAfterRationaleOrRequestsAtOnce() {
        NetworkSelectionActivity selection = launch(NetworkSelectionActivity.class, null);
        // With permission granted the screen only reports it and requests nothing.
        assertEquals(app.getString(R.string.location_permission_available), snackbarText(selection));
        assertNull(shadowOf(selection).getLastRequestedPermission());

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With a rationale due, the screen explains first and requests only when the snackbar
        // action is clicked.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        selection = launch(NetworkSelectionActivity.class, null);
        assertEquals(app.getString(R.string.location_access_required), snackbarText(selection));
        assertNull(shadowOf(selection).getLastRequestedPermission());
        click(selection, R.id.snackbar_action);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(selection).getLastRequestedPermission().requestedPermissions[0]);

        // With no rationale due, the request is made at once on launch.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        selection = launch(NetworkSelectionActivity.class, null);
        assertEquals(app.getString(R.string.location_unavailable), snackbarText(selection));
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(selection).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void wifiScanListsEachNetworkOnceAndHandsThePickedOneOn() {
        List<android.net.wifi.ScanResult> results = new ArrayList<>();
        // Four results with one empty SSID and one repeat, so two rows are expected, HomeNet
        // first.
        for (String ssid : Arrays.asList("HomeNet", "", "Office", "HomeNet")) {
            android.net.wifi.ScanResult result = new android.net.wifi.ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        // Switched off first so the next check shows that onCreate turns it on.
        wifiManager.setWifiEnabled(false);
        WifiScanActivity scan = launch(WifiScanActivity.class, null);
        assertTrue(wifiManager.isWifiEnabled());
        assertEquals(View.VISIBLE, overlayVisibility(scan, R.id.wsa_outer_cl));
        // Results are set before the scan, so the receiver reads them; the overlay turning
        // invisible shows it ran.
        shadowOf(wifiManager).setScanResults(results);
        wifiManager.startScan();
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, overlayVisibility(scan, R.id.wsa_outer_cl));
        ListView networks = scan.findViewById(R.id.wsa_networks_lv);
        assertEquals(2, networks.getCount());
        assertEquals("HomeNet", networks.getItemAtPosition(0));

        click(scan, R.id.wsa_proceed_btn);
        assertEquals("Pick a Wi-Fi network", snackbarText(scan));
        // Checks row 1, Office, in the single-choice list.
        networks.performItemClick(null, 1, 1);
        click(scan, R.id.wsa_proceed_btn);
        assertEquals("Enter your Wi-Fi password", ((TextInputLayout) scan.findViewById(R.id.wsa_network_pass_til)).getError());
        // A blank password starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        ((TextView) scan.findViewById(R.id.wsa_network_pass_tiet)).setText("office-pass");
        click(scan, R.id.wsa_proceed_btn);
        assertHandedOn(ShareWifiActivity.class, "Office", "office-pass");
    }

    @Test
    public void shareWifiShowsTheNetworkAndForwardsItUnchanged() {
        Intent intent = withWifiConf("HomeNet", "home-pass");
        ShareWifiActivity share = launch(ShareWifiActivity.class, intent);
        assertEquals("HomeNet", ((TextView) share.findViewById(R.id.swa_network_name_tv)).getText().toString());
        assertEquals("home-pass", ((TextView) share.findViewById(R.id.swa_network_pass_tv)).getText().toString());
        click(share, R.id.swa_share_btn);
        // Compares the configuration read from the incoming intent with the one in the BLE
        // screen's intent.
        assertEquals(wifiConf(intent), wifiConf(nextStarted(BLEDeviceActivity.class)));
    }

    @Test
    public void shareHotspotStartsTheHotspotAgainAfterAStopOrFailureAndClosesItWithTheScreen() {
        // The controller is kept so the screen can be destroyed later in the test.
        ActivityController<ShareHotspotActivity> controller = Robolectric.buildActivity(ShareHotspotActivity.class).setup();
        ShareHotspotActivity share = controller.get();
        assertEquals(View.VISIBLE, overlayVisibility(share, R.id.sha_outer_cl));
        HotspotWifiManager hotspot = Shadow.extract(wifiManager);
        // Answering the first start with onStarted hides the overlay.
        hotspot.callbacks.get(0).onStarted(wifiManager.new LocalOnlyHotspotReservation(new SoftApConfiguration.Builder().build()));
        assertEquals(View.INVISIBLE, overlayVisibility(share, R.id.sha_outer_cl));

        // One stop and a new start: the stop count reaches 1 and a second callback is recorded.
        share.stopHotspot();
        share.startHotspot();
        assertEquals(1, hotspot.stops);
        // A failed start shows a snackbar whose action starts the hotspot a third time.
        hotspot.callbacks.get(1).onFailed(WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC);
        assertEquals("Please turn off your hotspot.", snackbarText(share));
        click(share, R.id.snackbar_action);
        assertEquals(3, hotspot.callbacks.size());

        // After the third start succeeds, destroying the screen stops the hotspot, the second
        // stop.
        hotspot.callbacks.get(2).onStarted(wifiManager.new LocalOnlyHotspotReservation(new SoftApConfiguration.Builder().build()));
        controller.destroy();
        assertEquals(2, hotspot.stops);
    }

    @Test
    public void shareHotspotNeedsSsidAndPasswordThenHandsThemOn() {
        ShareHotspotActivity share = launch(ShareHotspotActivity.class, null);
        TextInputLayout ssid = share.findViewById(R.id.sha_network_name_til);
        TextInputLayout password = share.findViewById(R.id.sha_network_pass_til);
        // The SSID is checked before the password, so the password error shows only once an SSID
        // is typed.
        click(share, R.id.sha_share_btn);
        assertEquals("Enter your hotspot SSID", ssid.getError());
        ssid.getEditText().setText("PhoneAP");
        click(share, R.id.sha_share_btn);
        assertEquals("Enter your hotspot password", password.getError());
        assertNull(shadowOf(app).getNextStartedActivity());

        password.getEditText().setText("phone-pass");
        click(share, R.id.sha_share_btn);
        assertHandedOn(BLEDeviceActivity.class, "PhoneAP", "phone-pass");
    }

    @Test
    public void backOpensTheScreenBeforeOrClosesTheApp() {
        NetworkSelectionActivity selection = launch(NetworkSelectionActivity.class, null);
        // Back on network selection switches Wi-Fi off and finishes the screen rather than opening
        // another.
        wifiManager.setWifiEnabled(true);
        selection.onBackPressed();
        assertFalse(wifiManager.isWifiEnabled());
        assertTrue(selection.isFinishing());

        // Back from each later screen opens the one before: Wi-Fi share to scan, scan and hotspot
        // to network selection.
        launch(ShareWifiActivity.class, withWifiConf("HomeNet", "home-pass")).onBackPressed();
        nextStarted(WifiScanActivity.class);
        launch(WifiScanActivity.class, null).onBackPressed();
        nextStarted(NetworkSelectionActivity.class);
        launch(ShareHotspotActivity.class, null).onBackPressed();
        nextStarted(NetworkSelectionActivity.class);

        // Bluetooth on, so the screen scans from onCreate and Back must remove that scan callback.
        shadowOf(bluetoothAdapter).setEnabled(true);
        launch(BLEDeviceActivity.class, withWifiConf("HomeNet", "home-pass")).onBackPressed();
        assertTrue(shadowOf(bluetoothAdapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        nextStarted(NetworkSelectionActivity.class);
        // A rotation destroys the screen without Back: its scan stops too.
        Robolectric.buildActivity(BLEDeviceActivity.class, withWifiConf("HomeNet", "home-pass")).setup().destroy();
        assertTrue(shadowOf(bluetoothAdapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /**
     * Builds a service with the given UUID holding the credentials characteristic, taps row 0 and
     * connects; passing a UUID other than SERVICE_UUID leaves the characteristic unreachable.
     * Returns the connection, already closed.
     */
    private ShadowBluetoothGatt tapBoard(BLEDeviceActivity bleDevice, BluetoothDevice board, UUID serviceUuid) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BLEDeviceActivity.CREDENTIALS_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ListView boards = bleDevice.findViewById(R.id.bda_devices_lv);
        boards.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, overlayVisibility(bleDevice, R.id.bda_outer_cl));
        // The first GATT connection opened to the board, the one the tap created.
        ShadowBluetoothGatt gatt = shadowOf(shadowOf(board).getBluetoothGatts().get(0));
        gatt.addDiscoverableService(service);
        // Reporting the connection drives discovery, the write and its result before the next
        // line, by which time the activity has closed the connection and hidden progress.
        gatt.notifyConnection(board.getAddress());
        assertTrue(gatt.isClosed());
        assertEquals(View.INVISIBLE, overlayVisibility(bleDevice, R.id.bda_outer_cl));
        return gatt;
    }

    @Test
    public void bleListsEachBoardOnceAndWritesTheCredentialsToTheTappedOne() {
        // Off first, so onCreate calls enable(); the STATE_ON broadcast is then sent here so the
        // receiver starts the scan.
        shadowOf(bluetoothAdapter).setEnabled(false);
        BLEDeviceActivity bleDevice = launch(BLEDeviceActivity.class, withWifiConf("HomeNet", "home-pass"));
        assertTrue(bluetoothAdapter.isEnabled());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ShadowLooper.idleMainLooper();
        // The scan callback the activity registered.
        ScanCallback scanCallback = shadowOf(bluetoothAdapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice named = bluetoothAdapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(named).setName("SoM board");
        BluetoothDevice unnamed = bluetoothAdapter.getRemoteDevice("66:77:88:99:AA:BB");
        // named, unnamed, named: the repeat is dropped, leaving two rows, and the unnamed board is
        // labeled by its address.
        for (BluetoothDevice device : Arrays.asList(named, unnamed, named)) {
            scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, 0, 0));
        }
        ListView boards = bleDevice.findViewById(R.id.bda_devices_lv);
        assertEquals(2, boards.getCount());
        assertEquals("SoM board", boards.getItemAtPosition(0));
        assertEquals("66:77:88:99:AA:BB", boards.getItemAtPosition(1));

        ShadowBluetoothGatt gatt = tapBoard(bleDevice, named, BLEDeviceActivity.SERVICE_UUID);
        // The tap stopped the scan, so no callback is left registered.
        assertTrue(shadowOf(bluetoothAdapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The exact bytes written, read back as UTF-8.
        assertEquals("{\"ssid\":\"HomeNet\",\"password\":\"home-pass\"}", new String(gatt.getLatestWrittenBytes(), UTF_8));
        assertEquals("Network details sent to the board.", snackbarText(bleDevice));
    }

    @Test
    public void boardWithoutTheServiceGetsNothingAndTheUserIsTold() {
        // On from the start, so onCreate scans directly and a callback is registered at once.
        shadowOf(bluetoothAdapter).setEnabled(true);
        BLEDeviceActivity bleDevice = launch(BLEDeviceActivity.class, withWifiConf("HomeNet", "home-pass"));
        BluetoothDevice board = bluetoothAdapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(bluetoothAdapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(board, null, 0, 0));
        // A random service UUID means the characteristic lookup finds nothing.
        ShadowBluetoothGatt gatt = tapBoard(bleDevice, board, UUID.randomUUID());
        // Nothing was written to the board.
        assertNull(gatt.getLatestWrittenBytes());
        assertEquals("This board does not take network details.", snackbarText(bleDevice));
    }
}
