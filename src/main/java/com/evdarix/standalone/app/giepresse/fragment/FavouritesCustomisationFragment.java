/*
 * Shows one tab of the favourites customisation screen: either the reorderable list of favourite
 * versions or the reorderable list of favourite categories, chosen by the "favouritesType"
 * argument. Favourites arrive as serialized arguments. During business-object retrieval they are
 * filtered or de-duplicated into wrapper lists, which are handed to the reorder adapter when
 * display objects are filled. Moves and deletions broadcast local intents, and this fragment's own
 * listener answers them by setting hasListChanged and showing the save button. The save button
 * broadcasts again, so the listener calls updateFavourites or updateCategories, both of which run
 * as guarded commands. In the category tab a finished swap animation also calls updateCategories
 * directly, and a laid-out pattern view is sliced into one rounded bitmap per favourite that is
 * painted behind the rows.
 */
package com.evdarix.standalone.app.giepresse.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.slugify.Slugify;
import com.evdarix.standalone.app.giepresse.EpresseApplication;
import com.evdarix.standalone.app.giepresse.app.EpresseAnalyticsSender;
import com.evdarix.standalone.app.giepresse.app.TokenKind;
import com.evdarix.standalone.app.giepresse.bo.epresse.FavouriteRequest;
import com.evdarix.standalone.app.giepresse.recycler.EneideKioskWrappers;
import com.evdarix.standalone.app.giepresse.recycler.FavouriteCategoryAttributes;
import com.evdarix.standalone.app.giepresse.recycler.FavouriteCategoryWrapper;
import com.evdarix.standalone.app.giepresse.recycler.FavouriteVersionAttributes;
import com.evdarix.standalone.app.giepresse.recycler.FavouriteVersionWrapper;
import com.evdarix.standalone.app.giepresse.recycler.ReorderRecyclerView;
import com.evdarix.standalone.app.giepresse.recycler.ReorderSmartAdapter;
import com.evdarix.standalone.app.giepresse.widget.CenterImageSpan;
import com.evdarix.standalone.app.giepresse.widget.SmartLayoutObserver;
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;
import com.talvovel.droid4me.support.v7.widget.SmartAppCompatImageView;

import fr.epresse.android.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

/**
 * Fragment file to customise favourite version and category orders
 * This class covers the two tabs in the fragment
 */

@AppPublics.SendLoadingIntentAnnotation
@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.favourites_customisation_fragment)
public class FavouritesCustomisationFragment extends ScrollTabHolderFragment implements AppPublics.BroadcastListenerProvider, EpresseAnalyticsSender.AsyncAnalyticsRetriever
{

    /**
     * Wrappers built from the version favourites that have a publication item; filled during
     * retrieval and given to the adapter in the versions tab.
     */
    public final List<FavouriteVersionWrapper> favouriteVersionItems = new ArrayList<>();

    /**
     * One wrapper per distinct category, taken from the first favourite seen for each
     * links.eneideCategory value; used only outside the versions tab.
     */
    public final List<FavouriteCategoryWrapper> favouriteCategoryItems = new ArrayList<>();

    /**
     * Set from the enable and disable delete-mode broadcasts just before each call to
     * enableDeleteMode.
     */
    public boolean isInDeleteMode = false;

    /**
     * Horizontal inset of each pattern slice: 5dp converted to pixels on every createBitmaps call.
     */
    public int leftRightMargin;

    /**
     * Vertical inset of each pattern slice, the same 5dp value cut from the top and bottom of
     * every band.
     */
    public int topBottomMargin;

    /**
     * True once a move or deletion has been broadcast and not yet saved; it drives the save
     * button's visibility, survives recreation through onSaveInstanceState and is reset after a
     * successful update.
     */
    public boolean hasListChanged = false;

    /**
     * Cleared when the versions argument is null, holds a null list or holds an empty list;
     * onFulfillDisplayObjects then hides the list and shows the empty message.
     */
    public boolean hasFavourite = true;

    public ReorderRecyclerView recyclerView;

    public ViewGroup content;

    public SmartAppCompatImageView pattern;

    public TextView favouritesInstructions;

