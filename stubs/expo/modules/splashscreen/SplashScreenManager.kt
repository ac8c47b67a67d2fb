// Stand-in for Expo splash screen (no registry serves it): the splash is the window's own background
// until the React screen draws; this stand-in only records the activity it was registered on.
package expo.modules.splashscreen

import android.app.Activity
import java.lang.ref.WeakReference

object SplashScreenManager {
    private var activity: WeakReference<Activity>? = null

    fun registerOnActivity(activity: Activity) {
        this.activity = WeakReference(activity)
    }
}
