package co.dravavik.causacion

import org.json.JSONObject

/** Maps a duplicate reason code to its string resource, or to the code itself if there is none. */
internal class WizardDuplicateReasonsMapper(
    private val d: JSONObject,
    private val activity: WizardActivity
) : (Int) -> CharSequence {
    override fun invoke(i: Int): CharSequence {
        val code = d.getJSONArray("reasons").getString(i)
        // getIdentifier returns 0 when no string named dup_reason_<code> exists, so the raw code
        // is shown instead.
        val resId = activity.resources.getIdentifier("dup_reason_$code", "string", activity.packageName)
        return if (resId != 0) activity.getString(resId) else code
    }
}
