/*
 * Picks a route endpoint marker style from a MapMode ordinal: ordinal 0 gets the 始 label, 2 gets
 * the 终 label, and 1 and 3 get null, meaning no styled marker.
 */
package app.map;

public final class ModeStyles {
   public static RouteEndpointMarkerStyle styleFor(MapMode mode) {
      RouteEndpointMarkerStyle style;
      switch (mode.ordinal()) {
         case 0:
            style = new RouteEndpointMarkerStyle("始", -11751600);
            break;
         case 1:
            style = null;
            break;
         case 2:
            style = new RouteEndpointMarkerStyle("终", -769226);
            break;
         case 3:
            style = null;
            break;
         default:
            // Any other ordinal throws, so each new MapMode constant needs its own case here.
            throw new kotlin.NoWhenBranchMatchedException();
      }

      return style;
   }
}
