/*
 * Runs the USB accessory path of BackgroundConnectService end to end under Robolectric, with the
 * test playing the USB host over a loopback socket pair whose phone end's descriptor is what
 * openAccessory returns. Each test attaches an accessory through ConnectActivity, grants screen
 * capture, and starts the service with the intent the activity started. The host and phone then
 * trade frames. The host writes frames through sendCmd. A daemon reader thread queues the phone's
 * frames, and nextCmd drains that queue while moving the phone's paused clock. tearDown stops the
 * command service and waits for it to end before it destroys the service and closes the phone's
 * channel.
 */
package com.telsara.blackey.service.aoa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.telsara.blackey.Peer;
import com.telsara.blackey.board.ConnectActivity;
import com.telsara.blackey.board.background.BackgroundConnectService;
import com.telsara.blackey.notify.NotificationService;
import com.telsara.blackey.proto.BKProto;
import com.telsara.blackey.service.CmdService;
import com.telsara.blackey.service.ServiceManager;
import com.telsara.blackey.service.StreamTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The USB accessory link, with a peer in the USB host's (the PC's) place. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbLinkTest.AccessoryStream.class, StreamTest.PlaybackCapture.class, StreamTest.ScreenEncoder.class})
public class UsbLinkTest {
    // Command code the phone sends after attach; the first test checks that the host's ack stops
    // its repeats.
    private static final int AOA_CONNECTED = 0x1001;
    // Command code of the phone's answer to a version code frame; its body parses as a
    // VersionMatchStatus.
    private static final int VERSION_MATCH_STATUS = 0x0001;

    /** The accessory's bulk endpoints: one descriptor, both directions, the host at the far end. */
    @Implements(UsbManager.class)
    public static class AccessoryStream extends ShadowUsbManager {
        /**
         * Static because Robolectric creates the shadow itself, so setUp sets this before any test
         * opens the accessory.
         */
        static ParcelFileDescriptor fd;

