package co.prilanex.android.client;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

/**
 * The client's own log: each line goes to Log.d and to a file in the app's external cache folder,
 * where the mail app that sendLog hands it to can read it.
 */
public class CpLog {
    private static final String TAG = "PrilaNexLog";
    private static final String LOG_FILE_NAME = "prilanex.log";

    public static File getLogFile(Context context) {
        return new File(context.getExternalCacheDir(), LOG_FILE_NAME);
    }

    /**
     * With fresh set the file starts anew.
     */
    public static synchronized void init(Context context, boolean fresh) {
        File file = getLogFile(context);
        if (fresh && file.exists() && !file.delete())
            Log.d(TAG, "Failed to delete " + file);
    }

    public static synchronized void d(Context context, String tag, String message) {
        Log.d(tag, message);
        try {
            FileWriter writer = new FileWriter(getLogFile(context), true);
            writer.write(tag + ": " + message + "\n");
            writer.close();
        } catch (IOException e) {
            Log.d(TAG, "Failed to write log file: " + e);
        }
    }

    public static synchronized String getLog(Context context) {
        try {
            InputStream input = new FileInputStream(getLogFile(context));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1)
                output.write(buffer, 0, count);
            input.close();
            return output.toString("UTF-8");
        } catch (IOException e) {
            Log.d(TAG, "Failed to read log file: " + e);
            return null;
        }
    }
}
