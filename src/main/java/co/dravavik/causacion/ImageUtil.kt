package co.dravavik.causacion

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

/** Fotos livianas para el envío: lado largo de 1600 px como máximo, JPEG calidad 80. */
object ImageUtil {
    private const val MAX_SIDE = 1600

    fun compress(bytes: ByteArray): ByteArray {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val long = maxOf(bounds.outWidth, bounds.outHeight)
        if (long <= 0) throw IllegalArgumentException("imagen no válida")
        // The largest power of two that keeps the long side at 1600 px or more: a cheap decode,
        // then an exact scale.
        var sample = 1
        while (long / (sample * 2) >= MAX_SIDE) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IllegalArgumentException("imagen no válida")
        val side = maxOf(decoded.width, decoded.height)
        val bitmap = if (side <= MAX_SIDE) decoded
            else Bitmap.createScaledBitmap(decoded, decoded.width * MAX_SIDE / side,
                decoded.height * MAX_SIDE / side, true)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
        return out.toByteArray()
    }
}
