/*
 * Maps each emitted value to a ConstraintState (ConstraintsNotMet carrying resolver.reason() when
 * resolver.accepts(value) is true, otherwise the shared ConstraintsMet.INSTANCE) and passes it to
 * target, cast to s_2, through o.
 */
package app.events;

import constraints.ConstraintState;
import constraints.ConstraintsMet;
import constraints.ConstraintsNotMet;

import s4.s_2;
import s4.t_2;

public final class ConditionalDispatcher {
    public final DebugLogger resolver;
    public final t_2 target;

    public ConditionalDispatcher(DebugLogger resolver, t_2 target) {
        this.resolver = resolver;
        this.target = target;
    }

    public final void emit(Object value) {
        ConstraintState state = this.resolver.accepts(value) ? new ConstraintsNotMet(this.resolver.reason()) : ConstraintsMet.INSTANCE;
        ((s_2)this.target).o(state);
    }
}
