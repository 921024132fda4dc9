/*
 * Mirrors the phone screen onto a virtual display whose surface feeds either a MediaCodec encoder
 * (H.264, HEVC or VP8) or, for raw YUV420, an ImageReader, and streams every frame to the
 * connected peer. Encoded frames go out with a 16-byte header. Raw frames go out as an 8-byte
 * length header, then an 8-byte timestamp, then the planes. One worker thread, VideoThread, waits
 * for the TCP connection and then steps a state machine (RELEASE < IDLE < STOP < CONFIGURED <
 * START) one level at a time toward targets that other threads queue through setTargetState.
 * Stepping up from STOP prepares the codec and display, stepping up from CONFIGURED starts the
 * encoder, and stepping down from START stops it. The display comes from a MediaProjection when
 * launched from the app, otherwise from VirtualDisplayFactory using the PC rotation. prepareCodec
 * sizes everything from mWidth and mHeight as they stand, so prepareSize has to run before the
 * STOP-to-CONFIGURED step for the scaled size to apply.
 */
package com.telsara.blackey.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.RemoteException;
import android.util.Range;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.telsara.blackey.Information.GlobalStatus;
import com.telsara.blackey.Main;
import com.telsara.blackey.activity.BlackeyApplication;
import com.telsara.blackey.board.background.BackgroundConnectService;
import com.telsara.blackey.connect.ConnectUtil;
import com.telsara.blackey.connect.socket.SocketConst;
import com.telsara.blackey.egl.EGLRender;
import com.telsara.blackey.proto.BKProto.PHONE_ENCODE_TYPE;
import com.telsara.blackey.utils.LoggerUtil;
import com.telsara.blackey.virtualdisplay.VirtualDisplayFactory;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.telsara.blackey.proto.BKProto.PHONE_ENCODE_TYPE.PHONE_ENCODE_H265;
import static com.telsara.blackey.proto.BKProto.PHONE_ENCODE_TYPE.PHONE_ENCODE_RAW_RGB565;
import static com.telsara.blackey.proto.BKProto.PHONE_ENCODE_TYPE.PHONE_ENCODE_RAW_RGB888;
import static com.telsara.blackey.proto.BKProto.PHONE_ENCODE_TYPE.PHONE_ENCODE_RAW_YUV420;
import static com.telsara.blackey.proto.BKProto.PHONE_ENCODE_TYPE.PHONE_ENCODE_VP8;

/**
 * Uses the inherited helpers waitConnectionReady, initNetTransport, directSend, directSendRaw and
 * isAoaTransport for transport work. As a DataProvider it also lets the transport pull the current
 * output buffer in chunks through getAllocateBuffer and provideData.
 */
public class VideoService extends AbsService implements DataProvider{
    private static final String TAG = "BK_VideoService";

    private final boolean DEBUG = false;
    private final boolean DEBUG_FORCE_H264 = false; //Force use H264 encoder, even HEVC is supported.
    /**
     * When true, prepareCodec opens a timestamped file under /sdcard and buildVideoMsg writes into
     * it after building each message.
     */
    private static boolean DUMP = false;
    /**
     * calculateEncoderSize caps the longer side of the screen at these limits, scaling the other
     * side to keep the aspect ratio, except at the highest quality.
     */
    private final int MAX_WIDTH_SIZE = 1920;
    private final int MAX_HEIGHT_SIZE = 1920;
    private final boolean isTcpSocket = true;
    /**
     * One 8-byte block; encoded-frame messages carry two of them (two 4-byte size fields, then an
     * 8-byte timestamp), so their header is 16 bytes.
     */
    private static final int VIDEO_MSG_HEADER_SIZE = 8;
    /**
     * Largest chunk sendUdp puts in one datagram; larger frames are split into pieces of this
     * size.
     */
    private final int UDP_MAX_SIZE = 16340;
    /**
     * mIsFpsControl is recomputed in prepareEncoderSurface and is true only when IS_FROM_APP and
     * mUsingFPS are both true; it then routes the display through EGLRender.
     */
    private boolean mUsingFPS = false;
    private boolean mIsFpsControl = false;

    private MediaProjectionManager mMediaProjectionManager = null;
    private Intent mResultData = null;
    private int mResultCode = 0;
    /**
     * Rebuilt by init; getSupportEncodeList hands out this same list, so callers that change it
     * change the service's list.
     */
    private LinkedList<PHONE_ENCODE_TYPE> mSupportEncodeList;
    /**
     * Selects the path in prepareCodec; any value that is not raw, VP8 or H265 takes the H.264
     * branch.
     */
    private PHONE_ENCODE_TYPE mEncodeId = PHONE_ENCODE_TYPE.PHONE_ENCODE_H264;
    public void setEncodeId(PHONE_ENCODE_TYPE encodeId) {
        LoggerUtil.d(TAG, "setEncodeId: " + encodeId);
        mEncodeId = encodeId;
    }

    public PHONE_ENCODE_TYPE getEncodeId() {
        return mEncodeId;
    }

    public LinkedList<PHONE_ENCODE_TYPE> getSupportEncodeList() {
        return mSupportEncodeList;
    }

    /**
     * Empties the whole list, including any VP8 and H265 entries, not only the raw one.
     */
    public void clearRawSupport() {
        mSupportEncodeList.clear();
    }

    int mPcMonitorWidth;
    int mPcMonitorHeight;

    public void setPcMonitorWidth (int width){
        mPcMonitorWidth = width;
    }

    public void setPcMonitorHeight (int height){
        mPcMonitorHeight = height;
    }

    /***encode attributions***/
    private static final String VP8_MIME = "video/x-vnd.on2.vp8";
    /**
     * Output buffer index that provideData reads from; it must name a dequeued, not yet released
     * buffer while provideData is used.
     */
    private int mActiveIndex;
    public static final int PC_DECODER_CPU = 1;
    public static final int PC_DECODER_DXVA2 = 4;
    public static final int PC_DECODER_D3D11VA = 7;
    /**
     * Half of the 8-pixel block that BLOCK_SIZE_SHIFT rounds to; calculateEncoderSize adds the
     * same 4 as a literal before rounding.
     */
    public static final int BLOCK_HALF_SIZE = 4;

    /**
     * Created and configured in prepareCodec, started in startEncoder, stopped and released in
     * stopEncoder; it stays null in raw mode.
     */
    private MediaCodec mEncoder;
    /**
     * Filled by dequeueOutputBuffer in the worker loop and read by encodeToVideoTrack and
     * provideData, so both describe the most recently dequeued buffer.
     */
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private final boolean PREPEND_SPS_PPS = false;
    /**
     * Microseconds; the worker waits twice this, 100 ms, for each output buffer.
     */
    private final static int TIMEOUT_US = 50000;
    private final int BUFFER_SIZE = 16384;
    private AtomicBoolean mQuit = new AtomicBoolean(false);
    /**
     * Reused for every encoded frame and returned by getAllocateBuffer; buildVideoMsg replaces it
     * with a larger array when a frame does not fit.
     */
    private byte[] mByteBuffer = new byte[BUFFER_SIZE];
    private byte[] mIFrameByteBuffer;
    private VideoThread mThread;
    /**
     * Presentation time of the first output buffer after prepareCodec or startEncoder reset it to
     * 0; sent timestamps are milliseconds relative to it.
     */
    private long mLastTime = 0;
    private static final String H264_MIME_TYPE = "video/avc";
    private static final String HEVC_MIME_TYPE = "video/hevc";
    /**
     * Frame rate given to the VP8 and HEVC formats and to EGLRender, while the H.264 format uses
     * mFrameRate instead.
     */
    private static final int FRAME_RATE = 30;
    /**
     * Bits per second, as MediaFormat.KEY_BIT_RATE expects; setBitRate changes it for the next
     * prepareCodec.
     */
    int mBitRate = 40000;
    int mFrameRate = 60;
    /**
     * Bytes of the current output buffer that provideData has not handed out yet; 0 or less makes
     * provideData return 0.
     */
    private int mPackageRemainSize;

