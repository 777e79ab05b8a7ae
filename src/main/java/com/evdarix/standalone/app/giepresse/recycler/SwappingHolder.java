/*
 * Ties a list row's look to a shared MultiSelector. Each bind runs the base update, then reads the
 * selector's mode and whether the row's adapter position is selected. setActivated swaps the
 * selection-state view's background between the selected drawable and the one the view had at
 * construction. The selector also calls setActivated directly when a tap changes a selection, so
 * binds and taps go through the same method.
 */
package com.evdarix.standalone.app.giepresse.recycler;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.evdarix.standalone.app.giepresse.widget.MultiSelector;
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes;

/**
 * A row of a list with multiple selection: on each bind it takes its selection mode and state from the
 * {@link MultiSelector}, and while it is selected its selection-state view shows the selected background.
 */
public abstract class SwappingHolder<BusinessObjectClass>
    extends SmartRecyclerAttributes<BusinessObjectClass>
    implements SelectableHolder
{

  private final MultiSelector multiSelector;

  private final View selectionStateView;

  private final Drawable selectedBackground;

  private final Drawable defaultBackground;

  private boolean selectable;

  public SwappingHolder(View itemView, MultiSelector multiSelector, View selectionStateView, Drawable selectedBackground)
  {
    super(itemView);
    this.multiSelector = multiSelector;
    this.selectionStateView = selectionStateView;
    this.selectedBackground = selectedBackground;
    // The background captured here is what setActivated restores on deselection; a null
    // selectionStateView leaves it null, and setActivated then skips the swap.
    this.defaultBackground = selectionStateView == null ? null : selectionStateView.getBackground();
  }

  public MultiSelector getMultiSelector()
  {
    return multiSelector;
  }

  @Override
  public void update(BusinessObjectClass businessObject, boolean forceUpdate)
  {
    // Base update first, then the selection state, so a recycled row takes the selection of the
    // position it now shows and not of the item it showed before.
    super.update(businessObject, forceUpdate);
    setSelectable(multiSelector.isSelectable());
    setActivated(multiSelector.isSelected(getPosition(), getItemId()));
  }

  @Override
  public void setSelectable(boolean selectable)
  {
    this.selectable = selectable;
  }

  @Override
  public void setActivated(boolean activated)
  {
    itemView.setActivated(activated);
    if (selectionStateView != null)
    {
      selectionStateView.setBackground(activated ? selectedBackground : defaultBackground);
    }
  }

}
