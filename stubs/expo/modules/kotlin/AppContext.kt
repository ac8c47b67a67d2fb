// Stand-in for Expo modules core (no registry serves it). It also does the host's part: it creates the
// app's Expo modules from the app's own list, runs their lifecycle, calls a function by name with JS-like
// arguments (numbers arrive as Double, objects as maps) and hands emitted events to a listener.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.OnActivityResultPayload
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class AppContext(context: Context, moduleClasses: List<Class<out Module>>) {

    val reactContext: Context? = context

    @Volatile var currentActivity: Activity? = null

    /** Receives every event a module sends: module name, event name, body. */
    @Volatile var eventListener: ((String, String, Map<String, Any?>?) -> Unit)? = null

    private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()

    init {
        for (moduleClass in moduleClasses) {
            val module = moduleClass.getDeclaredConstructor().newInstance()
            module.appContext = this
            val definition = module.definition()
            modules[definition.name] = module to definition
        }
        modules.values.forEach { (_, definition) -> definition.onCreate.forEach { it() } }
    }

    val moduleNames: Set<String> get() = modules.keys

    fun module(name: String): Module? = modules[name]?.first

    /**
     * Calls [function] of [module] as JS would. A function that takes a trailing [Promise] returns the
     * [PendingPromise] it was given; any other returns its result. A thrown exception is the rejection.
     */
    fun call(module: String, function: String, vararg args: Any?): Any? {
        val definition = modules[module]?.second ?: throw IllegalArgumentException("No module $module")
        val fn = definition.functions[function] ?: throw IllegalArgumentException("No function $module.$function")
        var promise: PendingPromise? = null
        val jsArgs = fn.argTypes.count { it != Promise::class.java }
        if (args.size != jsArgs) {
            throw IllegalArgumentException("$module.$function takes $jsArgs arguments, got ${args.size}")
        }
        val converted = fn.argTypes.mapIndexed { index, type ->
            if (type == Promise::class.java) PendingPromise().also { promise = it } else convert(args[index], type)
        }
        val result = fn.body(converted.toTypedArray())
        return promise ?: result
    }

    fun onNewIntent(intent: Intent) {
        modules.values.forEach { (_, definition) -> definition.onNewIntent.forEach { it(intent) } }
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        val payload = OnActivityResultPayload(requestCode, resultCode, data)
        modules.values.forEach { (_, definition) -> definition.onActivityResult.forEach { it(activity, payload) } }
    }

    fun destroy() {
        modules.values.forEach { (_, definition) -> definition.onDestroy.forEach { it() } }
    }

    internal fun emit(module: Module, event: String, body: Map<String, Any?>?) {
        val name = modules.entries.firstOrNull { it.value.first === module }?.key ?: return
        eventListener?.invoke(name, event, body)
    }

    private fun convert(value: Any?, declared: Class<*>): Any? {
        val type = declared.kotlin.javaObjectType
        return when {
            value == null -> null
            type == java.lang.Integer::class.java -> (value as Number).toInt()
            type == java.lang.Long::class.java -> (value as Number).toLong()
            type == java.lang.Double::class.java -> (value as Number).toDouble()
            type == java.lang.Float::class.java -> (value as Number).toFloat()
            Record::class.java.isAssignableFrom(type) -> fill(type.getDeclaredConstructor().newInstance(), value as Map<*, *>)
            else -> type.cast(value)
        }
    }

    private fun fill(record: Any, values: Map<*, *>): Any {
        for (field in record.javaClass.declaredFields) {
            val key = field.getAnnotation(Field::class.java)?.key?.ifEmpty { field.name } ?: continue
            if (!values.containsKey(key)) continue
            field.isAccessible = true
            field.set(record, convert(values[key], field.type))
        }
        return record
    }

    companion object {
        /** The app's instance, made by the application at start. */
        @Volatile var current: AppContext? = null
    }
}
