// Replacement for the maker's recyclerview library (com.talvovel.recyclerview), written from its caller
// (the app's generated DataBinderMapperImpl): the library's data-binding mapper; the library has no binding layout.
package com.talvovel.recyclerview;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class DataBinderMapperImpl
    extends DataBinderMapper
{

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId)
  {
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId)
  {
    return null;
  }

  @Override
  public int getLayoutId(String tag)
  {
    return 0;
  }

  @Override
  public String convertBrIdToString(int id)
  {
    return null;
  }

}
