/*
 * Stand-in for the app's backend (see BackendStub): the start command for a local run. Starts the
 * stand-in on localhost, prints its base URL and every code it "sends", and serves until killed.
 * Arguments: [--port N] [--device SN,BLE_MAC,DEVICE_TYPE[,QR_TEXT]]... [--file PATH=LOCAL_FILE]...
 */
package stubs.backend

import java.io.File

fun main(args: Array<String>) {
    val stub = BackendStub()
    var port = 0
    args.toList().chunked(2).forEach { (flag, value) ->
        when (flag) {
            "--port" -> port = value.toInt()
            "--device" -> value.split(',').let { stub.rides.registerDevice(it[0], it[1], it[2], it.getOrNull(3) ?: it[0]) }
            "--file" -> value.split('=', limit = 2).let { stub.putFile(it[0], File(it[1]).readBytes()) }
            else -> error("unknown argument $flag")
        }
    }
    stub.accounts.onCodeSent = { target, code -> println("code to $target: $code") }
    stub.start(port)
    println("backend stand-in at ${stub.baseUrl()}")
    Thread.currentThread().join()
}
