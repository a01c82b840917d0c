/*
 * Extracts every entry of a zip file into a destination directory, which the constructor creates.
 * Paths are built by string concatenation, so destPath must end with a separator; NetworkTestTask
 * passes the cache directory plus "/".
 */
package app.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
    private String zipPath;
    private String destDir;

    public ZipExtractor(String zipPath, String destPath) {
        this.zipPath = zipPath;
        this.destDir = destPath;

        // create the destination directory if it does not exist
        createDirectory("");
    }

    /**
     * Creates destDir + dir and any missing parents; an empty dir creates destDir itself.
     */
    private void createDirectory(String dir) {
        File destDir = new File(this.destDir + dir);
        if (!destDir.isDirectory()) {
            destDir.mkdirs();
        }
    }

    public String extract() {
        String outfile = "";
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry ze = null;

            while ((ze = zis.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + ze.getName());
                // An entry that would land outside destDir, such as "../x", fails the whole extract.
                if (!new File(destDir + ze.getName()).getCanonicalPath().startsWith(new File(destDir).getCanonicalPath() + File.separator)) {
                    throw new IOException("Zip entry outside of target directory: " + ze.getName());
                }

                if (ze.isDirectory()) {
                    createDirectory(ze.getName());
                } else {
                    // outfile is replaced on each file entry, so the returned path is that of the
                    // last file written.
                    outfile = destDir + ze.getName();
                    try (FileOutputStream fout = new FileOutputStream(outfile)) {
                        byte[] buffer = new byte[4096];
                        int length;
                        while ((length = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, length);
                        }
                    }
                    zis.closeEntry();
                }

            }
        } catch (Exception e) {
            // Any error, including an entry outside the target directory, returns "" and leaves
            // files extracted so far in place. An archive with no file entries also returns "".
            Log.e("Decompress", "unzip", e);
            return "";
        }
        return outfile;
    }
}
