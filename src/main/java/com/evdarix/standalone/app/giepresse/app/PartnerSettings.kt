/*
 * Reads the partner whitelabel data from the web services layer and manages the partner's logo
 * URLs. The text getters and getBlacklistedPublications use only the first whitelabel. When
 * reading fails with CacheException, they fall back on a default or on null. storeDynamicLogo
 * picks density-specific URLs, saves them under three default-preference keys and starts their
 * downloads. The URL getters read those keys back. clearPartnerLogoCache removes the cached images
 * for those URLs and then deletes the keys.
 */
package com.evdarix.standalone.app.giepresse.app

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.bo.epresse.Whitelabel
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper
import com.talvovel.droid4me.cache.Persistence
import com.talvovel.droid4me.cache.Values
import com.talvovel.droid4me.download.BitmapDownloader
import com.talvovel.droid4me.log.LoggerFactory

object PartnerSettings {
	/**
	 * Shared by every method of this object for its warnings.
	 */
	private val log = LoggerFactory.getInstance(PartnerSettings::class.java)

	@JvmStatic
	fun getPartnerKioskName(defaultValue: String): String {
		return try {
			val partnerInfo =
				WebServicesWrapper.getEpresseServicesInstance().whitelabelsFromCache
			// A missing link in the chain or a blank name gives defaultValue; for example, a
			// kioskName of "  " returns defaultValue.
			partnerInfo?.whitelabels?.firstOrNull()?.kioskName?.takeUnless { it.isBlank() }
				?: defaultValue
		} catch (e: Values.CacheException) {
			// Only CacheException is caught, so any other exception from the services call reaches
			// the caller.
			if (log.isWarnEnabled) {
				log.warn("Unable to get partner info", e)
			}
			defaultValue
		}
	}

	@JvmStatic
	fun getPartnerPremiumUsageText(defaultValue: String): String {
		return try {
			val partnerInfo =
				WebServicesWrapper.getEpresseServicesInstance().whitelabelsFromCache
			// The same first-entry and blank-text rule as the kiosk name, applied to the premium
			// usage text.
			partnerInfo?.whitelabels?.firstOrNull()?.premiumUsageText?.takeUnless { it.isBlank() }
				?: defaultValue
		} catch (e: Values.CacheException) {
			if (log.isWarnEnabled) {
				log.warn("Unable to get partner info", e)
			}
			defaultValue
		}
	}

	@JvmStatic
	fun storeDynamicLogo(context: Context, icons: Whitelabel.Icons?) {
		// A null icons argument leaves preferences and downloads untouched.
		icons?.let {

			// The screen density decides which URL getBestURL returns for each icon.
			val dpi = context.resources.displayMetrics.densityDpi
			val preferences = PreferenceManager.getDefaultSharedPreferences(context)
			val kioskLogoUrl = it.kiosk.getBestURL(dpi)
			val tabbarIconDefault = it.tabbarIcon.defaultState.getBestURL(dpi)
			val tabbarIconSelected = it.tabbarIcon.selected.getBestURL(dpi)
			// apply updates the in-memory preferences at once and writes to disk later, so the
			// getters below see the new URLs straight away.
			preferences.edit()
				.putString("kioskLogoUrl", kioskLogoUrl)
				.putString("defaultTabbarPartnerLogoUrl", tabbarIconDefault)
				.putString("selectedTabbarPartnerLogoUrl", tabbarIconSelected)
				.apply()


			val imageInstructions = EpresseApplication.PERSISTENT_CACHE_IMAGE_INSTRUCTIONS
			// Each download has no view, specs or handler, so nothing is displayed; the image is
			// only fetched under the persistent-cache instructions.
			BitmapDownloader.getInstance().get(
				true, true, null, kioskLogoUrl, null, null,
				imageInstructions
			)
			BitmapDownloader.getInstance().get(
				true, true, null, tabbarIconDefault, null, null,
				imageInstructions
			)
			BitmapDownloader.getInstance().get(
				true, true, null, tabbarIconSelected, null, null,
				imageInstructions
			)
		}
	}

	/**
	 * Return the partner logo url for kiosk screen or null if no logo has been previously downloaded
	 */
	@JvmStatic
	fun getKioskLogoUrl(context: Context): String? {
		val preferences = PreferenceManager.getDefaultSharedPreferences(context)

		return getLogoUrl(preferences, "kioskLogoUrl")
	}

	/**
	 * Return the partner logo url for tabbar in default state or null if no logo has been previously downloaded
	 */
	@JvmStatic
	fun getDefaultTabbarPartnerLogoUrl(context: Context): String? {
		val preferences = PreferenceManager.getDefaultSharedPreferences(context)

		return getLogoUrl(preferences, "defaultTabbarPartnerLogoUrl")
	}

	/**
	 * Return the partner logo url for tabbar in selected state or null if no logo has been previously downloaded
	 */
	@JvmStatic
	fun getSelectedTabbarPartnerLogoUrl(context: Context): String? {
		val preferences = PreferenceManager.getDefaultSharedPreferences(context)

		return getLogoUrl(preferences, "selectedTabbarPartnerLogoUrl")
	}

	/**
	 * Returns null if the key was never stored or has been removed by clearPartnerLogoCache.
	 */
	fun getLogoUrl(preferences: SharedPreferences, key: String?): String? {
		return preferences.getString(key, null)
	}

	/**
	 * Remove stored partners logo urls and cached images
	 */
	@JvmStatic
	fun clearPartnerLogoCache(context: Context) {
		val preferences = PreferenceManager.getDefaultSharedPreferences(context)

		// The URLs are read before the keys are removed below, because they are what identify the
		// cached images.
		val kioskLogoUrl = getLogoUrl(preferences, "kioskLogoUrl")
		val tabbarIconDefault = getLogoUrl(preferences, "defaultTabbarPartnerLogoUrl")
		val tabbarIconSelected = getLogoUrl(preferences, "selectedTabbarPartnerLogoUrl")
		// An exception in any removal stops the remaining removals and is only logged; the
		// preference keys are still removed afterwards.
		try {
			Persistence.getInstance(1).remove(kioskLogoUrl)
			Persistence.getInstance(1).remove(tabbarIconSelected)
			Persistence.getInstance(1).remove(tabbarIconDefault)
		} catch (e: Exception) {
			if (log.isWarnEnabled) {
				log.warn("Unable to delete downloaded parner logo", e)
			}
		}

		preferences.edit()
			.remove("kioskLogoUrl")
			.remove("selectedTabbarPartnerLogoUrl")
			.remove("defaultTabbarPartnerLogoUrl")
			.apply()

	}


	/**
	 * Return the list of publication which shouldn't be displayed for the current partner
	 * @param fromCache if true, read the whitelabel from the cache only
	 */
	@JvmStatic
	@JvmOverloads
	fun getBlacklistedPublications(fromCache: Boolean = false): List<Int>? {
		return try {
			// With fromCache false, the call goes through getWhitelabels(true) instead of the
			// cached whitelabels.
			val partnerInfo = if (fromCache) {
				WebServicesWrapper.getEpresseServicesInstance().whitelabelsFromCache
			} else {
				WebServicesWrapper.getEpresseServicesInstance().getWhitelabels(true)
			}
			// The ids of the first whitelabel, or null when any link in the chain is absent.
			partnerInfo?.whitelabels?.firstOrNull()?.nonIncludedPublications
		} catch (e: Values.CacheException) {
			if (log.isWarnEnabled) {
				log.warn("Unable to get partner kiosk name", e)
			}
			null
		}

	}
}
