package app.ui;

import android.content.Context;
import android.util.AttributeSet;

import app.view.DismissClickListener;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class BaseVideoView extends ConstraintLayout implements DismissClickListener {
  public static final int DEFAULT_FLAG = 0;

  /**
   * For subclasses only. A null Context and null attributes go straight to ConstraintLayout.
   */
  protected BaseVideoView() {
    super((Context) null, (AttributeSet) null);
  }
}
