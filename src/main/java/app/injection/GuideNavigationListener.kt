/*
 * Moves the guide's pager forward or back. Mode 0 goes forward and finishes the guide on the last
 * page; any other mode goes back.
 */
package app.injection

import android.content.Intent
import android.view.View
import com.valvivio.novuto.guide.GuideActivity

public class GuideNavigationListener(
    @JvmField public val activity: GuideActivity,
    @JvmField public val mode: Int
) : View.OnClickListener {

    public override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                // With 5 items and currentPage 4, the test 4 < 4 fails, so the guide finishes
                // instead of paging.
                if (activity.currentPage < activity.guideItems.size - 1) {
                    val viewPager = activity.viewPager
                    viewPager.setCurrentItem(activity.currentPage + 1)
                } else {
                    // The destination defaults to 1 when the extra is absent and is passed on
                    // unchanged, so the next screen receives the same value along with the
                    // collected answers.
                    val destination = activity.getIntent().getIntExtra(
                        "novuto.guide.completion_destination",
                        1
                    )
                    // Opened by class name, as the screens of the login flow open the guide.
                    val intent = Intent().setClassName(activity, "com.valvivio.novuto.guide.MinorProtectionActivity")
                    val result = activity.result
                    intent.putExtra("nickname", result.nickname)
                    intent.putExtra("gender", result.gender)
                    intent.putExtra("weight", result.weight)
                    intent.putExtra("height", result.height)
                    intent.putExtra("age", result.age)
                    intent.putExtra("novuto.guide.completion_destination", destination)
                    activity.startActivity(intent)
                }
            }
            else -> {
                val currentPage = activity.currentPage
                // On the first page, going back does nothing.
                if (currentPage > 0) {
                    val viewPager = activity.viewPager
                    viewPager.setCurrentItem(currentPage - 1)
                }
            }
        }
    }
}
