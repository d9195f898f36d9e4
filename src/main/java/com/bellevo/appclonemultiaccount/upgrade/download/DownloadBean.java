/*
 * Holds one download task's identity, target file, state and byte counts, and carries them across
 * process boundaries as a Parcelable. DownloadService creates and updates these objects from its
 * binder threads and from its single download thread. Callers read them back through the service's
 * getters.
 */
package com.bellevo.appclonemultiaccount.upgrade.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One download task: where it comes from, where it goes and how far it got.
 */
public class DownloadBean implements Parcelable {
    private long id;
    private String url;
    private String pkgName;
    private String title;
    private String filePath;
    /**
     * These two fields are volatile because the download thread writes them while binder threads
     * read and change them. The download loop reads state between chunks to decide whether to
     * stop. The state stays STATE_UNKNOW until the service queues the task.
     */
    private volatile int state = IDownloadState.STATE_UNKNOW;
    private volatile long currentSize;
    /**
     * The constructor leaves this at 0. It gets a real value only once a download receives a
     * response.
     */
    private long totalSize;
    private long createTime;

    public DownloadBean(long id, String url, String pkgName, String title) {
        this.id = id;
        this.url = url;
        this.pkgName = pkgName;
        this.title = title;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing one method without
     * the other shifts every later field.
     */
    protected DownloadBean(Parcel in) {
        id = in.readLong();
        url = in.readString();
        pkgName = in.readString();
        title = in.readString();
        filePath = in.readString();
        state = in.readInt();
        currentSize = in.readLong();
        totalSize = in.readLong();
        createTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(url);
        dest.writeString(pkgName);
        dest.writeString(title);
        dest.writeString(filePath);
        // The state travels as a plain int. The receiving side must know the same IDownloadState
        // values.
        dest.writeInt(state);
        dest.writeLong(currentSize);
        dest.writeLong(totalSize);
        dest.writeLong(createTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The binder layer uses this to rebuild beans, for example when a DownloadBean is passed
     * through IDownloadService.
     */
    public static final Parcelable.Creator<DownloadBean> CREATOR = new Parcelable.Creator<DownloadBean>() {
        @Override
        public DownloadBean createFromParcel(Parcel in) {
            return new DownloadBean(in);
        }

        @Override
        public DownloadBean[] newArray(int size) {
            return new DownloadBean[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getTitle() {
        return title;
    }

    /** The downloaded file, set once the download starts. */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /** One of the IDownloadState states. */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    /** Bytes of the whole file, or -1 while unknown. */
    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    /** Millis when the task was added. */
    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
