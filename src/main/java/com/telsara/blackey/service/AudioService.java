/*
 * Captures playback audio on Android 10 and later through a MediaProjection and streams it to the
 * PC as 48 kHz 16-bit stereo PCM frames. Frames go over UDP, or through directSendRaw when
 * isAoaTransport() is true. _startService starts an AudioThread. In UDP mode that thread first
 * waits for a handshake packet from the host already connected to the command service, then loops
 * reading from the AudioRecord and sending frames. startCapture builds and starts the recorder,
 * sets state START, wakes the thread through mAudioLock and mutes local music volume. stopCapture
 * and _release undo this and restore the saved volume.
 */
package com.telsara.blackey.service;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;

import com.telsara.blackey.board.background.BackgroundConnectService;
import com.telsara.blackey.connect.ConnectUtil;
import com.telsara.blackey.connect.socket.SocketConst;
import com.telsara.blackey.utils.LoggerUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

public class AudioService extends AbsService{
    private static final String TAG = "BK_AudioService";
    private static boolean DEBUG = false;

    enum AUDIO_STATE {STOP, CONFIGURED, START}

    private AudioThread mThread;
    private MediaProjection mMediaProjection;
    /**
     * Set true by _release and reset to false when the audio thread starts; both thread loops
     * check it.
     */
    private boolean mStop = false;
    private AUDIO_STATE mState = AUDIO_STATE.STOP;

    /**
     * The audio thread waits on this monitor while mState is not START. Its reads and _release's
     * recorder teardown also run under it.
     */
    private Object mAudioLock = new Object();
    protected InetAddress mRemoteUdpAddr;
    protected int mRemoteUdpPort;
    protected DatagramSocket mUdpSocket;
    private final boolean isTcpSocket = false;
    private final int UDP_MAX_SIZE = 65480;
    /**
     * Counts IO errors in waitUdpConnect and is reset only when it passes MAX_ERROR_COUNT, so
     * errors add up across handshakes.
     */
    private int mErrorCount = 0;
    private final int MAX_ERROR_COUNT = 30;

    private BackgroundConnectService mBackGroundService = null;

    public void setBackGroundConnectService(BackgroundConnectService backgroundConnectService) {
        mBackGroundService = backgroundConnectService;
    }

    void waitTcpConnect(){
        this.waitConnectionReady();
    }

