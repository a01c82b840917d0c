package app.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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

    private void createDirectory(String dir) {
        File destDir = new File(this.destDir + dir);
        if (!destDir.isDirectory()) {
            destDir.mkdirs();
        }
    }

    public String extract() {
        String outfile = "";
        try {
            FileInputStream fis = new FileInputStream(zipPath);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze = null;

            while ((ze = zis.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + ze.getName());

                if (ze.isDirectory()) {
                    createDirectory(ze.getName());
                } else {
                    outfile = destDir + ze.getName();
                    FileOutputStream fout = new FileOutputStream(outfile);
                    byte[] buffer = new byte[4096];
                    int length;
                    while ((length = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, length);
                    }
                    zis.closeEntry();
                    fout.close();
                }

            }
            zis.close();
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
            return "";
        }
        return outfile;
    }
}