    private FileOutputStream mDumpFd;
    /**
     * Monitor the worker waits on, for up to 5 s, while not in START; setTargetState notifies it
     * so a new target is handled at once.
     */
    private Object mEncoderLock = new Object();
    /**
     * Size of the encoder input and of the virtual display; _startService sets the raw phone size
     * and prepareSize later replaces it with the scaled, rotated size.
     */
    int mWidth;
    int mHeight;
    private ImageReader mImageReader;
    /**
     * Raw YUV420 frame: 8-byte timestamp, then a full-size Y plane, then U and V planes of a
     * quarter size each.
     */
    private ByteBuffer mYuvByteBuffer;
    /**
     * Copy of the RGBA pixels of one image, allocated on the first raw frame from its row stride
     * and dropped by stopEncoder so the next run re-reads the stride.
     */
    private IntBuffer mPixelBuffer;

    /**
     * MediaFormat.KEY_I_FRAME_INTERVAL is in seconds, so a key frame is requested every 100 s.
     */
    private int IFRAME_INTERVAL = 100;

    /**
     * Levels compared against GlobalStatus.getImageQuality in calculateEncoderSize.
     */
    private final int IMAGE_QUALITY_LOW = 1;
    private final int IMAGE_QUALITY_MEDIUM = 2;
    private final int IMAGE_QUALITY_HIGH = 3;
    private final int IMAGE_QUALITY_HIGHEST = 4;

    /**
     * Used only when not launched from the app; prepareCodec and prepareRawCodec release and
     * rebuild it on each preparation.
     */
    VirtualDisplayFactory mVDS;
    /**
     * Used only when launched from the app; once created, the display is resized and given a new
     * surface instead of being created again.
     */
    private VirtualDisplay mVirtualDisplay;
    private MediaProjection mMediaProjection;
    private BackgroundConnectService mBackGroundService;
    /**
     * Exists only while mIsFpsControl is true; stopEncoder releases it before the encoder.
     */
    private EGLRender mEglRender;
    /**
     * Either the encoder input surface or the ImageReader surface; getEncoderSurface hands it, or
     * the EGL decode surface, to the virtual display.
     */
    private Surface mSurface;

    /**
     * Filled by waitUdpConnect and used by sendUdp; _release closes the socket.
     */
    protected DatagramSocket mUdpSocket;
    protected int mRemoteUdpPort;
    protected InetAddress mRemoteUdpAddr;

    /**
     * Set by _release on the calling thread and read by the worker loop, which ends and steps down
     * to RELEASE once it sees true.
     */
    private boolean mStop = false;
    /**
     * Changed only by handleState on the worker thread; mState moves one level per call toward
     * mTargetState.
     */
    private int mState = VIDEO_STATE_IDLE;
    private int mTargetState = VIDEO_STATE_IDLE;
    /**
     * The order of these values matters: handleState compares states with greater-than and moves
     * by adding or subtracting 1.
     */
    public static final int VIDEO_STATE_RELEASE = 0;
    public static final int VIDEO_STATE_IDLE = 1;
    public static final int VIDEO_STATE_STOP = 2;
    public static final int VIDEO_STATE_CONFIGURED = 3;
    public static final int VIDEO_STATE_START = 4;

    /**
     * Holds up to 10 pending targets; setTargetState blocks on put when it is full until the
     * worker takes one.
     */
    BlockingQueue<Integer> mTargetStateQueue = new ArrayBlockingQueue<>(10);

    int mPcDecoder = PC_DECODER_CPU;

    public VideoService() {
        mMediaProjection = null;
        mVirtualDisplay = null;
        mBackGroundService = null;
        mSupportEncodeList = new LinkedList<>();
    }

    /**
     * Must be set before app-mode preparation, since setUpMediaProjection dereferences it and
     * checkRotation skips its check without it.
     */
    public void setBackGroundConnectService(BackgroundConnectService service) {
        mBackGroundService = service;
    }

    /**
     * Called at the end of the worker's run, whatever ended the loop.
     */
    private void requestStopService() {
        if (mBackGroundService != null) {
            mBackGroundService.stopService();
        }
    }

    /**
     * Each check asks only for a hardware encoder on Android Q and later; before Q any encoder for
     * the MIME type counts.
     */
    public boolean isEncodeSupportVP8() {
        return selectCodec(VP8_MIME, true, true) != null;
    }

    public boolean isEncodeSupportHEVC() {
        return selectCodec(HEVC_MIME_TYPE, true, true) != null;
    }

    public  boolean isEncodeSupportH264() {
        return selectCodec(H264_MIME_TYPE, true, true) != null;
    }

    /**
     * Euclid's algorithm. For 1920 and 1080 the remainders are 840, 240 and 120, and 240 % 120 is
     * 0, so it returns 120. An n of 0 throws ArithmeticException.
     */
    public static int commonDivisor(int m, int n) {
        while (true) {
            int remainder = m % n;
            if (remainder == 0) {
                return n;
            }
            m = n;
            n = remainder;
        }
    }

    /**
     * The product is formed before the division, so 1920 and 1080 give 2073600 / 120 = 17280, but
     * products above Integer.MAX_VALUE overflow first.
     */
    public static int commonMultiple(int m, int n) {
        return n * m / commonDivisor(m, n);
    }


    /**
     * Three encode ids count as raw, but prepareRawCodec builds a pipeline only for YUV420 and
     * only logs the other two.
     */
    public boolean isRawFormat() {
        if (mEncodeId == PHONE_ENCODE_RAW_YUV420) {
            return true;
        } else if (mEncodeId == PHONE_ENCODE_RAW_RGB565) {
            return true;
        } else if (mEncodeId == PHONE_ENCODE_RAW_RGB888) {
            return true;
        }
        return false;
    }
    public int getWidth() {
        return mWidth;
    }
    public int getHeight() {
        return mHeight;
    }

    public int getBitRate() {
        return mBitRate;
    }

    public int getFrameRate() {
        return mFrameRate;
    }

    public void setBitRate(int bitrate) {
        mBitRate = bitrate;
    }

    public void setFPS(int fps) {
        mFrameRate = fps;
    }

