/*
 * Extracts a zip archive entry by entry into a directory. On any error it prints the stack trace
 * and returns false, and files written before the error remain.
 */
package com.calretro.busquery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    /**
     * Extracts zipFile into destDir, which is created.
     */
    public static boolean unzip(String zipFile, String destDir) {
        try {
            File dest = new File(destDir);
            dest.mkdirs();
            String destPath = dest.getCanonicalPath();
            ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
            try {
                ZipEntry entry;
                byte[] buffer = new byte[8192];
                while ((entry = zip.getNextEntry()) != null) {
                    File file = new File(dest, entry.getName());
                    String filePath = file.getCanonicalPath();
                    // Comparing canonical paths rejects any entry that resolves outside destDir,
                    // such as "../a.txt". The added separator keeps a sibling like "/data/out2"
                    // from matching "/data/out".
                    if (!filePath.equals(destPath) && !filePath.startsWith(destPath + File.separator)) {
                        throw new IOException("Entry is outside the target directory: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    // Parents are created for each file because an archive need not list directory
                    // entries, or may list them after their files.
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        int n;
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // loop copies just one entry.
                        while ((n = zip.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                }
            } finally {
                zip.close();
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
