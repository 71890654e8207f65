/*
 * Starts AgreementActivity with or without a doc id, and checks that it shows the doc id's title
 * and loads that id's route on the local asset host in its WebView. Without an id, it finishes at
 * once. On the login screen, each agreement link is a clickable span that starts AgreementActivity
 * with its own doc id. Pressing back finishes the screen, and only the destroy step of the
 * lifecycle releases the WebView.
 */
package com.valvivio.novuto

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 13: an agreement document, opened from its link, is the local H5 page of its doc id, titled by the doc id. */
@RunWith(RobolectricTestRunner::class)
class AgreementActivityTest {
    @Test
    fun privacyDocumentLoadsItsLocalPage() {
        val page = Robolectric.buildActivity(
            AgreementActivity::class.java,
            Intent().putExtra(AgreementActivity.EXTRA_DOC_ID, "privacy"),
        ).setup().get()
        assertEquals(page.getString(R.string.agreement_title_privacy), page.findViewById<TextView>(R.id.tv_agreement_title).text)
        assertEquals(
            "https://appassets.androidplatform.net/index.html#/agreement/privacy?source=register",
            shadowOf(page.findViewById<WebView>(R.id.web_agreement)).lastLoadedUrl,
        )
    }

    @Test
    fun missingDocIdClosesTheScreen() {
        // The screen is already finishing once setup returns, with no click needed.
        val page = Robolectric.buildActivity(AgreementActivity::class.java, Intent()).setup().get()
        assertTrue(page.isFinishing)
    }

    @Test
    fun theLoginScreensLinksOpenTheirDocuments() {
        val login = Robolectric.buildActivity(MobileLoginActivity::class.java).setup().get()
        val view = login.findViewById<TextView>(R.id.mAgreementText)
        fun docOf(link: String): String? {
            // Adding one to the start index lands inside the link, so the one-character range
            // finds only that link's span; single() fails if none or several cover it.
            val at = (view.text as Spanned).indexOf(link) + 1
            (view.text as Spanned).getSpans(at, at + 1, ClickableSpan::class.java).single().onClick(view)
            // Robolectric removes the intent it returns here, so the next call to docOf reads its
            // own started activity.
            return shadowOf(login).nextStartedActivity.getStringExtra(AgreementActivity.EXTRA_DOC_ID)
        }
        // The pair is built left to right, so the terms link is clicked first.
        assertEquals("terms" to "privacy", docOf("《用户服务协议》") to docOf("《隐私协议》"))
    }

    @Test
    fun backClosesTheTermsAndReleasesTheirPage() {
        val screen = Robolectric.buildActivity(
            AgreementActivity::class.java,
            Intent().putExtra(AgreementActivity.EXTRA_DOC_ID, "terms"),
        ).setup()
        val page = screen.get()
        assertEquals(page.getString(R.string.agreement_title_user), page.findViewById<TextView>(R.id.tv_agreement_title).text)
        val web = page.findViewById<WebView>(R.id.web_agreement)
        assertFalse(page.isFinishing)
        // 返回 closes the document; the screen's end destroys its page.
        page.findViewById<TextView>(R.id.tv_back).performClick()
        // Finishing alone does not destroy the WebView, so the lifecycle is driven through destroy
        // next.
        assertTrue(page.isFinishing)
        screen.pause().stop().destroy()
        assertTrue(shadowOf(web).wasDestroyCalled())
    }
}
