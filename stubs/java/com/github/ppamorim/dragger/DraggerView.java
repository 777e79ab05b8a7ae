// Replacement for the Dragger library's DraggerView (com.github.ppamorim:dragger, not served): a frame holding the screen's content
// that keeps its drag settings and closes its activity with a slide out towards its drag position.
package com.github.ppamorim.dragger;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DraggerView extends FrameLayout {
  /** The view's own reference, cleared by subclasses that must not keep it. */
  private DraggerView singleton;
  private DraggerPosition draggerPosition = DraggerPosition.TOP;
  private boolean runAnimationOnFinishInflate;
  private boolean slideEnabled = true;
  private float friction;
  private float tension;

  public DraggerView(Context context) {
    super(context);
    singleton = this;
  }

  public DraggerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    singleton = this;
  }

  public DraggerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    singleton = this;
  }

  public void setDraggerPosition(DraggerPosition position) {
    draggerPosition = position;
  }

  public void setRunAnimationOnFinishInflate(boolean run) {
    runAnimationOnFinishInflate = run;
  }

  public void setFriction(float friction) {
    this.friction = friction;
  }

  public void setTension(float tension) {
    this.tension = tension;
  }

  public void setSlideEnabled(boolean enabled) {
    slideEnabled = enabled;
  }

  /** Slides the content out towards the drag position, then finishes the activity without its own animation. */
  public void closeActivity() {
    final Activity activity = findActivity();
    final float dx = draggerPosition == DraggerPosition.LEFT ? -getWidth() : draggerPosition == DraggerPosition.RIGHT ? getWidth() : 0;
    final float dy = draggerPosition == DraggerPosition.TOP ? -getHeight() : draggerPosition == DraggerPosition.BOTTOM ? getHeight() : 0;
    animate().translationX(dx).translationY(dy).setDuration(200).withEndAction(() -> {
      if (activity != null) {
        activity.finish();
        activity.overridePendingTransition(0, 0);
      }
    }).start();
  }

  private Activity findActivity() {
    Context context = getContext();
    while (context instanceof ContextWrapper) {
      if (context instanceof Activity) {
        return (Activity) context;
      }
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }
}
