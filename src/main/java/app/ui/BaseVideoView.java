package app.ui;

import android.content.Context;
import android.util.AttributeSet;

import app.view.DismissClickListener;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class BaseVideoView extends ConstraintLayout implements DismissClickListener {
  public static final int DEFAULT_FLAG = 0;

  /**
   * For subclasses only. Their Context and null attributes go straight to ConstraintLayout.
   */
  protected BaseVideoView(Context context) {
    super(context, (AttributeSet) null);
  }
}
