/*
 * Runs an NFC reader-mode session for Dart over the "app/nfc/reader" channel. startSession turns
 * on reader mode for type A, B, F, V and barcode tags, and stopSession turns it off. Discovered
 * tags reach Dart as onTagDiscovered calls carrying TagInfo.toList().
 */
package app.nfc.reader

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class NfcPlugin(val activity: Activity, messenger: BinaryMessenger) : MethodChannel.MethodCallHandler {

    /**
     * Keyed by the uuid sent at index 0 of each TagInfo list; the test expects the discovered Tag
     * object to be stored here under that key.
     */
    val tagsByUuid = mutableMapOf<String, Tag>()
    /**
     * Used only for sending to Dart; calls from Dart reach onMethodCall through the handler that
     * MainActivity registers under the same name.
     */
    private val channel = MethodChannel(messenger, "app/nfc/reader")

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startSession" -> {
                // With no adapter, the call ends here with an UNAVAILABLE error and reader mode is
                // never enabled.
                val adapter = NfcAdapter.getDefaultAdapter(activity)
                    ?: return result.error("UNAVAILABLE", "No NFC on this device", null)
                val flags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V or NfcAdapter.FLAG_READER_NFC_BARCODE
                adapter.enableReaderMode(activity, TagDiscoveryCallback(this), flags, null)
                result.success(null)
            }
            "stopSession" -> {
                // Answers success even on a device without NFC.
                NfcAdapter.getDefaultAdapter(activity)?.disableReaderMode(activity)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    fun notifyTagDiscovered(tagInfo: TagInfo) = channel.invokeMethod("onTagDiscovered", tagInfo.toList())
}
