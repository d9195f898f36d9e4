/*
 * Holds the integer codes for a download task's state, plus two helpers that test whether a code
 * is one of the in-progress states: waiting, downloading or stopped.
 */
package com.bellevo.appclonemultiaccount.upgrade.download;

public class IDownloadState {
    /**
     * 未知
     */
    public final static int STATE_UNKNOW = 0;
    /**
     * 在队列中等待下载
     */
    public final static int STATE_WAIT = 1;
    /**
     * 下载中
     */
    public final static int STATE_DOWNLOADING = 3;
    /**
     * 下载失败
     */
    public final static int STATE_FAIL = 4;
    /**
     * 下载结束
     */
    public final static int STATE_FINISH = 5;

    /**
     * 删除状态
     */
    public final static int STATE_DELETE = 6;
    /**
     * 下载停止
     */
    public final static int STATE_STOP = 7;
    public final static int STATE_CHECKING = 9;

    /**
     * 连接成功
     */
    public final static int STATE_CONNECTION_SUCCESS = 12;
    /**
     * 下载异常
     */
    public final static int STATE_EXCETION = 11;

    /**
     * 下载中的状态，包括 等待、下载中、停止
     */
    public static boolean isDownloading(int state) {
        // Example: STATE_STOP (7) falls through to true, while STATE_FINISH (5) and STATE_FAIL (4)
        // match no case and return false.
        boolean isDownloading = false;
        switch (state) {
            case STATE_WAIT:
            case STATE_DOWNLOADING:
            case STATE_STOP:
                isDownloading = true;
                break;
        }
        return isDownloading;
    }

    /**
     * Accepts the same three codes as isDownloading (1, 3 and 7); any other value, including
     * unused numbers such as 2 or 8, yields false.
     */
    public static boolean hasDownloadState(int state) {
        boolean result = false;
        switch (state) {
            case STATE_WAIT:
            case STATE_DOWNLOADING:
            case STATE_STOP:
                result = true;
                break;
        }
        return result;
    }
}
