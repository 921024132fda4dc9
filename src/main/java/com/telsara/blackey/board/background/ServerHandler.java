/*
 * Creates the four services of one connection (command, video, audio and app), records the phone
 * size in GlobalStatus, and initializes each service on the network or on the USB accessory
 * transport. It registers them with ServiceManager and starts them. The caller later attaches the
 * background service, checks liveness and calls disconnect to stop all four.
 */
package com.telsara.blackey.board.background;

import com.telsara.blackey.Information.GlobalStatus;
import com.telsara.blackey.service.AbsService;
import com.telsara.blackey.service.AppService;
import com.telsara.blackey.service.AudioService;
import com.telsara.blackey.service.CmdService;
import com.telsara.blackey.service.ServiceManager;
import com.telsara.blackey.service.VideoService;
import com.telsara.blackey.service.aoa.UsbAccessoryStreamTransport;
import com.telsara.blackey.utils.LoggerUtil;

/**
 * The services of one connection: built, started and handed out through ServiceManager here, over
 * the network when transport is null, else over the USB accessory.
 */
public class ServerHandler {
    private static final String TAG = "BK_ServerHandler";
    private final CmdService mCmdService = new CmdService();
    private final VideoService mVideoService = new VideoService();
    private final AudioService mAudioService = new AudioService();
    private final AppService mAppService = new AppService();
    /**
     * The array fixes the order used by init, isServerAlive and disconnect.
     */
    private final AbsService[] mServices = {mCmdService, mVideoService, mAudioService, mAppService};

    public ServerHandler(int width, int height, UsbAccessoryStreamTransport transport) {
        LoggerUtil.d(TAG, "ServerHandler " + width + " x " + height + ", usb: " + (transport != null));
        // The size is stored before any service is initialized or started.
        GlobalStatus.getInstance().setPhoneWidth(width);
        GlobalStatus.getInstance().setPhoneHeight(height);
        for (AbsService service : mServices) {
            // A null transport selects the no-argument init; otherwise each service gets its own
            // tag on the shared USB transport.
            if (transport == null) {
                service.init();
            } else {
                service.init(service.getTag(), transport);
            }
        }
        ServiceManager.getInstance().setServices(mCmdService, mVideoService, mAudioService, mAppService);
        // Command and app start with true, video and audio with false.
        mCmdService.startService(true);
        mAppService.startService(true);
        mVideoService.startService(false);
        mAudioService.startService(false);
    }

    public void setBackGroundConnectService(BackgroundConnectService service) {
        mCmdService.setBackGroundConnectService(service);
        mVideoService.setBackGroundConnectService(service);
        mAudioService.setBackGroundConnectService(service);
        mAppService.setBackGroundConnectService(service);
    }

    public boolean isServerAlive() {
        // Alive only while all four report alive; the first dead one gives false.
        for (AbsService service : mServices) {
            if (!service.isAlive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops every service in array order.
     */
    public void disconnect() {
        LoggerUtil.d(TAG, "disconnect");
        for (AbsService service : mServices) {
            service.stopService();
        }
    }
}
