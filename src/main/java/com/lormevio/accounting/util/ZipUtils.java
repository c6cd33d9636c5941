/*
 * Writes a single file, or the plain files directly inside a folder, into a zip under their bare
 * names. Extracts a zip into a folder and refuses entries whose resolved path falls outside it.
 * Both directions stream through a shared 8 KB copy loop. Subfolders of a zipped folder are
 * skipped, so nested content does not reach the archive.
 */
package com.lormevio.accounting.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs a file into a zip and unpacks a zip into a folder.
 */
public class ZipUtils {

    /** Writes the file (or the files of the folder) into the zip, with the given zip comment. */
    public static void zip(File zipFile, String comment, File source) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            out.setComment(comment);
            // listFiles returns null when the folder can't be read, hence the null check below; an
            // empty folder yields a zip holding only the comment.
            File[] files = source.isDirectory() ? source.listFiles() : new File[]{source};
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        out.putNextEntry(new ZipEntry(file.getName()));
                        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                            copy(in, out);
                        }
                        out.closeEntry();
                    }
                }
            }
        }
    }

    /** Unpacks the zip's entries into the folder; entries leaving the folder are refused. */
    public static void unzip(File zipFile, File outDir) throws IOException {
        if (!outDir.exists() && !outDir.mkdirs()) {
            throw new IOException("cannot create " + outDir);
        }
        // The trailing separator makes the prefix test exact: with root /data/out/, a sibling such
        // as /data/out2/x does not pass as inside.
        String root = outDir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Canonical paths resolve ".." parts, so an entry named ../x lands outside root
                // and stops the whole extraction with an IOException; entries written before it
                // stay on disk.
                File target = new File(outDir, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        // ZipInputStream reports end of stream at the end of the current entry, so
                        // copy stops there and does not read into the next entry.
                        copy(in, out);
                    }
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
