/*
 * Runs ConfigActivity against a real BackgroundConnectService binder whose board link is a
 * loopback ServerSocket, and checks the command frames sent each way. setUp fakes the Wi-Fi join
 * so the service dials the local board. It then consumes the empty 0x8006 frame the service sends
 * first and the empty 0x8001 frame the screen sends on opening, so each test starts at the
 * settings exchange. Board reads run on the pool while clockUntil steps the paused main looper,
 * because the service and screen need main-thread tasks to make progress. tearDown cancels the
 * connect before destroying the screen and service and closing the sockets.
 */
package com.telsara.blackey.board;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.rtugeek.android.colorseekbar.ColorSeekBar;
import com.telsara.blackey.Peer;
import com.telsara.blackey.R;
import com.telsara.blackey.board.background.BackgroundConnectService;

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

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/** The board's LED settings, read, previewed and written from ConfigActivity. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * Blocking accepts and socket reads run here, off the test thread, so the main looper can be
     * stepped while they wait.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private Application app;
    private ServiceController<BackgroundConnectService> svc;
    private BackgroundConnectService.LocalBinder binder;
    private ServerSocket board;
    private Peer peer;
    private ActivityController<ConfigActivity> screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        board = new ServerSocket(16241, 1, InetAddress.getByName("127.0.0.1"));
        svc = Robolectric.buildService(BackgroundConnectService.class).create();
        binder = (BackgroundConnectService.LocalBinder) svc.get().onBind(new Intent(app, BackgroundConnectService.class));
        // What ConnectActivity tells the service for the scanned board; startProject is not called.
        binder.setWifiSSID("Blackast-0A1B2C3D4E5F");
        // The connection info below reports this same SSID, so the joined network matches the
        // board the service was told about.
        binder.setWifiMode(ConnectActivity.WIFI_MODE_AP);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Blackast-0A1B2C3D4E5F");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The accept is already waiting before the network callback fires, so the service's
        // connect has somewhere to land.
        Future<Socket> accepted = pool.submit(board::accept);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Fires the network-available callback the service registered; that starts its connect to
        // the board.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(7));
        assertTrue(clockUntil(accepted::isDone));
        peer = new Peer(accepted.get());
        // The first frame after connecting is an empty 0x8006; consuming it keeps later reads
        // aligned.
        assertArrayEquals(new byte[0], peer.readCmd(0x8006));

        // Makes the activity's bindService return the same binder the test has already configured.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundConnectService.class), binder);
        // As ConnectActivity.launchConfigPage starts it.
        Intent intent = new Intent(app, ConfigActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        screen = Robolectric.buildActivity(ConfigActivity.class, intent).setup();
        // Runs the posted bind result so the screen is connected before the next read.
        shadowOf(Looper.getMainLooper()).idle();
        // On opening, the screen sends an empty 0x8001, so each test begins with nothing pending
        // on the socket.
        assertArrayEquals(new byte[0], peer.readCmd(0x8001));
    }

    @After
    public void tearDown() throws Exception {
        // The connect is cancelled before the screen and service are torn down; destroy is skipped
        // when a test such as brightnessPreviewsAndCancel already destroyed the screen.
        binder.cancelConnect();
        if (!screen.get().isDestroyed()) {
            screen.destroy();
        }
        svc.destroy();
        peer.close();
        board.close();
        pool.shutdownNow();
    }

    /** Moves the clock on in small steps until the condition holds (ten seconds at most). */
    private static boolean clockUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses the wall clock, not looper time, so a condition that never holds fails
        // after about ten real seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Both the looper's clock and real time advance, so posted tasks and socket threads
            // can each progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return true;
    }

    /**
     * Little-endian, low byte first, four bytes per value: le(0x0080FE01) gives 01 FE 80 00.
     */
    private static byte[] le(int... values) {
        byte[] bytes = new byte[values.length * 4];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (values[i / 4] >> (8 * (i % 4)));
        }
        return bytes;
    }

    /** Sum of the RGB differences. */
    private static int distance(int a, int b) {
        // Serves as a tolerance because the bars snap to palette entries: 0x0001FEFF against
        // 0x0000FFFF gives 1 + 1 + 0 = 2.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    private <T extends android.view.View> T view(int id) {
        return screen.get().findViewById(id);
    }

    @Test
    public void boardSettingsAreReadPreviewedAndWritten() throws Exception {
        int standby = 0x0001FEFF;
        int active = 0x0080FE01;
        int project = 0x00FEFFFD;
        // The board's replies: 0x1001 carries the three colours little-endian, and 0x1002 and
        // 0x1003 carry one brightness byte each.
        peer.send(Peer.cmd(0x1001, le(standby, active, project)));
        peer.send(Peer.cmd(0x1002, new byte[] {40}));
        peer.send(Peer.cmd(0x1003, new byte[] {60}));

        ColorSeekBar standbyBar = view(R.id.standbyColorBar);
        ColorSeekBar activeBar = view(R.id.activeColorBar);
        ColorSeekBar projectBar = view(R.id.projectColorBar);
        SeekBar bright = view(R.id.brightnessBar);
        SeekBar idleBright = view(R.id.idleBrightnessBar);
        // The screen applies the replies asynchronously, so the wait covers the last values; once
        // they hold, the other two bars are checked directly.
        assertTrue(clockUntil(() -> bright.getProgress() == 40 && idleBright.getProgress() == 60
                && distance(projectBar.getColor(), project) <= 3));
        // Each bar sits on the palette entry nearest the board's colour.
        assertTrue(distance(standbyBar.getColor(), standby) <= 3);
        assertTrue(distance(activeBar.getColor(), active) <= 3);

        long now = SystemClock.uptimeMillis();
        // A press at a quarter of the width moves the standby bar far from the board's colour, so
        // the preview frame is distinguishable.
        standbyBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                standbyBar.getWidth() / 4f, 1, 0));
        // Masked to the low 24 bits, matching the board's colours, whose top byte is zero.
        int dragged = standbyBar.getColor() & 0xFFFFFF;
        assertTrue(distance(dragged, standby) > 100);
        // A colour change is previewed at once with 0x8008 carrying the new colour.
        Future<byte[]> demo = pool.submit(() -> peer.readCmd(0x8008));
        assertTrue(clockUntil(demo::isDone));
        assertArrayEquals(le(dragged), demo.get());

        screen.get().findViewById(R.id.okBtn).performClick();
        // OK writes in this order: 0x8007 colours, 0x8009 brightness, 0x800c idle brightness, then
        // an empty 0x800b.
        Future<byte[][]> written = pool.submit(() -> new byte[][] {peer.readCmd(0x8007),
                peer.readCmd(0x8009), peer.readCmd(0x800c), peer.readCmd(0x800b)});
        assertTrue(clockUntil(written::isDone));
        // The colour frame is fourteen bytes: two zero bytes, then the three little-endian colours
        // from offset 2.
        byte[] colours = new byte[14];
        System.arraycopy(le(dragged, active, project), 0, colours, 2, 12);
        assertArrayEquals(colours, written.get()[0]);
        assertArrayEquals(new byte[] {40}, written.get()[1]);
        assertArrayEquals(new byte[] {60}, written.get()[2]);
        assertArrayEquals(new byte[0], written.get()[3]);
        assertTrue(clockUntil(screen.get()::isFinishing));
    }

    /** Drags the bar from its left end to the given fraction of its width. */
    private static void drag(android.view.View bar, float fraction) {
        long now = SystemClock.uptimeMillis();
        // Down at the left edge, then move and up at the target x 50 ms apart, so the bar sees a
        // drag rather than a tap.
        float x = bar.getWidth() * fraction;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, 1, 0));
    }

    private byte[] nextFrame() throws Exception {
        // Read on the pool while clockUntil steps the looper, since the screen's send may first
        // need main-thread work.
        Future<byte[]> frame = pool.submit(peer::read);
        assertTrue(clockUntil(frame::isDone));
        return frame.get();
    }

    @Test
    public void brightnessPreviewsAndCancel() throws Exception {
        SeekBar bright = view(R.id.brightnessBar);
        SeekBar idleBright = view(R.id.idleBrightnessBar);
        drag(bright, 0.8f);
        int b = bright.getProgress();
        assertTrue(b > 50);
        // A brightness change is previewed with 0x800a carrying the value and a zero second byte.
        assertArrayEquals(Peer.cmd(0x800a, new byte[] {(byte) b, 0}), nextFrame());
        // The idle preview is that share of the main brightness.
        drag(idleBright, 0.5f);
        // Integer percentage of the main value: b = 80 with idle progress 50 gives 80 * 50 / 100 =
        // 40.
        int idle = b * idleBright.getProgress() / 100;
        assertTrue(idle > 10 && idle < b);
        assertArrayEquals(Peer.cmd(0x800a, new byte[] {(byte) idle, 0}), nextFrame());

        // Cancel sends an empty 0x800b as the next frame, with no 0x8007 write before it, and
        // closes the screen.
        screen.get().findViewById(R.id.canbelBtn).performClick();
        assertArrayEquals(Peer.cmd(0x800b, new byte[0]), nextFrame());
        assertTrue(clockUntil(screen.get()::isFinishing));
        // The closed screen lets go of the service and ends its handler thread.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // join waits up to a second for the handler thread to end after destroy.
        screen.get().mHandlerThread.join(1000);
        assertFalse(screen.get().mHandlerThread.isAlive());
    }
}
