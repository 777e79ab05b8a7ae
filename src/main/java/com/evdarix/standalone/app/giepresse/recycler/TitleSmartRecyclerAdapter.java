/*
 * Adapter that lets an optional callback, given at construction, see the attributes of every row
 * the parent binds.
 */
package com.evdarix.standalone.app.giepresse.recycler;

import android.app.Activity;

import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes;

public class TitleSmartRecyclerAdapter extends SmartRecyclerAdapter
{

    public final ViewUpdater updater;

    public TitleSmartRecyclerAdapter(Activity activity, boolean shouldNotifyChangesAutomatically, ViewUpdater updater)
    {
        super(activity, shouldNotifyChangesAutomatically);
        this.updater = updater;
    }

    @Override
    public void onBindViewHolder(SmartRecyclerAttributes attributes, int position)
    {
        // The parent binds first, so the callback sees the attributes after they have been filled
        // for this position.
        super.onBindViewHolder(attributes, position);
        // A null updater is allowed; binding then works exactly as in the parent.
        if (updater != null)
        {
            updater.setAttributes(attributes);
        }
    }

    public interface ViewUpdater
    {

        void setAttributes(SmartRecyclerAttributes attributes);

    }
}
