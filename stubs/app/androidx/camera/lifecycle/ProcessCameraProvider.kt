// Stand-in for CameraX's ProcessCameraProvider (not served here; the camera is a device): only the members the app calls.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor

class ProcessCameraProvider private constructor() {
    /** Each binding hands out a fresh camera, so there is nothing held to release. */
    fun unbindAll() {}

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera = Camera()

    /** A future that is complete from the start. */
    class Done<T> internal constructor(private val value: T) {
        fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        fun get(): T = value
    }

    companion object {
        private val instance = ProcessCameraProvider()
        fun getInstance(context: Context) = Done(instance)
    }
}
