/*
 * Hosts the Flutter UI and binds three native method channels: contacts, NFC settings and the NFC
 * reader. It also finishes a contact pick by turning the picker's result into a phone number for
 * the waiting Dart call.
 */
package com.zanbbel.express

import android.content.Intent
import android.provider.ContactsContract.CommonDataKinds.Phone
import app.contacts.ContactPickerHandler
import app.nfc.reader.NfcPlugin
import app.nfc.settings.NfcHceHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    /**
     * Kept as a field because onActivityResult reads and clears its pendingResult after the picker
     * returns.
     */
    private val contactPicker = ContactPickerHandler(this)

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "app/contacts").setMethodCallHandler(contactPicker)
        MethodChannel(messenger, "app/nfc/settings").setMethodCallHandler(NfcHceHandler(this))
        // The plugin also gets the messenger so it can send onTagDiscovered calls back under the
        // same channel name.
        MethodChannel(messenger, "app/nfc/reader").setMethodCallHandler(NfcPlugin(this, messenger))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val result = contactPicker.pendingResult
        // Results for other request codes, or with no Dart call waiting, are ignored; the slot is
        // cleared before answering so each call is answered once.
        if (requestCode != ContactPickerHandler.REQ_PICK || result == null) return
        contactPicker.pendingResult = null
        // A cancelled pick or missing data gives a null uri, and Dart then receives null.
        val uri = data?.data.takeIf { resultCode == RESULT_OK }
        // Reads the number column of the first row; a null query or an empty cursor also answers
        // null.
        result.success(uri?.let { contentResolver.query(it, arrayOf(Phone.NUMBER), null, null, null) }?.use {
            if (it.moveToFirst()) it.getString(0) else null
        })
    }
}
