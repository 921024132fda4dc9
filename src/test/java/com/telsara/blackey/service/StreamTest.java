/*
 * Plays the PC on loopback against the Cmd, Video and Audio ports while the phone projects its
 * screen and sound. Two shadows stand in for the hardware: ScreenEncoder records which codec
 * started and which was released, and PlaybackCapture hands out a plain 48 kHz stereo AudioRecord.
 * setUp resets the shared GlobalStatus, registers a hardware AVC encoder, binds the service
 * through its AIDL interface, grants a fake projection, starts projecting and links a
 * ServerHandler for a 1080 x 2400 screen. The tests cover encoder sizing, start and stop, the
 * rotation handshake, audio linking and silence handling.
 */
package com.telsara.blackey.service;

import static com.telsara.blackey.connect.socket.SocketConst.getPort;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;

import com.telsara.blackey.Information.GlobalStatus;
import com.telsara.blackey.Peer;
import com.telsara.blackey.board.background.BackgroundConnectService;
import com.telsara.blackey.board.background.IConnectServiceAidlInterface;
import com.telsara.blackey.board.background.ServerHandler;
import com.telsara.blackey.proto.BKProto.PHONE_ENCODE_TYPE;
import com.telsara.blackey.proto.BKProto.FeatureConfig;
import com.telsara.blackey.proto.BKProto.VideoEncoderInfo;
import com.telsara.blackey.proto.BKProto.VideoRotationChange;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** Screen and sound over Wi-Fi: a peer in the PC's place on the Cmd, Video and Audio ports. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StreamTest.ScreenEncoder.class, StreamTest.PlaybackCapture.class})
public class StreamTest {
    // The 10 bytes the screen draws into the encoder, expected unchanged on the video port after
    // its header.
    public static final byte[] FRAME = {0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5};

    private ServiceController<BackgroundConnectService> controller;
    private ServerHandler handler;

    /** The hardware H.264 encoder; its input surface takes the screen's frames. */
    @Implements(MediaCodec.class)
    public static class ScreenEncoder extends ShadowMediaCodec {
        /**
         * Both fields are volatile because the codec's thread sets them while the test thread
         * polls them; tearDown clears them.
         */
        public static volatile MediaCodec started;
        public static volatile MediaCodec released;
        @RealObject MediaCodec codec;

        /** As a codec does, only when configured for surface input. */
        @Implementation
        protected Surface createInputSurface() {
            // Like a real codec, this gives an input surface only when the encoder was configured
            // with the surface color format; any other format throws.
            if (codec.getInputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT) != CodecCapabilities.COLOR_FormatSurface) {
                throw new IllegalStateException("not configured for surface input");
            }
            return new Surface();
        }

        @Implementation
        protected void native_release() {
            // Records the release instead of freeing anything, so a test can wait for a particular
            // codec to be released.
            released = codec;
        }

