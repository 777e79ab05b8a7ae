/*
 * Lists the kinds of wrapper the recycler adapters can hold, in groups split by blank lines; the
 * constants mix upper-case and class-style spellings and must be used exactly as written.
 */
package com.evdarix.standalone.app.giepresse.recycler;

public enum WrapperType
{

    /**
     * ordinal() follows declaration order, so inserting or moving a constant shifts the ordinals
     * of every constant after it; append new ones at the end if any code stores or compares
     * ordinals.
     */
    CATEGORY,
    CATEGORIES,
    CATALOG_ITEM,
    FAVOURITE_LIST,
    NO_FAVOURITE_LIST,
    ISSUE_ITEMS,
    SEPARATOR,

    BIG_SEPARATOR,
    /**
     * valueOf and name() use this exact mixed-case spelling, so a string lookup must match it
     * character for character.
     */
    CarouselImageWrapper,
    OTHER_CATEGORY_LEFT,
    OTHER_CATEGORY_GRID,
    OTHER_CATEGORY_RIGHT,
    CATEGORY_PHYLACTERY,

    SEARCH_CATALOG_ITEM,
    SEARCH_BIG_SEPARATOR,
    SEARCH_QUERY_RESULT_TITLE,
    SEARCH_QUERY_CATEGORIES_TITLE,
    SEARCH_CATEGORY_PHYLACTERY,
    SEARCH_CATEGORY_SECTION,

    FavouriteWrapper,
    TitleWrapper,
    FavouriteCategoryWrapper,

    FavouriteVersionWrapper,
    CarouselTitleWrapper,
    CarouselPagerWrapper,
    KioskTitleWrapper,
    PremiumKioskTitleWrapper,
    PremiumDemoKioskTitleWrapper,
    RecommendedIssueWrapper,
    PreviousIssueListWrapper,
    TitleAddinsListWrapper,
    TitleOfferWrapper,
    TitleHeaderWrapper,
    FreeIssueBannerWrapper,
    TitlePremiumOfferWrapper,
    CarouselPromotionWrapper,
    CarouselCategoryWrapper,
    CarouselMagazineWrapper,
    RecommendedListWrapper,
    IssueWrapper,
    IssueFavoriteSuggestionWrapper,
    CategoryFavoriteSuggestionWrapper,
    IssueListWrapper,
    SummaryArticleWrapper,
    IssueSummaryWrapper,
    PreviousIssueWrapper,
    AddInsWrapper,
    EneideSummarySectionWrapper,
    EneideSummaryArticleWrapper,
    EneideSummaryItemsSeparatorWrapper,
    NewsFirstPageWrapper,
    NewsFirstPageCategoryWrapper,
    TopArticleListWrapper,
    TopArticleWrapper,
    TopArticleButtonWrapper
}
