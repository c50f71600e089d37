// Stand-in for CameraX core (not served here; the camera is a device): only the members the app calls.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executor

abstract class UseCase

class CameraSelector private constructor() {
    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

object TorchState {
    const val OFF = 0
    const val ON = 1
}

class Camera internal constructor() {
    val cameraInfo = CameraInfo()
    val cameraControl = CameraControl(cameraInfo)
}

class CameraInfo internal constructor() {
    internal val torch = MutableLiveData(TorchState.OFF)
    val torchState: LiveData<Int> get() = torch
    fun hasFlashUnit() = true
}

class CameraControl internal constructor(private val info: CameraInfo) {
    /** Call on the main thread, as the app does from its click listener. */
    fun enableTorch(on: Boolean) {
        info.torch.value = if (on) TorchState.ON else TorchState.OFF
    }
}

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) { surfaceProvider = provider }

    class Builder {
        fun build() = Preview()
    }
}

class ImageCaptureException(message: String, cause: Throwable?) : Exception(message, cause)

class ImageCapture private constructor() : UseCase() {
    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults internal constructor()

    interface OnImageSavedCallback {
        fun onImageSaved(results: OutputFileResults)
        fun onError(e: ImageCaptureException)
    }

    class Builder {
        /** There is no latency to trade here: every mode captures the same way. */
        fun setCaptureMode(mode: Int) = this
        fun build() = ImageCapture()
    }

    /** Writes the frame to the output file on [executor], then reports there. */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        executor.execute {
            try {
                options.file.writeBytes(frame())
            } catch (e: Exception) {
                callback.onError(ImageCaptureException("No se pudo guardar la foto: ${e.message}", e))
                return@execute
            }
            callback.onImageSaved(OutputFileResults())
        }
    }

    /** The image named by system property `camera.frame`, else a plain grey JPEG. */
    private fun frame(): ByteArray {
        System.getProperty("camera.frame")?.let { return File(it).readBytes() }
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
            .compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}
