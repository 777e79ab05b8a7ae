/*
 * Empty final class with no members, so it offers nothing to call.
 */
package com.elvavia.pdfreader.articlefragment;

public final class ArticleXmlFragmentKt {
}
