package com.talveno.reactnativestaticserver

import android.webkit.MimeTypeMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream

/** Serves the files of one folder over HTTP (GET only reads files; no listings). */
class ReactNativeStaticServerModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private var server: NanoHTTPD? = null

  override fun getName(): String = "ReactNativeStaticServer"

  /** Serves [root] on [port] (0 picks a free one) and resolves the origin, e.g. http://127.0.0.1:8080. */
  @ReactMethod
  fun start(port: Int, root: String, promise: Promise) {
    stop()
    val folder = File(root).canonicalFile
    val next = object : NanoHTTPD(port) {
      override fun serve(session: IHTTPSession): Response {
        val file = File(folder, session.uri).canonicalFile
        if (!file.path.startsWith(folder.path + File.separator) || !file.isFile) {
          return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
        }
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
        return newFixedLengthResponse(
          Response.Status.OK, type ?: "application/octet-stream", FileInputStream(file), file.length()
        )
      }
    }
    try {
      next.start()
    } catch (e: Exception) {
      promise.reject("ERR_START", e.message, e)
      return
    }
    server = next
    promise.resolve("http://127.0.0.1:${next.listeningPort}")
  }

  @ReactMethod
  fun stop() {
    server?.stop()
    server = null
  }

  override fun invalidate() {
    stop()
  }
}
