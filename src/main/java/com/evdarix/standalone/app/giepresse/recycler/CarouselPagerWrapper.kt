package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.evdarix.standalone.app.giepresse.bo.epresse.Slide
import com.talvovel.droid4me.widget.SmartPageIndicator
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes
import com.talvovel.recyclerview.wrapper.DiffUtilSmartRecyclerViewWrapper
import fr.epresse.android.R

/**
 * Wraps the whole slide list as one recycler item; each bound attribute set registers itself in
 * viewWithRunnableToClean so its pending auto-slide callback can be cancelled later.
 */
class CarouselPagerWrapper(businessObject: List<Slide>, private val viewWithRunnableToClean: MutableList<EneideKioskWrappers.CleanableView>) :
    DiffUtilSmartRecyclerViewWrapper<List<Slide>>(businessObject, WrapperType.CarouselPagerWrapper.ordinal,
        R.layout.kiosk_carousel_pager_item) {

    /**
     * The id and diff hash both come from the list's hashCode, so any change to a slide makes
     * DiffUtil see a different item and rebind the whole carousel.
     */
    override fun getId(): Long = businessObject.hashCode().toLong()

    override fun getDiffUtilHashCode(): Long = businessObject.hashCode().toLong()

    override fun extractNewViewAttributes(context: Context, view: View, slides: List<Slide>): Any {
        return CarouselPagerAttributes(view, viewWithRunnableToClean)
    }

    class CarouselPagerAttributes(view: View, viewWithRunnableToClean: MutableList<EneideKioskWrappers.CleanableView>):
        SmartRecyclerAttributes<List<Slide>>(view), ViewPager.OnPageChangeListener, EneideKioskWrappers.CleanableView  {

        /**
         * The view pager is nullable, so every use goes through a safe call; without it, updates
         * and auto-sliding do nothing.
         */
        private val viewPager: ViewPager? = view.findViewById<ViewPager>(R.id.viewPager)
        private val pageIndicator: SmartPageIndicator = view.findViewById<SmartPageIndicator>(R.id.pageIndicator)

        // Moves back and forth between the first and the last slide
        private val automaticSlideChangeRunnable: Runnable = object: Runnable {
            // Direction is only flipped at the ends: at index 0 it goes forward, at the last index
            // it goes back. With 3 slides the order is 0,1,2,1,0,1 and so on.
            private var isReverse = false
            override fun run() {
                val adapter: PagerAdapter? = viewPager?.adapter

                // With no adapter or pager nothing is scheduled again here; the next schedule only
                // comes from onPageSelected or update.
                if (viewPager != null && adapter != null) {
                    if (viewPager.currentItem == 0) {
                        isReverse = false
                    }
                    else if (viewPager.currentItem == adapter.count - 1) {
                        isReverse = true
                    }

                    val nextItemIndex = if (isReverse) viewPager.currentItem - 1
                    else viewPager.currentItem + 1

                    // Setting currentItem fires onPageSelected, which reschedules this runnable,
                    // keeping the loop going every SLIDE_CHANGE_DELAY.
                    viewPager.currentItem = nextItemIndex
                }
            }
        }

        companion object {
            /**
             * Milliseconds between automatic slide changes (4 seconds).
             */
            const val SLIDE_CHANGE_DELAY = 4000L
        }

        init {
            this.viewPager?.addOnPageChangeListener(this)
            // Registered once per attribute set so the owner can call clean() and stop callbacks
            // on a detached view.
            viewWithRunnableToClean.add(this)
        }

        override fun update(businessObject: List<Slide>, forceRefresh: Boolean) {
            // A new adapter is created on every bind, so the pages are always rebuilt from the
            // given list.
            val adapter = SlideAdapter(businessObject, intentFilterCategory)
            viewPager?.adapter = adapter

            pageIndicator.setPagesCount(businessObject.size, R.drawable.pager_indicator,
                pageIndicator.resources.getDimensionPixelSize(R.dimen.carousel_pager_indicator_height))

            // With an empty list the indicator and position are left alone, though the timer is
            // still started below.
            if (adapter.count > 0) {
                viewPager?.currentItem = 0
                pageIndicator.selection = 0
            }

            // Restarts the timer so the first automatic change comes a full delay after binding.
            slideViewPager()
        }

        override fun onPageScrollStateChanged(state: Int) {}

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageSelected(position: Int) {
            pageIndicator.selection = position

            // Slide change cancels ongoing call and schedules a new one
            if (viewPager != null) {
                // A manual swipe also resets the countdown, so the user gets a full delay on the
                // chosen slide.
                slideViewPager()
            }
        }

        private fun slideViewPager() {
            // Removing first keeps at most one pending callback, so repeated selections do not
            // stack up faster changes.
            itemView.removeCallbacks(automaticSlideChangeRunnable)
            itemView.postDelayed(automaticSlideChangeRunnable, SLIDE_CHANGE_DELAY)
        }

        override fun clean() {
            itemView.removeCallbacks(automaticSlideChangeRunnable)
        }

        private class SlideAdapter(slides: List<Slide>?, private val intentFilterCategory: String): PagerAdapter() {

            private val slideList = ArrayList<Slide>()

            override fun getCount(): Int = slideList.size

            init {
                // A null list gives an empty adapter through orEmpty().
                slides.let {
                    slideList.clear()
                    slideList.addAll(it.orEmpty())
                }
            }

            override fun isViewFromObject(view: View, item: Any): Boolean {
                // Pages are keyed by their root view: instantiateItem returns the view itself.
                return view === item
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val currentSlide: Slide = slideList[position]
                // Unknown and other types fall back to the title layout.
                val carouselAttributes = when(currentSlide.type) {
                    Slide.Type.issue -> {
                        val v = LayoutInflater.from(container.context).inflate(R.layout.kiosk_carousel_title_item,
                            container,false)
                        CarouselTitleWrapper.CarouselTitleAttributes(v)
                    }
                    Slide.Type.promotion -> {
                        val v = LayoutInflater.from(container.context).inflate(R.layout.kiosk_carousel_promotion_item,
                            container,false)
                        CarouselPromotionWrapper.CarouselPromotionAttributes(v)
                    }
                    Slide.Type.magazine -> {
                        val v = LayoutInflater.from(container.context).inflate(R.layout.kiosk_carousel_magazine_item, container, false)
                        EneideKioskWrappers.CarouselMagazineWrapper.CarouselMagazineAttributes(v)
                    }
                    Slide.Type.image -> {
                        val v = LayoutInflater.from(container.context).inflate(R.layout.kiosk_carousel_image_item, container, false)
                        EneideKioskWrappers.CarouselImageWrapper.CarouselImageAttributes(v)
                    }
                    Slide.Type.category -> {
                        val v = LayoutInflater.from(container.context).inflate(R.layout.kiosk_carousel_category_item,
                            container, false)
                        EneideKioskWrappers.CarouselCategoryWrapper.CarouselCategoryAttributes(v)
                    }
                    Slide.Type.unknown -> {
                        val v = LayoutInflater.from(container.context).inflate(R.layout.kiosk_carousel_title_item, container, false)
                        CarouselTitleWrapper.CarouselTitleAttributes(v)
                    }
                     else -> {
                        val v = LayoutInflater.from(container.context).inflate(R.layout.kiosk_carousel_title_item,
                            container, false)
                        CarouselTitleWrapper.CarouselTitleAttributes(v)
                    }
                }

                // Must be set before update so the slide sees the category while binding.
                carouselAttributes.intentFilterCategory = intentFilterCategory
                carouselAttributes.update(currentSlide, false)
                // PagerAdapter requires the page to be added to the container here; destroyItem
                // removes the same view.
                container.addView(carouselAttributes.itemView)

                return carouselAttributes.itemView
            }

            override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
                 container.removeView(item as View)
            }
        }
    }
}
