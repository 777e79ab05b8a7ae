/*
 * Builds the list for the category favourites customisation screen and shows it in a one-page
 * pager. onRetrieveBusinessObjectsCustom loads every category and the user's favourite categories.
 * It keeps, in their original order, the favourites whose category still exists and numbers their
 * positions, then appends the categories not yet favourited, then the duplicate favourites.
 * onFulfillDisplayObjects copies that list into a new pager adapter, whose single page is a
 * FavouritesCustomisationFragment that receives the list in its arguments.
 */
package com.evdarix.standalone.app.giepresse.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evdarix.standalone.app.giepresse.bo.epresse.FavouriteRequest;
import com.evdarix.standalone.app.giepresse.bo.elvavia.Categories;
import com.evdarix.standalone.app.giepresse.bo.elvavia.CategoryItem;
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.ws.WebServiceClient;

import fr.epresse.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays the category favourites customisation screen.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.customisation_fragment)
@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
@AppPublics.SendLoadingIntentAnnotation
public class CustomisationFragment
    extends SimpleEpresseFragment
{

  /**
   * Ordinals serve as tab indices and as the favouritesType argument: VERSIONS is 0, CATEGORY is
   * 1.
   */
  public enum CUSTOMISATION_TAB
  {
    VERSIONS,
    CATEGORY
  }

  /**
   * Filled by the adapter's getItem with each created page, keyed by position.
   */
  public final SparseArrayCompat<Fragment> scrollTabHolders = new SparseArrayCompat<Fragment>();

  /**
   * Rebuilt by every retrieval: cleared, then refilled with kept favourites, non-favourite
   * categories and duplicates in that order.
   */
  public List<FavouriteRequest.Favourite> categoryFavourites = new ArrayList<FavouriteRequest.Favourite>();

  public ViewPager viewPager;

  public TabLayout tabs;

  /**
   * Defaults to VERSIONS (0); a "tabToOpen" int in the arguments overrides it.
   */
  public int tabToOpen = CUSTOMISATION_TAB.VERSIONS.ordinal();

  @Override
  public boolean surviveOnConfigurationChanged() {
    return true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = super.onCreateView(inflater, container, savedInstanceState);
    viewPager = view.findViewById(R.id.pager);
    tabs = view.findViewById(R.id.tabs);
    if (getArguments() != null) {
      tabToOpen = getArguments().getInt("tabToOpen", CUSTOMISATION_TAB.VERSIONS.ordinal());
    }
    return view;
  }

  @Override
  public void onFulfillDisplayObjects() {
    super.onFulfillDisplayObjects();
    // A new adapter is built on every call, and the list is copied into it before setAdapter so
    // getItem has data when pages are created.
    final FavouritesCustomisationPagerAdapter pagerAdapter = new FavouritesCustomisationPagerAdapter(getChildFragmentManager());
    pagerAdapter.updateCategoryFavourites(categoryFavourites);
    viewPager.setAdapter(pagerAdapter);
    // Linked after the adapter is set, so the tab titles come from getPageTitle.
    tabs.setupWithViewPager(viewPager);
    viewPager.setCurrentItem(tabToOpen);
  }

  @Override
  public void onRetrieveBusinessObjectsCustom()
      throws LifeCycle.BusinessObjectUnavailableException {
    final Categories categories;
    try {
      // Any failure, of whatever type, is wrapped in BusinessObjectUnavailableException.
      categories = WebServicesWrapper.getElvaviaServicesInstance().getCategories(true, true, true);
    }
    catch (Exception exception) {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
    // Lookup by category id; if an id occurs twice in the category list, the later item wins.
    final Map<Integer, CategoryItem> categoryItemsById = new HashMap<Integer, CategoryItem>();
    // A null response or a null list makes the screen unavailable; an empty list does not.
    if (categories == null || categories.getCategoryList() == null) {
      throw new LifeCycle.BusinessObjectUnavailableException(new Exception("Unable to display this screen without categories"));
    }
    else {
      for (CategoryItem categoryItem : categories.getCategoryList()) {
        categoryItemsById.put(categoryItem.getCategoryId(), categoryItem);
      }
    }
    try {
      // Cleared before the favourites call, so if that call throws the list stays empty.
      categoryFavourites.clear();
      // We retrieve the favourites
      final FavouriteRequest.FavouriteResponseValue myCategories = WebServicesWrapper.getEpresseServicesInstance().getFavouriteCategories(false);
      final Map<Integer, FavouriteRequest.Favourite> editedFavourites = new HashMap<Integer, FavouriteRequest.Favourite>();
      final List<FavouriteRequest.Favourite> toRemove = new ArrayList<FavouriteRequest.Favourite>();
      final List<FavouriteRequest.Favourite> doubled = new ArrayList<FavouriteRequest.Favourite>();
      // Counts only kept favourites, so removed and duplicate entries leave no gaps: favourites
      // for categories 5, 9 (no longer existing), 5, 7 give 5 position 0, put 9 in toRemove, put
      // the second 5 in doubled, and give 7 position 1.
      int position = 0;
      // We parse them in order to only display the existing categories
      // If a category is a doublon we put it aside
      for (FavouriteRequest.Favourite favourite : myCategories.favourites) {
        final int id = favourite.links.eneideCategory;
        final CategoryItem item = categoryItemsById.get(id);
        if (item == null) {
          toRemove.add(favourite);
        }
        else if (editedFavourites.containsKey(id) == false) {
          favourite.position = position;
          favourite.name = item.getName();
          editedFavourites.put(id, favourite);
          position++;
        }
        else {
          doubled.add(favourite);
        }
      }
      // We remove the elements that are not existing anymore
      myCategories.favourites.removeAll(toRemove);
      cleanCategories(toRemove);
      // We remove the elements that are duplicated
      myCategories.favourites.removeAll(doubled);
      // The kept favourites come first in the displayed list.
      if (myCategories.favourites.size() > 0) {
        categoryFavourites.addAll(myCategories.favourites);
      }
      // We retrieve the categories that are not yet part of our favourites
      for (CategoryItem category : categories.getCategoryList()) {
        if (editedFavourites.containsKey(category.getCategoryId()) == false) {
          // Added favourites follow the category list order and get no position from this loop.
          final FavouriteRequest.Favourite favourite = new FavouriteRequest.Favourite();
          favourite.name = category.getName();
          favourite.links = new FavouriteRequest.Favourite.Link();
          favourite.favouriteType = FavouriteRequest.Favourite.FavouriteType.category;
          favourite.links.eneideCategory = category.getCategoryId();
          categoryFavourites.add(favourite);
        }
      }
      // Duplicates go last, with a position this method never set; with the example above the list
      // ends with the second favourite for category 5.
      categoryFavourites.addAll(doubled);
    }
    catch (WebServiceClient.CallException e) {
      throw new LifeCycle.BusinessObjectUnavailableException(e);
    }
    catch (Values.CacheException e) {
      throw new LifeCycle.BusinessObjectUnavailableException(e);
    }
  }

  public final void cleanCategories(final List<FavouriteRequest.Favourite> toRemove) {
    // Does nothing: obsolete favourites are kept
  }

  @Override
  public void onRetrieveBusinessObjectsDone() {
  }

  /**
   * The category favourites tab-based UI.
   */
  public final class FavouritesCustomisationPagerAdapter
      extends FragmentStatePagerAdapter
  {

    /**
     * Holder for the page data, filled by updateCategoryFavourites and serialized into each page's
     * arguments.
     */
    public final FavouriteRequest.FavouriteResponseValue categoryFavourites = new FavouriteRequest.FavouriteResponseValue();

    public final FavouriteRequest.FavouriteResponseValue versionFavourites = new FavouriteRequest.FavouriteResponseValue();

    public FavouritesCustomisationPagerAdapter(FragmentManager fm) {
      super(fm, 0);
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // Every page gets the same category title.
      return getResources().getString(R.string.favourite_category);
    }

    @Override
    public Fragment getItem(int position) {
      final Bundle args = new Bundle();
      // Every page receives the category list and the CATEGORY type, whatever its position.
      args.putSerializable("favouriteCategories", categoryFavourites);
      args.putInt("favouritesType", CUSTOMISATION_TAB.CATEGORY.ordinal());

      final FavouritesCustomisationFragment fragment = new FavouritesCustomisationFragment();
      fragment.setArguments(args);
      fragment.setPosition(position);
      // Records the page by position, replacing any page created earlier for that position.
      scrollTabHolders.put(position, fragment);
      return fragment;
    }

    @Override
    public int getCount() {
      // A single page, so index 0 is the only valid page.
      return 1;
    }

    public final void updateCategoryFavourites(List<FavouriteRequest.Favourite> favourites) {
      // A null list leaves the holder's current contents unchanged.
      if (favourites == null) {
        return;
      }
      // The holder's own list is reused or created; elements are copied in, so later changes to
      // the caller's list do not affect it.
      if (categoryFavourites.favourites == null) {
        categoryFavourites.favourites = new ArrayList<FavouriteRequest.Favourite>();
      }
      else {
        categoryFavourites.favourites.clear();
      }
      categoryFavourites.favourites.addAll(favourites);
    }

  }

}
