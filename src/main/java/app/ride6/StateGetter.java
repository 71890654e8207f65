/*
 * Function0 that reads one cached value from a FilteredLocationTracker on each call: kind 0
 * returns cachedPhase and any other kind returns cachedPaused.
 */
package app.ride6;

import kotlin.jvm.functions.Function0;

public final class StateGetter implements Function0 {
	public final int kind;
	public final FilteredLocationTracker owner;

	public StateGetter(FilteredLocationTracker owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	public final Object invoke() {
		int kind = this.kind;
		FilteredLocationTracker tracker = this.owner;
		switch(kind) {
			case 0:
				return tracker.cachedPhase;
			default:
				return tracker.cachedPaused;
		}
	}
}
