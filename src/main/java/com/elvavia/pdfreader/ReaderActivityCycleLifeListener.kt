/*
 * Gives an empty body to every Application.ActivityLifecycleCallbacks method, so a subclass
 * overrides only the events it needs. Being abstract, it must be subclassed before it can be
 * registered.
 */
package com.elvavia.pdfreader

import android.app.Activity
import android.app.Application
import android.os.Bundle

abstract class ReaderActivityCycleLifeListener : Application.ActivityLifecycleCallbacks {

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
