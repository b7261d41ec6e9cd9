package com.pelvivia.xy.main.download;

import com.liulishuo.filedownloader.util.FileDownloadHelper;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

/**
 * Generates download ids from the target path only; the url is not part of the id.
 */
public class FileNameHasher implements FileDownloadHelper.IdGenerator {

    @Override
    public int transOldId(int id, String url, String path, boolean pathAsDirectory) {
        return generateId(url, path, pathAsDirectory);
    }

    @Override
    public int generateId(String url, String path, boolean pathAsDirectory) {
        if (pathAsDirectory) {
            return FileDownloadUtils.md5(FileDownloadUtils.formatString("p%s@dir", path)).hashCode();
        } else {
            return FileDownloadUtils.md5(FileDownloadUtils.formatString("p%s", path)).hashCode();
        }
    }
}
