// Stand-in for Expo modules core (no registry serves it): the module definition DSL and what it collects.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.Promise

/** A function of a module: its argument types as the host converts JS values to them. */
class FunctionDefinition(
    val name: String,
    val async: Boolean,
    val argTypes: List<Class<*>>,
    val body: (Array<Any?>) -> Any?,
)

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

class ModuleDefinitionData(
    val name: String,
    val events: List<String>,
    val functions: Map<String, FunctionDefinition>,
    val onCreate: List<() -> Unit>,
    val onDestroy: List<() -> Unit>,
    val onNewIntent: List<(Intent) -> Unit>,
    val onActivityResult: List<(Activity, OnActivityResultPayload) -> Unit>,
)

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
    /**
     * In this stub the name stays empty unless Name is called, so AppContext registers the module
     * under the empty name; Expo falls back to the module's class name.
     */
    var name: String = ""
    val events = mutableListOf<String>()
    val functions = linkedMapOf<String, FunctionDefinition>()
    val onCreate = mutableListOf<() -> Unit>()
    val onDestroy = mutableListOf<() -> Unit>()
    val onNewIntent = mutableListOf<(Intent) -> Unit>()
    val onActivityResult = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        events += names
    }

    fun add(name: String, async: Boolean, types: List<Class<*>>, body: (Array<Any?>) -> Any?) {
        functions[name] = FunctionDefinition(name, async, types, body)
    }

    // Without type parameters, these win over the generic forms for a lambda that declares no parameter.
    fun Function(name: String, body: () -> Any?) = add(name, false, emptyList()) { body() }

    fun AsyncFunction(name: String, body: () -> Any?) = add(name, true, emptyList()) { body() }

    /**
     * Function overloads in this stub stop at four parameters and AsyncFunction at three, while
     * Expo's builder accepts up to eight.
     */
    inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
        add(name, false, listOf(P0::class.java)) { body(it[0] as P0) }

    inline fun <reified R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
        add(name, false, listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }

    inline fun <reified R, reified P0, reified P1, reified P2> Function(name: String, crossinline body: (P0, P1, P2) -> R) =
        add(name, false, listOf(P0::class.java, P1::class.java, P2::class.java)) {
            body(it[0] as P0, it[1] as P1, it[2] as P2)
        }

    inline fun <reified R, reified P0, reified P1, reified P2, reified P3> Function(
        name: String,
        crossinline body: (P0, P1, P2, P3) -> R,
    ) = add(name, false, listOf(P0::class.java, P1::class.java, P2::class.java, P3::class.java)) {
        body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
    }

    inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
        add(name, true, listOf(P0::class.java)) { body(it[0] as P0) }

    inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
        add(name, true, listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }

    inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
        add(name, true, listOf(P0::class.java, P1::class.java, P2::class.java)) {
            body(it[0] as P0, it[1] as P1, it[2] as P2)
        }

    fun OnCreate(body: () -> Unit) {
        onCreate += body
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy += body
    }

    fun OnNewIntent(body: (Intent) -> Unit) {
        onNewIntent += body
    }

    fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
        onActivityResult += body
    }

    fun build() = ModuleDefinitionData(name, events.toList(), functions.toMap(), onCreate, onDestroy, onNewIntent, onActivityResult)
}

@Suppress("FunctionName", "UnusedReceiverParameter")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()

