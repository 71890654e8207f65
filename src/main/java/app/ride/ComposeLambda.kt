/*
 * Routes one Compose invocation to one of many screen or widget functions, chosen by the integer
 * kind, and passes the two stored values cast to the types that function expects. For most kinds,
 * number is forwarded as the callee's changed flags with bit 0 set through updateChangedFlags.
 * Kinds 6 and 9 instead pass number as an ordinary argument and supply their own flags.
 * MetricPillContent is the private body that kind 9 draws.
 */
package app.ride

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.c_2
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ble.debug.BleDebugScreen
import app.ble.debug.BleDebugViewModel
import app.ble.scan.ScanResultHandler
import app.camera.state.MathUtils
import app.dialog.showTitleBar
import app.download.RideComposables
import app.imagepicker.ImagePicker
import app.map.PoiItem
import app.navigation2.HomeCalibrationRecoveryContent
import app.ride.ui.SiteSearchUiState
import app.ride6.ControlLabel
import app.route.ComposeCallback
import app.route.showIconButton
import app.theme.AppColors
import app.theme.AppFonts
import com.valvivio.novuto.media.AlbumPickActivity
import posture.calibration.GuideComponents
import java.util.Locale

// Shared body of several composable lambdas; `kind` selects which one runs.
internal class ComposeLambda(val first: Any?, val second: Any?, val number: Int, private val kind: Int) : (Composer, Int) -> Unit {
	/**
	 * Builds the kind 6 image picker lambda, with title stored as first and the activity as
	 * second.
	 */
	constructor(number: Int, title: String, activity: AlbumPickActivity) : this(title, activity, number, 6)
	/**
	 * Builds the kind 9 metric pill lambda, with label stored as first and the nullable value as
	 * second.
	 */
	constructor(label: String, number: Int, value: Double?) : this(label, value, number, 9)

	@Suppress("UNCHECKED_CAST")
	override fun invoke(composer: Composer, changed: Int) {
		// Each branch casts first and second without checks, so the values stored at construction
		// must match the types the chosen kind expects.
		when (kind) {
			2 -> showIconButton(first as () -> Unit, second as Modifier, composer, updateChangedFlags(number or 1))
			5 -> showTitleBar(first as String, second as () -> Unit, composer, updateChangedFlags(number or 1))
			4 -> MathUtils.PoiItemRow(first as PoiItem, second as () -> Unit, composer, updateChangedFlags(number or 1))
			3 -> MathUtils.SiteSearchContent(first as SiteSearchUiState, second as (Any?) -> Unit, composer, updateChangedFlags(number or 1))
			6 -> {
				// When the low two bits of changed equal 2 and the composer reports skipping,
				// nothing has changed, and the previous output is kept by jumping to the end of
				// the group.
				if ((changed and 3) == 2 && composer.skipping) {
					composer.skipToGroupEnd()
				} else {
					// Each remembered lambda sits in its own replace group. It is rebuilt only
					// when the activity instance differs from the last composition or nothing has
					// been remembered yet, so recompositions with the same activity reuse the same
					// lambda objects.
					composer.startReplaceGroup(5004770)
					val activity = second as AlbumPickActivity
					val actionChanged = composer.changedInstance(activity)
					var action = composer.rememberedValue()
					if (actionChanged || action === Composer.Empty) {
						action = ComposeAction(activity, 5)
						composer.updateRememberedValue(action)
					}
					composer.endReplaceGroup()
					// The callback is remembered separately, under the same activity-instance
					// check as the action above.
					composer.startReplaceGroup(5004770)
					val callbackChanged = composer.changedInstance(activity)
					var callback = composer.rememberedValue()
					if (callbackChanged || callback === Composer.Empty) {
						callback = ComposeCallback(activity, 2)
						composer.updateRememberedValue(callback)
					}
					composer.endReplaceGroup()
					// Here number is a real argument of showPickerContent, and the changed flags
					// are 0.
					ImagePicker.showPickerContent(number, first as String, action as () -> Unit, callback as (Any?) -> Unit, composer, 0)
				}
			}
			1 -> RideHistoryScreen.showRideHistory(first as ScanResultHandler, second as RideViewModel, composer, updateChangedFlags(number or 1))
			0 -> RideScreen.Content(first as ScanResultHandler, second as RideDetailViewModel, composer, updateChangedFlags(number or 1))
			10 -> RideComposables.NumberBadge(first as Int?, second as Modifier, composer, updateChangedFlags(number or 1))
			11 -> BleDebugScreen.Content(first as () -> Unit, second as BleDebugViewModel, composer, updateChangedFlags(number or 1))
			9 -> {
				if ((changed and 3) == 2 && composer.skipping) {
					composer.skipToGroupEnd()
				} else {
					// As with kind 6, number travels as a plain argument, and the callee receives
					// changed flags of 0.
					MetricPillContent(first as String, number, second as Double?, composer, 0)
				}
			}
			8 -> GuideComponents.showConnectDialog(first as () -> Unit, second as () -> Unit, composer, updateChangedFlags(number or 1))
			7 -> HomeCalibrationRecoveryContent.CalibrationRecoveryScreen(first as (Any?) -> Unit, second as () -> Unit, composer, updateChangedFlags(number or 1))
			else -> ControlLabel(first as String, second as Modifier, composer, updateChangedFlags(number or 1))
		}
	}
}

/**
 * Draws a padded column with a label row above a large numeric reading.
 */
@Composable
private fun MetricPillContent(label: String, number: Int, value: Double?) {
	Column(
		modifier = c_2.c.padding(horizontal = 10.dp, vertical = 6.dp),
		verticalArrangement = Arrangement.e,
		horizontalAlignment = Alignment.l,
	) {
		// The label row and the value text below share the green accent color.
		RideComposables.LabeledValue(label, number, RideComposables.colorAccentGreen, AppColors.labelColor, fontWeight = FontWeight.h)
		// Clamps to 0..100 and formats one decimal with Locale.ROOT, so the separator is a dot on
		// every device locale. For example, 42.26 becomes "42.3", 123.4 becomes "100.0", -3.0
		// becomes "0.0", and null shows "--".
		val valueString: String = if (value != null) String.format(Locale.ROOT, "%.1f", value.coerceIn(0.0, 100.0)) else "--"
		Text(
			valueString,
			Modifier.padding(top = 2.dp),
			color = RideComposables.colorAccentGreen,
			fontSize = 22.sp,
			fontWeight = FontWeight.i,
			fontFamily = AppFonts.numberFont,
		)
	}
}
