/*
 * Packs files into a flat zip archive and unpacks an archive into a folder, both streaming bytes
 * through one shared 8 KB copy loop. Try-with-resources closes every stream even when a read or
 * write fails.
 */
package com.elvator.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Zip {

    /**
     * Writes the files, by their names alone, into a new zip file.
     */
    public static void zipFiles(File[] files, File zipFile) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                // Two files with the same name from different folders would give duplicate entry
                // names, which ZipOutputStream rejects with a ZipException.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
                out.closeEntry();
            }
        }
    }

    /**
     * Unpacks the zip file into the folder. An entry that would land outside it is refused.
     */
    public static void unzipFile(File zipFile, String folderPath) throws IOException {
        File folder = new File(folderPath);
        folder.mkdirs();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(folder, entry.getName());
                // Canonical paths resolve ".." and symbolic links, and the separator suffix keeps
                // a sibling such as /data/out2 from passing as inside /data/out. For example, the
                // entry "../x" under /data/out resolves to /data/x and is refused.
                if (!target.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    throw new IOException("Bad zip entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // An archive need not hold entries for its folders, so parent folders are made
                // first.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    // ZipInputStream reports end of stream at the end of the current entry, so
                    // this copies exactly one entry.
                    copy(in, out);
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // -1 marks the end of the stream; a shorter read writes only the bytes it got.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
