/*
 * UiState with no fields, shared through INSTANCE.
 */
package app.injection;

public final class ConsentGuard extends UiState {
   public static final app.injection.ConsentGuard INSTANCE = new app.injection.ConsentGuard();
}
