/*
 * Base fragment that keeps the tab position assigned to it through setPosition.
 */
package com.evdarix.standalone.app.giepresse.fragment;

/**
 * holder for scroll tab
 */
public abstract class ScrollTabHolderFragment
    extends SimpleEpresseFragment
{

  public int position;

  public void setPosition(int pos)
  {
    this.position = pos;
  }

}
