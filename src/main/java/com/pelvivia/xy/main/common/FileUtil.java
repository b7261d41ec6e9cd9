/*
 * Provides static helpers for the app's local storage: it resolves a cached storage root, reads,
 * writes, copies, moves and deletes files and folders, encrypts and decrypts strings and streams
 * with the Conceal crypto library, and installs book content and databases. Book content arrives
 * through downloadBookZip, which asks CmobQuery for a zip URL and passes it to
 * downloadAndUnzipBook. That method unzips into getFileDir, reads the book's plist version, copies
 * its database into the app's databases folder and saves the Book row. Unlock checks decode the
 * stored auth code and look for "$id#" markers. openEncryptedStream is the shared reader, looking
 * in assets first and then in the file directory.
 */
package com.pelvivia.xy.main.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import cn.bmob.minisdk.CmobQuery;
import cn.bmob.minisdk.listener.XListener;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;
import com.google.gson.JsonElement;
import com.pelvivia.xy.main.MyApplication;
import com.pelvivia.xy.main.PageActivity;
import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.activity.MoreBookActivity;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.bean.Book;
import com.pelvivia.xy.main.bean.EnglishWord;
import com.pelvivia.xy.main.bean.Sentence;
import com.pelvivia.xy.main.bean.Word;
import com.pelvivia.xy.main.plist.PListParser;
import com.pelvivia.xy.main.plist.PListXMLHandler;
import com.pelvivia.xy.main.plist.domain.Dict;
import com.pelvivia.xy.main.util.AesUtil;
import com.pelvivia.xy.main.util.Base64KeyChain;
import com.pelvivia.xy.main.util.CrashHandler;
import com.pelvivia.xy.main.util.SecureRandomKeyChain;
import com.pelvivia.xy.main.zip.ZipUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;

/**
 * 文件、目录、流相关操作类
 */
public class FileUtil {
    /**
     * Log tag passed to LogUtil by the folder-copy and crypto helpers.
     */
    private static final String tag="FileUtil";
    /**
     * Separator between a file name and its extension, used by the name helpers and by
     * hasExtension to tell files from folders.
     */
    public static final String dot = ".";//点
    /**
     * Prefix of an unlocked book id: isUnlockedId builds the marker "$" + id + "#", so book 12 is
     * looked for as "$12#".
     */
    public static final String dollar = "$";//美元符号，用于标记解锁的书籍id
    /**
     * Terminator and delimiter of unlocked ids; isUnlockedOnServer and mergeIdLists split on it,
     * and mergeIdLists appends it after every id.
     */
    public static final String hash = "#";//井号,用于分割解锁的书籍id
    public static final String freeFlag = "free";//免费zip标志。
    public static final String restFlag = "rest";//不完整zip标志。
    public static final String allFlag = "all";//完整zip标志
    /**
     * In-memory cache of the storage root, filled by getRootDir when it computes the path. A value
     * already read back from preferences is not put into this field.
     */
    private static String rootDir;//缓存的根目录。

    /**
     * Resolves the storage root in three steps: the cached field, then the "FILE_ROOT" preference,
     * then the first app-specific external files directory, with shared external storage as a
     * fallback. The path ends with a separator, so callers append relative names directly. A
     * freshly computed path, including an empty one after a failure, is written back to
     * preferences.
     */
    public static String getRootDir(Context context) {
        if(!StringUtils.isEmpty(rootDir)){
            return rootDir;
        }
        String rootHave = PrefsUtil.getString(context, "FILE_ROOT", "");
        if(!StringUtils.isEmpty(rootHave)){
            return rootHave;
        }
        // ContextCompat returns one entry per storage volume; entry zero is the primary volume.
        File[] files = ContextCompat.getExternalFilesDirs(context, null);
        if (files[0] != null && files.length>0) {
            rootDir = files[0].getAbsolutePath() + File.separator;
        } else {
            try {
                // 获得外部存储路径
                rootDir=Environment.getExternalStorageDirectory().getPath() + File.separator + ""+ File.separator;
            } catch (Exception e) {
                // If the external storage lookup throws, the user is told, a crash report is sent,
                // and the root becomes empty, so later paths are resolved against the working
                // directory.
                ToastUtil.show(context,"");
                CrashHandler.sendCrashReport("", context);
                rootDir="";
            }
        }
        // Saving the result means later calls, and later launches, take the preference branch and
        // skip the storage lookups.
        PrefsUtil.putString2(context, "FILE_ROOT", rootDir);
        return rootDir;
    }
    /**
     * 获取file缓存实际路径
     */
    public static String getFileDir(Context context) {
        // 创建文件目录
        createDirs(getRootDir(context) + ""+ File.separator);
        // The directory is created on every call, so callers can write into the returned path
        // without checking that it exists.
        return getRootDir(context) + ""+ File.separator;
    }

    /**
     * 获取下载路径。
     */
    public static String getDownloadDir(Context context){
        // 创建文件目录
        createDirs(getRootDir(context) + "Download"+ File.separator);
        // The Download folder sits under the storage root and is created before its path is
        // returned.
        return getRootDir(context) + "Download"+ File.separator;
    }

    public static String getSeparator() {
        return ""+ File.separator;
    }

    /**
     * assets里封面等文件所在的目录前缀（assets根目录）
     */
    public static String getAssetDir() {
        return "";
    }


