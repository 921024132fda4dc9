package com.telsara.blackey.service;

/**
 * Hands out the services of the current connection, which ServerHandler creates. A VideoService
 * not attached to the background service is there before the first connection.
 */
public class ServiceManager {
    /** True when the services run inside this app rather than a shell-started process. */
    public static boolean IS_FROM_APP = true;

    private static final ServiceManager sInstance = new ServiceManager();

    private CmdService mCmdService;
    private VideoService mVideoService = new VideoService();
    private AudioService mAudioService;
    private AppService mAppService;
    private TouchService mTouchService;

    public static ServiceManager getInstance() {
        return sInstance;
    }

    public void setServices(CmdService cmd, VideoService video, AudioService audio, AppService app) {
        mCmdService = cmd;
        mVideoService = video;
        mAudioService = audio;
        mAppService = app;
    }

    public CmdService getCmdService() {
        return mCmdService;
    }

    public VideoService getVideoService() {
        return mVideoService;
    }

    public AudioService getAudioService() {
        return mAudioService;
    }

    public AppService getAppService() {
        return mAppService;
    }

    public TouchService getTouchService() {
        return mTouchService;
    }

    public boolean isAllServiceAlive() {
        AbsService[] services = {mCmdService, mVideoService, mAudioService, mAppService};
        for (AbsService service : services) {
            if (service == null || !service.isAlive()) {
                return false;
            }
        }
        return true;
    }
}
