package app.pager;

import androidx.viewpager2.widget.ViewPager2;

import com.valvivio.novuto.guide.GuideActivity;

/**
 * Page callback of the guide pager: target is the GuideActivity. The kinds R8 merged in from
 * ViewPager2 (0 forwards to a MaxLifecycleEnforcer, 1 fans out to a list of callbacks) are in
 * CallbackDispatcherLibraryParts.java, out of the build.
 */
public final class CallbackDispatcher extends ViewPager2.OnPageChangeCallback {
    public final Object target;
    public final int kind;

    public CallbackDispatcher(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onPageSelected(final int currentPage) {
        switch (this.kind) {
            default: {
                // Kinds other than 0 and 1 record the selected page and refresh the step UI. These
                // kinds ignore scroll state and offsets.
                final GuideActivity guideActivity = (GuideActivity)this.target;
                guideActivity.currentPage = currentPage;
                guideActivity.updateStepUi();
                return;
            }
        }
    }
}
