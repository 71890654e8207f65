/*
 * Receiver for connection log entries made of device, action, status and message text.
 */
package app.ride3;

public interface EventSink {
   void log(String device, ConnectionAction action, LogStatus status, String message);
}
