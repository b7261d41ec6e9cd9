/*
 * Shows books in a RecyclerView grid and drives each book's offline-package download from its
 * cell. When showAddItem is true, one extra last cell acts as an "add" tile that opens the store
 * tab. bindItem looks up the book's TaskInfo in the DownloadManager singleton by the key book id +
 * name, stores its id in the holder and tags the views with the holder. bindBook then sets the
 * ribbons, progress bar and click handlers. A click either opens an unpacked book, pauses or
 * resumes a known task, or asks for a zip URL through a cloud function and starts a FileDownloader
 * task. All tasks share one listener, which routes callbacks to the holder whose taskId still
 * matches the task.
 */
package com.pelvivia.xy.main.download;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bmob.minisdk.CmobQuery;
import cn.bmob.minisdk.listener.XListener;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.pelvivia.xy.main.GlideApp;
import com.pelvivia.xy.main.MainActivity;
import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.PageActivity;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.bean.Book;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.common.DeviceInfo;
import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.common.NetworkUtil;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.pay.BaseListAdapter;
import com.pelvivia.xy.main.pay.gateway.PayManager;
import com.pelvivia.xy.main.activity.PayActivity;
import com.pelvivia.xy.main.util.CrashHandler;
import com.pelvivia.xy.main.util.CustomProgressBar;
import com.pelvivia.xy.main.zip.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple grid view adapter. You should create the viewHolder instance in
 * createItemHolder method, and bind the data in bindItem method
 */
public class BookGridAdapter extends BaseListAdapter {

    /**
     * Adds one extra last item (the add tile) when true. It also decides which ribbons and menu
     * entries appear: the unlocked and update ribbons and the delete entry need it true, while the
     * downloaded ribbon and cancel-download entry need it false.
     */
    private boolean showAddItem=false;

    /**
     * Only stores the flag; the list items themselves are managed by BaseListAdapter.
     */
    public BookGridAdapter(Context context,boolean showAdd) {
        super(context);
        this.showAddItem=showAdd;

    }

    /**
     * viewType is ignored, so the add tile and book cells share one layout and one holder type;
     * bindBook tells them apart by position.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createItemHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {

        // The cast holds because onCreateViewHolder only ever creates BookViewHolder instances.
        bindItem((BookViewHolder) baseHolder, position);
    }

    /**
     * 保证下载监听时要更新的View可以找到
     */
    private FileDownloadListener downloadListener=new FileDownloadSampleListener() {

        //通过viewHolder中的taskId查找holder可以解决缓存布局和下载时taskId不匹配的问题。
        private BookViewHolder findHolder(BaseDownloadTask task){

            // A recycled holder may now show another book, so the tag alone is not enough. For
            // example, if the tag points at a holder that was rebound from task 7 to task 12, a
            // callback for task 7 returns null and leaves that cell alone.
            BookViewHolder holder=(BookViewHolder)task.getTag();
            if (holder!=null&&holder.taskId==task.getId()){   //直接查找到匹配的holder
                return holder;
            }

            //缓存布局与下载时taskId不匹配，不处理
            return null;
        }

        // Switches the cell's bar to spinning while the task waits in the queue.
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            super.pending(task, soFarBytes, totalBytes);


            BookViewHolder holder=findHolder(task);
            if (holder==null){//缓存布局与下载时taskId不匹配，直接return
                return;
            }

            holder.updateDownloadState(FileDownloadStatus.pending,soFarBytes,totalBytes);

            LogUtil.log("downloadManage","pending");

        }

        // Only logs after the holder check; the bar is left as pending set it.
        @Override
        protected void started(BaseDownloadTask task) {
            super.started(task);

            BookViewHolder holder=findHolder(task);
            if (holder==null){//缓存布局与下载时taskId不匹配，直接return
                return;
            }
            LogUtil.log("downloadManage","started");

        }

