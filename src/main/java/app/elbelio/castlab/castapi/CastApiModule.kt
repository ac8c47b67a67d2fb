package app.elbelio.castlab.castapi

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo module through which the JS cast engine meets [CastApiBridge]: the bridge's cast requests and
 * commands become events, and the engine publishes its state and devices back through it.
 */
class CastApiModule : Module() {

    override fun definition() = ModuleDefinition {
        Name("ExpoCastApi")
        Events(CastApiBridge.EVENT_CAST, CastApiBridge.EVENT_COMMAND)

        OnCreate { CastApiBridge.attach(this@CastApiModule) }

        OnDestroy { CastApiBridge.detach(this@CastApiModule) }

        Function("publish") { connected: Boolean, deviceName: String, media: String, state: String ->
            CastApiBridge.publish(connected, deviceName, media, state)
        }

        Function("publishDevices") { devices: String ->
            CastApiBridge.publishDevices(devices)
        }

        Function("reset") { ->
            CastApiBridge.reset()
        }

        Function("relay") { command: String ->
            CastApiBridge.relay(command)
        }
    }

    fun emit(event: String, body: Map<String, Any?>) = sendEvent(event, body)
}