        @Override
        @Implementation
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            // Every call returns the same descriptor, whatever accessory is passed.
            return fd;
        }
    }

    private ServiceController<BackgroundConnectService> controller;
    private Socket host;
    private DataInputStream in;
    private DataOutputStream out;
    // Filled by the reader thread and drained by nextCmd: payloads of service type 0, plus a {-1,
    // -1} marker for any type other than 0, 1 and 2.
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    // Payloads of service type 2, the screen frames.
    private final BlockingQueue<byte[]> videoFrames = new LinkedBlockingQueue<>();
    private Application app;
    private UsbAccessory accessory;
    // The phone's side of the connection; its descriptor backs AccessoryStream.fd, and tearDown
    // closes it.
    private SocketChannel phoneEnd;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port; the server channel closes once its one
        // connection is accepted.
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            host = new Socket(InetAddress.getLoopbackAddress(), server.socket().getLocalPort());
            phoneEnd = server.accept();
        }
        // Host reads wait at most 10 s; a timeout throws, which ends the reader thread.
        host.setSoTimeout(10000);
        in = new DataInputStream(host.getInputStream());
        out = new DataOutputStream(host.getOutputStream());
        // SocketChannelImpl keeps its FileDescriptor in a private field; Unsafe reads it by field
        // offset rather than through setAccessible.
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        Field fdField = Class.forName("sun.nio.ch.SocketChannelImpl").getDeclaredField("fd");
        // The app reads and writes the accessory through one descriptor, as a socket's.
        SocketChannel phone = phoneEnd;
        // Closing this descriptor closes the phone's channel, so the host sees its stream end.
        AccessoryStream.fd = new ParcelFileDescriptor(
                (FileDescriptor) unsafe.getObject(phoneEnd, unsafe.objectFieldOffset(fdField))) {
            @Override
            public void close() throws IOException {
                phone.close();
            }
        };
        StreamTest.playSound(false);
    }

    @After
    public void tearDown() throws Exception {
        // Closing the host first makes the reader's blocked read fail, which ends its thread.
        host.close();
        if (controller != null) {
            // The command service's thread is waited out before the controller is destroyed and
            // the phone's channel closed.
            controller.get().onStartCommand(new Intent(BackgroundConnectService.ACTION_STOP), 0, 2);
            waitFor(() -> ServiceManager.getInstance().getCmdService() == null
                    || !ServiceManager.getInstance().getCmdService().isAlive());
            controller.destroy();
        }
        phoneEnd.close();
        ShadowAudioRecord.clearSource();
        StreamTest.ScreenEncoder.started = null;
    }

    // Fails the test if Peer.waitFor returns false.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue(Peer.waitFor(condition));
    }

    // Moves the paused main looper's clock on by ms and runs whatever falls due in that time.
    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // Service type 0, then the payload length, then the payload: a two-byte command and the body.
    // The length counts the command's two bytes, so an ack with an empty body is 0, 2, cmd, or 10
    // bytes in all.
    private void sendCmd(int cmd, byte[] body) throws Exception {
        out.writeInt(0);
        out.writeInt(2 + body.length);
        out.writeShort(cmd);
        out.write(body);
        out.flush();
    }

    /** The host's reader: queues the frames of service types 0 and 2; sound frames (type 1) pass by. */
    private void startReading() {
        // Reads the same layout the phone writes: an int service type, an int length, then that
        // many bytes.
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    int type = in.readInt();
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    // Any type other than 0 and 2 queues the {-1, -1} marker, which nextCmd reads
                    // as command 0xFFFF, so an unexpected type fails a command check.
                    if (type != 1) {
                        (type == 2 ? videoFrames : frames).add(type == 0 || type == 2 ? payload : new byte[]{-1, -1});
                    }
                }
            } catch (Exception ended) {
                // the host closed its end
            }
        });
        // A daemon thread blocked on a read does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Moves the phone's clock on until the next command frame arrives, and returns its command. */
    private int nextCmd(byte[][] body) throws Exception {
        // Real time bounds the wait at 10 s. Each empty 20 ms poll moves the phone's clock on 50
        // ms, so its timed sends fall due.
        long end = System.currentTimeMillis() + 10000;
        byte[] payload;
        while ((payload = frames.poll(20, TimeUnit.MILLISECONDS)) == null) {
            assertTrue(System.currentTimeMillis() < end);
            advance(50);
        }
        if (body != null) {
            // body works as an out parameter: slot 0 gets the payload past the two command bytes.
            body[0] = Arrays.copyOfRange(payload, 2, payload.length);
        }
        // The command is big-endian: bytes 0x10, 0x01 give 0x1001, AOA_CONNECTED.
        return (payload[0] & 0xFF) << 8 | (payload[1] & 0xFF);
    }

    /** Android attaches the accessory and starts ConnectActivity with it. */
    private ConnectActivity attached(boolean permitted) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.WRITE_SETTINGS);
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        accessory = new UsbAccessory("Blackey", "Desktop", "Blackey Desktop", "1.0",
                "https://example.invalid", "0001");
        // Permission is granted only when permitted, which the last test turns off.
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        if (permitted) {
            shadowOf(usb).grantPermission(accessory);
        }
        // Mirrors what Android delivers on attach: the attached action with the accessory as an
        // extra.
        return Robolectric.buildActivity(ConnectActivity.class,
                new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).setClass(app, ConnectActivity.class)
                        .putExtra(UsbManager.EXTRA_ACCESSORY, accessory)).setup().get();
    }

    /** The user allows screen capture; the activity starts and binds the service; Android delivers both. */
    private void attach() throws Exception {
        // The service is created before the activity, so the activity's bindService gets this
        // instance's binder.
        controller = Robolectric.buildService(BackgroundConnectService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundConnectService.class),
                controller.get().onBind(new Intent(app, BackgroundConnectService.class)));

        ConnectActivity activity = attached(true);
        // Answers the activity's screen capture request with a granted projection.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, StreamTest.projectionGrant());
        // Lets the activity's posted work run; that work starts the service checked below.
        advance(200);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED, start.getAction());
        // Robolectric records started services without running them, so the start is delivered by
        // hand.
        controller.withIntent(start).startCommand(0, 1);
        startReading();
        // The first AOA_CONNECTED shows the phone writes over the accessory descriptor.
        assertEquals(AOA_CONNECTED, nextCmd(null));
    }

    @Test
    public void attachedAccessoryRunsTheServicesOverItsStreamAndRepeatsAoaConnectedUntilAcked() throws Exception {
        attach();
        // A second AOA_CONNECTED before any ack shows it repeats.
        assertEquals(AOA_CONNECTED, nextCmd(null));

        sendCmd(CmdService.PC_PROTOCOL_AOA_CONNECTED_ACK, new byte[0]);
        waitFor(() -> shadowOf(app).getAllStartedServices().stream().anyMatch(
                started -> NotificationService.class.getName().equals(started.getComponent().getClassName())));
        // A second of the phone's clock: three more AOA-connected frames had the ack not stopped them.
        advance(1000);
        // Runs pending work on the background loopers whose thread names start with "handler[", so
        // work the ack posted there is done before the version code is sent.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().startsWith("handler[")) {
                shadowOf(looper).idle();
            }
        }
        // Version 2.6.1, build 0, is expected to give match status 1.
        sendCmd(CmdService.PC_PROTOCOL_VERSION_CODE, BKProto.Version.newBuilder()
                .setMajor(2).setMinor(6).setPatch(1).setBuild(0).build().toByteArray());
        byte[][] body = new byte[1][];
        assertEquals(VERSION_MATCH_STATUS, nextCmd(body));
        assertEquals(1, BKProto.VersionMatchStatus.parseFrom(body[0]).getMatchStatus());
    }

    @Test
    public void screenFramesGoOverTheAccessoryAsServiceType2() throws Exception {
        StreamTest.addScreenEncoder();
        attach();
        byte[] info = StreamTest.encoderInfo();
        sendCmd(CmdService.PC_PROTOCOL_VIDEO_ENCODER_INFO, Arrays.copyOfRange(info, 2, info.length));
        sendCmd(CmdService.PC_PROTOCOL_VIDEO_ENCODER_START, new byte[0]);
        StreamTest.drawFrame();
        byte[] frame = videoFrames.poll(10, TimeUnit.SECONDS);
        // The expected payload is eight zero bytes followed by FRAME.
        byte[] expected = new byte[8 + StreamTest.FRAME.length];
        System.arraycopy(StreamTest.FRAME, 0, expected, 8, StreamTest.FRAME.length);
        assertArrayEquals(expected, frame);
    }

    @Test
    public void pcCaptureStopGivesBackTheMediaVolumeMutedWhileMirroring() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Volume 7 is set before attach; mirroring drops it to 0, and capture stop must give 7
        // back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        attach();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        sendCmd(CmdService.PC_PROTOCOL_AUDIO_CAPTURE_START, new byte[0]);
        sendCmd(CmdService.PC_PROTOCOL_AUDIO_CAPTURE_STOP, new byte[0]);
        // Polled, as the command service handles frames on its own thread.
        waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 7);
    }

    @Test
    public void detachStopsTheServicesAndTheyAskThePcToReconnect() throws Exception {
        attach();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
        // Runs the main looper so the detach broadcast reaches its receiver.
        shadowOf(Looper.getMainLooper()).idle();
        int cmd = nextCmd(null);
        // Skips up to 20 AOA_CONNECTED frames that were queued or still repeating before the
        // reconnect request.
        for (int i = 0; i < 20 && cmd == AOA_CONNECTED; i++) {
            cmd = nextCmd(null);
        }
        assertEquals(CmdService.PH_PROTOCOL_REQUEST_RECONNECT, cmd);
        waitFor(() -> !ServiceManager.getInstance().getCmdService().isAlive());
    }

    @Test
    public void accessoryWithoutPermissionFinishesWithoutAskingForScreenCapture() {
        ConnectActivity activity = attached(false);
        assertTrue(activity.isFinishing());
        // No screen capture request was started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
