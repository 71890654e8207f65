/*
 * UiState with no fields, shared through INSTANCE.
 */
package app.injection;

public final class NotificationGuard extends UiState {
   public static final app.injection.NotificationGuard INSTANCE = new app.injection.NotificationGuard();
}
