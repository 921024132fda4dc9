/*
 * Runs the phone side of a command channel with a PC: handleReceiveMsg reads each incoming frame's
 * two-byte type and payload, updates shared state or other services, and answers by queuing an
 * internal command code with pushCmd. A single CmdThread takes codes from msgQueue in order and
 * turns each one into an outgoing frame, a two-byte type followed by a protobuf message or fixed
 * fields, written with send. A heartbeat thread, started when video encoding is requested, queues
 * a heartbeat every three seconds. Fields such as mPercentage, mNotifyMsgHints, mNotifyUserCase
 * and mAuthorized are set before a push and read by the command thread only when it handles that
 * code. Most system actions branch on IS_FROM_APP, using Android APIs in one case and shell
 * commands in the other.
 */
package com.telsara.blackey.service;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.telsara.blackey.Information.GlobalStatus;
import com.telsara.blackey.Information.Version;
import com.telsara.blackey.activity.BlackeyMainActivity;
import com.telsara.blackey.board.background.BackgroundConnectService;
import com.telsara.blackey.connect.ConnectUtil;
import com.telsara.blackey.proto.BKProto;
import com.telsara.blackey.proto.BKProto.AccountAuthorizeChange;
import com.telsara.blackey.proto.BKProto.FeatureConfig;
import com.telsara.blackey.proto.BKProto.PHONE_ENCODE_TYPE;
import com.telsara.blackey.proto.BKProto.PcDeviceInfo;
import com.telsara.blackey.proto.BKProto.PhoneDeviceInfo;
import com.telsara.blackey.proto.BKProto.VersionMatchStatus;
import com.telsara.blackey.proto.BKProto.VideoEncoderInfo;
import com.telsara.blackey.proto.BKProto.VideoRotationChange;
import com.telsara.blackey.receiver.CmdReceiver;
import com.telsara.blackey.service.utils.AppServiceUtils;
import com.telsara.blackey.service.utils.BkFileInfo;
import com.telsara.blackey.service.utils.CmdUtils;
import com.telsara.blackey.service.utils.FileRecvManager;
import com.telsara.blackey.service.utils.FileSendManager;
import com.telsara.blackey.utils.LoggerUtil;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class CmdService extends AbsService {
    private static final String TAG = "BK_CmdService";
    /**
     * Not assigned anywhere in this class, so it keeps Java's default of false; it gates stack
     * traces in the command thread and the per-chunk logs for received files.
     */
    private static boolean DEBUG;

    /**
     * Internal command codes that only travel through msgQueue; each one selects a case in
     * CmdThread.run and is never written to the wire itself. Zero is not used, because the thread
     * skips a taken value of 0.
     */
    public final static int CMD_BASIC = 1;
    public final static int CMD_VERSION_MATCH_STATUS = 2;
    public final static int CMD_VERSION_NOT_MATCH_STATUS = 3;
    public final static int CMD_SEND_PHONE_DEVICE_INFO = 4;
    public final static int CMD_SEND_ENCODER_INFO = 5;
    public final static int CMD_SEND_ROTATION_0 = 6;
    public final static int CMD_SEND_ROTATION_90 = 7;
    public final static int CMD_SEND_ACCOUNT_VERIFIED = 8;
    public final static int CMD_SEND_REQUEST_RESTART = 9;
    public final static int CMD_SEND_FILE_REJECT = 10;
    public final static int CMD_NOTIFY_UPDATE_MSG = 11;
    public final static int CMD_CHECK_PC_STORAGE = 12;
    public final static int CMD_SEND_MULTI_FILE = 13;
    public final static int CMD_HEART_BEAT = 14;
    public final static int CMD_NOTIFY_USER_SUBSCRIBE = 15;
    public static final int CMD_SEND_ROTATION_180 = 16;
    public static final int CMD_SEND_ROTATION_270 = 17;
    public static final int CMD_NOTIFY_RECEIVED_FILE = 18;
    public static final int CMD_SEND_GAMEPAD_FILE = 19;
    public static final int CMD_SEND_WEBSITE_DATA = 20;
    public static final int CMD_AOA_CONNECTED = 101;

    // Magic is used to identify different command
    // Command
    public static final int PC_PROTOCOL_VERSION_CODE = 0x8001;
    /**
     * Each PC_ and BD_ value is matched against the unsigned two-byte type that handleReceiveMsg
     * reads from the start of an incoming frame.
     */
    public static final int PC_PROTOCOL_DEVICE_INFO = 0x8002;
    public static final int PC_PROTOCOL_VIDEO_ENCODER_INFO = 0x8003;
    public static final int PC_PROTOCOL_VIDEO_ENCODER_START = 0x8004;
    public static final int PC_PROTOCOL_VIDEO_ENCODER_STOP = 0x8005;
    public static final int PC_PROTOCOL_ROTATE_DEVICE = 0x8006;
    public static final int PC_PROTOCOL_AUDIO_CAPTURE_START = 0x8007;
    public static final int PC_PROTOCOL_AUDIO_CAPTURE_STOP = 0x8008;

    public static final int PC_PROTOCOL_FEATURE_CONFIG = 0x8100;
    public static final int PC_PROTOCOL_FEATURE_CONFIG_DICT = 0x8101;
    public static final int PC_PROTOCOL_FILE_RECEIVED = 0x8200;
    public static final int PC_PROTOCOL_FILE_SHARE_CLEAR = 0x8201;
    public static final int PC_PROTOCOL_FILE_SHARE_SEND = 0x8202;
    public static final int PC_PROTOCOL_LAUNCH_SUBSCRIBE = 0x8300;
    public static final int PC_PROTOCOL_SEND_FILE_ACK = 0x8500;
    public static final int BD_PROTOCOL_AUTHORIZED = 0x7001;
    public static final int BD_PROTOCOL_PC_RESTART = 0x7002;
    public static final int PC_REQUEST_GAMEPAD_FILE = 0x8110;
    public static final int PC_SEND_GAMEPAD_FILE = 0x8111;
    /**
     * A fixed absolute path that getGamepadFilePath creates and joins with GAMEPAD_CONFIG_FILE.
     * The gamepad request and upload handlers read and write that one file.
     */
    public static final String GAMEPAD_FOLDER_PATH = "/sdcard/Android/data/com.telsara.blackey/files/";
    public static final String GAMEPAD_CONFIG_FILE = "gamepad.config";
    public static final int PC_PROTOCOL_AOA_CONNECTED_ACK = 0x9001;

    /**
     * Keys carried in a FeatureConfig message. handleFeature compares each key for exact equality,
     * and a key that matches none of these is ignored.
     */
    public static final String FEATURE_DIM_DISPLAY = "dim_display";
    public static final String FEATURE_DETECT_NOTIFICATION = "detect_notification";
    public static final String FEATURE_IMAGE_QUALITY = "image_quality";
    public static final String FEATURE_VIDEO_ROTATION = "video_rotation";
    public static final String FEATURE_VIDEO_DECODER = "video_decoder";

    //
    // The message which we used to build up communication to phone
    //
    public static final int PH_PROTOCOL_VERSION_MATCH_STATUS = 0x0001;
    /**
     * Each PH_ value is written by the command thread as the two-byte type at offset 0 of an
     * outgoing frame. Any payload starts at offset 2.
     */
    public static final int PH_PROTOCOL_DEVICE_INFO = 0x0002;
    public static final int PH_PROTOCOL_VIDEO_ENCODER_INFO = 0x0003;
    public static final int PH_PROTOCOL_TOUCH_INFO = 0x0004;
    public static final int PH_PROTOCOL_VIDEO_ROTATE = 0x0006;
    public static final int PH_PROTOCOL_REQUEST_RECONNECT = 0x0007;
    public static final int PH_PROTOCOL_SEND_FILE_REJECT = 0x0200;
    public static final int PH_PROTOCOL_NOTIFY_UPDATE_MSG_HINTS = 0x0300;
    public static final int PH_PROTOCOL_RECV_FILE = 0x0800;
    public static final int PH_PROTOCOL_AUTHORIZE_STATUS = 0x0400;
    public static final int PH_PROTOCOL_SEND_FILE = 0x0500;
    public static final int PHQ_PROTOCOL_FEATURE_CONFIG_DICT = 0x0101;
    public static final int PH_PROTOCOL_FEATURE_CONFIG = 0x0100;
    public static final int PH_PROTOCOL_CHECK_STORAGE = 0x0501;
    public static final int PH_PROTOCOL_HEART_BEAT = 0x0600;
    public static final int PH_PROTOCOL_NOTIFY_USER_SUBSCRIBE = 0x0700;
    public static final int PH_PROTOCOL_SEND_FILE_DONE = 0x0502;
    public static final int PH_PROTOCOL_SEND_GAMEPAD_FILE = 0x0111;
    public static final int PH_PROTOCOL_AOA_CONNECTED = 0x1001;

    /**
     * Progress of the file being received. handleReceiveMsg sets it to a value from 0 to 100, and
     * CMD_NOTIFY_RECEIVED_FILE sends its low byte. Because it is read when the command is taken, a
     * newer chunk can overwrite it before an earlier notification goes out.
     */
    long mPercentage = 0;

    /**
     * Supplied through setBackGroundConnectService and used as the Android Context for settings,
     * intents and broadcasts. Several handlers dereference it without a check, so it must be set
     * before those frames arrive.
     */
    private BackgroundConnectService mBackGroundService;

    /**
     * Monitor the heartbeat thread waits on. _release notifies it so a pending three-second wait
     * ends at once instead of running out.
     */
    private Object mHeartBeatLock = new Object();
    
    private CmdThread mThread;

    private boolean mSaveAutoRotate = false;
    private boolean mUserAutoRotate = false;
    private int mUserRotationDegree = 0;

    /**
     * Set by updateAuthorizeStatus. The command thread reports it as 1 or 0, and a handled version
     * frame re-sends it when it is true.
     */
    boolean mAuthorized = false;

    /**
     * Holds at most ten pending command codes. pushCmd uses offer, so a code pushed while ten are
     * already waiting is dropped without an error.
     */
    BlockingQueue<Integer> msgQueue = new ArrayBlockingQueue<>(10);
    
    FileSendManager mFileSendM = new FileSendManager();
    
    ArrayList<String> mFileList;
    
    /**
     * Queues CMD_HEART_BEAT and then waits up to 3000 ms on mHeartBeatLock, so heartbeats go out
     * about every three seconds. The interrupt check inside the lock catches an interrupt that
     * arrives between loop iterations, and an interrupt during the wait ends the loop through the
     * catch.
     */
    Thread mHeartBeatThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (!mHeartBeatThread.isInterrupted()) {
                synchronized (mHeartBeatLock) {
                    if (mHeartBeatThread.isInterrupted()) {
                        break;
                    }
                    pushCmd(CMD_HEART_BEAT);
                    try {
                        mHeartBeatLock.wait(3 * 1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
    });

    FileRecvManager mFileRecvM = new FileRecvManager();

    /**
     * The only consumer of msgQueue. It blocks on take, builds one or more frames per code and
     * sends them in queue order, so the frames go out in the same order as the pushes. An
     * InterruptedException or IOException ends the loop. In either case a reconnect request is
     * sent last.
     */
    private class CmdThread extends Thread {
        final AbsService mService;

        public CmdThread(AbsService service) {
            mService = service;
        }

        @Override
        public void run() {
            LoggerUtil.d(TAG, "run +++");
            while (!this.isInterrupted()) {
                int cmd = 0;
                try {
                    cmd = msgQueue.take();
                    // Zero is never pushed by this class, so a taken 0 is skipped without sending
                    // anything.
                    if (cmd == 0) {
                        continue;
                    }

                    switch (cmd) {
                        case CMD_AOA_CONNECTED:
                            LoggerUtil.d(TAG, "CMD_AOA_CONNECTED");
                            byte[] buf = new byte[2];
                            // Sends a bare two-byte frame with no payload. handleReceiveMsg
                            // acknowledges it through PC_PROTOCOL_AOA_CONNECTED_ACK.
                            ConnectUtil.fillInTwoBytes(buf, PH_PROTOCOL_AOA_CONNECTED, 0);
                            send(buf);
                            break;
                        case CMD_VERSION_MATCH_STATUS:
                        case CMD_VERSION_NOT_MATCH_STATUS:
                            // Both version outcomes send the same VersionMatchStatus carrying the
                            // phone's four version parts. matchStatus is 1 on a match and 0
                            // otherwise.
                            VersionMatchStatus.Builder builder = VersionMatchStatus.newBuilder();
                            builder.setPhoneMajor(Version.getMajorVersion()).
                                    setPhoneMinor(Version.getMinorVersion()).
                                    setPhonePatch(Version.getPatchVersion()).
                                    setPhoneBuild(Version.getBuildVersion());
                            if (cmd == CMD_VERSION_MATCH_STATUS) {
                                LoggerUtil.d(TAG, "receive CMD_VERSION_MATCH_STATUS");
                                builder.setMatchStatus(1);
                            } else {
                                LoggerUtil.d(TAG, "receive CMD_VERSION_NOT_MATCH_STATUS");
                                builder.setMatchStatus(0);
                                // On a mismatch the background connection is cancelled before the
                                // status frame is sent, so this frame is the last thing done for
                                // that code.
                                mBackGroundService.cancelServiceConnect();
                            }
                            VersionMatchStatus status = builder.build();
                            // Standard frame layout used by every protobuf reply: a buffer of 2
                            // plus the serialized length, the type in bytes 0 and 1, then the
                            // message bytes copied from offset 2. A 7-byte message gives a 9-byte
                            // frame.
                            buf = new byte[2 + status.toByteArray().length];
                            ConnectUtil.fillInTwoBytes(buf, PH_PROTOCOL_VERSION_MATCH_STATUS, 0);
                            System.arraycopy(status.toByteArray(), 0, buf, 2, status.toByteArray().length);
                            send(buf);
                            break;
                        case CMD_SEND_PHONE_DEVICE_INFO:
                            LoggerUtil.d(TAG, "receive CMD_SEND_PHONE_DEVICE_INFO+++");
                            PhoneDeviceInfo.Builder phoneDeviceInfoBuilder = PhoneDeviceInfo.newBuilder();
                            phoneDeviceInfoBuilder.setPhoneOs(BKProto.PHONE_OS.PHONE_OS_ANDROID);
                            phoneDeviceInfoBuilder.setVersion(android.os.Build.VERSION.SDK_INT);
                            phoneDeviceInfoBuilder.setWidth(GlobalStatus.getInstance().getPhoneWidth());
                            phoneDeviceInfoBuilder.setHeight(GlobalStatus.getInstance().getPhoneHeight());
                            VideoService videoService = ServiceManager.getInstance()
                                    .getVideoService();
                            // The default encoding is always H264, while the list added next
                            // carries every encoding the video service reports. The PC can pick
                            // one and send it back with its encoder info.
                            phoneDeviceInfoBuilder.setEncode(PHONE_ENCODE_TYPE.PHONE_ENCODE_H264);
                            phoneDeviceInfoBuilder.addAllEncodeList(videoService.getSupportEncodeList());
                            PhoneDeviceInfo phoneInfo = phoneDeviceInfoBuilder.build();
                            buf = new byte[2 + phoneInfo.toByteArray().length];
                            ConnectUtil.fillInTwoBytes(buf, PH_PROTOCOL_DEVICE_INFO, 0);
                            System.arraycopy(phoneInfo.toByteArray(), 0, buf, 2, phoneInfo.toByteArray().length);
                            send(buf);
                            LoggerUtil.d(TAG, "receive CMD_SEND_PHONE_DEVICE_INFO---");
                            break;
                        case CMD_SEND_ENCODER_INFO:
                            LoggerUtil.d(TAG, "receive CMD_SEND_ENCODER_INFO");
                            videoService = ServiceManager.getInstance().getVideoService();
                            int videoWidth = videoService.getWidth();
                            int videoHeight = videoService.getHeight();
                            int bitrate = videoService.getBitRate();
                            int frameRate = videoService.getFrameRate();
                            PHONE_ENCODE_TYPE encodeId = videoService.getEncodeId();
                            VideoEncoderInfo encoderInfo = VideoEncoderInfo.newBuilder()
                                    .setHeight(videoHeight)
                                    .setWidth(videoWidth)
                                    .setFrameRate(frameRate)
                                    .setBitrate(bitrate)
                                    .setEncode(encodeId)
                                    .build();
                            // First frame: the real encoder dimensions, frame rate, bitrate and
                            // encoding from VideoService, as settled by prepareSize in the
                            // encoder-info handler.
                            buf = new byte[2 + encoderInfo.toByteArray().length];
                            ConnectUtil.fillInTwoBytes(buf, PH_PROTOCOL_VIDEO_ENCODER_INFO, 0);
                            System.arraycopy(encoderInfo.toByteArray(), 0, buf, 2, encoderInfo.toByteArray().length);
                            send(buf);

                            // Second frame: the same message under PH_PROTOCOL_TOUCH_INFO. In app
                            // mode it reuses the video size. Otherwise it takes the TouchService
                            // size, so the PC can scale touch coordinates to a space that may
                            // differ from the video.
                            int touchHeight = videoHeight;
                            int touchWidth = videoWidth;
                            if (!ServiceManager.getInstance().IS_FROM_APP) {
                                TouchService touchService = ServiceManager.getInstance().getTouchService();
                                touchHeight = touchService.getHeight();
                                touchWidth = touchService.getWidth();
                            }
                            encoderInfo = VideoEncoderInfo.newBuilder()
                                    .setHeight(touchHeight)
                                    .setWidth(touchWidth)
                                    .setFrameRate(frameRate)
                                    .setBitrate(bitrate)
                                    .setEncode(encodeId)
                                    .build();
                            buf = new byte[2 + encoderInfo.toByteArray().length];
                            ConnectUtil.fillInTwoBytes(buf, PH_PROTOCOL_TOUCH_INFO, 0);
                            LoggerUtil.d(TAG, "send PH_PROTOCOL_TOUCH_INFO");
                            System.arraycopy(encoderInfo.toByteArray(), 0, buf, 2, encoderInfo.toByteArray().length);
                            send(buf);
                            break;
                        case CMD_SEND_ROTATION_0:
                        case CMD_SEND_ROTATION_90:
                        case CMD_SEND_ROTATION_180:
                        case CMD_SEND_ROTATION_270:

                            // Maps each rotation code to a quarter-turn index: 0, 90, 180 and 270
                            // degrees become 0, 1, 2 and 3. The PC receives that index, not
                            // degrees.
                            int degree = 0;
                            if (cmd == CMD_SEND_ROTATION_0) {
                                degree = 0;
                            } else if (cmd == CMD_SEND_ROTATION_90) {
                                degree = 1;
                            } else if (cmd == CMD_SEND_ROTATION_180) {
                                degree = 2;
                            } else if (cmd == CMD_SEND_ROTATION_270) {
                                degree = 3;
                            } else {
                                degree = 0;
                            }

                            // Outside app mode the touch service gets the same index first, so
                            // touch mapping and the frame the PC receives agree on rotation.
                            if (!ServiceManager.getInstance().IS_FROM_APP) {
                                TouchService touchService = ServiceManager.getInstance()
                                        .getTouchService();
                                touchService.setRotationDegree(degree);
                            }

                            VideoRotationChange rotation =
                                    VideoRotationChange.newBuilder()
                                            .setRotation(degree)
                                            .build();
                            LoggerUtil.d(TAG, "Send Rotation Degree: " + degree);
                            buf = new byte[2 + rotation.toByteArray().length];
                            ConnectUtil.fillInTwoBytes(buf, PH_PROTOCOL_VIDEO_ROTATE, 0);
                            System.arraycopy(rotation.toByteArray(), 0, buf, 2, rotation.toByteArray().length);
                            send(buf);
                            break;
                        case CMD_SEND_ACCOUNT_VERIFIED:
                            // Reads mAuthorized when the code is handled, so the frame carries the
                            // latest value even if several updates were queued.
                            int verify = mAuthorized ? 1 : 0;
                            AccountAuthorizeChange accountAuth =
                                    AccountAuthorizeChange.newBuilder()
                                            .setAuthorize(verify)
                                            .build();
                            LoggerUtil.d(TAG, "Send Authorize Status: " + verify);
                            buf = new byte[2 + accountAuth.toByteArray().length];
                            ConnectUtil.fillInTwoBytes(buf, PH_PROTOCOL_AUTHORIZE_STATUS, 0);
                            System.arraycopy(accountAuth.toByteArray(), 0, buf, 2, accountAuth.toByteArray().length);
                            send(buf);
                            break;
                        case CMD_SEND_REQUEST_RESTART:
                            buf = new byte[2];
                            ConnectUtil.fillInTwoBytes(buf, PH_PROTOCOL_REQUEST_RECONNECT, 0);
                            send(buf);
                            break;
                        case CMD_SEND_FILE_REJECT:
                            buf = new byte[2];
                            ConnectUtil.fillInTwoBytes(buf, PH_PROTOCOL_SEND_FILE_REJECT, 0);
                            send(buf);
                            break;
                        case CMD_NOTIFY_UPDATE_MSG:
                            // Four-byte frame: the type, then mNotifyMsgHints in two bytes as it
                            // stands at send time.
                            buf = new byte[4];
                            ConnectUtil.fillInTwoBytes(buf, PH_PROTOCOL_NOTIFY_UPDATE_MSG_HINTS, 0);
                            ConnectUtil.fillInTwoBytes(buf, mNotifyMsgHints, 2);
                            send(buf);
                            break;
                        case CMD_CHECK_PC_STORAGE:
                            // Sums the on-disk length of every queued path and sends the total in
                            // a six-byte frame (type, then four bytes) before any file data.
                            // startFileTransfer queues this code ahead of CMD_SEND_MULTI_FILE. A
                            // missing path counts as zero because File.length returns 0 for it.
                            List<String> list = mFileSendM.getFileList();
                            LoggerUtil.d(TAG, "CMD_CHECK_PC_STORAGE: fileList.size=" + list.size());
                            Iterator<String> iterator = list.iterator();
                            int totalSize = 0;
                            while (iterator.hasNext()) {
                                String filePath = iterator.next();
                                LoggerUtil.d(TAG, "filePath: " + filePath);
                                File file = new File(filePath);
                                String filename = file.getName();
                                int fileSize = (int) file.length();
                                totalSize += fileSize;
                                LoggerUtil.d(TAG, "filename: " + filename + ", fileSize: " + fileSize);
                            }
                            LoggerUtil.d(TAG, "Total size: " + totalSize);
                            buf = new byte[6];
                            ConnectUtil.fillInTwoBytes(buf, PH_PROTOCOL_CHECK_STORAGE, 0);
                            ConnectUtil.fillInFourBytes(buf, totalSize, 2);
                            send(buf);
                            break;
                        case CMD_SEND_MULTI_FILE:
                            // Sending is delegated to FileSendManager with this service, so its
                            // frames go through the same send path. Later chunks may be driven by
                            // PC_PROTOCOL_SEND_FILE_ACK.
                            mFileSendM.sendFile(mService);
                            break;
                        case CMD_HEART_BEAT:
                            buf = new byte[2];
                            ConnectUtil.fillInTwoBytes(buf, PH_PROTOCOL_HEART_BEAT, 0);
                            send(buf);
                            break;
                        case CMD_NOTIFY_USER_SUBSCRIBE:
                            buf = new byte[4];
                            ConnectUtil.fillInTwoBytes(buf, PH_PROTOCOL_NOTIFY_USER_SUBSCRIBE, 0);
                            ConnectUtil.fillInTwoBytes(buf, mNotifyUserCase, 2);
                            send(buf);
                            break;
                        case CMD_NOTIFY_RECEIVED_FILE:
                            buf = new byte[3];
                            ConnectUtil.fillInTwoBytes(buf, PH_PROTOCOL_RECV_FILE, 0);
                            // Three-byte frame whose last byte is the truncated low byte of
                            // mPercentage, a value from 0 to 100 as set in handleReceiveMsg.
                            buf[2] = (byte) mPercentage;
                            send(buf);
                            break;
                        case CMD_SEND_GAMEPAD_FILE:
                            LoggerUtil.d(TAG, "CMD_SEND_GAMEPAD_FILE");
                            // Resolving the path also creates the gamepad folder if needed. The
                            // whole config file is then sent as one frame: the type followed by
                            // every byte of the file.
                            File file = new File(getGamepadFilePath());
                            int filesize = (int) file.length();
                            buf = new byte[2 + filesize];
                            ConnectUtil.fillInTwoBytes(buf, PH_PROTOCOL_SEND_GAMEPAD_FILE, 0);
                            try (FileInputStream inputStream = new FileInputStream(file)) {
                                inputStream.read(buf, 2, filesize);
                                send(buf);
                            }
                            break;
                        case CMD_SEND_WEBSITE_DATA:
                            // Only entries beginning with "http" are sent, each as its own
                            // PH_PROTOCOL_SEND_FILE frame. Queued local file paths are skipped,
                            // and the whole list is cleared afterward.
                            list = mFileSendM.getFileList();
                            Iterator<String> it = list.iterator();
                            while(it.hasNext()) {
                                String urlStr = it.next();
                                if (!urlStr.startsWith("http")) {
                                    continue;
                                }

                                // As written, the 20-byte header holds: type at 0, zero at 2, the
                                // URL's byte length at 4, the eight-byte value of fileNameLen (0)
                                // at 6, zero at 14 and zero at 18. The URL bytes follow from
                                // offset 20. For example, a 22-byte URL gives a 42-byte frame.
                                int fileNameLen = 0;
                                int fileNameLenOffset = 2;
                                int fileLengthOffset = 4;
                                int fileSizeOffset = 6;
                                int receiveSizeOffset = 14;
                                int seqOffset = 18;
                                // 20(Header) + fileNameLen(filename) + 0(Mime) + dataLen(data)
                                // blank data of Mime and dataLen
                                int packetSize = 20 + urlStr.getBytes().length;
                                byte[] webCmd = new byte[packetSize];

                                ConnectUtil.fillInTwoBytes(webCmd, PH_PROTOCOL_SEND_FILE, 0);
                                //mime
                                ConnectUtil.fillInTwoBytes(webCmd, 0, fileNameLenOffset);
                                // filename
                                ConnectUtil.fillInTwoBytes(webCmd, urlStr.getBytes().length, fileLengthOffset);
                                // total file length
                                ConnectUtil.fillInEightBytes(webCmd, fileNameLen, fileSizeOffset);
                                // receive file length
                                ConnectUtil.fillInFourBytes(webCmd, 0, receiveSizeOffset);
                                ConnectUtil.fillInTwoBytes(webCmd, 0, seqOffset);

                                // The copy starts at 20, the end of the header. The offset
                                // advanced afterward is only logged, and it should equal
                                // packetSize.
                                int offset = 2 + 18;
                                System.arraycopy(urlStr.getBytes(), 0, webCmd, offset,
                                        urlStr.getBytes().length);
                                offset += urlStr.getBytes().length;

                                try {
                                    LoggerUtil.d(TAG, "send website for " + packetSize + " bytes");
                                    LoggerUtil.d(TAG, "offset check: " + offset + " bytes");
                                    send(webCmd);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            mFileSendM.clear();
                            break;
                        default:
                            LoggerUtil.e(TAG, "did not found cmd " + cmd);
                    }
                } catch (InterruptedException e) {
                    if (DEBUG) e.printStackTrace();
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    // After a write failure the pending codes are discarded and the thread stops.
                    // The reconnect frame below is still tried once.
                    msgQueue.clear();
                    break;
                }
            }
            /**
             * send request reconnect so client can try to find server
             */
            byte[] buf = new byte[2];
            ConnectUtil.fillInTwoBytes(buf, PH_PROTOCOL_REQUEST_RECONNECT, 0);
            try {
                send(buf);
            } catch (IOException e) {
                if (DEBUG) e.printStackTrace();
            }
            LoggerUtil.d(TAG, "run ---");
        }
    }

    /**
     * Also passes the service to FileRecvManager, so the receive path uses the same context. Call
     * this before frames that touch mBackGroundService arrive.
     */
    public void setBackGroundConnectService(BackgroundConnectService service) {
        LoggerUtil.d(TAG, "setBackGroundConnectService");
        mBackGroundService = service;
        mFileRecvM.setBackGroundService(mBackGroundService);
    }

    @Override
    public void init() {
        // Sets up the network transport under this service's tag. send and handleReceiveMsg depend
        // on it.
        super.initNetTransport(TAG);
    }

    @Override
    protected void _startService() {
        // A new command thread is created on every start. isAlive reports this thread's state.
        mThread = new CmdThread(this);
        mThread.setName("CmdService");
        mThread.start();
    }

    @Override
    public void _stopService() {

    }

    @Override
    protected int getServiceType() {
        // Returns 0 as this service's type code.
        return 0;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Stops the heartbeat thread first: interrupting it and then notifying under the lock wakes
     * any pending wait. It then interrupts the command thread and waits at most one second for it
     * to finish sending its reconnect frame.
     */
    @Override
    public void _release() {
        LoggerUtil.d(TAG, "_release +++");
        mHeartBeatThread.interrupt();
        synchronized (mHeartBeatLock) {
            mHeartBeatLock.notify();
        }
        mThread.interrupt();
        try {
            mThread.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        LoggerUtil.d(TAG, "_release ---");
    }

    @Override
    public void handleReceiveMsg(ByteBuffer buffer) {
        // The type is read as an unsigned 16-bit value, so codes such as 0x8001 stay positive. The
        // payload is copied from the buffer's current position to its limit, which makes buf start
        // right after the type.
        int cmd = buffer.getShort() & 0xFFFF;
        byte[] buf = Arrays.copyOfRange(buffer.array(), buffer.position(),
                buffer.limit());

        switch (cmd) {
            case BD_PROTOCOL_AUTHORIZED:
                LoggerUtil.d(TAG, "BD_PROTOCOL_AUTHORIZED");
                break;
            case BD_PROTOCOL_PC_RESTART:
                LoggerUtil.d(TAG, "BD_PROTOCOL_PC_RESTART");
                // The null check means a restart frame that arrives before
                // setBackGroundConnectService is only logged.
                if (mBackGroundService != null) {
                    mBackGroundService.sendAsyncActionStop();
                }
                break;
            case PC_PROTOCOL_AOA_CONNECTED_ACK:
                LoggerUtil.d(TAG, "PC_PROTOCOL_AOA_CONNECTED_ACK");
                // Stops the repeated connected message and marks the notification as connected.
                mBackGroundService.cancelAoaRepeatMsg();
                mBackGroundService.updateNotification(true);
                break;
            case PC_PROTOCOL_VERSION_CODE:
                LoggerUtil.d(TAG, "PC_PROTOCOL_VERSION_CODE++");
                try {
                    GlobalStatus status = GlobalStatus.getInstance();
                    BKProto.Version version = BKProto.Version.parseFrom(buf);
                    LoggerUtil.d(TAG, String.format("Receive PC version %d.%d.%d.%d", version.getMajor(),
                            version.getMinor(), version.getPatch(), version.getBuild()));
                    status.setPcProtocolVersion(version.getMajor()*1000+
                            version.getMinor()*100+ version.getPatch()* 10+
                            version.getBuild());
                    boolean ret = Version.checkVersion(
                            version.getMajor(), version.getMinor(),
                            version.getPatch(), version.getBuild());
                    if (!ret) {
                        LoggerUtil.d(TAG, String.format("PC version %d.%d.%d.%d not match Phone version %s",
                                version.getMajor(), version.getMinor(),
                                version.getPatch(), version.getBuild(), "2.6.1.0"));
                        // A mismatch leaves the switch here, so the temp folder is kept and the
                        // authorization status is not re-sent.
                        pushCmd(CMD_VERSION_NOT_MATCH_STATUS);
                        break;
                    }
                    // The match status is queued before the authorization status below, so the PC
                    // receives them in that order. Old temp files from an earlier session are
                    // removed on a match.
                    pushCmd(CMD_VERSION_MATCH_STATUS);

                    removeTmpFolder();
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                LoggerUtil.d(TAG, "PC_PROTOCOL_VERSION_CODE--");

                // Reached after a match or after a parse failure. The authorization frame is
                // queued only when the account is already marked authorized.
                if (mAuthorized) {
                    pushCmd(CMD_SEND_ACCOUNT_VERIFIED);
                }
                break;
            case PC_PROTOCOL_DEVICE_INFO:
                LoggerUtil.d(TAG, "PC_PROTOCOL_DEVICE_INFO++");
                try {
                    GlobalStatus status = GlobalStatus.getInstance();
                    // Stores the PC's OS number and version in GlobalStatus, then asks the command
                    // thread to reply with the phone's device info.
                    PcDeviceInfo pcInfo = PcDeviceInfo.parseFrom(buf);
                    status.setPcOS(pcInfo.getPcOs().getNumber());
                    status.setPcVersion(pcInfo.getVersion());
                    pushCmd(CMD_SEND_PHONE_DEVICE_INFO);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                LoggerUtil.d(TAG, "PC_PROTOCOL_DEVICE_INFO--");
                break;
            case PC_PROTOCOL_VIDEO_ENCODER_INFO:
                LoggerUtil.d(TAG, "PC_PROTOCOL_VIDEO_ENCODER_INFO++");
                try {
                    VideoEncoderInfo pcVideoInfo = VideoEncoderInfo.parseFrom(buf);
                    LoggerUtil.d(TAG, "VideoEncoderInfo Height: " + pcVideoInfo.getHeight());
                    LoggerUtil.d(TAG, "VideoEncoderInfo Width: " + pcVideoInfo.getWidth());
                    LoggerUtil.d(TAG, "VideoEncoderInfo FrameRate: " + pcVideoInfo.getFrameRate());
                    LoggerUtil.d(TAG, "VideoEncoderInfo BitRate: " + pcVideoInfo.getBitrate());
                    if (pcVideoInfo.hasEncode()) {
                        LoggerUtil.d(TAG, "VideoEncoderInfo encode: " + pcVideoInfo.getEncode());
                    }

                    // Copies the PC's monitor size, bitrate, frame rate and, if present, encoding
                    // into VideoService before prepareSize, which works from those values.
                    VideoService videoService = ServiceManager.getInstance().getVideoService();
                    videoService.setPcMonitorHeight(pcVideoInfo.getHeight());
                    videoService.setPcMonitorWidth(pcVideoInfo.getWidth());
                    videoService.setBitRate(pcVideoInfo.getBitrate());
                    videoService.setFPS(pcVideoInfo.getFrameRate());
                    if (pcVideoInfo.hasEncode()) {
                        videoService.setEncodeId(pcVideoInfo.getEncode());
                    }
                    int ret = videoService.prepareSize();
                    // A negative result from prepareSize means no encoder info is sent. The PC is
                    // expected to send new encoder info, which runs this path again.
                    if (ret < 0) {
                        LoggerUtil.w(TAG, "pc side rotation is not correct, wait pc reset codec");
                        break;
                    }
                    pushCmd(CMD_SEND_ENCODER_INFO);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                LoggerUtil.d(TAG, "PC_PROTOCOL_VIDEO_ENCODER_INFO--");
                break;
            case PC_PROTOCOL_VIDEO_ENCODER_START:
                // The heartbeat starts on the first encoder-start request and is not started again
                // while it is running.
                if (!mHeartBeatThread.isAlive()) {
                    mHeartBeatThread.start();
                }

                LoggerUtil.d(TAG, "PC_PROTOCOL_VIDEO_ENCODER_START++");

                VideoService videoService = ServiceManager.getInstance().getVideoService();
                videoService.setTargetState(VideoService.VIDEO_STATE_START);

                LoggerUtil.d(TAG, "PC_PROTOCOL_VIDEO_ENCODER_START--");

                // Outside app mode, authorization is triggered by an am broadcast aimed at
                // CmdReceiver through a shell command.
                if (!ServiceManager.getInstance().IS_FROM_APP) {
                    AppServiceUtils.processCmd("am broadcast"
                            + " -a com.blackey.intent.authorize"
                            + " -n com.telsara.blackey/.receiver.CmdReceiver");
                }

                break;
            case PC_PROTOCOL_VIDEO_ENCODER_STOP:
                LoggerUtil.d(TAG, "PC_PROTOCOL_VIDEO_ENCODER_STOP++");

                videoService = ServiceManager.getInstance().getVideoService();
                videoService.setTargetState(VideoService.VIDEO_STATE_STOP);

                LoggerUtil.d(TAG, "PC_PROTOCOL_VIDEO_ENCODER_STOP--");
                break;
            case PC_PROTOCOL_ROTATE_DEVICE:
                // In app mode without permission to write system settings, a WRITE_SETTINGS
                // request is broadcast to CmdReceiver and the requested rotation is not applied.
                // Otherwise the first payload byte is used as the user_rotation value.
                if (ServiceManager.getInstance().IS_FROM_APP && !Settings.System.canWrite(mBackGroundService)) {
                    ComponentName componentName = new ComponentName(mBackGroundService, CmdReceiver.class);
                    Intent intent = new Intent();
                    intent.setComponent(componentName);
                    intent.setAction(CmdReceiver.INTENT_WRITE_SETTINGS);
                    mBackGroundService.sendBroadcast(intent);
                } else {
                    setRotate(buf[0]);
                }
                break;
            case PC_PROTOCOL_AUDIO_CAPTURE_START:
                AudioService audioService = ServiceManager.getInstance().getAudioService();
                audioService.startCapture();
                break;
            case PC_PROTOCOL_AUDIO_CAPTURE_STOP:
                audioService = ServiceManager.getInstance().getAudioService();
                audioService.stopCapture();
                break;
            case PC_PROTOCOL_FEATURE_CONFIG:
                LoggerUtil.d(TAG, "PC_PROTOCOL_FEATURE_CONFIG++");
                try {
                    // An unparseable payload is logged and no feature changes.
                    FeatureConfig configData = FeatureConfig.parseFrom(buf);
                    LoggerUtil.d(TAG, "FeatureConfig: [" + configData.getKey() + ":" + configData.getValue() + "]");
                    handleFeature(configData.getKey(), configData.getValue());
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                LoggerUtil.d(TAG, "PC_PROTOCOL_FEATURE_CONFIG--");
                break;
            case PC_PROTOCOL_LAUNCH_SUBSCRIBE:

                // Opening the subscribe page is only done in app mode, by broadcasting to
                // CmdReceiver. Outside it the frame is ignored.
                if (ServiceManager.getInstance().IS_FROM_APP) {
                    ComponentName componentName = new ComponentName(mBackGroundService, CmdReceiver.class);
                    Intent intent = new Intent();
                    intent.setComponent(componentName);
                    intent.setAction("com.blackey.intent.launch_subscribe_page");
                    mBackGroundService.sendBroadcast(intent);
                }
                break;
            case PC_PROTOCOL_FILE_RECEIVED:
                long availSize = mFileRecvM.getSdStorageSize();
                // Payload layout: mime length at 0, file name length at 2, eight-byte total size
                // at 4, four-byte chunk size at 12 and two-byte sequence at 16. The mime text
                // starts at 18, and the name and data follow it. A 9-byte mime and a 5-byte name
                // put the name at 27 and the data at 32.
                int mimeLength = ConnectUtil.parsingTwoBytes(buf, 0);
                int fileNameLength = ConnectUtil.parsingTwoBytes(buf, 2);
                long totalFileSize = ConnectUtil.parsingEightBytes(buf, 4);
                int receiveSize = (int) ConnectUtil.parsingFourBytes(buf, 12);
                int seq = ConnectUtil.parsingTwoBytes(buf, 16);
                int mimeOffset = 2 + 16;
                int fileNameOffset = mimeOffset + mimeLength;
                int dataOffset = fileNameOffset + fileNameLength;

                if (DEBUG) LoggerUtil.d(TAG, "Mime length: " + mimeLength);
                if (DEBUG) LoggerUtil.d(TAG, "Filename length: " + fileNameLength);
                if (DEBUG) LoggerUtil.d(TAG, "Total File size: " + totalFileSize);
                if (DEBUG) LoggerUtil.d(TAG, "Receive size: " + receiveSize);
                if (DEBUG) LoggerUtil.d(TAG, "Seq: " + seq);
                // Only the first chunk (seq 0) checks free space. It needs the whole file plus 100
                // MiB (104,857,600 bytes), so a 1 GiB file needs about 1.1 GiB free. A rejected
                // transfer sends CMD_SEND_FILE_REJECT and stores nothing.
                if (seq == 0) {
                    if (availSize < totalFileSize + 100 * 1024 * 1024) {
                        pushCmd(CMD_SEND_FILE_REJECT);
                        LoggerUtil.e(TAG, "Storage is not enough");
                        break;
                    }
                }
                if (!mFileRecvM.createTmpFolder()) {
                    LoggerUtil.e(TAG, "Cannot create tmp folder for blackey to receive files");
                    break;
                }
                long currentSize = 0;
                byte[] data = new byte[mimeLength];
                System.arraycopy(buf, mimeOffset, data, 0, mimeLength);
                String mime = new String(data);

                data = new byte[fileNameLength];
                System.arraycopy(buf, fileNameOffset, data, 0, fileNameLength);
                String fileName = new String(data);
                // All whitespace is removed from the received name, so "my photo.jpg" is stored
                // and looked up as "myphoto.jpg". The same cleaned name is used for the temp path
                // below.
                fileName = fileName.replaceAll("\\s+", "");
                try {
                    // Appends this chunk to the temp file and returns the size received so far. If
                    // the write throws, currentSize stays 0, and the progress below is computed
                    // from that.
                    currentSize = mFileRecvM.receiveFile(mime, fileName, seq, buf,
                            dataOffset, receiveSize, totalFileSize);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Sequence 0xFFFF marks the last chunk. The temp file is shared only if its length
                // on disk equals the announced total. Otherwise it is deleted, so a short file
                // never reaches the share list.
                String filePath = mFileRecvM.getTmpFilePath(fileName);
                // last seq
                if (seq == 0xFFFF) {
                    File transferFile = new File(filePath);
                    long file_size = transferFile.length();
                    if (file_size == totalFileSize) {
                        mFileRecvM.addShareFile(mime, filePath);
                    } else {
                        LoggerUtil.e(TAG, String.format("Receive size is wrong (%d, %d), delete: %s",
                                file_size, totalFileSize, fileName));
                        transferFile.delete();
                    }
                }

                // Progress stays at 98 or below until completion, and only a full size or the last
                // chunk reports 100. For example, 30 MB of 60 MB gives 98*30/60 = 49. With a total
                // of 0 and nothing received, the first branch runs and no division happens.
                if (currentSize == totalFileSize || seq == 0xFFFF) {
                    mPercentage = 100;
                    pushCmd(CMD_NOTIFY_RECEIVED_FILE);
                } else {
                    mPercentage = 98 * currentSize / totalFileSize;
                    LoggerUtil.e(TAG, "mPercentage: " + mPercentage);
                    LoggerUtil.e(TAG, "currentSize: " + currentSize);
                    LoggerUtil.e(TAG, "totalFileSize: " + totalFileSize);
                    pushCmd(CMD_NOTIFY_RECEIVED_FILE);
                }
                break;
            case PC_PROTOCOL_FILE_SHARE_CLEAR:
                LoggerUtil.d(TAG, "PC_PROTOCOL_FILE_SHARE_CLEAR");
                // Deletes the temp folder and the files received into it.
                mFileRecvM.removeTmpFolder();
                break;
            case PC_PROTOCOL_FILE_SHARE_SEND:
                LoggerUtil.d(TAG, "PC_PROTOCOL_FILE_SHARE_SEND");
                // send multi-files
                List<BkFileInfo> sendlist = mFileRecvM.getShareFileList();
                if (sendlist.size() > 1) {
                    if (!ServiceManager.getInstance().IS_FROM_APP) {
                        break;
                    }

                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    Uri picUri = null;
                    Set<String> mimeSet = new LinkedHashSet<>();
                    ArrayList<Uri> picUrisList = new ArrayList<Uri>();
                    for (BkFileInfo fileInfo : sendlist) {
                        File fileSd = new File(fileInfo.getFilePath());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            picUri = FileProvider.getUriForFile(mBackGroundService
                                            .getApplicationContext(),
                                    "com.telsara.blackey.fileprovider",
                                    fileSd);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            picUri = Uri.fromFile(fileSd);
                        }
                        picUrisList.add(picUri);
                        mimeSet.add(fileInfo.getMime());
                    }
                    // one type for all: the shared type, else its shared top-level type, else any
                    String mimeType = mimeSet.iterator().next();
                    for (String str : mimeSet) {
                        String top = mimeType.substring(0, mimeType.indexOf('/') + 1);
                        if (!str.equals(mimeType)) {
                            mimeType = !top.isEmpty() && str.startsWith(top) ? top + "*" : "*/*";
                        }
                    }
                    intent.setType(mimeType);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, picUrisList);

                    // The chooser excludes BlackeyMainActivity, so the phone app does not offer
                    // itself as the target for files it just received.
                    ComponentName[] excludedComponents = new ComponentName[]{
                            new ComponentName(mBackGroundService, BlackeyMainActivity.class)
                    };
                    Intent best = Intent.createChooser(intent, null);
                    best.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    best.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludedComponents);
                    mBackGroundService.startActivity(best);
                } else if (sendlist.size() == 1) {
                    Intent intent = null;
                    String mimeString = sendlist.get(0).getMime();
                    String fileFullPath = sendlist.get(0).getFilePath();
                    File fileSd = new File(fileFullPath);

                    if (ServiceManager.getInstance().IS_FROM_APP) {
                        intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType(mimeString);
                        Uri picUri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            picUri = FileProvider.getUriForFile(mBackGroundService
                                            .getApplicationContext(),
                                    "com.telsara.blackey.fileprovider",
                                    fileSd);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            picUri = Uri.fromFile(fileSd);
                        }
                        intent.putExtra(Intent.EXTRA_STREAM, picUri);
                        ComponentName[] excludedComponents = new ComponentName[]{
                                new ComponentName(mBackGroundService, BlackeyMainActivity.class)
                        };
                        Intent best = Intent.createChooser(intent, null);
                        best.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        best.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludedComponents);
                        mBackGroundService.startActivity(best);
                    } else {
                        // Outside app mode the share is started with am start through the shell.
                        // The mime type and file URI are quoted so spaces or quotes in them stay
                        // single arguments.
                        StringBuffer shellCmd = new StringBuffer();
                        shellCmd.append("am start -a android.intent.action.SEND -t");
                        shellCmd.append(" ");
                        shellCmd.append(shellQuote(mimeString));
                        shellCmd.append(" ");
                        shellCmd.append("--eu android.intent.extra.STREAM ");
                        shellCmd.append(shellQuote("file://" + fileFullPath));
                        shellCmd.append(" android/com.android.internal.app.ResolverActivity");
                        CmdUtils.writeShellCmd(shellCmd.toString());
                    }
                }
                break;
            case PC_PROTOCOL_SEND_FILE_ACK:
                // Ack-driven sending is only used when FileSendManager is not in its old-version
                // mode. Otherwise the ack is ignored.
                if (!mFileSendM.isOldVersion()) {
                    mFileSendM.sendFileWithAck(this);
                }
                break;
            case PC_REQUEST_GAMEPAD_FILE:
                LoggerUtil.d(TAG, "PC_REQUEST_GAMEPAD_FILE");
                // Nothing is sent back if no gamepad file exists yet, so the PC gets no reply in
                // that case.
                File file = new File(getGamepadFilePath());
                if (file.exists()) {
                    LoggerUtil.d(TAG, "file exist");
                    pushCmd(CMD_SEND_GAMEPAD_FILE);
                }
                break;
            case PC_SEND_GAMEPAD_FILE:
                file = new File(getGamepadFilePath());
                // Replaces the gamepad file with the whole payload. Open or write failures are
                // logged, and the old contents may already be truncated.
                try (FileOutputStream os = new FileOutputStream(file)) {
                    os.write(buf, 0, buf.length);
                    os.flush();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            default:
                LoggerUtil.e(TAG, "did not handle msg type: " + cmd);
                // Logs at most the first 16 payload bytes in hex to help identify an unknown frame
                // type.
                for (int i = 0; i < 16 && i < buf.length; i++) {
                    LoggerUtil.e(TAG, String.format("buf[%d]: %02x", i, buf[i]));
                }
                break;
        }
    }

    /**
     * Wraps the argument in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen). For example, it's becomes 'it'\''s', which the shell reads back as one word.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Makes sure the gamepad folder exists: in app mode with mkdirs after touching the external
     * files dir, otherwise with a shell mkdir -p. Failures are only logged, and the same fixed
     * file path is always returned.
     */
    private String getGamepadFilePath() {
        if (ServiceManager.getInstance().IS_FROM_APP) {
            File path = mBackGroundService.getExternalFilesDir(null);
            if (!path.exists()) {
                LoggerUtil.e(TAG, "externalFilesDir is not exist:  " + path.toString());
            }
            File folder = new File(GAMEPAD_FOLDER_PATH);
            if (!folder.exists()) {
                if (!folder.mkdirs()) {
                    LoggerUtil.e(TAG, "create folder failed at " + folder.toString());
                }
            }

        } else {
            CmdUtils.writeShellCmd("mkdir -p " + GAMEPAD_FOLDER_PATH);
        }
        return GAMEPAD_FOLDER_PATH + GAMEPAD_CONFIG_FILE;
    }

    /**
     * In app mode returns the app's internal files directory. Otherwise it asks Environment, and
     * if that throws ArrayIndexOutOfBoundsException it tries /sdcard/, /data/media/0/ and
     * /storage/emulated/0/ in that order. It returns null if none exists.
     */
    private File getExternalStorageDirectory() {
        File folder;
        if (ServiceManager.getInstance().IS_FROM_APP) {
            LoggerUtil.d(TAG, "Launch by APP, get files dir at: " + mBackGroundService.getFilesDir());
            return mBackGroundService.getFilesDir();
        }
        try {
            folder = Environment.getExternalStorageDirectory();
            LoggerUtil.d(TAG, "getExternalStorageDirectory return: " + folder.getPath());
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            folder = new File("/sdcard/");
            if (folder.exists()) {
                LoggerUtil.d(TAG, "getExternalStorageDirectory return " + folder.getPath());
                return folder;
            }
            folder = new File("/data/media/0/");
            if (folder.exists()) {
                LoggerUtil.d(TAG, "getExternalStorageDirectory return " + folder.getPath());
                return folder;
            }
            folder = new File("/storage/emulated/0/");
            if (folder.exists()) {
                LoggerUtil.d(TAG, "getExternalStorageDirectory return " + folder.getPath());
                return folder;
            }
            LoggerUtil.e(TAG, "getExternalStorageDirectory cannot find storage.");
            folder = null;
        }

        return folder;
    }

    @Override
    public boolean isAlive() {
        // Reports only the command thread's state. The heartbeat thread is not considered.
        return mThread != null && mThread.isAlive();
    }

    private void removeTmpFolder() {
        mFileRecvM.removeTmpFolder();
    }
    
    /**
     * The get commands end with a trailing space, and the set commands append the value after the
     * key, as in "settings put system screen_brightness 120".
     */
    private String buildGetBrightnessCmd() {
        StringBuilder cmd = new StringBuilder().append("settings get system ").append("screen_brightness ");
        return cmd.toString();
    }

    private String buildSetBrightnessCmd(int brightness) {
        LoggerUtil.w(TAG, "set brightness to " + brightness);
        StringBuilder cmd = new StringBuilder().append("settings put system ").append("screen_brightness ");
        cmd.append(brightness);
        return cmd.toString();
    }
    private void handleFeature(String key, int value) {
        // Keys are matched with compareTo equal to 0, so the match is exact and case-sensitive.
        if (key.compareTo(FEATURE_DIM_DISPLAY) == 0) {
            // Dimming is only handled in app mode, through the background service. Outside it the
            // key is ignored.
            if (ServiceManager.getInstance().IS_FROM_APP) {
                if (value > 0) {
                    mBackGroundService.enableLowerBrightness();
                } else {
                    mBackGroundService.disableLowerBrightness();
                }
            }
        } else if (key.compareTo(FEATURE_DETECT_NOTIFICATION) == 0) {
            LoggerUtil.d(TAG, "FEATURE_DETECT_NOTIFICATION: " + value);
            // Notification detection is only switched outside app mode, by broadcasting
            // start_notify or stop_notify to CmdReceiver through Runtime.exec. A positive value
            // starts it, and 0 or less stops it.
            if (ServiceManager.getInstance().IS_FROM_APP) {
                return;
            }

            if (value > 0) {
                try {
                    Runtime.getRuntime().exec("am broadcast -a com.blackey.intent.start_notify"
                            + " -n com.telsara.blackey/.receiver.CmdReceiver");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Runtime.getRuntime().exec("am broadcast -a com.blackey.intent.stop_notify"
                            + " -n com.telsara.blackey/.receiver.CmdReceiver");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (key.compareTo(FEATURE_IMAGE_QUALITY) == 0) {
            GlobalStatus.getInstance().setImageQuality(value);
        } else if (key.compareTo(FEATURE_VIDEO_ROTATION) == 0) {
            LoggerUtil.d(TAG, "get video rotation: " + value);
            GlobalStatus.getInstance().setPcVideoRotation(value);
        } else if (key.compareTo(FEATURE_VIDEO_DECODER) == 0) {
            VideoService videoService = ServiceManager.getInstance().getVideoService();
            videoService.setPcDecoder(value);
        }
    }

    /**
     * The hint value is read when the command thread handles the code, so two quick calls send the
     * later value twice.
     */
    public void updateNotifyMsgHints(int msgType) {
        mNotifyMsgHints = msgType;
        pushCmd(CMD_NOTIFY_UPDATE_MSG);
    }

    /**
     * Pushes are serialized on this object. A full queue makes offer return false, and the code is
     * lost.
     */
    public void pushCmd(int cmd) {
        synchronized (this) {
            msgQueue.offer(cmd);
        }
    }

    public void sendAoaConnected() {
        pushCmd(CMD_AOA_CONNECTED);
    }

    /**
     * Stores the flag before queuing, so the frame that gets sent carries this value or a later
     * one.
     */
    public void updateAuthorizeStatus(boolean authorized) {
        mAuthorized = authorized;
        pushCmd(CMD_SEND_ACCOUNT_VERIFIED);
    }

    public void insertFileList(String file) {
        mFileSendM.add(file);
    }
    
    public void clearFileList() {
        mFileSendM.clear();
    }

    /**
     * The storage-size frame is queued before the file data, and the single consumer keeps that
     * order. Either code can be dropped if the queue is full.
     */
    public void startFileTransfer() {
        pushCmd(CMD_CHECK_PC_STORAGE);
        pushCmd(CMD_SEND_MULTI_FILE);
    }

    int mPreBright = -1;

    @Override
    public boolean handleClientDisconnect() {
        LoggerUtil.d(TAG, "handleClientDisconnect()");
        // Only logs and returns false. Disconnect handling is left to the caller.
        return false;
    }

    private String buildGetAutoRotateCmd() {
        StringBuilder cmd = new StringBuilder().append("settings get system ").append("accelerometer_rotation ");
        return cmd.toString();
    }

    private String buildSetAutoRotateCmd(int autoRotate) {
        LoggerUtil.w(TAG, "set autorotate to " + autoRotate);
        StringBuilder cmd = new StringBuilder().append("settings put system ").append("accelerometer_rotation ");
        cmd.append(autoRotate);
        return cmd.toString();
    }

    private String buildGetRotationCmd() {
        StringBuilder cmd = new StringBuilder().append("settings get system ").append("user_rotation ");
        return cmd.toString();
    }

    private String buildSetRotationCmd(int rotation) {
        LoggerUtil.w(TAG, "set rotation to " + rotation);
        StringBuilder cmd = new StringBuilder().append("settings put system ").append("user_rotation ");
        cmd.append(rotation);
        return cmd.toString();
    }

    /**
     * In app mode it reads accelerometer_rotation from Settings, and a missing setting counts as
     * off. Outside app mode it parses the shell output, and output that is not a number also
     * counts as off. Only a value of 1 means on.
     */
    private boolean isAutoRotate() {
        boolean autoRotate = false;
        int rotateValue = 0;
        if (ServiceManager.getInstance().IS_FROM_APP) {
            try {
                rotateValue = Settings.System.getInt(mBackGroundService.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION);
                autoRotate = rotateValue == 1;

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            String cmd = buildGetAutoRotateCmd();
            String result = CmdUtils.writeShellCmd(cmd);
            try {
                rotateValue = Integer.parseInt(result);
                autoRotate = rotateValue == 1;
            } catch (NumberFormatException e) {
                LoggerUtil.e(TAG, "fail to parsing auto rotate");
            }
        }
        LoggerUtil.d(TAG, "isAutoRotate: " + autoRotate);
        return autoRotate;
    }

    /**
     * Writes accelerometer_rotation directly in app mode, or through a settings put shell command
     * otherwise. Here 0 disables auto-rotation and 1 enables it.
     */
    public void setAutoRotate(int auto) {
        if (ServiceManager.getInstance().IS_FROM_APP) {
            Settings.System.putInt(mBackGroundService.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION,
                    auto);
        } else {
            String cmd = buildSetAutoRotateCmd(auto);
            CmdUtils.writeShellCmd(cmd);
        }
    }

    /**
     * Auto-rotation is switched off before user_rotation is written, because Android applies
     * user_rotation only while accelerometer rotation is off. When it was on, restoring it is
     * handed to the background service afterward instead of being done here.
     */
    private void setRotate(int degree) {
        boolean autoRotate = isAutoRotate();
        if (autoRotate) {
            setAutoRotate(0); // disable auto rotation
        }
        setUserRotation(degree);
        if (autoRotate) {
            mBackGroundService.restoreAutoRotate();
        }
    }

    /**
     * The degree is stored as given. Android's user_rotation expects 0 to 3, quarter turns.
     */
    private void setUserRotation(int degree) {
        if (ServiceManager.getInstance().IS_FROM_APP) {
            LoggerUtil.d(TAG, "setUserRotation: " + degree);
            Settings.System.putInt(mBackGroundService.getContentResolver(),
                    Settings.System.USER_ROTATION, degree);
        } else {
            String cmd = buildSetRotationCmd(degree);
            CmdUtils.writeShellCmd(cmd);
        }
    }

    /**
     * App mode falls back to 0 if the setting is missing. In shell mode, output that is not a
     * number throws NumberFormatException to the caller.
     */
    private int getUserRotationDegree() {
        int degree = 0;
        String cmd = null;
        String result = null;
        if (ServiceManager.getInstance().IS_FROM_APP) {
            degree = Settings.System.getInt(mBackGroundService.getContentResolver(),
                    Settings.System.USER_ROTATION, 0);
        } else {
            cmd = buildGetRotationCmd();
            result = CmdUtils.writeShellCmd(cmd);
            degree = Integer.parseInt(result);
        }
        return degree;
    }

    int mNotifyMsgHints = 0;
    int mNotifyUserCase = 0;

    /**
     * The case value is read when the command thread builds the four-byte frame, so the latest
     * value is the one sent.
     */
    public void notifyUserSubscribe(int userCase) {
        mNotifyUserCase = userCase;
        pushCmd(CMD_NOTIFY_USER_SUBSCRIBE);
    }

    /**
     * Sends only queued entries that begin with "http", then clears the whole queued list,
     * including any file paths.
     */
    public void startWebSiteTransfer() {
        pushCmd(CMD_SEND_WEBSITE_DATA);
    }
}