    /**
     * Each pass opens a socket on SocketConst port 1 with a 1 s timeout and receives one packet,
     * so mStop and interruption are checked about once a second. A link needs the sender to match
     * the command client's address and bytes 8..11 to be 'B','K','E','Y'. After more than 30 IO
     * errors it gives up without replying.
     */
    void waitUdpConnect(){
        LoggerUtil.i(TAG, "waitUdpConnect");
        boolean connected = false;
        while ((!mThread.isInterrupted() && !mStop)){
            byte[] packetBuf = new byte[1024];
            DatagramPacket packet = new DatagramPacket(packetBuf, packetBuf.length);
            try {
                LoggerUtil.i(TAG, "waitUdpConnect  mUdpSocket.receive +++");
                // The socket is recreated on every pass and closed again, so the port is free for
                // the reply socket bound below.
                mUdpSocket = new DatagramSocket(SocketConst.getPort(1));
                mUdpSocket.setSoTimeout(1000);
                mUdpSocket.receive(packet);
                LoggerUtil.i(TAG, "waitUdpConnect  mUdpSocket.receive ---");
                for (int i = 8; i < 12; i++) {
                    LoggerUtil.i(TAG, i + ": " + (char) packetBuf[i]);
                }
                LoggerUtil.i(TAG, "DatagramPacket getSocketAddress: "+packet.getSocketAddress());
                mRemoteUdpAddr = packet.getAddress();
                mRemoteUdpPort = packet.getPort();

                mUdpSocket.close();
                mUdpSocket = null;
                // Only the PC connected on the Cmd port may link, so the sound goes to no other host.
                if (mRemoteUdpAddr.equals(ServiceManager.getInstance().getCmdService().getClientAddress())
                        && packetBuf[8] == 'B' && packetBuf[9] == 'K' && packetBuf[10] == 'E') {
                    if (packetBuf[11] == 'Y') {
                        connected = true;
                        break;
                    }
                }
            }catch (SocketTimeoutException socketTimeoutException){
                continue;
            } catch (IOException e) {
                e.printStackTrace();
                mErrorCount++;
                if(mErrorCount > MAX_ERROR_COUNT){
                    LoggerUtil.d(TAG, "Error count reach the maxium");
                    mErrorCount = 0;
                    break;
                }
                continue;
            }finally {
                if(mUdpSocket != null){
                    mUdpSocket.close();
                    mUdpSocket = null;
                }
            }
        }

        if(!connected)
            return;
        // Reply: 4 in both length fields at offsets 0 and 4, then "LINK" in bytes 8..11, 12 bytes
        // in total.
        byte[] replyBytes = new byte[12];
        ConnectUtil.fillInFourBytes(replyBytes, 4, 0);    //header length
        ConnectUtil.fillInFourBytes(replyBytes, 4, 4);    //header length for Java
        replyBytes[8] = 'L';
        replyBytes[9] = 'I';
        replyBytes[10] = 'N';
        replyBytes[11] = 'K';
        DatagramPacket replyPacket = new DatagramPacket(replyBytes, replyBytes.length, mRemoteUdpAddr, mRemoteUdpPort);
        try {
            // This socket stays in mUdpSocket, and sendUdp sends every audio frame from it, on the
            // same port the handshake used.
            mUdpSocket = new DatagramSocket(SocketConst.getPort(1));
            mUdpSocket.send(replyPacket);
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads mUdpSocket once into a local, so the null check and the send use the same reference.
     * Send errors are printed, not thrown, so they never end the audio loop.
     */
    private void sendUdp(byte[] datas, int length){
        DatagramPacket packet = new DatagramPacket(datas, length, mRemoteUdpAddr, mRemoteUdpPort);
        DatagramSocket socket = mUdpSocket;
        if (socket == null) // no link: the handshake gave up or its reply socket failed
            return;
        try {
            socket.send(packet);
        } catch (SocketException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startCapture(){
        LoggerUtil.i(TAG, "startCapture");
        // The connection already starts capture; the PC's start must not save the muted volume.
        if (mState == AUDIO_STATE.START) {
            return;
        }
        // Playback capture needs API level Q (Android 10).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            LoggerUtil.d(TAG, "Version: " + Build.VERSION.SDK_INT + " did not support capture audio");
            return;
        }

        // The MediaProjection is fetched from the background service once and then cached; if none
        // is available, capture stays stopped.
        if (mMediaProjection == null) {
            mMediaProjection = mBackGroundService.getMediaProjection();
        }

        if (mMediaProjection == null) {
            LoggerUtil.w(TAG, "MediaProjection is NULL! cannot create audio capture");
            mState = AUDIO_STATE.STOP;
            return;
        }

        // Only playback with media, game or unknown usage is captured.
        AudioPlaybackCaptureConfiguration config =
                new AudioPlaybackCaptureConfiguration.Builder(mMediaProjection)
                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                        .addMatchingUsage(AudioAttributes.USAGE_GAME)
                        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                        .build();

        // 48000 Hz × 2 channels × 2 bytes gives 192000 bytes per second.
        AudioFormat formatEx = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(48000)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .build();

        // Any earlier recorder is released before it is replaced.
        synchronized (mAudioLock) {
            if (mAudioRecord != null)
                mAudioRecord.release();
        }
        mAudioRecord = new AudioRecord.Builder()
                .setAudioFormat(formatEx)
                .setAudioPlaybackCaptureConfig(config)
                .build();

        // The state is set to START before the notify, so the woken thread sees START when it
        // rechecks.
        mState = AUDIO_STATE.START;
        mAudioRecord.startRecording();
        synchronized (mAudioLock) {
            mAudioLock.notify();
        }
        AudioManager audioManager = (AudioManager) mBackGroundService.getApplication().getSystemService(Context.AUDIO_SERVICE);
        //Mute local audio output
        mMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC, 0, 0
        );
        LoggerUtil.d(TAG, "mMediaVolume: "+mMediaVolume);
    }

    private AudioRecord mAudioRecord = null;
    /**
     * 48 × 10 × 4 = 1920 bytes, which is 480 stereo 16-bit frames, or 10 ms at 48 kHz.
     */
    private int mReadBufferSize = (48 * 10) * 4;
    /**
     * The 8 spare leading bytes hold the two 4-byte length fields, written in place before each
     * send.
     */
    private byte[] mByteArray = new byte[mReadBufferSize + 8];
    private int mMediaVolume;

    /**
     * The recorder is stopped but kept, so the audio thread goes back to waiting and the next
     * startCapture releases it. The volume is restored only if a recorder exists.
     */
    public void stopCapture(){
        mState = AUDIO_STATE.STOP;
        if (mAudioRecord != null) {
            mAudioRecord.stop();
            AudioManager audioManager = (AudioManager) mBackGroundService.getApplication().getSystemService(Context.AUDIO_SERVICE);
            //Recover local audio output
            audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC, mMediaVolume, 0
            );
        }
    }

    private class AudioThread extends Thread {
        public void run(){
            LoggerUtil.i(TAG, "Audio_run +++");
            this.setName("BK_ADecode");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                LoggerUtil.d(TAG, "Version: " + Build.VERSION.SDK_INT + " did not support capture audio, exit thread");
                return;
            }

            // Outer loop: in UDP mode, each pass redoes the handshake after the inner loop breaks
            // on an IO error, an IllegalStateException or an interrupted wait.
            mStop = false;
            int countSilenceFrame = 0;
            while (!interrupted() && !mStop) {
                if(!isAoaTransport())
                    waitUdpConnect();

                while (!interrupted() && !mStop) {
                    synchronized (mAudioLock) {
                        if(mState != AUDIO_STATE.START){
                            if(DEBUG)
                                LoggerUtil.i(TAG, "mAudioLock +++");
                            try {
                                // Woken by startCapture or _release; continue then rechecks the
                                // loop conditions and the state.
                                mAudioLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                            if(DEBUG)
                                LoggerUtil.i(TAG, "mAudioLock ---");
                            continue;
                        }
                    }

                    int ret;
                    int detectedLength;
                    synchronized (mAudioLock) {
                        // Rechecked under the lock, because the state can change between the wait
                        // block and this one.
                        if(mState != AUDIO_STATE.START){
                            continue;
                        }

                        try{
                            //Read audio data
                            if(DEBUG)
                                LoggerUtil.i(TAG, "Audio Record read +++");
                            // Reads up to 1920 bytes into offset 8. A result of zero or below is
                            // never sent, because of the ret > 0 check.
                            ret = mAudioRecord.read(mByteArray, 8, mReadBufferSize);
                            // detectedLength = min(18, ret), which bounds the silence sample
                            // below.
                            detectedLength = 18;
                            if (ret < detectedLength) {
                                detectedLength = ret;
                            }

                            if(DEBUG)
                                LoggerUtil.i(TAG, "Audio Record read ---, "+ret);
                        }catch (IllegalStateException e){
                            LoggerUtil.e(TAG, "catch IllegalStateException!");
                            e.printStackTrace();
                            break;
                        }
                    }

                    // Drop silent frames, but still send one after every 100 of them
                    if(ret > 64){
                        // Samples the first bytes and mirrored bytes near the end. With ret =
                        // 1920, i runs 8..17, pairing bytes 8..17 with bytes 1911..1902. Only a
                        // zero OR result counts as silence. Frames of 64 bytes or fewer are always
                        // sent.
                        int sum = 0;
                        for(int i=8; i<detectedLength; i++)
                            sum |= mByteArray[i] | mByteArray[(ret-1-i)];
                        if(sum == 0) {
                            countSilenceFrame++;
                            // The counter is only reset here, so it keeps counting silent frames
                            // across non-silent ones; the 101st is sent.
                            if(countSilenceFrame > 100)
                                countSilenceFrame = 0;
                            else
                                ret = 0;
                        }
                    }

                    if(ret > 0){
                        try {
                            // In AOA mode the first length field is 1, in UDP mode it is ret. The
                            // second field is always ret, and 8 + ret bytes go out, for example
                            // 1928 for a full read.
                            if (isAoaTransport()) {
                                ConnectUtil.fillInFourBytes(mByteArray, 1, 0);
                            }else{
                                ConnectUtil.fillInFourBytes(mByteArray, ret, 0);
                            }
                            ConnectUtil.fillInFourBytes(mByteArray, ret, 4);
                            if(isAoaTransport()){
                                directSendRaw(mByteArray,0, 8+ret);
                            }else {
                                sendUdp(mByteArray, 8 + ret);
                            }
                        } catch (IOException e) {
                            //Network connection closed
                            break;
                        }
                    }
                }
            }
            LoggerUtil.i(TAG, "Audio_run ---");
        }
    }

    @Override
    public void init() {
        initDummySocket();
    }

    @Override
    protected void _startService() {
        // A new thread is created on every start.
        mThread = new AudioThread();
        mThread.start();
    }

    @Override
    protected void _release() {
        LoggerUtil.i(TAG, "_release +++");
        // Stop order matters. Set the flag, interrupt, then notify to wake a waiting thread. Stop
        // and release the recorder under the lock so no read is in progress. Close the UDP socket,
        // then join for at most 1 s.
        mStop = true;
        mThread.interrupt();
        synchronized (mAudioLock) {
            mAudioLock.notify();

            if (mAudioRecord != null) {
                mAudioRecord.stop();
                mAudioRecord.release();
                mAudioRecord = null;
            }
        }

        if (mUdpSocket != null) {
            mUdpSocket.close();
            mUdpSocket = null;
        }

        try {
            mThread.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Only a running capture has muted the volume; otherwise mMediaVolume was never saved.
        if (mState == AUDIO_STATE.START) {
            AudioManager audioManager = (AudioManager) mBackGroundService.getApplication().getSystemService(Context.AUDIO_SERVICE);
            //Recover local audio output
            audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC, mMediaVolume, 0
            );
        }

        LoggerUtil.i(TAG, "_release ---");
    }

    @Override
    protected int getServiceType() {
        return 1;
    }

    @Override
    public boolean isAlive() {
        // True only while the audio thread is running.
        return mThread != null && mThread.isAlive();
    }

    @Override
    public void _stopService() {

    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public boolean handleClientDisconnect() {
        return false;
    }

    @Override
    public void handleReceiveMsg(ByteBuffer msgBb) {

    }
}
