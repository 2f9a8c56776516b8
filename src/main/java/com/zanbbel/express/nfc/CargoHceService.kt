package com.zanbbel.express.nfc

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import java.util.concurrent.atomic.AtomicReference

/** Presents the token set from Dart to a reader that selects this app's AID. */
class CargoHceService : HostApduService() {

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
        if (commandApdu.getOrNull(1) != 0xA4.toByte()) return byteArrayOf(0x6D, 0x00)
        val token = activeToken.get() ?: return byteArrayOf(0x6A, 0x82.toByte())
        return token.toByteArray() + byteArrayOf(0x90.toByte(), 0x00)
    }

    override fun onDeactivated(reason: Int) {}

    companion object {
        val activeToken = AtomicReference<String?>(null)
    }
}
