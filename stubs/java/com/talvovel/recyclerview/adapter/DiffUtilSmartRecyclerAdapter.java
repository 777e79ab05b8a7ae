// Replacement for the maker's recyclerview library (com.talvovel.recyclerview), written from its callers:
// the adapter that applies a new list of wrappers through DiffUtil.
package com.talvovel.recyclerview.adapter;

import android.content.Context;

import androidx.recyclerview.widget.DiffUtil;

import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes;
import com.talvovel.recyclerview.wrapper.DiffUtilSmartRecyclerViewWrapper;
import com.talvovel.recyclerview.wrapper.DiffUtilSmartSpanRecyclerViewWrapper;
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper;
import com.talvovel.recyclerview.wrapper.SmartSpanRecyclerViewWrapper;

import java.util.ArrayList;
import java.util.List;

public class DiffUtilSmartRecyclerAdapter
    extends SmartRecyclerAdapter
{

  /**
   * Rows are the same item when they have the same type and id, and the same content when both are
   * {@link DiffUtilSmartRecyclerViewWrapper} with the same {@link DiffUtilSmartRecyclerViewWrapper#getDiffUtilHashCode()}.
   */
  public static class SmartDiffUtilCallback
      extends DiffUtil.Callback
  {

    protected final List<SmartRecyclerViewWrapper<?>> oldWrappers;

    protected final List<SmartRecyclerViewWrapper<?>> newWrappers;

    public SmartDiffUtilCallback(List<SmartRecyclerViewWrapper<?>> oldWrappers, List<SmartRecyclerViewWrapper<?>> newWrappers)
    {
      this.oldWrappers = oldWrappers;
      this.newWrappers = newWrappers;
    }

    @Override
    public int getOldListSize()
    {
      return oldWrappers.size();
    }

    @Override
    public int getNewListSize()
    {
      return newWrappers.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
    {
      final SmartRecyclerViewWrapper<?> oldWrapper = oldWrappers.get(oldItemPosition);
      final SmartRecyclerViewWrapper<?> newWrapper = newWrappers.get(newItemPosition);
      return oldWrapper.getType() == newWrapper.getType() && oldWrapper.getId() == newWrapper.getId();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
    {
      final SmartRecyclerViewWrapper<?> oldWrapper = oldWrappers.get(oldItemPosition);
      final SmartRecyclerViewWrapper<?> newWrapper = newWrappers.get(newItemPosition);
      if (oldWrapper instanceof DiffUtilSmartRecyclerViewWrapper && newWrapper instanceof DiffUtilSmartRecyclerViewWrapper)
      {
        return ((DiffUtilSmartRecyclerViewWrapper<?>) oldWrapper).getDiffUtilHashCode() == ((DiffUtilSmartRecyclerViewWrapper<?>) newWrapper).getDiffUtilHashCode();
      }
      return false;
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition)
    {
      return getChangePayloadCustom(oldItemPosition, newItemPosition, oldWrappers.get(oldItemPosition), newWrappers.get(newItemPosition));
    }

    /**
     * @return the payload of a changed row; null for a full rebind
     */
    public Object getChangePayloadCustom(int oldItemPosition, int newItemPosition, Object oldItem, Object newItem)
    {
      return null;
    }

  }

  public DiffUtilSmartRecyclerAdapter(Context context)
  {
    super(context);
  }

  @SuppressWarnings("unchecked")
  public <T extends SmartDiffUtilCallback> T getDiffUtilCallback(List<SmartRecyclerViewWrapper<?>> oldWrappers, List<SmartRecyclerViewWrapper<?>> newWrappers)
  {
    return (T) new SmartDiffUtilCallback(oldWrappers, newWrappers);
  }

  /**
   * Replaces the rows and notifies only the differences; a null list empties the adapter.
   */
  public void setWrappersForDiffUtil(List<? extends SmartRecyclerViewWrapper<?>> newWrappers)
  {
    final List<SmartRecyclerViewWrapper<?>> oldList = new ArrayList<>(wrappers);
    final List<SmartRecyclerViewWrapper<?>> newList = newWrappers == null ? new ArrayList<SmartRecyclerViewWrapper<?>>() : new ArrayList<SmartRecyclerViewWrapper<?>>(newWrappers);
    final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(getDiffUtilCallback(oldList, newList));
    wrappers.clear();
    wrappers.addAll(newList);
    diffResult.dispatchUpdatesTo(this);
  }

  /**
   * @return true when the payload has been applied to the holder, false for a full bind
   */
  public boolean onBindViewHolderCustom(SmartRecyclerAttributes<?> attributes, int position, Object payload)
  {
    return false;
  }

  @Override
  public void onBindViewHolder(SmartRecyclerAttributes<?> attributes, int position, List<Object> payloads)
  {
    boolean handled = false;
    for (Object payload : payloads)
    {
      handled |= onBindViewHolderCustom(attributes, position, payload);
    }
    if (handled == false)
    {
      onBindViewHolder(attributes, position);
    }
  }

  /**
   * @return the number of grid columns that the row covers: its span size for a span wrapper, else 1
   */
  public int getSpanSizeForPosition(int position)
  {
    final SmartRecyclerViewWrapper<?> wrapper = wrappers.get(position);
    if (wrapper instanceof DiffUtilSmartSpanRecyclerViewWrapper)
    {
      return ((DiffUtilSmartSpanRecyclerViewWrapper<?>) wrapper).getSpanSize();
    }
    if (wrapper instanceof SmartSpanRecyclerViewWrapper)
    {
      return ((SmartSpanRecyclerViewWrapper<?>) wrapper).getSpanSize();
    }
    return 1;
  }

}
