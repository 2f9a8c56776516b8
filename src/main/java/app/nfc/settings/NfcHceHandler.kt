/*
 * Answers method-channel calls for host card emulation. It sets or clears the token in
 * CargoHceService.activeToken, reports whether the device has both NFC and the HCE feature, and
 * opens the system NFC settings screen. Each branch answers the result once, and unknown methods
 * get notImplemented.
 */
package app.nfc.settings

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import com.zanbbel.express.nfc.CargoHceService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class NfcHceHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setActiveToken" -> {
                val token = call.argument<String>("token")
                // Null and empty strings are both rejected, so this call never stores an empty
                // token.
                if (token.isNullOrEmpty()) {
                    result.error("BAD_TOKEN", "token argument required", null)
                    return
                }
                CargoHceService.activeToken.set(token)
                result.success(null)
            }

            "clearActiveToken" -> {
                // Setting null clears the token; this succeeds even when no token was set.
                CargoHceService.activeToken.set(null)
                result.success(null)
            }

            "hasHceFeature" -> {
                val pm = context.packageManager
                // Both features are required; && skips the HCE check when NFC itself is missing.
                val hasFeature =
                    pm.hasSystemFeature(PackageManager.FEATURE_NFC) &&
                        pm.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
                result.success(hasFeature)
            }

            "openNfcSettings" -> {
                try {
                    val intent = Intent(Settings.ACTION_NFC_SETTINGS).apply {
                        // Needed because starting an activity from a context that is not an
                        // Activity requires a new task.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                    result.success(true)
                } catch (e: Exception) {
                    result.success(false)
                }
            }

            else -> result.notImplemented()
        }
    }
}
