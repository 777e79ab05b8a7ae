/*
 * Contract for holders exposing position, item id and selection state.
 */
package com.evdarix.standalone.app.giepresse.recycler;

public interface SelectableHolder
{

  int getPosition();

  long getItemId();

  void setSelectable(boolean state);

  void setActivated(boolean activated);

}