        @Override
        @Implementation
        protected void native_start() {
            // The shadow's own start runs first, so the codec can already take input buffers when
            // a waiting test sees it.
            super.native_start();
            started = codec;
        }
    }

    /** The system's audio policy granting playback capture to the projection. */
    @Implements(AudioRecord.Builder.class)
    public static class PlaybackCapture {
        @Implementation
        protected AudioRecord buildAudioPlaybackCaptureRecord() {
            // At 48000 Hz, 2 channels and 2 bytes per sample, sound runs at 192000 bytes a second,
            // so the 3840-byte buffer holds 20 ms.
            return new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 48000,
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, 3840);
        }
    }

    /** What MediaProjectionManager's consent screen returns: a projection token in the result. */
    public static Intent projectionGrant() {
        Binder token = new Binder();
        // A dynamic proxy acts as the projection. asBinder returns the token, virtual display
        // flags pass through unchanged, and hashCode and equals go by identity. Any other method
        // returns true, -1 or null according to its return type.
        Object projection = Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "asBinder": return token;
                        case "applyVirtualDisplayFlags": return a[0];
                        case "hashCode": return System.identityHashCode(p);
                        case "equals": return p == a[0];
                    }
                    Class<?> t = m.getReturnType();
                    return t == boolean.class ? Boolean.TRUE : t == int.class ? -1 : null;
                });
        // Attaching the proxy under this descriptor lets an asInterface call on the token return
        // the proxy directly, without IPC.
        token.attachInterface((IMediaProjection) projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // The projection token goes in the result's extras under the key the platform reads for a
        // granted projection.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** Playback sound as the capture reads it, 10 ms a read; returns the count of reads. */
    public static AtomicInteger playSound(boolean silent) {
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Reads are counted so the silence test can tell how many passed before a frame
                // went out.
                reads.incrementAndGet();
                for (int i = 0; i < size; i++) {
                    // The pattern i % 7 + 1 runs from 1 to 7 and is never zero, so this sound is
                    // never taken for silence.
                    data[offset + i] = silent ? 0 : (byte) (i % 7 + 1);
                }
                try {
                    // The 10 ms sleep paces reads like live sound; if the thread is interrupted,
                    // the read returns 0 bytes.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        return reads;
    }

    /** The phone's hardware H.264 encoder, taking its input from a surface or from buffers. */
    public static void addScreenEncoder() {
        // The encoder accepts flexible YUV420 and surface input, at sizes up to 1920 x 1920.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.vendor.avc.encoder").setIsEncoder(true).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1920))
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible,
                                CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
    }

    /** The screen draws FRAME into the encoder once it has started; returns that encoder. */
    public static MediaCodec drawFrame() throws Exception {
        // Waits for the service's codec thread to start the encoder, then draws into that encoder.
        assertTrue(Peer.waitFor(() -> ScreenEncoder.started != null));
        MediaCodec encoder = ScreenEncoder.started;
        // The input buffer is taken with a one-second timeout and queued at 40000 µs.
        int index = encoder.dequeueInputBuffer(1000000);
        encoder.getInputBuffer(index).put(FRAME);
        encoder.queueInputBuffer(index, 0, FRAME.length, 40000, 0);
        return encoder;
    }

    public static byte[] encoderInfo() {
        // The PC asks for 1920 x 1080 at 30 frames a second, 8 Mb/s, H.264.
        return Peer.cmd(CmdService.PC_PROTOCOL_VIDEO_ENCODER_INFO, VideoEncoderInfo.newBuilder()
                .setWidth(1920).setHeight(1080).setFrameRate(30).setBitrate(8000000)
                .setEncode(PHONE_ENCODE_TYPE.PHONE_ENCODE_H264).build().toByteArray());
    }

    @Before
    public void setUp() throws Exception {
        // GlobalStatus is a singleton that outlives each test, so quality and rotation are reset
        // before every run.
        GlobalStatus.getInstance().setImageQuality(0);
        GlobalStatus.getInstance().setPcVideoRotation(0);
        addScreenEncoder();
        controller = Robolectric.buildService(BackgroundConnectService.class).create();
        BackgroundConnectService service = controller.get();
        // The service is bound through its AIDL interface, as a client of it would be; the
        // projection must be set with RESULT_OK before startProject.
        IConnectServiceAidlInterface binder = IConnectServiceAidlInterface.Stub.asInterface(
                service.onBind(new Intent(service, BackgroundConnectService.class)));
        binder.setProjection(projectionGrant(), Activity.RESULT_OK);
        binder.startProject();
        // As BackgroundConnectService does once the board's network is up.
        handler = new ServerHandler(1080, 2400, null);
        handler.setBackGroundConnectService(service);
    }

    @After
    public void tearDown() {
        // Clearing the audio source and both codec fields keeps one test's encoder or sound from
        // being seen by the next.
        handler.disconnect();
        controller.destroy();
        ShadowAudioRecord.clearSource();
        ScreenEncoder.started = null;
        ScreenEncoder.released = null;
    }

    @Test
    public void encoderStartStreamsScreenFramesAndStopStopsTheEncoder() throws Exception {
        AudioManager audio = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
        // Volume 7 is set so the end of the test can check that streaming left it as it was.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        try (Peer cmd = Peer.connect(getPort(0)); Peer video = Peer.connect(getPort(2))) {
            cmd.send(encoderInfo());
            VideoEncoderInfo info = VideoEncoderInfo.parseFrom(cmd.readCmd(CmdService.PH_PROTOCOL_VIDEO_ENCODER_INFO));
            // The long side 2400 is scaled to 1920, so the short side becomes 1080 x 1920 / 2400 =
            // 864 exactly, in portrait.
            assertEquals(864, info.getWidth());
            assertEquals(1920, info.getHeight());

            cmd.send(Peer.cmd(CmdService.PC_PROTOCOL_VIDEO_ENCODER_START, new byte[0]));
            MediaCodec encoder = screenFrameStreamed(video);

            // Stop releases the encoder, so the next start prepares a new one.
            ScreenEncoder.started = null;
            cmd.send(Peer.cmd(CmdService.PC_PROTOCOL_VIDEO_ENCODER_STOP, new byte[0]));
            cmd.send(Peer.cmd(CmdService.PC_PROTOCOL_VIDEO_ENCODER_START, new byte[0]));
            MediaCodec last = screenFrameStreamed(video);
            assertNotSame(encoder, last);

            // The services released while streaming release the encoder; the volume, never muted, stays.
            handler.disconnect();
            // Disconnecting the handler must release the second encoder; the test polls because
            // the release happens on another thread.
            assertTrue(Peer.waitFor(() -> ScreenEncoder.released == last));
            assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    /** The screen draws a frame; the PC reads it off the video port. */
    private static MediaCodec screenFrameStreamed(Peer video) throws Exception {
        MediaCodec encoder = drawFrame();
        // Each video frame opens with its size twice and an 8-byte field, here 0. The size counts
        // that field and the data: 8 + 10 = 18.
        int size = video.in.readInt();
        assertEquals(FRAME.length + 8, size);
        assertEquals(size, video.in.readInt());
        assertEquals(0, video.in.readLong());
        byte[] data = new byte[FRAME.length];
        video.in.readFully(data);
        assertArrayEquals(FRAME, data);
        return encoder;
    }

    @Test
    public void encoderInfoWaitsUntilThePcFollowsThePhoneRotation() throws Exception {
        // The display is turned to 90 degrees, and the main looper is run so the service sees the
        // change before the PC asks.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        shadowOf(Looper.getMainLooper()).idle();
        try (Peer cmd = Peer.connect(getPort(0))) {
            cmd.send(encoderInfo());
            byte[] reply = cmd.read();
            // Instead of encoder info, the phone first answers with a rotate frame for rotation 1,
            // the 90-degree turn.
            assertEquals(CmdService.PH_PROTOCOL_VIDEO_ROTATE, reply[0] << 8 | reply[1]);
            assertEquals(1, VideoRotationChange.parseFrom(Arrays.copyOfRange(reply, 2, reply.length)).getRotation());

            // Once the PC confirms rotation 1 through feature config, the encoder request is
            // answered with width and height swapped, as landscape.
            cmd.send(Peer.cmd(CmdService.PC_PROTOCOL_FEATURE_CONFIG, FeatureConfig.newBuilder()
                    .setKey(CmdService.FEATURE_VIDEO_ROTATION).setValue(1).build().toByteArray()));
            cmd.send(encoderInfo());
            VideoEncoderInfo info = VideoEncoderInfo.parseFrom(cmd.readCmd(CmdService.PH_PROTOCOL_VIDEO_ENCODER_INFO));
            assertEquals(1920, info.getWidth());
            assertEquals(864, info.getHeight());
        }
    }

    /** PC: capture start on the Cmd port, then "BKEY" to the Audio port until "LINK" comes back. */
    private static DatagramSocket link(Peer cmd, byte[] buf) throws Exception {
        cmd.send(Peer.cmd(CmdService.PC_PROTOCOL_AUDIO_CAPTURE_START, new byte[0]));
        DatagramSocket pc = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The hello is 8 zero bytes followed by "BKEY".
        byte[] hello = new byte[12];
        System.arraycopy("BKEY".getBytes(), 0, hello, 8, 4);
        DatagramPacket reply = new DatagramPacket(buf, buf.length);
        // Each attempt waits 500 ms, and the loop gives up through the assertion after 10 seconds.
        pc.setSoTimeout(500);
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The app rebinds its audio port between receives, so the hello is repeated.
            pc.send(new DatagramPacket(hello, 12, InetAddress.getLoopbackAddress(), getPort(1)));
            try {
                pc.receive(reply);
                break;
            } catch (SocketTimeoutException e) {
                assertTrue(System.currentTimeMillis() < end);
            }
        }
        // The reply has two 4-byte big-endian lengths, both 4, followed by the four letters.
        assertArrayEquals(new byte[]{0, 0, 0, 4, 0, 0, 0, 4, 'L', 'I', 'N', 'K'},
                Arrays.copyOf(buf, reply.getLength()));
        // After linking, the timeout is raised to 10 seconds so the first sound frame has time to
        // arrive.
        pc.setSoTimeout(10000);
        return pc;
    }

    @Test
    public void captureStartLinksOnBkeyAndSendsCapturedSound() throws Exception {
        playSound(false);
        byte[] buf = new byte[65536];
        try (Peer cmd = Peer.connect(getPort(0)); DatagramSocket pc = link(cmd, buf)) {
            DatagramPacket frame = new DatagramPacket(buf, buf.length);
            pc.receive(frame);
            // 1928 bytes is an 8-byte header plus 1920 bytes of sound. Both lengths are 0x780 =
            // 1920, and 1920 bytes is 10 ms at 192000 bytes a second.
            assertEquals(1928, frame.getLength());
            assertArrayEquals(new byte[]{0, 0, 7, (byte) 0x80, 0, 0, 7, (byte) 0x80}, Arrays.copyOf(buf, 8));
            for (int i = 0; i < 1920; i++) {
                assertEquals(i % 7 + 1, buf[8 + i]);
            }
        }
    }

    @Test
    public void silentSoundGoesOutOncePerHundredAndOneReads() throws Exception {
        AtomicInteger reads = playSound(true);
        byte[] buf = new byte[65536];
        try (Peer cmd = Peer.connect(getPort(0)); DatagramSocket pc = link(cmd, buf)) {
            DatagramPacket frame = new DatagramPacket(buf, buf.length);
            pc.receive(frame);
            // Silent sound goes out only once in 101 reads, so at least 101 reads have passed
            // before the first frame, whose 1920 bytes are all zero.
            assertTrue(reads.get() >= 101);
            assertEquals(1928, frame.getLength());
            assertArrayEquals(new byte[1920], Arrays.copyOfRange(buf, 8, 1928));
        }
    }
}
