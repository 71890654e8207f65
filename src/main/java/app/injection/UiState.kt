package app.injection

/**
 * State of a guide submission (ProfileViewModel.uiState): [Idle] ([NotificationGuard]) until a
 * submission starts, [LoadingState] while it runs, then [Success] ([ConsentGuard]) or an
 * [ErrorState]. clearError puts a handled result back to [Idle].
 */
abstract class UiState {
    companion object {
        // Getters, not stored fields: the two Java states extend this class, so reading their
        // INSTANCE while this class is still initialising would store null.
        val Idle: UiState get() = NotificationGuard.INSTANCE
        val Success: UiState get() = ConsentGuard.INSTANCE
    }
}

/** A submission is running. */
object LoadingState : UiState()