    /**
     * Tab served by this instance, built from an enum ordinal stored in the arguments; every
     * tab-specific branch tests it against VERSIONS or CATEGORY.
     */
    public CustomisationFragment.CUSTOMISATION_TAB favouritesType;

    public TextView noFavouritesText;

    /**
     * Version favourites from the arguments; their list is pruned in place of entries without a
     * publication item.
     */
    public FavouriteRequest.FavouriteResponseValue favouriteResponseValue;

    /**
     * Category favourites from the arguments; their count sets the pattern height and the slice
     * count, and updateCategories takes entries that are absent from the adapter out of this list.
     */
    public FavouriteRequest.FavouriteResponseValue categoryFavourites;

    public ReorderSmartAdapter favouriteSmartRecyclerAdapter;

    /**
     * One rounded slice of the pattern per category favourite, indexed from the top; it stays
     * empty until createBitmaps runs and is emptied only before the rebuild on configuration
     * change.
     */
    public List<EneideKioskWrappers.IndexedBitmap> patternBitmapList = new ArrayList<>();

    /**
     * Save button of the tab, hidden until the list changes.
     */
    public View validationItem;

    /**
     * Pending layout observers on the pattern view; each one leaves this list when its callback
     * runs, and any still here are detached in onDestroyView.
     */
    public final List<SmartLayoutObserver> layoutObservers = new ArrayList<>();

