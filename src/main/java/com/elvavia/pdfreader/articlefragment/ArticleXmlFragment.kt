/*
 * Shows the article entities of a DlyXmlDataProvider in a horizontally paging RecyclerView, one
 * entity per page. onCreate fetches the provider from the delegate and, when one is found, builds
 * the web view client. onStart binds an RxeAdapter and a snapping LinearLayoutManager to the
 * activity's recyclerView, then picks currentEntity from currentPosition. Outside calls to
 * setArticleForPageIndex or setArcticleForIndexSet scroll through showEntity, while swipes settle
 * in onScrollStateChanged and update currentEntity through selectEntityAt. Both paths share
 * currentEntity and currentPosition, and changes are reported to the delegate and analytics
 * through notifyEntityChanged.
 */
package com.elvavia.pdfreader.articlefragment

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.pdfreader.ModeType
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.delegate.ArticleAnalyticsDelegate
import com.elvavia.pdfreader.delegate.ArticleEvent
import com.elvavia.pdfreader.delegate.JavascriptActionDelegate
import com.elvavia.pdfreader.extension.ReaderActivityDelegateImpl
import com.elvavia.pdfreader.provider.DlyXmlDataProvider
import kotlinx.android.synthetic.main.fragment_article.view.*
import java.lang.ref.WeakReference

class ArticleXmlFragment : Fragment() {

    internal var delegate: ReaderActivityDelegateImpl? = null
    internal var analytics: ArticleAnalyticsDelegate? = null

    internal var currentEntity: Entity? = null

    internal var dlyXmlDataProvider: DlyXmlDataProvider? = null

    internal var currentPosition = 0
    internal var webViewClient: ArticleXmlFragmentWebViewClient? = null

    internal var themeRxe: Uri? = null

    internal val prefs: SharedPreferences by lazy { activity!!.getSharedPreferences("READER", Context.MODE_PRIVATE) }

    /**
     * The Unit? result only comes from let, and it is null when there is no delegate or no archive
     * provider. A provider that is already set is kept, and the cast throws ClassCastException if
     * the archive provider is another type.
     */
    private fun initDataProvider(): Unit? {
        return delegate?.archiveProvider(ModeType.ARTICLE)?.let {
            if (dlyXmlDataProvider == null)
                dlyXmlDataProvider = it as DlyXmlDataProvider
        }
    }

    /**
     * Returns early when an adapter is already set, so repeated onStart calls don't rebuild it.
     * Without a webViewClient the adapter stays null, so nothing is listed. The background is
     * black only when appearance is exactly "NIGHT".
     */
    private fun bindAdapter(pagerRecyclerView: PagerRecyclerView) {
        val r = pagerRecyclerView
        if (r.adapter != null) return

        var adapter: RxeAdapter? = null
        webViewClient?.let {
            r.background = if (it.appearance == "NIGHT") ColorDrawable(Color.BLACK) else ColorDrawable(Color.WHITE)
            adapter = RxeAdapter(WeakReference(it))
            adapter!!.jsDelegate = jsDelegate
        }
        r.adapter = adapter
    }

    /**
     * Stays true until the first completed layout, so onLayoutCompleted syncs the entity only
     * once.
     */
    private var layoutPending = true
    /**
     * Lazy, so setupRecyclerView and showEntity share one instance, and showEntity can query it
     * before it is attached.
     */
    internal val linearLayoutManager by lazy {
        object : LinearLayoutManager(WeakReference(activity).get() as FragmentActivity?, HORIZONTAL, false) {

            override fun getExtraLayoutSpace(state: RecyclerView.State?): Int {
                // Lays out half a screen beyond the viewport. For example, a 1080 px wide device
                // gives 540 px, so the next page is built before it is swiped in.
                return deviceWidth / 2
            }

            override fun onLayoutCompleted(state: RecyclerView.State?) {
                super.onLayoutCompleted(state)
                if (layoutPending)
                    syncCurrentEntity()
                layoutPending = false
            }

            override fun onScrollStateChanged(state: Int) {
                super.onScrollStateChanged(state)
                if (state == RecyclerView.SCROLL_STATE_IDLE)
                    // Runs once the snap helper has settled a page.
                    // findLastCompletelyVisibleItemPosition gives -1 when no page is fully
                    // visible, and selectEntityAt ignores that.
                    selectEntityAt(index = findLastCompletelyVisibleItemPosition())
            }
        }
    }
    private var pagerSnapHelper : PagerSnapHelper? = null

    val deviceWidth: Int get() = Resources.getSystem().displayMetrics.widthPixels

    /**
     * Gives 0 while the view or the adapter is absent.
     */
    val pageCount: Int get() = view?.recyclerView?.adapter?.itemCount ?: 0

