/*
 * Checks first launch with no account: the capture screen finishes at once and hands over to
 * login, whose email, password and login views are shown.
 */
package co.dravavik.causacion

import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs without AppTest, so no sign-in and no ERP server are set up.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun withoutAccountCaptureHandsOverToLogin() {
        val capture = Robolectric.buildActivity(CaptureActivity::class.java).setup().get()
        assertTrue(capture.isFinishing)
        // The started intent is reused to build the login screen.
        val next = shadowOf(capture).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        listOf(R.id.email, R.id.password, R.id.login).forEach {
            assertTrue(login.findViewById<View>(it).isShown)
        }
        assertEquals("Ingresar", login.findViewById<Button>(R.id.login).text.toString())
    }
}
