/*
 * Immutable BleEvent carrying a command id and a payload size, and compared, hashed and printed by
 * both fields.
 */
package app.ride3;

public final class ProtocolError implements BleEvent {
   public final int commandId;
   public final int payloadSize;

   public ProtocolError(int commandId, int payloadSize) {
      this.commandId = commandId;
      this.payloadSize = payloadSize;
   }

   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof ProtocolError)) {
         return false;
      } else {
         ProtocolError error = (ProtocolError)other;
         // Both fields must match for equality, so ProtocolError(2, 5) equals another
         // ProtocolError(2, 5) but not ProtocolError(2, 6).
         if(this.commandId != error.commandId) {
            return false;
         } else {
            return this.payloadSize == error.payloadSize;
         }
      }
   }

   public int hashCode() {
      // Integer.hashCode returns the value itself, so commandId 2 and payloadSize 5 give 2 * 31 +
      // 5 = 67.
      return Integer.hashCode(this.commandId) * 31 + Integer.hashCode(this.payloadSize);
   }

   public String toString() {
      // Produces, for example, ProtocolError(commandId=2, payloadSize=5).
      StringBuilder builder = new StringBuilder("ProtocolError(commandId=");
      builder.append(this.commandId);
      builder.append(", payloadSize=");
      builder.append(this.payloadSize);
      builder.append(")");
      return builder.toString();
   }
}
