// Stand-in for Expo modules core (no registry serves it): the promise an AsyncFunction may take last.
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?, cause: Throwable?)
}

/** The host's promise: it keeps what the function settled it with, as the JS side would see it. */
class PendingPromise : Promise {
    var settled = false
        private set
    var value: Any? = null
        private set
    var errorCode: String? = null
        private set
    var errorMessage: String? = null
        private set

    override fun resolve(value: Any?) {
        if (settled) return
        settled = true
        this.value = value
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
        if (settled) return
        settled = true
        errorCode = code
        errorMessage = message
    }
}
