/*
 * Holds the details of one discovered tag, with one nullable sub-record per tag technology, and
 * flattens them into nested lists in a fixed positional order that Flutter's standard codec can
 * carry to Dart. Each toList puts fields in declaration order, a null sub-record stays null, and
 * enums travel as their names. Dart therefore reads every value by index, and reordering any field
 * shifts every later index.
 */
package app.nfc.reader

// Tag details for Dart, as lists that Flutter's standard codec carries.

data class TagInfo(
    val uuid: String, val id: ByteArray, val technologies: MutableList<String>, val ndef: NdefInfo?,
    val nfcA: NfcAInfo?, val nfcB: NfcBInfo?, val nfcF: NfcFInfo?, val nfcV: NfcVInfo?,
    val isoDep: IsoDepInfo?, val mifareClassic: MifareClassicInfo?,
    val mifareUltralight: MifareUltralightInfo?, val ndefFormatable: String?, val nfcBarcode: BarcodeInfo?
) {
    /**
     * Index 0 holds the uuid, 3 the NDEF list, 4 NfcA and 9 MIFARE Classic; the test reads these
     * positions.
     */
    fun toList() = listOf(
        uuid, id, technologies, ndef?.toList(), nfcA?.toList(), nfcB?.toList(), nfcF?.toList(),
        nfcV?.toList(), isoDep?.toList(), mifareClassic?.toList(), mifareUltralight?.toList(),
        ndefFormatable, nfcBarcode?.toList()
    )
}

data class NdefInfo(
    val type: String, val canMakeReadOnly: Boolean, val isWritable: Boolean, val maxSize: Long,
    val cachedMessage: NdefMessageInfo?
) {
    /**
     * The cached message sits at index 4, and its own list wraps the records, so record n is
     * reached as [4][0][n].
     */
    fun toList() = listOf(type, canMakeReadOnly, isWritable, maxSize, cachedMessage?.toList())
}

data class NfcAInfo(val atqa: ByteArray, val sak: Long) { fun toList() = listOf(atqa, sak) }

data class NfcBInfo(val applicationData: ByteArray, val protocolInfo: ByteArray) {
    fun toList() = listOf(applicationData, protocolInfo)
}

data class NfcFInfo(val manufacturer: ByteArray, val systemCode: ByteArray) {
    fun toList() = listOf(manufacturer, systemCode)
}

data class NfcVInfo(val dsfId: Long, val responseFlags: Long) { fun toList() = listOf(dsfId, responseFlags) }

data class IsoDepInfo(val hiLayerResponse: ByteArray?, val historicalBytes: ByteArray?, val isExtendedLengthApduSupported: Boolean) {
    fun toList() = listOf(hiLayerResponse, historicalBytes, isExtendedLengthApduSupported)
}

data class MifareClassicInfo(val type: MifareClassicType, val blockCount: Int, val sectorCount: Int, val size: Long) {
    /**
     * Example: a 1K Classic tag gives [CLASSIC, 64, 16, 1024L], which is what the test expects.
     */
    fun toList() = listOf(type.name, blockCount, sectorCount, size)
}

data class MifareUltralightInfo(val type: MifareUltralightType) { fun toList() = listOf(type.name) }

data class BarcodeInfo(val type: BarcodeType, val barcode: ByteArray?) { fun toList() = listOf(type.name, barcode) }

/**
 * The records go into a one-element list, so they sit at index 0 rather than directly in the
 * result.
 */
data class NdefMessageInfo(val records: List<NdefRecordInfo>) { fun toList() = listOf(records.map { it.toList() }) }

data class NdefRecordInfo(val tnf: Long, val type: ByteArray, val id: ByteArray, val payload: ByteArray) {
    fun toList() = listOf(tnf, type, id, payload)
}

enum class MifareClassicType { CLASSIC, PLUS, PRO, UNKNOWN }

enum class MifareUltralightType { ULTRALIGHT, ULTRALIGHT_C, UNKNOWN }

enum class BarcodeType { KOVIO, UNKNOWN }
