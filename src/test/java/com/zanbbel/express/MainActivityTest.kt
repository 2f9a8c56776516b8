/*
 * Exercises MainActivity's three channels under Robolectric by calling the registered handlers
 * directly, as Dart would. dart() looks up the handler stored under "app/<channel>" and appends
 * each success value or error code to answers, ignoring notImplemented, so each test ends by
 * comparing answers with the expected sequence. Reader tests instead inspect what the plugin sent
 * through messenger.sent. feature() turns system features on through the package manager shadow.
 */
package com.zanbbel.express

import android.app.Activity.*
import android.content.Intent
import android.content.pm.PackageManager.*
import android.net.Uri
import android.nfc.*
import android.nfc.tech.*
import android.os.Bundle
import android.provider.Settings
import app.contacts.ContactPickerHandler.Companion.REQ_PICK
import app.nfc.reader.NfcPlugin
import com.zanbbel.express.nfc.CargoHceService
import io.flutter.plugin.common.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor

/** Starts the app under Robolectric and plays Dart through the engine's messenger. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
    private val answers = mutableListOf<Any?>()

    private fun dart(channel: String, method: String, arguments: Any? = null) =
        messenger.handlers.getValue("app/$channel").onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answers += result }
            // Only the code is kept, so tests compare error codes, not messages.
            override fun error(code: String, message: String?, details: Any?) { answers += code }
            override fun notImplemented() {}
        })

    private fun feature(name: String) = shadowOf(activity.packageManager).setSystemFeature(name, true)

    @Test
    fun pickPhoneAnswersTheNumberPicked() {
        dart("contacts", "pickPhone")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK to REQ_PICK, started.intent.action to started.requestCode)
        // This pick arrives while the first one is still waiting, and the expected list answers it
        // with BUSY.
        dart("contacts", "pickPhone")
        shadowOf(activity.contentResolver).setCursor(RoboCursor().apply {
            // data1 is the column that Phone.NUMBER names, so MainActivity's query projection
            // finds it.
            setColumnNames(listOf("data1"))
            setResults(arrayOf(arrayOf("5551234")))
        })
        shadowOf(activity).receiveResult(started.intent, RESULT_OK, Intent().setData(Uri.parse("content://contacts/7")))
        dart("contacts", "pickPhone")
        shadowOf(activity).receiveResult(started.intent, RESULT_CANCELED, null)
        // From here on, starting an activity that nothing handles fails, so the next two picks are
        // expected to answer UNAVAILABLE.
        shadowOf(activity.application).checkActivities(true) // no picker
        dart("contacts", "pickPhone")
        dart("contacts", "pickPhone")
        assertEquals(listOf("BUSY", "5551234", null, "UNAVAILABLE", "UNAVAILABLE"), answers)
    }

    @Test
    fun nfcSettingsServeTheTokenAndReportFeatures() {
        val service = Robolectric.buildService(CargoHceService::class.java).create().get()
        fun apdu(vararg bytes: Byte) = service.processCommandApdu(bytes, null).toList()
        dart("nfc/settings", "setActiveToken", mapOf("token" to "ABC"))
        // -92 is 0xA4 as a signed byte, so this is a SELECT; the answer is the token's bytes
        // followed by 90 00, where -112 is 0x90.
        assertEquals(listOf<Byte>(65, 66, 67, -112, 0), apdu(0, -92)) // SELECT: "ABC" 90 00
        // Any other instruction byte, here 0xB0 written as -80, answers 6D 00.
        assertEquals(listOf<Byte>(0x6D, 0), apdu(0, -80))
        dart("nfc/settings", "clearActiveToken")
        // With the token cleared, SELECT answers 6A 82, where -126 is 0x82.
        assertEquals(listOf<Byte>(0x6A, -126), apdu(0, -92))
        // The expected list shows an empty token rejected with BAD_TOKEN.
        dart("nfc/settings", "setActiveToken", mapOf("token" to ""))
        feature(FEATURE_NFC)
        // With only FEATURE_NFC set this answers false; once host card emulation is also set, the
        // next call answers true.
        dart("nfc/settings", "hasHceFeature")
        feature(FEATURE_NFC_HOST_CARD_EMULATION)
        dart("nfc/settings", "hasHceFeature")
        dart("nfc/settings", "openNfcSettings")
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity.application).checkActivities(true)
        // With activity checking on and no settings screen available, openNfcSettings is expected
        // to answer false.
        dart("nfc/settings", "openNfcSettings")
        assertEquals(listOf(null, null, "BAD_TOKEN", false, true, true, false), answers)
    }

    @Test
    fun readerSendsEachTagToDart() {
        feature(FEATURE_NFC)
        dart("nfc/reader", "startSession")
        val text = NdefRecord.createTextRecord("en", "parcel 42")
        val nfcA = Bundle().apply { putShort(NfcA.EXTRA_SAK, 8); putByteArray(NfcA.EXTRA_ATQA, byteArrayOf(4, 0)) }
        val ndef = Bundle().apply { putParcelable(Ndef.EXTRA_NDEF_MSG, NdefMessage(text)) }
        // Tech ids pair by position with the extras bundles: NfcA gets SAK 8 and ATQA 04 00, Ndef
        // gets the text message, and MIFARE Classic gets an empty bundle.
        val tag = Tag.createMockTag(byteArrayOf(1, 2), intArrayOf(1, 6, 8), arrayOf(nfcA, ndef, Bundle()), 1) // NfcA, Ndef, Mifare
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        adapter.dispatchTagDiscovered(tag)

        val (channel, call) = messenger.sent.single()
        assertEquals("app/nfc/reader" to "onTagDiscovered", channel to call.method)
        val info = call.arguments as List<*>
        // The path through TagInfo.toList: index 3 is the NDEF list, its index 4 is the cached
        // message, whose index 0 holds the record lists, and index 3 of a record is its payload.
        val record = (((info[3] as List<*>)[4] as List<*>)[0] as List<*>)[0] as List<*>
        assertArrayEquals(text.payload, record[3] as ByteArray)
        // The SAK arrives as a Long at index 1, hence 8L rather than 8.
        assertEquals(8L, (info[4] as List<*>)[1])
        // Android derives this entry from SAK 8, a 1K Classic tag: 16 sectors of 4 blocks gives 64
        // blocks and 1024 bytes.
        assertEquals(listOf("CLASSIC", 64, 16, 1024L), info[9])
        // The same Tag object must be stored under the uuid sent at index 0.
        assertSame(tag, (messenger.handlers.getValue("app/nfc/reader") as NfcPlugin).tagsByUuid[info[0]])
        dart("nfc/reader", "stopSession")
        assertFalse(adapter.isInReaderMode)
        // Only startSession and stopSession answer here; the tag itself goes out through
        // messenger.sent, not answers.
        assertEquals(listOf(null, null), answers)
    }

    @Test
    fun readerWithoutNfcIsUnavailable() {
        dart("nfc/reader", "startSession")
        // No FEATURE_NFC is set here, so the test expects no adapter to be found and startSession
        // to answer UNAVAILABLE.
        assertEquals(listOf("UNAVAILABLE"), answers)
    }
}
