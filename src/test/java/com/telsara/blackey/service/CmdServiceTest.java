/*
 * Plays the PC on loopback against the Cmd port. setUp builds BackgroundConnectService under
 * Robolectric, links a ServerHandler for a 1080 x 2344 screen to it and connects a Peer to port
 * index 0. Each test sends frames built by Peer.cmd and reads the phone's replies with readCmd.
 * Together they cover the version match, device info, encoder sizing, file transfer in both
 * directions, subscription status, rotation, dimming, the gamepad file, restart, framing and byte
 * order. Frames are handled in order, so the deviceInfo round trip acts as a barrier after frames
 * that get no reply. tearDown deletes received and stored files so tests do not see each other's
 * output.
 */
package com.telsara.blackey.service;

import static android.provider.Settings.System.ACCELEROMETER_ROTATION;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE;
import static android.provider.Settings.System.USER_ROTATION;
import static com.telsara.blackey.service.CmdService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.telsara.blackey.Peer;
import com.telsara.blackey.board.background.BackgroundConnectService;
import com.telsara.blackey.board.background.ServerHandler;
import com.telsara.blackey.connect.ConnectUtil;
import com.telsara.blackey.connect.socket.SocketConst;
import com.telsara.blackey.notify.NotificationService;
import com.telsara.blackey.proto.BKProto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The PC's side of the Cmd port: a peer in the PC's place on loopback, the services built as BackgroundConnectService builds them. */
@RunWith(RobolectricTestRunner.class)
public class CmdServiceTest {
    /**
     * The app's external folder in the test's storage: received files land in its cache folder,
     * and the gamepad config goes under files.
     */
    private static final File APP_DIR = new File("/sdcard/Android/data/com.telsara.blackey/");
    private static final File RECV_DIR = new File(APP_DIR, "cache");
    private static final File GAMEPAD = new File(APP_DIR, "files/gamepad.config");

