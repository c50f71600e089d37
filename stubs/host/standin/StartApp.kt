// Stand-in for the phone's launcher (not the real thing): starts the app as its manifest
// declares it, under Robolectric, and saves a PNG of the screen it lands on in target/screens/.
// Not a test (the name does not end in Test): run it with
//   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package standin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import co.dravavik.causacion.Store
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The ERP and update servers are stand-ins on this machine: the app's settings point at
        // them the way its own server dialogs store an address.
        KeyStoreStandIn.install()
        val erp = ErpStandIn.start()
        val update = UpdateStandIn.start(app.packageManager.getPackageInfo(app.packageName, 0).versionName!!, ByteArray(0))
        Store(app).apply { erpUrl = erp.url; updateUrl = update.url }

        // The MAIN/LAUNCHER activity of the manifest.
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity
        while (true) {
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(cls, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            // An activity that hands over to another and finishes (Capture -> Login without an
            // account) is followed to the one it started.
            if (!activity.isFinishing) break
            intent = shadowOf(activity).nextStartedActivity ?: break
        }
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screens/${activity.javaClass.simpleName}.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("StartApp: ${activity.javaClass.simpleName} -> $out (ERP stand-in at ${erp.url})")
        update.stop()
        erp.stop()
    }
}
