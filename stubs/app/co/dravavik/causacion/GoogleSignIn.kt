// Stand-in for Google's sign-in service (not the real thing): hands back an unsigned ID token for the account its operator sets.
package co.dravavik.causacion

import android.app.Activity
import android.util.Base64
import org.json.JSONObject

object GoogleSignIn {
    /** The Google account on the phone, set by the operator; null means none. */
    @Volatile var account: String? = null
    /** Operator switch: the user closes the account chooser. */
    @Volatile var cancelled = false

    sealed class Result {
        data class Token(val idToken: String) : Result()
        object Cancelled : Result()
        data class Failure(val message: String) : Result()
    }

    /** Answers on the main thread, like the real chooser. */
    fun requestToken(activity: Activity, callback: (Result) -> Unit) {
        val email = account
        val result = when {
            cancelled -> Result.Cancelled
            email == null -> Result.Failure("sin cuenta de Google")
            else -> Result.Token(part(JSONObject().put("alg", "none")) + "." +
                part(JSONObject().put("email", email).put("iss", "stand-in")) + ".")
        }
        activity.runOnUiThread { callback(result) }
    }

    private fun part(json: JSONObject): String = Base64.encodeToString(
        json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
