/*
 * Extension functions for an activity: one refreshes the user's rights, the other shows an
 * end-user licence dialog. The rights refresh runs off the main thread. It fetches the cloud
 * downloads, and fetches them again for a single publication when that publication has several
 * issues. It then prefetches every cover URL it finds. The licence dialog is shown only until
 * acceptance is recorded in the application context.
 */
package com.evdarix.standalone.app.giepresse

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AlertDialog

import com.evdarix.standalone.app.giepresse.app.EpresseInterceptor
import com.evdarix.standalone.app.giepresse.app.ImageDownloader
import com.evdarix.standalone.app.giepresse.app.acceptEULA
import com.evdarix.standalone.app.giepresse.app.hasAcceptedEULA
import com.evdarix.standalone.app.giepresse.bo.WebViewsConfiguration
import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications
import com.evdarix.standalone.app.giepresse.db.User
import com.evdarix.standalone.app.giepresse.db.UserDatabase
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper
import com.talvovel.droid4me.app.Smartable
import com.talvovel.droid4me.log.Logger
import com.talvovel.droid4me.log.LoggerFactory

import fr.epresse.android.R

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

private val log: Logger = LoggerFactory.getInstance("MainActivity+ext")

/**
 * Update user rights for display publications
 */
fun Context.updateUserRights(userDatabase: UserDatabase, publicationId: Int?) {
  // `also` returns the user, so the warning runs only when there is no stored user or the user's
  // identifiers are invalid.
  userDatabase.getUser()?.takeIf(User::hasValidIdentifiers)?.also { updateUserRights(it, publicationId) }
    ?: run {
      if (log.isWarnEnabled) {
        log.warn("Unable to get user identifiers in order to update rights")
      }
    }
}

/**
 * Update user rights for display publications
 */
@JvmOverloads
fun Context.updateUserRights(user: User?, publicationId: Int? = null) {
  // Nothing happens, and nothing is logged, when the context is not an activity or the activity is
  // finishing.
  if (user != null && user.hasValidIdentifiers()) {
    (this as? Activity)
      ?.takeUnless(Activity::isFinishing)
      ?.let { activity ->
        val activityWeakReference = WeakReference(activity)
        // GlobalScope is not bound to the activity's lifecycle, so only a weak reference to the
        // activity is captured; this lets the activity be collected while the work continues.
        GlobalScope.launch(Dispatchers.Default) {
          try {
            val publications = GlobalScope
              .async(Dispatchers.IO) {
                // get the cloud downloads, and the publication's own ones when it has several issues
                WebServicesWrapper.getElvaviaServicesInstance().let { services ->
                  val publications: Publications? = services.getCloudDownloads(null, false)
                  // A null publicationId makes this null, so the general download list is returned
                  // unchanged.
                  val subscriptions = publications
                    ?.takeIf { publicationId != null }
                    ?.publicationItems
                  val walletPublication = subscriptions
                    ?.firstOrNull { it.publicationId == publicationId }
                    ?.takeIf { it.nbIssues ?: 0 >= 2 }
                  // If the scoped request returns null, the general list is used instead.
                  walletPublication?.let {
                    WebServicesWrapper.getElvaviaServicesInstance().getCloudDownloads(publicationId, false)
                  } ?: publications
                }
              }
              .await()
            // Add-on covers are listed before each issue's own cover, and duplicate URLs are kept.
            val imageUrlsToDownload = mutableListOf<String>()
            // find images (cover or add ons) in order to download it
            publications?.publicationItems?.forEach { publicationItem ->
              publicationItem.issuesData?.forEach { userIssue ->
                // addOnIssues
                userIssue.addonsIssues?.forEach {
                  it.coverUrl()?.let(imageUrlsToDownload::add)
                }
                // user issue cover
                userIssue.coverUrl()?.let(imageUrlsToDownload::add)
              }
            }
            imageUrlsToDownload.forEach {
              // This is checked per image, so the downloads stop once this activity is finishing
              // and the interceptor reports no other open activity.
              if (activityWeakReference.get()?.isFinishing?.not() == true || EpresseInterceptor.isAnActivityStillOpened()) {
                // No view is given, so the image is only fetched, not displayed.
                ImageDownloader.downloadImage(
                  imageView = null,
                  url = it,
                  specs = EpresseApplication.DisableRequestLayoutImageSpecs(R.drawable.loading_placeholder, true)
                )
              }
            }
          } catch (e: Exception) {
            // A failure in either request or in any download ends the whole refresh and is only
            // logged.
            if (Smartable.log.isWarnEnabled) {
              Smartable.log.warn("Unable to refresh user rights", e)
            }
          }
        }
      }
  }
}

fun Activity.displayEULAPopup(): AlertDialog? {
  // A null return tells the caller that no dialog was shown.
  return if (applicationContext.hasAcceptedEULA()) {
    null
  } else {
    // Back and outside taps are disabled, so only the accept button closes the dialog and records
    // acceptance.
    AlertDialog.Builder(this)
      .setMessage(R.string.dialog_eula_message)
      .setPositiveButton(R.string.dialog_btm_accept_eula) { _, _ -> applicationContext.acceptEULA() }
      .setNeutralButton(R.string.dialog_btn_show_eula, null)
      .setCancelable(false)
      .show()
      ?.also { alertDialog ->
        alertDialog
          .getButton(AlertDialog.BUTTON_NEUTRAL)
          .setOnClickListener {
            // Set on the button after show(), this listener replaces the default one, so opening
            // the terms leaves the dialog on screen.
            val intent = Intent(this, InternalWebViewActivity::class.java)
            intent.putExtra("pageUrl", WebViewsConfiguration.create().cgvu)
            startActivity(intent)
          }
      }
  }
}
