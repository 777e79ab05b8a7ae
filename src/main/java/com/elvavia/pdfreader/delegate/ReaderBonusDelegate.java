/*
 * Callbacks to move to pages or to an article by short token, optionally focusing on zoom, and to
 * open bonus entries with a Kotlin two-argument result callback.
 */
package com.elvavia.pdfreader.delegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public interface ReaderBonusDelegate {
    void changePage(List<Integer> pages, boolean focusOnZoom);
    void changeArticle(String shortToken, boolean focusOnZoom);
    void openBonuses(ArrayList<Map<String, Object>> bonuses,
                     Function2<? super Long, ? super Map<String, ? extends Object>, Unit> callback);
}
