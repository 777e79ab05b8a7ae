/*
 * Contract for reporting an article event together with the entity it concerns.
 */
package com.elvavia.pdfreader.delegate;

import com.elvavia.pdfreader.articlefragment.Entity;

public interface ArticleAnalyticsDelegate {
    void logArticleEvent(ArticleEvent articleEvent, Entity entity);
}