    fun hasArticle(pageIndex: Int): Boolean {
        val d = dlyXmlDataProvider ?: return false
        // Counts as a match any index above -1 from indexEntity, and is false when there is no
        // provider.
        return d.indexEntity(pageIndex) > -1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)
        initDataProvider()
        // Built only once, and left null when there is no provider.
        if (webViewClient == null)
            webViewClient = dlyXmlDataProvider?.let {
                ArticleXmlFragmentWebViewClient(dataProviderRef = WeakReference(it), prefs, themeRxe)
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_article, container, false)
    }

    override fun onDestroy() {
        webViewClient = null
        analytics = null
        super.onDestroy()

        // reference clear
        jsDelegate = null
        // Looks the list up through the activity, the same way onStart does, rather than through
        // this fragment's view.
        activity?.findViewById<RecyclerView?>(R.id.recyclerView)?.also {
            val a = it.adapter
            (a as? RxeAdapter)?.clear()

            it.adapter = null
            it.removeAllViewsInLayout()
        }

        delegate = null
        onDetach()

        dlyXmlDataProvider?.release()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // isVisible needs the fragment added, not hidden and with an attached view, so showing it
        // again re-scrolls to the entity and reports it again.
        if (this.isVisible)
            currentEntity?.let {
                showEntity(entity = it)
                notifyEntityChanged(entity = it)
            }
    }

    override fun onResume() {
        super.onResume()
        if (this.isVisible) {
            currentEntity?.let { showEntity(it) }
        }
    }

    override fun onStart() {
        super.onStart()
        activity?.findViewById<RecyclerView?>(R.id.recyclerView)?.let {
            (it as PagerRecyclerView).apply {
                bindAdapter(this)
                setupRecyclerView(this)
            }
        }

        // currentPosition indexes into entities. It is 0 on the first start, which gives the first
        // entity, and on a restart it keeps whatever showEntity or selectEntityAt last set.
        dlyXmlDataProvider?.entities?.takeIf { it.isNotEmpty() }?.let { currentEntity = it[currentPosition] }
    }


    fun setArcticleForIndexSet(indexSet: List<Int>) {
        val d = dlyXmlDataProvider ?: return
        d.entityAt(indexSet)?.let {
            showEntity(entity = it)
        }
    }

    fun setArticleForPageIndex(pageIndex: Int) {
        val d = dlyXmlDataProvider ?: return
        d.entityAt(pageIndex)?.let {
            showEntity(entity = it)
        }
    }

    private fun setupRecyclerView(view: PagerRecyclerView) {
        // Setup recyclerView
        val r = view
        // Returns early when a layout manager is already set, so the snap helper is attached only
        // once.
        if (r.layoutManager != null) return

        r.setRecycledViewPool(RecyclerView.RecycledViewPool())
        // Keeps at most 3 recycled views of view type 0, while the cache of 20 below keeps up to
        // 20 off-screen pages still bound.
        r.recycledViewPool.setMaxRecycledViews(0, 3)

        // reset before assigning the layout manager
        r.layoutManager = null

        r.setItemViewCacheSize(20)
        r.layoutManager = linearLayoutManager

        // pager behavior
        r.onFlingListener = null
        // onFlingListener is cleared first because attachToRecyclerView throws
        // IllegalStateException when another fling listener is already set.
        pagerSnapHelper = PagerSnapHelper()
        pagerSnapHelper!!.attachToRecyclerView(r)
    }

    /**
     * currentEntity is stored before the provider check, so it is kept even without a provider. If
     * the entity sits at index 4 and page 4 is already the last visible page, nothing scrolls.
     */
    private fun showEntity(entity: Entity) {
        currentEntity = entity
        val d = dlyXmlDataProvider ?: return
        currentPosition = d.indexEntity(entity)

        // already at this position
        if (currentPosition == linearLayoutManager.findLastVisibleItemPosition()) return
        val v = view ?: return
        val r = v.recyclerView ?: return
        r.scrollToPosition(currentPosition)
    }

    private fun selectEntityAt(index: Int) {
        if (index <= -1) return
        val d = dlyXmlDataProvider ?: return
        val e = d.entities.takeIf { it.isNotEmpty() }?.get(index) ?: return
        // Reports only real changes, so settling on the same page again logs nothing.
        if (e == currentEntity) return
        currentPosition = index
        currentEntity = e
        notifyEntityChanged(entity = e)
    }

    /**
     * Reports the entity only when the one the provider holds at currentEntity's index does not
     * equal currentEntity.
     */
    private fun syncCurrentEntity() {
        val c = currentEntity ?: return
        val d = dlyXmlDataProvider ?: return
        val e = d.entities.takeIf { it.isNotEmpty() }?.get(d.indexEntity(c)) ?: return
        if (e == currentEntity) return
        notifyEntityChanged(entity = e)
    }

    private fun notifyEntityChanged(entity: Entity) {
        // Entities without pages are neither reported nor logged.
        if (entity.page.isEmpty()) return
        delegate?.needUpdateState()
        analytics?.apply {
            logArticleEvent(ArticleEvent.CHANGE_ENTITY, entity)
        }
    }

    /**
     * The reference is copied into the adapter when it is bound, so reassigning this field later
     * doesn't reach an adapter that is already bound.
     */
    var jsDelegate : JavascriptActionDelegate? = null

    fun entity(identifier: String): Entity? {
        val d = dlyXmlDataProvider ?: return null
        // The sequence is lazy, so the scan stops at the first entity whose id matches. The result
        // is null when nothing matches or there is no provider.
        return sequence { d.entities.forEach{ yield(it) } }.filter { it.id == identifier }.firstOrNull()
    }
}
