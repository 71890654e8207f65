/*
 * Fills a ViewPager2 with one guide fragment per page. It picks the fragment class from each
 * page's type and gives every fragment the page and the shared GuideResult. Item ids equal page
 * positions, which ties containsItem to the current list length.
 */
package app.injection

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.valvivio.novuto.guide.GuideResult

class GuideAdapter(
    activity: FragmentActivity,
    val pages: List<GuidePage>,
    val result: GuideResult
) : FragmentStateAdapter(activity) {

    override fun getItemCount() = pages.size

    override fun getItemId(position: Int): Long = position.toLong()

    override fun containsItem(itemId: Long): Boolean = isValidItemId(itemId)

    /**
     * FragmentStateAdapter asks for a page's fragment once per position and restores a removed
     * page's saved state on it itself.
     */
    override fun createFragment(position: Int): Fragment {
        val page = pages[position]
        // The when is used as a value with no else, so it must cover every GuideUiType. Each
        // branch sets page and result on the new fragment before returning it.
        val fragment: Fragment = when (page.type) {
            GuideUiType.TIME_PICKER -> RulerPickerFragment().also { it.page = page; it.result = result }
            GuideUiType.TEXT_INPUT -> NicknameFragment().also { it.page = page; it.result = result }
            GuideUiType.OPTION_PICKER -> GenderFragment().also { it.page = page; it.result = result }
            GuideUiType.LIST_SELECTOR -> AgePickerFragment().also { it.page = page; it.result = result }
            GuideUiType.GUIDE_CONTENT -> ConsentFragment().also { it.page = page; it.result = result }
            GuideUiType.DETAIL_INPUT -> RulerSliderFragment().also { it.page = page; it.result = result }
        }
        return fragment
    }

    /**
     * Here 1.toLong() binds before the subtraction, so the range is 0 to size-1. With 3 pages, ids
     * 0, 1 and 2 are valid; with no pages the range is empty and nothing matches.
     */
    fun isValidItemId(itemId: Long): Boolean = itemId in 0..pages.size - 1.toLong()
}
