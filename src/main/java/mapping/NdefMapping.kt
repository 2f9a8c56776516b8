/*
 * Converts an NdefMessage into NdefMessageInfo, carrying over each record's TNF, type, id and
 * payload.
 */
package mapping

import android.nfc.NdefMessage
import app.nfc.reader.NdefMessageInfo
import app.nfc.reader.NdefRecordInfo

fun NdefMessage.toMessageInfo() =
    NdefMessageInfo(records.map { NdefRecordInfo(it.tnf.toLong(), it.type, it.id, it.payload) })