    /**
     * Local broadcasts carry every edit between the rows, the save button and this fragment. The
     * versions tab reacts only to delete-mode, deleteVersion, updateFavourites and
     * favouritesListHasChanged. Other tabs react only to the two category actions, and only when
     * the tab is CATEGORY. Actions meant for the other tab fall through without effect.
     */
    @Override
    public AppPublics.BroadcastListener getBroadcastListener()
    {
        return new AppPublics.BroadcastListener()
        {

            @Override
            public IntentFilter getIntentFilter()
            {
                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("disableDeleteMode");
                intentFilter.addAction("enableDeleteMode");
                intentFilter.addAction("deleteVersion");
                intentFilter.addAction("updateFavourites");
                intentFilter.addAction("updateCategoryFavourites");
                intentFilter.addAction("categoryListHasChanged");
                intentFilter.addAction("favouritesListHasChanged");

                return intentFilter;
            }

            @Override
            public void onReceive(Intent intent)
            {
                if (favouritesType == CustomisationFragment.CUSTOMISATION_TAB.VERSIONS)
                {
                    if ("enableDeleteMode".equals(intent.getAction()))
                    {
                        isInDeleteMode = true;
                        enableDeleteMode(isInDeleteMode);
                    }
                    else if ("disableDeleteMode".equals(intent.getAction()))
                    {
                        isInDeleteMode = false;
                        enableDeleteMode(isInDeleteMode);
                    }
                    else if ("deleteVersion".equals(intent.getAction()))
                    {
                        // The position comes from an extra, and a missing extra yields -1, which
                        // skips the removal; the change broadcast below is still sent either way.
                        final int deleteVersionPosition = intent.getIntExtra("versionPosition", -1);
                        if (deleteVersionPosition != -1)
                        {
                            if (favouriteSmartRecyclerAdapter.getItemCount() > 0)
                            {
                                favouriteSmartRecyclerAdapter.removeItem(deleteVersionPosition);
                            }
                        }
                        // This broadcast comes back into this same listener as
                        // favouritesListHasChanged, which reveals the save button.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("favouritesListHasChanged"));
                    }
                    else if ("updateFavourites".equals(intent.getAction()))
                    {
                        updateFavourites();
                    }
                    else if ("favouritesListHasChanged".equals(intent.getAction()))
                    {
                        // Only the first change is acted on; later ones find the flag already set.
                        if (!hasListChanged)
                        {
                            hasListChanged = true;
                            validationItem.setVisibility(View.VISIBLE);
                        }
                    }
                }
                else
                {
                    if ("updateCategoryFavourites".equals(intent.getAction()))
                    {
                        if (favouritesType == CustomisationFragment.CUSTOMISATION_TAB.CATEGORY)
                        {
                            updateCategories();
                        }
                    }
                    else if ("categoryListHasChanged".equals(intent.getAction()))
                    {
                        if (!hasListChanged && favouritesType == CustomisationFragment.CUSTOMISATION_TAB.CATEGORY)
                        {
                            hasListChanged = true;
                            validationItem.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };
    }

    /**
     * Binds the views, sets up the reorder list with a vertical layout and a stable-id adapter,
     * and reads the tab and both favourite lists from the arguments. It then wires the change
     * observers and the save button for that tab. Arguments must be present, because
     * getArguments() is dereferenced without a check.
     */
    @SuppressLint("ResourceAsColor")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        pattern = (SmartAppCompatImageView) view.findViewById(R.id.pattern);
        // With the drawing cache enabled, createBitmaps can reuse the pattern's cached bitmap
        // instead of rendering the view again.
        pattern.setDrawingCacheEnabled(true);
        pattern.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_customize);

        noFavouritesText = (TextView) view.findViewById(R.id.no_favourites);

        favouritesInstructions = (TextView) view.findViewById(R.id.favourites_instructions);
        recyclerView = (ReorderRecyclerView) view.findViewById(R.id.favouriteList);
        content = (ViewGroup) view.findViewById(R.id.content);

        recyclerView.setHasFixedSize(true);
        recyclerView.setBorderColor(R.color.dusty_orange);
        recyclerView.setBorderRadius(R.dimen.cardview_corner_radius);
        recyclerView.setBorderStrokeWidth(R.dimen.favourite_customization_selected_item_stroke_width);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        favouriteSmartRecyclerAdapter = new ReorderSmartAdapter(getActivity());
        favouriteSmartRecyclerAdapter.setHasStableIds(true);
        recyclerView.setAdapter(favouriteSmartRecyclerAdapter);

        // The int argument is an ordinal of CUSTOMISATION_TAB; when it is absent, ordinal 1 is
        // used.
        favouritesType = CustomisationFragment.CUSTOMISATION_TAB.values()[getArguments().getInt("favouritesType", 1)];
        favouriteResponseValue = (FavouriteRequest.FavouriteResponseValue) getArguments().getSerializable("favouriteVersions");
        categoryFavourites = (FavouriteRequest.FavouriteResponseValue) getArguments().getSerializable("favouriteCategories");

        // Restores the unsaved-change flag so that the save button visibility set below matches
        // the state before recreation.
        if (savedInstanceState != null)
        {
            hasListChanged = savedInstanceState.getBoolean("hasListChanged", false);
        }

        if (favouritesType == CustomisationFragment.CUSTOMISATION_TAB.VERSIONS)
        {
            favouritesInstructions.setText(R.string.favourite_version_instructions);
            // In the versions tab a drag move only marks the list as changed; saving waits for the
            // save button.
            favouriteSmartRecyclerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
            {
                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount)
                {
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("favouritesListHasChanged"));
                }
            });
        }
        else
        {
            // Listener to reload pattern when an element of the list is moved
            recyclerView.setDataChangedListener(new ReorderRecyclerView.ReorderRecyclerViewDataChangedListener()
            {
                @Override
                public void onItemSwapped(int firstItemPosition, int secondItemPosition)
                {

                }

                // After a swap animation, the first four rows get their background and pattern
                // slice again, and the new order is sent to the server right away. Fewer rows are
                // refreshed when fewer are laid out or fewer slices exist.
                @Override
                public void onItemSwappedAnimationFinish()
                {
                    for (int i = 0; i < 4 && i < recyclerView.getChildCount() && i < patternBitmapList.size(); i++)
                    {
                        ((FavouriteCategoryAttributes) recyclerView.getChildViewHolder(recyclerView.getChildAt(i))).updateBackground();
                        ((FavouriteCategoryAttributes) recyclerView.getChildViewHolder(recyclerView.getChildAt(i))).updatePattern(patternBitmapList.get(i).getRoundedBitmap());
                    }
                    updateCategories();
                }
            });

            favouritesInstructions.setText(R.string.favourite_category_instructions);
            favouriteSmartRecyclerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
            {
                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount)
                {
                    super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                    // Each laid-out row gets the slice at its child index, so the pattern follows
                    // screen position rather than the moved item.
                    for (int i = 0; i < recyclerView.getChildCount(); i++)
                    {
                        ((FavouriteCategoryAttributes) recyclerView.getChildViewHolder(recyclerView.getChildAt(i))).updateBackground();
                        ((FavouriteCategoryAttributes) recyclerView.getChildViewHolder(recyclerView.getChildAt(i))).updatePattern(patternBitmapList.get(i).getRoundedBitmap());
                    }
                    // For a move across positions 3 and 4 in either direction, both rows are
                    // refreshed again after the loop through the forced variants, row 3 with false
                    // and row 4 with true.
                    if ((fromPosition == 3 && toPosition == 4) || (fromPosition == 4 && toPosition == 3))
                    {
                        ((FavouriteCategoryAttributes) recyclerView.getChildViewHolder(recyclerView.getChildAt(3))).forceUpdateBackground(false);
                        ((FavouriteCategoryAttributes) recyclerView.getChildViewHolder(recyclerView.getChildAt(3))).forceUpdatePattern(false, patternBitmapList.get(3).getRoundedBitmap());
                        ((FavouriteCategoryAttributes) recyclerView.getChildViewHolder(recyclerView.getChildAt(4))).forceUpdateBackground(true);
                        ((FavouriteCategoryAttributes) recyclerView.getChildViewHolder(recyclerView.getChildAt(4))).forceUpdatePattern(true, patternBitmapList.get(4).getRoundedBitmap());
                    }
                }
            });
        }

        // Save button of the tab: the versions tab sends its new order, the category tab its own
        validationItem = view.findViewById(R.id.validate);
        // Shown at once when the restored state says changes are still unsaved.
        validationItem.setVisibility(hasListChanged ? View.VISIBLE : View.GONE);
        if (favouritesType == CustomisationFragment.CUSTOMISATION_TAB.VERSIONS)
        {
            validationItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The click does not save by itself: the broadcast returns to this fragment's
                    // listener, which calls updateFavourites.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("updateFavourites"));
                }
            });
        }
        else
        {
            // Handled by updateCategories
            validationItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("updateCategoryFavourites"));
                }
            });
        }

        return view;
    }

    /**
     * Starts the analytics screen only for the tab the user currently sees; sendStartActivity
     * ignores a repeated start.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (getUserVisibleHint())
        {
            sendStartActivity();
        }
    }

    /**
     * Runs after retrieval has filled the wrapper lists. It hands the tab's list to the adapter,
     * or, in a versions tab without favourites, hides the list and shows the empty message.
     */
    @Override
    public void onFulfillDisplayObjects()
    {
        super.onFulfillDisplayObjects();

        if (favouritesType == CustomisationFragment.CUSTOMISATION_TAB.VERSIONS)
        {
            if (hasFavourite)
            {
                favouriteSmartRecyclerAdapter.setWrappers(favouriteVersionItems);
            }
            else
            {
                recyclerView.setVisibility(View.GONE);

                CenterImageSpan centerSpan = new CenterImageSpan(noFavouritesText.getContext(), R.drawable.ic_home_favorite);

                final String noFavourites = noFavouritesText.getResources().getString(R.string.home_no_favorites);
                SpannableString spannableString = new SpannableString(noFavourites);

                // The '*' in the message marks where the favourite icon goes; that one character
                // is covered by the centred image span.
                int indexOfDrawable = noFavourites.indexOf("*");
                spannableString.setSpan(centerSpan, indexOfDrawable, indexOfDrawable + 1, 0);

                noFavouritesText.setText(spannableString);
            }
        }
        else
        {
            // The category tab always shows its list, even when empty, because hasFavourite is
            // never cleared for it.
            favouriteSmartRecyclerAdapter.setWrappers(favouriteCategoryItems);
        }

        if (getUserVisibleHint())
        {
            sendStartActivity();
        }

        // For categories, the pattern is sliced only after it has been laid out, through
        // updatePatternView.
        if (favouritesType != CustomisationFragment.CUSTOMISATION_TAB.VERSIONS)
        {
            layoutObservers.add(new SmartLayoutObserver(pattern, this::updatePatternView));
        }
    }

    /**
     * Layout callback for the pattern view. It sizes the pattern to cover the whole category list,
     * then, 200 ms later, slices it once and paints up to the first four visible rows. It returns
     * Unit so that it can be passed as a method reference where a Kotlin function is expected. The
     * observer is removed from layoutObservers even when the fragment is no longer alive.
     */
    public final Unit updatePatternView(SmartLayoutObserver observer)
    {
        if (isAlive())
        {
            if (Smartable.log.isDebugEnabled())
            {
                Smartable.log.debug("CategoriesAttributes bitmap will be created");
            }
            final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pattern.getLayoutParams();
            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            final int marginFivePixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
            final int favouriteItemSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, displayMetrics);

            // Each item takes 65dp plus 5dp above and below. Example at density 2 with 3
            // favourites: 3 × 2 × 10 + 3 × 130 = 450 px.
            lp.height = ((categoryFavourites.favourites.size() * 2) * marginFivePixels) + (categoryFavourites.favourites.size() * favouriteItemSize);
            lp.width = recyclerView.getWidth();

            // Slicing runs 200 ms after the new layout params are assigned; the empty-list check
            // keeps a later callback from appending a second set of slices.
            pattern.postDelayed(() -> {
                if (isAlive())
                {
                    if (patternBitmapList.size() == 0)
                    {
                        createBitmaps(pattern);
                        for (int i = 0; i < 4 && i < recyclerView.getChildCount() && i < patternBitmapList.size(); i++)
                        {
                            ((FavouriteCategoryAttributes) recyclerView.getChildViewHolder(recyclerView.getChildAt(i))).updateBackground();
                            ((FavouriteCategoryAttributes) recyclerView.getChildViewHolder(recyclerView.getChildAt(i))).updatePattern(patternBitmapList.get(i).getRoundedBitmap());
                        }
                    }
                }
            }, 200);
        }
        layoutObservers.remove(observer);
        return Unit.INSTANCE;
    }

    /**
     * Detaches observers that never fired, so no layout callback reaches a fragment whose views
     * are gone.
     */
    @Override
    public void onDestroyView()
    {
        for (SmartLayoutObserver layoutObserver : layoutObservers)
        {
            layoutObserver.removeObserver();
        }
        layoutObservers.clear();

        super.onDestroyView();
    }

    /**
     * Ends the analytics screen for the visible tab, pairing with the start sent in onResume.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (getUserVisibleHint())
        {
            sendEndActivity();
        }
    }

    /**
     * Builds the tab's wrapper list from the arguments. Versions without a publication item are
     * removed from the argument's own list before wrapping. Categories are de-duplicated by
     * links.eneideCategory: for favourites with categories 7, 7 and 9, only the first 7 and the 9
     * become wrappers. The category list itself is left unchanged.
     */
    @Override
    public void onRetrieveBusinessObjectsCustom() throws LifeCycle.BusinessObjectUnavailableException
    {
        if (favouritesType == CustomisationFragment.CUSTOMISATION_TAB.VERSIONS)
        {
            if (favouriteResponseValue != null && favouriteResponseValue.favourites != null)
            {
                if (favouriteResponseValue.favourites.size() > 0)
                {
                    // Bad entries are collected first and removed after the loop, because removing
                    // from the JDK list classes while iterating them in a for-each throws
                    // ConcurrentModificationException.
                    final List<FavouriteRequest.Favourite> badFavouriteList = new ArrayList<>();
                    for (final FavouriteRequest.Favourite favourite : favouriteResponseValue.favourites)
                    {
                        if (favourite.publicationItem == null)
                        {
                            badFavouriteList.add(favourite);
                        }
                    }
                    favouriteResponseValue.favourites.removeAll(badFavouriteList);
                    for (final FavouriteRequest.Favourite favourite : favouriteResponseValue.favourites)
                    {
                        favouriteVersionItems.add(new FavouriteVersionWrapper(favourite));
                    }
                }
                else
                {
                    hasFavourite = false;
                }
            }
            else
            {
                hasFavourite = false;
            }
        }
        else
        {
            // A null or empty category list leaves favouriteCategoryItems empty, while
            // hasFavourite stays true in this tab.
            if (categoryFavourites != null && categoryFavourites.favourites != null)
            {
                if (categoryFavourites.favourites.size() > 0)
                {
                    final Set<Integer> categories = new HashSet<>();
                    for (FavouriteRequest.Favourite favourite : categoryFavourites.favourites)
                    {
                        if (!categories.contains(favourite.links.eneideCategory))
                        {
                            favouriteCategoryItems.add(new FavouriteCategoryWrapper(favourite));
                            categories.add(favourite.links.eneideCategory);
                        }
                    }
                }
            }
        }
    }

    /**
     * Nothing to do after retrieval; display is handled in onFulfillDisplayObjects.
     */
    @Override
    public void onRetrieveBusinessObjectsDone()
    {

    }

    /**
     * Persists the unsaved-change flag that onCreateView reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("hasListChanged", hasListChanged);
    }

    /**
     * The screen name depends on the tab: mes_favoris_titres for versions, mes_favoris_categories
     * for any other tab.
     */
    @Override
    public String getAnalyticsScreenName()
    {
        return favouritesType == CustomisationFragment.CUSTOMISATION_TAB.VERSIONS ? EpresseApplication.AnalyticsScreenName.mes_favoris_titres.name() : EpresseApplication.AnalyticsScreenName.mes_favoris_categories.name();
    }

    /**
     * No extra analytics parameters are sent for either tab.
     */
    @Override
    public Bundle getAnalyticsExtraInfo()
    {
        return null;
    }

    /**
     * Whenever the tab's visibility to the user changes, the analytics screen is started or ended
     * to match.
     */
    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser)
        {
            sendStartActivity();
        }
        else
        {
            sendEndActivity();
        }
    }

    /**
     * On devices that are not smartphones, reapplies the content width fraction from resources for
     * the new configuration. For a non-versions tab it also rebuilds every pattern slice 200 ms
     * later. Unlike updatePatternView, this path keeps the pattern width and clears the old slices
     * first.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (!EpresseApplication.getApplicationConstants().isSmartphone)
        {
            if (content != null)
            {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) content.getLayoutParams();
                TypedValue typedValue = new TypedValue();
                // The percentage is stored as a resource value and read as a float through
                // TypedValue.
                this.getResources().getValue(R.integer.ordering_options_percent, typedValue, true);
                layoutParams.matchConstraintPercentWidth = typedValue.getFloat();
                content.setLayoutParams(layoutParams);

                // The callback checks isAlive again, because the fragment can go away during the
                // delay.
                if (recyclerView != null && isAlive() && favouritesType != CustomisationFragment.CUSTOMISATION_TAB.VERSIONS)
                {
                    recyclerView.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (isAlive())
                            {
                                if (Smartable.log.isDebugEnabled())
                                {
                                    Smartable.log.debug("CategoriesAttributes bitmap will be created");
                                }
                                final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pattern.getLayoutParams();
                                final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                                final int marginFivePixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
                                final int favouriteItemSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, displayMetrics);

                                // Uses the same height formula as updatePatternView; the width set
                                // there is kept.
                                lp.height = ((categoryFavourites.favourites.size() * 2) * marginFivePixels) + (categoryFavourites.favourites.size() * favouriteItemSize);

                                // Cleared first because createBitmaps only appends.
                                patternBitmapList.clear();
                                createBitmaps(pattern);
                                for (int i = 0; i < 4 && i < recyclerView.getChildCount() && i < patternBitmapList.size(); i++)
                                {
                                    ((FavouriteCategoryAttributes) recyclerView.getChildViewHolder(recyclerView.getChildAt(i))).updateBackground();
                                    ((FavouriteCategoryAttributes) recyclerView.getChildViewHolder(recyclerView.getChildAt(i))).updatePattern(patternBitmapList.get(i).getRoundedBitmap());
                                }
                            }
                        }
                    }, 200);
                }
            }
        }
    }

    /**
     * Sends the analytics start at most once per visible period: isAnalyticsStartActivity blocks
     * repeats until sendEndActivity clears it, and nothing is sent before the fragment is
     * initialised. onResume, onFulfillDisplayObjects and setUserVisibleHint all call this method,
     * so the flag is what keeps it to one start.
     */
    public void sendStartActivity()
    {
        if (!isAnalyticsStartActivity && isFragmentInitialized)
        {
            final String screenName = getAnalyticsScreenName();
            if (Smartable.log.isDebugEnabled())
            {
                Smartable.log.debug("Starts the activity with analytics tag '" + screenName + "'");
            }
            EpresseApplication.getEpresseAnalyticsSender().onStartActivity(getActivity(), screenName, getAnalyticsExtraInfo());
            isAnalyticsStartActivity = true;
        }
    }

    /**
     * Counterpart of sendStartActivity: it ends only a session that was started, then clears the
     * flag so the next start can go through.
     */
    public void sendEndActivity()
    {
        if (isAnalyticsStartActivity && isFragmentInitialized)
        {
            if (Smartable.log.isDebugEnabled())
            {
                Smartable.log.debug("Ends the activity with analytics tag '" + getAnalyticsScreenName() + "'");
            }
            EpresseApplication.getEpresseAnalyticsSender().onEndActivity(getActivity());
            isAnalyticsStartActivity = false;
        }
    }

    /**
     * Renders a view off-screen. It measures the view with no size limits, lays it out at its
     * measured size and builds the drawing cache. It then copies a bitmap of the view's width and
     * height from that cache and turns the cache off again.
     */
    public final Bitmap getScreenViewBitmap(final View v)
    {
        v.setDrawingCacheEnabled(true);
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.buildDrawingCache(true);
        Bitmap b = Bitmap.createBitmap(v.getDrawingCache(), 0, 0, v.getWidth(), v.getHeight());
        v.setDrawingCacheEnabled(false);
        return b;
    }

    /**
     * Cuts the pattern bitmap into equal horizontal bands, one per category favourite and each
     * inset on every side, and appends them as rounded drawables indexed from 0. Does nothing when
     * the fragment is not attached. It never clears patternBitmapList, so callers either clear it
     * or check that it is empty first.
     */
    public final void createBitmaps(View view)
    {
        if (isAdded())
        {
            Bitmap largeIcon;

            // Reuses the pattern's cached bitmap when one exists; otherwise the view is rendered
            // here.
            if (view.getDrawingCache() == null)
            {
                largeIcon = getScreenViewBitmap(view);
            }
            else
            {
                largeIcon = view.getDrawingCache();
            }

            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

            leftRightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);

            topBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);


            final int imageWidth = largeIcon.getWidth();
            final int imageHeight = largeIcon.getHeight();

            // Any int modulo 1 is 0, so loadFactor is always 0 and loadCount equals the number of
            // category favourites.
            int loadFactor = categoryFavourites.favourites.size() % 1 == 0 ? 0 : 1;

            final int loadCount = categoryFavourites.favourites.size() / 1 + loadFactor;

            for (int i = 0; i < loadCount; i++)
            {
                // Band i starts at i·H/n plus the top margin. Example with H = 450, n = 3, width
                // 600 and a 10 px margin: band 1 is at x 10, y 160 and is 580 wide and 130 high.
                Bitmap b = Bitmap.createBitmap(largeIcon, leftRightMargin, ((i * imageHeight) / loadCount) + topBottomMargin, imageWidth - (2 * leftRightMargin), (imageHeight / loadCount) - (2 * topBottomMargin));
                patternBitmapList.add(new EneideKioskWrappers.IndexedBitmap(RoundedBitmapDrawableFactory.create(getResources(), b), i, 0));
            }
        }
    }

    /**
     * Toggles the delete state of each row currently laid out; rows bound later are not touched
     * here. Every holder is cast to FavouriteVersionAttributes, so this suits the versions tab
     * only.
     */
    public final void enableDeleteMode(boolean isInDeleteMode)
    {
        if (recyclerView != null && recyclerView.getChildCount() > 0)
        {
            for (int i = 0; i < recyclerView.getChildCount(); i++)
            {
                FavouriteVersionAttributes view = (FavouriteVersionAttributes) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                view.setDeleteMode(isInDeleteMode);
            }
        }
    }

    /**
     * Sends the whole reordered version list to the server in one call, then broadcasts a new
     * Favorites token, clears the unsaved flag and refreshes the options menu. An empty adapter
     * list sends nothing. On failure a toast appears and hasListChanged stays set, because the
     * assignment is never reached.
     */
    public final void updateFavourites()
    {
        if (favouriteSmartRecyclerAdapter.getBusinessObjectList().size() > 0)
        {

            SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(getActivity())
            {

                @Override
                public void runGuarded() throws Exception
                {
                    WebServicesWrapper.getEpresseServicesInstance().updateAllFavourite((List) favouriteSmartRecyclerAdapter.getBusinessObjectList());
                    EpresseApplication.getTokenKeeper().rememberTokenAndBroadcast(TokenKind.Favorites);
                    hasListChanged = false;
                    getActivity().invalidateOptionsMenu();
                }

                @Override
                public Throwable onThrowable(Throwable throwable)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(getContext(), R.string.favourite_update_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return null;
                }
            });
        }
    }


    /**
     * Saves the category order. The adapter's reordered favourites are sent, followed by any
     * favourite from the argument list whose id is not among them. Afterwards the categories are
     * fetched again, a new Favorites token is broadcast, the unsaved flag is cleared and slugified
     * category names are pushed to the analytics tag collection.
     */
    public final void updateCategories()
    {
        // Captures the argument list before the command runs; it supplies the entries that are
        // missing from the adapter.
        final List<FavouriteRequest.Favourite> oldFavourites = categoryFavourites.favourites;
        SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(getActivity())
        {

            @Override
            public void runGuarded() throws Exception
            {
                // Example: the adapter holds ids B and A, and the argument list has A, B and C;
                // the list sent is B, A, C.
                final List<FavouriteRequest.Favourite> favourites = (List) favouriteSmartRecyclerAdapter.getBusinessObjectList();
                final Set<String> visitedCategoryKeys = new HashSet<>();
                for (final FavouriteRequest.Favourite favourite : favourites)
                {
                    if (!visitedCategoryKeys.contains(favourite.id))
                    {
                        visitedCategoryKeys.add(favourite.id);
                    }
                }

                // Keep the favourites that are not part of the reordered list
                for (final FavouriteRequest.Favourite oldFavourite : oldFavourites)
                {
                    if (!visitedCategoryKeys.contains(oldFavourite.id))
                    {
                        favourites.add(oldFavourite);
                    }
                }

                WebServicesWrapper.getEpresseServicesInstance().updateAllFavourite(favourites);
                // Fetches the category favourites again right after the update is sent.
                WebServicesWrapper.getEpresseServicesInstance().getFavouriteCategories(false);
                EpresseApplication.getTokenKeeper().rememberTokenAndBroadcast(TokenKind.Favorites);
                hasListChanged = false;

                // Names are slugified before tagging, and empty or null names are skipped.
                final List<String> categoryValues = new ArrayList<>();
                final Slugify slg = new Slugify();
                for (FavouriteRequest.Favourite favourite : favourites)
                {
                    final String categoryValue = favourite.name;
                    if (!TextUtils.isEmpty(categoryValue))
                    {
                        categoryValues.add(slg.slugify(categoryValue));
                    }
                }
                EpresseApplication.getBatchAnalyticsSender().updateValuesInTagCollection(EpresseApplication.BatchTagName.favoris_categories.name(), categoryValues);
            }

            @Override
            public Throwable onThrowable(Throwable throwable)
            {
                if (Smartable.log.isErrorEnabled())
                {
                    Smartable.log.error("An error occurred while try to update the favourite", throwable);
                }
                // The toast is posted through runOnUiThread so that it shows on the main thread
                // whichever thread reports the error.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(getContext(), R.string.favourite_update_failed, Toast.LENGTH_SHORT).show();
                    }
                });

                ((EpresseApplication.EpresseExceptionHandler) ActivityController.getInstance().getExceptionHandler()).reportIssueIfNecessary(true, throwable);
                // The failure has already been logged, shown to the user and passed to the
                // application's exception handler for reporting before null is returned.
                return null;
            }
        });
    }
}
