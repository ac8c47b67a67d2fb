// Stand-in for Expo modules core (no registry serves it): wraps the activity's React delegate and hands
// the activity, its new intents and its activity results on to the app's Expo modules.
package expo.modules

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import expo.modules.kotlin.AppContext

class ReactActivityDelegateWrapper(
    private val activity: ReactActivity,
    val isNewArchitectureEnabled: Boolean,
    val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {

    override fun getMainComponentName(): String? = delegate.mainComponentName

    override fun getReactHost(): ReactHost? = delegate.reactHost

    /**
     * Expo's wrapper also runs the ReactActivityLifecycleListeners that Expo packages supply; this
     * stub runs none and only sets AppContext.current's activity before handing on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppContext.current?.currentActivity = activity
        delegate.onCreate(savedInstanceState)
    }

    override fun onResume() {
        AppContext.current?.currentActivity = activity
        delegate.onResume()
    }

    override fun onPause() = delegate.onPause()

    override fun onUserLeaveHint() = delegate.onUserLeaveHint()

    override fun onDestroy() {
        AppContext.current?.let { if (it.currentActivity === activity) it.currentActivity = null }
        delegate.onDestroy()
    }

    override fun onBackPressed(): Boolean = delegate.onBackPressed()

    override fun onWindowFocusChanged(hasFocus: Boolean) = delegate.onWindowFocusChanged(hasFocus)

    override fun onNewIntent(intent: Intent?): Boolean {
        if (intent != null) AppContext.current?.onNewIntent(intent)
        return delegate.onNewIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        AppContext.current?.onActivityResult(activity, requestCode, resultCode, data)
        delegate.onActivityResult(requestCode, resultCode, data)
    }
}
