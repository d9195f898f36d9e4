/*
 * Runs a bound service that keeps download tasks in memory, keyed by id, and fetches them over
 * HTTP one after another on a single worker thread. Binder calls add, pause, continue and delete
 * tasks by changing a bean's state and enqueueing it. The worker reads that state between chunks,
 * so changing the state is how callers stop a running download. Each change is pushed to the
 * callbacks registered for that id, and progress and results also go to one shared upgrade
 * notification. Tasks, callbacks and installed packages live only as long as the service.
 */
package com.bellevo.appclonemultiaccount.upgrade.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.bellevo.appclonemultiaccount.R;
import com.bellevo.appclonemultiaccount.upgrade.common.Constants;
import com.bellevo.appclonemultiaccount.upgrade.ui.InstallActivity;
import com.bellevo.appclonemultiaccount.upgrade.ui.NotificationManagerWrapper;
import com.bellevo.appclonemultiaccount.upgrade.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads DownloadBeans one at a time into Constants.getFileDir(100), reports their states to
 * the IDownloadCallbacks of each task and shows the progress in the upgrade notification.
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    /**
     * The action set on the intent that opens InstallActivity with the finished file's path.
     */
    static final String ACTION_INSTALL = "com.bellevo.appclonemultiaccount.showAImpl";

    /**
     * Binder threads and the download thread share this map, so it is a concurrent map. A task
     * leaves it only through deleteTaskById or removeDownloadCompleteItem.
     */
    private final Map<Long, DownloadBean> mTasks = new ConcurrentHashMap<>();
    /**
     * The per-id lists are copy-on-write. This lets notifyChanged iterate while another thread
     * adds or removes callbacks, and lets it drop a dead callback inside its own loop.
     */
    private final Map<Long, List<IDownloadCallback>> mCallbacks = new ConcurrentHashMap<>();
    /**
     * Holds package names reported through addInstalledPackage. finishedTasks uses it to split
     * finished tasks into the complete list and the installed list.
     */
    private final Set<String> mInstalledPackages = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Created in onCreate with one thread, so queued tasks download strictly one at a time, in
     * enqueue order.
     */
    private ExecutorService mExecutor;

    private final IDownloadService.Stub mBinder = new IDownloadService.Stub() {

        /** Queues a new task; false when it is null or the same id is still in progress. */
        @Override
        public boolean addDownloadBean(DownloadBean bean) {
            if (bean == null) return false;
            DownloadBean old = mTasks.get(bean.getId());
            // An existing task with this id is replaced only when isDownloading is false for its
            // state.
            if (old != null && IDownloadState.isDownloading(old.getState())) return false;
            // createTime drives the oldest-first order of every list the service returns.
            bean.setCreateTime(System.currentTimeMillis());
            bean.setCurrentSize(0);
            mTasks.put(bean.getId(), bean);
            enqueue(bean);
            return true;
        }

        /** Downloads a known task again from the start. */
        @Override
        public void addDownloadBeanImpl(long id) {
            DownloadBean bean = mTasks.get(id);
            // Resetting currentSize to 0 makes download ignore any existing file and write it
            // anew. continueTaskById, by contrast, keeps the size.
            if (bean != null && !IDownloadState.isDownloading(bean.getState())) {
                bean.setCurrentSize(0);
                enqueue(bean);
            }
        }

        /** Stops the task, forgets it and deletes its file. */
        @Override
        public boolean deleteTaskById(long id) {
            DownloadBean bean = mTasks.remove(id);
            if (bean == null) return false;
            // The state is set and reported before the callbacks are dropped, so listeners still
            // see STATE_DELETE. A running download sees the new state at its next chunk and
            // returns.
            bean.setState(IDownloadState.STATE_DELETE);
            notifyChanged(bean);
            mCallbacks.remove(id);
            if (bean.getFilePath() != null) {
                new File(bean.getFilePath()).delete();
            }
            return true;
        }

        /** Deletes each id of the list; true when all were known. */
        @Override
        public boolean deleteTaskByList(List list) {
            if (list == null) return false;
            boolean all = true;
            for (Object id : list) {
                // Elements must be Numbers, so both Integer and Long ids work. Using &= rather
                // than && keeps deleting after an unknown id. Example: ids [1, 9] with only 1
                // known deletes task 1 and returns false.
                all &= deleteTaskById(((Number) id).longValue());
            }
            return all;
        }

        /** Stops a waiting or running task; its file is kept for continueTaskById. */
        @Override
        public boolean pauseTaskById(long id) {
            DownloadBean bean = mTasks.get(id);
            if (bean == null || (bean.getState() != IDownloadState.STATE_WAIT
                    && bean.getState() != IDownloadState.STATE_DOWNLOADING)) return false;
            // The download loop notices STOP after its current read and returns, leaving the file
            // length equal to currentSize. A waiting task's queued runnable returns at once.
            bean.setState(IDownloadState.STATE_STOP);
            notifyChanged(bean);
            return true;
        }

        /** Queues a stopped or failed task again, resuming where its file ends. */
        @Override
        public boolean continueTaskById(long id) {
            DownloadBean bean = mTasks.get(id);
            if (bean == null || (bean.getState() != IDownloadState.STATE_STOP
                    && bean.getState() != IDownloadState.STATE_FAIL)) return false;
            // currentSize is left as it was, so download resumes from the end of the existing file
            // with a Range request.
            enqueue(bean);
            return true;
        }

        @Override
        public boolean pauseOrContinueTask(long id) {
            DownloadBean bean = mTasks.get(id);
            if (bean == null) return false;
            // Stopped or failed tasks are resumed. Any other task goes to pauseTaskById, which
            // returns false unless the task is waiting or downloading.
            if (bean.getState() == IDownloadState.STATE_STOP || bean.getState() == IDownloadState.STATE_FAIL) {
                return continueTaskById(id);
            }
            return pauseTaskById(id);
        }

        @Override
        public DownloadBean getUtilsDownloadBean(long id) {
            return mTasks.get(id);
        }

        /** Adds a callback of the task; returns the bytes it has so far, or -1 for an unknown id. */
        @Override
        public long addDownloadTaskListener(long id, IDownloadCallback callback) {
            if (callback != null) {
                List<IDownloadCallback> list = mCallbacks.get(id);
                if (list == null) {
                    list = new CopyOnWriteArrayList<>();
                    mCallbacks.put(id, list);
                }
                list.add(callback);
            }
            DownloadBean bean = mTasks.get(id);
            // Returning the current size lets a new listener draw progress before the next
            // onDownloadChanged arrives.
            return bean == null ? -1 : bean.getCurrentSize();
        }

        /** Removes the callback whose binder matches, as a remote caller sends a new proxy each time. */
        @Override
        public void removeDownloadTaskListener(long id, IDownloadCallback callback) {
            List<IDownloadCallback> list = mCallbacks.get(id);
            if (list == null || callback == null) return;
            for (IDownloadCallback item : list) {
                // Removing inside the loop is allowed because the list is copy-on-write. If the
                // same binder was added twice, every matching entry is removed.
                if (item.asBinder() == callback.asBinder()) list.remove(item);
            }
        }

        @Override
        public Map getDownloadConcurrentHashMap() {
            return mTasks;
        }

        /** Waiting, running and stopped tasks, oldest first. */
        @Override
        public List getDownloadingTaskSortByTime() {
            List<DownloadBean> list = new ArrayList<>();
            for (DownloadBean bean : mTasks.values()) {
                if (IDownloadState.isDownloading(bean.getState())) list.add(bean);
            }
            return sortByTime(list);
        }

        /** Finished tasks whose package is not installed yet, oldest first. */
        @Override
        public List getDownloadCompleteList() {
            return finishedTasks(false);
        }

        /** Ids of the finished tasks of a package. */
        @Override
        public List getCompleteIdsByPkgName(String pkgName) {
            List<Long> ids = new ArrayList<>();
            for (DownloadBean bean : mTasks.values()) {
                // TextUtils.equals treats two nulls as equal, so a null pkgName matches tasks that
                // have none.
                if (bean.getState() == IDownloadState.STATE_FINISH && TextUtils.equals(pkgName, bean.getPkgName())) {
                    ids.add(bean.getId());
                }
            }
            return ids;
        }

        /** Drops a finished task from the lists; its file stays. */
        @Override
        public void removeDownloadCompleteItem(long id) {
            DownloadBean bean = mTasks.get(id);
            // Only finished tasks are dropped. For any other state the call does nothing.
            if (bean != null && bean.getState() == IDownloadState.STATE_FINISH) {
                mTasks.remove(id);
            }
        }

        /** Marks a package as installed, which moves its finished tasks to the installed list. */
        @Override
        public void addInstalledPackage(String pkgName) {
            mInstalledPackages.add(pkgName);
        }

        @Override
        public List getInstalledTaskList() {
            return finishedTasks(true);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * The flag picks which side of the split to return. false gives finished tasks whose package
     * is not in mInstalledPackages; true gives those whose package is.
     */
    private List<DownloadBean> finishedTasks(boolean installed) {
        List<DownloadBean> list = new ArrayList<>();
        for (DownloadBean bean : mTasks.values()) {
            if (bean.getState() == IDownloadState.STATE_FINISH
                    && mInstalledPackages.contains(bean.getPkgName()) == installed) {
                list.add(bean);
            }
        }
        return sortByTime(list);
    }

    private static List<DownloadBean> sortByTime(List<DownloadBean> list) {
        // Sorts the given list in place, oldest createTime first. Long.compare avoids the overflow
        // that subtracting the times could cause.
        Collections.sort(list, new Comparator<DownloadBean>() {
            @Override
            public int compare(DownloadBean a, DownloadBean b) {
                return Long.compare(a.getCreateTime(), b.getCreateTime());
            }
        });
        return list;
    }

    private void enqueue(final DownloadBean bean) {
        // WAIT is set before the runnable is queued, and download proceeds only from WAIT. So a
        // pause or delete that lands before the worker reaches the task cancels it.
        bean.setState(IDownloadState.STATE_WAIT);
        notifyChanged(bean);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                download(bean);
            }
        });
    }

    private void notifyChanged(DownloadBean bean) {
        List<IDownloadCallback> list = mCallbacks.get(bean.getId());
        if (list == null) return;
        for (IDownloadCallback callback : list) {
            // This runs on the calling thread, and onDownloadChanged is a two-way binder call, so
            // a slow listener delays the download loop. A RemoteException, such as one from a dead
            // process, drops that callback.
            try {
                callback.onDownloadChanged(bean.getId(), bean.getState(), bean.getCurrentSize(), bean.getTotalSize());
            } catch (RemoteException e) {
                list.remove(callback);
            }
        }
    }

    /**
     * Runs on the download thread. A task paused or deleted meanwhile is left as it is.
     */
    private void download(DownloadBean bean) {
        // This check also ends a second runnable queued for the same bean, for example after a
        // pause and continue before the first runnable ran. The exception is when the bean is
        // waiting again.
        if (bean.getState() != IDownloadState.STATE_WAIT) return;
        String name = Uri.parse(bean.getUrl()).getLastPathSegment();
        // The file is named after the URL's last path segment, so a URL ending in /app.apk gives
        // app.apk. Without a segment, pkgName plus .apk is used.
        File file = new File(Constants.getFileDir(100), TextUtils.isEmpty(name) ? bean.getPkgName() + ".apk" : name);
        bean.setFilePath(file.getAbsolutePath());
        // A resume happens only when bytes were counted and the file exists. The offset comes from
        // the file length, not from currentSize. Example: a 5000-byte file sends Range
        // bytes=5000-.
        long start = bean.getCurrentSize() > 0 && file.exists() ? file.length() : 0;
        bean.setState(IDownloadState.STATE_DOWNLOADING);
        notifyChanged(bean);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(bean.getUrl()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (start > 0) conn.setRequestProperty("Range", "bytes=" + start + "-");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            // A 200 means the server ignored the Range and is sending the whole file. The offset
            // drops to 0, and the file is then overwritten rather than appended to.
            if (code == HttpURLConnection.HTTP_OK) start = 0;
            int length = conn.getContentLength();
            // Example: resuming at 5000 with a 206 body of 3000 gives a totalSize of 8000. An
            // unknown length gives -1.
            bean.setTotalSize(length < 0 ? -1 : start + length);
            bean.setCurrentSize(start);
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file, start > 0);
            try {
                byte[] buffer = new byte[8192];
                int len;
                int lastPercent = -1;
                while ((len = in.read(buffer)) != -1) {
                    // State is checked after each read. On pause or delete, the bytes just read
                    // are not written, and the finally blocks close the streams and disconnect
                    // without any further notification.
                    if (bean.getState() != IDownloadState.STATE_DOWNLOADING) return;
                    out.write(buffer, 0, len);
                    bean.setCurrentSize(bean.getCurrentSize() + len);
                    // Example: 4000 of 8000 bytes gives 50. The notification and callbacks fire
                    // only when the whole percent changes, so at most about 101 times. With an
                    // unknown total the percent stays 0 and fires once.
                    int percent = bean.getTotalSize() > 0 ? (int) (bean.getCurrentSize() * 100 / bean.getTotalSize()) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        notifyProgress(bean, Notification.FLAG_ONGOING_EVENT, null,
                                getString(R.string.upgrade_downloading), percent + "%");
                        notifyChanged(bean);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Replaces a -1 or server-given total with the number of bytes actually received.
            bean.setTotalSize(bean.getCurrentSize());
            bean.setState(IDownloadState.STATE_FINISH);
            Intent intent = new Intent(this, InstallActivity.class);
            intent.setAction(ACTION_INSTALL);
            intent.putExtra("filepath", bean.getFilePath());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Newer Android versions require a mutability flag on PendingIntents. With request
            // code 0 and FLAG_UPDATE_CURRENT, each finished download overwrites the extras of the
            // same PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notifyProgress(bean, 0, pendingIntent, getString(R.string.upgrade_download_finished), "100%");
            notifyChanged(bean);
        } catch (IOException e) {
            LogUtils.LOGD(TAG, "download failed: " + e);
            // Non-200/206 responses also land here. Only a task still marked downloading is
            // failed; a pause or delete that came first keeps its state.
            if (bean.getState() == IDownloadState.STATE_DOWNLOADING) {
                bean.setState(IDownloadState.STATE_FAIL);
                notifyProgress(bean, 0, null, getString(R.string.upgrade_download_failed), "");
                notifyChanged(bean);
            }
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * All tasks post under the same NOTIFICATION_UPGRADE id, with the task title passed for both
     * title arguments.
     */
    private void notifyProgress(DownloadBean bean, int flag, PendingIntent intent, String text, String rightText) {
        NotificationManagerWrapper.getInstance().sendNormalNotificationWithRightText(
                NotificationManagerWrapper.NOTIFICATION_UPGRADE, bean.getTitle(), bean.getTitle(), text,
                intent, flag, R.drawable.ic_launcher, rightText);
    }
}
