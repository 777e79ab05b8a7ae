package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.app.PartnerSettings
import com.evdarix.standalone.app.giepresse.db.UserType
import com.talvovel.droid4me.app.Smartable
import com.talvovel.droid4me.download.BitmapDownloader
import com.talvovel.droid4me.download.DownloadSpecs
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes
import com.talvovel.recyclerview.wrapper.DiffUtilSmartRecyclerViewWrapper
import fr.epresse.android.R

/**
 * Premium users get a demo or regular premium view type; everyone else shares one type, whatever
 * the demo flag.
 */
class KioskTitleWrapper(private val userType: UserType, private val isKioskInDemo: Boolean) : DiffUtilSmartRecyclerViewWrapper<UserType>(userType, when (userType.isPremiumUser) {
    true -> {
        when (isKioskInDemo) {
            true -> WrapperType.PremiumDemoKioskTitleWrapper
            false -> WrapperType.PremiumKioskTitleWrapper
        }
    }
    else -> {
        WrapperType.KioskTitleWrapper
    }
}.ordinal, when (userType.isPremiumUser) {
    true -> R.layout.premium_title_new_item
    else -> R.layout.kiosk_title_item
}) {

    override fun getId(): Long {
        // Keyed on the enum ordinal, so the id stays stable for the same user type across
        // rebuilds.
        return userType.ordinal.toLong()
    }

    override fun getDiffUtilHashCode(): Long {
        return userType.hashCode().toLong()
    }

    override fun extractNewViewAttributes(context: Context, view: View, o: UserType): Any {
        return KioskTitleAttributes(view, userType, isKioskInDemo)
    }

    class KioskTitleAttributes(view: View, private val userType: UserType, private val isKioskInDemo: Boolean) : SmartRecyclerAttributes<UserType>(view) {

        /**
         * Non-premium users use the plain layout, and nothing is set here.
         */
        override fun update(businessObject: UserType, forceUpdate: Boolean) {
            super.update(businessObject, forceUpdate)
            if (userType.isPremiumUser) {
                val res: Int
                val title: String
                when (userType) {
                    UserType.ULYSSES -> {
                        res = R.drawable.ic_logo_orange
                        title = PartnerSettings.getPartnerKioskName(context.getString(R.string.ulysses_kiosk_title))
                    }
                    UserType.PREMIUM_PARTNER -> {
                        // The partner logo is fetched from a URL into premiumKioskLogo, with
                        // ic_penelope as the temporary image while it loads.
                        PartnerSettings.getKioskLogoUrl(context).let { logoUrl ->
                            BitmapDownloader.getInstance().get(
                                    false, false,
                                    itemView.findViewById<ImageView>(R.id.premiumKioskLogo),
                                    logoUrl,
                                    DownloadSpecs.TemporaryImageSpecs((R.drawable.ic_penelope)),
                                    (context as Smartable<*>).handler,
                                    EpresseApplication.PERSISTENT_CACHE_IMAGE_INSTRUCTIONS)
                            // The logo is downloaded, so no local resource is applied
                            res = -1
                        }
                        // Partner kiosks fall back to the generic kiosk name string, passed
                        // through getPartnerKioskName.
                        title = PartnerSettings.getPartnerKioskName(context.getString(R.string.penelope_kiosk))
                    }
                    else -> {
                        res = R.drawable.ic_penelope
                        title = PartnerSettings.getPartnerKioskName(context.getString(R.string.penelope_kiosk))
                    }
                }

                itemView.findViewById<TextView>(R.id.premiumKioskTitle)?.text = title

                // -1 marks "logo already handled by the download"; setting a resource here would
                // overwrite the downloaded image.
                if (res != -1) {
                    itemView.findViewById<ImageView>(R.id.premiumKioskLogo)?.setImageResource(res)
                }
            }
        }

    }
}
