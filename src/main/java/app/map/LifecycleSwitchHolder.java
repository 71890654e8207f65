/*
 * Builds a table from Lifecycle.Event ordinals to case numbers, ON_RESUME to 1 and ON_PAUSE to 2,
 * every other event left 0, for switch statements.
 */
package app.map;

import androidx.lifecycle.Lifecycle;

public abstract class LifecycleSwitchHolder {
   public static final int[] $SwitchMap$androidx$lifecycle$Lifecycle$Event;

   static {
      int[] mapping = new int[Lifecycle.Event.values().length];
      // NoSuchFieldError is swallowed so a missing constant just leaves its slot 0.
      try {
         mapping[Lifecycle.Event.ON_RESUME.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         mapping[Lifecycle.Event.ON_PAUSE.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      $SwitchMap$androidx$lifecycle$Lifecycle$Event = mapping;
   }
}
