/*
 * Draws one labelled icon inside a composable lambda, and kind chooses between a vector-icon label
 * and a painter-icon label sized 18. Both branches skip drawing when the changed bits and the
 * composer's skipping mode allow it.
 */
package app.ride6;

import androidx.compose.ui.graphics.painter.Painter;
import androidx.compose.ui.graphics.vector.ImageVector;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

public final class LabelWrapper implements Function2 {
  public final int kind;
  public final Object owner;
  public final String text;
  public final long color;

  public LabelWrapper(Object owner, String text, long color, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.text = text;
    this.color = color;
  }

  @Override
  public final Object invoke(Object arg1, Object arg2) {
    Composer composer;
    // Kind 0 needs owner as ImageVector and passes no modifier; other kinds need Painter and a fixed 18
    // modifier. A wrong owner type throws ClassCastException.
    switch (this.kind) {
      case 0: {
        composer = (Composer) arg1;
        // The low two bits equal to 2, together with getSkipping(), make the composer skip this
        // group and keep its earlier output instead of calling LabelIcon again.
        if (((((Integer) arg2).intValue() & 3) == 2 && composer.getSkipping())) {
          composer.skipToGroupEnd();
        } else {
          RideScreenKt.LabelIcon(((ImageVector) this.owner), this.text, null, this.color, composer, 0);
        }

        return Unit.INSTANCE;
      }
      default: {
        composer = (Composer) arg1;
        if (((((Integer) arg2).intValue() & 3) == 2 && composer.getSkipping())) {
          composer.skipToGroupEnd();
        } else {
          // Only this branch forces the icon to size 18 through iconSize. Kind 0 passes a null
          // modifier and leaves sizing to LabelIcon.
          Modifier modifier = RideScreenKt.iconSize(Modifier.Companion, 18);
          RideScreenKt.LabelPainterIcon(((Painter) this.owner), this.text, modifier, this.color, composer, 384);
        }

        return Unit.INSTANCE;
      }
    }
  }
}
