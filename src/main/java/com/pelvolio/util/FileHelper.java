/*
 * Extracts a zip archive into a directory, streaming each file entry through one shared 2 KB
 * buffer.
 */
package com.pelvolio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileHelper {

    /**
     * Unpacks the zip's entries into dir; true once all are written.
     */
    public static boolean unzipFile(File zip, File dir) {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buf = new byte[2048];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File f = new File(dir, entry.getName());
                // A directory entry only creates its folder and writes no data.
                if (entry.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                // Entries can come before their folder's entry, so the parent path is made for
                // every file.
                f.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(f)) {
                    int len;
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so the next getNextEntry still works.
                    while ((len = zis.read(buf)) != -1) {
                        os.write(buf, 0, len);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
