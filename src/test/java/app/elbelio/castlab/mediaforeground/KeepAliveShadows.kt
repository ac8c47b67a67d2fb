package app.elbelio.castlab.mediaforeground

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// The keep-alive headless task needs React's JNI maps and a JS instance, neither of which exists on a JVM.

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}

@Implements(HeadlessJsTaskContext::class)
class ShadowHeadlessJsTaskContext {
    @Implementation
    fun startTask(config: HeadlessJsTaskConfig): Int = 1

    @Implementation
    fun finishTask(taskId: Int) {}
}