    /**
     * Reads the phone size and image quality from GlobalStatus and leaves an encoder size in
     * mWidth and mHeight, rounded to the nearest multiple of 8 by adding 4 and clearing the low 3
     * bits. For a 1080x2400 screen: HIGHEST keeps 1080x2400. Otherwise the 2400 side is capped at
     * 1920 and the width becomes 1080 / 1.25 = 864, so HIGH gives 864x1920, MEDIUM gives 576x1280
     * and LOW gives 432x960. Other quality values keep the capped size and only round it. Square
     * screens skip the cap.
     */
    public void calculateEncoderSize(){
        int imageQuality = GlobalStatus.getInstance().getImageQuality();
        mWidth = GlobalStatus.getInstance().getPhoneWidth();
        mHeight = GlobalStatus.getInstance().getPhoneHeight();

        LoggerUtil.d(TAG, "image_quality: " + imageQuality);
        int _targetHeight = mPcMonitorHeight;
        int _oldWidth = mWidth;
        int _oldHeight = mHeight;
        if (imageQuality == IMAGE_QUALITY_HIGHEST) {
            // Addition binds tighter than the shifts, so this is ((w + 4) >> 3) << 3; 1083 becomes
            // 1087 >> 3 = 135, then 1080.
            mWidth = mWidth + 4 >> BLOCK_SIZE_SHIFT << BLOCK_SIZE_SHIFT;
            mHeight= mHeight + 4 >> BLOCK_SIZE_SHIFT << BLOCK_SIZE_SHIFT;
            return;
        }

        // Only the longer side is compared against its limit; a square screen matches neither
        // branch and is never capped.
        if (mWidth > mHeight) {
            if (mWidth > MAX_WIDTH_SIZE) {
                mHeight = (int) (mHeight / (mWidth * 1.0 / MAX_WIDTH_SIZE));
                mWidth = MAX_WIDTH_SIZE;
            }
        }
        else if (mHeight > mWidth) {
            if (mHeight > MAX_HEIGHT_SIZE) {
                mWidth = (int) (mWidth / (mHeight * 1.0 / MAX_HEIGHT_SIZE));
                mHeight = MAX_HEIGHT_SIZE;
            }
        }

        // HIGH returns here, so, like HIGHEST, it does not reach the size log at the end.
        if (imageQuality == IMAGE_QUALITY_HIGH) {
            mWidth = mWidth + 4 >> BLOCK_SIZE_SHIFT << BLOCK_SIZE_SHIFT;
            mHeight= mHeight + 4 >> BLOCK_SIZE_SHIFT << BLOCK_SIZE_SHIFT;
            return;
        }
        else {
            if (imageQuality == IMAGE_QUALITY_MEDIUM) {
                // Integer arithmetic: 864 * 2 / 3 is 576 exactly, while odd results are truncated
                // before the rounding below.
                mWidth = mWidth *2/3;
                mHeight = mHeight * 2/3;
            } else if (imageQuality == IMAGE_QUALITY_LOW) {
                mWidth = mWidth / 2;
                mHeight = mHeight / 2;
            }
            // round to the nearest multiple of 8
            mWidth = (mWidth + 4) >> BLOCK_SIZE_SHIFT << BLOCK_SIZE_SHIFT;
            mHeight= (mHeight + 4) >> BLOCK_SIZE_SHIFT << BLOCK_SIZE_SHIFT;
        }
        LoggerUtil.d(TAG, String.format("calculateEncoderSize targetHeight %d, [%d x %d] > [%d x %d]",
                _targetHeight, _oldWidth, _oldHeight, mWidth, mHeight));
    }
    /**
     * Encoder sizes are multiples of 1 << 3 = 8.
     */
    public static final int BLOCK_SIZE_SHIFT = 3;

    /**
     * Gets the projection from the background service on first use and points a virtual display at
     * surface. If a display already exists it is resized to mWidth x mHeight at density 1 and
     * switched to the new surface, so repeated preparations reuse one display. Without a
     * projection it logs and returns with no display.
     */
    public void setUpMediaProjection(Surface surface) {
        LoggerUtil.d(TAG, "setUpMediaProjection +++");
        mResultData = ((BlackeyApplication) mBackGroundService.getApplication()).getProjectIntent();
        mResultCode = ((BlackeyApplication) mBackGroundService.getApplication()).getResultCode();
        if (mMediaProjection == null)
            mMediaProjection = mBackGroundService.getMediaProjection();
        if (mMediaProjection == null) {
            LoggerUtil.e(TAG, "mMediaProjection is NULL");
            return;
        }
        if (mVirtualDisplay != null) {
            mVirtualDisplay.resize(mWidth, mHeight, 1);
            mVirtualDisplay.setSurface(surface);
            return;
        }
        // From Android 14 a projection must have a callback before it creates a display.
        mMediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
        // AUTO_MIRROR makes the display show the default display's content, scaled into mWidth x
        // mHeight at density 1.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("blackey",
                mWidth, mHeight, 1, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
        LoggerUtil.d(TAG, "setUpMediaProjection ---");
    }

