/*
 * Extension functions that let an AbstractArticlyFragment load pages into its web view with a
 * platform header and, for a logged-in user, the auth token in the query string. They also refresh
 * user rights and fetch a given issue's rights in the background. They open the article screen
 * once the device lock succeeds, or turn the lock dialog into an error. The last one steps a
 * WebView back to a page with a different path. UserDatabase and TokenProvider come from Koin
 * through get.
 */
package com.evdarix.standalone.app.giepresse.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView

import com.evdarix.standalone.app.giepresse.DetailArticlyActivity
import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.updateUserRights
import com.evdarix.standalone.app.giepresse.db.UserDatabase
import com.evdarix.standalone.app.giepresse.service.displayDialogWhileLocking
import com.evdarix.standalone.app.giepresse.service.LockState
import com.evdarix.standalone.app.giepresse.widget.SweetAlertDialog
import com.evdarix.standalone.app.giepresse.ws.TokenProvider
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper

import fr.epresse.android.R

import org.koin.android.ext.android.get

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun AbstractArticlyFragment.loadURL(url: String?) {
    // A null url loads nothing, and no headers or token are built.
    url ?: return

    val additionalHttpHeaders = HashMap<String, String>()
    val userDatabase = get<UserDatabase>()
    var uri = url
    val tokenProvider = get<TokenProvider>()
    // This header goes with the request, while the token is put in the query string instead.
    additionalHttpHeaders["platform"] = "android"

    val authToken = tokenProvider.getAuthToken()
    // The token is added only when the user is logged in and the token is non-null and not blank;
    // otherwise the plain url is loaded.
    if (userDatabase.isUserLoggedIn() && authToken?.token?.isNotBlank() == true) {
        val queryParameterSeparator =
            if (Uri.parse(uri).queryParameterNames.size > 0) "&" else "?"
        uri = "$uri${queryParameterSeparator}x-user-token=${authToken.token}"
    }

    // If the fragment has no web view, nothing is loaded.
    webView?.loadUrl(uri, additionalHttpHeaders)
}

fun AbstractArticlyFragment.updateRights(
    activity: Activity?,
    userType: Int,
    issueId: Int
) {
    val userDatabase = get<UserDatabase>()
    // Nothing happens when the activity is null or finishing.
    activity?.let { currentActivity ->
        currentActivity.takeIf { activity.isFinishing.not() }?.let {
            // Rights are updated on the calling thread before any background fetch starts.
            it.updateUserRights(
                userDatabase,
                userType
            )
            userDatabase.getUser()?.let { user ->
                if (-1 != issueId) {
                    // GlobalScope ties this fetch to no lifecycle, so it can keep running after
                    // the fragment or activity is gone.
                    GlobalScope.launch(Dispatchers.IO) {
                        retrievePublicationWithIssueRights(
                            user,
                            user.userType,
                            false,
                            issueId,
                            false
                        )
                    }
                }
            }
        }
    }
}

fun AbstractArticlyFragment.openArticleAfterLock(mediaTitle: String?, articleTitle: String?, articleLead: String?, url: String) {
    activity?.let { activity ->
        activity.takeIf { activity.isFinishing.not() }?.let { app ->
            app.runOnUiThread {
                displayDialogWhileLocking(this@openArticleAfterLock, WebServicesWrapper.getElvaviaServicesInstance(),
                    onSuccess = { _ ->
                        if (app.isFinishing.not()) {
                            // DetailArticlyActivity receives the article through these four extra
                            // keys.
                            app.startActivity(Intent(app, DetailArticlyActivity::class.java)
                                .apply {
                                    putExtra("mediaTitle", mediaTitle)
                                    putExtra("articleTitle", articleTitle)
                                    putExtra("articleLead", articleLead)
                                    putExtra("urlToOpen", url)
                                }
                            )
                        }
                    },
                    onError = { sweetAlertDialog: SweetAlertDialog?, isNoConnectionError: Boolean, lockState: LockState?, exception: Throwable? ->
                        if(log.isWarnEnabled){
                            log.warn("Unable to open Article because lock failed", exception)
                        }

                        this@openArticleAfterLock.activity?.takeIf { it.isFinishing.not() }?.let { alertDialogActivity ->
                            sweetAlertDialog?.takeIf { alertDialog -> alertDialog.isShowing == true }?.let { alertDialog ->
                                alertDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE)
                                alertDialog.setTitleSingleLine(false)
                                val errorMessageId: Int
                                val sbObjectNumber: String?
                                if (!isNoConnectionError) {
                                    if (lockState == LockState.MAX_DEVICE_ERROR) {
                                        errorMessageId = R.string.max_device_error
                                    } else {
                                        errorMessageId = R.string.device_not_authorized_to_read_article_error
                                    }
                                } else {
                                    errorMessageId = R.string.error_no_connection_description
                                }
                                // The format argument depends on lockState alone: the configured
                                // maxDeviceError for MAX_DEVICE_ERROR, and an empty string
                                // otherwise.
                                sbObjectNumber = if (lockState == LockState.MAX_DEVICE_ERROR) {
                                    EpresseApplication.getConfiguration()?.lockDeviceConfig?.maxDeviceError
                                } else {
                                    ""
                                }
                                alertDialog.setTitleText(
                                    alertDialogActivity.getString(
                                        errorMessageId,
                                        sbObjectNumber
                                    ))
                                alertDialog.setConfirmText(R.string.alert_ok)
                                // The confirm button only closes the dialog and retries nothing.
                                alertDialog.setConfirmClickListener { it.dismiss() }
                                alertDialog.show()
                            }
                        }
                    }
                )
            }
        }
    }
}

// Goes back to the most recent history entry whose path differs from the current one,
// unless both paths are under /top/; returns whether it went back.
@Suppress("NestedBlockDepth")
fun WebView?.goBackFromCurrentUrl(): Boolean {
    this ?: return false
    val webBackForwardList = this.copyBackForwardList()
    var backCounter = 0
    val url = this.url
    var count = 0
    // At currentIndex 0 there is nothing to go back to, so count stays 0 and false is returned.
    if (webBackForwardList.currentIndex > 0) {
        val data = Uri.parse(url)
        var index: Int = webBackForwardList.currentIndex
        while (index >= 0) {
            val dataSrc = Uri.parse(webBackForwardList.getItemAtIndex(index).url)
            // An entry counts only when its path differs and the two paths are not both under
            // /top/; a null path is treated like one under /top/.
            if (dataSrc.getEncodedPath() != data.getEncodedPath()) {
                val startWithTopSrc = dataSrc.getEncodedPath()?.startsWith("/top/")
                if (startWithTopSrc == false || data.getEncodedPath()?.startsWith("/top/") == false) count++
            }
            // backCounter counts the entries passed before the first one that counts, which is the
            // distance back: with history /x,/y,/y at index 2, indexes 2 and 1 match so
            // backCounter is 2, index 0 counts, and goBackOrForward(-2) lands on /x.
            if (count == 0) backCounter++
            if ((count > 0 && backCounter > 0) || index -1 < 0) break
            index--
        }
    }
    // When no entry counts, the WebView stays where it is.
    if (count > 0) {
        val finalPosition = -backCounter
        this.goBackOrForward(finalPosition)
    }
    return count > 0
}
