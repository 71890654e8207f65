/*
 * Packs the arguments of one of three composable calls so Compose can re-run that call later with
 * a composer and an Integer. kind picks the target: 0 the picker content, 1 a value card, any
 * other value a device status icon. The constructors store the arguments in the shared generic
 * fields, and invoke casts them back to the types its branch expects. Each branch passes changed,
 * with its lowest bit forced on, through updateChangedFlags.
 */
package app.imagepicker;

import core.Unit;
import app.ble.rules.Modifier;
import app.download.PackState;
import app.download.RideComposables;
import functional.ActionCallback;
import functional.SuspendFunction2;
import functional.Thunk;
import compose.Composer;
import compose.ComposerKt;

public final class DelegatingLambda implements SuspendFunction2 {
    public final Object data;
    /**
     * The first constructor always sets 0; the second takes kind from its caller.
     */
    public final int kind;
    /**
     * Change flags from the original call; each branch ORs in 1 before conversion.
     */
    public final int changed;
    public final Object extra;
    /**
     * Holds onClose for kind 0, a Double for kind 1 and a Thunk for any other kind.
     */
    public final Object value;
    /**
     * The int argument of whichever call kind selects.
     */
    public final int number;

    public DelegatingLambda(int number, String title, Thunk onClose, ActionCallback onImageSelected,
            int changed) {
        this.kind = 0;
        this.number = number;
        this.data = title;
        this.value = onClose;
        this.extra = onImageSelected;
        this.changed = changed;
    }

    /**
     * Callers must match the arguments to kind: with kind 2, data must be a PackState and value a
     * Thunk, or invoke throws ClassCastException.
     */
    public DelegatingLambda(Object mutablePrState, int currentPrValues, Object lastValueLiveData, Modifier modifier,
            int changed, int kind) {
        this.kind = kind;
        this.data = mutablePrState;
        this.number = currentPrValues;
        this.value = lastValueLiveData;
        this.extra = modifier;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composer, Object obj) {
        switch (this.kind) {
            case 0: {
                Composer composer2 = (Composer) composer;
                ((Integer) obj).intValue();
                // The lowest bit is set before conversion: changed 6 becomes 7, while 7 stays 7.
                int safeUpdateAll = ComposerKt.updateChangedFlags(this.changed | 1);
                String title = (String) this.data;
                Thunk onClose = (Thunk) this.value;
                ActionCallback onImageSelected = (ActionCallback) this.extra;
                ImagePicker.showPickerContent(this.number, title, onClose, onImageSelected, composer2,
                        safeUpdateAll);
                return Unit.a;
            }
            case 1: {
                Composer composer3 = (Composer) composer;
                ((Integer) obj).getClass();
                int safeUpdateAll = ComposerKt.updateChangedFlags(this.changed | 1);
                String title2 = (String) this.data;
                int currentPrValues = this.number;
                // The cast accepts null; any non-Double object throws ClassCastException.
                Double lastValueLiveData = (Double) this.value;
                Modifier modifier = (Modifier) this.extra;
                RideComposables.ValueCard(title2, currentPrValues, lastValueLiveData, modifier, composer3,
                        safeUpdateAll);
                return Unit.a;
            }
            default: {
                Composer composer4 = (Composer) composer;
                ((Integer) obj).getClass();
                int safeUpdateAll = ComposerKt.updateChangedFlags(this.changed | 1);
                PackState mutablePrState = (PackState) this.data;
                int action = this.number;
                Thunk lastValueLiveData = (Thunk) this.value;
                Modifier modifier2 = (Modifier) this.extra;
                RideComposables.DeviceStatusIcon(mutablePrState, action, lastValueLiveData, modifier2, composer4,
                        safeUpdateAll);
                return Unit.a;
            }
        }
    }
}
