/*
 * Shows a grid of items in three tabs (all, bookmarks, bonus) and hands taps back to a
 * SplitViewDelegate reached through a weak reference. onCreate reads the filter and direction
 * extras from the intent. onStart then builds the grid's layout manager, adapter and touch
 * listener and selects the starting tab, so the delegate has to be set before onStart or the grid
 * gets no adapter. Every tab change goes through onSegmentSelected, which retypes the
 * SplitViewAdapter, leaves edit mode and rebuilds the options menu. In bookmark view the menu
 * turns on edit mode, where taps mark items for deletion instead of navigating, and onDestroy
 * detaches the listeners and references set up here.
 */
package com.elvavia.pdfreader

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import com.elvavia.pdfreader.delegate.SplitViewDelegate
import com.elvavia.pdfreader.extension.resizeShadowBar
import com.elvavia.pdfreader.extension.resizeTopBar
import com.elvavia.pdfreader.extension.setUpWindowInsetsListener
import com.elvavia.pdfreader.SplitViewActivityKt.createGridLayoutManager
import kotlinx.android.synthetic.main.activity_split_view.*
import java.lang.ref.WeakReference

class SplitViewActivity : AppCompatActivity(), OnItemListener {

    /**
     * When true, item taps toggle a delete mark instead of navigating, and the delete menu is
     * shown; any tab change resets it to false.
     */
    internal var editMode = false

    /**
     * Set by onSegmentSelected; onCreateOptionsMenu inflates a menu only while this is true.
     */
    internal var showingBookmarks = false

    /**
     * Held weakly so the activity doesn't keep the delegate alive; nothing in this class assigns
     * it, so it must be set from outside before onStart, otherwise setRecyclerView does nothing.
     */
    var delegate: WeakReference<SplitViewDelegate?>? = null

    internal var itemClickListener: RecyclerViewOnItemClickListener? = null

    /**
     * Comes from the "rtlDirection" intent extra and is reapplied to the grid's layout direction
     * on every tab change.
     */
    internal var rtl = false

    /**
     * Decides only the starting tab: it is read from the "filter" extra in onCreate and used by
     * setupSegmentControl, and later tab changes don't update it.
     */
    internal var filterType: SplitViewType = SplitViewType.ALL

