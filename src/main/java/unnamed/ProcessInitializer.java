/*
 * Logs the starting process's pid at info level with appId as the tag, and does nothing else.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * Set-up of a process other than the main one. The manifest runs every component in the
 * main process, so this only records which process of the app started.
 */
public class ProcessInitializer {

    public static void initProcess(Context context, String appId) {
        Log.i(appId, "secondary process started: " + android.os.Process.myPid());
    }
}