    /**
     * Reads the stream to its end into memory in 1 KB chunks and closes it. A null stream gives
     * null rather than an empty array.
     */
    public static byte[] readBytes(InputStream is) throws Exception {

        if (is == null) {
            return null;
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len;

        // read bytes from the input stream and store them in buffer
        while ((len = is.read(buffer)) != -1) {
            // write bytes from the buffer into output stream
            byteArrayOutputStream.write(buffer, 0, len);
        }

        // The input is closed here only on success; if read throws, the exception propagates and
        // the caller still owns the stream.
        is.close();
        byte[] bs = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();

        return bs;
    }



    /**
     * 读取源文件的流，并写入到目标文件
     *
     * @param ins
     * @param desFile
     */
    public static void writeStreamToFile(InputStream ins, File desFile) {
        // Copies ins into desFile in 8 KB blocks and closes both streams in every path. Errors are
        // printed, not thrown, so the caller cannot tell a partial copy from a full one.
        OutputStream os = null;
        try {
            os = new FileOutputStream(desFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // When the target cannot be opened, the input is still closed before returning, so
            // ownership of ins always passes to this method.
            IoUtil.closeQuietly(ins);
            return;
        }
        int bytesRead = 0;
        byte[] buffer = new byte[8192];
        try {
            while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        IoUtil.closeQuietly(os);
        IoUtil.closeQuietly(ins);
    }

    /**
     * 如果目录不存在则创建,注意：新建目录时使用dirPath必须是不带文件名的目录
     * @param dirPath 新建目录
     */
    public static void ensureDir(Context context,String dirPath) {
        // An empty path is replaced by the storage root, so the call still creates a usable
        // directory.
        if (StringUtils.isEmpty(dirPath)) {
            dirPath = getRootDir(context);
        }
        File dirFile = new File(dirPath);

        if (dirFile.exists() == false) {
            dirFile.mkdirs();
        }
    }


    /**
     * 创建文件夹（包括不存在的父目录）
     * @param dirPath 新建目录
     */
    public static void createDirs(String dirPath) {
        // Same as ensureDir but with no default: dirPath must be a directory path with no file
        // name, since every segment becomes a folder.
        File dirFile = new File(dirPath);

        if (dirFile.exists() == false) {
            dirFile.mkdirs();
        }
    }

    /**
     * 创建文件，如果父目录不存在请使用ensureParentDir()
     * @param filePath 新建文件
     */
    public static File createFile(String filePath){
        // Creates an empty file if none exists and returns it. The parent folder must already
        // exist, otherwise createNewFile throws and null is returned. An existing file is returned
        // untouched.
        File file=new File(filePath);
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                return null;
            }
        }
        return file;
    }

    /**
     * 读取文件内容
     *
     * @param filePath 文件路径
     * @param encoding 文件编码
     * @return
     */
    public static StringBuilder readText(String filePath, String encoding) {
        // Joins the file's lines with "\r\n", so whatever line endings the file had are
        // normalised. Returns null when the path is not a regular file. An I/O error is rethrown
        // as RuntimeException.
        StringBuilder builder = new StringBuilder("");
        File file = new File(filePath);
        if (file.isFile() == false) {
            return null;
        }
        InputStreamReader reader = null;
        BufferedReader bufReader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), encoding);
            bufReader = new BufferedReader(reader);
            String str = "";
            while ((str = bufReader.readLine()) != null) {
                // A separator is added only once the builder holds text, so empty lines at the
                // start of the file add nothing and the result begins at the first non-empty line.
                if (!builder.toString().equals("")) {
                    builder.append("\r\n");
                }
                builder.append(str);
            }
            // Closing again in finally is harmless because a second close of a reader has no
            // effect.
            bufReader.close();
            return builder;
        } catch (IOException e) {
            throw new RuntimeException("IOException occurred. ", e);
        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                    throw new RuntimeException("IOException occurred. ", e);
                }
            }

        }
    }

    /**
     * 写入(追加)文本到文件
     *
     * @param filePath
     * @param text
     * @param autoEndWithNewLine 是否追加到文件末尾
     */
    public static boolean writeText(String filePath, String text, boolean autoEndWithNewLine) {
        // The boolean goes to FileWriter as its append flag: true adds text to the end of the
        // file, false replaces the file. No newline is written in either case. Empty text returns
        // false without touching the file. Parent folders are created first.
        if (StringUtils.isEmpty(text)) {
            return false;
        }
        FileWriter writer = null;
        try {
            createParentDirs(filePath);
            writer = new FileWriter(filePath, autoEndWithNewLine);
            writer.write(text);
            writer.close();
            return true;
        } catch (IOException e) {
            throw new RuntimeException("IOException occurred. ", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    throw new RuntimeException("IOException occurred. ", e);
                }
            }
        }
    }

    /**
     * 写入文件,文件内容回车换行
     *
     * @param filePath
     * @param lines
     * @param autoEndWithNewLine 是否追加到文件末尾
     */
    public static boolean writeLines(String filePath, List<String> lines, boolean autoEndWithNewLine) {
        // Writes the lines separated by "\r\n", with none after the last, so the output reads back
        // through readLines to the same list. The boolean is FileWriter's append flag, as in
        // writeText. An empty or null list returns false.
        if (CollectionUtil.isEmpty(lines)) {
            return false;
        }
        FileWriter writer = null;
        try {
            createParentDirs(filePath);
            writer = new FileWriter(filePath, autoEndWithNewLine);
            int idxLine = 0;
            for (String line : lines) {
                // The post-increment makes only the first line skip the separator: lines "a","b"
                // become "a\r\nb".
                if (idxLine++ > 0) {
                    writer.write("\r\n");
                }
                writer.write(line);
            }
            writer.close();
            return true;
        } catch (IOException e) {
            throw new RuntimeException("IOException occurred. ", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    throw new RuntimeException("IOException occurred. ", e);
                }
            }
        }
    }

    /**
     * 写入文件,不追加
     *
     * @param filePath
     * @param text
     */
    public static boolean overwriteText(String filePath, String text) {
        // Replaces the file's contents with the text.
        return writeText(filePath, text, false);
    }

    /**
     * 写入文件,回车换行,不追加在文件末尾
     *
     * @param filePath
     * @param lines
     */
    public static boolean overwriteLines(String filePath, List<String> lines) {
        // Replaces the file's contents with the lines.
        return writeLines(filePath, lines, false);
    }

    /**
     * 写入文件，不追加
     *
     * @param filePath
     * @param data
     * @return
     */
    public static boolean writeStream(String filePath, InputStream data) {
        // Replaces the file with the stream's bytes.
        return writeStream(filePath, data, false);
    }

    /**
     * 写入文件
     *
     * @param filePath           绝对文件路径
     * @param data               待写入数据
     * @param autoEndWithNewLine 是否追加到文件末尾
     * @return
     */
    public static boolean writeStream(String filePath, InputStream data, boolean autoEndWithNewLine) {
        // A null path gives a null File, which the File overload does not accept.
        File file = null;
        if (filePath != null) {
            file = new File(filePath);
        }

        return writeStream(file, data, autoEndWithNewLine);
    }

    /**
     * 写入文件
     *
     * @param target 写入文件的File对象
     * @param data   待写入流数据
     * @return
     */
    public static boolean writeStream(File target, InputStream data) {
        // Replaces the target file with the stream's bytes.
        return writeStream(target, data, false);
    }

    /**
     * 写入文件
     *
     * @param target             写入文件的File对象
     * @param data               待写入流数据
     * @param autoEndWithNewLine 是否追加到文件末尾
     * @return
     */
    public static boolean writeStream(File target, InputStream data, boolean autoEndWithNewLine) {
        // Copies data into target in 1 KB chunks after creating missing parent folders. The
        // boolean is the FileOutputStream append flag. Failures are rethrown as RuntimeException,
        // so a false return never occurs. Both streams are closed in finally, but data is closed
        // only when the output stream was opened.
        OutputStream os = null;
        try {
            createParentDirs(target.getAbsolutePath());
            int len = 0;
            os = new FileOutputStream(target, autoEndWithNewLine);
            byte[] buff = new byte[1024];
            while ((len = data.read(buff)) != -1) {
                os.write(buff, 0, len);
            }
            os.flush();
        } catch (FileNotFoundException e) {
            throw new RuntimeException("FileNotFoundException occurred. ", e);
        } catch (IOException e) {
            throw new RuntimeException("IOException occurred. ", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                    data.close();
                } catch (IOException e) {
                    throw new RuntimeException("IOException occurred. ", e);
                }
            }
        }
        return true;
    }

    /**
     * Moves a file or folder by path; both paths must be non-empty, otherwise it throws before
     * touching the disk.
     */
    public static void moveFile(String srcFileName, String destFileName) {
        if (TextUtils.isEmpty(srcFileName) || TextUtils.isEmpty(destFileName)) {
            throw new RuntimeException("Both sourceFilePath and destFilePath cannot be null.");
        }
        File srcDir = new File(srcFileName);
        File destDir = new File(destFileName);
        renameFile(srcDir, destDir);
    }

    /**
     * moves directory or file.
     *
     * @param dir
     * @param destDir
     */
    public static void renameFile(File dir, File destDir) {
        // renameTo fails, for example, when source and target are on different file systems. In
        // that case the content is copied and the source removed, so the result matches a rename.
        if (!dir.renameTo(destDir)) {
            copyFile(dir.getAbsolutePath(), destDir.getAbsolutePath());
            deleteRecursively(dir.getAbsolutePath());
        }
    }

    /**
     * 复制文件
     *
     * @param source
     * @param target
     * @return
     */
    public static boolean copyFile(String source, String target) {

        // Opens the source and hands the stream to writeStream, which closes it. A missing source
        // raises RuntimeException instead of returning false.
        InputStream is = null;
        try {
            is = new FileInputStream(source);
        } catch (FileNotFoundException e) {
            throw new RuntimeException("FileNotFoundException occurred. ", e);
        }

        return writeStream(target, is);
    }

    /**
     * 将一个 Asset 文件复制到目标路径
     *
     * @param context
     * @param fileName assets 文件夹下的文件路径
     * @param target   目标路径
     */
    public static boolean copyAssetFile(Context context, String fileName, String target) {
        // Copies one asset to an absolute target path, creating the target's parent folders. If
        // the asset cannot be opened, the error is printed and a null stream reaches writeStream.
        AssetManager am = context.getAssets();
        InputStream is = null;
        try {
            is = am.open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return writeStream(target, is);
    }






    /**
     * 读取文本文件的内容
     *
     * @param filePath 文件路径
     * @return 文件行列表
     */
    public static List<String> readLines(String filePath, String encoding) {
        // Returns the file's lines without line terminators, null when the path is not a regular
        // file, and an empty list for an empty file. The encoding is passed to InputStreamReader,
        // so an unknown name raises an exception that is rethrown as RuntimeException.
        File file = new File(filePath);
        List<String> lines = new ArrayList<String>();
        if (file.isFile() == false) {
            return null;
        }
        InputStreamReader reader = null;
        BufferedReader bufReader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), encoding);
            bufReader = new BufferedReader(reader);
            String str = "";
            while ((str = bufReader.readLine()) != null) {
                lines.add(str);
            }
            bufReader.close();
            return lines;
        } catch (IOException e) {
            throw new RuntimeException("IOException occurred. ", e);
        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                    throw new RuntimeException("IOException occurred. ", e);
                }
            }

        }
    }

    /**
     * 获取文件名（不带扩展名）
     *
     * @param filePath
     * @return
     */
    public static String getFileNameWithoutExt(String filePath) {
        // Strips both the folder part and the last extension: "/a/b.txt" gives "b", "a.txt" gives
        // "a", and "/a.b/c" gives "c" because its only dot lies in a folder name.
        if (StringUtils.isEmpty(filePath)) {
            return filePath;
        }
        int extSepPos = filePath.lastIndexOf(dot);
        int dirSepPos = filePath.lastIndexOf(File.separator);

        if (dirSepPos == -1) {
            return (extSepPos != -1 ? filePath.substring(0, extSepPos) : filePath);
        }

        if (extSepPos == -1) {
            return filePath.substring(dirSepPos + 1);
        }

        // When the last dot comes before the last separator, the dot belongs to a folder, so only
        // the folder part is removed.
        return (dirSepPos < extSepPos ? filePath.substring(dirSepPos + 1, extSepPos) : filePath.substring(dirSepPos + 1));
    }

    /**
     * 获取文件名
     *
     * @param filePath
     * @return
     */
    public static String getFileName(String filePath) {
        // Returns the text after the last separator, or the whole string when there is none:
        // "/a/b.txt" gives "b.txt".
        if (StringUtils.isEmpty(filePath)) {
            return filePath;
        }
        int dirSepPos = filePath.lastIndexOf(File.separator);
        if (dirSepPos != -1) {
            filePath = filePath.substring(dirSepPos + 1);
        }

        return filePath;
    }

    /**
     * 获取文件的父路径
     *
     * @param filePath
     * @return
     */
    public static String getParentPath(String filePath) {
        // Returns everything before the last separator, with no trailing separator: "/a/b.txt"
        // gives "/a", and a bare name gives an empty string.
        if (StringUtils.isEmpty(filePath)) {
            return filePath;
        }
        int dirSepPos = filePath.lastIndexOf(File.separator);
        String parentPath = "";
        if (dirSepPos == -1) {
            return parentPath; // no parent dir
        }
        parentPath = filePath.substring(0, dirSepPos);
        return parentPath;
    }

    /**
     * 获取文件扩展名，不带 .
     *
     * @param filePath
     * @return
     */
    public static String getExtension(String filePath) {
        // Returns the text after the last dot when that dot is in the final segment: "/a/b.tar.gz"
        // gives "gz", while "/a.b/c" and "c" give an empty string. A blank input is returned as it
        // came.
        if (StringUtils.isBlank(filePath)) {
            return filePath;
        }

        int extPos = filePath.lastIndexOf(dot);
        int dirPos = filePath.lastIndexOf(File.separator);
        if (extPos == -1) {
            return "";
        }

        return (dirPos >= extPos ? "" : filePath.substring(extPos + 1));
    }

    /*
     * Creates any necessary but nonexistent parent directories of the specified file. Note that if this operation fails it may have
     * succeeded in creating some of the necessary parent directories.
     */

    /**
     * 在文件的parent文件夹不存在时自动创建
     *
     * @param filePath
     * @return
     */
    public static boolean createParentDirs(String filePath) {

        // Returns false when the path has no folder part, so a bare file name counts as a failure
        // even though nothing needed creating.
        String parentPath = FileUtil.getParentPath(filePath);
        if (StringUtils.isEmpty(parentPath)) {
            // no parent dir
            return false;
        }

        File dir = new File(parentPath);
        if (!(dir.exists() && dir.isDirectory())) {
            // mkdirs returns false if any folder could not be made, though some of the chain may
            // already have been created.
            return dir.mkdirs(); // 创建缺失的父目录
        } else {
            return true; // dir is already exists.
        }
    }

    /**
     * 在文件的parent文件夹不存在时自动创建
     *
     * @param file
     * @return
     */
    public static boolean ensureParentDir(String file) {
        // Same call as createParentDirs.
        return createParentDirs(file);
    }

    /**
     * 判断文件是否存在
     *
     * @param path
     * @return
     */
    public static boolean isFile(String path) {
        // True only for an existing regular file; folders and blank paths give false.
        if (StringUtils.isBlank(path)) {
            return false;
        }
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 校验文件路径是否存在
     *
     * @param filePath
     * @return
     */
    public static boolean isFileExists(String filePath) {
        // Same check as isFile.
        if (StringUtils.isBlank(filePath)) {
            return false;
        }
        File file = new File(filePath);
        return (file.exists() && file.isFile()) ? true : false;
    }

    /**
     * 校验文件夹路径是否存在
     *
     * @param dirPath
     * @return
     */
    public static boolean isDirectory(String dirPath) {
        // True only for an existing directory; blank paths give false.
        if (StringUtils.isBlank(dirPath)) {
            return false;
        }
        File file = new File(dirPath);
        return (file.exists() && file.isDirectory()) ? true : false;
    }

    /**
     * Deletes a file or a directory recursively.
     *
     * @param filePath file or directory to delete
     * @return whether the file or directory no longer exists
     */
    public static boolean deleteRecursively(String filePath) {
        // A blank path or a missing file counts as already deleted and returns true.
        if (StringUtils.isBlank(filePath)) {
            return true;
        }

        File file = new File(filePath);

        if (!file.exists()) {
            return true;
        }

        if (file.isFile()) {
            return file.delete();
        }

        // Something that exists but is neither file nor directory cannot be handled and returns
        // false.
        if (!file.isDirectory()) {
            return false;
        }

        // Children are deleted first, because File.delete removes a folder only once it is empty.
        // Results of deleting children are ignored, and the final delete of the folder reports
        // whether everything went.
        for (File f : file.listFiles()) {
            if (f.isFile()) {
                f.delete();
            } else if (f.isDirectory()) {
                deleteRecursively(f.getAbsolutePath());
            }
        }
        return file.delete();
    }

    /**
     * 计算文件大小
     *
     * @param filePath
     * @return
     */
    public static long getFileSize(String filePath) {
        // Returns the length in bytes of an existing regular file, or -1 for blank paths, folders
        // and missing files, so a return of 0 means an empty file.
        if (StringUtils.isBlank(filePath)) {
            return -1;
        }

        File file = new File(filePath);
        return (file.exists() && file.isFile() ? file.length() : -1);
    }


    /**
     * 递归复制指定文件夹下的内容（递归）
     *
     * @param rootDirFullPath  待复制文件夹的完整路径
     * @param targetDirFullPath 拷贝后的文件夹完整路径
     */
    public static void copyFolder(String rootDirFullPath,String targetDirFullPath) {
        // Both paths must end with a separator because names are appended directly: "/src/" and
        // "/dst/" copy "/src/a.png" to "/dst/a.png". An entry whose name holds a dot is copied as
        // a file, any other is created as a folder and copied recursively. A missing source folder
        // copies nothing.
        LogUtil.i(tag,"copyFolderFromAssets rootDirFullPath-" + rootDirFullPath+" targetDirFullPath-" + targetDirFullPath);
        File rootDir=new File(rootDirFullPath);
        if(!rootDir.exists()){
            return;
        }
        String[] files=rootDir.list();
        for (int i = 0; i < files.length; i++) {
            String file=files[i];
            LogUtil.i(tag, "name-" + rootDirFullPath + file);
            if (hasExtension(file)) {
                copyFile(rootDirFullPath + file, targetDirFullPath + file);
            } else {
                String sourcepath = rootDirFullPath + file;
                String targetpath = targetDirFullPath + file;
                new File(targetpath).mkdirs();
                copyFolder(sourcepath + File.separator, targetpath + File.separator);
            }
        }

    }

    /**
     * 是否有扩展名
     */
    public static boolean hasExtension(String fileName) {
        // A dot anywhere in the name counts, so "v1.0" is taken as a file and "README" as a folder
        // by the copy helpers.
        if (fileName.contains(FileUtil.dot)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Each byte is masked to 0–255 and written as two lower-case hex digits: {0x0A, 0xFF} gives
     * "0aff". Null or empty input gives null.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }


    /**
     * 获取单个文件的摘要值
     *
     * @param file 文件
     * @return 十六进制摘要串
     */
    public static String getFileDigest(File file)
    {
        // Returns null for anything that is not a regular file and for any failure while hashing.
        if (!file.isFile())
        {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in=null;
        byte buffer[] = new byte[8192];
        int len;
        try
        {
            digest = MessageDigest.getInstance("");
            in = new FileInputStream(file);
            // The file is fed to the digest in 8 KB chunks, so large files are never held in
            // memory.
            while ((len = in.read(buffer))!= -1)
            {
                digest.update(buffer, 0, len);
            }
            // The digest is read as a positive number before conversion to base 16. Leading zero
            // digits are not kept, so the string can be shorter than twice the digest length.
            BigInteger bigInt = new BigInteger(1, digest.digest());
            return bigInt.toString(16);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }finally{
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 读取流的前4个字节，返回大写十六进制串。
     */
    public static String readHeaderHex(BufferedInputStream bufferedInputStream){
        // Reads up to four bytes from the current position and returns them as eight upper-case
        // hex digits. Bytes the read does not fill stay zero, and read errors are only printed.
        // The bytes are consumed, so callers that need them again must mark the stream first.
        byte[] header = new byte[4];
        String headerValue = "";
        try {
            bufferedInputStream.read(header, 0, header.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
        headerValue = FileUtil.bytesToHex(header).toUpperCase();
        return headerValue;
    }

    /**
     * 根据流头判断是否为支持的文件类型。
     * @param bufferedInputStream 检查字节流
     * @return 流头是否为支持的类型。
     */
    public static boolean isSupportedHeader(BufferedInputStream bufferedInputStream){
        // Consumes the first four bytes through readHeaderHex and compares their hex form with the
        // accepted headers. openEncryptedStream resets the stream afterwards, and a file matching
        // one of them is handed back without decryption.
        boolean supported=false;

        String headerValue = readHeaderHex(bufferedInputStream);
        if (headerValue.contains("") ||
                headerValue.contains("") ||
                headerValue.contains("") ||
                headerValue.contains("") ||
                headerValue.contains("")) {
            return true;
        }
        return supported;
    }

    /**
     * 加密字符串
     *
     * @param context
     * @param plainStr
     * @return
     */
    public static String encryptString(Context context, String plainStr) {
        // Encrypts with a 256-bit Conceal cipher keyed by SecureRandomKeyChain and uses the device
        // id as the Entity, so only decryptString on a device with the same id can reverse it.
        // Empty input, unavailable crypto and any exception all return an empty string.
        SecureRandomKeyChain keyChain = null;
        Crypto crypto = null;
        if (StringUtils.isEmpty(plainStr)) {
            return "";
        }
        keyChain = new SecureRandomKeyChain(context, CryptoConfig.KEY_256);
        crypto = AndroidConceal.get().createDefaultCrypto(keyChain);

        if (!crypto.isAvailable()) {
            LogUtil.e(tag, "加密功能不可用");
            return "";
        }

        String deviceId = DeviceInfo.getDeviceId();
        try {
            // String.getBytes uses the platform default charset, and decryptString rebuilds the
            // text with the same default.
            byte[] cipherBytes = crypto.encrypt(plainStr.getBytes(), Entity.create("" + deviceId + ""));
            return StringUtils.encodeBytes(cipherBytes);
        } catch (KeyChainException e) {
            e.printStackTrace();
        } catch (CryptoInitializationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 解密字符串
     *
     * @param context
     * @param encStr
     * @return
     */
    public static String decryptString(Context context, String encStr) {
        // Reverses encryptString. The decoded text must give at least two bytes, otherwise
        // decryption is not attempted. Any failure yields an empty string instead of an exception.
        SecureRandomKeyChain keyChain = null;
        Crypto crypto = null;
        String plain = "";

        if (StringUtils.isEmpty(encStr)) {
            return "";
        }
        byte[] encBytes = StringUtils.decodeBytes(encStr);
        if (encBytes.length < 2) {
            return "";
        }
        keyChain = new SecureRandomKeyChain(context, CryptoConfig.KEY_256);
        crypto = AndroidConceal.get().createDefaultCrypto(keyChain);

        if (!crypto.isAvailable()) {
            LogUtil.e(tag, "加密功能不可用");
            return "";
        }

        String deviceId = DeviceInfo.getDeviceId();
        try {
            // The Entity must match the one used when encrypting, so a different device id makes
            // Conceal reject the data and the empty result is returned.
            plain = new String(crypto.decrypt(encBytes, Entity.create("" + deviceId + "")));
        } catch (KeyChainException e) {
            e.printStackTrace();
        } catch (CryptoInitializationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return plain;
    }

    /**
     * 加密字符串 使用指定key
     *
     * @param context
     * @param plainStr
     *            明文
     * @param keyStr
     *            key
     * @return
     */
    public static String encryptStringWithKey(Context context, String keyStr, String plainStr) {
        // Same as encryptString, but the caller's keyStr names the Entity in place of the device
        // id. The key itself still comes from SecureRandomKeyChain. A null keyStr or empty text
        // returns an empty string.
        SecureRandomKeyChain keyChain = null;
        Crypto crypto = null;
        if (StringUtils.isEmpty(plainStr) || keyStr == null) {
            return "";
        }
        keyChain = new SecureRandomKeyChain(context, CryptoConfig.KEY_256);
        crypto = AndroidConceal.get().createDefaultCrypto(keyChain);

        try {
            if (!crypto.isAvailable()) {
                LogUtil.e(tag, "加密功能不可用");
                return "";
            }
            byte[] cipherBytes = crypto.encrypt(plainStr.getBytes(), Entity.create("" + keyStr + ""));
            return StringUtils.encodeBytes(cipherBytes);
        } catch (KeyChainException e) {
            e.printStackTrace();
        } catch (CryptoInitializationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 解密字符串 使用指定key
     *
     * @param context
     * @param keyStr
     *            key
     * @param encStr
     *            密文
     * @return
     */
    public static String decryptStringWithKey(Context context, String keyStr, String encStr) {
        // Reverses encryptStringWithKey, and needs the same keyStr as the Entity. Short input, a
        // null key, unavailable crypto and crypto failures all return an empty string.
        SecureRandomKeyChain keyChain = null;
        Crypto crypto = null;
        String plain = "";

        if (StringUtils.isEmpty(encStr)) {
            return "";
        }
        byte[] encBytes = StringUtils.decodeBytes(encStr);
        if (encBytes.length < 2 || keyStr == null) {
            return "";
        }
        keyChain = new SecureRandomKeyChain(context, CryptoConfig.KEY_256);
        crypto = AndroidConceal.get().createDefaultCrypto(keyChain);

        try {
            if (!crypto.isAvailable()) {
                LogUtil.e(tag, "加密功能不可用");
                return "";
            }
            plain = new String(crypto.decrypt(encBytes, Entity.create("" + keyStr + "")));
        } catch (KeyChainException e) {
            e.printStackTrace();
        } catch (CryptoInitializationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return plain;
    }

    /**
     * Lists the asset folder and compares each entry with the trimmed name, so " a.png " matches
     * "a.png". A listing failure gives false.
     */
    public static boolean hasAssetEntry(Context context, String dir, String name) {
        AssetManager am = context.getAssets();
        try {
            String[] files = am.list(dir);
            for (int i = 0; i < files.length; i++) {
                if (files[i].equals(name.trim()) == true) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens a book file by relative path. The copy in assets is used first and is always decrypted
     * with entityName. Otherwise the file under getFileDir is used: it is returned as is when its
     * header is accepted, or wrapped in a Conceal cipher stream. Returns null when neither
     * location has the file or crypto is unavailable.
     */
    public static InputStream openEncryptedStream(Context context, String relativePath, String entityName) {
        InputStream srcInput=null;
        //此处读取的是assets路径
        try {
            // Asset names are opened with the separator prefix; failure to open falls through to
            // the file-directory branch.
            String assetName = getSeparator() + relativePath;
            srcInput = context.getAssets().open(assetName);
            if (srcInput != null) {
                return decryptStream(context, srcInput, entityName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        BufferedInputStream bufferedInputStream = null;
        //应用私有目录下路径，assets中获取不到时从file获取。
        String streamName = getFileDir(context) + relativePath;
        try {
            srcInput = new FileInputStream(streamName);
            //为获取输入流头实例化缓冲流，用于还原输入流。
            bufferedInputStream = new BufferedInputStream(srcInput);
            //还原输入流
            bufferedInputStream.mark(1);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return null;
        }


        boolean isSupportHeader=isSupportedHeader(bufferedInputStream);
        if(isSupportHeader){
            //支持的流头直接还原输入流并返回。
            try {
                // The header bytes were consumed by the check, so the stream must be rewound or
                // the caller would lose the start of the file.
                bufferedInputStream.reset();
                return bufferedInputStream;
            }catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                try {//回溯失败，重新打开流。
                    // If rewinding fails, the file is reopened so the caller still gets a stream
                    // that starts at byte zero.
                    return new BufferedInputStream(new FileInputStream(streamName));
                }catch (FileNotFoundException e1){
                    e1.printStackTrace();
                    e.printStackTrace();
                }
            }
        }


        SecureRandomKeyChain keyChain = new SecureRandomKeyChain(context, CryptoConfig.KEY_256);
        Crypto crypto = AndroidConceal.get().createDefaultCrypto(keyChain);
        InputStream inputStream = null;
        if (!crypto.isAvailable()) {
            LogUtil.e(tag, "加密功能不可用");
            return null;
        }
        // entityName must equal the name used when the file was encrypted; encryptAssetToFile and
        // encryptFileToFile use the target's file name, and readPlistVersion passes the same last
        // segment.
        Entity entity = Entity.create("" + entityName + "");
        try {
            // Rewinds past the header bytes so the cipher stream reads the encrypted data from its
            // first byte.
            bufferedInputStream.reset();
            inputStream=crypto.getCipherInputStream(bufferedInputStream, entity);
        } catch (IOException e) {
            try {//回溯失败，重新打开流。
                inputStream=crypto.getCipherInputStream(new BufferedInputStream(new FileInputStream(streamName)), entity);
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (CryptoInitializationException e1) {
                e1.printStackTrace();
            } catch (KeyChainException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        } catch (CryptoInitializationException e) {
            e.printStackTrace();
        } catch (KeyChainException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * 解密文件流
     *
     * @param context
     * @param in
     * @return
     */
    public static InputStream decryptStream(Context context, InputStream in, String fileName) {
        // Wraps in with a Conceal cipher stream that decrypts as it is read, so nothing is
        // decrypted until the caller reads. fileName is the Entity and must match the one used to
        // encrypt. Returns null for a null stream, unavailable crypto or any setup failure.
        SecureRandomKeyChain keyChain = null;
        Crypto crypto = null;
        InputStream inputStream = null;
        if(in==null){
            return null;
        }
        keyChain = new SecureRandomKeyChain(context, CryptoConfig.KEY_256);
        crypto = AndroidConceal.get().createDefaultCrypto(keyChain);

        if (!crypto.isAvailable()) {
            LogUtil.e(tag, "加密功能不可用");
            return null;
        }
        Entity entity = Entity.create("" + fileName + "");
        try {
            inputStream = crypto.getCipherInputStream(in, entity);
        } catch (IOException e) {
        } catch (CryptoInitializationException e) {
            e.printStackTrace();
        } catch (KeyChainException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * 使用指定key加密字符串（系统native加密库）。
     *
     * @param context
     * @param plainStr
     * @return
     */
    public static String encryptStringNative(Context context, String keyStr, String plainStr) {
        // Works like encryptStringWithKey but builds Crypto directly from Base64KeyChain and
        // SystemNativeCryptoLibrary instead of AndroidConceal, so its output can be read only by
        // decryptStringNative. keyStr names the Entity.
        String result = "";
        if (StringUtils.isEmpty(plainStr) || keyStr == null) {
            return "";
        }
        Crypto crypto = new Crypto(new Base64KeyChain(), new SystemNativeCryptoLibrary());

        try {
            if (!crypto.isAvailable()) {
                LogUtil.e(tag, "加密功能不可用");
                return "";
            }
            Entity entity = new Entity("" + keyStr + "");
            byte[] cipherBytes = crypto.encrypt(plainStr.getBytes(), entity);
            result = StringUtils.encodeBytes(cipherBytes);
        } catch (KeyChainException e) {
            e.printStackTrace();
        } catch (CryptoInitializationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 使用指定key解密字符串（系统native加密库）。
     *
     * @param context
     * @param encStr
     * @return
     */
    public static String decryptStringNative(Context context, String keyStr, String encStr) {
        // Reverses encryptStringNative with the same key chain and native library. keyStr must
        // match the Entity used to encrypt. Short input, a null key and crypto failures return an
        // empty string.
        String plain = "";

        if (StringUtils.isEmpty(encStr)) {
            return "";
        }
        byte[] encBytes = StringUtils.decodeBytes(encStr);
        if (encBytes.length < 2 || keyStr == null) {
            return "";
        }

        Crypto crypto = new Crypto(new Base64KeyChain(), new SystemNativeCryptoLibrary());

        try {
            if (!crypto.isAvailable()) {
                LogUtil.e(tag, "加密功能不可用");
                return "";
            }
            Entity entity = new Entity("" + keyStr + "");
            plain = new String(crypto.decrypt(encBytes, entity));
        } catch (KeyChainException e) {
            e.printStackTrace();
        } catch (CryptoInitializationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return plain;
    }

    /**
     * Reads the whole asset into memory and writes it through a Conceal cipher stream to toFile.
     * The Entity is the file name after the last '/': "/data/x/book.db" gives "book.db". A reader
     * must pass that name to openEncryptedStream or decryptStream. Errors are printed, never
     * thrown.
     */
    public static void encryptAssetToFile(Context context, String fileName, String toFile) {
        AssetManager am = context.getAssets();
        InputStream srcInput = null;

        try {
            srcInput = am.open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        SecureRandomKeyChain keyChain = new SecureRandomKeyChain(context, CryptoConfig.KEY_256);
        Crypto crypto = AndroidConceal.get().createDefaultCrypto(keyChain);

        if (!crypto.isAvailable()) {
            LogUtil.e(tag, "加密功能不可用");
            return;
        }
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(toFile));
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        // Splits on '/', not File.separator, so toFile must use forward slashes.
        Entity entity = Entity.create("" + toFile.substring(toFile.lastIndexOf('/') + 1, toFile.length()) + "");
        OutputStream cipherOutputStream = null;
        try {
            cipherOutputStream = crypto.getCipherOutputStream(os, entity);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CryptoInitializationException e) {
            e.printStackTrace();
        } catch (KeyChainException e) {
            e.printStackTrace();
        }
        if (cipherOutputStream != null) {
            try {
                byte[] bytes = StringUtils.toByteArray(srcInput);
                cipherOutputStream.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // Closing the cipher stream first finishes the encrypted data; closing only the file
            // stream could leave it incomplete.
            if (cipherOutputStream != null) cipherOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        IoUtil.closeQuietly(os);
    }



    /**
     * Same as encryptAssetToFile but reads fromFile from disk. The Entity is again the target's
     * file name, so renaming the output after encryption stops it from decrypting.
     */
    public static void encryptFileToFile(Context context,String fromFile, String toFile) {

        FileInputStream fIn = null;
        try {
            fIn = new FileInputStream(fromFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        SecureRandomKeyChain keyChain = new SecureRandomKeyChain(context, CryptoConfig.KEY_256);
        Crypto crypto = AndroidConceal.get().createDefaultCrypto(keyChain);

        if (!crypto.isAvailable()) {
            LogUtil.e(tag, "加密功能不可用");
            return;
        }
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(toFile));
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        Entity entity = Entity.create("" + toFile.substring(toFile.lastIndexOf('/') + 1, toFile.length()) + "");
        OutputStream cipherOutputStream = null;
        try {
            cipherOutputStream = crypto.getCipherOutputStream(os, entity);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CryptoInitializationException e) {
            e.printStackTrace();
        } catch (KeyChainException e) {
            e.printStackTrace();
        }
        if (cipherOutputStream != null) {
            try {
                // The whole source is read into memory before encryption, so memory use grows with
                // the file size.
                byte[] bytes = StringUtils.toByteArray(new BufferedInputStream(fIn));
                cipherOutputStream.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            if (cipherOutputStream != null) cipherOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        IoUtil.closeQuietly(os);
    }





















    /**
     * 获取解压zip文件名前缀。
     *
     * @return
     */
    public static String getZipPathPrefix(Context context, Book upgradeBook) {
        /*已解锁*/
        if (isBookAvailable(context, upgradeBook)) {
            // An unlocked book whose folder and expected files are all present needs no download,
            // so no prefix is returned.
            if(FileUtil.isDirectory(getFileDir(context)+upgradeBook.getLocalPathFlag())
                    && FileUtil.isFile(getFileDir(context)+upgradeBook.getLocalPathFlag()+File.separator+"")
                    && FileUtil.isFile(getFileDir(context)+upgradeBook.getLocalPathFlag()+File.separator+""+File.separator+"6.jpg")){
                return "";
            }
            // Folder and base file present: the full package is needed when the remote zip version
            // is non-zero and either differs from the local one or the local one is zero or less.
            // Remote 3 with local 2 gives "sum1/all-", remote 3 with local 3 gives "sum1/rest-",
            // and remote 0 always gives "sum1/rest-".
            if(FileUtil.isDirectory(getFileDir(context)+upgradeBook.getLocalPathFlag())
                    && FileUtil.isFile(getFileDir(context)+upgradeBook.getLocalPathFlag()+File.separator+"")){
                /*版本号不一致或本地无版本时下载完整包*/
                if (upgradeBook.getZipVerCode().intValue() != 0
                        && (!upgradeBook.getZipVerCode().equals(upgradeBook.getZipVerCodeLocal())
                        || upgradeBook.getZipVerCodeLocal().intValue() <= 0)) {
                    return "sum1/all-";
                }
                return "sum1/rest-";
            }
            // An unlocked book with nothing usable on disk gets the full package.
            return "sum1/all-";
        }
        /*免费*/
        if(FileUtil.isDirectory(getFileDir(context)+upgradeBook.getLocalPathFlag())
                && FileUtil.isFile(getFileDir(context)+upgradeBook.getLocalPathFlag()+File.separator+"")){
            // A locked book whose free content is already extracted needs nothing; otherwise the
            // free package prefix is returned.
            return "";
        }
        return "sum1/free-";
    }

    /**
     * 更新并保存书籍的本地zip版本号。
     */
    public static boolean updateZipVerCode(Book upgradeBook, int zipVerCode) {
        // Saves the new local version only when it is positive and differs from the stored one, so
        // 0 or negatives never overwrite it. The return is false only for 0, so a negative version
        // still reports true.
        if (!upgradeBook.getZipVerCodeLocal().equals(zipVerCode) && zipVerCode > 0) {
            upgradeBook.setZipVerCodeLocal(zipVerCode);
            DbManager db = MyApplication.getInstance().getDb();
            try {
                db.saveOrUpdate(upgradeBook);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        return !(zipVerCode == 0);
    }


    /**
     * 读取plist版本
     */
    public static int readPlistVersion(Context context, Book upgradeBook) {
        // Opens the book's plist through openEncryptedStream, using the plist's own file name as
        // the Entity, then parses it. Every failure, including a null stream reaching the parser,
        // returns version 0, which updateZipVerCode ignores and getZipPathPrefix treats as no
        // local version.
        PListParser parser=new PListParser();
        parser.setHandler(new PListXMLHandler());
        InputStream is=null;
        try {
            String plistPath = upgradeBook.getLocalPathFlag() + File.separator + "" ;
            is=FileUtil.openEncryptedStream(context.getApplicationContext(),plistPath,plistPath.substring(plistPath.lastIndexOf(File.separator) + 1, plistPath.length()));
            parser.parse(is);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        } catch (NullPointerException e){
            e.printStackTrace();
            return 0;
        }finally {
            // The stream is closed whether or not parsing succeeded; the parsed tree stays in the
            // handler for the lookup below.
            IoUtil.closeQuietly(is);
        }
        try{
            Dict dict = (Dict) parser.getHandler().getPlist().getRootElement();
            if(dict.getConfiguration("") == null){
                return 0;
            }
            // The value is read as text and converted by StringUtils.toInt; a cast or conversion
            // failure falls into the catch and gives 0.
            return StringUtils.toInt(dict.getConfiguration("").getValue());
        }catch(Exception e){
            return 0;
        }
    }

    /**
     * 带进度条下载
     *  @param context
     * @param savePath 保存地址
     * @param href 下载地址
     */
    public static void downloadWithProgress(final Context context, String savePath, String href){
        // Downloads href to savePath while showing a 0–100 progress dialog that cannot be
        // dismissed by the user. On success the file is handed to AppUtils.installApk. On error
        // the dialog closes and MoreBookActivity is opened.
        MaterialDialog progress=new MaterialDialog.Builder(context)
                .title(R.string.apk_progress_tittle)
                .progress(false, 100, false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .show();
        RequestParams downParams = new RequestParams(href);

        downParams.setSaveFilePath(savePath);
        org.xutils.x.http().get(downParams, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                progress.dismiss();
                AppUtils.installApk(context, result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                progress.dismiss();
                Intent intent=new Intent(context,MoreBookActivity.class);
                context.startActivity(intent);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                progress.dismiss();
            }

            @Override
            public void onFinished() {
                progress.dismiss();
            }

            @Override
            public void onWaiting() {
                // Waiting and starting set the bar to 1 and 2 so it moves before any bytes arrive.
                progress.setProgress(1);
                LogUtil.i("download",  "waiting");
            }

            @Override
            public void onStarted() {
                progress.setProgress(2);
                LogUtil.i("download",  "start");
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Progress is current*100/total in integer arithmetic: 500 of 2000 bytes gives 25.
                long currentPro=current*100/total;
                int percent=(int)currentPro;
                // Values up to 2 are skipped so the bar never drops below the steps set by
                // onWaiting and onStarted.
                if(percent>2) {
                    progress.setProgress(percent);
                }
                LogUtil.i("download", "progress:"+currentPro);
            }
        });
    }

    /**
     * 查询书籍zip包下载地址并下载。
     * @param upgradeBook
     * @param context
     */
    public static void downloadBookZip(final Context context, final Book upgradeBook,final String ctFlag){
        // Asks CmobQuery for the zip URL of the package named ctFlag plus the book's folder flag,
        // for example "sum1/all-" + flag, then downloads and unzips it. An empty ctFlag, which
        // getZipPathPrefix returns when nothing is needed, stops here without a request.
        if(StringUtils.isEmpty(ctFlag)){
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("", upgradeBook.getId());
            object.put("localPathFlag", upgradeBook.getLocalPathFlag());
            object.put("name", ctFlag+upgradeBook.getLocalPathFlag());
            object.put("source", AppConfig.getSource(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MaterialDialog progressDialog=new MaterialDialog.Builder(context)
                .title(R.string.progress_tittle)
                .progress(false, 100, false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .show();
        // The dialog moves through fixed steps: 1 here, 2 once the URL arrives, 3 and 4 in the
        // download callbacks, then real percentages.
        progressDialog.setProgress(1);
        CmobQuery.queryNormal(context, object, "", new XListener() {
            @Override
            public void onSuccess(JsonElement element) {
                // The response object must hold "zipDownURL"; its text is the download location.
                String bookUrl=element.getAsJsonObject().get("zipDownURL").getAsString();
                progressDialog.setProgress(2);
                downloadAndUnzipBook(progressDialog, context, upgradeBook,bookUrl);
            }
            @Override
            public void onFailure(int code, String message) {
                LogUtil.i("bmob", code + message);
                // When the query fails, the URL stored on the Book is used instead, so the
                // download is still attempted.
                downloadAndUnzipBook(progressDialog, context, upgradeBook,upgradeBook.getZipDownURL1());
            }
        });
    }

    /**
     * 下载解压包(免费或者全部)。
     */
    public static void downloadAndUnzipBook(final MaterialDialog progressDialog,final Context context, final Book upgradeBook,String url){
        // Downloads url into getFileDir under the URL's file name and unzips it into the same
        // folder. Full and free packages also trigger a database copy and a Book save. The zip is
        // deleted after handling and the dialog is closed in every callback.
        RequestParams downParams = new RequestParams(url);
        downParams.setSaveFilePath(FileUtil.getFileDir(context) + StringUtils.getUrlFileName(url));
        org.xutils.x.http().get(downParams, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                boolean unzipSuc = ZipUtil.unzip(result, new File(FileUtil.getFileDir(context)));
                if (unzipSuc) {
                    boolean saveUpgrade = true;
                    // "rest-" packages only add files to a book already installed, so the stored
                    // version and database are left as they are. Every other package carries a
                    // plist version, which is read and used to name and record the database copy.
                    if (!StringUtils.startsWith(result.getName(),"rest-")) {
                        int localVer = FileUtil.readPlistVersion(context,upgradeBook);
                        FileUtil.copyDatabaseFile(context, upgradeBook.getLocalPathFlag(), localVer);
                        // Download flag 2 is stored with the local version so the Book row
                        // reflects the completed install.
                        upgradeBook.setDownFlag(2);
                        upgradeBook.setZipVerCodeLocal(localVer);
                        try {
                            MyApplication.getInstance().getDb().saveOrUpdate(upgradeBook);
                        } catch (DbException e) {
                            e.printStackTrace();
                            saveUpgrade = false;
                        }
                    }
                    if (saveUpgrade) {
                        ToastUtil.show(context, "");
                        try {
                            ((PageActivity) context).viewPager.setCurrentItem(0);
                        }catch (Exception ex){}
                    } else {
                        ToastUtil.show(context, "更新本地数据库失败!请重新下载");
                    }
                } else {
                    ToastUtil.show(context, "");
                }
                // The downloaded zip is removed whether or not unzipping worked, so a failed
                // package must be downloaded again.
                result.delete();
                progressDialog.dismiss();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                progressDialog.dismiss();
                ToastUtil.show(context, "");
            }

            @Override
            public void onCancelled(CancelledException cex) {
                progressDialog.dismiss();
            }

            @Override
            public void onFinished() {
                progressDialog.dismiss();
            }

            @Override
            public void onWaiting() {
                progressDialog.setProgress(3);
                LogUtil.i("download",  "waiting");
            }

            @Override
            public void onStarted() {
                progressDialog.setProgress(4);
                LogUtil.i("download",  "start");
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Same integer percentage as downloadWithProgress; values up to 4 are skipped so
                // the bar does not fall below the fixed steps.
                long currentPro=current*100/total;
                int percent=(int)currentPro;
                if(percent>4) {
                    progressDialog.setProgress(percent);
                }
                LogUtil.i("download", "progress:"+currentPro);
            }
        });
    }


    /**
     * 根据bookId判读是否解锁
     *
     * @param book
     * @return
     */
    public static boolean isBookAvailable(Context context,Book book) {
        // Delegates to isUnlockedId with the book's id.
        return FileUtil.isUnlockedId(context,book.getId());
    }

    /**
     * id是否解锁，可以用于文件夹类型解锁。
     */
    public static boolean isUnlockedId(Context context,int id){
        // Ids above 1000 are always unlocked. Others need the "$id#" marker in the decoded auth
        // code: id 12 looks for "$12#", which "$112#" does not contain because of the leading "$".
        if (id > 1000) {
            return true;
        } else {
            String allIndex = dollar + id + hash;
            return FileUtil.hasFlag(context,allIndex);

        }
    }
    /**
     * 判断是否包含指定解锁标记
     *
     * @return
     */
    public static boolean hasFlag(Context context,String flag) {
        // Without a stored auth code nothing is unlocked. Otherwise hasAnyUnlock is checked first,
        // and when it is true every flag counts as present. Only then is the decrypted code
        // searched for the flag.
        if (StringUtils.isEmpty(AppConfig.getAuthCode(context))) {
            return false;
        }
        if(hasAnyUnlock(context)) {
            return true;
        }

        // The auth code is decrypted with AesUtil using the configured source as the key argument,
        // so a different source gives a different, usually non-matching, result.
        String authorized = AesUtil.decrypt(AppConfig.getSource(context),
                AppConfig.getAuthCode(context));
        return StringUtils.contains(authorized, flag);
    }

    /**
     * Decrypts the stored auth code the same way hasFlag does and looks for the marker that grants
     * every book. An empty auth code gives false.
     */
    public static boolean hasAnyUnlock(Context context){
        if (StringUtils.isEmpty(AppConfig.getAuthCode(context))) {
            return false;
        }
        String authorized = AesUtil.decrypt(AppConfig.getSource(context),
                AppConfig.getAuthCode(context));
        return StringUtils.contains(authorized, "");
    }

    /**
     * 是否已全部解锁
     */
    public static boolean isAllUnlocked(Context context) {
        // Same check as hasAnyUnlock.
        return hasAnyUnlock(context);
    }

    /**
     * 该书是否已解锁
     */
    public static boolean isBookUnlocked(Context context, Book book) {
        // Same check as isBookAvailable.
        return isBookAvailable(context, book);
    }

    /**
     * 订单中的书（$id#$id#）是否都已在账号的解锁标记里（登录时由服务器端同步）
     */
    public static boolean isUnlockedOnServer(Context context, String bookIds) {
        // Splits the order string on '#' and checks each piece with '#' added back: "$3#$7#"
        // checks "$3#" and "$7#". One missing marker makes the whole order count as not unlocked.
        for (String id : StringUtils.split(bookIds, hash)) {
            if (!hasFlag(context, id + hash)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 把订单中的书加入已解锁的id列表
     */
    public static String buildBookIds(String bookIds, String unlockedIds) {
        // Merges the order's ids into the unlocked list through mergeIdLists.
        return mergeIdLists(bookIds, unlockedIds);
    }

    public static String getFileNameFromUrl(String url) {
        // Passes the URL to StringUtils.getUrlFileName, the same helper downloadAndUnzipBook uses
        // to name its saved file.
        return StringUtils.getUrlFileName(url);
    }

    /**
     * 合并两个id列表并去重，以#分割
     *
     * @param id1
     * @param id2
     * @return
     */
    public static String mergeIdLists(String id1, String id2) {
        // Joins both strings, splits on '#', removes duplicates with a HashSet and ends every id
        // with '#'. "$1#$2#" and "$2#$3#" give the three ids once each, in HashSet order, not
        // input order. id1 must end with '#', or its last id joins id2's first: "$1" and "$2#"
        // give "$1$2#".
        String result = "";
        String[] idArray = StringUtils.split(id1 + id2, hash);
        Set<String> set = new HashSet<String>();
        for (int i = 0; i < idArray.length; i++) {
            set.add(idArray[i]);
        }
        String[] ids = new String[set.size()];
        set.toArray(ids);
        for (String id : ids) {
            result += id + hash;
        }
        return result;
    }

    /**
     * 复制assets根目录下所有文件和文件夹到文件目录。
     **/
    public static void copyAssetsRoot(Context context, int localVer){
        // The trailing separator is cut from the file directory because copyAssetFolder adds a
        // separator before each name itself.
        copyAssetFolder(context, "",getFileDir(context).substring(0, getFileDir(context).length() - 1));
    }

    /**
     * 递归复制assets目录到指定路径。
     **/
    public static void copyAssetFolder(Context context,String rootDirFullPath,String targetDirFullPath ){
        // Walks an asset folder and mirrors it under targetDirFullPath, which must not end with a
        // separator. Names holding a dot are copied as files, others are created as folders and
        // walked recursively. A listing error stops the walk at that level and is only logged.
        LogUtil.i(tag, "copyFolderFromAssets rootDirFullPath-" + rootDirFullPath + " targetDirFullPath-" + targetDirFullPath);
        try {
            String[] files = context.getAssets().list(rootDirFullPath);
            for (int i = 0; i < files.length; i++) {
                String file = files[i];
                LogUtil.i(tag, "name-" + rootDirFullPath + File.separator + file);
                if (hasExtension(file.toString())) {
                    copyAssetFile(context, rootDirFullPath + File.separator + file, targetDirFullPath + File.separator + file);
                } else {
                    String sourcepath = rootDirFullPath + File.separator + file;
                    String targetpath = targetDirFullPath + File.separator + file;
                    new File(targetpath).mkdirs();
                    copyAssetFolder(context, sourcepath, targetpath);
                }
            }
        } catch (IOException e) {
            LogUtil.i(tag, "copyFolderFromAssets IOException-" + e.getMessage());
            LogUtil.i(tag, "copyFolderFromAssets IOException-" + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads every Book, EnglishWord, Sentence and Word row from the source database, replaces
     * their text fields with AesUtil.encryptEcb output, and saves them to "aes_" + dbName in the
     * same folder. Book rows are copied as they are. Any exception returns false, and both
     * databases may then stay open.
     */
    private static boolean buildWordDatabase(String dbDir,String dbName){
        try {
            DbManager sourceDb = org.xutils.x.getDb(new DbManager.DaoConfig()
                    .setDbName(dbName)
                    .setDbDir(new File(dbDir))
                    .setDbVersion(1));
            List<Book> bookList= sourceDb.selector(Book.class).findAll();
            List<EnglishWord> englishWordList= sourceDb.selector(EnglishWord.class).findAll();
            if (englishWordList != null) {
                for (int i = 0; i < englishWordList.size(); i++) {
                    EnglishWord englishWord = englishWordList.get(i);
                    englishWord.setEnglish(AesUtil.encryptEcb("",englishWord.getEnglish()));
                    englishWord.setEvo(AesUtil.encryptEcb("", englishWord.getEvo()));
                    englishWord.setChinese(AesUtil.encryptEcb("",englishWord.getChinese()));
                    englishWord.setSimilarOptions(AesUtil.encryptEcb("", englishWord.getSimilarOptions()));
                    englishWordList.set(i, englishWord);
                }
            }
            List<Sentence> sentenceList= sourceDb.selector(Sentence.class).findAll();
            if (sentenceList != null) {
                for (int i = 0; i < sentenceList.size(); i++) {
                    Sentence sentence = sentenceList.get(i);
                    sentence.setEnglish(AesUtil.encryptEcb("", sentence.getEnglish()));
                    sentence.setChinese(AesUtil.encryptEcb("", sentence.getChinese()));
                    sentence.setAnswer(AesUtil.encryptEcb("",sentence.getAnswer()));
                    sentence.setSimilarOptions(AesUtil.encryptEcb("", sentence.getSimilarOptions()));
                    sentenceList.set(i, sentence);
                }
            }
            // Words are read in page order, then ordered by the isShizi column.
            List<Word>  wordList = sourceDb.selector(Word.class).orderBy("pageNum").orderBy("isShizi",true).findAll();
            List<Word> tempWordList = new ArrayList<Word>();
            List<Word> resultWordList = new ArrayList<Word>();
            if (wordList != null) {
                for (int i = 0; i < wordList.size(); i++) {
                    Word word = wordList.get(i);
                    LogUtil.i("wordDB", "word:" + word.getBookId() + " index:" + word.getIndex());
                    word.setCharacter(AesUtil.encryptEcb("",word.getCharacter()));
                    word.setPinyin(AesUtil.encryptEcb("",word.getPinyin()));
                    word.setWord(AesUtil.encryptEcb("",word.getWord()));
                    word.setSentence(AesUtil.encryptEcb("",word.getSentence()));
                    word.setSimilarOptions(AesUtil.encryptEcb("",word.getSimilarOptions()));
                    wordList.set(i, word);
                }
            }
            DbManager encryptedDb = org.xutils.x.getDb(new DbManager.DaoConfig()
                    .setDbName("aes_"+dbName)
                    .setDbDir(new File(dbDir))
                    .setDbVersion(1));
            // Each table is dropped and rewritten only when rows were read, so an empty source
            // table leaves the output table untouched.
            if(bookList !=null && bookList.size()>0) {
                encryptedDb.dropTable(Book.class);
                encryptedDb.save(bookList);
            }
            if(englishWordList !=null && englishWordList.size()>0) {
                encryptedDb.dropTable(EnglishWord.class);
                encryptedDb.save(englishWordList);
            }
            if(sentenceList !=null && sentenceList.size()>0) {
                encryptedDb.dropTable(Sentence.class);
                encryptedDb.save(sentenceList);
            }
            if(wordList !=null && wordList.size()>0) {
                encryptedDb.dropTable(Word.class);
                encryptedDb.save(wordList);
            }
            sourceDb.close();
            encryptedDb.close();
            LogUtil.i("wordDB", "name-" + dbDir + File.separator + dbName +"");
        } catch (Exception e) {
            return false;
        }
        return true;
    }


    /**
     * Returns the index of the first word whose character equals the given word's character, or an
     * empty string when none matches.
     */
    private static String findIndexByCharacter(List<Word> wordList,Word word){

        for(Word candidate:wordList){
            if(StringUtils.isEqual(candidate.getCharacter(), word.getCharacter())){
                return candidate.getIndex();
            }
        }
        return "";
    }




    /**
     * 从assets复制数据库文件到应用的databases目录。
     **/
    public static boolean copyDatabaseFromAssets(Context context,boolean initFromAsset,boolean hasEnc) {
        // Copies the bundled database from assets into the app's databases folder, decrypting it
        // first when hasEnc is set. Its name includes the app version code when AppConfig says
        // databases are versioned. The stored "VERSION_CODE" preference makes repeated launches
        // skip the copy.
        String fromPath="";
        String newDbName="";
        if (AppConfig.isVersionedDb()) {
            fromPath = getSeparator() +"";
            newDbName ="" + AppUtils.getVersionCode(context) + "";
        } else {
            fromPath = getSeparator() + ""+File.separator+"";
            newDbName = "";
        }
        String databasesDir = context.getFilesDir().getParent() + "/databases";
        File newFile = new File(databasesDir + "/" + newDbName);
        InputStream is=null;
        FileOutputStream os = null;
        try {
            File file = new File(databasesDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            // The copy is skipped only when the target exists, the caller did not force it, and
            // the saved version code equals the running one. A new app version or initFromAsset
            // always recopies.
            if (newFile.exists() && !initFromAsset
                    && AppUtils.getVersionCode(context) == PrefsUtil.getInt(context, "VERSION_CODE", -1)) {
                return false;
            }
            is = context.getAssets().open(fromPath);
            if(hasEnc){
                // decryptStream wraps the asset stream, so the bytes written below are plaintext;
                // a null result means crypto was unavailable and the copy is abandoned.
                is=FileUtil.decryptStream(context,is,"");
            }
            if (is == null) {
                return false;
            }
            os = new FileOutputStream(newFile);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();
            // Recording the version only after the copy finishes means an interrupted copy is
            // retried on the next launch.
            PrefsUtil.putInt2(context, "VERSION_CODE", AppUtils.getVersionCode(context));
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.i("copyDb", e.getMessage());
        } finally {
            try {
                if (is != null)
                    is.close();
                if(os!=null){
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            
        }
        return true;
    }

    /**
     * 读取书籍数据库文件并复制到应用私有的databases文件夹下
     * @param context
     */
    public static void copyDatabaseFile(Context context, String localPathFlag,
                                        int localVer) {
        // Database copies for a book are named by its folder flag and plist version, so a new
        // version gets a new file and the old name for the same version is deleted and rewritten.
        String newDbName = localPathFlag + "_" + localVer + "";
        String databasesDir = context.getFilesDir().getParent() + "/databases";
        File newFile = new File(databasesDir + "/" + newDbName);
        if (newFile.exists()) {
            newFile.delete();
        }
        InputStream inputStream=null;
        FileOutputStream os = null;
        try {
            // The database is read through openEncryptedStream, from assets or the book folder,
            // and is decrypted when its header is not one of the accepted plain ones. A null
            // stream leaves the old file already deleted and nothing new written.
            inputStream=openEncryptedStream(context,localPathFlag+File.separator+localPathFlag+"",localPathFlag+"");
            if(inputStream==null){
                return;
            }
            File file = new File(databasesDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            os = new FileOutputStream(newFile);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if(os!=null){
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 复制assets目录下的db文件到databases目录下（目标文件已存在时不复制）
     *
     */
    public static boolean copyDatabaseIfMissing(Context context,String dbName) {
        // The target name is dbName plus the app version code, so each app version copies its own
        // file once; an existing target returns false without copying.
        String dbDir = context.getFilesDir().getParent() + "/databases";
        File desFile = new File(dbDir + File.separator + dbName
                + AppUtils.getVersionCode(context) + "");
        if (desFile.exists()) {
            return false;
        }
        InputStream is=null;
        InputStream inputStream=null;
        FileOutputStream os = null;
        try {
            is=context.getAssets().open(dbName+"");
            inputStream=is;
            if(inputStream!=null){


                File file = new File(dbDir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                if (desFile.exists()) {
                    desFile.delete();
                }
                if (!desFile.exists()) {
                    desFile.createNewFile();
                }
                os = new FileOutputStream(desFile);

                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = inputStream.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                // 刷新缓存
                os.flush();
                // True is returned only after a complete copy; every failure path ends in the
                // false below.
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null)
                    is.close();
                if(os!=null){
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * 读取书籍目录下的db文件并复制到databases目录下（目标文件已存在时不复制）
     */
    public static boolean copyDatabaseFallback(Context context,String dbName) {
        // Same naming and skip rule as copyDatabaseIfMissing, but the source is the book folder's
        // own database read through openEncryptedStream, so an encrypted copy is decrypted on the
        // way.
        String dbDir = context.getFilesDir().getParent() + "/databases";
        File desFile = new File(dbDir + File.separator + dbName
                + AppUtils.getVersionCode(context) + "");
        if (desFile.exists()) {
            return false;
        }
        InputStream inputStream=null;
        FileOutputStream os = null;
        try {
            inputStream=openEncryptedStream(context,dbName+File.separator+dbName+"",dbName+"");
            if(inputStream==null){
                return false;
            }
            File file = new File(dbDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            if (desFile.exists()) {
                desFile.delete();
            }
            if (!desFile.exists()) {
                desFile.createNewFile();
            }
            os = new FileOutputStream(desFile);

            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            // 刷新缓存
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if(os!=null){
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
    /**
     * 删除数据文件及数据库文件
     * @param context
     * @param book
     * @param deleteAllFile
     */
    public static void deleteBookFiles(Context context,Book book,boolean deleteAllFile) {
        // With deleteAllFile the extracted folder and the book's database file are removed; the
        // downloaded zip is always removed. Any failure is sent as a crash report instead of being
        // thrown.
        try {
            if(deleteAllFile){
                //删除解压文件
                FileUtil.deleteRecursively(FileUtil.getFileDir(context)
                        + book.getLocalPathFlag() + File.separator);
                //删除数据库文件
                FileUtil.deleteRecursively(context.getFilesDir().getParent()
                        + File.separator
                        + "databases" + File.separator
                        + book.getLocalPathFlag() + "");
            }
            //删除压缩包
            FileUtil.deleteRecursively(FileUtil.getFileDir(context)
                    + book.getLocalPathFlag() + ".zip");
            // A local version of 0 makes getZipPathPrefix pick the full package again when the
            // remote version is non-zero, and download flag 0 marks the book as not installed.
            book.setZipVerCodeLocal(0);//重新下载需要修改本地版本
            book.setDownFlag(0);
            MyApplication.getInstance().getDb().saveOrUpdate(book);
        } catch (Exception e) {
            CrashHandler.sendCrashReport("deleteBookFile数据库操作错误：" + e.getMessage(), context);
        }
    }
}
