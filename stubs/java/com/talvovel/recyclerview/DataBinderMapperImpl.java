// Replacement for the maker's recyclerview library (com.talvovel.recyclerview): the data-binding mapper that the
// app's DataBinderMapperImpl collects as a dependency; the library's layouts here have no bindings, so its
// lookups are empty.
package com.talvovel.recyclerview;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class DataBinderMapperImpl
    extends DataBinderMapper
{

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId)
  {
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId)
  {
    return null;
  }

  @Override
  public int getLayoutId(String tag)
  {
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId)
  {
    return null;
  }

}
