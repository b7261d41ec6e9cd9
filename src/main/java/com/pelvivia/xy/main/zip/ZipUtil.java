/*
 * Extracts a zip file into a directory by copying each file entry through one reusable buffer and
 * creating directories as needed. All I/O errors end in a false return after the stack trace is
 * printed, and the archive is closed in every case.
 */
package com.pelvivia.xy.main.zip;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Zip archive helpers.
 */
public class ZipUtil {

    /**
     * Extracts every entry of zipFile under destDir, keeping the folders of the archive and
     * replacing files that exist.
     *
     * @return false when the archive cannot be read or a file cannot be written
     */
    public static boolean unzip(File zipFile, File destDir) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipFile);
            // One 8 KB buffer is shared by every entry, since entries are copied one at a time.
            byte[] buffer = new byte[8192];
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // The entry name is taken as a path relative to destDir, so folders in the archive
                // become subfolders.
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are created here as well, because an archive may list a file
                // without a separate entry for its folder.
                target.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                // FileOutputStream truncates any existing file, so it is replaced rather than
                // appended to.
                OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
                try {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // zip is null when the archive could not be opened, so there is nothing to close.
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
