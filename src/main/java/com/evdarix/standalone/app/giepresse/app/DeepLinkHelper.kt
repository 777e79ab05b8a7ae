/*
 * Routes incoming links to app screens. canHandleDeepLink accepts a link when it matches either
 * web issue pattern, or when its scheme is epresse and its host is one DeepLinkType knows.
 * handleDeepLink dispatches on the link. UUID web issue links go to the main screen, and numeric
 * web issue links go to the title screen. Other http(s) links open the internal web view, other
 * schemes go to any external app, and epresse links are routed by host. The open helpers either
 * broadcast a local action when the caller is MainActivity, or start an activity through
 * startIntent, which stacks a cached MainActivity intent underneath when no visible activity is
 * counted.
 */
package com.evdarix.standalone.app.giepresse.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.evdarix.standalone.app.giepresse.CategoryActivity
import com.evdarix.standalone.app.giepresse.InternalWebViewActivity
import com.evdarix.standalone.app.giepresse.MainActivity
import com.evdarix.standalone.app.giepresse.SearchActivity
import com.evdarix.standalone.app.giepresse.TitleActivity
import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications
import com.evdarix.standalone.app.giepresse.fragment.EneideCategoryFragment
import com.evdarix.standalone.app.giepresse.fragment.EneideTitleFragment
import com.evdarix.standalone.app.giepresse.tools.EpresseSerializer
import com.talvovel.droid4me.log.LoggerFactory
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager
import java.util.regex.Pattern

class DeepLinkHelper {

