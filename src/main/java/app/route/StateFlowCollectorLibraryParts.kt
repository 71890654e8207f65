// Library collectors R8 had merged into app.route.StateFlowCollector as kinds 11 to 13 and the rest:
// Compose foundation's magnifier position (animate a vertical move, snap otherwise), material
// ripple's interaction collector, the collector of kotlinx.coroutines' catch operator, and
// SharingStarted's subscription-count collector. The libraries keep their own and nothing in the
// app builds these kinds, so this file stays out of the build (held-out.txt).
package app.route

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.material.ripple.DefaultTweenSpec
import androidx.compose.material.ripple.RippleIndicationInstance
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * One collector for several flows, chosen by kind; state and target hold each kind's captured
 * objects and are cast anew on every emit, so a kind built with the wrong objects fails with
 * ClassCastException at its first value.
 */
class StateFlowCollectorLibraryParts(
    val kind: Int,
    val state: Any,
    val target: Any,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            11 -> {
                val targetValue = value as Offset
                val animatable = state as Animatable<Offset, AnimationVector2D>
                // Kind 11 animates only a move whose y changes between two specified offsets; a
                // purely horizontal move, or an unspecified current or target, snaps at once.
                // animateTo runs in target's scope so emit returns without waiting, while snapTo
                // suspends the collector.
                if (animatable.value.isSpecified && targetValue.isSpecified && animatable.value.y != targetValue.y) {
                    (target as CoroutineScope).launch { animatable.animateTo(targetValue) }
                } else {
                    animatable.snapTo(targetValue)
                }
            }
            12 -> {
                val interaction = value as Interaction
                val scope = target as CoroutineScope
                val instance = this.state as RippleIndicationInstance
                // A press starts a ripple in the collector's scope; a release or cancel removes
                // the ripple of the press it refers to, not the newest one.
                when (interaction) {
                    is PressInteraction.Press -> instance.addRipple(interaction, scope)
                    is PressInteraction.Release -> instance.removeRipple(interaction.press)
                    is PressInteraction.Cancel -> instance.removeRipple(interaction.press)
                    else -> {
                        // Hover, focus and drag are kept as a list of live interactions; any other
                        // type returns without touching the state layer.
                        val stateLayer = instance.stateLayer
                        val interactions = stateLayer.interactions
                        when (interaction) {
                            is HoverInteraction.Enter -> interactions.add(interaction)
                            is HoverInteraction.Exit -> interactions.remove(interaction.enter)
                            is FocusInteraction.Focus -> interactions.add(interaction)
                            is FocusInteraction.Unfocus -> interactions.remove(interaction.focus)
                            is DragInteraction.Start -> interactions.add(interaction)
                            is DragInteraction.Stop -> interactions.remove(interaction.start)
                            is DragInteraction.Cancel -> interactions.remove(interaction.start)
                            else -> return
                        }
                        // The newest live interaction drives the layer: after a hover Enter and
                        // then a Focus the focus wins, and once the focus ends the hover is
                        // current again.
                        val next = interactions.lastOrNull()
                        if (stateLayer.currentInteraction != next) {
                            if (next != null) {
                                val rippleAlpha = stateLayer.rippleAlpha.value
                                val targetAlpha = when (interaction) {
                                    is HoverInteraction.Enter -> rippleAlpha.hoveredAlpha
                                    is FocusInteraction.Focus -> rippleAlpha.focusedAlpha
                                    is DragInteraction.Start -> rippleAlpha.draggedAlpha
                                    else -> 0f
                                }
                                // Fade-in length follows the interaction that becomes current:
                                // focus and drag take 45 ms linear, hover and the rest
                                // DefaultTweenSpec.
                                val incomingSpec: TweenSpec<Float> = when (next) {
                                    is HoverInteraction.Enter -> DefaultTweenSpec
                                    is FocusInteraction.Focus, is DragInteraction.Start -> TweenSpec(durationMillis = 45, easing = LinearEasing)
                                    else -> DefaultTweenSpec
                                }
                                scope.launch { stateLayer.animatedAlpha.animateTo(targetAlpha, incomingSpec) }
                            } else {
                                // Fading out, the spec comes from the interaction being left: a
                                // drag takes 150 ms linear, everything else DefaultTweenSpec.
                                val outgoingSpec: TweenSpec<Float> = when (stateLayer.currentInteraction) {
                                    is DragInteraction.Start -> TweenSpec(durationMillis = 150, easing = LinearEasing)
                                    else -> DefaultTweenSpec
                                }
                                scope.launch { stateLayer.animatedAlpha.animateTo(0f, outgoingSpec) }
                            }
                            // Updated only on a change, so an emit that leaves the newest
                            // interaction the same starts no new animation.
                            stateLayer.currentInteraction = next
                        }
                        Unit
                    }
                }
            }
            // Kind 13 forwards to the collector in state; a throwable from it is stored in
            // target's ObjectRef and rethrown, so the holder of that ref can tell a failure raised
            // downstream of this emit from one raised upstream.
            13 -> {
                try {
                    (state as FlowCollector<Any?>).emit(value)
                } catch (e: Throwable) {
                    (target as Ref.ObjectRef<Throwable?>).element = e
                    throw e
                }
            }
            else -> dispatch((value as Number).toInt())
        }
    }


    /**
     * Counts at or below zero do nothing; the first positive count sends START and sets the flag,
     * so counts 0, 1, 2, 0, 1 emit START once, at the first 1.
     */
    suspend fun dispatch(i: Int) {
        if (i > 0) {
            val started = state as Ref.BooleanRef
            if (!started.element) {
                started.element = true
                (target as FlowCollector<Any?>).emit(SharingCommand.START)
            }
        }
    }
}
