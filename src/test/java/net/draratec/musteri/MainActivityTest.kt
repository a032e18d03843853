package net.draratec.musteri

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptedWebView::class])
class MainActivityTest {
    private val portal = "https://www.portal.example"

    @Test
    fun launchLoadsLoginPageWithSubtitleRegisterButtonAndVersion() {
        val activity = launchMain().get()
        assertEquals("$portal/musteri_giris.php", shadowOf(activity.web()).lastLoadedUrl)
        assertEquals(activity.getString(R.string.app_subtitle), activity.findViewById<TextView>(R.id.topBarSubtitle).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.registerButton).visibility)
        assertEquals("Sürüm 25", activity.findViewById<TextView>(R.id.navFooterVersion).text.toString())
    }
}
