// Replacement for the maker's recyclerview library (com.talvovel.recyclerview), written from its callers:
// the adapter over a list of wrappers.
package com.talvovel.recyclerview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes;
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Each row is a {@link SmartRecyclerViewWrapper}: its type is the view type, its id the item id, and it creates the
 * holder of its type. Before each bind the adapter hands its intent-filter category to the holder.
 */
public class SmartRecyclerAdapter
    extends RecyclerView.Adapter<SmartRecyclerAttributes<?>>
{

  public enum UpdateType
  {
    /**
     * The old rows are all replaced by the new ones, with one data-set change.
     */
    REMOVE_OLD_DATA_AT_ONCE
  }

  protected final Context context;

  protected final List<SmartRecyclerViewWrapper<?>> wrappers = new ArrayList<>();

  protected final boolean shouldNotifyChangesAutomatically;

  protected String intentFilterCategory;

  public SmartRecyclerAdapter(Context context)
  {
    this(context, true);
  }

  public SmartRecyclerAdapter(Context context, boolean shouldNotifyChangesAutomatically)
  {
    this.context = context;
    this.shouldNotifyChangesAutomatically = shouldNotifyChangesAutomatically;
  }

  public String getIntentFilterCategory()
  {
    return intentFilterCategory;
  }

  public void setIntentFilterCategory(String intentFilterCategory)
  {
    this.intentFilterCategory = intentFilterCategory;
  }

  public void setWrappers(List<? extends SmartRecyclerViewWrapper<?>> newWrappers)
  {
    updateWrappers(newWrappers, UpdateType.REMOVE_OLD_DATA_AT_ONCE);
  }

  public void updateWrappers(List<? extends SmartRecyclerViewWrapper<?>> newWrappers, UpdateType updateType)
  {
    final List<SmartRecyclerViewWrapper<?>> newList = newWrappers == null ? new ArrayList<SmartRecyclerViewWrapper<?>>() : new ArrayList<SmartRecyclerViewWrapper<?>>(newWrappers);
    wrappers.clear();
    wrappers.addAll(newList);
    if (shouldNotifyChangesAutomatically == true)
    {
      notifyDataSetChanged();
    }
  }

  @Override
  public int getItemCount()
  {
    return wrappers.size();
  }

  @Override
  public int getItemViewType(int position)
  {
    return wrappers.get(position).getType();
  }

  @Override
  public long getItemId(int position)
  {
    return wrappers.get(position).getId();
  }

  /**
   * @return the position of the row with that id, -1 when there is none
   */
  public int getItemPosition(long itemId)
  {
    for (int position = 0; position < wrappers.size(); position++)
    {
      if (wrappers.get(position).getId() == itemId)
      {
        return position;
      }
    }
    return -1;
  }

  /**
   * @return the row with that id, null when there is none
   */
  public SmartRecyclerViewWrapper<?> getItemWrapper(long itemId)
  {
    final int position = getItemPosition(itemId);
    return position == -1 ? null : wrappers.get(position);
  }

  public void removeItem(int position)
  {
    wrappers.remove(position);
    if (shouldNotifyChangesAutomatically == true)
    {
      notifyItemRemoved(position);
    }
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public SmartRecyclerAttributes<?> onCreateViewHolder(ViewGroup parent, int viewType)
  {
    for (SmartRecyclerViewWrapper wrapper : wrappers)
    {
      if (wrapper.getType() == viewType)
      {
        // Inflated with its parent, so that the row gets the layout parameters of the layout manager
        final View view = LayoutInflater.from(parent.getContext()).inflate(wrapper.getLayoutResourceId(), parent, false);
        return (SmartRecyclerAttributes<?>) wrapper.extractNewViewAttributes(context, view, wrapper.getBusinessObject());
      }
    }
    throw new IllegalStateException("No wrapper of type " + viewType + " in the adapter");
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public void onBindViewHolder(SmartRecyclerAttributes<?> attributes, int position)
  {
    attributes.setIntentFilterCategory(intentFilterCategory);
    ((SmartRecyclerAttributes) attributes).update(wrappers.get(position).getBusinessObject(), false);
  }

}
