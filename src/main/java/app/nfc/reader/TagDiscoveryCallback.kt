/*
 * Turns each tag the NFC reader reports into a TagInfo snapshot. Every supported technology is
 * probed with its get() call: each one the tag offers yields a small info object, and absent ones
 * stay null. The raw Tag is stored in plugin.tagsByUuid under a fresh random UUID. The snapshot,
 * carrying that UUID, is then posted to the UI thread through plugin.notifyTagDiscovered, so later
 * calls can find the tag by that key.
 */
package app.nfc.reader

import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.nfc.tech.NfcBarcode
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV
import java.util.UUID
import mapping.toMessageInfo

class TagDiscoveryCallback(val plugin: NfcPlugin) : NfcAdapter.ReaderCallback {
    override fun onTagDiscovered(tag: Tag) {
        // A new random key per discovery, so the same physical tag seen twice gets two separate
        // entries.
        val uuid = UUID.randomUUID().toString()

        val ndefInfo = Ndef.get(tag)?.let {
            // Uses the NDEF message cached at discovery, so no I/O with the tag happens here.
            val cachedMessage = it.cachedNdefMessage?.toMessageInfo()
            NdefInfo(it.type, it.canMakeReadOnly(), it.isWritable, it.maxSize.toLong(), cachedMessage)
        }
        val nfcAInfo = NfcA.get(tag)?.let {
            NfcAInfo(it.atqa, it.sak.toLong())
        }
        val nfcBInfo = NfcB.get(tag)?.let {
            NfcBInfo(it.applicationData, it.protocolInfo)
        }
        val nfcFInfo = NfcF.get(tag)?.let {
            NfcFInfo(it.manufacturer, it.systemCode)
        }
        val nfcVInfo = NfcV.get(tag)?.let {
            NfcVInfo(it.dsfId.toLong(), it.responseFlags.toLong())
        }
        val isoDepInfo = IsoDep.get(tag)?.let {
            IsoDepInfo(it.hiLayerResponse, it.historicalBytes, it.isExtendedLengthApduSupported)
        }
        val mifareClassicInfo = MifareClassic.get(tag)?.let {
            // Maps the platform constant to the enum; any value outside the four listed makes
            // error() throw IllegalStateException and ends this callback before the tag is stored.
            val type = when (val x = it.type) {
                MifareClassic.TYPE_CLASSIC -> MifareClassicType.CLASSIC
                MifareClassic.TYPE_PLUS -> MifareClassicType.PLUS
                MifareClassic.TYPE_PRO -> MifareClassicType.PRO
                MifareClassic.TYPE_UNKNOWN -> MifareClassicType.UNKNOWN
                else -> error("Unknown value: $x")
            }
            MifareClassicInfo(type, it.blockCount, it.sectorCount, it.size.toLong())
        }
        val mifareUltralightInfo = MifareUltralight.get(tag)?.let {
            val type = when (val x = it.type) {
                MifareUltralight.TYPE_ULTRALIGHT -> MifareUltralightType.ULTRALIGHT
                MifareUltralight.TYPE_ULTRALIGHT_C -> MifareUltralightType.ULTRALIGHT_C
                MifareUltralight.TYPE_UNKNOWN -> MifareUltralightType.UNKNOWN
                else -> error("Unknown value: $x")
            }
            MifareUltralightInfo(type)
        }
        // Only presence is recorded: non-null means the tag offers NdefFormatable, null means it
        // does not.
        val ndefFormatableInfo = if (NdefFormatable.get(tag) != null) "" else null
        val nfcBarcodeInfo = NfcBarcode.get(tag)?.let {
            val type = when (val x = it.type) {
                NfcBarcode.TYPE_KOVIO -> BarcodeType.KOVIO
                NfcBarcode.TYPE_UNKNOWN -> BarcodeType.UNKNOWN
                else -> error("Unknown value: $x")
            }
            BarcodeInfo(type, it.barcode)
        }

        val tagInfo = TagInfo(
            uuid = uuid,
            id = tag.id,
            technologies = tag.techList.toMutableList(),
            ndef = ndefInfo,
            nfcA = nfcAInfo,
            nfcB = nfcBInfo,
            nfcF = nfcFInfo,
            nfcV = nfcVInfo,
            isoDep = isoDepInfo,
            mifareClassic = mifareClassicInfo,
            mifareUltralight = mifareUltralightInfo,
            ndefFormatable = ndefFormatableInfo,
            nfcBarcode = nfcBarcodeInfo
        )

        // Stored before the notification is posted, so the tag is already in the map when its UUID
        // reaches the UI side.
        plugin.tagsByUuid[uuid] = tag
        // Reader callbacks do not arrive on the UI thread, so the notification is moved there.
        plugin.activity.runOnUiThread { plugin.notifyTagDiscovered(tagInfo) }
    }
}
