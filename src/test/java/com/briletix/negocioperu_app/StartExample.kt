package com.briletix.negocioperu_app

import io.flutter.plugin.common.MethodCall
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: Android launches the app from its manifest, then the Dart side makes one call on each
 * channel and prints the reply. Not in the normal test run: `mvn test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val lanzar = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("Launcher starts ${lanzar.component!!.className}")
        val activity = Robolectric.buildActivity(MainActivity::class.java, lanzar).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        for ((canal, llamada) in listOf(
            "negocioperu/pantalla" to MethodCall("mantenerPrendida", mapOf("prendida" to true)),
            "negocioperu/acceso_directo" to MethodCall("soportado"),
            "negocioperu/impresora" to MethodCall("estado"),
        )) {
            val replies = Replies()
            messenger.send(canal, llamada, replies)
            println("$canal ${llamada.method} -> $replies")
        }
    }
}
