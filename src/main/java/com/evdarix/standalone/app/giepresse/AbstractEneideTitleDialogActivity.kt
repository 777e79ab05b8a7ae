/*
 * Base class for dialog-like screens. A subclass supplies a layout and the id of its root view.
 * After the parent's display-object retrieval, the root, the card and the cross views are found
 * and wired to one click handler. A tap on the root backdrop or on the cross finishes the screen,
 * while a tap on the card does not.
 */
package com.evdarix.standalone.app.giepresse

import android.os.Build
import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import fr.epresse.android.R

abstract class AbstractEneideTitleDialogActivity : EpresseActivity(), View.OnClickListener {

    @get:LayoutRes
    abstract val layoutId: Int

    @get:IdRes
    abstract val rootViewId: Int

    private var rootView: View? = null
    var cardView: View? = null
        private set
    private var crossButton: View? = null

    override fun onRetrieveDisplayObjects() {
        super.onRetrieveDisplayObjects()
        setContentView(layoutId)
        rootView = findViewById(rootViewId)
        rootView?.setOnClickListener(this)
        cardView = findViewById(R.id.cardView)
        // The card gets a listener as well, so taps inside it are taken by the card and reach
        // onClick as neither close target, rather than falling through to the root view.
        cardView?.setOnClickListener(this)
        crossButton = findViewById(R.id.crossButton)
        crossButton?.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        if (view === crossButton || view === rootView) {
            finish()
        }
    }

    override fun canRotate(): Boolean {
        return Build.VERSION.SDK_INT >= 26
    }

}
