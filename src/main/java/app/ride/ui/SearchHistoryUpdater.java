/*
 * Runs as the edit block of a preferences update and writes the stored boolean under the
 * repository's privacyModeKey. create copies the repository and value into a fresh instance that
 * holds the preferences, and invoke builds one and runs its body at once.
 */
package app.ride.ui;

import androidx.datastore.preferences.core.MutablePreferences;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Preferences edit that writes the enabled flag under the store's privacy-mode key.
 */
public final class SearchHistoryUpdater extends SuspendLambda implements Function2<Object, Object, Object> {

    /** Preferences being edited. */
    public Object state;

    /** Value written to the preference. */
    public final boolean enabled;

    /** Preferences repository reference. */
    public final PoiPreferenceRepository store;

    public SearchHistoryUpdater(PoiPreferenceRepository store, boolean enabled, Continuation completion) {
        super(2, completion);
        this.store = store;
        this.enabled = enabled;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        SearchHistoryUpdater updater = new SearchHistoryUpdater(store, enabled, completion);
        updater.state = value;
        return updater;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        SearchHistoryUpdater updater =
                (SearchHistoryUpdater) create((MutablePreferences)value, (Continuation)completion);
        Unit unit = Unit.INSTANCE;
        // The body never suspends, so its result is dropped and Unit is returned directly.
        updater.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        MutablePreferences prefs = (MutablePreferences)this.state;
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A resume with failure is rethrown before anything is written, so the preference stays
        // unchanged.
        ResultKt.throwOnFailure(result);
        // Overwrites any earlier value; writing the same value again leaves the stored state as it
        // was.
        prefs.set(store.privacyModeKey, enabled);
        return Unit.INSTANCE;
    }
}