    private ServiceController<BackgroundConnectService> controller;
    private BackgroundConnectService service;
    private ServerHandler handler;
    private Peer pc;
    private Application app;
    private ContentResolver settings;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        settings = app.getContentResolver();
        controller = Robolectric.buildService(BackgroundConnectService.class).create();
        service = controller.get();
        // The 1080 x 2344 size is what the phone reports back, as width and height in device info,
        // and the base for the encoder size.
        handler = new ServerHandler(1080, 2344, null);
        handler.setBackGroundConnectService(service);
        // Port index 0 of SocketConst is the Cmd port; every send and read in the tests goes
        // through this peer.
        pc = Peer.connect(SocketConst.getPort(0));
    }

    @After
    public void tearDown() throws Exception {
        // The peer, handler and service are shut down first; the files they may still be writing
        // are deleted after that.
        pc.close();
        handler.disconnect();
        controller.destroy();
        GAMEPAD.delete();
        // listFiles returns null when the cache folder was never created, as in tests that receive
        // no file. The folder's contents are deleted first because File.delete removes only an
        // empty folder.
        File[] received = RECV_DIR.listFiles();
        for (File f : received == null ? new File[0] : received) {
            f.delete();
        }
        RECV_DIR.delete();
    }

    private void send(int cmd, byte[] body) throws Exception {
        pc.send(Peer.cmd(cmd, body));
    }

    private BKProto.VersionMatchStatus version(int major, int minor, int patch) throws Exception {
        // Sends a Version message and parses the phone's reply, which carries the match status and
        // the phone's own version.
        send(PC_PROTOCOL_VERSION_CODE, BKProto.Version.newBuilder()
                .setMajor(major).setMinor(minor).setPatch(patch).build().toByteArray());
        return BKProto.VersionMatchStatus.parseFrom(pc.readCmd(PH_PROTOCOL_VERSION_MATCH_STATUS));
    }

    /**
     * Feature config gets no reply, so callers follow it with deviceInfo or another request before
     * they check the effect.
     */
    private void feature(String key, int value) throws Exception {
        send(PC_PROTOCOL_FEATURE_CONFIG,
                BKProto.FeatureConfig.newBuilder().setKey(key).setValue(value).build().toByteArray());
    }

    /** Device info round trip: once answered, every frame sent before it has been handled. */
    private BKProto.PhoneDeviceInfo deviceInfo() throws Exception {
        send(PC_PROTOCOL_DEVICE_INFO, BKProto.PcDeviceInfo.newBuilder().setVersion(10).build().toByteArray());
        return BKProto.PhoneDeviceInfo.parseFrom(pc.readCmd(PH_PROTOCOL_DEVICE_INFO));
    }

    private static int cmdOf(byte[] frame) {
        // The command is the frame's first two bytes, big-endian; masking keeps codes of 0x8000
        // and above positive, so 0xFFFF stays 65535 instead of -1.
        return ByteBuffer.wrap(frame).getShort() & 0xFFFF;
    }

    /** A PC_PROTOCOL_FILE_RECEIVED body: mime and name lengths, total, chunk size, seq, mime, name, data. */
    private static byte[] chunk(String mime, String name, long total, int seq, String data) {
        // The fixed part is 2 + 2 + 8 + 4 + 2 = 18 bytes. For "text/plain", "my note.txt" and
        // "hello " that is 18 + 10 + 11 + 6 = 45 bytes. The chunk size field is the data length of
        // this chunk, and total is the whole file.
        byte[] m = mime.getBytes(), n = name.getBytes(), d = data.getBytes();
        return ByteBuffer.allocate(18 + m.length + n.length + d.length).putShort((short) m.length)
                .putShort((short) n.length).putLong(total).putInt(d.length).putShort((short) seq)
                .put(m).put(n).put(d).array();
    }

    private int setting(String name) {
        // -1 is returned when the setting was never written, which no asserted value uses.
        return Settings.System.getInt(settings, name, -1);
    }

    private Intent nextStarted() throws Exception {
        Intent[] started = new Intent[1];
        // The one-slot array carries the intent out of the lambda, which cannot assign a local.
        // assertTrue fails if no activity starts while waitFor polls.
        assertTrue(Peer.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null));
        return started[0];
    }

    private Looper serviceLooper() {
        // The field is read by reflection, so its name must match the service's private looper
        // field.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /** Moves the fake clock a second at a time, letting the service's handler run each step. */
    private void seconds(int count) {
        for (int i = 0; i < count; i++) {
            // Stepping one second at a time lets work that the service posts with a delay during
            // one step fall due in a later step, which one long idleFor could pass over.
            shadowOf(serviceLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    // The version rule: a PC of the same major version matches, any other major does not.
    @Test
    public void pcInfoExchangeIsAnswered() throws Exception {
        BKProto.VersionMatchStatus status = version(2, 2, 4);
        assertEquals(1, status.getMatchStatus());
        assertEquals(Arrays.asList(2, 6, 1, 0), Arrays.asList(status.getPhoneMajor(),
                status.getPhoneMinor(), status.getPhonePatch(), status.getPhoneBuild()));
        assertEquals(0, version(1, 0, 0).getMatchStatus());
        assertEquals(0, version(3, 0, 0).getMatchStatus());

        BKProto.PhoneDeviceInfo info = deviceInfo();
        assertEquals(BKProto.PHONE_OS.PHONE_OS_ANDROID, info.getPhoneOs());
        assertEquals(1080, info.getWidth());
        assertEquals(2344, info.getHeight());
        // Raw YUV420 must be among the encodings the phone lists.
        assertTrue(info.getEncodeListList().contains(BKProto.PHONE_ENCODE_TYPE.PHONE_ENCODE_RAW_YUV420));

        // Quality and rotation are set before the encoder request; they get no reply of their own.
        feature(FEATURE_IMAGE_QUALITY, 3);
        feature(FEATURE_VIDEO_ROTATION, 0);
        send(PC_PROTOCOL_VIDEO_ENCODER_INFO, BKProto.VideoEncoderInfo.newBuilder().setWidth(1920)
                .setHeight(1080).setFrameRate(30).setBitrate(4000000)
                .setEncode(BKProto.PHONE_ENCODE_TYPE.PHONE_ENCODE_H264).build().toByteArray());
        // 1080 x 2344 capped at 1920 on the long side, rounded to multiples of 8.
        BKProto.VideoEncoderInfo encoder = BKProto.VideoEncoderInfo.parseFrom(pc.readCmd(PH_PROTOCOL_VIDEO_ENCODER_INFO));
        // Worked example: the long side 2344 is scaled to 1920, so the short side becomes 1080 x
        // 1920 / 2344 ≈ 884.6, which gives 888, the nearest multiple of 8. The frame rate and
        // bitrate come back as the PC asked.
        assertEquals(Arrays.asList(888, 1920, 30, 4000000), Arrays.asList(encoder.getWidth(),
                encoder.getHeight(), encoder.getFrameRate(), encoder.getBitrate()));
        assertEquals(BKProto.PHONE_ENCODE_TYPE.PHONE_ENCODE_H264, encoder.getEncode());
        // The phone sends the same body a second time under the touch info command, which the PC
        // reads right after the encoder reply.
        assertEquals(encoder, BKProto.VideoEncoderInfo.parseFrom(pc.readCmd(PH_PROTOCOL_TOUCH_INFO)));
    }

    // A file from the PC: chunks written whole, progress reported, the file shared; a second file of another type is shared with it.
    @Test
    public void fileFromPcIsWrittenReportedAndShared() throws Exception {
        // Plenty of free blocks, so the storage check passes for these small files.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        send(PC_PROTOCOL_FILE_RECEIVED, chunk("text/plain", "my note.txt", 11, 0, "hello "));
        // Progress before the last chunk is scaled to 98: 98 x 6 / 11 = 588 / 11, which truncates
        // to 53 after 6 of 11 bytes. Only the last chunk reports 100.
        assertEquals(98 * 6 / 11, pc.readCmd(PH_PROTOCOL_RECV_FILE)[0]);
        // Sequence 0xFFFF marks the last chunk; its 5 bytes complete the 11 announced in total.
        send(PC_PROTOCOL_FILE_RECEIVED, chunk("text/plain", "my note.txt", 11, 0xFFFF, "world"));
        assertEquals(100, pc.readCmd(PH_PROTOCOL_RECV_FILE)[0]);
        // The space is removed from the name, so "my note.txt" is stored as "mynote.txt".
        File note = new File(RECV_DIR, "mynote.txt");
        assertEquals("hello world", new String(Files.readAllBytes(note.toPath())));

        // An empty share request starts a chooser around ACTION_SEND, whose stream is a content
        // URI from the app's file provider rather than a file path.
        send(PC_PROTOCOL_FILE_SHARE_SEND, new byte[0]);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.telsara.blackey.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/mynote.txt"));

        send(PC_PROTOCOL_FILE_RECEIVED, chunk("image/png", "b.png", 3, 0xFFFF, "png"));
        assertEquals(100, pc.readCmd(PH_PROTOCOL_RECV_FILE)[0]);
        send(PC_PROTOCOL_FILE_SHARE_SEND, new byte[0]);
        share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertEquals("*/*", share.getType());
    }

    // Files from the PC: too little storage rejects the file; a name that leaves the temp folder is not written.
    @Test
    public void fileFromPcRejectedOrKeptInTempFolder() throws Exception {
        // With only these few blocks, even a 5-byte file is refused with SEND_FILE_REJECT and
        // nothing is written.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        send(PC_PROTOCOL_FILE_RECEIVED, chunk("text/plain", "big.txt", 5, 0, "12345"));
        pc.readCmd(PH_PROTOCOL_SEND_FILE_REJECT);
        assertFalse(new File(RECV_DIR, "big.txt").exists());

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // "../" would resolve to the app folder above the cache; progress is still reported, but
        // no file may appear there.
        send(PC_PROTOCOL_FILE_RECEIVED, chunk("text/plain", "../escape.txt", 5, 0, "12345"));
        pc.readCmd(PH_PROTOCOL_RECV_FILE);
        assertFalse(new File(APP_DIR, "escape.txt").exists());
    }

    /** Reads a PH_PROTOCOL_SEND_FILE header frame for the file and returns its length. */
    private int fileHeader(String name, long size) throws Exception {
        // Header layout: the 2-byte command, mime and name lengths as 2 bytes each, the 8-byte
        // file size, then 4-byte chunk length and 2-byte sequence, making 20 bytes before the
        // mime. The header frame ends at the name, so its length is where data starts in the chunk
        // frames.
        byte[] header = pc.read();
        ByteBuffer b = ByteBuffer.wrap(header);
        assertEquals(PH_PROTOCOL_SEND_FILE, b.getShort() & 0xFFFF);
        int mime = b.getShort(), names = b.getShort();
        assertEquals(size, b.getLong());
        assertEquals("text/plain", new String(header, 20, mime));
        assertEquals(name, new String(header, 20 + mime, names));
        assertEquals(20 + mime + names, header.length);
        return header.length;
    }

    /** Reads a chunk frame (the header, then data) and checks its seq and data. */
    private void fileChunk(int headerSize, int seq, byte[] data) throws Exception {
        byte[] frame = pc.read();
        assertEquals(PH_PROTOCOL_SEND_FILE, cmdOf(frame));
        // Each chunk frame repeats the header, so the chunk length sits at offset 2 + 2 + 2 + 8 =
        // 14 and the sequence at offset 18.
        assertEquals(data.length, ByteBuffer.wrap(frame).getInt(14));
        assertEquals(seq, ByteBuffer.wrap(frame).getShort(18) & 0xFFFF);
        assertArrayEquals(data, Arrays.copyOfRange(frame, headerSize, headerSize + data.length));
    }

    private File file(String name, byte[] data) throws Exception {
        // The file is written in the app's cache; the tests later check that sending deletes it.
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** A file of one full chunk (1 MB) and ten more bytes. */
    private static byte[] twoChunks() {
        // The 1 MB of zeros fills the first chunk, and the 10 trailing bytes of 7 make the second
        // chunk distinct from it.
        byte[] data = new byte[1024 * 1024 + 10];
        Arrays.fill(data, 1024 * 1024, data.length, (byte) 7);
        return data;
    }

    // Files to the PC, old-version path (PC below 2240): storage check, header, every chunk unasked, done; then a link.
    @Test
    public void fileAndLinkToPcOnOldVersionPath() throws Exception {
        // Patch 3 puts the PC below 2240, so the phone sends every chunk without waiting for acks.
        version(2, 2, 3);
        byte[] data = twoChunks();
        // The phone strips the temporary prefix from the name, so the PC sees "a.txt".
        File f = file("blackey_tmp_a.txt", data);
        AppServiceClient client = new AppServiceClient();
        client.sendFileMessage(f.getPath());

        // The storage check body is the total byte count as a 4-byte int, here 1048576 + 10 =
        // 1048586.
        assertEquals(data.length, ByteBuffer.wrap(pc.readCmd(PH_PROTOCOL_CHECK_STORAGE)).getInt());
        int header = fileHeader("a.txt", data.length);
        // When a file has more than one chunk, the first carries sequence 1 and the last carries
        // 0xFFFF.
        fileChunk(header, 1, Arrays.copyOf(data, 1024 * 1024));
        fileChunk(header, 0xFFFF, Arrays.copyOfRange(data, 1024 * 1024, data.length));
        assertEquals(PH_PROTOCOL_SEND_FILE_DONE, cmdOf(pc.read()));
        // The source file is deleted once the transfer is done.
        assertFalse(f.exists());

        String link = "https://example.com/page?q=1";
        // A string that is not a file path is sent as a single header frame with mime length 0.
        // The link takes the name's place, and the frame ends right after it.
        client.sendFileMessage(link);
        byte[] web = pc.read();
        ByteBuffer b = ByteBuffer.wrap(web);
        assertEquals(PH_PROTOCOL_SEND_FILE, b.getShort());
        assertEquals(0, b.getShort());
        assertEquals(link.length(), b.getShort());
        assertEquals(link, new String(web, 20, web.length - 20));
        // The client's handler thread is quit so it does not outlive the test.
        client.mHandlerThread.quit();
    }

    // Files to the PC, ack path (PC 2240 or later): each next chunk, and the next file, only on the PC's ack.
    @Test
    public void filesToPcOnAckPath() throws Exception {
        // Patch 4 reaches 2240, which switches the phone to waiting for an ack before each further
        // chunk and each further file.
        version(2, 2, 4);
        byte[] big = twoChunks();
        File a = file("a.txt", big), b = file("b.txt", "xyz".getBytes());
        AppServiceClient client = new AppServiceClient();
        client.sendFileArrayMessage(new ArrayList<>(Arrays.asList(a.getPath(), b.getPath())));

        // One storage check covers both files: 1048586 + 3 bytes.
        assertEquals(big.length + 3, ByteBuffer.wrap(pc.readCmd(PH_PROTOCOL_CHECK_STORAGE)).getInt());
        int header = fileHeader("a.txt", big.length);
        fileChunk(header, 1, Arrays.copyOf(big, 1024 * 1024));
        // After 300 ms nothing more may have arrived, which shows the second chunk waits for the
        // PC's ack.
        Thread.sleep(300);
        assertEquals(0, pc.in.available());
        send(PC_PROTOCOL_SEND_FILE_ACK, new byte[0]);
        fileChunk(header, 0xFFFF, Arrays.copyOfRange(big, 1024 * 1024, big.length));
        send(PC_PROTOCOL_SEND_FILE_ACK, new byte[0]);
        // After the ack, file b comes as a new header and a single chunk; being the only chunk, it
        // carries 0xFFFF.
        fileChunk(fileHeader("b.txt", 3), 0xFFFF, "xyz".getBytes());
        assertEquals(PH_PROTOCOL_SEND_FILE_DONE, cmdOf(pc.read()));
        assertFalse(a.exists() || b.exists());
        client.mHandlerThread.quit();
    }

    // Files to the PC, ack path: a chunk that cannot be sent, the link broken, leaves the file unsent and in place.
    @Test
    public void fileToPcKeptWhenChunkNotSent() throws Exception {
        version(2, 2, 4);
        File a = file("a.txt", twoChunks());
        AppServiceClient client = new AppServiceClient();
        client.sendFileMessage(a.getPath());
        pc.readCmd(PH_PROTOCOL_CHECK_STORAGE);
        fileChunk(fileHeader("a.txt", a.length()), 1, new byte[1024 * 1024]);
        // Reflection walks from the Cmd service through its transport and socket wrapper to the
        // phone's socket. Shutting its output makes the phone's next chunk write fail while it can
        // still read.
        Socket phone = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(
                ServiceManager.getInstance().getCmdService(), "dataTransport"), "mSocket"), "mClient");
        phone.shutdownOutput();
        send(PC_PROTOCOL_SEND_FILE_ACK, new byte[0]);
        // Frames are handled in order, so once the gamepad file exists the ack before it has been
        // handled, and the unsent file must still be there.
        send(PC_SEND_GAMEPAD_FILE, new byte[] {1});
        assertTrue(Peer.waitFor(GAMEPAD::exists));
        assertTrue(a.exists());
        client.mHandlerThread.quit();
    }

    // Subscription status: NotificationService's QUERY=BILLED reaches AppService; the PC gets the status, and again on reconnect.
    @Test
    public void authorizeStatusReachesPc() throws Exception {
        // The service is started with QUERY=BILLED, AUTH true and DEVICE_CONNECTED true, and the
        // PC gets authorize value 1 right away.
        ServiceController<NotificationService> notify = Robolectric.buildService(NotificationService.class,
                new Intent(app, NotificationService.class).putExtra("QUERY", "BILLED")
                        .putExtra("AUTH", true).putExtra("DEVICE_CONNECTED", true)).create().startCommand(0, 1);
        assertEquals(1, BKProto.AccountAuthorizeChange.parseFrom(pc.readCmd(PH_PROTOCOL_AUTHORIZE_STATUS)).getAuthorize());
        version(2, 2, 4);
        // After a version exchange the phone sends the status again without being asked.
        assertEquals(1, BKProto.AccountAuthorizeChange.parseFrom(pc.readCmd(PH_PROTOCOL_AUTHORIZE_STATUS)).getAuthorize());
        notify.destroy();
    }

    // Rotation: the user rotation is written with auto-rotate off, which comes back a second later.
    @Test
    public void rotateWritesUserRotationAndRestoresAutoRotate() throws Exception {
        // Auto-rotate is switched on first, so the test can see it turned off and then restored.
        Settings.System.putInt(settings, ACCELEROMETER_ROTATION, 1);
        send(PC_PROTOCOL_ROTATE_DEVICE, new byte[] {1});
        deviceInfo();
        assertEquals(1, setting(USER_ROTATION));
        assertEquals(0, setting(ACCELEROMETER_ROTATION));
        // One simulated second later, auto-rotate is back on.
        seconds(1);
        assertEquals(1, setting(ACCELEROMETER_ROTATION));
    }

    // Dimming: dim_display saves the brightness, lowers it after 30 s without motion, and value 0 restores it.
    @Test
    public void dimDisplayLowersAfterIdleAndRestores() throws Exception {
        // Automatic mode at brightness 200 gives the values that must be saved and later restored.
        Settings.System.putInt(settings, SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(settings, SCREEN_BRIGHTNESS, 200);
        feature(FEATURE_DIM_DISPLAY, 1);
        deviceInfo();
        // After 25 seconds the brightness is untouched; at 32 seconds, past the 30-second idle
        // limit, it has dropped to 0 in manual mode.
        seconds(25);
        assertEquals(200, setting(SCREEN_BRIGHTNESS));
        seconds(7);
        assertEquals(0, setting(SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, setting(SCREEN_BRIGHTNESS_MODE));
        // Value 0 restores both the saved brightness and the automatic mode.
        feature(FEATURE_DIM_DISPLAY, 0);
        deviceInfo();
        assertEquals(200, setting(SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, setting(SCREEN_BRIGHTNESS_MODE));
    }

    // The gamepad file the PC sends is stored and sent back on request.
    @Test
    public void gamepadFileStoredAndSentBack() throws Exception {
        byte[] config = "{\"buttons\":[1,2,3]}".getBytes();
        // Storing the file sends no reply; the request that follows returns the same bytes, and
        // the file on disk holds them too.
        send(PC_SEND_GAMEPAD_FILE, config);
        send(PC_REQUEST_GAMEPAD_FILE, new byte[0]);
        assertArrayEquals(config, pc.readCmd(PH_PROTOCOL_SEND_GAMEPAD_FILE));
        assertArrayEquals(config, Files.readAllBytes(GAMEPAD.toPath()));
    }

    // The PC's restart stops the foreground service.
    @Test
    public void pcRestartStopsService() throws Exception {
        send(BD_PROTOCOL_PC_RESTART, new byte[0]);
        // The stop happens asynchronously, so the test polls until the service has stopped itself
        // and its foreground state is gone.
        assertTrue(Peer.waitFor(() -> shadowOf(service).isStoppedBySelf()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    // Framing: a header whose two lengths differ is skipped and the next frame is still handled.
    @Test
    public void badHeaderSkippedNextFrameHandled() throws Exception {
        // Two different lengths make a bad header; no body follows it, and the deviceInfo answer
        // right after shows that later frames are still read.
        pc.out.writeInt(6);
        pc.out.writeInt(7);
        assertEquals(1080, deviceInfo().getWidth());
    }

    // Byte order: big-endian on the wire (eight-byte sizes too), little-endian where asked.
    @Test
    public void byteOrder() {
        byte[] buf = new byte[8];
        // With false as the last argument these helpers write little-endian: 0x11223344 becomes 44
        // 33 22 11 at offset 0, and 0xABCD becomes CD AB at offset 4.
        ConnectUtil.fillInFourBytes(buf, 0x11223344, 0, false);
        ConnectUtil.fillInTwoBytes(buf, 0xABCD, 4, false);
        assertArrayEquals(new byte[] {0x44, 0x33, 0x22, 0x11, (byte) 0xCD, (byte) 0xAB, 0, 0}, buf);
        assertEquals(0x11223344, ConnectUtil.parsingFourBytesLittleEndian(buf, 0));
        // The eight-byte writer takes no order flag and writes big-endian over all eight bytes:
        // 0x123456789 becomes 00 00 00 01 23 45 67 89.
        ConnectUtil.fillInEightBytes(buf, 0x1_2345_6789L, 0);
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x23, 0x45, 0x67, (byte) 0x89}, buf);
        assertEquals(0x1_2345_6789L, ConnectUtil.parsingEightBytes(buf, 0));
    }
}
