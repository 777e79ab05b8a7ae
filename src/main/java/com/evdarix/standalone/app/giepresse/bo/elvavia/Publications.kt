/*
 * Models a paged response of publications and their issues. Jackson reads it, skips unknown fields
 * and leaves null fields out when writing. A Publications holds PublicationItem entries, and each
 * entry holds Issue entries whose rights and offers lists are mutable; the merge helpers grow
 * these lists in place by appending from another instance with the same id. Rights tie an issue to
 * offer ids, and getSubscriptionForPurchase crosses those ids with the user's subscriptions, keeps
 * only those canBeUnlockedWithSubscription accepts, and returns the first after
 * SubscriptionComparator sorting. Int and String constants, checked by IntDef and StringDef, name
 * the right levels and sort orders.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import androidx.annotation.IntDef
import androidx.annotation.StringDef
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.io.Serializable
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * Root response: items come from the "models" key, total is the count reported by the server, and
 * the error is handed to ElvaviaBaseResponse through the constructor.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class Publications(
    @JsonProperty("models")
    val publicationItems: MutableList<PublicationItem>?,

    @JsonProperty("total")
    val total: Int?,

    @JsonProperty("error")
    override val elvaviaError: ElvaviaError?
) : ElvaviaBaseResponse(elvaviaError) {

    /**
     * One publication with its issues; only publicationId and publicationTitle are non-null, while
     * mainPublicationId falls back to -1 and publicationEdition to an empty string when absent.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    data class PublicationItem(
        @JsonProperty("publication_id")
        val publicationId: Int,

        @JsonProperty("publication_title")
        val publicationTitle: String,

        @JsonProperty("puc")
        val puc: Int?,

        @JsonProperty("logistic_code")
        val logisticCode: String?,

        @JsonProperty("publication_langage")
        val publicationLangage: String?,

        @JsonProperty("categories")
        val categories: List<Category>?,

        @JsonProperty("doc_type")
        val docType: String?,

        @JsonProperty("edition_group")
        val editionGroup: EditionGroup?,

        @JsonProperty("groups")
        val groups: List<Group>?,

        @JsonProperty("issues_data")
        val issuesData: MutableList<Issue>?,

        @JsonProperty("logistic_pub_id")
        val logisticPubId: String?,

        @JsonProperty("main_publication_id")
        val mainPublicationId: Int = -1,

        @JsonProperty("nb_annual_issues")
        val nbAnnualIssues: Int?,

        @JsonProperty("periodicity")
        val periodicity: String?,

        @JsonProperty("publication_edition")
        val publicationEdition: String = "",

        @JsonProperty("publication_slug")
        val publicationSlug: String?,

        @JsonProperty("count")
        val nbIssues: Int? = null

    ) : Serializable {
        fun firstIssueOrNull(): Issue? {
            return issuesData?.firstOrNull()
        }

        /**
         * Scans issues in list order and returns the first non-empty SKU, e.g. SKUs "", "a", "b"
         * give "a"; a null list or all-empty SKUs give "".
         */
        fun firstSkuOrEmpty(): String {
            return issuesData?.firstOrNull { it.issueSku().isNotEmpty() }?.issueSku() ?: ""
        }

        /**
         * Copies rights from the other item's issues onto this item's issues with the same
         * issueId, mutating them in place and returning this same instance. Issues present only in
         * the other item are not added, and if the other item repeats an issueId, associateBy
         * keeps the last one.
         */
        fun mergeIssuesForRights(publicationItem: PublicationItem?): PublicationItem {
            if (issuesData != null && publicationItem?.issuesData != null) {
                val map = publicationItem.issuesData.associateBy { it.issueId }
                issuesData.forEach { issue ->
                    map[issue.issueId]?.let { issuePu ->
                        if (issuePu.rights != null) {
                            // Rights are appended, and this issue's rights list is created first
                            // when it is null. Duplicates are not removed.
                            if (issue.rights == null) issue.rights = ArrayList()
                            issue.rights?.addAll(issuePu.rights!!)
                        }
                    }
                }
            }

            return this
        }

        /**
         * Name of the first category, or null when categories is null or empty.
         */
        fun firstCategoryOrNull(): String? {
            return categories?.firstOrNull()?.name
        }
    }

    /**
     * One issue of a publication; rights and offers are var so the merge methods can create and
     * extend them after deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    data class Issue(
        @JsonProperty("issue_id")
        val issueId: Int,

        @JsonProperty("issue_title")
        val issueTitle: String,

        @JsonProperty("number")
        val number: Int = -1,

        @JsonProperty("display_date")
        val displayDate: String,

        @JsonProperty("puc")
        val puc: Int = -1,

        @JsonProperty("logistic_doc_id")
        val logisticDocId: Int = -1,

        @JsonProperty("has_pv_sampler")
        val hasPvSampler: Boolean = false,

        @JsonProperty("version")
        val version: String?,

        @JsonProperty("expected_size")
        val expectedSize: Long = 0,

        @JsonProperty("enrichment")
        val enrichment: List<String>?,

        @JsonProperty("addons_issues")
        val addonsIssues: List<Issue>?,

        @JsonProperty("created_at")
        val createdAt: String?,

        @JsonProperty("cover_url")
        val coverUrl: String?,

        @JsonProperty("cover_thumb_url")
        val coverThumbUrl: String?,

        @JsonProperty("credit_cost")
        val creditCost: Int = -1,

        @JsonProperty("is_free")
        val isFree: Boolean = false,

        @JsonProperty("main_issues")
        val mainIssues: List<MainIssue>?,

        @JsonProperty("online_date")
        val onlineDate: String?,

        @JsonProperty("price")
        val price: Price?,

        @JsonProperty("summary")
        val summary: String?,

        @JsonProperty("rights")
        var rights: MutableList<Right>?,

        @JsonProperty("offers")
        var offers: MutableList<OfferItem>?
    ) : Serializable {
        // Requires displayDate in yyyy-MM-dd form, e.g. "2020-03-05"; Joda throws
        // IllegalArgumentException for any other shape.
        @JsonIgnore
        fun issueDateTime(): DateTime {
            return DateTime.parse(displayDate, DateTimeFormat.forPattern("yyyy-MM-dd"))
        }

        // Parses createdAt with Joda's default ISO parser; a null createdAt yields null instead of
        // throwing.
        @JsonIgnore
        fun purchaseDate(): DateTime? {
            return createdAt?.let { DateTime.parse(it) }
        }

        @JsonIgnore
        fun docDownloadId(): String {
            return issueId.toString()
        }

        // Rewrites a small or big cover file name to the medium one, e.g. ".../cover-big.jpg"
        // becomes ".../cover-medium.jpg"; other URLs pass through unchanged.
        @JsonIgnore
        fun coverUrl(): String? {
            return coverUrl?.replace("cover-small.jpg", "cover-medium.jpg")?.replace("cover-big.jpg", "cover-medium.jpg")
        }

        // Built from the coverUrl field, not from coverThumbUrl, by rewriting a medium or big file
        // name to the small one.
        @JsonIgnore
        fun coverThumbUrl(): String? {
            return coverUrl?.replace("cover-medium.jpg", "cover-small.jpg")?.replace("cover-big.jpg", "cover-small.jpg")
        }

        // True when at least one right has level OWNED, SUBSCRIPTION_LINKED_DOWNLOAD or
        // ILLIMITED_DOWNLOAD; levels 0 and 1 only say how the issue can be bought and do not
        // count. Null rights gives false.
        @JsonIgnore
        fun hasRight(): Boolean {
            return ((rights?.count { it.level == Right.OWNED } ?: 0) +
                    (rights?.count { it.level == Right.SUBSCRIPTION_LINKED_DOWNLOAD } ?: 0) +
                    (rights?.count { it.level == Right.ILLIMITED_DOWNLOAD } ?: 0)) > 0
        }

        // True only when enrichment is non-null and non-empty.
        fun hasSummary(): Boolean {
            return (enrichment?.size ?: 0) > 0
        }

        // The Google product id from price, or "" when price or that id is null.
        fun issueSku(): String {
            return price?.googleProductId ?: ""
        }

        // Appends this issue's rights to each addon's rights and returns the same addon list, now
        // modified. Every call appends again, so two calls leave each addon with two copies; with
        // null rights the addons are returned untouched.
        fun getAddonsWithRights(): List<Issue> {
            return if (addonsIssues != null) {
                rights?.let { issueRights ->
                    addonsIssues.forEach { addonIssue ->
                        if (addonIssue.rights == null) addonIssue.rights = ArrayList()
                        addonIssue.rights?.addAll(issueRights)
                    }
                }
                addonsIssues
            } else {
                emptyList()
            }
        }

        fun mergeSameIssueRights(issue: Issue?) {
            mergeSameIssue(issue = issue, copyRights = true, copyOffers = false)
        }

        fun mergeSameIssueOffers(issue: Issue?) {
            mergeSameIssue(issue = issue, copyRights = false, copyOffers = true)
        }

        // Runs only when the other issue has the same issueId; its offers and rights are appended
        // without removing duplicates, and the other issue is left as it was.
        fun mergeSameIssue(issue: Issue?, copyRights: Boolean = true, copyOffers: Boolean = true) {
            if (
                issue != null &&
                this.issueId == issue.issueId
            ) {
                if (copyOffers && issue.offers != null) {
                    if (this.offers == null) {
                        this.offers = ArrayList()
                    }
                    this.offers?.addAll(issue.offers!!)
                }
                if (copyRights && issue.rights != null) {
                    if (this.rights == null) {
                        this.rights = ArrayList()
                    }
                    this.rights?.addAll(issue.rights!!)
                }
            }
        }

        // First offer of type IN_APP, or null when offers is null or has none.
        val inAppOfferForIssue: OfferItem?
            get() = offers?.firstOrNull { it.offerType == OfferType.IN_APP }

        fun isCompatibleWithSubscriptions(userSubscriptions: List<Subscription>?): Boolean {
            return getSubscriptionForPurchase(userSubscriptions) != null
        }

        fun getSubscriptionForPurchase(userSubscriptions: List<Subscription>?): Subscription? {
            /*
             * a subscription is an entity used for the purchase.
             * a right, by opposition, comes with the issue info.
             *
             * the offerIds of the rights are crossed with the offers of the user subscriptions,
             * then the matching subscriptions are sorted with SubscriptionComparator.
             */

            if (userSubscriptions == null || userSubscriptions.isEmpty()) {
                return null
            }

            // Credit and consumable subscriptions with nothing left (remaining 0) are dropped;
            // every other offer type is kept whatever its remaining value.
            val subscriptionsByOfferId = userSubscriptions.filter {
                if (it.offer?.offerType == OfferType.CONSUMABLE || it.offer?.offerType == OfferType.CREDIT) {
                    it.remaining > 0
                } else {
                    true
                }
            }.mapNotNull { subscription -> subscription.offer?.let { it.offerId to subscription } }
                .toMap()

            // Offer ids of rights that some kept subscription can serve; stays null when rights is
            // null, so the filter below rejects everything and the result is null.
            val rightOfferIds = rights?.filter { subscriptionsByOfferId.containsKey(it.offerId) }?.map { it.offerId }

            // toMap above kept only the last subscription for each offerId, so each offer id is
            // represented once here before sorting.
            return subscriptionsByOfferId.values
                .filter { subscription ->
                    rightOfferIds?.contains(subscription.offer?.offerId) == true &&
                            canBeUnlockedWithSubscription(subscription)
                }.sortedWith(SubscriptionComparator())
                .firstOrNull()
        }

        // CREDIT and BUNDLE need a positive creditCost and enough balance, e.g. cost 3 with
        // remaining 5 is true, remaining 2 is false, and the default cost -1 is always false.
        // CONSUMABLE needs only one unit left, and PERSISTENT_SUBSCRIPTION always unlocks. A null
        // subscription, a null offer or any other type returns false.
        fun canBeUnlockedWithSubscription(subscription: Subscription?): Boolean {
            if (subscription == null) {
                return false
            }
            when (subscription.offer?.offerType ?: return false) {
                OfferType.CREDIT,
                OfferType.BUNDLE -> {
                    return this.creditCost > 0 && subscription.remaining >= this.creditCost
                }
                OfferType.CONSUMABLE -> {
                    return subscription.remaining > 0
                }
                OfferType.PERSISTENT_SUBSCRIPTION -> {
                    return true
                }
                else -> return false
            }
        }
    }

    /**
     * Access or purchase option on an issue; offerId is the key matched against subscription
     * offers in getSubscriptionForPurchase, and a null offerId cannot match any.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    data class Right(
        @JsonProperty("level") @RightLevelType val level: Int,
        @JsonProperty("subscription_id") val subscriptionId: Int,
        @JsonProperty("offer_id") val offerId: Int?,
        @JsonProperty("credit_cost") val creditCost: Int = -1,
        @JsonProperty("price_cost") val priceCost: Float?,
        @JsonProperty("consumable_cost") val consumableCost: Int = -1
    ) : Serializable {
        /**
         * Levels 0 and 1 describe how the issue can be bought; levels 2 to 4 are the ones hasRight
         * treats as already granting access.
         */
        companion object {
            const val CAN_BE_PURCHASED_WITH_IN_APP = 0
            const val CAN_BE_PURCHASED_WITH_CREDIT_OR_CONSUMMABLE = 1
            const val SUBSCRIPTION_LINKED_DOWNLOAD = 2
            const val ILLIMITED_DOWNLOAD = 3
            const val OWNED = 4
        }
    }

    /**
     * Source-only annotation, so the level values are checked at lint time, not at runtime or by
     * Jackson.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(Right.CAN_BE_PURCHASED_WITH_IN_APP, Right.CAN_BE_PURCHASED_WITH_CREDIT_OR_CONSUMMABLE, Right.SUBSCRIPTION_LINKED_DOWNLOAD, Right.ILLIMITED_DOWNLOAD, Right.OWNED)
    annotation class RightLevelType

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    data class MainIssue(
        @JsonProperty("id")
        val id: String?,

        @JsonProperty("type")
        val type: String?
    ) : Serializable

    /**
     * One product id per store plus currency and value as strings; issueSku reads only
     * googleProductId.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    data class Price(
        @JsonProperty("apple_product_id")
        val appleProductId: String?,

        @JsonProperty("currency")
        val currency: String?,

        @JsonProperty("google_product_id")
        val googleProductId: String?,

        @JsonProperty("other_product_id")
        val otherProductId: String?,

        @JsonProperty("value")
        val value: String?
    ) : Serializable

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    data class AddonsIssue(
        @JsonProperty("id")
        val id: String?,

        @JsonProperty("type")
        val type: String?
    ) : Serializable

    /**
     * Group of a publication; every field may be null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    data class Group(
        @JsonProperty("id")
        val id: Int?,

        @JsonProperty("name")
        val name: String?,

        @JsonProperty("order")
        val order: Int?
    ) : Serializable

    /**
     * Edition group of a publication; unlike Group, id, main and name are required non-null
     * values.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    data class EditionGroup(
        @JsonProperty("id")
        val id: Int,

        @JsonProperty("main")
        val main: Boolean,

        @JsonProperty("name")
        val name: String,

        @JsonProperty("type")
        val type: String?
    ) : Serializable

    /**
     * Category of a publication; firstCategoryOrNull reads the name of the first entry.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    data class Category(
        @JsonProperty("id")
        val id: Int,

        @JsonProperty("name")
        val name: String,

        @JsonProperty("order")
        val order: Int?
    ) : Serializable

    /**
     * Sort order keys for publication lists, each a field (title or date) and a direction.
     */
    companion object {
        const val TITLE_ASC_ORDER = "title_asc"
        const val DATE_ASC_ORDER = "date_asc"
        const val TITLE_DESC_ORDER = "title_desc"
        const val DATE_DESC_ORDER = "date_desc"
    }

    /**
     * Source-only check that limits annotated String values to the four sort order constants
     * above.
     */
    @kotlin.annotation.Retention(AnnotationRetention.SOURCE)
    @StringDef(TITLE_ASC_ORDER, DATE_ASC_ORDER, TITLE_DESC_ORDER, DATE_DESC_ORDER)
    annotation class OrderType
}
