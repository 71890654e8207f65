/*
 * Composable content lambda for MainActivity in which one class holds two bodies chosen by index.
 * Index 0 applies AppTheme and passes a new instance with index 1 as its content, so the themed
 * tree renders the calibration recovery screen. The second body remembers an OverlayState and an
 * ActivityThunk across recompositions, keyed on the activity instance, and hands both to
 * HomeCalibrationRecoveryContent. Both bodies take a Composer and an Integer of change bits and
 * return Unit.
 */
package app.login;

import com.valvivio.novuto.MainActivity;

import actions.ActivityThunk;
import app.navigation2.HomeCalibrationRecoveryContent;
import compose.Composer;
import compose.ComposerEmpty;
import compose.SlotSentinel;
import core.Unit;
import functional.ActionCallback;
import functional.Lambda2;
import functional.Thunk;
import lambdas.ComposableLambdas;
import theme.AppTheme;

// Index 0 wraps the content in the theme; any other index renders the calibration recovery content.
public final class MainActivityContentLambda implements Lambda2 {
    public final int index;
    public final MainActivity activity;

    public MainActivityContentLambda(MainActivity mainActivity, int i) {
        this.index = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Unit unit = Unit.INSTANCE;
        MainActivity activity = this.activity;
        int switchIndex = this.index;
        Composer composer = (Composer) obj;
        Integer num = (Integer) obj2;
        switch (switchIndex) {
            case 0: {
                int intValue = num.intValue();
                int defaultValue = MainActivity.defaultValue;
                // The group is skipped only when the low two bits of the change int are binary 10
                // and the composer allows skipping: 2 or 6 with skipping on skip, while 0 or 3
                // always render.
                if ((intValue & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // The content lambda is remembered under this key, so recompositions reuse the
                    // index-1 instance instead of making a new one each time.
                    AppTheme.apply(false, ComposableLambdas.remember(composer, 1111510558, new MainActivityContentLambda(activity, 1)), composer, 48);
                }
                return unit;
            }
            default: {
                int intValue = num.intValue();
                int defaultValue = MainActivity.defaultValue;
                if ((intValue & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Each remembered value sits in its own replace group, opened here and closed
                    // by end(false), so the two slots stay distinct and in order.
                    composer.startReplaceGroup(5004770);
                    boolean changed = composer.changedInstance(activity);
                    Object rememberedState = composer.rememberedValue();
                    ComposerEmpty empty = SlotSentinel.EMPTY;
                    // The OverlayState is rebuilt on the first pass, while the slot still holds
                    // the EMPTY sentinel, or when a different activity instance arrives; otherwise
                    // the stored one is reused.
                    if (changed || rememberedState == empty) {
                        rememberedState = new OverlayState(activity, null);
                        composer.updateRememberedValue(rememberedState);
                    }
                    ActionCallback actionCallback = (ActionCallback) rememberedState;
                    composer.end(false);
                    // Same key as the first group; the two groups are told apart by position, so
                    // reordering or removing one shifts which slot each reads.
                    composer.startReplaceGroup(5004770);
                    boolean changedAgain = composer.changedInstance(activity);
                    Object rememberedAction = composer.rememberedValue();
                    if (changedAgain || rememberedAction == empty) {
                        // Same rule as the OverlayState: rebuilt only on the first pass or for a
                        // changed activity.
                        rememberedAction = new ActivityThunk(activity, 9);
                        composer.updateRememberedValue(rememberedAction);
                    }
                    Thunk action = (Thunk) rememberedAction;
                    composer.end(false);
                    // Both callbacks come from remembered slots, so the child gets the same
                    // objects across recompositions while the activity stays the same.
                    HomeCalibrationRecoveryContent.content(actionCallback, action, composer, 0);
                }
                return unit;
            }
        }
    }
}