    /**
     * Returns the first codec matching the MIME type, encoder flag and (on Q and later)
     * hardware acceleration, or null if no match was found.
     */
    private static String selectCodec(String mimeType, boolean encoder, boolean hardware) {
        // Scans the list in its own order and returns the first codec that matches, so the name
        // depends on the device's codec ordering.
        int numCodecs = MediaCodecList.getCodecCount();
        LoggerUtil.i(TAG, "We got " + numCodecs + " Codecs");
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (codecInfo.isEncoder() != encoder) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                // isHardwareAccelerated exists only from Android Q, so before Q the hardware
                // argument is ignored and any codec with the MIME type matches.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    LoggerUtil.i(TAG, "[" + i + "]codec: " + codecInfo.getName() + ", HW support: " + codecInfo.isHardwareAccelerated());
                    if (types[j].equalsIgnoreCase(mimeType) && codecInfo.isHardwareAccelerated() == hardware) {
                        LoggerUtil.i(TAG, "\t[" + j + "]useHW: " + hardware + ", mime: " + mimeType + ", We got " + codecInfo.getName() );
                        return codecInfo.getName();
                    }
                }
                else
                {
                    LoggerUtil.i(TAG, "[" + i + "]codec: " + codecInfo.getName());
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        LoggerUtil.i(TAG, "\t[" + j + "]useHW: " + hardware + ", mime: " + mimeType + ", We got " + codecInfo.getName() );
                        return codecInfo.getName();
                    }
                }

            }
        }
        return null;
    }

    /**
     * Returns the first of COLOR_FormatSurface or COLOR_FormatYUV420Flexible that the named codec
     * lists for the MIME type, or -1 if it lists neither, the name is not found, or the capability
     * query throws, since exceptions are swallowed.
     */
    private int getSurfaceEncodeColorFormat(String mimeType, String name) {
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] infos = mediaCodecList.getCodecInfos();
        LoggerUtil.i(TAG, "We got " + infos.length + " Codecs");
        for (int i = 0; i < infos.length; i++) {
            if (!infos[i].getName().contentEquals(name))
                continue;
            try {
                MediaCodecInfo.CodecCapabilities cap = infos[i].getCapabilitiesForType(mimeType);
                for (int f : cap.colorFormats) {
                    LoggerUtil.i(TAG, mimeType + " support color_format: " + f);

                    if (f == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                            || f == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {
                        return f;
                    }
                }
            } catch (Exception e) {
            }
        }
        return -1;
    }

    /**
     * Only logs the height range the named codec supports for width; the height it returns is
     * always the one passed in.
     */
    private int getSurfaceEncodeProperHeight(String mimeType, String name, int width, int height) {
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] infos = mediaCodecList.getCodecInfos();
        LoggerUtil.i(TAG, "We got " + infos.length + " Codecs");
        for (int i = 0; i < infos.length; i++) {
            if (!infos[i].getName().contentEquals(name))
                continue;
            try {
                MediaCodecInfo.CodecCapabilities cap = infos[i].getCapabilitiesForType(mimeType);
                MediaCodecInfo.VideoCapabilities videoCap = cap.getVideoCapabilities();
                Range<Integer> supportedHeightRange = videoCap.getSupportedHeightsFor(width);
                LoggerUtil.d(TAG, "For width:" + width + ", Supported Height: " +
                        supportedHeightRange.getLower() + " - " + supportedHeightRange.getUpper());

            } catch (Exception e) {
            }
        }
        return height;
    }

    /**
     * Produces the final encoder size: calculateEncoderSize scales the phone size, then width and
     * height swap when the PC rotation is 90 or 270, so 864x1920 with ROTATION_90 becomes
     * 1920x864. If checkRotation finds the phone and PC rotations differ, it returns -1 after a
     * rotation command is queued, leaving the size scaled but not swapped.
     */
    public int prepareSize() {
        mWidth = GlobalStatus.getInstance().getPhoneWidth();
        mHeight = GlobalStatus.getInstance().getPhoneHeight();
        LoggerUtil.d(TAG, "prepare mWidth x mHeight = " + mWidth + " x " + mHeight);
        calculateEncoderSize();
        if (checkRotation() < 0)
            return -1;
        int pcRotation = GlobalStatus.getInstance().getPcVideoRotation();
        if (pcRotation == Surface.ROTATION_90 || pcRotation == Surface.ROTATION_270) {
            int tmp = mHeight;
            mHeight = mWidth;
            mWidth = tmp;
        }
        return 0;
    }

    /**
     * Must run after configure and before start, the only window in which
     * MediaCodec.createInputSurface may be called. With FPS control the display draws into
     * EGLRender's decode surface, and EGLRender renders onto the encoder surface at FRAME_RATE.
     */
    private void prepareEncoderSurface(){
        if (ServiceManager.getInstance().IS_FROM_APP) {

            if (mUsingFPS) {
                mIsFpsControl = true;
            } else {
                mIsFpsControl = false;
            }
        } else {
            mIsFpsControl = false;
        }

        mSurface = mEncoder.createInputSurface();

        LoggerUtil.d(TAG, "created input surface: " + mSurface);
       if (mIsFpsControl) {
            mEglRender = new EGLRender(mSurface, mWidth, mHeight, FRAME_RATE);
        }

    }

    /**
     * Builds the raw YUV420 pipeline without a MediaCodec: an RGBA_8888 ImageReader holding at
     * most 2 images becomes mSurface and the virtual display draws into it. The frame buffer holds
     * w*h Y bytes, w*h/2 bytes for U and V, and the 8-byte timestamp; 432x960 gives 414720 +
     * 207360 + 8 = 622088 bytes.
     */
    private void prepareRawCodec() {
        LoggerUtil.d(TAG, "created video raw format: " + mEncodeId);
        LoggerUtil.d(TAG, String.format("Encoder param: w: %d, h: %d, fr: %d, br: %d", mWidth, mHeight, mFrameRate, mBitRate));

        if (mEncodeId == PHONE_ENCODE_TYPE.PHONE_ENCODE_RAW_YUV420) {
            if (mImageReader != null)
                mImageReader.close();
            mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);

            int totalPixel = ((mWidth * mHeight) + (mWidth * mHeight) / 2 + 8); // 8 for header

            mYuvByteBuffer = ByteBuffer.allocate(totalPixel);
            LoggerUtil.d(TAG, "allocateDirect: " + totalPixel+ " got " + mYuvByteBuffer.array().length);

            mSurface = mImageReader.getSurface();
            if (ServiceManager.getInstance().IS_FROM_APP) {
                if (mBackGroundService == null) {
                    LoggerUtil.e(TAG, "BackGroundService is still null");
                } else {
                    setUpMediaProjection(getEncoderSurface());
                }
            } else {
                if (mVDS != null) {
                    mVDS.release();
                    mVDS = null;
                }
                int pcRotation = GlobalStatus.getInstance().getPcVideoRotation();
                mVDS = new VirtualDisplayFactory();
                mVDS.createVirtualDisplay("blackey", mWidth, mHeight, getEncoderSurface(), pcRotation);
            }
        } else {
            LoggerUtil.d(TAG, "The encodeId is not support: " + mEncodeId);
        }
    }

    /**
     * Converts the newest RGBA image into one YUV420 frame in mYuvByteBuffer and sends it as an
     * 8-byte header followed by the whole buffer. acquireLatestImage discards older queued images,
     * and a null image returns without sending anything.
     */
    private void sendRawImage() {
        if (mImageReader == null)
            return;
        Image image = mImageReader.acquireLatestImage();
        if (image == null) {
            return;
        } else {
            try {
                Image.Plane[] planes = image.getPlanes();
                if (planes.length <= 0) {
                    LoggerUtil.d(TAG, "the plaes size is 0");
                    return ;
                }

                ByteBuffer buffer = planes[0].getBuffer();

                if (mPixelBuffer == null) {
                    //pixel stride may different from width
                    int _width = planes[0].getRowStride()/4;
                    mPixelBuffer = IntBuffer.allocate(mHeight * _width);
                    LoggerUtil.d(TAG, "Allocate mPixelBuffer: " + mHeight * _width);
                }

                IntBuffer intBuffer = buffer.asIntBuffer();

                // Fills the whole array, so the image buffer must hold at least mHeight * stride
                // ints.
                intBuffer.get(mPixelBuffer.array());
                int[] pixelArray = mPixelBuffer.array();
                byte[] yuvArray = mYuvByteBuffer.array();

                int image_size = (mWidth) * (mHeight);
                int offset = 0;

                // Image timestamps are in nanoseconds; dividing by 1000000 sends milliseconds in
                // the first 8 bytes.
                ConnectUtil.fillInEightBytes(yuvArray, image.getTimestamp()/1000000, offset);
                offset += 8;

                int index = 0, pixel;
                int _width =  planes[0].getRowStride()/4;
                byte yData;
                int line = 0, column=0;
                int imageSize2 = image_size/ 4;
                for (int j = 0; j < image_size; j++) {
                    index = line * _width + column;
                    pixel = pixelArray[index];

                    // Red is taken from bits 0-7, green from 8-15 and blue from 16-23 of each int
                    // as it is read from the buffer.
                    int R =  (pixel >> 0 ) & 0xff;
                    int G =  (pixel >> 8 ) & 0xff;
                    int B =  (pixel >> 16) & 0xff;

                    // BT.601 studio-range luma: white (255, 255, 255) gives 0.859 * 255 + 16 = 235
                    // and black gives 16.
                    yData = (byte)(0.257 * R + 0.504 * G + 0.098 * B + 16);
                    yuvArray[offset + j] = yData;

                    column = column + 1;
                    if (column >= mWidth) {
                        column = 0;
                        line = line + 1;
                    }

                }

                offset += image_size;
                //reset line and column
                line =0;
                column = 0;
                int u=0, v=0;
                // Chroma is sampled from the top-left pixel of each 2x2 block, with column
                // stepping by 2 and line by 2, without averaging, giving (w/2)*(h/2) = w*h/4
                // samples per plane.
                for (int j = 0; j < imageSize2; j++) {
                    index = line * _width + column;
                    pixel = pixelArray[index];
                    int R =  (pixel >> 0 ) & 0xff;
                    int G =  (pixel >> 8 ) & 0xff;
                    int B =  (pixel >> 16) & 0xff;

                    // For black, or any grey, the weighted terms cancel and u and v are both 128.
                    v = (int) (0.439 * R - 0.368 * G - 0.071 * B + 128);
                    u = (int) (-0.148 * R - 0.291 * G + 0.439 * B + 128);

                    //fill in U plane, then V plane
                    yuvArray[offset+j] = (byte) (u & 0xff);
                    yuvArray[offset + imageSize2 +j] = (byte) (v & 0xff);

                    column = column + 2;
                    if (column >= mWidth) {
                        column = 0;
                        line = line + 2;
                    }

                }

                // The length covers the whole buffer, timestamp included, and both header fields
                // carry the same value; header and frame go out in two separate sends.
                int totalLength = yuvArray.length;

                byte[] header = new byte[VIDEO_MSG_HEADER_SIZE];
                ConnectUtil.fillInFourBytes(header, totalLength, 0);
                ConnectUtil.fillInFourBytes(header, totalLength, 4);
                directSend(header);
                directSend(yuvArray);

            } catch (IOException e) {
                e.printStackTrace();
            }finally {

                // Runs on every path out of the try, including the early return for an image
                // without planes, so the ImageReader's two-image limit is never held up by this
                // method.
                if (image != null) {
                    image.close();
                    image = null;
                }
            }
        }
    }
    /**
     * Chooses the pipeline from mEncodeId: raw formats return after prepareRawCodec, without an
     * encoder surface or dump file. Every other format configures an encoder from mWidth, mHeight
     * and mBitRate, builds its input surface, and then points the virtual display at that surface.
     * Missing codecs or color formats throw IllegalArgumentException.
     */
    private void prepareCodec() {
        mLastTime = 0;
        LoggerUtil.d(TAG, "Preparing codec...");
        if (isRawFormat()) {
            prepareRawCodec();
            return;
        } else if (mEncodeId == PHONE_ENCODE_VP8) {

            LoggerUtil.d(TAG, "prepareCodec: Use PHONE_ENCODE_VP8");

            String codecName = selectCodec(VP8_MIME, true, true);
            if (codecName == null) {
                throw new IllegalArgumentException("Cannot find codec for " + VP8_MIME);
            }

            MediaFormat format = MediaFormat.createVideoFormat(VP8_MIME, mWidth, mHeight);
            int colorFormat = getSurfaceEncodeColorFormat(VP8_MIME, codecName);
            if (colorFormat < 0 )
                throw new IllegalArgumentException("Cannot find colorFormat for " + VP8_MIME);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            try {
                // The codec is created by MIME type, so it need not be the codec that selectCodec
                // and the color-format check examined.
                mEncoder = MediaCodec.createEncoderByType(VP8_MIME);
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot create codec for " + VP8_MIME, e);
            }

            LoggerUtil.d(TAG, "create vp8 encoder: " + mEncoder.getName());

            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        }
        else if (mEncodeId == PHONE_ENCODE_H265) {

            LoggerUtil.d(TAG, "prepareCodec: Use PHONE_ENCODE_H265");

            String codecName = selectCodec(HEVC_MIME_TYPE, true, true);

            if (codecName == null) {
                throw new IllegalArgumentException("Cannot find codec for " + HEVC_MIME_TYPE);
            }

            MediaFormat format = MediaFormat.createVideoFormat(HEVC_MIME_TYPE, mWidth, mHeight);
            int colorFormat = getSurfaceEncodeColorFormat(HEVC_MIME_TYPE, codecName);
            if (colorFormat < 0 )
                throw new IllegalArgumentException("Cannot find colorFormat for " + HEVC_MIME_TYPE);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE );
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            try {
                mEncoder = MediaCodec.createEncoderByType(HEVC_MIME_TYPE);
            } catch (IOException e) {
                e.printStackTrace();
            }

            LoggerUtil.d(TAG, "create hevc encoder: " + mEncoder.getName());

            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        }
        else {
            LoggerUtil.d(TAG, "useH264");

            MediaFormat format = MediaFormat.createVideoFormat(H264_MIME_TYPE, mWidth, mHeight);

            String codecName = selectCodec(H264_MIME_TYPE, true, true);
            if (codecName == null) {
                throw new IllegalArgumentException("Cannot find codec for " + H264_MIME_TYPE);
            }

            int colorFormat = getSurfaceEncodeColorFormat(H264_MIME_TYPE, codecName);
            if (colorFormat < 0 )
                throw new IllegalArgumentException("Cannot find colorFormat for " + H264_MIME_TYPE);

            // The encoder takes its input from a surface, whichever format the codec lists first.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
            // H.264 uses the settable mFrameRate, unlike the VP8 and HEVC branches, which use
            // FRAME_RATE.
            format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

            // Vendor extension key for a low-latency mode, set alongside the standard KEY_LATENCY
            // of 0, no B-frames (so no frame reordering) and KEY_PRIORITY 0 for realtime
            // operation.
            format.setInteger("vendor.rtc-ext-enc-low-latency.enable", 1);
            format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
            format.setInteger(MediaFormat.KEY_LATENCY, 0);
            format.setInteger(MediaFormat.KEY_PRIORITY, 0);
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);

            LoggerUtil.d(TAG, "created video format: " + format.toString());

            LoggerUtil.d(TAG, String.format("Encoder param: w: %d, h: %d, fr: %d, br: %d", mWidth, mHeight, mFrameRate, mBitRate));

            try {
                // Created by the exact name selectCodec returned, so the configured codec is the
                // one whose color formats were checked.
                mEncoder = MediaCodec.createByCodecName(codecName);

                mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot create codec " + codecName, e);
            } catch (MediaCodec.CodecException e) {
                LoggerUtil.w(TAG, "useHW for H264 fail");
                throw e;
            }
        }

        // The surface must exist before the display is set up below, since getEncoderSurface
        // throws while mSurface is null.
        prepareEncoderSurface();

        if (DUMP) {
            String fileName = "/sdcard/dumpVideoPC_"+
                    (new SimpleDateFormat("yyyy-MM-dd_HHmmss")) .format(Calendar.getInstance().getTime())
                    +".raw";

            LoggerUtil.i(TAG, "DUMP: " + fileName);
            try {
                mDumpFd = new FileOutputStream(fileName);
            } catch (FileNotFoundException e) {
                LoggerUtil.e(TAG, "Cannot create file at " + fileName);
                e.printStackTrace();
            }
        }

        // App launches mirror through MediaProjection, while other launches rebuild the
        // VirtualDisplayFactory display with the current PC rotation.
        if (ServiceManager.getInstance().IS_FROM_APP) {
            if (mBackGroundService == null) {
                LoggerUtil.e(TAG, "BackGroundService is still null");
            } else {
                setUpMediaProjection(getEncoderSurface());
            }
        } else {

            if (mVDS != null) {
                mVDS.release();
                mVDS = null;
            }
            int pcRotation = GlobalStatus.getInstance().getPcVideoRotation();
            mVDS = new VirtualDisplayFactory();
            mVDS.createVirtualDisplay("blackey", mWidth, mHeight, getEncoderSurface(), pcRotation);
        }
    }

    /**
     * Sets the raw phone size and starts the worker, which first blocks until the TCP connection
     * is ready and then waits for queued targets; no codec is prepared here.
     */
    @Override
   public  void _startService() {
        mWidth = GlobalStatus.getInstance().getPhoneWidth();
        mHeight = GlobalStatus.getInstance().getPhoneHeight();
        LoggerUtil.d(TAG, "Configure width/height to " + mWidth + " x " + mHeight);

        mThread = new VideoThread();
        mThread.start();
    }

    /**
     * Sets mStop first so the worker loop ends, queues a RELEASE target, and interrupts any wait.
     * It then releases the displays and the projection, waits at most 1 s for the worker, and
     * closes the ImageReader. setTargetState blocks here if 10 targets are already pending.
     */
    @Override
    protected void _release() {
        LoggerUtil.i(TAG, "_release +++");
        mStop = true;
        if (mUdpSocket != null) {
            mUdpSocket.close();
            mUdpSocket = null;
        }
        setTargetState(VIDEO_STATE_RELEASE);

        mThread.interrupt();
        if (mVDS != null) {
            mVDS.release();
            mVDS =null;
        }
        if (mVirtualDisplay != null) {
            LoggerUtil.d(TAG, "release virtual display");
            mVirtualDisplay.release();
            mVirtualDisplay = null;
            // The projection is stopped only along with a display it created; a projection without
            // a display stays set.
            mMediaProjection.stop();
            mMediaProjection = null;
        }

        // Make sure they don't block the entire process
        try {
            mThread.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Closed once the worker is done with its frame, or blocked sending it.
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        LoggerUtil.i(TAG, "_release ---");
    }
    /**
     * True only after _startService has created the worker and while its run method has not
     * returned.
     */
    @Override
    public boolean isAlive() {
        return mThread != null && mThread.isAlive();
    }

    /**
     * Only logs; encoding stops through targets passed to setTargetState or through _release.
     */
    @Override
    public void _stopService() {
        LoggerUtil.i(TAG, "_stopService");
    }

    /**
     * Scales pixels per frame by mFrameRate / 30: 1920x1080 at 60 fps gives 2073600 * 60 / 30 =
     * 4147200.
     */
    private int calBitRate(int width, int height) {
        int px = width * height;
        return px * mFrameRate / 30;

    }

    /**
     * Fails fast with a NullPointerException naming the surface when no pipeline has been
     * prepared. With FPS control the display must draw into the EGL decode surface rather than the
     * encoder surface.
     */
    public Surface getEncoderSurface() throws NullPointerException{
        Objects.requireNonNull(mSurface, "Surface is null");
        return  mIsFpsControl?mEglRender.getDecodeSurface():mSurface;
    }

    private void resetOutputFormat(){
        LoggerUtil.i(TAG, "output format changed.\n new format: " + mEncoder.getOutputFormat().toString());
    }
    /**
     * Writes the 16-byte frame header at the start of data and returns its length: offset 0 holds
     * 2 on AOA transports and otherwise size + 8, offset 4 holds size + 8, and offset 8 holds the
     * 8-byte timestamp. A 40000-byte frame gives 40008 in both size fields on non-AOA transports.
     */
    private int buildVideoHeaderMsg(byte[] data, int size, long timestamp) {
        if (isAoaTransport()) {
            final int TOTAL_OFFSET = 0;
            ConnectUtil.fillInFourBytes(data, 2, TOTAL_OFFSET);
        } else {
            final int TOTAL_OFFSET =0;
            ConnectUtil.fillInFourBytes(data, size+ VIDEO_MSG_HEADER_SIZE, TOTAL_OFFSET);
        }
        final int SIZE_OFFSET = 4;
        ConnectUtil.fillInFourBytes(data, size+ VIDEO_MSG_HEADER_SIZE, SIZE_OFFSET);

        final int TIMESTAMP_OFFSET = 8;
        ConnectUtil.fillInEightBytes(data, timestamp, TIMESTAMP_OFFSET);

        return VIDEO_MSG_HEADER_SIZE * 2;
    }
    // build header and payload of an encoded frame into mByteBuffer
    private byte[] buildVideoMsg(ByteBuffer encodedData, long timestamp) {
        // Reads the bytes between position and limit, which encodeToVideoTrack sets to the frame;
        // a null buffer builds a header-only message.
        int size = (encodedData == null) ? 0 : (encodedData.limit() - encodedData.position());
        int totalSize = size + VIDEO_MSG_HEADER_SIZE;
        totalSize += VIDEO_MSG_HEADER_SIZE;
        // Grows to 1 MiB at once, or to the exact size for frames beyond that: a 20016-byte
        // message replaces the 16384-byte buffer with 1048576 bytes.
        if (totalSize > mByteBuffer.length) {
            if (totalSize < 1024*1024)
                mByteBuffer = new byte[1024*1024];
            else
                mByteBuffer = new byte[totalSize];
        }

        if (isAoaTransport()) {
            final int TOTAL_OFFSET = 0;
            ConnectUtil.fillInFourBytes(mByteBuffer, 2, TOTAL_OFFSET);
        } else {
            final int TOTAL_OFFSET = 0;
            // Both size fields hold the payload plus 8, so a 5000-byte frame gives totalSize 5016
            // and fields of 5008.
            ConnectUtil.fillInFourBytes(mByteBuffer, totalSize - VIDEO_MSG_HEADER_SIZE, TOTAL_OFFSET);
        }

        final int SIZE_OFFSET = 4;
        ConnectUtil.fillInFourBytes(mByteBuffer, totalSize - VIDEO_MSG_HEADER_SIZE, SIZE_OFFSET);

        final int TIMESTAMP_OFFSET = 8;
        ConnectUtil.fillInEightBytes(mByteBuffer, timestamp, TIMESTAMP_OFFSET);

        if (encodedData != null) {
            // Payload starts right after the 16-byte header and advances encodedData's position by
            // size.
            encodedData.get(mByteBuffer, VIDEO_MSG_HEADER_SIZE * 2, size);
        }

        if (DUMP) {
            try {
                mDumpFd.write(mByteBuffer, 8, size);
                mDumpFd.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return mByteBuffer;
    }

    /**
     * Restricts the output buffer to the bytes named by mBufferInfo, turns its presentation time
     * into milliseconds since the first frame, and sends header plus payload with one
     * directSendRaw. A zero-size buffer is logged but still sent as a 16-byte header. It returns 0
     * whether or not the buffer was present.
     */
    private int encodeToVideoTrack(int index) throws IOException {

        ByteBuffer[] outBuffers = mEncoder.getOutputBuffers();
        if (mBufferInfo.size == 0) {
            LoggerUtil.d(TAG, "info.size == 0, drop it.");
        }

        if (outBuffers[index] != null) {
            outBuffers[index].position(mBufferInfo.offset);
            outBuffers[index].limit(mBufferInfo.offset + mBufferInfo.size);

            // The first frame becomes time 0; with a base of 1000000 us, a frame at 1033333 us is
            // sent as 33 ms.
            if (mLastTime == 0) {
                mLastTime = mBufferInfo.presentationTimeUs;
                LoggerUtil.d(TAG, "set mLastTime to " + mLastTime);
            }

            // presentation time in us, sent as ms relative to the first frame
            final int videoTime = (int)((mBufferInfo.presentationTimeUs - mLastTime) / 1000);

            directSendRaw(buildVideoMsg(outBuffers[index], videoTime), 0, mBufferInfo.size + VIDEO_MSG_HEADER_SIZE
                + VIDEO_MSG_HEADER_SIZE);
        }
        return 0;

    }

    /**
     * Sends the data in datagrams of at most UDP_MAX_SIZE bytes to the peer recorded by
     * waitUdpConnect.
     */
    private void sendUdp(byte[] data, int size) {
        LoggerUtil.w(TAG, "sendUdp +++ : " + size);

        final int PACKET_SIZE = size>UDP_MAX_SIZE? UDP_MAX_SIZE: size;
        int remain = size - PACKET_SIZE;
        DatagramPacket pack = new DatagramPacket(data, size, mRemoteUdpAddr, mRemoteUdpPort);
        try {
            LoggerUtil.w(TAG, (size- remain)+" / " + size + ", size: " + PACKET_SIZE);
            mUdpSocket.send(pack);
            // Each pass moves the window by the bytes already sent: a 40000-byte frame continues
            // at offset 16340 with 16340 bytes and then at 32680 with 7320.
            while (remain > 0) {
                int packetSize = remain > UDP_MAX_SIZE ? UDP_MAX_SIZE : remain;
                int offset = size - remain;
                pack.setData(data, offset, packetSize);
                LoggerUtil.w(TAG, (offset)+" / " + size + ", size: " + packetSize);
                mUdpSocket.send(pack);
                remain -= packetSize;
            }

        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the time base so the first buffer after start is stamped 0. In raw mode mEncoder is
     * null, so moving to START only logs here.
     */
    private void startEncoder() {
        LoggerUtil.d(TAG, "startEncoder +++");
        mLastTime = 0;
        if (mEncoder != null) {
            mEncoder.start();
        } else {
            LoggerUtil.i(TAG, "startEncoder fail, the codec is NULL" );
        }
        LoggerUtil.d(TAG, "startEncoder ---");
    }
    /**
     * Releases the EGL renderer before the encoder it renders into, then stops and releases the
     * codec. The virtual display is kept, so the next preparation resizes it and gives it a new
     * surface.
     */
    private void stopEncoder() {
        LoggerUtil.d(TAG, "stopEncoder +++");

        if (mIsFpsControl) {
            mEglRender.release();
            mEglRender = null;
        }
        if( mEncoder != null ) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }

        if (mPixelBuffer != null) {
            mPixelBuffer = null;
            mYuvByteBuffer = null;
        }

        LoggerUtil.d(TAG, "stopEncoder ---");
    }

    /**
     * Blocks in the base class until the connection is ready, then enables the input method
     * through the app service.
     */
    void waitTcpConnect() {
        super.waitConnectionReady();
        ServiceManager.getInstance().getAppService().enableInputMethod();
    }

    /**
     * Listens on SocketConst.getPort(2) for one datagram, records its sender as the UDP peer, and
     * replies from a new socket on the same port with 12 bytes: length 4, type 4, then the letters
     * LINK. It retries after any IOException until the thread is interrupted or mStop is set.
     */
    void waitUdpConnect() {
        LoggerUtil.w(TAG, "waitUdpConnect");
        while (!mThread.isInterrupted() && mStop == false) {
            byte[] data = new byte[1024];
            final DatagramPacket pack = new DatagramPacket(data, data.length);

            try {
                LoggerUtil.w(TAG, "waitUdpConnect  mUdpSocket.receive +++");
                mUdpSocket = new DatagramSocket(SocketConst.getPort(2));
                mUdpSocket.receive(pack);
                LoggerUtil.w(TAG, "waitUdpConnect  mUdpSocket.receive ---");
                for (int i =8; i <12; i++) {
                    LoggerUtil.w(TAG, i +": " +(char) data[i]);
                }
                LoggerUtil.w(TAG, "DatagramPacket getSocketAddress: " + pack.getSocketAddress());
                mRemoteUdpAddr = pack.getAddress();
                mRemoteUdpPort = pack.getPort();
                mUdpSocket.close();
                mUdpSocket = null;
                byte[] res = new byte[12];
                ConnectUtil.fillInFourBytes(res, 4, 0); //length
                ConnectUtil.fillInFourBytes(res, 4, 4); //type
                res[8] = 'L';
                res[9] = 'I';
                res[10] = 'N';
                res[11] = 'K';


                DatagramPacket ack = new DatagramPacket(res, res.length, mRemoteUdpAddr, mRemoteUdpPort);
                try {
                    mUdpSocket = new DatagramSocket(SocketConst.getPort(2));
                    mUdpSocket.send(ack);
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {
                e.printStackTrace();
                continue;
            }
            break;
        }
    }

    /**
     * Safe to call from any thread: the target is queued for the worker and the lock is notified
     * so a worker waiting outside START wakes at once. An interrupt while the queue is full is
     * rethrown as RuntimeException.
     */
    public void setTargetState(int videoTargetState) {
        try {
            mTargetStateQueue.put(videoTargetState);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        synchronized (mEncoderLock) {
            mEncoderLock.notify();
        }
    }

    /**
     * Takes one step and returns true only when mState equals mTargetState and no target is
     * queued. A new target is taken only once the previous one has been reached. IDLE to START
     * runs nothing at IDLE, prepareCodec at STOP and startEncoder at CONFIGURED. START to STOP
     * runs stopEncoder at START and nothing at CONFIGURED.
     */
    private boolean handleState() {
        if (mTargetState == mState) {
            if (mTargetStateQueue.isEmpty() == false) {
                try {
                    // The caller loops again at once, so the new target is stepped toward without
                    // waiting.
                    mTargetState = mTargetStateQueue.take();
                    return false;
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            return true; // we are done
        }
        if (mTargetState > mState) {
            switch (mState) {
                case VIDEO_STATE_RELEASE:
                case VIDEO_STATE_IDLE:
                    break;
                case VIDEO_STATE_STOP:
                    //setup mediaCodec, and create surface
                    prepareCodec();
                    break;
                case VIDEO_STATE_CONFIGURED:
                    //mediaCodec start
                    startEncoder();
                    break;
                case VIDEO_STATE_START:
                    //do nothing
                    break;
                default:
                    LoggerUtil.i(TAG, "goes up did not handle state " + mState);
            }
            ++mState; // go up
        } else {
            switch (mState) {
                case VIDEO_STATE_RELEASE:
                case VIDEO_STATE_IDLE:
                case VIDEO_STATE_STOP:
                case VIDEO_STATE_CONFIGURED:
                    break;
                case VIDEO_STATE_START:
                    stopEncoder();
                    break;
                default:
                    LoggerUtil.i(TAG, "goes down did not handle state " + mState);
            }
            --mState; // go down
        }
        return false;
    }

    /**
     * Hands out the same array buildVideoMsg fills; after a frame larger than the buffer, later
     * calls return the newer, larger array.
     */
    @Override
    public byte[] getAllocateBuffer() {
        return mByteBuffer;
    }
    /**
     * Streams the current output frame into allocate_buffer in chunks of at most 16384 bytes. The
     * first chunk is recognised by mPackageRemainSize still equalling the frame size, and carries
     * the 16-byte header plus 16368 payload bytes. A 40,000-byte frame gives 16384, 16384, 7248,
     * then 0. mPackageRemainSize and mActiveIndex must describe the frame before the first call,
     * and each read continues from the buffer's position.
     */
    @Override
    public int provideData(byte[] allocate_buffer) {
        final int MAX_PACKET_SIZE = 16384;
        int headerSize = 0;

        if (mPackageRemainSize <= 0 ) {
            return 0;
        }
        int packetSize = MAX_PACKET_SIZE;
        // Only the first call for a frame sees the remaining count equal to the full size; a frame
        // of 16368 bytes or less fits in this one chunk.
        if (mPackageRemainSize == mBufferInfo.size) {
            // first packet of the frame carries the header
            final int videoTime = (int) ((mBufferInfo.presentationTimeUs - mLastTime) / 1000);
            headerSize = buildVideoHeaderMsg(allocate_buffer, mBufferInfo.size, videoTime);
            packetSize = MAX_PACKET_SIZE - headerSize;
        }
        if (mPackageRemainSize <= packetSize)
            packetSize = mPackageRemainSize;

        ByteBuffer[] outBuffer = mEncoder.getOutputBuffers();
        if (outBuffer[mActiveIndex] != null) {
            // The relative get advances the output buffer's position, so the next call continues
            // where this one stopped.
            outBuffer[mActiveIndex].get(allocate_buffer, headerSize, packetSize);
        }
        mPackageRemainSize = mPackageRemainSize - packetSize;
        return packetSize + headerSize;
    }

    public void setPcDecoder(int pcDecoder) {
        mPcDecoder = pcDecoder;
    }

    /**
     * Returns -1 after queuing a command for the PC to take the phone's rotation when the two
     * differ, and 0 when they match. It also returns 0 when the check cannot be made: no
     * background service, no display, or a RemoteException.
     */
    public int checkRotation() {
        int pcRotation = GlobalStatus.getInstance().getPcVideoRotation();
        if (ServiceManager.getInstance().IS_FROM_APP) {
            if (mBackGroundService != null) {
                Display display = ((WindowManager) mBackGroundService.getApplication()
                        .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    if (rotation != pcRotation) {
                        LoggerUtil.d(TAG, "check rotation... " + rotation + ", PcRotation: " + pcRotation);
                        // ask the PC side to follow the phone rotation
                        CmdService cmdService = ServiceManager.getInstance().getCmdService();
                        if (rotation == Surface.ROTATION_0) {
                            cmdService.pushCmd(CmdService.CMD_SEND_ROTATION_0);
                        } else if (rotation == Surface.ROTATION_90) {
                            cmdService.pushCmd(CmdService.CMD_SEND_ROTATION_90);
                        } else if (rotation == Surface.ROTATION_180) {
                            cmdService.pushCmd(CmdService.CMD_SEND_ROTATION_180);
                        } else if (rotation == Surface.ROTATION_270) {
                            cmdService.pushCmd(CmdService.CMD_SEND_ROTATION_270);
                        }
                        return -1;
                    }
                } else {
                    LoggerUtil.w(TAG, "display is null, skip to send rotation");
                }
            }
        } else {
            try {
                int rotation;
                // After N_MR1 the rotation comes from getDefaultDisplayRotation, and from
                // getRotation on older releases.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                    rotation = Main.sWindowManager.getDefaultDisplayRotation();
                } else {
                    rotation = Main.sWindowManager.getRotation();
                }
                if (rotation != pcRotation) {
                    LoggerUtil.d(TAG, "check rotation... " + rotation + ", PcRotation: " + pcRotation);
                    // ask the PC side to follow the phone rotation
                    CmdService cmdService = ServiceManager.getInstance().getCmdService();
                    if (rotation == Surface.ROTATION_0) {
                        cmdService.pushCmd(CmdService.CMD_SEND_ROTATION_0);
                    } else if (rotation == Surface.ROTATION_90) {
                        cmdService.pushCmd(CmdService.CMD_SEND_ROTATION_90);
                    } else if (rotation == Surface.ROTATION_180) {
                        cmdService.pushCmd(CmdService.CMD_SEND_ROTATION_180);
                    } else if (rotation == Surface.ROTATION_270) {
                        cmdService.pushCmd(CmdService.CMD_SEND_ROTATION_270);
                    }
                    return -1;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Runs the whole pipeline on one thread: wait for the connection, settle the state machine,
     * then send frames while in START, until interrupted, mStop is set, or a fatal exception ends
     * the loop.
     */
    private  class VideoThread extends Thread {
        @Override
        public void run() {
            LoggerUtil.i(TAG, "run +++");
            setName("BK_VDecode");

            // Clears any socket and stop flag left from an earlier run before waiting for the
            // connection.
            mUdpSocket = null;
            mStop = false;

            waitTcpConnect();

            loop:
            while (!isInterrupted() && mStop == false) {
                // Takes all the steps needed to settle on the current target, and on any targets
                // queued behind it, before any frame work.
                while (!handleState()) {
                }
                // Outside START there is nothing to send, so the thread sleeps until
                // setTargetState notifies it or 5 s pass, and then re-checks the targets.
                if( mState != VIDEO_STATE_START) {
                    synchronized (mEncoderLock) {
                        try
                        {
                            mEncoderLock.wait(5000);
                        }
                        catch(InterruptedException e){
                            continue;
                        }
                    }
                    continue;
                }

                // In raw mode each iteration sends at most the newest image; when no image is
                // ready the loop comes straight back.
                if (isRawFormat())
                {
                    sendRawImage();
                    // Only non-app launches check rotation per frame, and the result is ignored;
                    // app launches check it in prepareSize.
                    if (ServiceManager.getInstance().IS_FROM_APP == false)
                        checkRotation();
                    continue;
                }

               try {
                    // Waits up to 100 ms for encoded output; a timeout skips back to the top so
                    // new targets are handled.
                    int index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US*2);
                    switch (index) {
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            LoggerUtil.i(TAG, "dequeue INFO_OUTPUT_FORMAT_CHANGED");
                            // should happen before receiving buffers, and should only happen once
                            resetOutputFormat();
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            continue;
                        default:
                            if (index >= 0) {
                                int encodeResult = encodeToVideoTrack(index);
                                // The payload has already been copied into mByteBuffer and sent,
                                // so the buffer goes back to the codec right away.
                                mEncoder.releaseOutputBuffer(index, false);
                                if (ServiceManager.getInstance().IS_FROM_APP == false)
                                    checkRotation();
                                if (encodeResult < 0 ) {
                                    LoggerUtil.e(TAG, "encodeToVideoTrack fail, break!");
                                    break loop;
                                }
                            }
                            else {
                                LoggerUtil.e(TAG, "index error " + index);
                            }
                            break;

                    }
                } catch (MediaCodec.CodecException e) {
                    e.printStackTrace();
                    //skip to break
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    break;
                } catch (SocketException e) {
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }

            // _release sets mStop before it queues RELEASE, so the loop can end first: step down
            // to RELEASE here, which stops and releases the encoder.
            if (mStop) {
                mTargetState = VIDEO_STATE_RELEASE;
                while (mState != VIDEO_STATE_RELEASE) {
                    handleState();
                }
            }

            LoggerUtil.i(TAG, "run ---");
           // Asks the background service to stop once the worker is finished, whatever ended the
           // loop.
           requestStopService();
        }
    }


    private void setVdsRotation(int w, int h, int rotation) {
    }

    /**
     * Rebuilds the supported list: VP8 and H265 only when a hardware encoder exists, and
     * RAW_YUV420 in every case. H264 is not added here. It then sets up the network transport
     * under this tag.
     */
    @Override
    public void init() {

        mSupportEncodeList.clear();
        if (isEncodeSupportVP8())
            mSupportEncodeList.add(PHONE_ENCODE_VP8);
        if (isEncodeSupportHEVC() )
            mSupportEncodeList.add(PHONE_ENCODE_H265);

        mSupportEncodeList.add(PHONE_ENCODE_RAW_YUV420);
        LoggerUtil.d(TAG, "init Socket");
        super.initNetTransport(TAG);
    }
    /**
     * Queues a STOP target, so the worker stops the encoder if it was started, and releases the
     * projection display at once. It always returns false.
     */
    @Override
    public boolean handleClientDisconnect() {
         LoggerUtil.d(TAG, "handleClientDisconnect()");
        setTargetState(VIDEO_STATE_STOP);
        if (mVirtualDisplay != null) {
            LoggerUtil.d(TAG, "release virtual display");
            mVirtualDisplay.release();
            mVirtualDisplay = null;
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        return false;
    }

    public MediaProjection getMediaProjection() {
        return mMediaProjection;
    }

    @Override
    protected int getServiceType() {
        return 2;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Incoming messages are ignored by this service.
     */
    @Override
    public void handleReceiveMsg(ByteBuffer byteBuffer) {

    }
}
