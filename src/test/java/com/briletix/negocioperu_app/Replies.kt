package com.briletix.negocioperu_app

import io.flutter.plugin.common.MethodChannel

/** The Dart side's end of one call: each reply the handler gives, in order, so a reply given twice shows. */
class Replies : ArrayList<Any?>(), MethodChannel.Result {
    override fun success(result: Any?) { add(result) }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { add("error $errorCode") }
    override fun notImplemented() { add("notImplemented") }
}
