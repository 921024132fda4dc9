/*
 * Drives ConnectActivity from scanned, linked and tag codes through the capture grant, the service
 * start and bind, and a faked Wi-Fi join, until BackgroundConnectService connects to a loopback
 * ServerSocket playing the board. Later tests use the connected Peer to send board messages, then
 * check the frames, service starts, Bluetooth scans and stops they cause. setUp grants
 * permissions, enables Bluetooth and Wi-Fi, and wires bindService to the real service's binder.
 * tearDown sends ACTION_STOP and waits for the service's TCP ports to free before closing sockets,
 * so the next test can bind them. Other tests cover dialogs, denied permissions and malformed
 * codes.
 */
package com.telsara.blackey.board;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Process;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.telsara.blackey.Peer;
import com.telsara.blackey.activity.BlackeyApplication;
import com.telsara.blackey.activity.BlackeyMainActivity;
import com.telsara.blackey.activity.fragment.AlertDialogFragment;
import com.telsara.blackey.board.background.BackgroundConnectService;
import com.telsara.blackey.connect.socket.SocketConst;
import com.telsara.blackey.notify.NotificationService;
import com.telsara.blackey.service.ServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Connect to a board over Wi-Fi from a scanned code, and stop. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * The SSID ends in twelve hex digits, from which the scan test expects the suggestion's BSSID
     * 0a:1b:2c:3d:4e:5f.
     */
    static final String SSID = "Blackast-0A1B2C3D4E5F";
    /**
     * Fields are separated by semicolons in scanned text; the link and tag test uses commas
     * instead.
     */
    static final String SCAN = "blackey://NAME=Blackast-DIRECT;SSID=" + SSID + ";NETWORK=SHARING";
    /**
     * The phone's TCP ports for ids 0, 2 and 4; portsFree checks these to tell when the connection
     * has been torn down.
     */
    static final int[] TCP_PORTS = {SocketConst.getPort(0), SocketConst.getPort(2), SocketConst.getPort(4)};

    private final ExecutorService pool = Executors.newCachedThreadPool();
    private Application app;
    private ServiceController<BackgroundConnectService> svc;
    private ServerSocket board;
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.WRITE_SETTINGS);
        // Bluetooth and Wi-Fi start enabled so connects go ahead without the dialogs that
        // missingBluetoothOrWifiIsAskedFor covers.
        BluetoothAdapter.getDefaultAdapter().enable();
        wifi().setWifiEnabled(true);
        svc = Robolectric.buildService(BackgroundConnectService.class).create();
        // Android's part of bindService: the service's own binder goes to the caller.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundConnectService.class),
                svc.get().onBind(new Intent(app, BackgroundConnectService.class)));
        // The board listens on loopback 16240 with a backlog of one; connect steers the service
        // here by reporting the Wi-Fi address 127.0.0.5.
        board = new ServerSocket(16240, 1, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void tearDown() throws Exception {
        // Stops through the service's own stop action, then waits for its ports, so the next test
        // can listen on them.
        svc.get().onStartCommand(new Intent(app, BackgroundConnectService.class)
                .setAction(BackgroundConnectService.ACTION_STOP), 0, 99);
        Peer.waitFor(ConnectTest::portsFree);
        if (peer != null) {
            peer.close();
        }
        board.close();
        svc.destroy();
        pool.shutdownNow();
        // Removes the Bluetooth config file boardMessagesAreActedOn writes, so its length check
        // starts from no file.
        new File(app.getExternalFilesDirs(null)[0], "bt_config.conf").delete();
    }

    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Moves the clock on in small steps until the task is done (ten seconds at most). */
    private static <T> T clockUntil(Future<T> task) throws Exception {
        // Each round advances the looper 100 ms and waits 20 ms on the task; after ten real
        // seconds the last TimeoutException is rethrown.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle(100);
            try {
                return task.get(20, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /**
     * Binding a port on loopback succeeds only when nothing holds it; the first port that fails
     * makes the result false.
     */
    static boolean portsFree() {
        for (int port : TCP_PORTS) {
            try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
                // free
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    private ActivityController<ConnectActivity> start(Intent intent) {
        // setup runs create, start and resume, so the activity has acted on its intent when this
        // returns.
        return Robolectric.buildActivity(ConnectActivity.class, intent).setup();
    }

    private static Intent scanIntent(String text) {
        // The custom action the scanner delivers, with the code text in SCAN_RESULT.
        return new Intent("com.telsara.blackey.scan_action").putExtra("SCAN_RESULT", text);
    }

    /** The screen-capture request the activity made, or null. */
    private Intent askedCapture(Activity activity) {
        // Pops the next started activity; null means nothing was started, which the malformed-code
        // checks rely on.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        Intent capture = ((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .createScreenCaptureIntent();
        if (asked != null) {
            // When something was started, it must be the screen-capture request and not another
            // activity.
            assertEquals(capture.getComponent(), asked.getComponent());
        }
        return asked;
    }

    /** Connect up to the board's accept: capture granted, service started and bound, Wi-Fi given. */
    private void connect(ConnectActivity activity) throws Exception {
        // Granting capture is what lets the activity start the service, which shows up after a 100
        // ms looper step.
        shadowOf(activity).receiveResult(askedCapture(activity), Activity.RESULT_OK, new Intent());
        idle(100);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundConnectService.class.getName(), started.getComponent().getClassName());
        // The recorded start is replayed into the real service, since Robolectric does not run it.
        svc.withIntent(started).startCommand(0, 1);
        shadowOf(app).clearStartedServices(); // Robolectric lists the bind there too
        // Delivers the bind result and any queued work before the network appears.
        shadowOf(Looper.getMainLooper()).idle();

        // The phone joins the board's network: its address is 127.0.0.5, so the gateway is loopback.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
        shadowOf(wifi()).setConnectionInfo(info);
        // The accept waits before onAvailable fires, so the service's connect lands on it.
        Future<Socket> accepted = pool.submit(board::accept);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first registered callback is taken as the service's; firing it starts the connect.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        callback.onAvailable(ShadowNetwork.newInstance(7));
        // clockUntil keeps stepping the looper while the accept waits, as the connect needs
        // main-thread work.
        peer = new Peer(clockUntil(accepted));
    }

    private void connect() throws Exception {
        connect(start(scanIntent(SCAN)).get());
        // Skips the six setup frames, the OS info frame and five port frames that
        // scannedCodeConnectsToBoard checks in detail.
        for (int i = 0; i < 6; i++) {
            peer.read();
        }
    }

    @Test
    public void scannedCodeConnectsToBoard() throws Exception {
        ConnectActivity activity = start(scanIntent(SCAN)).get();
        // The phone turns before the board answers, in a process that has made no connection yet.
        ReflectionHelpers.setField(ServiceManager.getInstance(), "mVideoService",
                ReflectionHelpers.getField(new ServiceManager(), "mVideoService"));
        // The configuration-change broadcast arrives while the connect is still pending; the
        // connect below must succeed after it.
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle(100);
        connect(activity);

        // Exactly one network suggestion is made, for the board's SSID, with the BSSID taken from
        // its hex suffix.
        List<WifiNetworkSuggestion> asked = wifi().getNetworkSuggestions();
        assertEquals(1, asked.size());
        assertEquals(SSID, asked.get(0).getSsid());
        assertEquals("0a:1b:2c:3d:4e:5f", asked.get(0).getBssid().toString());

        // OS info: protocol, version 1, SDK level, width and height rounded to multiples of 8.
        assertArrayEquals(new byte[] {(byte) 0x80, 1, 0, 1, 0, 35, 0, 0, 1, 64, 0, 0, 1, (byte) 216},
                peer.read());
        // Then one frame per port id from 0 to 4: bytes 0x80 and 2, a zero, the id, and the port
        // big-endian.
        for (int id = 0; id <= 4; id++) {
            int port = SocketConst.getPort(id);
            assertArrayEquals(new byte[] {(byte) 0x80, 2, 0, (byte) id, (byte) (port >> 8), (byte) port},
                    peer.read());
        }
        BlackeyApplication application = (BlackeyApplication) app;
        // Until the board reports otherwise, the remote IP is the address the connect used.
        assertEquals("127.0.0.1", application.getRemoteIp());

        // The board's IP message replaces the stored remote address.
        peer.send("BLACKAST_IP=192.168.49.20".getBytes(StandardCharsets.US_ASCII));
        assertTrue(Peer.waitFor(() -> "192.168.49.20".equals(application.getRemoteIp())));
        // The activity finishes once the board's address arrives; waitFor runs on the pool while
        // the looper is stepped.
        clockUntil(pool.submit(() -> Peer.waitFor(activity::isFinishing)));
        assertTrue(activity.isFinishing());
        // The closed screen leaves the link alone: asking again would drop the board's network.
        idle(5000);
        // No service start after five more seconds shows the finished screen made no second
        // connect request.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void closedScreenLeavesNoConnectBehind() throws Exception {
        // Closed after the capture grant, before its connect starts: nothing starts later.
        ActivityController<ConnectActivity> screen = start(scanIntent(SCAN));
        shadowOf(screen.get()).receiveResult(askedCapture(screen.get()), Activity.RESULT_OK, new Intent());
        // Destroyed before the pending connect runs; the next second of looper time must start
        // nothing.
        screen.pause().stop().destroy();
        idle(1000);
        assertNull(shadowOf(app).getNextStartedService());

        // Closed while its bind is not yet connected: the bind is released.
        screen = start(scanIntent(SCAN));
        shadowOf(screen.get()).receiveResult(askedCapture(screen.get()), Activity.RESULT_OK, new Intent());
        // idle(99) stops just short of the 100 ms step, and runOneTask then runs one posted task,
        // leaving a bind that has not yet connected.
        idle(99);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        screen.pause().stop().destroy();
        // Destroy releases the bind even though the connection never arrived.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void notificationStopTellsBoardAndClosesAll() throws Exception {
        connect();
        // The stop action is the first action on the foreground notification, and its saved intent
        // is delivered to the service directly.
        Notification shown = shadowOf(svc.get()).getLastForegroundNotification();
        Intent stop = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        svc.get().onStartCommand(stop, 0, 2);

        // Stopping tells the board with an empty 0x8003 and then closes the socket, so the next
        // read hits end of stream.
        assertArrayEquals(new byte[0], peer.readCmd(0x8003));
        assertEquals(-1, peer.in.read());
        assertStopped();
    }

    @Test
    public void boardDisconnectEndsConnection() throws Exception {
        connect();
        // PC_DISCONNECT from the board makes the phone close the link and stop.
        peer.send("PC_DISCONNECT".getBytes(StandardCharsets.US_ASCII));

        assertEquals(-1, peer.in.read());
        assertStopped();
    }

    private void assertStopped() throws Exception {
        // Stopped means the ports are released, stopSelf was called, the foreground notice is
        // removed and the stored projection intent is cleared.
        assertTrue(Peer.waitFor(ConnectTest::portsFree));
        assertTrue(Peer.waitFor(() -> shadowOf(svc.get()).isStoppedBySelf()));
        assertTrue(shadowOf(svc.get()).isForegroundStopped());
        assertEquals(null, ((BlackeyApplication) app).getProjectIntent());
    }

    @Test
    public void boardMessagesAreActedOn() throws Exception {
        connect();
        File conf = new File(app.getExternalFilesDirs(null)[0], "bt_config.conf");
        peer.send("BLACKEY_BT_CONFIG;Name=Desk;".getBytes(StandardCharsets.US_ASCII));
        // The file holds Name=Desk, nine bytes, and the query returns that text in 0x8005.
        assertTrue(Peer.waitFor(() -> conf.length() == 9));
        peer.send("blackey_bt_config_query".getBytes(StandardCharsets.US_ASCII));
        assertEquals("Name=Desk", new String(peer.readCmd(0x8005), StandardCharsets.US_ASCII));

        // Cleared so the start caused by the verify message is the next one seen.
        shadowOf(app).clearStartedServices();
        peer.send("BLACKEY_VERIFY=1".getBytes(StandardCharsets.US_ASCII));
        assertTrue(Peer.waitFor(() -> shadowOf(app).peekNextStartedService() != null));
        Intent billed = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), billed.getComponent().getClassName());
        // A verify value of 1 starts NotificationService with QUERY BILLED and AUTH true.
        assertEquals("BILLED", billed.getStringExtra("QUERY"));
        assertTrue(billed.getBooleanExtra("AUTH", false));

        // The board's BLE address starts the search for it.
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // No scan runs before the BLE address arrives.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        peer.send("BLACKEY_BLE_ADDR=AA:BB:CC:DD:EE:FF".getBytes(StandardCharsets.US_ASCII));
        // waitFor is needed because the message is handled on the service's side, not on the test
        // thread.
        assertTrue(Peer.waitFor(() -> !shadowOf(scanner).getScanCallbacks().isEmpty()));
    }

    private void bond(BluetoothDevice device, int state) {
        // Sets the shadow bond state, broadcasts the change and drains the looper so the receiver
        // handles it before returning.
        shadowOf(device).setBondState(state);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void removedBleBondIsSearchedAgain() throws Exception {
        connect();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // The classic address is sent too, so bonding that device can later restart the BLE
        // search.
        peer.send("BLACKEY_BT_ADDR=11:22:33:44:55:66".getBytes(StandardCharsets.US_ASCII));
        peer.send("BLACKEY_BLE_ADDR=AA:BB:CC:DD:EE:FF".getBytes(StandardCharsets.US_ASCII));
        assertTrue(Peer.waitFor(() -> !shadowOf(scanner).getScanCallbacks().isEmpty()));
        // The device for the address the board sent; once it bonds, its scan must be stopped.
        BluetoothDevice ble = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(ble).setName("Blacklink-1");
        bond(ble, BluetoothDevice.BOND_BONDED);
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        // The bond is removed; the classic side's next bond starts the BLE search again.
        bond(ble, BluetoothDevice.BOND_NONE);
        bond(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66"), BluetoothDevice.BOND_BONDED);
        // Bonding the classic device after the BLE bond was removed registers a scan again.
        assertFalse(shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void restartWithoutWriteSettingsKeepsBrightness() {
        // With the write-settings app-op refused, the service must leave system brightness at 40
        // when started with a null intent.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                "android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 40);
        svc.get().onStartCommand(null, 0, 1);
        assertEquals(40, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
    }

    @Test
    public void linkAndTagConnectMalformedSsidDoesNot() throws Exception {
        // Commas separate the fields here; both the view link and the NFC tag must still lead to
        // the capture request.
        String text = "NAME=Blackast-DIRECT,SSID=" + SSID + ",NETWORK=SHARING";
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("blackey://" + text));
        assertNotNull(askedCapture(start(link).get()));
        NdefMessage tag = new NdefMessage(NdefRecord.createUri("blackey://" + text));
        Intent nfc = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {tag});
        assertNotNull(askedCapture(start(nfc).get()));

        // A truncated SSID and a missing SSID each stop before the capture request.
        assertNull(askedCapture(start(scanIntent("blackey://NAME=Blackast-DIRECT;SSID=Blackast-0A1B2C")).get()));
        assertNull(askedCapture(start(scanIntent("blackey://NAME=Blackast-DIRECT;NETWORK=SHARING")).get()));
    }

    /** Answers the dialog the activity shows with that code. */
    private void answer(ConnectActivity activity, int code, int button) {
        shadowOf(activity).receiveResult(askedCapture(activity), Activity.RESULT_OK, new Intent());
        idle(100);
        // The dialog fragment is looked up by its tag; its CODE argument tells which condition it
        // reports.
        AlertDialogFragment shown = (AlertDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog");
        assertEquals(code, shown.getArguments().getInt("CODE"));
        ((AlertDialog) shown.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void missingBluetoothOrWifiIsAskedFor() throws Exception {
        BluetoothAdapter.getDefaultAdapter().disable();
        // With Bluetooth off the dialog has code 7; answering yes turns the adapter on, and the
        // service start comes only after about three seconds.
        answer(start(scanIntent(SCAN)).get(), 7, DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        idle(3000);
        assertNotNull(shadowOf(app).getNextStartedService());
        shadowOf(app).clearStartedServices();

        // Without Wi-Fi its settings open, and the connect goes on when the user comes back.
        wifi().setWifiEnabled(false);
        ActivityController<ConnectActivity> screen = start(scanIntent(SCAN));
        // With Wi-Fi off the dialog has code 6; yes opens Wi-Fi settings, and nothing starts while
        // the user is away.
        answer(screen.get(), 6, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen.get()).getNextStartedActivity().getAction());
        idle(1000);
        assertNull(shadowOf(app).getNextStartedService());
        wifi().setWifiEnabled(true);
        // Coming back from settings with Wi-Fi on lets the connect continue.
        screen.pause().stop().restart().start().resume();
        idle(1000);
        assertNotNull(shadowOf(app).getNextStartedService());
        shadowOf(app).clearStartedServices();

        wifi().setWifiEnabled(false);
        ConnectActivity activity = start(scanIntent(SCAN)).get();
        // Declining the Wi-Fi dialog finishes the screen with no service started.
        answer(activity, 6, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void assertLeadsHome() {
        // A missing permission sends the user to the main activity and finishes this screen.
        ConnectActivity activity = start(scanIntent(SCAN)).get();
        assertEquals(BlackeyMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingPermissionsLeadHome() throws Exception {
        // Camera is denied on its own, showing that one missing runtime permission is enough.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        assertLeadsHome();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Write-settings is a special access: its app-op says no.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                "android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertLeadsHome();
    }
}
