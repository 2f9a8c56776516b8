/*
 * Handles the "pickPhone" channel call by opening the system phone-number picker with request code
 * REQ_PICK and holding the caller's result in pendingResult. The activity must answer that result
 * once the pick returns, and only one pick may be in flight at a time.
 */
package app.contacts

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.ContactsContract
import com.zanbbel.express.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * System contact picker via Intent.ACTION_PICK.
 * The pending result is kept until the picked contact comes back to the activity.
 */
class ContactPickerHandler(val activity: MainActivity) : MethodChannel.MethodCallHandler {

    /**
     * A public var, so code outside this class can read and reset it; while it is non-null, new
     * picks are rejected.
     */
    var pendingResult: MethodChannel.Result? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "pickPhone" -> {
                // A second request gets BUSY rather than overwriting the stored result, which
                // would leave the first caller unanswered.
                if (pendingResult != null) {
                    result.error("BUSY", "A pick is already in progress", null)
                    return
                }
                val intent = Intent(
                    Intent.ACTION_PICK,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                )
                // Stored before launching so it is already set when the pick starts; the catch
                // below undoes it.
                pendingResult = result
                try {
                    activity.startActivityForResult(intent, REQ_PICK)
                } catch (e: ActivityNotFoundException) {
                    // Cleared on failure, otherwise every later pickPhone call would be answered
                    // BUSY.
                    pendingResult = null
                    result.error("UNAVAILABLE", "No contacts app on this device", null)
                }
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        /**
         * The activity's result handling must match on this same request code.
         */
        const val REQ_PICK = 7311
    }
}
