package app.ui.util;

/**
 * A failed kotlin.Result as compiled code passes it around: the unboxed Result.Failure that
 * Continuation.resumeWith(Object) takes. Kotlin source cannot name it, so ComposeViewUtils reaches
 * the standard library's own helpers through here.
 */
final class ResultFailures {
    private ResultFailures() {
    }

    static Object create(Throwable exception) {
        return kotlin.ResultKt.createFailure(exception);
    }

    static void throwOnFailure(Object value) {
        kotlin.ResultKt.throwOnFailure(value);
    }
}
