/*
 * FrameLayout that can build round, clickable text labels which run a callback when tapped.
 */
package app.ride4;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;
import android.widget.TextView;

import kotlin.jvm.functions.Function0;

public final class RideButton extends FrameLayout
{
    /**
     * Builds a new label each time it is called and returns it without attaching it to this
     * layout. The caller must add it to the view tree.
     */
    public final TextView createActionLabel(String text, String contentDescription, Function0 onClick)
    {
        TextView view = new TextView(getContext());

        view.setText(text);
        view.setContentDescription(contentDescription);
        // 17 is Gravity.CENTER (16 for vertical centre plus 1 for horizontal centre), and -1 is
        // ARGB 0xFFFFFFFF, which is opaque white.
        view.setGravity(17);
        view.setTextSize(32.0F);
        view.setTextColor(-1);

        GradientDrawable drawable = new GradientDrawable();

        // Shape 1 is GradientDrawable.OVAL, so the background is a filled circle or ellipse that
        // follows the label's size.
        drawable.setShape(1);
        drawable.setColor(Color.parseColor("#0068FF"));

        view.setBackground(drawable);
        view.setClickable(true);
        // The listener calls onClick on every tap and ignores the value it returns.
        view.setOnClickListener(v -> onClick.invoke());

        return view;
    }

    public RideButton(Context context)
    {
        super(context);
    }

}
