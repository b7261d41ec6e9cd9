/*
 * Keeps a single shared manager that wraps the global FileDownloader. startDownload binds the
 * download service when it is not connected and registers a listener that refreshes a weakly held
 * StoreFragment on each connect or disconnect. obtainTask and obtainNamedTask derive a task id
 * from url and path and reuse any existing TaskInfo with that id. Status and byte-count queries go
 * straight to FileDownloader by id, and reset drops the listener before clearing everything.
 */
package com.pelvivia.xy.main.download;

import android.text.TextUtils;
import android.util.SparseArray;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadConnectListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.download.BookGridAdapter.BookViewHolder;
import com.pelvivia.xy.main.heji.StoreFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide holder of two independent collections: tasks, keyed by each task's getId(), and
 * taskInfos. Only clearAll and reset touch both; every other method changes just one of them.
 */
public class DownloadManager {

    // 静态内部类，该类中定义了一个单例构建的实例
    private static final class SingletonHolder {
        /**
         * The holder class is initialised only on the first getInstance call, and JVM class
         * initialisation creates INSTANCE exactly once.
         */
        private static final DownloadManager INSTANCE = new DownloadManager();
    }

    public static DownloadManager getInstance() {
        return DownloadManager.SingletonHolder.INSTANCE;
    }

    private SparseArray<BaseDownloadTask> tasks = new SparseArray<>();
    private List<TaskInfo> taskInfos = new ArrayList<>();

    /**
     * The listener currently registered with FileDownloader, kept so the next registration or
     * reset can remove it.
     */
    private FileDownloadConnectListener downloadListener;

    private DownloadManager() {
    }

    public void addTask(BaseDownloadTask task) {
        // A task with the same getId() replaces the earlier entry.
        tasks.put(task.getId(), task);
    }

    public void removeTask(int id) {
        tasks.remove(id);
    }

    public void setTaskListener(int id, BookViewHolder listener) {
        // Does nothing when no task with this id was added, so a listener is never attached to a
        // missing task.
        BaseDownloadTask task = tasks.get(id);
        if(task==null) {
            return;
        }
        // The holder is stored as the task's tag, and a later call for the same id replaces it.
        task.setTag(listener);
    }

    public void clearAll() {
        tasks.clear();
        taskInfos.clear();
    }

    /**
     * Removes every entry with the id, not only the first; it.remove() deletes during iteration
     * without a ConcurrentModificationException.
     */
    public void removeById(int id) {
        Iterator<TaskInfo> it = taskInfos.iterator();
        while (it.hasNext()) {
            TaskInfo taskInfo = it.next();
            if (taskInfo.getId()==id) {
                it.remove();
            }
        }
    }

    /**
     * Matches names through StringUtils.isEqual and removes every entry whose name matches.
     */
    public void removeByName(String name) {
        Iterator<TaskInfo> it = taskInfos.iterator();
        while (it.hasNext()) {
            TaskInfo taskInfo = it.next();
            if (StringUtils.isEqual(taskInfo.getName(), name)) {
                it.remove();
            }
        }
    }

    private void registerListener(final WeakReference<StoreFragment> reference) {
        // Removing the previous listener first keeps at most one listener from this manager
        // registered.
        if (downloadListener!=null) {
            FileDownloader.getImpl().removeServiceConnectListener(downloadListener);
        }
        downloadListener = new FileDownloadConnectListener() {
            @Override
            public void connected() {
                // The fragment may already be gone through the WeakReference; in that case the
                // event is ignored.
                if (reference==null || reference.get()==null) {
                    return;
                }
                // Both connect and disconnect trigger the same refreshBooks call, so the list
                // reflects either service state.
                reference.get().refreshBooks();
            }

            @Override
            public void disconnected() {
                if (reference==null || reference.get()==null) {
                    return;
                }
                reference.get().refreshBooks();
            }
        };

        FileDownloader.getImpl().addServiceConnectListener(downloadListener);
    }

    private void unregisterListener() {
        // 解注册
        FileDownloader.getImpl().removeServiceConnectListener(downloadListener);
        // Clearing the field keeps the next registerListener from removing this listener a second
        // time.
        downloadListener = null;
    }

