/*
 * Extends the library adapter so callers can read back the business objects held by its wrappers;
 * both constructors just forward to the parent.
 */
package com.evdarix.standalone.app.giepresse.recycler;

import android.content.Context;

import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper;

import java.util.ArrayList;
import java.util.List;

public class SmartRecyclerAdapter extends com.talvovel.recyclerview.adapter.SmartRecyclerAdapter
{

    public SmartRecyclerAdapter(Context context)
    {
        super(context);
    }

    public SmartRecyclerAdapter(Context context, boolean shouldNotifyChangesAutomatically)
    {
        super(context, shouldNotifyChangesAutomatically);
    }

    /**
     * Builds a fresh list on each call, one entry per inherited wrapper in the same order, so
     * changing the returned list leaves the adapter untouched.
     */
    public final List<?> getBusinessObjectList()
    {
        List<Object> businessObjects = new ArrayList<>();
        for (SmartRecyclerViewWrapper<?> wrapper : wrappers)
        {
            businessObjects.add(wrapper.getBusinessObject());
        }
        return businessObjects;
    }
}
