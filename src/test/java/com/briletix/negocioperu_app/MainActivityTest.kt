package com.briletix.negocioperu_app

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        val lanzar = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, lanzar.component!!.className)
        activity = Robolectric.buildActivity(MainActivity::class.java, lanzar).setup().get()
    }

    /** Sends a call as the Dart side does; replies from the print thread may come later. */
    private fun send(canal: String, metodo: String, vararg args: Pair<String, Any?>) = Replies().also {
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        assertTrue(messenger.send("negocioperu/$canal", MethodCall(metodo, mapOf(*args)), it))
    }

    /** Sends a call and waits, bounded, for its reply on the main looper. */
    private fun call(canal: String, metodo: String, vararg args: Pair<String, Any?>): Replies {
        val replies = send(canal, metodo, *args)
        val hasta = System.currentTimeMillis() + 10_000
        while (replies.isEmpty() && System.currentTimeMillis() < hasta) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return replies
    }

    @Test
    fun startRegistersTheThreeChannelsAndOtherMethodsAreNotImplemented() {
        for (canal in listOf("pantalla", "acceso_directo", "impresora")) {
            assertEquals(listOf("notImplemented"), call(canal, "otro"))
        }
    }
}
