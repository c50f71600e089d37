// Stand-in for CameraX's PreviewView (not served here; the camera is a device): only the members the app calls.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.camera.core.Preview

class PreviewView : View {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    val surfaceProvider = object : Preview.SurfaceProvider {}
}
