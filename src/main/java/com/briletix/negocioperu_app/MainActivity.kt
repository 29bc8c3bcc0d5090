/*
 * Bridges three Flutter method channels to Android: keeping the screen on, pinning a launcher
 * shortcut for the business, and sending raw bytes to a thermal printer over Bluetooth SPP or TCP.
 * Each handler answers its MethodChannel.Result exactly once, either at once or later. Printing
 * runs on a single background thread and posts its reply back to the main looper. Bluetooth
 * printing and listing first check, in order, that an adapter exists, that permission is granted
 * and that it is enabled. A permission request keeps its Result in permisoPendiente until
 * onRequestPermissionsResult answers it.
 */
package com.briletix.negocioperu_app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {

    /**
     * The Dart side must use these exact channel names, or its calls never reach these handlers.
     */
    private val canalAccesoDirecto = "negocioperu/acceso_directo"
    private val canalImpresora = "negocioperu/impresora"
    private val canalPantalla = "negocioperu/pantalla"

    /** UUID estándar del servicio de puerto serie (SPP) usado por las térmicas. */
    private val uuidSerie =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * With one thread, print jobs never overlap; a second job waits in the queue until the first
     * has closed its socket.
     */
    private val hilo = Executors.newSingleThreadExecutor()
    /**
     * Background jobs answer through this handler, so every MethodChannel reply is sent from the
     * main thread.
     */
    private val principal = Handler(Looper.getMainLooper())

    /**
     * The request code tells onRequestPermissionsResult which results belong to pedirPermiso; it
     * keeps at most one waiting Dart call.
     */
    private val codigoPermiso = 7301
    private var permisoPendiente: MethodChannel.Result? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Mantener la pantalla prendida mientras Flutter lo pida.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, canalPantalla)
            .setMethodCallHandler { call, result ->
                if (call.method == "mantenerPrendida") {
                    // A missing or null argument counts as false, which clears the flag.
                    val prendida = call.argument<Boolean>("prendida") ?: false
                    // The reply below is sent right away, without waiting for the window flag to
                    // change.
                    runOnUiThread {
                        if (prendida) {
                            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        } else {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        }
                    }
                    result.success(true)
                } else {
                    result.notImplemented()
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, canalAccesoDirecto)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "soportado" -> result.success(soportado())
                    "crear" -> crear(
                        nombre = call.argument<String>("nombre") ?: "Mi negocio",
                        logo = call.argument<ByteArray>("logo"),
                        color = call.argument<String>("color"),
                        respuesta = result,
                    )
                    else -> result.notImplemented()
                }
            }

        // Canal de impresora térmica (Bluetooth y red).
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, canalImpresora)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    // Térmica de red (IP:puerto, 9100 por defecto).
                    "imprimirRed" -> imprimirRed(
                        host = call.argument<String>("host"),
                        puerto = call.argument<Int>("puerto") ?: 9100,
                        bytes = call.argument<ByteArray>("bytes"),
                        respuesta = result,
                    )
                    "estado" -> result.success(
                        mapOf(
                            "soportado" to (adaptador() != null),
                            "encendido" to (adaptador()?.isEnabled == true),
                            "permiso" to tienePermiso(),
                        )
                    )
                    "permiso" -> pedirPermiso(result)
                    "emparejados" -> emparejados(result)
                    "imprimir" -> imprimir(
                        mac = call.argument<String>("mac"),
                        bytes = call.argument<ByteArray>("bytes"),
                        respuesta = result,
                    )
                    // Abre los Ajustes de Bluetooth del sistema.
                    "ajustes" -> {
                        // NEW_TASK lets the Settings screen open in its own task.
                        startActivity(
                            Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
    }

    private fun adaptador(): BluetoothAdapter? {
        // Returns null when the service is missing or the device has no adapter; the "estado" map
        // reports this as not supported.
        return (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    }

    private fun tienePermiso(): Boolean {
        // BLUETOOTH_CONNECT solo existe desde Android 12; en versiones anteriores
        // no hay nada que pedir.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    }

    /** Pide el permiso y responde cuando el usuario decide. */
    private fun pedirPermiso(respuesta: MethodChannel.Result) {
        // When a request is already waiting, it is answered false and replaced, so no Dart call is
        // left unanswered.
        if (tienePermiso()) { respuesta.success(true); return }
        permisoPendiente?.success(false)
        permisoPendiente = respuesta
        requestPermissions(
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
            codigoPermiso,
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are ignored and leave the pending call untouched.
        if (requestCode != codigoPermiso) return
        // An empty result array, as when the dialog is cancelled, counts as denied.
        val concedido = grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        permisoPendiente?.success(concedido)
        permisoPendiente = null
    }

    override fun onDestroy() {
        // Jobs already queued still print and answer; then the print thread ends.
        hilo.shutdown()
        super.onDestroy()
    }

    private fun emparejados(respuesta: MethodChannel.Result) {
        val a = adaptador()
        // Checks run in a fixed order, so a device without Bluetooth always reports sin_bluetooth
        // before any permission or power error.
        if (a == null) { respuesta.error("sin_bluetooth", "Sin Bluetooth", null); return }
        if (!tienePermiso()) { respuesta.error("sin_permiso", "Sin permiso", null); return }
        if (!a.isEnabled) { respuesta.error("apagado", "Bluetooth apagado", null); return }
        try {
            // Solo los equipos ya emparejados.
            val lista = a.bondedDevices.map { d ->
                val clase = d.bluetoothClass
                // Each device becomes a map, and a null name becomes an empty string so Dart
                // always gets text.
                mapOf(
                    "nombre" to (d.name ?: ""),
                    "mac" to d.address,
                    // MAJOR_IMAGING (1536) agrupa escáneres e impresoras.
                    "impresora" to (clase?.majorDeviceClass ==
                        BluetoothClass.Device.Major.IMAGING),
                )
            }
            respuesta.success(lista)
        } catch (e: SecurityException) {
            // The permission can be revoked between the check and the call, so this catch covers
            // that case.
            respuesta.error("sin_permiso", e.message, null)
        }
    }

    /**
     * Conecta con SPP, manda los bytes en trozos de 512 con una pausa entre cada uno,
     * espera a que salga el papel y cierra.
     */
    private fun imprimir(mac: String?, bytes: ByteArray?, respuesta: MethodChannel.Result) {
        val a = adaptador()
        if (a == null) { respuesta.error("sin_bluetooth", "Sin Bluetooth", null); return }
        if (!tienePermiso()) { respuesta.error("sin_permiso", "Sin permiso", null); return }
        if (!a.isEnabled) { respuesta.error("apagado", "Bluetooth apagado", null); return }
        // Input is validated before any work is queued, so bad data fails without touching the
        // thread.
        if (mac.isNullOrEmpty() || bytes == null || bytes.isEmpty()) {
            respuesta.error("datos", "Faltan datos", null)
            return
        }

        hilo.execute {
            var conexion: BluetoothSocket? = null
            var error: String? = null
            var codigo = ""
            try {
                // Only bonded devices are searched, and the MAC is matched ignoring case.
                val equipo = a.bondedDevices.firstOrNull { it.address.equals(mac, true) }
                if (equipo == null) { codigo = "no_emparejada" } else {
                    conexion = conectar(equipo)
                    val salida = conexion?.outputStream
                    if (salida == null) { codigo = "no_conecta" } else {
                        var enviados = 0
                        // For 1300 bytes: writes of 512, 512 and 276, each followed by 15 ms. The
                        // final wait is then 400 + 1300/8 = 562 ms. From about 16800 bytes on, it
                        // is capped at 2500 ms.
                        while (enviados < bytes.size) {
                            val hasta = minOf(enviados + 512, bytes.size)
                            salida.write(bytes, enviados, hasta - enviados)
                            salida.flush()
                            enviados = hasta
                            // El respiro que le da a la térmica para vaciar su buffer.
                            Thread.sleep(15)
                        }
                        // Esperar a que el papel salga: 400 ms más 1 ms cada 8 bytes, hasta 2,5 s.
                        Thread.sleep((400 + bytes.size / 8).toLong().coerceAtMost(2500))
                    }
                }
            } catch (e: IOException) {
                // An empty codigo means success. Any caught failure sets a code, and the finally
                // block still closes the socket.
                codigo = "se_corto"; error = e.message
            } catch (e: SecurityException) {
                codigo = "sin_permiso"; error = e.message
            } finally {
                try { conexion?.close() } catch (_: IOException) {}
            }
            val ok = codigo.isEmpty()
            // The outcome is copied into fixed values before posting, so the main-thread lambda
            // sees the final result.
            val cod = codigo; val msg = error
            principal.post {
                if (ok) respuesta.success(true)
                else respuesta.error(cod, msg, null)
            }
        }
    }

    /**
     * Manda los bytes a una térmica de red por TCP. El cierre lo hace el finally.
     */
    private fun imprimirRed(
        host: String?,
        puerto: Int,
        bytes: ByteArray?,
        respuesta: MethodChannel.Result,
    ) {
        if (host.isNullOrBlank() || bytes == null || bytes.isEmpty()) {
            respuesta.error("datos", "Faltan datos", null)
            return
        }
        val destino = host.trim()
        hilo.execute {
            val socket = Socket()
            var codigo = ""
            var error: String? = null
            try {
                // Cuatro segundos para conectar, ocho para leer.
                socket.connect(InetSocketAddress(destino, puerto), 4000)
                socket.soTimeout = 8000
                val salida = socket.getOutputStream()
                salida.write(bytes)
                salida.flush()
                // Pausa breve antes de cerrar.
                Thread.sleep(300)
            } catch (e: IOException) {
                codigo = "no_conecta_red"; error = e.message
            } catch (e: IllegalArgumentException) {
                // InetSocketAddress rejects ports outside 0..65535 with IllegalArgumentException,
                // which is reported as a data error.
                codigo = "datos"; error = e.message
            } finally {
                try { socket.close() } catch (_: IOException) {}
            }
            val ok = codigo.isEmpty()
            val cod = codigo; val msg = error
            principal.post {
                if (ok) respuesta.success(true) else respuesta.error(cod, msg, null)
            }
        }
    }

    /**
     * Prueba primero la conexión segura y después la insegura; devuelve null si ninguna conecta.
     */
    private fun conectar(equipo: BluetoothDevice): BluetoothSocket? {
        // If the secure socket fails to connect, it is closed before the insecure one is tried. A
        // SecurityException is not caught here and reaches imprimir's catch.
        for (segura in listOf(true, false)) {
            var s: BluetoothSocket? = null
            try {
                s = if (segura) equipo.createRfcommSocketToServiceRecord(uuidSerie)
                    else equipo.createInsecureRfcommSocketToServiceRecord(uuidSerie)
                s.connect()
                return s
            } catch (_: IOException) {
                try { s?.close() } catch (_: IOException) {}
            }
        }
        return null
    }

    /** ¿El lanzador de este celular permite poner accesos directos? */
    private fun soportado(): Boolean {
        // Pinned shortcuts need Android 8.0 (O) or later, so older versions report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val manager = getSystemService(ShortcutManager::class.java) ?: return false
        return manager.isRequestPinShortcutSupported
    }

    /** Pide crear el acceso directo; devuelve si el lanzador aceptó la solicitud. */
    private fun crear(
        nombre: String,
        logo: ByteArray?,
        color: String?,
        respuesta: MethodChannel.Result,
    ) {
        // An unsupported launcher, a missing logo or an undecodable logo all give false instead of
        // an error.
        if (!soportado() || logo == null || logo.isEmpty()) {
            respuesta.success(false)
            return
        }
        val imagen = BitmapFactory.decodeByteArray(logo, 0, logo.size)
        if (imagen == null) {
            respuesta.success(false)
            return
        }

        // A dónde lleva el toque: abre la app, igual que el ícono original.
        val destino = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            // CLEAR_TASK together with NEW_TASK restarts the app task fresh when the shortcut is
            // tapped.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        // ID estable por nombre del negocio.
        val id = "negocio-${nombre.hashCode()}" // positivo o negativo, pero constante

        // Labels are cut to 12 and 25 characters. The icon is drawn by iconoAdaptable from the
        // decoded logo.
        val atajo = ShortcutInfo.Builder(this, id)
            .setShortLabel(recortar(nombre, 12))
            .setLongLabel(recortar(nombre, 25))
            .setIcon(Icon.createWithAdaptiveBitmap(iconoAdaptable(imagen, color)))
            .setIntent(destino)
            .build()

        // The callback is null, so this only reports whether the request was sent to the launcher,
        // not whether the user pinned it.
        respuesta.success(
            getSystemService(ShortcutManager::class.java).requestPinShortcut(atajo, null)
        )
    }

    /**
     * The text is cut first and trimmed after, so the result can be shorter than largo: "Casa
     * Blanca Sur" at 12 gives "Casa Blanca " and then "Casa Blanca".
     */
    private fun recortar(texto: String, largo: Int): String =
        if (texto.length <= largo) texto else texto.substring(0, largo).trim()

    /** Logo centrado sobre el color de marca, para un ícono adaptable. */
    private fun iconoAdaptable(logo: Bitmap, color: String?): Bitmap {
        val lado = 432 // lado del lienzo en píxeles
        val lienzo = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888)
        val dibujo = Canvas(lienzo)
        val colorFondo = try {
            // A null color falls back to white, and an unparsable string also gives white through
            // the catch.
            Color.parseColor(color ?: "#FFFFFF")
        } catch (_: IllegalArgumentException) {
            Color.WHITE
        }
        dibujo.drawColor(colorFondo)

        // El logo ocupa como mucho el 62 % del lienzo, manteniendo la proporción.
        val área = lado * 0.62f
        // Taking the smaller ratio keeps the aspect ratio. For an 800x400 logo, the area is 267.84
        // and the scale is 0.3348, giving 267x133, drawn at offsets 82.5 and 149.5.
        val escala = minOf(área / logo.width, área / logo.height)
        // The minimum of 1 keeps a very thin logo from scaling to zero width or height, which
        // createScaledBitmap does not accept.
        val ancho = (logo.width * escala).toInt().coerceAtLeast(1)
        val alto = (logo.height * escala).toInt().coerceAtLeast(1)
        val escalado = Bitmap.createScaledBitmap(logo, ancho, alto, true)
        dibujo.drawBitmap(
            escalado,
            (lado - ancho) / 2f,
            (lado - alto) / 2f,
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
        // The returned bitmap is square, with the background color filling the whole canvas behind
        // the centered logo.
        return lienzo
    }
}
