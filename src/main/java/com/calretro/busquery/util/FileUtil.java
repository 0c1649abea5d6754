/*
 * Wraps file access in calls that report failure as null or false instead of throwing: reading a
 * UTF-8 file as lines or as one string, writing a string, deleting a file or a tree, and copying
 * an Android asset folder to disk. The path form of readLine opens the file, passes the stream to
 * the stream form and closes it afterwards. The stream form reads the stream but does not close
 * it, so its caller must.
 */
package com.calretro.busquery.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

public class FileUtil {

    /**
     * The lines of a UTF-8 text file, without line ends; null if the file cannot be read.
     */
    public static String[] readLine(String path) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                return readLine(in);
            } finally {
                in.close();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public static String[] readLine(InputStream in) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            ArrayList<String> lines = new ArrayList<String>();
            String line;
            // BufferedReader.readLine strips "\n", "\r" and "\r\n", and an empty file gives an
            // empty array rather than null.
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            return lines.toArray(new String[lines.size()]);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The whole file; null if it cannot be read.
     */
    public static String read(String path, String charset) {
        try {
            File file = new File(path);
            // The buffer is sized from the file length up front. A missing file has length 0 here,
            // then FileInputStream throws, so the result is null.
            byte[] data = new byte[(int) file.length()];
            InputStream in = new FileInputStream(file);
            try {
                int offset = 0;
                int n;
                // One read may return fewer bytes than asked, so this loops until the buffer is
                // full or the stream ends, when read gives -1.
                while (offset < data.length && (n = in.read(data, offset, data.length - offset)) > 0) {
                    offset += n;
                }
            } finally {
                in.close();
            }
            return new String(data, charset);
        } catch (Exception ex) {
            return null;
        }
    }

    public static boolean writeFile(String path, String content) {
        try {
            // Without the append flag, FileOutputStream replaces any existing content.
            Writer writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
            try {
                writer.write(content);
            } finally {
                writer.close();
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static boolean delete(String path, boolean recursive) {
        File file = new File(path);
        // Children are deleted first because File.delete fails on a non-empty directory. Only the
        // top-level result is returned, and it is false if any child remains.
        if (recursive && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    delete(f.getPath(), true);
                }
            }
        }
        return file.delete();
    }

    /**
     * Copies the files of an asset folder (e.g. "citydb/buswashington2") into destDir, which is
     * created, so that ReadBusInfoDB can read them as files. Returns false if a copy fails.
     */
    public static boolean copyAssetFolder(Context context, String assetDir, String destDir) {
        try {
            // The result of mkdirs is ignored, since it is also false when the folder already
            // exists. A real failure shows up when FileOutputStream throws.
            new File(destDir).mkdirs();
            String[] names = context.getAssets().list(assetDir);
            for (String name : names) {
                InputStream in = context.getAssets().open(assetDir + "/" + name);
                OutputStream out = new FileOutputStream(new File(destDir, name));
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
