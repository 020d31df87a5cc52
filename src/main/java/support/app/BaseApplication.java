package support.app;

import android.app.Application;

/**
 * Base of the app's Application class (AppBase).
 */
public class BaseApplication extends Application {
}
