package com.evdarix.standalone.app.giepresse.recycler;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

/**
 * This class is a {@link RecyclerView} that gives it the ability to have its data re-ordered using a press-and-drop metaphor.
 * 
 * <p>
 * The {@link ReorderRecyclerView} has one limitation: it only works with {@link ReorderRecyclerView.ReorderAdapter} that have the {@link RecyclerView.Adapter#hasStableIds()} method returning {@code true}.
 * </p>
 */
public class ReorderRecyclerView
    extends RecyclerView
{

  /**
   * Several calls below only query isDebugEnabled and discard the result, so they produce no log
   * output.
   */
  public final static Logger log = LoggerFactory.getInstance(ReorderRecyclerView.class.getSimpleName());

  /**
   * Declares the interface to implement in order to be notified when an item has been swapped by the user.
   */
  public interface ReorderRecyclerViewDataChangedListener
  {

    /**
     * Called when an item has been swapped by the user.
     * 
     * @param from the original index the item was located in
     * @param to the new index the item is now located in
     */
    void onItemSwapped(int from, int to);

    /**
     * Called when the animation has finished.
     */
    void onItemSwappedAnimationFinish();

  }

  /**
   * An adapter that can be managed by the {@link ReorderRecyclerView}, and, as so, on which a press and drag on an item will reorder.
   */
  public static abstract class ReorderAdapter
      extends SmartRecyclerAdapter
  {

    public ReorderAdapter(Activity activity)
    {
      super(activity);
    }

    /**
     * Is called by the {@link ReorderRecyclerView} in order to swap item at from position by to position.
     * 
     * @param from the original position where the click-and-drag happened
     * @param to the new position were the user released the drag
     */
    public abstract void swapElements(final int from, final int to);

  }

  /**
   * Interpolates each edge of the rectangle linearly; at fraction 0.5, a top of 100 moving to 300
   * gives 200.
   */
  public static final TypeEvaluator<Rect> sBoundEvaluator = new TypeEvaluator<Rect>()
  {
    public Rect evaluate(float fraction, Rect startValue, Rect endValue)
    {
      return new Rect(interpolate(startValue.left, endValue.left, fraction), interpolate(startValue.top, endValue.top, fraction), interpolate(startValue.right, endValue.right, fraction), interpolate(startValue.bottom, endValue.bottom, fraction));
    }

    public int interpolate(int start, int end, float fraction)
    {
      // The cast truncates toward zero, so 10 + 0.25 * 5 = 11.25 becomes 11.
      return (int) (start + fraction * (end - start));
    }
  };


  public int activePointerId = -1;

  public int downY;

  public int downX;

  /**
   * Stores a reference to the view that is currently being dragged by the user
   */
  public Drawable hoverCell;

  /**
   * Caches the bounds the {@link #hoverCell} had when the long-press started
   */
  public Rect hoverCellOriginalBounds;

  /**
   * Caches the bounds the {@link #hoverCell} has when it moves
   */
  public Rect hoverCellCurrentBounds;

  /**
   * Indicates that the user moved their finger while long pressing, allowing the swap to happen
   */
  public boolean cellIsMobile = false;

  /**
   * This is the id of the item that currently moves while the user swaps
   */
  public long mobileItemId = -1;

  public int totalOffsetY;

  public int totalOffsetX;

  public int smoothScrollAmountAtEdge;

  public int lastEventY;

  /**
   * Indicates that we are waiting for a scrolling to finish before starting the move-back animation
   */
  public boolean usWaitingForScrollFinish;

  public int borderColor = -1;

  public float borderStrokeWidth = -1;

  public float radius = 0;

  public long aboveItemId = -1;

  public long belowItemId = -1;

  public ReorderRecyclerViewDataChangedListener dataChangedListener = null;

  public ReorderRecyclerView(Context context)
  {
    super(context);
    init(context);
  }

  public ReorderRecyclerView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init(context);
  }

  public ReorderRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  @Override
  public void setAdapter(Adapter adapter)
  {
    // Stable ids are required because the dragged item and its neighbours are tracked by item id
    // across rebinds, not by position.
    if (adapter instanceof ReorderAdapter && adapter.hasStableIds())
    {
      super.setAdapter(adapter);
    }
    else
    {
      throw new IllegalStateException("ReorderRecyclerView only works with ReorderAdapter and must have stable ids!");
    }
  }

  @Override
  public void dispatchDraw(final Canvas canvas)
  {
    super.dispatchDraw(canvas);
    if (hoverCell != null)
    {
      hoverCell.draw(canvas);
    }
  }

  public void init(final Context context)
  {
    // 100 divided by the density gives 50 at a density of 2.0, so the edge auto-scroll step gets
    // smaller on denser screens.
    smoothScrollAmountAtEdge = (int) (100 / context.getResources().getDisplayMetrics().density);

    final GestureDetector longPressGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
    {

      public void onLongPress(final MotionEvent event)
      {
        log.isDebugEnabled();
        downX = (int) event.getX();
        downY = (int) event.getY();
        activePointerId = event.getPointerId(0);
        totalOffsetY = 0;
        totalOffsetX = 0;

        // A long press on empty space finds no child, which leaves activePointerId set but
        // cellIsMobile false, so no drag starts.
        final View downView = findChildViewUnder(downX, downY);
        if (downView == null)
        {
          // Maybe we are below the items?
          return;
        }

        mobileItemId = getChildItemId(downView);
        hoverCell = getAndAddHoverView(downView);
        updateNeighborViewsForID(mobileItemId);
        // The real child is hidden while the hover drawable is drawn in its place in dispatchDraw.
        downView.setVisibility(View.INVISIBLE);
        cellIsMobile = true;
      }

    });

    final OnItemTouchListener onItemTouchListener = new OnItemTouchListener()
    {

      @Override
      public boolean onInterceptTouchEvent(final RecyclerView rv, final MotionEvent event)
      {
        // The Motion event is first handled by the gesture detector that has
        // the long press handled
        if (longPressGestureDetector.onTouchEvent(event) == true)
        {
          // The long press was handled and so our gesture detector has notified our recycler view that this event should be intercepted
          return true;
        }
        // Once a drag is active, move events are intercepted so the list does not scroll them
        // itself.
        if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
          // No long press was triggered but our recycler view is already handling the event
          return cellIsMobile;
        }
        return false;
      }

      @Override
      public void onRequestDisallowInterceptTouchEvent(final boolean b)
      {
        // Nothing to do
      }

      @Override
      public void onTouchEvent(final RecyclerView rv, final MotionEvent event)
      {
        handleMotionEvent(event);
      }

    };

    addOnItemTouchListener(onItemTouchListener);
  }

  public void setDataChangedListener(final ReorderRecyclerViewDataChangedListener dataChangedListener)
  {
    this.dataChangedListener = dataChangedListener;
  }

  /**
   * Handles the various {@link MotionEvent} received for this {@code ReorderRecyclerView}
   *
   * @param event the touch event to process
   */
  public final void handleMotionEvent(final MotionEvent event)
  {
    log.isDebugEnabled();
    switch (event.getAction())
    {
      case MotionEvent.ACTION_DOWN:
        // The action down event will be handled by the "onLongPress" handling
        break;
      case MotionEvent.ACTION_MOVE:
      {
        // Moves are ignored until a long press has recorded the active pointer.
        if (activePointerId == -1)
        {
          // No pointer down has previously happened
          break;
        }

        final int pointerIndex = event.findPointerIndex(activePointerId);

        lastEventY = (int) event.getY(pointerIndex);
        final int deltaY = lastEventY - downY;

        if (cellIsMobile)
        {
          // Up and down dragging
          hoverCellCurrentBounds.offsetTo(hoverCellOriginalBounds.left + 0 + totalOffsetX, hoverCellOriginalBounds.top + deltaY + totalOffsetY);
          if (hoverCell != null)
          {
            hoverCell.setBounds(hoverCellCurrentBounds);
          }
          invalidate();

          // Swapping runs before auto-scroll so that neighbours are computed for the current
          // layout before it shifts.
          handleCellSwitch();

          handleMobileCellScroll();
        }
        break;
      }
      case MotionEvent.ACTION_UP:
      {
        touchEventsEnded();
        break;
      }
      case MotionEvent.ACTION_CANCEL:
      {
        touchEventsCancelled();
        break;
      }
      case MotionEvent.ACTION_POINTER_UP:
      {
        // Lifting the pointer that started the drag ends it, while lifting any other finger does
        // not.
        final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = event.getPointerId(pointerIndex);
        if (pointerId == activePointerId)
        {
          touchEventsEnded();
        }
        break;
      }
      default:
        break;
    }
  }

  public int getPositionForID(final long itemID)
  {
    final ViewHolder viewHolder = findViewHolderForItemId(itemID);
    if (viewHolder != null)
    {
      final View itemView = viewHolder.itemView;
      if (itemView != null)
      {
        return getChildAdapterPosition(itemView);
      }
    }

    return NO_POSITION;
  }

  public final void touchEventsEnded()
  {
    final ViewHolder viewHolder = findViewHolderForItemId(mobileItemId);
    if (viewHolder == null)
    {
      usWaitingForScrollFinish = false;
      touchEventsCancelled();
      return;
    }
    final View movingView = viewHolder.itemView;
    // usWaitingForScrollFinish is cleared here, yet it is set again below if scrolling is still
    // going on.
    if (cellIsMobile || usWaitingForScrollFinish)
    {
      cellIsMobile = false;
      usWaitingForScrollFinish = false;
      activePointerId = -1;

      // If the autoscroller has not completed scrolling, we need to wait for it to
      // finish in order to determine the final location of where the hover cell
      // should be animated to.
      if (getScrollState() != RecyclerView.SCROLL_STATE_IDLE)
      {
        usWaitingForScrollFinish = true;
        return;
      }

      hoverCellCurrentBounds.offsetTo(movingView.getLeft(), movingView.getTop());

      final ObjectAnimator hoverViewAnimator = ObjectAnimator.ofObject(hoverCell, "bounds", sBoundEvaluator, hoverCellCurrentBounds);
      hoverViewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
      {

        @Override
        public void onAnimationUpdate(final ValueAnimator valueAnimator)
        {
          invalidate();
        }

      });

      hoverViewAnimator.addListener(new AnimatorListenerAdapter()
      {

        @Override
        public void onAnimationStart(final Animator animation)
        {
          // Touch input is disabled during the drop animation, so no new drag can start before the
          // cell settles.
          setEnabled(false);
        }

        @Override
        public void onAnimationEnd(final Animator animation)
        {
          mobileItemId = -1;

          movingView.setVisibility(View.VISIBLE);

          hoverCell = null;
          setEnabled(true);
          invalidate();
        }

      });
      hoverViewAnimator.start();
    }
    else
    {
      touchEventsCancelled();
    }
    // This listener is notified right away, even when the drop animation is only starting or
    // waiting for the scroll.
    if (dataChangedListener != null)
    {
      dataChangedListener.onItemSwappedAnimationFinish();
    }
  }

  public final void touchEventsCancelled()
  {
    // If the dragged view holder is no longer attached, the drag state is cleared and this function
    // returns early.
    final ViewHolder viewHolder = findViewHolderForItemId(mobileItemId);
    if (viewHolder == null)
    {
      mobileItemId = -1;
      hoverCell = null;
      cellIsMobile = false;
      activePointerId = -1;
      invalidate();
      return;
    }
    final View movingView = viewHolder.itemView;
    if (cellIsMobile)
    {
      mobileItemId = -1;

      movingView.setVisibility(View.VISIBLE);

      hoverCell = null;
      invalidate();
    }
    cellIsMobile = false;
    activePointerId = -1;
  }

  /**
   * Determines whether this listview is in a scrolling state invoked by the fact that the hover cell is out of the bounds of the listview;
   */
  public final void handleMobileCellScroll()
  {
    handleMobileCellScroll(hoverCellCurrentBounds);
  }

  /**
   * This method is in charge of determining if the hover cell is above or below the bounds of the recycler view. If so, the recycler view does an appropriate upward or downward scroll so as to reveal further
   * items as the hover cell nears the edge overlapping with existing elements.
   */
  public boolean handleMobileCellScroll(Rect r)
  {
    boolean m_canScrollUp = false;
    boolean m_canScrollDown = false;
    if (getLayoutManager().canScrollVertically())
    {
      final int offset = computeVerticalScrollOffset();
      final int height = getHeight();
      final int extent = computeVerticalScrollExtent();
      final int range = computeVerticalScrollRange();
      // The list scrolls only when the hover cell reaches an edge and more content remains in that
      // direction; only one step is taken per move event.
      m_canScrollUp = r.top <= 0 && offset > 0;
      m_canScrollDown = r.top + r.height() >= height && (offset + extent < range);
      if (m_canScrollUp)
      {
        log.isDebugEnabled();
        scrollBy(0, -smoothScrollAmountAtEdge);
        return true;
      }
      else if (m_canScrollDown)
      {
        log.isDebugEnabled();
        scrollBy(0, smoothScrollAmountAtEdge);
        return true;
      }
    }
    if (getLayoutManager().canScrollHorizontally())
    {
      final int offset = computeHorizontalScrollOffset();
      final int width = getWidth();
      final int extent = computeHorizontalScrollExtent();
      final int range = computeHorizontalScrollRange();
      m_canScrollUp = r.left <= 0 && offset > 0;
      m_canScrollDown = r.left + r.width() >= width && (offset + extent < range);
      if (m_canScrollUp)
      {
        log.isDebugEnabled();
        scrollBy(-smoothScrollAmountAtEdge, 0);
        return true;
      }
      else if (m_canScrollDown)
      {
        log.isDebugEnabled();
        scrollBy(smoothScrollAmountAtEdge, 0);
        return true;
      }
    }
    return false;
  }

  public final void handleCellSwitch()
  {
    final ViewHolder mobileViewHolder = findViewHolderForItemId(mobileItemId);
    final View mobileView = mobileViewHolder != null ? mobileViewHolder.itemView : null;
    if (mobileView != null)
    {
      final View belowView = findViewHolderForItemId(belowItemId) != null ? findViewHolderForItemId(belowItemId).itemView : null;
      final View aboveView = findViewHolderForItemId(aboveItemId) != null ? findViewHolderForItemId(aboveItemId).itemView : null;
      final int deltaY = lastEventY - downY;
      // Crossing is measured from the cell's original top plus the finger delta, compared with the
      // neighbour's top edge.
      final boolean isBelow = (belowView != null && (hoverCellOriginalBounds.top + totalOffsetY + deltaY) > belowView.getTop());
      final boolean isAbove = (aboveView != null && (hoverCellOriginalBounds.top + totalOffsetY + deltaY) < aboveView.getTop());
      log.isDebugEnabled();
      if (isBelow || isAbove)
      {
        // This guard cannot be true, because isBelow and isAbove already require their view to be
        // non-null.
        if ((isBelow && belowView == null) || (isAbove && aboveView == null))
        {
          updateNeighborViewsForID(mobileItemId);
          return;
        }
        final View switchView = isBelow ? belowView : aboveView;
        final int originalItem = getChildAdapterPosition(mobileView);
        final int switchItem = getChildAdapterPosition(switchView);
        // move the elements
        swapElements(originalItem, switchItem);
        // Now update the stored bounds
        updateNeighborViewsForID(mobileItemId);
      }
    }
  }

  /**
   * Sets the color for the border surrounding the picture when it is hovered at
   * 
   * @param colorId The color to be set as @packageRessource/id, example (int)R.color.green
   */
  public void setBorderColor(int colorId)
  {
    // -1 in borderColor means unset; a resolved colour equal to -1 (opaque white) is also treated
    // as unset and drawn black.
    borderColor = ContextCompat.getColor(this.getContext(), colorId);
  }

  /**
   * Sets stroke width of border surrounding the picture when it is hovered at
   * 
   * @param strokeWidth the dimension resource of the stroke width
   */
  public void setBorderStrokeWidth(int strokeWidth)
  {
    borderStrokeWidth = getResources().getDimension(strokeWidth);
  }

  public void setBorderRadius(int radiusId)
  {
    radius = getResources().getDimension(radiusId);
  }

  /**
   * Returns a Drawable capable of having rounded corners for the temporary dragged over element
   * 
   * @param v the view being dragged
   * @return the drawable representing the dragged view
   */
  public Drawable getAndAddHoverView(View v)
  {
    int width = v.getWidth();
    int height = v.getHeight();
    int top = v.getTop();
    int left = v.getLeft();

    final RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), getBitmapWithBorder(v));
    drawable.setCornerRadius(radius);

    // The bounds are in the parent's coordinates, which is what the drag offsets and dispatchDraw
    // expect.
    hoverCellOriginalBounds = new Rect(left, top, left + width, top + height);
    hoverCellCurrentBounds = new Rect(hoverCellOriginalBounds);

    drawable.setBounds(hoverCellCurrentBounds);

    return drawable;
  }

  public Bitmap getBitmapWithBorder(View v)
  {
    Bitmap bitmap = getBitmapFromView(v);

    Canvas can = new Canvas(bitmap);

    RectF rect = new RectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.STROKE);
    if (borderStrokeWidth != -1)
      paint.setStrokeWidth(borderStrokeWidth);
    else
      paint.setStrokeWidth((float) 5.0);
    if (borderColor != -1)
      paint.setColor(borderColor);
    else
      paint.setColor(Color.BLACK);

    // The bitmap is drawn onto its own canvas, which leaves its pixels unchanged before the border
    // is added.
    can.drawBitmap(bitmap, 0, 0, null);
    // Half of the stroke falls outside the bitmap, so the visible border is about half the stroke
    // width.
    can.drawRoundRect(rect, radius, radius, paint);
    return bitmap;
  }

  public Bitmap getBitmapFromView(View view)
  {
    // A view that has not been laid out has zero width or height, and createBitmap rejects that.
    Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(returnedBitmap);
    view.draw(canvas);
    return returnedBitmap;
  }

  /**
   * Updates internal storage on neighbors of current item we're swapping
   * 
   * @param itemID Id of current item we're swapping
   */
  public final void updateNeighborViewsForID(final long itemID)
  {
    final int position = getPositionForID(itemID);
    final ReorderAdapter adapter = (ReorderAdapter) this.getAdapter();
    // A neighbour that does not exist, or an item that is not found, gives -1 for that neighbour
    // id, which the swap check then ignores.
    if (position - 1 >= 0)
    {
      aboveItemId = adapter.getItemId(position - 1);
    }
    else
    {
      aboveItemId = -1;
    }
    if (position + 1 < this.getAdapter().getItemCount())
    {
      belowItemId = adapter.getItemId(position + 1);
    }
    else
    {
      belowItemId = -1;
    }
  }

  public final void swapElements(final int originalItem, final int switchItem)
  {
    log.isDebugEnabled();
    final ReorderAdapter adapter = (ReorderAdapter) getAdapter();
    adapter.swapElements(originalItem, switchItem);
    // The backing list is swapped before the notification so the moved rows bind to the updated
    // data.
    adapter.notifyItemMoved(originalItem, switchItem);
    if (dataChangedListener != null)
    {
      dataChangedListener.onItemSwapped(originalItem, switchItem);
    }
  }

}