    companion object {

        /**
         * Each constant maps the host of an epresse-scheme link to a destination.
         */
        enum class DeepLinkType(val deepLinkHost: String) {
            Kiosk("kiosk"),
            MyPurchases("my-purchases"),
            Preferences("preferences"),
            Offers("offers"),
            MyAccount("my-account"),
            Subscriptions("subscriptions"),
            CustomizeCategories("customcategories"),
            Contact("contact"),
            Profile("profilemain"),
            HomeArticly("articlesmain"),
            Title("title"),
            Version("version"),
            Issue("issue"),
            Category("category"),
            FavouriteTitle("customtitle"),
            Browser("browser");

            companion object {
                /**
                 * Scans the constants and compares hosts without regard to case, so "TITLE" gives
                 * Title; null, empty or unlisted hosts give null, which callers read as an unknown
                 * link.
                 */
                fun getDeepLinkFromHost(host: String?): DeepLinkType? {
                    if (TextUtils.isEmpty(host)) {
                        return null
                    }
                    DeepLinkType.values().forEach {
                        if (it.deepLinkHost.equals(host, ignoreCase = true)) {
                            return it
                        }
                    }
                    return null
                }
            }
        }

        /**
         * Warn and debug messages are built only after checking that the level is enabled.
         */
        private val log = LoggerFactory.getInstance(DeepLinkHelper::class.java.simpleName)

        /**
         * Web issue links whose path is /issue/ followed by one to three UUIDs.
         */
        private val PRESSE_REVIEW_PATTERN = Pattern.compile("(http(s?)://)(((www)|(preprod)|(preprod2017)).)?epresse.fr/issue(/(\\w{8})(-(\\w{4})){3}-(\\w{12})){1,3}((/?)((\\?).*))?")

        /**
         * Web issue links whose path is /issue/ followed by one to three numeric identifiers.
         */
        private val ENEIDE_PRESSE_REVIEW_PATTERN = Pattern.compile("(http(s?)://)(((www)|(preprod)|(preprod2017)).)?epresse.fr/issue/((\\d+)/?){1,3}((/?)((\\?).*))?")

        /**
         * {"scheme":"epresse","host":"tag","lastPathSegment":"17b4d4df-e11a-43a2-9194-76c0f8cf5687"}
         */
        private val MID_PATTERN = Pattern.compile("(\\w{8})(-(\\w{4})){3}-(\\w{12})")

        /**
         * Matches one to three digit groups, each optionally followed by a slash, such as
         * "12/34/56" or "12/"; exposed as a plain Java field.
         */
        @JvmField
        val ISSUE_ID_DEEPLINK_PATTERN = Pattern.compile("((\\d+)/?){1,3}")

        /**
         * Built on first use by getOrInitHomeIntent and then reused for every later call while the
         * companion lives.
         */
        private var homeIntent: Intent? = null

        @JvmStatic
        fun canHandleDeepLink(uriData: String?): Boolean {
            if (TextUtils.isEmpty(uriData)) {
                return false
            }
            val data = Uri.parse(uriData)
            return canHandleDeepLink(data)
        }

        @JvmStatic
        fun canHandleDeepLink(data: Uri?): Boolean {
            if (data != null) {
                val scheme = data.scheme ?: ""
                //test if scheme & host ok
                val uri = scheme + "://" + data.host + data.path
                return (PRESSE_REVIEW_PATTERN.matcher(uri).matches()
                        || ENEIDE_PRESSE_REVIEW_PATTERN.matcher(uri).matches()
                        || ("epresse".equals(scheme, ignoreCase = true) && DeepLinkType.Companion.getDeepLinkFromHost(data.host) != null))
            }
            return false
        }

        /**
         * Empty text does nothing; the caller's premium flag is used instead of reading it from
         * the link's query.
         */
        fun handleDeepLink(activity: Activity, linkExtra: String, isPremiumKiosk: Boolean) {
            if (TextUtils.isEmpty(linkExtra)) {
                return
            }
            val data = Uri.parse(linkExtra)
            handleDeepLink(activity, data, isPremiumKiosk)
        }

        @JvmOverloads
        @JvmStatic
        fun handleDeepLink(activity: Activity, uri: Uri, isPremiumKiosk: Boolean = isPremiumDeepLink(uri)) {
            val scheme = uri.scheme ?: ""
            val host = uri.host ?: ""
            val test = scheme + "://" + host + uri.path
            // The UUID web form is tested first and always goes to the main screen with the whole
            // uri.
            val isPresseDeepLink = PRESSE_REVIEW_PATTERN.matcher(test).matches()

            if (isPresseDeepLink) {
                openMainScreenDeepLink(activity, uri, isPremiumKiosk)
            } else {
                val isEneidePresseDeepLink = ENEIDE_PRESSE_REVIEW_PATTERN.matcher(test).matches()
                if (isEneidePresseDeepLink) {
                    var firstID: Int? = null
                    var titleID: Int? = null
                    var issueID: Int? = null
                    val queries = uri.pathSegments
                    if (DeepLinkType.Issue.deepLinkHost.equals(queries[0], ignoreCase = true) && queries.size > 1) {
                        val idQuery0 = queries[1]
                        if (TextUtils.isDigitsOnly(idQuery0)) {
                            firstID = idQuery0.toIntOrNull()
                            if (queries.size > 2) {
                                if (TextUtils.isDigitsOnly(queries[2])) {
                                    titleID = queries[2].toIntOrNull()
                                    if (queries.size > 3) {
                                        if (TextUtils.isDigitsOnly(queries[3])) {
                                            issueID = queries[3].toIntOrNull()
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // With a single id, as in /issue/12, that id becomes the title and issueID
                    // stays null.
                    if (titleID == null) {
                        titleID = firstID
                    }
                    openTitleScreen(activity, titleID, issueID, isPremiumKiosk)
                } else { // Is data scheme Deep link ?
                    // Every non-epresse scheme leaves this method inside this block.
                    if (!"epresse".equals(scheme, ignoreCase = true)) {

                        if ("http".equals(scheme, ignoreCase = true) || "https".equals(scheme, ignoreCase = true)) {
                            // Web url deep link, opened in the internal web view
                            val url = uri.toString()
                            openInternalWebView(activity, url)
                        } else {
                            // Check if a third party app can handle link anyway
                            try {
                                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                            } catch (exception: ActivityNotFoundException) {
                                if (log.isWarnEnabled) {
                                    log.warn("No application can handle the link '$uri'")
                                }
                            }
                        }
                        return
                    }
                    var titleID: Int? = null
                    var issueID: Int? = null
                    var categoryID: Int? = null
                    var custom = false
                    val lastSegment = uri.lastPathSegment ?: ""
                    // A last segment in UUID form marks a tag link, which only brings the app
                    // forward.
                    val isTagDeepLink = MID_PATTERN.matcher(lastSegment).matches()
                    if (isTagDeepLink) {
                        //handle deeplink tag
                        //simply open epresse app to the last shown activity
                        if (EpresseInterceptor.getUserVisibleActivityCount() == 0) {
                            activity.startActivity(getOrInitHomeIntent(activity))
                        }

                        return
                    } else {
                        if (DeepLinkType.Browser.deepLinkHost.equals(uri.host, ignoreCase = true)) {
                            // The path's leading slash is removed and the rest is used as the page
                            // URL; a null path gives an empty URL.
                            val url = if (uri.path?.startsWith("/") == true) uri.path?.replaceFirst("/", "") else uri.path
                            openInternalWebView(activity, url ?: "")
                            return
                        } else if (DeepLinkType.Title.deepLinkHost.equals(uri.host, ignoreCase = true)) {
                            //epresse://title/1
                            titleID = lastSegment.toIntOrNull() ?: -1
                        } else if (DeepLinkType.Version.deepLinkHost.equals(uri.host, ignoreCase = true)) {
                            //epresse://version/1
                            titleID = lastSegment.toIntOrNull() ?: -1
                        } else if (DeepLinkType.Issue.deepLinkHost.equals(uri.host, ignoreCase = true)) {
                            //epresse://issue/1
                            issueID = lastSegment.toIntOrNull() ?: -1
                        } else if (DeepLinkType.Category.deepLinkHost.equals(uri.host, ignoreCase = true)) {
                            //epresse://category/1
                            categoryID = lastSegment.toIntOrNull() ?: -1
                        } else if (DeepLinkType.FavouriteTitle.deepLinkHost.equals(uri.host, ignoreCase = true)) {
                            //epresse://customtitle
                            custom = true
                            // The category screen opens with no category id and is asked to
                            // retrieve the favourites; the premium flag is passed as false here.
                            openCategoryScreen(activity, -1, null, false, custom)
                            return
                        }
                    }

                    if (titleID != null || issueID != null) {
                        openTitleScreen(activity, titleID ?: -1, issueID ?: -1, isPremiumKiosk)
                    } else if (categoryID != null) {
                        // A category segment that is not a number reaches here as -1, which
                        // openCategoryScreen leaves out of its bundle.
                        openCategoryScreen(activity, categoryID, null, isPremiumKiosk, custom)
                    } else { // different uri from known ones (display home screen)
                        openMainScreenDeepLink(activity, uri, isPremiumKiosk)
                    }
                }
            }
        }

        /**
         * True if either isIllimited or isOdyssey reads as true; Uri.getBooleanQueryParameter
         * treats a missing value as the default false, and "false" or "0" as false.
         */
        fun isPremiumDeepLink(uri: Uri?): Boolean {
            return uri != null &&
                    (uri.getBooleanQueryParameter("isIllimited", false) ||
                            uri.getBooleanQueryParameter("isOdyssey", false))
        }

        /**
         * @return example: "epresse://issue/6029?isIllimited=true" for publicationId=6029 <br></br>
         * and "epresse://issue/6029" for non-premium
         */
        @JvmStatic
        fun getIssueDeepLink(publicationId: Int, isPremium: Boolean): Uri {
            // handleDeepLink reads isIllimited back through isPremiumDeepLink, so a premium link
            // built here stays premium when opened.
            val uri = "epresse://issue/${publicationId}"
            return if (isPremium) {
                Uri.parse("$uri?isIllimited=true")
            } else {
                Uri.parse(uri)
            }
        }

        private fun openMainScreenDeepLink(activity: Activity, uri: Uri, isPremiumKiosk: Boolean) {
            // Null for an absent or unknown host; the null is still put into the extras.
            val deepLink = DeepLinkType.Companion.getDeepLinkFromHost(uri.host)

            // When the caller is already MainActivity, the running instance is told through the
            // "deepLinkAction" local broadcast instead of starting a new one; the refreshRights
            // query is forwarded in both branches.
            if (activity is MainActivity) {
                LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("deepLinkAction")
                        .putExtra("deepLink", deepLink)
                        .putExtra("isPremiumKiosk", isPremiumKiosk)
                        .putExtra("shouldRefreshPremiumRights", uri.getBooleanQueryParameter("refreshRights", false)))
            } else {
                startIntent(
                        activity,
                        Intent(activity, MainActivity::class.java)
                                .putExtra("deepLink", deepLink)
                                .putExtra("shouldRefreshPremiumRights", uri.getBooleanQueryParameter("refreshRights", false))
                                .putExtra("isPremiumKiosk", isPremiumKiosk),
                        true // we skip the kiosk home intent here because we are launching a MainActivity
                )
            }
        }

        /**
         * No home skip here, so a cold start puts MainActivity below the web view.
         */
        private fun openInternalWebView(activity: Activity, url: String) {
            startIntent(
                    activity,
                    Intent(activity, InternalWebViewActivity::class.java)
                            .putExtra("pageUrl", url)
            )
        }

        fun openTitleScreen(context: Activity, titleIdentifier: Int?, issueId: Int?, isPremiumKiosk: Boolean) {

            // Gives up with a warning when both ids are null, or when both are -1.
            if ((titleIdentifier == null && issueId == null) || (titleIdentifier != null && titleIdentifier == -1 && issueId != null && issueId == -1)) {
                if (log.isWarnEnabled) {
                    log.warn("Unable to open Title screen because there is no parameters !")
                }
                return
            }

            // isPremiumKiosk is always stored, while each id is stored only when it is not null,
            // so the receiver can tell an absent id from one that is present; -1 is stored as it
            // is.
            val bundle = Bundle()
            bundle.putBoolean("isPremiumKiosk", isPremiumKiosk)
            if (titleIdentifier != null) {
                bundle.putInt("titleIdentifier", titleIdentifier)
            }

            if (issueId != null) {
                bundle.putInt("issueId", issueId)
            }

            // Inside MainActivity, "openFragmentAction" names EneideTitleFragment and carries the
            // bundle; from other screens, TitleActivity gets the same bundle as extras.
            if (context is MainActivity) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("openFragmentAction")
                        .putExtra("fragmentClassName", EneideTitleFragment::class.java.name)
                        .putExtra("bundleExtra", bundle))
            } else {
                startIntent(
                        context,
                        Intent(context, TitleActivity::class.java).putExtras(bundle)
                )
            }
        }

        /**
         * isPremiumKiosk is stored only together with a category id or a favourites list.
         */
        fun openCategoryScreen(context: Activity, categoryIdentifier: Int, favourites: List<Publications.PublicationItem>?, isPremiumKiosk: Boolean, shouldRetrieveFavourites: Boolean) {
            val bundle = Bundle()
            if (categoryIdentifier != -1) {
                bundle.putInt("categoryIdentifier", categoryIdentifier)
                bundle.putBoolean("isPremiumKiosk", isPremiumKiosk)
            }

            if (favourites != null) {
                // A non-null list is serialized to text under "Favourites" and takes precedence
                // over shouldRetrieveFavourites.
                bundle.putString("Favourites", EpresseSerializer().serializeList(favourites))
                bundle.putBoolean("isPremiumKiosk", isPremiumKiosk)
            } else if (shouldRetrieveFavourites) {
                bundle.putBoolean("shouldRetrieveFavourites", true)
            }

            // An empty bundle means no id, no list and no retrieve request, which only logs a
            // warning; the customtitle call (-1, null, false, true) still opens, because its
            // bundle holds shouldRetrieveFavourites.
            if (bundle.size() > 0) {
                if (context is MainActivity) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("openFragmentAction")
                            .putExtra("fragmentClassName", EneideCategoryFragment::class.java.name)
                            .putExtra("bundleExtra", bundle))
                } else {
                    startIntent(
                            context,
                            Intent(context, CategoryActivity::class.java).putExtras(bundle)
                    )
                }
            } else {
                if (log.isWarnEnabled) {
                    log.warn("Unable to open Category screen because there is no ID parameters !")
                }
            }
        }

        fun openSearchScreen(context: Activity) {
            // Goes through startIntent, so a cold start also stacks the home screen below the
            // search screen.
            startIntent(context, Intent(context, SearchActivity::class.java))
        }

        /**
         * skipHome is true only when called from openMainScreenDeepLink, whose target is
         * MainActivity itself.
         */
        private fun startIntent(activity: Activity, intent: Intent, skipHome: Boolean = false) {
            val count = EpresseInterceptor.getUserVisibleActivityCount()
            if (log.isDebugEnabled) {
                log.debug("Current activity count = $count")
            }

            // With a count of 0 or less, startActivities launches home and then the target, so
            // pressing back from the target lands in MainActivity.
            if (count <= 0 && !skipHome) {
                val kioskIntent = getOrInitHomeIntent(activity)
                if (log.isDebugEnabled) {
                    log.debug("kioskIntent = $kioskIntent")
                }

                activity.startActivities(
                        arrayOf(kioskIntent, intent)
                )
            } else {
                activity.startActivity(
                        intent
                )
            }
        }

        /**
         * The first call builds a MainActivity intent with FLAG_ACTIVITY_NEW_TASK and caches it;
         * later calls return that same object, whichever activity is passed.
         */
        private fun getOrInitHomeIntent(activity: Activity): Intent {
            val home = homeIntent ?: null
            return if (home == null) {
                val intent = Intent(activity, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                homeIntent = intent

                intent
            } else {
                home
            }
        }

    }

}
