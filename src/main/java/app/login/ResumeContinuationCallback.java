/*
 * Function0 that signals completion by resuming a suspended cancellable continuation with Unit;
 * whoever calls it always gets Unit back.
 */
package app.login;

import kotlin.Unit;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CancellableContinuationImpl;
import kotlin.jvm.functions.Function0;

// Resumes the continuation with Unit while it is still active; both indices behave the same.
public final class ResumeContinuationCallback implements Function0<Object> {
    public final int switchIndex;
    public final CancellableContinuation continuation;

    public ResumeContinuationCallback(CancellableContinuationImpl cancellableContinuation, int switchIndex) {
        this.switchIndex = switchIndex;
        this.continuation = cancellableContinuation;
    }

    @Override
    public final Object invoke() {
        if (this.switchIndex != 0) {
            CancellableContinuation cancellableContinuation = this.continuation;
            // Resuming only while active means a call after the continuation was resumed or
            // cancelled does nothing, rather than resuming it a second time.
            if (cancellableContinuation.isActive()) {
                Unit unit = Unit.INSTANCE;
                // Unit goes straight to resumeWith; since it is not a failure result, the
                // continuation resumes normally with Unit.
                cancellableContinuation.resumeWith(unit);
            }
            return Unit.INSTANCE;
        }
        CancellableContinuation cancellableContinuation2 = this.continuation;
        if (cancellableContinuation2.isActive()) {
            Unit unit2 = Unit.INSTANCE;
            cancellableContinuation2.resumeWith(unit2);
        }
        return Unit.INSTANCE;
    }
}
