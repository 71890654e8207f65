package app.injection

/**
 * Which fragment GuideAdapter shows for a [GuidePage]: TEXT_INPUT the nickname, OPTION_PICKER the
 * gender, LIST_SELECTOR the age list, TIME_PICKER the height ruler, DETAIL_INPUT the weight ruler
 * and GUIDE_CONTENT the consent page.
 */
enum class GuideUiType {
    TIME_PICKER,
    TEXT_INPUT,
    OPTION_PICKER,
    LIST_SELECTOR,
    GUIDE_CONTENT,
    DETAIL_INPUT,
}
