/*
 * Logger singleton whose log discards every argument, so passing INSTANCE produces no output.
 */
package app.ride3;

import scooter.link.RideFrame;

public final class NoOpErrorSink implements Logger {
   public static final NoOpErrorSink INSTANCE = new NoOpErrorSink();

   public void log(String scope, String message, Integer code, RideFrame frame, Throwable error) {
   }
}
