/*
 * Creates directories, writes, reads, deletes and looks up files, and extracts zip archives,
 * working under shared external storage, the app's external files area or its internal cache.
 * getStorageDir picks the storage root by Android version, and getOrCreateSubDir builds on it.
 * buildTimestampedPath always uses the shared MobiQoS folder that getStorageDir picks only on
 * older versions. Every member is static, and the only shared field is the logging tag. The
 * directory helpers call mkdirs and ignore its result, so callers get a path back even if creation
 * failed.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import com.telnelix.mobiqos.application.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {
    private static final String TAG = "j";

    /**
     * Resolves the name against the root of shared external storage, not the app's own area;
     * mkdirs also creates any missing parent directories.
     */
    public static void makeExternalDir(String externalDirName) {
        File dirFile = new File(Environment.getExternalStorageDirectory() .getAbsolutePath() +  "/" + externalDirName);
        if(!dirFile.exists()){
            dirFile.mkdirs();
        }
    }

    public static boolean fileExists(String filePath){
        File file = new File(filePath);
        return file.exists();
    }

    public static void makeDir(String path) {
        File dirFile = new File(path);
        if(!dirFile.exists()){
            dirFile.mkdirs();
        }
    }


    public static void deleteFile(String path) {
        File file = new File(path);
        if(file.exists()){
            if (file.delete()) {
                Logger.info(TAG," file Deleted : "+path);
            } else {
                Logger.info(TAG," file not Deleted : "+path);
            }
        }
    }

    /**
     * From Android 10 (API 29, Q) on, this is the app-specific external files directory; on
     * earlier versions it is a MobiQoS folder at the external storage root.
     */
    public static String getStorageDir(Context context) {
        String rootDir = "";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            rootDir = context.getExternalFilesDir(null).getAbsolutePath();
        }else{
            rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() +  "/MobiQoS";
        }
        return rootDir;
    }


    /**
     * Returns the path of a subdirectory of the internal cache, creating it when absent; the path
     * is returned whether or not creation succeeded.
     */
    public static String createCacheDir(Context context, String name) {
        String internalCacheDir = context.getCacheDir().getPath()+"/"+name;
        makeDir(context.getCacheDir().getPath()+"/"+name);
        return internalCacheDir;
    }

    public static String buildTimestampedPath(String base) {
        // kk is the 1–24 hour field, so with base "log" the path ends in MobiQoS/log_ followed by
        // eight date digits, an underscore and six time digits.
        String timeStamp = DateFormat.format("yyyyMMdd_kkmmss", new Date()).toString();
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/MobiQoS/"
                + base + "_" + timeStamp;
    }

    /**
     * Any exception while resolving the root or building the path yields an empty string, so
     * callers must test for "" rather than null.
     */
    public static String getOrCreateSubDir(Context context, String subDirName) {
        String finalPath = "";
        try {
            String rootPath = getStorageDir(context);
            finalPath = rootPath + "/" + subDirName;
            File rootFile = new File(finalPath);
            if (!rootFile.exists()) rootFile.mkdirs();
        }catch (Exception e){
            finalPath = "";
        }
        return finalPath;
    }

    /**
     * Returns null instead of throwing when nothing exists at the path; a directory also counts as
     * existing.
     */
    public static File getExistingFile(String path) {
        File rootFile = new File(path);
        if(rootFile.exists()){
            Logger.info(TAG," file exists : "+path);
            return rootFile;
        }
        Logger.info(TAG," file not exists : "+path);
        return null;
    }

    public static String readFileToString(Context context, String fileName) {
        String tContents = "";
        StringBuilder stringBuilder = new StringBuilder();
        // Lines are joined with no separators, so "a\nb" reads back as "ab". An IOException, such
        // as a missing file, yields the empty string, and so does an empty file.
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(fileName)))) {
            for (String line; (line = reader.readLine()) != null; ) {
                stringBuilder.append(line);
            }
            tContents = stringBuilder.toString();
        } catch (IOException e) {}
        return tContents;
    }

    public static boolean writeFile(String filePath, String fileContent) {
        File f = null;
        String sdcardpath = filePath;
        try
        {
            // The parent is everything before the last separator: for "/a/b/c.txt" it is "/a/b". A
            // path with no separator makes lastIndexOf return -1, substring throws, and the method
            // returns false.
            f = new File(sdcardpath.substring(0,sdcardpath.lastIndexOf(File.separator)));
            if (!f.exists())
            {
                f.mkdirs();
            }
            f = new File(sdcardpath);
            FileOutputStream fout = new FileOutputStream(f);
            // getBytes uses the platform default charset, and an existing file is overwritten
            // rather than appended to.
            fout.write(fileContent.getBytes());
            fout.flush();
            fout.close();
        }
        catch (Exception e)
        {
            Log.e("saveFile", e.toString());
            return false;
        }

        return true;
    }

    public static void unzip(File file, File outputDirectory) throws IOException {

        ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));

        try {
            byte[] buffer = new byte[8192];

            while (true) {
                ZipEntry entry = zipStream.getNextEntry();
                if (entry == null) break;

                File outFile = new File(outputDirectory, entry.getName());

                // Reject entries whose path would resolve outside the output directory
                String outputRoot = outputDirectory.getCanonicalPath();
                String outPath = outFile.getCanonicalPath();
                // Appending the separator before the prefix check matters because otherwise an
                // entry resolving to a sibling such as "out2" would pass merely because its path
                // starts with "out".
                if (!outPath.equals(outputRoot) && !outPath.startsWith(outputRoot + File.separator)) {
                    throw new IOException("Zip entry outside of target directory: " + entry.getName());
                }

                File outDir;
                if (entry.isDirectory()) {
                    outDir = outFile;
                } else {
                    outDir = outFile.getParentFile();
                }

                // Creates the folder itself for a directory entry, or the file's parent folder
                // otherwise, because an archive may list files without separate directory entries.
                if (!outDir.isDirectory() && !outDir.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " + outDir.getAbsolutePath());
                }

                if (entry.isDirectory()) continue;

                FileOutputStream fileOutput = new FileOutputStream(outFile);

                try {
                    while (true) {
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive, so this loop copies exactly one entry, overwriting any existing
                        // file of that name.
                        int count = zipStream.read(buffer);
                        if (count == -1) break;
                        fileOutput.write(buffer, 0, count);
                    }
                } finally {
                    fileOutput.close();
                }
            }
        } finally {
            zipStream.close();
        }
    }

}
