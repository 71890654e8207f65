package com.valvivio.novuto.guide

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import app.injection.GuideAdapter
import app.injection.GuideNavigationListener
import app.injection.GuidePage
import app.injection.GuideUiType
import app.injection.ProgressWidthUpdater
import app.pager.CallbackDispatcher
import auth.applySystemBarInsets
import com.valvivio.novuto.R

/**
 * The new rider's guide: one pager page each for nickname, gender, age, height and weight, all
 * written into [result], then the consent page. Its agree button (the box checked) hands the
 * answers to MinorProtectionActivity, which saves the profile, and closes the guide; the
 * "novuto.guide.completion_destination" extra is passed on.
 *
 * Hilt's Gradle plugin would give it Hilt_GuideActivity as superclass; that one extends
 * HiltBaseActivity, a FragmentActivity, as the pager's fragments need.
 */
class GuideActivity : Hilt_GuideActivity() {

    /** The page shown; the pager's page callback keeps it current. */
    @JvmField
    var currentPage = 0

    val result = GuideResult()

    lateinit var guideItems: List<GuidePage>

    lateinit var viewPager: ViewPager2

    /** The filled part of the progress track, as wide as the share of pages reached. */
    lateinit var progressBar: View

    private lateinit var progressTrack: View
    private lateinit var tvStep: TextView
    private lateinit var btnBack: TextView
    private lateinit var btnNext: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        // The pages get their page and result only from the adapter's createFragment, so saved
        // pages are not restored: a recreated guide builds them again from the first one.
        super.onCreate(null)
        enableEdgeToEdge()
        setContentView(R.layout.activity_guide)
        applySystemBarInsets()
        guideItems = listOf(
            GuidePage(GuideUiType.TEXT_INPUT, getString(R.string.guide_nickname_title), getString(R.string.guide_nickname_hint)),
            GuidePage(GuideUiType.OPTION_PICKER, getString(R.string.guide_gender_title), getString(R.string.guide_gender_hint)),
            GuidePage(
                GuideUiType.LIST_SELECTOR, getString(R.string.guide_age_title), getString(R.string.guide_age_hint),
                AgePickerView.MIN_AGE, AgePickerView.MAX_AGE, 25, ""
            ),
            GuidePage(
                GuideUiType.TIME_PICKER, getString(R.string.guide_height_title), getString(R.string.guide_height_hint),
                100, 220, 170, getString(R.string.guide_unit_cm)
            ),
            GuidePage(
                GuideUiType.DETAIL_INPUT, getString(R.string.guide_weight_title), getString(R.string.guide_weight_hint),
                30, 150, 60, getString(R.string.guide_unit_kg)
            ),
            GuidePage(GuideUiType.GUIDE_CONTENT, getString(R.string.guide_consent_title), getString(R.string.guide_consent_hint)),
        )
        progressTrack = findViewById(R.id.guideProgressTrack)
        progressBar = findViewById(R.id.guideProgressBar)
        tvStep = findViewById(R.id.tvGuideStep)
        btnBack = findViewById(R.id.btnGuideBack)
        btnNext = findViewById(R.id.btnGuideNext)
        viewPager = findViewById(R.id.vpGuide)
        viewPager.isSaveEnabled = false
        viewPager.adapter = GuideAdapter(this, guideItems, result)
        // Every page stays created: a page's view writes its default into result when it is
        // created, so a page rebuilt on the way back would drop what was chosen there.
        viewPager.offscreenPageLimit = guideItems.size
        viewPager.registerOnPageChangeCallback(CallbackDispatcher(this, 2))
        btnBack.setOnClickListener(GuideNavigationListener(this, 1))
        btnNext.setOnClickListener(GuideNavigationListener(this, 0))
        updateStepUi()
    }

    /** Shows the step number, the progress and which buttons apply on [currentPage]. */
    fun updateStepUi() {
        val total = guideItems.size
        tvStep.text = getString(R.string.guide_step, currentPage + 1, total)
        // The track has no width before its first layout, so the bar is sized once it has.
        progressTrack.post(ProgressWidthUpdater(progressTrack, this, (currentPage + 1f) / total))
        btnBack.visibility = if (currentPage > 0) View.VISIBLE else View.INVISIBLE
        btnNext.setText(if (currentPage < total - 1) R.string.guide_next else R.string.guide_finish)
        // The consent page goes on by its own agree button, once its box is checked.
        btnNext.visibility = if (guideItems[currentPage].type == GuideUiType.GUIDE_CONTENT) View.GONE else View.VISIBLE
    }
}
