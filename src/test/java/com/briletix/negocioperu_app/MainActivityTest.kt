/*
 * Robolectric tests that launch MainActivity through the manifest's launcher intent and drive its
 * three method channels, pantalla, acceso_directo and impresora, the way the Dart side would. Each
 * test starts from a freshly set-up activity, sends calls through its engine's messenger, and
 * checks the replies that Replies records in order. `send` returns as soon as the handler has been
 * entered, while `call` also pumps the main looper until a reply arrives. Robolectric shadows set
 * Bluetooth power, permission, bonded devices and pin support, a loopback ServerSocket plays the
 * network printer, and `decide` feeds back the user's answer to a permission request.
 */
package com.briletix.negocioperu_app

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.os.Looper
import android.os.Parcel
import android.provider.Settings
import android.view.WindowManager
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowBluetoothAdapter
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The controller is kept so a test can drive the rest of the lifecycle (pause, stop, destroy)
     * after setup.
     */
    private lateinit var pantalla: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * A getter, so every use reads the adapter again and sees shadow changes made earlier in the
     * test.
     */
    private val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java).adapter
    /**
     * Queried again on each use; `!!` fails the test if the shortcut service is missing.
     */
    private val pinned get() = app.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts

    @Before
    fun launch() {
        // As on a phone, bytes that are not an image decode to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // `!!` turns a manifest without a launcher entry into a test failure.
        val lanzar = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, lanzar.component!!.className)
        // `setup()` runs create, start and resume, so onCreate has built the engine and
        // configureFlutterEngine has registered the channels before any test sends a call.
        pantalla = Robolectric.buildActivity(MainActivity::class.java, lanzar).setup()
        activity = pantalla.get()
    }

    /** Sends a call as the Dart side does; replies from the print thread may come later. */
    private fun send(canal: String, metodo: String, vararg args: Pair<String, Any?>) = Replies().also {
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        // The messenger answers false when no handler is registered under the name, so this
        // assertion fails on an unregistered channel. With duplicate keys in `args`, `mapOf` keeps
        // the last value.
        assertTrue(messenger.send("negocioperu/$canal", MethodCall(metodo, mapOf(*args)), it))
    }

    /** Sends a call and waits, bounded, for its reply on the main looper. */
    private fun call(canal: String, metodo: String, vararg args: Pair<String, Any?>): Replies {
        val replies = send(canal, metodo, *args)
        // Bounded at 10 s, so a handler that never replies ends the loop with an empty list for
        // the assertions to catch, instead of hanging the test.
        val hasta = System.currentTimeMillis() + 10_000
        while (replies.isEmpty() && System.currentTimeMillis() < hasta) {
            Thread.sleep(5)
            // Runs pending main-looper tasks, which is where replies posted from another thread
            // get delivered.
            shadowOf(Looper.getMainLooper()).idle()
        }
        return replies
    }

    private fun bluetooth(encendido: Boolean = true, permiso: Boolean = true) {
        shadowOf(adapter).setEnabled(encendido)
        if (permiso) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        else shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    }

    /**
     * Gives a valid 80×40 PNG, as `crear` needs decodable image bytes.
     */
    private fun logo(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test
    fun startRegistersTheThreeChannelsAndOtherMethodsAreNotImplemented() {
        for (canal in listOf("pantalla", "acceso_directo", "impresora")) {
            // Each channel must answer an unknown method with exactly one notImplemented, and
            // `call` has already checked that the channel is registered.
            assertEquals(listOf("notImplemented"), call(canal, "otro"))
        }
    }

    @Test
    fun mantenerPrendidaSetsAndClearsKeepScreenOn() {
        // A lambda, so each check reads the window flags at that moment, masked down to the
        // keep-screen-on bit.
        val flags = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        assertEquals(listOf(true), call("pantalla", "mantenerPrendida", "prendida" to true))
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags())
        assertEquals(listOf(true), call("pantalla", "mantenerPrendida", "prendida" to false))
        assertEquals(0, flags())
        call("pantalla", "mantenerPrendida", "prendida" to true)
        // With "prendida" missing, the handler still replies true but clears the flag that the
        // call before set.
        assertEquals(listOf(true), call("pantalla", "mantenerPrendida"))
        assertEquals(0, flags())
    }

    @Test
    fun crearPinsAShortcutThatOpensTheApp() {
        assertEquals(listOf(true), call("acceso_directo", "soportado"))
        val nombre = "Casa Blanca Sur del Centro Lima"
        assertEquals(listOf(true), call("acceso_directo", "crear", "nombre" to nombre, "logo" to logo(), "color" to "#1E88E5"))
        val atajo = pinned.single()
        // The id is derived from the name's `hashCode`, so the same name always maps to the same
        // shortcut.
        assertEquals("negocio-${nombre.hashCode()}", atajo.id)
        assertEquals("Casa Blanca", atajo.shortLabel)
        // Of the 31-character name, the long label keeps the first 25 characters, ending inside
        // "Centro".
        assertEquals("Casa Blanca Sur del Centr", atajo.longLabel)
        assertEquals(MainActivity::class.java.name, atajo.intent!!.component!!.className)
    }

    @Test
    fun crearAnswersFalseAndPinsNothingWithoutAUsableLogoOrLauncher() {
        assertEquals(listOf(false), call("acceso_directo", "crear", "nombre" to "Bodega"))
        // Not decodable: with invalid image data disallowed in `launch`, the decode gives null and
        // `crear` answers false.
        assertEquals(listOf(false), call("acceso_directo", "crear", "logo" to "no es imagen".toByteArray()))
        shadowOf(app.getSystemService(ShortcutManager::class.java)).setIsRequestPinShortcutSupported(false)
        assertEquals(listOf(false), call("acceso_directo", "soportado"))
        // Once pinning is unsupported, even a valid logo yields false.
        assertEquals(listOf(false), call("acceso_directo", "crear", "logo" to logo()))
        // None of the calls above may have pinned anything.
        assertTrue(pinned.isEmpty())
    }

    @Test
    fun imprimirRedSendsTheBytesToTheNetworkPrinter() {
        // 3000 bytes, more than one 256-value cycle, so truncation or reordering would show up.
        val bytes = ByteArray(3000) { it.toByte() }
        // Port 0 takes a free port, with a backlog of 1 on loopback only.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { impresora ->
            var recibido = ByteArray(0)
            // `readBytes` reads until end of stream, so `recibido` is complete only if the handler
            // closes its connection.
            val lector = thread { impresora.accept().use { recibido = it.getInputStream().readBytes() } }
            // A snapshot of the threads that exist before the call, so the print thread the call
            // creates can be found afterwards.
            val antes = Thread.getAllStackTraces().keys
            // The host has surrounding spaces; success shows they are tolerated.
            assertEquals(listOf(true), call("impresora", "imprimirRed", "host" to " 127.0.0.1 ", "puerto" to impresora.localPort, "bytes" to bytes))
            lector.join(5000)
            assertArrayEquals(bytes, recibido)
            // Closing the screen ends its print thread.
            val hilo = (Thread.getAllStackTraces().keys - antes).single { it.name.startsWith("pool-") }
            pantalla.pause().stop().destroy()
            hilo.join(5000)
            // Destroying the activity must end the print thread within 5 s.
            assertFalse(hilo.isAlive)
        }
    }

    @Test
    fun imprimirRedReportsBadDataAndNoConnection() {
        val bytes = byteArrayOf(27, 64)
        // A blank host fails validation before any connection attempt.
        assertEquals(listOf("error datos"), call("impresora", "imprimirRed", "host" to " ", "bytes" to bytes))
        assertEquals(listOf("error datos"), call("impresora", "imprimirRed", "host" to "127.0.0.1", "bytes" to ByteArray(0)))
        // 70000 is above the highest TCP port, 65535.
        assertEquals(listOf("error datos"), call("impresora", "imprimirRed", "host" to "127.0.0.1", "puerto" to 70000, "bytes" to bytes))
        // The port is bound and then released, so nothing listens there and the connection is
        // refused.
        val libre = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertEquals(listOf("error no_conecta_red"), call("impresora", "imprimirRed", "host" to "127.0.0.1", "puerto" to libre, "bytes" to bytes))
    }

    @Test
    fun estadoFollowsPowerAndPermission() {
        bluetooth()
        assertEquals(listOf(mapOf("soportado" to true, "encendido" to true, "permiso" to true)), call("impresora", "estado"))
        bluetooth(encendido = false, permiso = false)
        assertEquals(listOf(mapOf("soportado" to true, "encendido" to false, "permiso" to false)), call("impresora", "estado"))
    }

    @Test
    fun permisoAnswersAtOnceWhenGranted() {
        bluetooth()
        assertEquals(listOf(true), call("impresora", "permiso"))
        // No permission dialog is requested when the permission is already granted.
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
    }

    /** The user's decision on the permission dialog, delivered as Android delivers it. */
    private fun decide(codigo: Int, vararg resultados: Int) = shadowOf(activity).internalCallDispatchActivityResult(
        "@android:requestPermissions:", codigo, Activity.RESULT_OK,
        Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, Array(resultados.size) { Manifest.permission.BLUETOOTH_CONNECT })
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, resultados),
    )

    @Test
    fun permisoAsksAndAnswersWhenTheUserDecides() {
        bluetooth(permiso = false)
        val primera = send("impresora", "permiso")
        val pedido = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), pedido.requestedPermissions)
        // A result carrying a different request code must leave the pending call unanswered.
        decide(pedido.requestCode + 1, PackageManager.PERMISSION_GRANTED)
        assertTrue(primera.isEmpty())
        val segunda = send("impresora", "permiso")
        // A second request while the first is pending answers the first with false.
        assertEquals(listOf(false), primera)
        // The matching request code answers only the newest pending call, here with true.
        decide(pedido.requestCode, PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf(true), segunda)
        val tercera = send("impresora", "permiso")
        // A result with no entries counts as not granted.
        decide(pedido.requestCode)
        assertEquals(listOf(false), tercera)
    }

    @Test
    fun emparejadosListsTheBondedDevices() {
        bluetooth()
        val impresora = adapter.getRemoteDevice("00:11:22:33:44:55")
        // A device with a null name must appear with an empty "nombre".
        shadowOf(impresora).setName(null)
        val parcel = Parcel.obtain().apply { writeInt(0x0680); setDataPosition(0) }
        // The class read from this parcel makes the device count as a printer in the reply, while
        // the device without a class set does not.
        shadowOf(impresora).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel))
        val parlante = adapter.getRemoteDevice("66:77:88:99:AA:BB")
        shadowOf(parlante).setName("Parlante")
        shadowOf(adapter).setBondedDevices(setOf(impresora, parlante))
        // The reply is a single list, compared as a set, because the bonded-device order is not
        // fixed.
        val lista = call("impresora", "emparejados").single() as List<*>
        assertEquals(
            setOf(
                mapOf("nombre" to "", "mac" to "00:11:22:33:44:55", "impresora" to true),
                mapOf("nombre" to "Parlante", "mac" to "66:77:88:99:AA:BB", "impresora" to false),
            ),
            lista.toSet(),
        )
    }

    @Test
    fun emparejadosChecksBluetoothThenPermissionThenPower() {
        bluetooth(encendido = false, permiso = false)
        // Both off and without permission, the reply is sin_permiso, so permission is checked
        // before power.
        assertEquals(listOf("error sin_permiso"), call("impresora", "emparejados"))
        bluetooth(encendido = false)
        assertEquals(listOf("error apagado"), call("impresora", "emparejados"))
        bluetooth(permiso = false)
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        // With support removed, sin_bluetooth wins even though permission is denied, so support is
        // checked first.
        assertEquals(listOf("error sin_bluetooth"), call("impresora", "emparejados"))
    }

    @Test
    fun imprimirSendsTheBytesToTheBondedPrinter() {
        bluetooth()
        val impresora = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(adapter).setBondedDevices(setOf(impresora))
        val socket = impresora.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val bytes = ByteArray(1300) { (it * 7).toByte() }
        var recibido = ByteArray(0)
        // `readNBytes` blocks until all 1300 bytes the handler writes through this device's socket
        // shadow have arrived.
        val lector = thread { recibido = shadowOf(socket).outputStreamSink.readNBytes(bytes.size) }
        // A lowercase MAC must still match the bonded device.
        assertEquals(listOf(true), call("impresora", "imprimir", "mac" to "00:11:22:33:44:55".lowercase(), "bytes" to bytes))
        lector.join(5000)
        assertArrayEquals(bytes, recibido)
    }

    @Test
    fun imprimirReportsBadDataAndUnbondedPrinter() {
        bluetooth()
        // Empty bytes are rejected as bad data even for a valid MAC.
        assertEquals(listOf("error datos"), call("impresora", "imprimir", "mac" to "00:11:22:33:44:55", "bytes" to ByteArray(0)))
        // No bonded devices were set, so the address matches none.
        assertEquals(listOf("error no_emparejada"), call("impresora", "imprimir", "mac" to "00:11:22:33:44:55", "bytes" to byteArrayOf(1)))
    }

    @Test
    fun ajustesOpensBluetoothSettings() {
        assertEquals(listOf(true), call("impresora", "ajustes"))
        val abierta = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, abierta.action)
        // The mask checks only that NEW_TASK is among the flags of the started intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, abierta.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
