/*
 * EventSink singleton whose log ignores all its arguments and does nothing.
 */
package app.ride3;

public final class NoOpEventSink implements EventSink {
   public static final NoOpEventSink INSTANCE = new NoOpEventSink();

   public void log(String device, ConnectionAction action, LogStatus status, String message) {
   }
}