    public void startDownload(WeakReference<StoreFragment> reference) {
        // Binding and listener registration happen only while the service is disconnected; if it
        // is already connected, the call does nothing and the reference passed in is not used.
        if (!FileDownloader.getImpl().isServiceConnected()) {
            FileDownloader.getImpl().bindService();
            registerListener(reference);
        }
    }

    public void reset() {
        // The listener is removed before the collections are cleared, so a connect event arriving
        // afterwards is not forwarded to the fragment.
        unregisterListener();
        clearAll();
    }

    public boolean isRunning() {
        return FileDownloader.getImpl().isServiceConnected();
    }

    public TaskInfo getTaskAt(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getTaskCount()-1.
        return taskInfos.get(index);
    }

    public TaskInfo findTaskById(int id) {
        // Linear scan that returns the first matching entry, or null when none matches.
        for (TaskInfo taskInfo : taskInfos) {
            if (taskInfo.getId()==id) {
                return taskInfo;
            }
        }
        return null;
    }

    public TaskInfo findTaskByName(String name) {
        for (TaskInfo taskInfo : taskInfos) {
            if (StringUtils.isEqual(taskInfo.getName(), name)) {
                return taskInfo;
            }
        }
        return null;
    }

    public int queryStatus(int id, String path) {
        return FileDownloader.getImpl().getStatus(id, path);
    }

    public long getDownloadedBytes(int id) {
        return FileDownloader.getImpl().getSoFar(id);
    }

    public long getTotalBytes(int id) {
        return FileDownloader.getImpl().getTotal(id);
    }

    public int getTaskCount() {
        return taskInfos.size();
    }

    /**
     * Returns null for an empty url. An empty path is replaced by the default save path, and the
     * id comes from url plus path, so the same pair always yields the same entry. A new entry is
     * named "id" plus its id, for example "id12345".
     */
    public TaskInfo obtainTask(String downUrl, String filePath) {
        if (TextUtils.isEmpty(downUrl)) {
            return null;
        }
        if (TextUtils.isEmpty(filePath)) {
            filePath = resolveFileName(downUrl);
        }
        int taskId = FileDownloadUtils.generateId(downUrl, filePath);

        TaskInfo existTaskInfo = findTaskById(taskId);
        if (existTaskInfo!=null) {
            return existTaskInfo;
        }

        TaskInfo newTaskInfo = new TaskInfo();
        newTaskInfo.setId(taskId);
        newTaskInfo.setName("id"+taskId);
        newTaskInfo.setUrl(downUrl);
        newTaskInfo.setPath(filePath);
        taskInfos.add(newTaskInfo);

        return newTaskInfo;
    }

    public TaskInfo obtainNamedTask(String downUrl, String filePath, String name) {
        if (TextUtils.isEmpty(downUrl)) {
            return null;
        }
        if (TextUtils.isEmpty(filePath)) {
            filePath = resolveFileName(downUrl);
        }
        int taskId = FileDownloadUtils.generateId(downUrl, filePath);

        // A matching id returns the existing entry unchanged, so the name argument is then
        // ignored.
        TaskInfo existTaskInfo = findTaskById(taskId);
        if (existTaskInfo!=null) {
            return existTaskInfo;
        }

        TaskInfo newTaskInfo = new TaskInfo();
        newTaskInfo.setId(taskId);
        newTaskInfo.setName(name);
        newTaskInfo.setUrl(downUrl);
        newTaskInfo.setPath(filePath);
        taskInfos.add(newTaskInfo);

        return newTaskInfo;
    }

    public String resolveFileName(String downUrl) {
        // An empty url returns null, and obtainTask and obtainNamedTask check for that case before
        // they call this method.
        if (TextUtils.isEmpty(downUrl)) {
            return null;
        }
        return FileDownloadUtils.getDefaultSaveFilePath(downUrl);
    }

    /**
     * Only FileDownloadStatus.completed counts; every other status returns false.
     */
    public boolean isCompleted(int status) {
        return status==FileDownloadStatus.completed;
    }
}
