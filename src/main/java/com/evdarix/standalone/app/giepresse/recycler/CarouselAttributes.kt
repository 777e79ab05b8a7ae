package com.evdarix.standalone.app.giepresse.recycler

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.CallSuper
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.app.EpresseFragmentAggregate
import com.evdarix.standalone.app.giepresse.app.GlideApp
import com.evdarix.standalone.app.giepresse.bo.epresse.Slide
import com.evdarix.standalone.app.giepresse.widget.FixedCrossfadeTransition
import com.evdarix.standalone.app.giepresse.widget.MaskTransformation
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager
import com.talvovel.droid4me.widget.SmartViewExtension
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes

import fr.epresse.android.R

/**
 * Base holder for carousel slides: binds image, promotional text, call-to-action label and click
 * handling from a Slide, with each view optional in the layout.
 */
internal abstract class CarouselAttributes(view: View) : SmartRecyclerAttributes<Slide>(view) {

    val slideImage: ImageView?
    val slideText: TextView?
    val slideCallToAction: TextView?
    var hasText = true
    var hasCallToAction = true

    init {
        // The item's aspect ratio only comes from the dimen resource when the root view supports
        // it. Other roots keep their layout-defined size.
        if (itemView is SmartViewExtension) {
            val value = TypedValue()
            // With resolveRefs true, the TypedValue holds the final float for Home_carousel_ratio.
            view.resources.getValue(R.dimen.Home_carousel_ratio, value, true)
            itemView.setRatio(value.float)
        }
        slideImage = view.findViewById(R.id.slideImage)
        slideText = view.findViewById(R.id.slideText)
        slideCallToAction = view.findViewById(R.id.slideCallToAction)
    }

    override fun update(businessObject: Slide, forceUpdate: Boolean) {
        setSlideImages(businessObject)
        setSlideTexts(businessObject)
        setCallToAction(businessObject)
        setItemClickListener(businessObject)
    }

    @CallSuper
    open fun setItemClickListener(businessObject: Slide) {
        // An empty or null URL clears any listener from a recycled view, so an old slide's click
        // does not carry over.
        if (TextUtils.isEmpty(businessObject.getURLToOpen())) {
            itemView.setOnClickListener(null)
        } else {
            itemView.setOnClickListener {
                openURL(businessObject)
            }
        }
    }

    open fun setCallToAction(businessObject: Slide) {
        slideCallToAction?.let {
            val callToAction = businessObject.data.buttonLabel
            // An empty label hides the button and records its absence for the image mask check.
            if (TextUtils.isEmpty(callToAction)) {
                it.visibility = View.GONE
                hasCallToAction = false
            } else {
                it.text = callToAction
                it.visibility = View.VISIBLE
                hasCallToAction = true
            }
        }
    }

    @CallSuper
    open fun setSlideImages(businessObject: Slide) {
        slideImage?.let {
            // Assumes slideImage sits directly in a ConstraintLayout; any other parent makes this
            // cast throw.
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            // Subclasses pick the ratio string through getSlideRatio; the value is used as a
            // ConstraintLayout dimensionRatio.
            params.dimensionRatio = it.context.getString(getSlideRatio())
            val image = if (EpresseApplication.getApplicationConstants().isSmartphone) businessObject.data.imageSmartphone else businessObject.data.imageTablet
            if (TextUtils.isEmpty(image)) {
                it.setImageResource(R.drawable.carousel_placeholder)
            } else {
                // GIFs take a separate request that never gets the mask transformation.
                if (image.endsWith(".gif")) {
                    GlideApp.with(it.context)
                            .load(image)
                            .placeholder(R.drawable.carousel_placeholder)
                            .centerCrop()
                            .transition(FixedCrossfadeTransition.withCrossFade())
                            .into(it)
                } else {
                    var request = GlideApp.with(it.context)
                            .load(image)
                            .placeholder(R.drawable.carousel_placeholder)
                            .centerCrop()
                    // The mask is applied only when the slide has neither text nor a
                    // call-to-action.
                    if (!hasCallToAction && !hasText) {
                        request = request.transform(MaskTransformation(it.context, ContextCompat.getColor(context, R.color.carousel_mask_color)))
                    }
                    request.transition(FixedCrossfadeTransition.withCrossFade())
                            .into(it)
                }
            }
        }
    }

    open fun setSlideTexts(businessObject: Slide) {
        // Missing text leaves the old text in the view; only the flag is reset.
        if (slideText != null && !TextUtils.isEmpty(businessObject.data.promotionnalText)) {
            slideText.text = EpresseFragmentAggregate.fromHtml(businessObject.data.promotionnalText)
            hasText = true
        } else {
            hasText = false
        }
    }

    @CallSuper
    open fun openURL(businessObject: Slide) {
        val urlToOpen = businessObject.getURLToOpen()
        // Nothing is logged or broadcast without a URL, matching the listener check.
        if (!TextUtils.isEmpty(urlToOpen)) {
            val bundle = Bundle()
            bundle.putString("type", businessObject.type.name)
            bundle.putString("ID", businessObject.id)
            bundle.putString("URL", urlToOpen)
            // Only magazine and issue slides add their name as "titre" to the analytics bundle.
            if (businessObject.type == Slide.Type.magazine || businessObject.type == Slide.Type.issue) {
                bundle.putString("titre", businessObject.data.name)
            }
            EpresseApplication.getEpresseAnalyticsSender().logEvent(context, EpresseApplication.AzMEEventName.clic_carrousel.name, bundle)
            // The link goes out as a local "openLink" broadcast, filtered by this holder's
            // category.
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("openLink").putExtra("link", urlToOpen).addCategory(intentFilterCategory))
        }
    }

    @StringRes
    open fun getSlideRatio(): Int = R.string.carousel_big_item_ratio
}
