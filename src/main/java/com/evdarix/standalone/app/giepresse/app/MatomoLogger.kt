/*
 * Forwards logger data to a Piwik tracker that is built once from the application context and the
 * build's MATOMO_ID. sendData turns the map's category, action and name entries into a tracked
 * event. It adds a float value only when the map holds a VALUE key.
 */
package com.evdarix.standalone.app.giepresse.app

import android.content.Context

import com.elvavia.logger.DataKey
import com.elvavia.logger.DataLoggerInterface

import fr.epresse.android.BuildConfig

import org.piwik.sdk.Piwik
import org.piwik.sdk.Tracker
import org.piwik.sdk.TrackerConfig
import org.piwik.sdk.extra.TrackHelper

class MatomoLogger(applicationContext: Context) : DataLoggerInterface {
	private val tracker: Tracker

	init {

		val piwik = Piwik.getInstance(applicationContext)
		val config = TrackerConfig("https://analytics.example/piwik.php", BuildConfig.MATOMO_ID, "Matomo logger")
		// Every sendData call on this logger reuses this one tracker.
		tracker = piwik.newTracker(config)
	}

	override fun sendData(context: Map<String, String>) {

		if (context.containsKey("VALUE")) {
			TrackHelper.track().event(
				context[DataKey.CATEGORY.name],
				context[DataKey.ACTION.name]
			).name(context[DataKey.NAME.name]).value(
				context[DataKey.VALUE.name].orEmpty().toFloat()
			).with(tracker)
		} else {
			TrackHelper.track()
				.event(context["CATEGORY"], context["ACTION"])
				.name(context["NAME"])
				.with(tracker)

		}
	}

}
