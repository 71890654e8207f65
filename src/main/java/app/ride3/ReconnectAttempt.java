/*
 * BleEvent for a reconnect attempt whose maximum is fixed at 3; equality uses only the attempt
 * number.
 */
package app.ride3;

public final class ReconnectAttempt implements BleEvent {
   public final int attempt;

   public ReconnectAttempt(int attempt) {
      this.attempt = attempt;
   }

   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof ReconnectAttempt)) {
         return false;
      } else {
         ReconnectAttempt reconnect = (ReconnectAttempt)other;
         return this.attempt == reconnect.attempt;
      }
   }

   /**
    * ReconnectAttempt(2) hashes to 2 * 31 + 3 = 65.
    */
   public int hashCode() {
      // maxAttempts is always 3
      return Integer.hashCode(this.attempt) * 31 + Integer.hashCode(3);
   }

   public String toString() {
      // ReconnectAttempt(2) prints as ReconnectAttempt(attempt=2, maxAttempts=3).
      StringBuilder builder = new StringBuilder("ReconnectAttempt(attempt=");
      builder.append(this.attempt);
      builder.append(", maxAttempts=");
      builder.append(3);
      builder.append(")");
      return builder.toString();
   }
}