    /**
     * Only a new selection is forwarded to onSegmentSelected; reselecting the current tab does
     * nothing. It is kept as a field so the same instance can be removed in setupSegmentControl
     * and onDestroy.
     */
    internal var segmentControlListener: TabLayout.OnTabSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            tab?.let {
                this@SplitViewActivity.onSegmentSelected(tab.position)
            }

        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
        }

        override fun onTabReselected(tab: TabLayout.Tab?) {
        }

    }

    /**
     * Drops tab index 2 (bonus) when the delegate reports no bonuses. The tabCount check stops a
     * later onStart from removing a further tab once the bonus tab is already gone.
     */
    internal fun removeBonusTabIfAbsent(delegate: SplitViewDelegate, layout: TabLayout) {
        if (!delegate.hasBonuses() && layout.tabCount > 2) {
            layout.removeTabAt(2)
        }
    }

    internal fun setupSegmentControl() {
        // Removing before adding leaves exactly one registration when onStart runs more than once.
        this.segmentControl.removeOnTabSelectedListener(segmentControlListener)
        this.segmentControl.addOnTabSelectedListener(segmentControlListener)
        this.delegate?.get()?.let { delegate ->
            this.removeBonusTabIfAbsent(delegate, segmentControl)
        }

        // For example, a BOOKMARK filter selects tab 1, and any type other than BOOKMARK or BONUS
        // selects tab 0.
        when (filterType) {
            SplitViewType.BOOKMARK -> segmentControl.selectTab(this.segmentControl.getTabAt(1))
            SplitViewType.BONUS -> segmentControl.selectTab(this.segmentControl.getTabAt(2))
            else -> segmentControl.selectTab(this.segmentControl.getTabAt(0))
        }
        // Called directly because selecting a tab that is already selected gives only a reselect
        // callback, which the listener ignores, so the grid would otherwise not be configured.
        this.onSegmentSelected(this.segmentControl.selectedTabPosition)
    }

    /**
     * Maps the tab to a type, leaves edit mode, drops pending delete marks and redraws the grid
     * for that type.
     */
    internal fun onSegmentSelected(position: Int) {
        val grid = this.recyclerView
        val splitType = tabToType(position)
        this.showingBookmarks = splitType == SplitViewType.BOOKMARK
        this.invalidateOptionsMenu()
        this.editMode = false
        // The adapter is null when no delegate was set, so only the direction and tab state below
        // are updated.
        var adapter: SplitViewAdapter? = grid?.adapter as? SplitViewAdapter
        adapter?.let {
            it.type = splitType
            it.clearBookmarkToDelete()
            it.notifyDataSetChanged()
        }
        if (this.rtl) {
            grid?.layoutDirection = View.LAYOUT_DIRECTION_RTL
        } else {
            grid?.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }


        // the bookmark tab is only clickable when there are bookmarks
        this.delegate?.get()?.let { delegate ->
            this.segmentControl.getTabAt(1)?.view?.let { segmentView ->
                val size = delegate.collectionSize(SplitViewType.BOOKMARK)
                // For example, a bookmark count of 0 makes tab 1 unclickable.
                segmentView.isClickable = (size > 0)
            }
        }


    }

    /**
     * Rebuilds the layout manager so R.integer.number_of_row is read again from the resources of
     * the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        recyclerView?.layoutManager = createGridLayoutManager(
                WeakReference(this),
                resources.getInteger(R.integer.number_of_row)
        )
    }

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_split_view)

        val toolbar: Toolbar = this.toolBar
        this.setSupportActionBar(toolbar)
        this.supportActionBar?.let { actionBar ->
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setHomeAsUpIndicator(R.drawable.lecteur_arrow_down)
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        // Missing extras fall back to ALL and left-to-right; a "filter" extra of another type
        // makes the cast throw.
        this.filterType = (intent.getSerializableExtra("filter") as SplitViewType?) ?: SplitViewType.ALL
        this.rtl = (intent.getSerializableExtra("rtlDirection") as Boolean?) ?: false

        // resize the top bar and the shadow bar to the window insets
        setUpWindowInsetsListener(this.rootView) {
                    resizeTopBar(this@SplitViewActivity, it)
                    resizeShadowBar(this@SplitViewActivity, it)
                }
    }

    /**
     * Tabs other than bookmarks get no menu items; in bookmark view editMode chooses the delete
     * menu over the edit menu.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (this.showingBookmarks) {
            val menuInflater = menuInflater
            if (editMode)
                menuInflater.inflate(R.menu.splitview_delete_menu, menu)
            else
                menuInflater.inflate(R.menu.splitview_menu, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        this.rootView.setOnApplyWindowInsetsListener(null)
        this.delegate = null
        this.recyclerView?.layoutManager = null
        this.recyclerView?.adapter = null
        // The listener is taken off the grid before release() so the grid never holds a released
        // listener.
        this.itemClickListener?.let { this.recyclerView?.removeOnItemTouchListener(it) }
        this.itemClickListener?.release()
        this.itemClickListener = null
        this.segmentControl.removeOnTabSelectedListener(segmentControlListener)
        super.onDestroy()
    }

    /**
     * In edit mode a tap only toggles that item's delete mark. Otherwise the activity finishes and
     * the delegate is sent the position within the collection of the currently selected tab's
     * type.
     */
    override fun onItemClick(position: Int) {
        if (editMode)
            this.toggleDeleteSelection(position)
        else {
            this.supportFinishAfterTransition()
            this.delegate?.get()?.let { delegate ->
                delegate.goTo(position, this.tabToType(segmentControl.selectedTabPosition))
            }
        }
    }

    /**
     * Edit and delete are always reported as handled; home finishes the activity and then defers
     * to the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = true
        when (item.itemId) {
            android.R.id.home -> {
                this.finish()
                handled = super.onOptionsItemSelected(item)
            }
            R.id.edit -> {
                editMode = true
                this.invalidateOptionsMenu()
            }
            R.id.delete -> {
                editMode = false
                // Runs while the menu still shows delete; invalidating afterwards swaps it back to
                // the edit menu.
                this.deleteSelectedBookmarks()
                this.invalidateOptionsMenu()
            }
            else -> handled = super.onOptionsItemSelected(item)
        }
        return handled
    }

    /**
     * Sets the fade and slide-down pair used when leaving, while onResume sets the slide-up pair
     * used when arriving.
     */
    override fun onPause() {
        super.onPause()
        this.overridePendingTransition(R.anim.fade_in, R.anim.slide_out_down)
    }

    override fun onResume() {
        super.onResume()
        this.overridePendingTransition(R.anim.slide_in_up, R.anim.fade_out)
    }

    override fun onStart() {
        super.onStart()
        // Both arguments are weak references to this activity.
        this.itemClickListener = RecyclerViewOnItemClickListener(
                WeakReference(this),
                WeakReference(this)
        )
        // The adapter must exist before setupSegmentControl, which retypes it through
        // onSegmentSelected.
        this.setRecyclerView()
        this.setupSegmentControl()
    }

    /**
     * Does nothing unless delegate is set. The adapter is created with type ALL, and
     * onSegmentSelected then corrects it to the selected tab.
     */
    fun setRecyclerView() {
        this.delegate?.let { delegateRef ->
            this.recyclerView?.let { grid ->
                grid.layoutManager = createGridLayoutManager(
                        WeakReference(this),
                        resources.getInteger(R.integer.number_of_row)
                )
                delegateRef.get()?.let { delegate ->
                    grid.adapter = SplitViewAdapter(delegate)
                }
                this.itemClickListener?.let { listener ->
                    grid.addOnItemTouchListener(listener)
                }
                grid.setHasFixedSize(true)
            }
        }
    }

    /**
     * Precondition: the grid holds a SplitViewAdapter, otherwise the cast throws.
     */
    internal fun toggleDeleteSelection(position: Int) {
        this.recyclerView?.let { grid ->
            val adapter = grid.adapter as SplitViewAdapter
            adapter.selectBookmarkToDelete(position)
        }
    }

    /**
     * Gives the marked positions to the delegate, then clears the marks and redraws every cell,
     * since the remaining items change position.
     */
    internal fun deleteSelectedBookmarks() {
        this.recyclerView?.let { grid ->
            val adapter = grid.adapter as SplitViewAdapter
            // This is the adapter's own list, cleared right after removeBookMarks returns, so the
            // delegate has to use it during the call.
            val toDelete = adapter.toDelete
            this.delegate?.get()?.removeBookMarks(toDelete)
            adapter.clearBookmarkToDelete()
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * 1 maps to BOOKMARK and 2 to BONUS; any other index, including -1 when no tab is selected,
     * gives ALL.
     */
    internal fun tabToType(position: Int): SplitViewType {
        return when (position) {
            1 -> SplitViewType.BOOKMARK
            2 -> SplitViewType.BONUS
            else -> SplitViewType.ALL
        }
    }


}
