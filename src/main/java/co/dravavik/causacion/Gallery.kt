package co.dravavik.causacion

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

/** Copia de cada comprobante en el celular: fotos en Pictures/Causacion, PDF en Download/Causacion. */
object Gallery {
    /** Returns the copy's content URI, or null when it could not be written. */
    fun save(ctx: Context, bytes: ByteArray, mime: String, name: String): String? {
        val pdf = mime == "application/pdf"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name + if (pdf) ".pdf" else ".jpg")
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, if (pdf) "Download/Causacion" else "Pictures/Causacion")
        }
        val collection = if (pdf) MediaStore.Downloads.EXTERNAL_CONTENT_URI
                         else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        return try {
            val uri = ctx.contentResolver.insert(collection, values)!!
            ctx.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
            uri.toString()
        } catch (e: Exception) {
            null
        }
    }

    /** Abre la copia en el visor del celular; sin copia, null. */
    fun viewIntent(uri: String, mime: String): Intent? =
        if (uri.isBlank()) null
        else Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse(uri), mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}
