/*
 * Drives the main activity with send intents the way another app would. It then checks two things:
 * the NotificationService request the activity makes carries the shared file paths or link, and
 * running that request makes the client connect to the App port and write the expected frames in
 * order. listen binds that port before each test, because assertFrames accepts the one connection
 * the client opens. cleanUp closes the port and empties both cache directories, so copies left by
 * one test cannot satisfy the next. Robolectric only records started services, so share runs the
 * recorded request by hand.
 */
package com.telsara.blackey.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.telsara.blackey.Peer;
import com.telsara.blackey.connect.socket.SocketConst;
import com.telsara.blackey.notify.NotificationService;
import com.telsara.blackey.receiver.CmdReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sending to the PC, the share side: what other apps share to the main activity reaches
 * AppService's port as the frames AppServiceClient sends. The test listens on that port in
 * AppService's place.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareToPcTest extends ScreenTestBase {
    /**
     * Bound on the App port from SocketConst.getPort(4) before each test and closed in cleanUp, so
     * every test listens on a fresh socket.
     */
    private ServerSocket appPort;

    @Before
    public void listen() throws Exception {
        appPort = listen(SocketConst.getPort(4));
    }

    @After
    public void cleanUp() throws Exception {
        if (appPort != null) {
            appPort.close();
        }
        // Both caches are emptied: shared writes its sources to the external cache, and the copies
        // the app makes land in the internal cache with a blackey_tmp_ prefix, as the expected
        // paths below show.
        for (File dir : new File[]{app.getCacheDir(), app.getExternalCacheDir()}) {
            for (File file : dir.listFiles()) {
                file.delete();
            }
        }
    }

    /**
     * Big-endian, since a new ByteBuffer defaults to that order: int4(2) gives the bytes 00 00 00
     * 02.
     */
    private static byte[] int4(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /** A file another app shares as a file Uri. */
    private Uri shared(String name, String text) throws Exception {
        // Kept under the external cache so cleanUp removes it; Uri.fromFile yields a file Uri
        // rather than a content Uri, so this path has no provider cursor.
        File file = new File(app.getExternalCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    /** Shares to the main activity and runs the NotificationService request it makes; returns that request. */
    private Intent share(Intent send) {
        // Fails early when the manifest has no filter routing this action and type to the main
        // activity, because setClassName below would otherwise skip filter matching altogether.
        assertTrue(app.getPackageManager().queryIntentActivities(send, 0).stream()
                .anyMatch(target -> target.activityInfo.name.equals(BlackeyMainActivity.class.getName())));
        // Read access is granted as a sharing app would grant it, so the activity may open the
        // EXTRA_STREAM Uris.
        send.setClassName(app, BlackeyMainActivity.class.getName()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The activity finishes in onCreate, so Android goes on to onDestroy without resuming it.
        ActivityController<BlackeyMainActivity> share = Robolectric.buildActivity(BlackeyMainActivity.class, send).create();
        assertTrue(share.get().isFinishing());
        share.destroy();
        // getNextStartedService pops the oldest recorded start; the assertion below requires it to
        // be the NotificationService request.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), request.getComponent().getClassName());
        // Replays the request into a real NotificationService; its work is what opens the
        // connection the frames arrive on.
        Robolectric.buildService(NotificationService.class, request).create().startCommand(0, 1);
        return request;
    }

    private void assertFrames(byte[]... frames) throws Exception {
        // Accepts the single connection and compares frames in the given order; the Peer closes
        // after the last expected frame, so nothing after it is checked.
        try (Peer appService = new Peer(appPort.accept())) {
            for (byte[] frame : frames) {
                assertArrayEquals(frame, appService.read());
            }
        }
    }

    @Test
    public void sharedFileIsCopiedAndSentToAppPort() throws Exception {
        // A gallery shares a content Uri whose provider knows the file's name.
        Uri photo = Uri.parse("content://com.example.gallery/media/42");
        // The shadow resolver serves these bytes when the app opens the content Uri, and the
        // cursor below answers its name query.
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream("hello pc".getBytes()));
        shadowOf(app.getContentResolver()).setCursor(photo, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                // Only DISPLAY_NAME maps to a column; any other name gets -1, and getString
                // returns the name for whatever index is asked.
                return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : -1;
            }

            @Override
            public String getString(int column) {
                return "photo.jpg";
            }
        });
        String path = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo))
                .getStringExtra("SEND_FILE");

        // The copy sits in the internal cache as blackey_tmp_ plus the provider's display name.
        assertEquals(new File(app.getCacheDir(), "blackey_tmp_photo.jpg").getPath(), path);
        assertEquals("hello pc", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        // One file: 0x8012 with 1, then 0x8011 carrying the path, then 0x8010 with 1, the number
        // of paths sent.
        assertFrames(Peer.cmd(0x8012, int4(1)), Peer.cmd(0x8011, path.getBytes()), Peer.cmd(0x8010, int4(1)));
    }

    @Test
    public void sharedLinkIsSentAsWebsite() throws Exception {
        String link = "https://example.com/page?q=1";
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link));
        // A link takes the same first two frames but ends with 0x8013 instead of 0x8010.
        assertFrames(Peer.cmd(0x8012, int4(1)), Peer.cmd(0x8011, link.getBytes()), Peer.cmd(0x8013, int4(1)));
    }

    @Test
    public void sharedFilesAreSentAsOneList() throws Exception {
        // Two file Uris under ACTION_SEND_MULTIPLE become one SEND_MULTIPLE_FILE list in the
        // request, kept in the order shared.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(shared("a.txt", "A"), shared("b.txt", "B"))));
        ArrayList<String> paths = share(send).getStringArrayListExtra("SEND_MULTIPLE_FILE");

        assertEquals(Arrays.asList(new File(app.getCacheDir(), "blackey_tmp_a.txt").getPath(),
                new File(app.getCacheDir(), "blackey_tmp_b.txt").getPath()), paths);
        // One opening frame, one 0x8011 per path, and a closing 0x8010 with 2, matching the two
        // paths.
        assertFrames(Peer.cmd(0x8012, int4(1)), Peer.cmd(0x8011, paths.get(0).getBytes()),
                Peer.cmd(0x8011, paths.get(1).getBytes()), Peer.cmd(0x8010, int4(2)));
    }

    @Test
    public void fileOverFiftyMegabytesWaitsForSubscription() throws Exception {
        // Created directly where a copy would be, bypassing the activity, so only the service's
        // size handling is exercised.
        File big = new File(app.getCacheDir(), "blackey_tmp_big.bin");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 51,000,000 bytes is just over fifty million, the limit the test name speaks of;
            // setLength extends the file without the test writing any data.
            file.setLength(51_000_000);
        }
        Intent request = new Intent(app, NotificationService.class).putExtra("SEND_FILE", big.getPath());
        Robolectric.buildService(NotificationService.class, request).create().startCommand(0, 1);

        // The oversize temporary copy is deleted rather than sent.
        assertFalse(big.exists());
        // The first broadcast recorded must be the subscribe launch.
        Intent subscribe = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(CmdReceiver.INTENT_LAUNCH_SUBSCRIBE, subscribe.getAction());
        // A one-second accept timeout shows no client connected; any accepted connection fails the
        // test.
        appPort.setSoTimeout(1000);
        try {
            appPort.accept().close();
            throw new AssertionError("the file was sent");
        } catch (SocketTimeoutException expected) {
            // nothing reached the App port
        }
    }
}
