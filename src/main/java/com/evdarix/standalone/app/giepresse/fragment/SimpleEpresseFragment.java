/*
 * Abstract EpresseFragment base that carries the loading-and-error and business-object retrieval
 * annotations for the fragments extending it.
 */
package com.evdarix.standalone.app.giepresse.fragment;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor;

@LoadingAndErrorInterceptor.LoadingAndErrorAnnotation
@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
public abstract class SimpleEpresseFragment extends EpresseFragment
{
}
