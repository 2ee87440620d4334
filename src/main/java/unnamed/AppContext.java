package unnamed;

import android.app.Application;
import android.content.Context;

/** The application's context and its process-wide state. */
public class AppContext {

    private static Application application;

    public static void attach(Application app) {
        application = app;
    }

    public static void init(Application app) {
        application = app;
    }

    public static void initMainProcess() {
    }

    public static Context getContext() {
        return application;
    }
}
