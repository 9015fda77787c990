/*
 * Resolves the app's folders, creating them on demand, and copies files. The shared folders live
 * under external storage, with Schoolmates Photos inside Schoolmates. Temporary images live in the
 * app's private files directory, which clearTempImages empties.
 */
package es.fenralio.schoolmates;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtils {

    /**
     * The result of mkdirs is ignored, so the returned directory may still not exist if creation
     * failed.
     */
    public static File getSchoolmatesDir() {
        final File dir = new File(Environment.getExternalStorageDirectory(), "Schoolmates");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getPhotosDir() {
        final File dir = new File(FileUtils.getSchoolmatesDir(), "Schoolmates Photos");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getTempImageDir(Context context) {
        final File dir = new File(context.getFilesDir(), "temp/image");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Deletes only the direct entries. A subdirectory that is not empty stays, because File.delete
     * removes only files and empty directories.
     */
    public static void clearTempImages(Context context) {
        File tempImageDir = FileUtils.getTempImageDir(context);
        if(tempImageDir.exists()) {
            for (File file : tempImageDir.listFiles()) {
                file.delete();
            }
        }
    }

    /**
     * If dst exists it is truncated. Open, read and write errors are logged and then thrown, as
     * are close errors. The loop ends when read returns −1.
     */
    public static void copyFile(File src, File dst) throws IOException {
        // Streams through a 1024-byte buffer and writes exactly the count each read returns. A
        // 2500-byte file typically takes reads of 1024, 1024 and 452 bytes.
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dst);
            byte[] buffer = new byte[1024];
            int read;
            while((read = inStream.read(buffer)) > 0){
                outStream.write(buffer, 0, read);
            }
        } catch(FileNotFoundException ex) {
            AppUtils.logError();
            throw ex;
        } catch(IOException ex) {
            AppUtils.logError();
            throw ex;
        } finally {
            if (inStream != null) {
                inStream.close();
            }
            if (outStream != null) {
                outStream.close();
            }
        }
    }
}