        // Keeps the spinner going until the first progress callback arrives.
        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
            super.connected(task, etag, isContinue, soFarBytes, totalBytes);
            BookViewHolder holder=findHolder(task);
            if (holder==null){//缓存布局与下载时taskId不匹配，直接return
                return;
            }
            holder.updateDownloadState(FileDownloadStatus.connected,soFarBytes,totalBytes);
            LogUtil.log("downloadManage","connected");

        }

        // Each callback redraws the arc from the byte counts, at most about 100 times per task
        // because of setCallbackProgressTimes(100).
        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            super.progress(task, soFarBytes, totalBytes);
            BookViewHolder holder=findHolder(task);
            if (holder==null){//缓存布局与下载时taskId不匹配，直接return
                return;
            }
            LogUtil.log("downloadManage","progress:"+soFarBytes+"/"+totalBytes);
            holder.updateDownloadState(FileDownloadStatus.progress,soFarBytes,totalBytes);
        }
        // Resets the cell, explains the failure in a toast, reports it and drops the task from
        // DownloadManager so a later click starts over.
        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            super.error(task, e);
            BookViewHolder holder=findHolder(task);
            if (holder==null){
                return;
            }
            // This return comes before the bar reset and before both removals, so the task stays
            // registered with DownloadManager.
            if (StringUtils.contains(e.getMessage(),"not equal total")){
                //文件长度错误，直接忽略，不报错
                return;
            }
            // Passing the error state makes updateProgress stop and hide the bar, whatever byte
            // counts the task reports.
            holder.updateProgress(FileDownloadStatus.error,task.getLargeFileSoFarBytes(),task.getLargeFileTotalBytes());

            // The message checks run in order: a permission problem first, then unresolved host or
            // timeout as a network problem, and any other text is shown as it is.
            if (StringUtils.contains(e.getMessage(),"permission")){
                ToastUtil.showShortToastText(context,"下载失败，请先到手机设置打开SD卡访问权限");
            } else if (StringUtils.contains(e.getMessage(),"No address associated with hostname")
                    ||StringUtils.contains(e.getMessage(),"timeout")
                    ){
                ToastUtil.showShortToastText(context,"下载失败，请检查您的网络连接或网络访问权限");
            }else {
                ToastUtil.showShortToastText(context,"下载失败 "+e.getMessage());

            }
            // A crash report goes out for every error that passes the length-mismatch check,
            // whichever toast was shown.
            CrashHandler.sendCrashReport("下载失败-联通宽带1："+e.getMessage()+e.getLocalizedMessage(),context.getApplicationContext());
            // Error and completed call both removeTask and removeById, while paused calls only
            // removeTask.
            DownloadManager.getInstance().removeTask(task.getId());
            DownloadManager.getInstance().removeById(task.getId());
        }

        // A pause either leaves a paused arc or clears the cell, depending on whether
        // DownloadManager still knows the task id.
        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            super.paused(task, soFarBytes, totalBytes);
            BookViewHolder holder=findHolder(task);
            if (holder==null){//缓存布局与下载时taskId不匹配，直接return
                return;
            }

            // If the task id is no longer known to DownloadManager, the bar is reset instead of
            // showing a paused arc.
            if (DownloadManager.getInstance().findTaskById(task.getId()) != null) {

                holder.updateProgress(FileDownloadStatus.paused,soFarBytes,totalBytes);

            } else {
                holder.updateProgress(0,0,0);
            }
            // Only removeTask runs here; removeById is left out, unlike in error and completed.
            DownloadManager.getInstance().removeTask(task.getId());
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            super.completed(task);
            // When no holder matches, the unzip in finishDownload does not run from this callback;
            // bindBook's completed branch can still run it later when the cell is bound again.
            BookViewHolder holder=findHolder(task);
            if (holder==null){//缓存布局与下载时taskId不匹配，直接return
                return;
            }
            LogUtil.log("downloadManage","completed:"+task.getId());
            // 下载成功后需要更新
            holder.finishDownload(task.getId());
            // finishDownload reads the zip path through findTaskById, so it has to run before
            // these removals.
            DownloadManager.getInstance().removeTask(task.getId());
            DownloadManager.getInstance().removeById(task.getId());

        }
    };


    /**
     * Inflates main_griditem without attaching it, because RecyclerView adds the view itself.
     */
    public BookViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_griditem, parent, false);
        return new BookViewHolder(v);
    }

    /**
     * With showAddItem the add tile is the last position. For example, 5 books give a count of 6:
     * positions 0 to 4 are books and 5 is the tile.
     */
    @Override
    public int getItemCount() {
        if (showAddItem){
            return super.getItemCount()+1;
        }
        return super.getItemCount();
    }

    /**
     * Uses the same position test as bindBook to find the add tile, so both methods agree on which
     * cell is the tile.
     */
    public void bindItem(BookViewHolder holder, final int position) {
        // 最后一个空的
        if (showAddItem&&position >= getItemCount()-1) {             //添加按钮
            // Resetting taskId to 0 stops a recycled holder from matching callbacks of a task it
            // showed earlier.
            holder.setTaskId(0);
            // The click listeners read the holder back from these tags instead of capturing it.
            holder.itemView.setTag(holder);
            holder.updateRibbon.setTag(holder);
            holder.bindBook(null,position,null, context);

        } else {
            Book book = (Book) getItem(position);
            // The key is the book id and name joined with no separator. downloadZip, the click
            // handlers and the removal calls use the same key.
            TaskInfo taskInfo = DownloadManager.getInstance().findTaskByName(book.getId() + book.getName());
            if (taskInfo!=null){
                // findHolder compares this id with the id of each callback's task.
                holder.setTaskId(taskInfo.getId());
            }else{
                holder.setTaskId(0);
            }
            holder.itemView.setTag(holder);
            holder.updateRibbon.setTag(holder);
            holder.bindBook(book,position, taskInfo, context);
            // 刷新界面， 将监听重新设置
            if (taskInfo != null) {
                // Re-attaches the running task to this holder after rebinding, so progress keeps
                // flowing to the cell that now shows the book.
                DownloadManager.getInstance().setTaskListener(taskInfo.getId(), holder);

            }

        }
    }

    /**
     * An inner, non-static class, so it uses the adapter's context, showAddItem, items and notify
     * methods directly.
     */
    class BookViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private ImageView cover;
        private FrameLayout downloadedRibbon;
        private FrameLayout unlockedRibbon;
        private FrameLayout updateRibbon;
        private ImageView deleteButton;
        /**
         * The id of the download this cell shows, or 0 for none; findHolder compares it with each
         * callback's task id.
         */
        private int taskId;
        private CustomProgressBar progressBar;
        /**
         * This is null for the add tile, which is why the book handlers are only installed in the
         * book branch of bindBook.
         */
        private Book book;

        public void setTaskId(int taskId) {
            this.taskId = taskId;
        }
        /**
         * Turns a completed zip into an unpacked book. A full package deletes the old folder, is
         * unpacked, has its version read and is saved to the database. A path containing "rest-"
         * is unpacked over the existing files and skips the database steps. The zip is deleted
         * afterwards.
         */
        public void finishDownload(final int completedTaskId) {

            progressBar.stop();
            progressBar.setVisibility(View.GONE);
            try {
                // Only paths without "rest-" clear the book's folder, so a "rest-" zip adds files
                // to what is already there. The path comes from the zip URL's file name (see
                // downloadZip).
                if (!StringUtils.contains(DownloadManager.getInstance().findTaskById(completedTaskId).getPath(),"rest-")) {
                    FileUtil.deleteRecursively(FileUtil.getFileDir(context)+book.getLocalPathFlag() + File.separator);
                }
                 // The zip is unpacked into the app file directory itself; a false result leads to
                 // the parse-failure toast.
                 if (ZipUtil.unzip(new File(DownloadManager.getInstance().findTaskById(completedTaskId).getPath()), new File(FileUtil.getFileDir(context)))) {
                     boolean success=true;
                     if (!StringUtils.contains(DownloadManager.getInstance().findTaskById(completedTaskId).getPath(),"rest-")) {
                         //更新本地数据库文件版本号
                         int vercode = FileUtil.readPlistVersion(context, book);
                         FileUtil.copyDatabaseFile(context, book.getLocalPathFlag(), vercode);
                         // A downFlag of 2 is the value that bindBook and the long-click menu
                         // check for the downloaded ribbon and the delete entry.
                         book.setDownFlag(2);
                         book.setZipVerCodeLocal(vercode);
                         try {
                             MyApplication.getInstance().getDb().saveOrUpdate(book);
                         } catch (Exception e) {
                            CrashHandler.sendCrashReport("下载失败-更新本地数据库失败："+e.getMessage(),context.getApplicationContext());
                             e.printStackTrace();
                             // A failed database save only changes the toast to a pull-to-refresh
                             // hint; the unpacked files stay.
                             success=false;
                         }
                     }
                     if (success) {
                         // The cast to MainActivity means the adapter must be built with a
                         // MainActivity context.
                         downloadedRibbon.setVisibility(View.VISIBLE);
                         ((MainActivity) context).reloadLocalTab();
                         ToastUtil.showShortToastText(context, "下载成功:" + book.getName());

                     }else {
                         ToastUtil.showShortToastText(context, "请手动下滑刷新");
                     }
                } else {
                    ToastUtil.showShortToastText(context, "解析失败!请重新下载");
                }

                // Runs after both a good and a bad unzip, but an exception thrown earlier skips it
                // and leaves the zip in place.
                FileUtil.deleteRecursively(DownloadManager.getInstance().findTaskById(completedTaskId).getPath());
            } catch (Exception e) {
                // Any exception in the block, including a failed task lookup, ends here with the
                // generic failure toast.
                ToastUtil.showShortToastText(context, "下载失败!请重新下载");
            }
        }

        /**
         * Draws a finished or stalled state. With both counts positive the arc is soFar*360/total;
         * for example, 50 of 200 bytes gives 90 degrees. The switch then decides the final look.
         * Paused keeps the bar visible and paused. Error and every other state, including 0
         * (FileDownloadStatus.INVALID_STATUS), stop and hide it.
         */
        public void updateProgress(int downLoadState,long soFarBytes,long totalBytes) {

            progressBar.setVisibility(View.VISIBLE);
            if (soFarBytes > 0 && totalBytes > 0) {
                // The multiplication is done in long before the division, so large byte counts do
                // not lose precision in the int cast.
                float degrees = (float) (soFarBytes * 360) / totalBytes;
                progressBar.startSweep((int) degrees);
            } else {
                progressBar.stop();
                progressBar.setVisibility(View.GONE);
            }
            switch (downLoadState){
                case FileDownloadStatus.paused:
                    //暂停状态
                    progressBar.setVisibility(View.VISIBLE);

                    progressBar.pause();
                    break;

                case FileDownloadStatus.error:
                    //错误状态
                    progressBar.stop();
                    progressBar.setVisibility(View.GONE);
                    break;

                default:
                    progressBar.stop();
                    progressBar.setVisibility(View.GONE);
            }

        }

        /**
         * Draws an active download. Pending, started and connected spin; progress and any other
         * status sweep an arc of soFar/total*360 degrees. For example, 50 of 200 bytes gives 0.25,
         * which is 90 degrees. An unknown total leaves the ratio at 0 and the arc empty.
         */
        public void updateDownloadState(int status,long soFarBytes,long totalBytes) {

            float progress=0;
            if (soFarBytes > 0 && totalBytes > 0) {
                progress = (float) soFarBytes/totalBytes ;

            }

                progressBar.setVisibility(View.VISIBLE);
                switch (status){
                    case FileDownloadStatus.pending:
                        progressBar.startSpin();
                        break;
                    case FileDownloadStatus.connected:
                        progressBar.startSpin();
                        break;
                    case FileDownloadStatus.progress:
                        progressBar.setVisibility(View.VISIBLE);

                        progressBar.startSweep((int) (progress*360));
                        break;
                    case FileDownloadStatus.started:
                        progressBar.startSpin();
                        break;
                    default:

                        progressBar.setVisibility(View.VISIBLE);

                        progressBar.startSweep((int) (progress*360));

                }
            
        }
        
        /**
         * Looks up the child views once so that binding does not repeat findViewById.
         */
        public BookViewHolder(View itemView) {
            super(itemView);
            itemView.setClickable(true);
            cover = (ImageView) itemView.findViewById(R.id.bookCover);
            title = (TextView) itemView.findViewById(R.id.bookTittle);
            deleteButton = (ImageView) itemView.findViewById(R.id.delete);
            downloadedRibbon = (FrameLayout) itemView.findViewById(R.id.ribbon_downloaded);
            unlockedRibbon = (FrameLayout) itemView.findViewById(R.id.ribbon_unlocked);
            updateRibbon = (FrameLayout) itemView.findViewById(R.id.ribbon_update);
            progressBar = (CustomProgressBar) itemView.findViewById(R.id.my_progress);

        }
        /**
         * Passes the book id and last page to PageActivity, started for a result with request code
         * 1 through MainActivity.
         */
        public void openBook(final Book book){

            Intent intent = new Intent(context, PageActivity.class);
            intent.putExtra("BookID", book.getId());
            intent.putExtra("LastPage", book.getLastPage());
            ((MainActivity) context).startActivityForResult(intent,1);
        }
        /**
         * Deletes the book's files, removes it from the list and shifts the cells below it.
         */
        private void removeBook(Book book,int position){
            FileUtil.deleteBookFiles(context, book, true);

            getItems().remove(position);
            notifyItemRemoved(position);
            // Cells after the removed one are rebound so that the positions their long-click
            // handlers captured move up. For example, 5 books plus the add tile with position 2
            // removed gives a count of 5, so positions 2 to 4 are refreshed.
            if (position != getItemCount()) {
                notifyItemRangeChanged(position, getItemCount() - position);
            }
        }
        /**
         * Without a network it only shows a toast. A known task is paused if it is running and
         * restarted otherwise. A book whose folder and zu.l file already exist is opened. In every
         * other case a zip URL is requested and downloaded.
         */
        private void startDownloadIfNeeded(final BookViewHolder holder,final Book book){

            if (!NetworkUtil.isNetworkAvailable(context)) {
                ToastUtil.showShortToastText(context, "网络无法连接");
                return;
            }
            TaskInfo taskInfo = DownloadManager.getInstance().findTaskByName(book.getId() + book.getName());
            if (taskInfo!=null) {
                int status = DownloadManager.getInstance().queryStatus(taskInfo.getId(), taskInfo.getPath());

                // Pending is not in this list, so clicking a pending task passes it to startTask
                // again.
                if (status == FileDownloadStatus.connected
                        || status == FileDownloadStatus.progress
                        || status == FileDownloadStatus.started) {//下载中状态
                    //暂停下载

                    FileDownloader.getImpl().pause(holder.taskId);
                    LogUtil.log("startDownload", "pause:"+status);

                }else {
                    // Used for tasks in states such as paused, error or invalid; startTask builds
                    // a fresh task for the same URL and path.
                    startTask(holder, taskInfo);
                }
            }else if (FileUtil.isDirectory(FileUtil.getFileDir(context) + book.getLocalPathFlag())
                   && FileUtil.isFile(FileUtil.getFileDir(context) + book.getLocalPathFlag() + "/zu.l")
                   ) {
                // The folder and its zu.l file are the same test the cell click uses to treat a
                // book as unpacked.
                openBook(book);
             } else{


                ToastUtil.showShortToastText(context, "开始下载课本离线数据包…请稍候");

                // The prefix is checked for "rest-" by the cell click's confirmation text, and it
                // is sent here as part of the requested name.
                String pref=FileUtil.getZipPathPrefix(context,book);
                JSONObject obj=new JSONObject();
                try {
                    obj.put("id",book.getId());
                    obj.put("localPathFlag",book.getLocalPathFlag());
                    obj.put("name",pref+book.getLocalPathFlag());
                    obj.put("source", AppConfig.getUserName(context));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 先调用bmob云函数获取新零压缩包下载地址
                CmobQuery.queryNormal(context, obj, "get_book_zipurl", new XListener() {
                    @Override
                    public void onSuccess(JsonElement jsonElement) {
                        JsonObject jres =jsonElement.getAsJsonObject();
                        String zipUrl=jres.get("zipDownURL").getAsString();
                        downloadZip(holder,book,zipUrl);

                    }

                    @Override
                    public void onFailure(int i, String s) {
                        LogUtil.log("bmob",i+s);
                        //失败时使用备用下载地址
                        downloadZip(holder,book,book.getZipDownURL1());
                    }
                });
             }
        }
        /**
         * Refuses to start when the SD card has under 100 MB free or the URL is not valid.
         * Otherwise it creates or reuses the named task and starts it.
         */
        private void downloadZip(final BookViewHolder holder,final Book book,String zipUrl){
            if (DeviceInfo.getSdCardAvailableMb()<100){

                ToastUtil.showShortToastText(context.getApplicationContext(),"SD卡空间不足，请清理后再下载");

            } else if (URLUtil.isValidUrl(zipUrl)) {
                // The target path is the file directory plus the URL's file name, so whether
                // finishDownload treats the zip as a "rest-" package depends on that name.
                TaskInfo taskInfo = DownloadManager.getInstance().obtainNamedTask(zipUrl, FileUtil.getFileDir(context) + StringUtils.getUrlFileName(zipUrl), book.getId() + book.getName());
                // Setting taskId before startTask lets findHolder accept this task's callbacks.
                holder.setTaskId(taskInfo.getId());
                startTask(holder, taskInfo);
            }else{
                ToastUtil.showShortToastText(context, "获取下载地址失败，请重连网络后重试");
            }
        }
        private void startTask(BookViewHolder holder,TaskInfo taskInfo) {


            // Each run gets a new BaseDownloadTask built from the stored URL and path, with the
            // shared listener and a "Connection: close" header.
            BaseDownloadTask task = FileDownloader.getImpl().create(taskInfo.getUrl())
                    .setPath(taskInfo.getPath()).setCallbackProgressTimes(100)
                    .addHeader("Connection", "close")
                    .setListener(downloadListener);

            // The task is registered and the holder attached before start() is called.
            DownloadManager.getInstance().addTask(task);
            // 刷新界面， 将监听重新设置
            DownloadManager.getInstance().setTaskListener(taskInfo.getId(), holder);
            
            task.start();
            LogUtil.log("startDownload", "startDownload:"+taskInfo.getName());
        }
        /**
         * Fills the cell and installs its handlers. The add tile gets a fixed icon, title and a
         * store click. A book cell gets its cover, ribbons, the bar state restored from
         * DownloadManager, and click, update-ribbon and long-click handlers.
         */
        public void bindBook(final Book book,final int position, TaskInfo taskInfo, final Context context) {
            this.book=book;
           if (showAddItem&&position >= getItemCount()-1) {

               cover.setScaleType(ImageView.ScaleType.CENTER);
               GlideApp.with(context)
                       .load(R.drawable.item_add)
                       .centerInside()
                       .placeholder(R.drawable.loading)
                       .error(R.drawable.deafult_cover)
                       .dontAnimate()
                       .into(cover);
               title.setText("添加新课本");
               downloadedRibbon.setVisibility(View.GONE);
               unlockedRibbon.setVisibility(View.GONE);
               updateRibbon.setVisibility(View.GONE);
               // The add tile may reuse a holder that was showing a download, so the bar is
               // cleared here.
               progressBar.stop();
               progressBar.setVisibility(View.GONE);

               itemView.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       //跳转到商店
                      ((MainActivity)context).showStoreTab(true);
                   }
               });

           }else {

               cover.setScaleType(ImageView.ScaleType.FIT_XY);
               GlideApp.with(context)
                       .load(book.getCover1(context))
                       .dontTransform()
                       .placeholder(R.drawable.loading)
                       .error(R.drawable.deafult_cover)
                       .dontAnimate()
                       .into(cover);
               title.setText(book.getName());
               LogUtil.log("book",book.getName()+" id:"+book.getId()+" pos:"+position+" count:"+getItemCount());
               // The ribbon conditions depend on showAddItem: the downloaded ribbon shows only
               // without the add tile, and the unlocked and update ribbons only with it.
               downloadedRibbon.setVisibility(!showAddItem&&book.getDownFlag()==2 ? View.VISIBLE : View.GONE);
               unlockedRibbon.setVisibility(showAddItem&&FileUtil.isBookAvailable(context, book) ? View.VISIBLE : View.GONE);
               updateRibbon.setVisibility(showAddItem&&book.isZipNeedRefresh(context) ? View.VISIBLE : View.GONE);
               updateRibbon.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {

                       // The holder is read from the tag set in bindItem, so the handler uses
                       // whatever book the holder holds when clicked.
                       BookViewHolder holder=(BookViewHolder)v.getTag();

                       // Offline the old copy is kept: startDownloadIfNeeded then only shows its toast.
                       if (NetworkUtil.isNetworkAvailable(context)) FileUtil.deleteBookFiles(context, holder.book, true);

                       startDownloadIfNeeded(holder,holder.book);

                   }
               });


               //如果该书已经下载且在下载状态中则更新下载进度
               if (taskInfo!=null){
                   // If the download service is not running, the bar is hidden even when a
                   // TaskInfo exists.
                   if (DownloadManager.getInstance().isRunning()){
                       int status = DownloadManager.getInstance().queryStatus(taskInfo.getId(), taskInfo.getPath());
                       // Waiting, started or connected tasks get a spinner; every other status is
                       // checked against the files on disk first.
                       if (status == FileDownloadStatus.pending
                               || status == FileDownloadStatus.started
                               || status == FileDownloadStatus.connected) {
                           //等待、已开始或已连接时转圈显示
                           updateDownloadState(status, DownloadManager.getInstance().getDownloadedBytes(taskInfo.getId()),
                                   DownloadManager.getInstance().getTotalBytes(taskInfo.getId()));
                       }else{
                           //检查文件是否存在,如果文件真实存在，则完成下载。否则重置progressBar状态为0并当作普通状态处理
                           if (!new File(taskInfo.getPath()).exists()&&!new File(FileDownloadUtils.getTempPath(taskInfo.getPath())).exists()){
                               // When neither the target file nor FileDownloader's temp file
                               // exists, the bar is reset whatever the stored status says.
                               updateProgress(status, 0,0);
                           }else if(DownloadManager.getInstance().isCompleted(status)){
                               // A task that completed while its cell was off-screen is unpacked
                               // now. As in the completed callback, finishDownload runs before the
                               // task is removed.
                               finishDownload(taskInfo.getId());
                               DownloadManager.getInstance().removeTask(taskInfo.getId());
                               DownloadManager.getInstance().removeById(taskInfo.getId());
                           }else if ( status == FileDownloadStatus.progress){
                               updateDownloadState(status, DownloadManager.getInstance().getDownloadedBytes(taskInfo.getId()),
                                       DownloadManager.getInstance().getTotalBytes(taskInfo.getId()));

                               } else {

                               // Paused, error and other states go through updateProgress, so only
                               // a paused task keeps a visible arc.
                               updateProgress(status, DownloadManager.getInstance().getDownloadedBytes(taskInfo.getId()),
                                       DownloadManager.getInstance().getTotalBytes(taskInfo.getId()));
                           }
                       }
                   }else {   //下载服务未运行
                       progressBar.stop();
                       progressBar.setVisibility(View.GONE);
                   }
               }else{
                   progressBar.stop();
                   progressBar.setVisibility(View.GONE);
               }
               //下载状态更新后，此处需要重新设定
               itemView.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                        BookViewHolder holder=(BookViewHolder)v.getTag();

                       if (FileUtil.isDirectory(FileUtil.getFileDir(context) + holder.book.getLocalPathFlag())
                               && FileUtil.isFile(FileUtil.getFileDir(context) + holder.book.getLocalPathFlag() + "/zu.l")
                               ) {

                           if (holder.book.isZipNeedRefresh(context) ) {
                               // Choosing "keep as is" opens the current copy; "update now"
                               // deletes it when online and downloads again.
                               new MaterialDialog.Builder(context)
                                       .content("该书内容当前有更新，若您使用的是旧版课本，请不要更新，确定更新吗？")
                                       .positiveText("保持现状")
                                       .onPositive(new MaterialDialog.SingleButtonCallback() {
                                           @Override
                                           public void onClick(MaterialDialog dialog, DialogAction which) {
                                               openBook(holder.book);
                                           }
                                       })
                                       .neutralText("立即更新")
                                       .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                           @Override
                                           public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                               if (NetworkUtil.isNetworkAvailable(context)) FileUtil.deleteBookFiles(context, holder.book, true);

                                               startDownloadIfNeeded(holder,holder.book);

                                           }
                                       })
                                       .show();


                           }else {
                               openBook(holder.book);
                           }
                       } else if (DownloadManager.getInstance().findTaskByName(holder.book.getId() + holder.book.getName()) != null) {
                           startDownloadIfNeeded(holder,holder.book);
                       } else {

                           // A prefix containing "rest-" changes only the confirmation text; the
                           // download path is the same in both cases.
                           String warnInfo=StringUtils.contains(FileUtil.getZipPathPrefix(context,holder.book),"rest-")
                                   ?"继续为您下载已购课本剩余离线数据包"
                                   :"即将为您下载课本离线数据包："+holder.book.getName();

                           new MaterialDialog.Builder(context)
                                   .content(warnInfo)
                                   .positiveText(R.string.confirm)
                                   .onPositive(new MaterialDialog.SingleButtonCallback() {
                                       @Override
                                       public void onClick(MaterialDialog dialog, DialogAction which) {
                                           startDownloadIfNeeded(holder,holder.book);
                                       }
                                   })                                            .show();

                       }
                   }
               });
               // Builds the menu from the book's state. Unlock is always shown. Redownload needs
               // newer content, delete needs the add tile and a downFlag of 2, and cancel needs no
               // add tile plus a task that is neither completed nor invalid.
               itemView.setOnLongClickListener(new View.OnLongClickListener() {
                   @Override
                   public boolean onLongClick(View v) {

                       BookViewHolder holder=(BookViewHolder)v.getTag();
                       List<String> strList = new ArrayList<>();
                       strList.add(context.getString(R.string.unlock_one));
                       if (holder.book.isZipNeedRefresh(context)) {
                           strList.add(context.getString(R.string.redownload));
                       }

                       if (showAddItem&&holder.book.getDownFlag() == 2) {
                           strList.add(context.getString(R.string.delete_book));
                       }

                       TaskInfo taskInfo = DownloadManager.getInstance().findTaskByName(holder.book.getId() + holder.book.getName());
                       if (!showAddItem&&taskInfo != null) {

                           int status = DownloadManager.getInstance().queryStatus(
                                   taskInfo.getId(), taskInfo.getPath());

                           //未完成且状态有效时可取消下载
                           if (status != FileDownloadStatus.completed
                                   && status != FileDownloadStatus.INVALID_STATUS) {
                               strList.add(context.getString(R.string.cancel_download));
                           }
                       }

                       new MaterialDialog.Builder(context)
                               .items(strList)
                               .itemsCallback(new MaterialDialog.ListCallback() {
                                   @Override
                                   public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                       // Entries are matched by their displayed text against the
                                       // string resources, so those resources must stay distinct.
                                       String strText = (String) text;
                                       if (StringUtils.isEqual(strText, context.getString(R.string.delete_book))) {
                                           // 删除文件
                                           removeBook(holder.book,position);
                                           //将下载任务移除
                                           DownloadManager.getInstance().removeByName(holder.book.getId() + holder.book.getName());

                                       } else if (StringUtils.isEqual(strText, context.getString(R.string.unlock_one))) {
                                           //解锁一本课本
                                           // 检查付款处理
                                           PayManager payManager = new PayManager((MainActivity) context);
                                           // If verifyPurchase returns false, PayActivity is not
                                           // opened.
                                           if (!payManager.verifyPurchase(holder.book)) return;

                                           Intent intent = new Intent(context, PayActivity.class);
                                           intent.putExtra("bookId", holder.book.getId());
                                           ((MainActivity) context).startActivityForResult(intent, 2);
                                       } else if (StringUtils.isEqual(strText, context.getString(R.string.redownload))) {
                                           if (NetworkUtil.isNetworkAvailable(context)) FileUtil.deleteBookFiles(context, holder.book, true);
                                           startDownloadIfNeeded(holder,holder.book);

                                       } else if (StringUtils.isEqual(strText, context.getString(R.string.cancel_download))) {
                                           // Pauses using the holder's taskId and then deletes the
                                           // partial files, the target file and the named task.
                                           // The removal by name comes after the pause call.
                                           FileDownloader.getImpl().pause(holder.taskId);
                                           //将未下载完成的文件删除
                                            FileUtil.deleteBookFiles(context, holder.book, false);

                                           TaskInfo taskInfo = DownloadManager.getInstance().findTaskByName(holder.book.getId() + holder.book.getName());
                                           if (taskInfo != null) {

                                               File file = new File(taskInfo.getPath());     //删除下载过的文件
                                               file.delete();
                                               // (0,0,0) falls to the default branch of
                                               // updateProgress, which hides the bar.
                                               updateProgress(0,0,0);
                                           }
                                           //将下载任务移除
                                           DownloadManager.getInstance().removeByName(holder.book.getId() + holder.book.getName());
                                       }

                                   }
                               })
                               .show();
                       return true;
                   }
               });

           }
        }
    }

}
