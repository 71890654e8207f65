/*
 * Callback pair receiving text tagged with a source, and frames tagged with an event type.
 */
package app.ride3;

import scooter.link.RideFrame;

public interface ConnectionListener {
   void onText(String source, String text);

   void onPacket(DeviceEventType type, RideFrame frame);
}
