/*
 * Validated pair of vehicle type and data format, each limited to 0 or 1. The constructor rejects
 * other values, and equality, hashing and text all use both fields.
 */
package app.ride3;

public final class RideFlowConfiguration {
   /**
    * The constructor takes vehicleType first, so this default has vehicleType 0 and dataFormat 1,
    * and both pass the checks.
    */
   public static final RideFlowConfiguration defaultConfiguration = new RideFlowConfiguration(0, 1);
   public final int dataFormat;
   public final int vehicleType;

   public RideFlowConfiguration(int vehicleType, int dataFormat) {
      this.vehicleType = vehicleType;
      this.dataFormat = dataFormat;
      // vehicleType is tested first, so new RideFlowConfiguration(2, 2) fails with the vehicleType
      // message, and negative values fail as well.
      if(vehicleType < 0 || vehicleType >= 2) {
         throw new IllegalArgumentException("vehicleType must be 0 (road) or 1 (mountain)".toString());
      } else if(dataFormat < 0 || dataFormat >= 2) {
         throw new IllegalArgumentException("dataFormat must be 0 or 1".toString());
      }
   }

   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof RideFlowConfiguration)) {
         return false;
      } else {
         RideFlowConfiguration configuration = (RideFlowConfiguration)other;
         if(this.vehicleType != configuration.vehicleType) {
            return false;
         } else {
            return this.dataFormat == configuration.dataFormat;
         }
      }
   }

   public int hashCode() {
      // The default (0, 1) hashes to 0 * 31 + 1 = 1.
      return Integer.hashCode(this.vehicleType) * 31 + Integer.hashCode(this.dataFormat);
   }

   public String toString() {
      StringBuilder builder = new StringBuilder("RideFlowConfiguration(vehicleType=");
      builder.append(this.vehicleType);
      builder.append(", dataFormat=");
      builder.append(this.dataFormat);
      builder.append(")");
      return builder.toString();
   }
}
