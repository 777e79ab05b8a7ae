/*
 * Configures the application process at start-up and defines how cover and logo images are
 * fetched, cached, resized and bound to views. onCreateCustom wires, in a fixed order, the caches,
 * bitmap downloader limits, the dependency container, analytics senders, the Realm database, the
 * download service, background jobs and loggers, and it stores the shared services in static
 * fields that the static getters hand out. The nested instruction classes plug into the bitmap
 * downloader. Their getInputStream and onInputStreamDownloaded read and write the persistence
 * instances set up in onCreateCustom, and their bind callbacks draw the result using the options
 * carried by DisableRequestLayoutImageSpecs. The exception handler built in getExceptionHandler
 * sends expected business failures to the screen and reports the others to Crashlytics. The enums
 * at the end hold the names used as analytics keys.
 */
package com.evdarix.standalone.app.giepresse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.graphics.drawable.VectorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.util.Pair;
import androidx.multidex.MultiDex;

import com.evernote.android.job.JobApi;
import com.evernote.android.job.JobConfig;
import com.evernote.android.job.JobManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.elvavia.adeliverycore.exceptions.DeviceIdentifierException;
import com.elvavia.documentdownloader.DocumentDownloader;
import com.evdarix.standalone.app.giepresse.app.ApplicationConstants;
import com.evdarix.standalone.app.giepresse.app.CrashlyticsLogger;
import com.evdarix.standalone.app.giepresse.app.DownloadInterceptor;
import com.evdarix.standalone.app.giepresse.app.EpresseAnalyticsSender;
import com.evdarix.standalone.app.giepresse.app.EpresseBatchAnalyticsSender;
import com.evdarix.standalone.app.giepresse.app.EpresseConnectivityListener;
import com.evdarix.standalone.app.giepresse.app.EpresseFragmentAggregate;
import com.evdarix.standalone.app.giepresse.app.EpresseInterceptor;
import com.evdarix.standalone.app.giepresse.app.EpresseLoadingAndErrorInterceptor;
import com.evdarix.standalone.app.giepresse.app.EpresseRealmMigration;
import com.evdarix.standalone.app.giepresse.app.GoogleAnalyticsAnalyticsSender;
import com.evdarix.standalone.app.giepresse.app.KoinKt;
import com.evdarix.standalone.app.giepresse.app.MatomoLogger;
import com.evdarix.standalone.app.giepresse.app.PartnerSettings;
import com.evdarix.standalone.app.giepresse.app.ReaderLifecycleCallBack;
import com.evdarix.standalone.app.giepresse.app.TokenKind;
import com.evdarix.standalone.app.giepresse.app.UserSettingsKt;
import com.evdarix.standalone.app.giepresse.bo.epresse.Configuration;
import com.evdarix.standalone.app.giepresse.db.User;
import com.evdarix.standalone.app.giepresse.db.UserDatabase;
import com.evdarix.standalone.app.giepresse.ext.LeakCanary_extKt;
import com.evdarix.standalone.app.giepresse.fragment.SettingsFragment;
import com.evdarix.standalone.app.giepresse.service.DownloadService;
import com.evdarix.standalone.app.giepresse.service.DownloadServiceConnection;
import com.evdarix.standalone.app.giepresse.service.EpresseJobCreator;
import com.evdarix.standalone.app.giepresse.ws.EpresseServices;
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper;
import com.mopub.mobileads.MoPubConversionTracker;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.ExceptionHandlers;
import com.talvovel.droid4me.app.SmartApplication;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.app.Smarted;
import com.talvovel.droid4me.bo.Business;
import com.talvovel.droid4me.cache.DbPersistence;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.config.ConfigurationLoader;
import com.talvovel.droid4me.content.TokenKeeper;
import com.talvovel.droid4me.download.BasisBitmapDownloader;
import com.talvovel.droid4me.download.BasisDownloadInstructions;
import com.talvovel.droid4me.download.BitmapDownloader;
import com.talvovel.droid4me.download.DownloadInstructions;
import com.talvovel.droid4me.download.DownloadSpecs;
import com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor;
import com.talvovel.droid4me.util.BitmapToolbox;
import com.talvovel.droid4me.widget.SmartViewExtension;
import com.talvovel.droid4me.ws.WebServiceClient;
import com.talvovel.smartapprating.SmartAppRatingManager;
import com.talvovel.smartappupdate.SmartAppUpdateManager;

import fr.epresse.android.R;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.json.JSONException;
import org.koin.java.KoinJavaComponent;

/**
 * Application subclass whose static fields are filled during onCreateCustom, so each static getter
 * returns null until that method has run.
 */
public final class EpresseApplication
    extends
    SmartApplication {

  /**
   * Base image instructions: a placeholder comes from a resource id, the layout around the image
   * can be resized to the bitmap's ratio, the bitmap can get a gradient mask and rounded corners,
   * and downloaded bytes are kept for one hour in persistence instance 3.
   */
  public static class CacheInstructions
      extends DownloadInstructions.AbstractInstructions {

    /**
     * Private, so only the classes nested in EpresseApplication can create or extend these
     * instructions.
     */
    private CacheInstructions() {

    }

    /**
     * Builds the placeholder bitmap shown while the real image loads, reading the resource id from
     * TemporaryImageSpecs; any other kind of specs gets no placeholder.
     */
    @Override
    public Bitmap hasTemporaryBitmap(View view, String bitmapUid, Object imageSpecs) {
      if (imageSpecs instanceof DownloadSpecs.TemporaryImageSpecs) {
        DownloadSpecs.TemporaryImageSpecs temporaryImageSpec = (DownloadSpecs.TemporaryImageSpecs) imageSpecs;
        // Both -1 and 0 mean that no placeholder resource is set here, so the method falls through
        // and returns null.
        if (temporaryImageSpec.imageResourceId != -1 && temporaryImageSpec.imageResourceId != 0){
          Drawable drawable = ContextCompat.getDrawable(view.getContext(), temporaryImageSpec.imageResourceId);
          // On n'arrive pas à caster un VectorDrawable en BitmapDrawable
          if (drawable instanceof VectorDrawable)
          {
            // A vector drawable has no backing bitmap, so it is rasterised onto a new ARGB_8888
            // bitmap at its intrinsic width and height.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                                                drawable.getIntrinsicHeight(),
                                                Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
          }
          // Raster resources are decoded directly; decodeResource gives null when the resource
          // cannot be decoded as a bitmap.
          return BitmapFactory.decodeResource(view.getContext().getResources(), temporaryImageSpec.imageResourceId);
        }
      }
      // Returning null tells the downloader that no placeholder is available for these specs.
      return null;
    }

    /**
     * Binds the placeholder bitmap and resizes the parent first, so the layout already has its
     * final size when the image is set.
     */
    @Override
    public void onBindTemporaryBitmap(View view, Bitmap bitmap, String bitmapUid, Object imageSpecs) {
      // Only DisableRequestLayoutImageSpecs with disableLayoutRequest set turn on the suppression;
      // other specs bind with a normal layout request.
      boolean requestLayout = computeDisableRequestLayout(imageSpecs);
      ImageView imageView = (ImageView) view;
      // The view is cast to ImageView without a check, so these instructions may only be used with
      // image views.
      resizeParentViewIfNeeded(imageView, bitmap, imageSpecs);
      if (requestLayout && view instanceof SmartViewExtension) {
        ((SmartViewExtension) view).setRequestLayoutDisabled(true);
      }
      // Layout requests are disabled around this call only, and turned back on right after, so
      // setting the image does not trigger a layout pass.
      imageView.setImageBitmap(bitmap);
      if (requestLayout && view instanceof SmartViewExtension) {
        ((SmartViewExtension) view).setRequestLayoutDisabled(false);
      }
    }

    /**
     * Gives the image view the bitmap's aspect ratio at its measured height and widens or narrows
     * the parent with it; it acts only on DisableRequestLayoutImageSpecs that name a parent view.
     */
    public final void resizeParentViewIfNeeded(ImageView imageView, Bitmap bitmap, Object imageSpecs) {
      if (imageSpecs instanceof DisableRequestLayoutImageSpecs) {
        DisableRequestLayoutImageSpecs cachedImageSpecs = (DisableRequestLayoutImageSpecs) imageSpecs;
        View parentViewToResize = cachedImageSpecs.parentViewToResize;
        // With no parent to resize the method does nothing, which is the case for the two- and
        // four-argument spec constructors when the parent is null.
        if (parentViewToResize == null) {
          return;
        }
        // Example: measured height 200, measured width 150, bitmap 300 wide and 450 high gives a
        // new width of round(200 × 300 / 450) = 133 and a padding width of 150 − 133 = 17.
        ViewGroup.LayoutParams imageViewLayoutParams = imageView.getLayoutParams();
        final float imageHeight = imageView.getMeasuredHeight();
        final float imageWidth = imageView.getMeasuredWidth();
        final float bitmapWidth = bitmap.getWidth();
        final float bitmapHeight = bitmap.getHeight();
        // On ne résout pas la règle de 3 en l'isolant
        final int newImageWidth = Math.round((imageHeight * bitmapWidth) / bitmapHeight);

        if (log.isDebugEnabled()) {
          log.debug("We will check if parentView(H" + imageHeight + "W" + imageWidth + ") must be resized for bitmap(H" + bitmapHeight + "W" + bitmapWidth + ")");
        }

        // Il semblerait que l'image ne prenne pas en compte la largeur de son padding
        final int paddingWidth = imageView.getMeasuredWidth() - newImageWidth;
        // The parent's layout params are changed in place here and applied with setLayoutParams
        // further down.
        ViewGroup.LayoutParams parentViewLayoutParams = parentViewToResize.getLayoutParams();
        // Only ProfilesImageSpecs can ask for the width to be capped by the width of the parent's
        // own parent.
        if (imageSpecs instanceof EpresseCacheInstructions.ProfilesImageSpecs) {
          EpresseCacheInstructions.ProfilesImageSpecs profilesImageSpecs = (EpresseCacheInstructions.ProfilesImageSpecs) imageSpecs;
          if (profilesImageSpecs.widthShouldFitInParentView) {
            // This reads the width of the parent's parent, the container the resized view must fit
            // into; it assumes that container is a ViewGroup.
            int parentWidth = ((ViewGroup) parentViewToResize.getParent()).getMeasuredWidth();

            // 2 eme test dans le cas ou la vue est dans une liste et que la largeur de la vue change de façon au recyclage
            if (newImageWidth > parentWidth || newImageWidth > (parentViewToResize.getMeasuredWidth() - paddingWidth)) {
              // When the width is capped, the height is recomputed from the capped width. Example:
              // a container 100 wide with a 300 × 450 bitmap gives round(100 × 450 / 300) = 150
              // for both the parent and the image.
              final int newImageHeight = Math.round((parentWidth * bitmapHeight) / bitmapWidth);
              parentViewLayoutParams.width = parentWidth;
              parentViewLayoutParams.height = newImageHeight;
              imageViewLayoutParams.width = parentWidth;
              imageViewLayoutParams.height = newImageHeight;
              imageView.setLayoutParams(imageViewLayoutParams);
              parentViewToResize.setLayoutParams(parentViewLayoutParams);
              // Returns early so the general width-only resize below does not overwrite the capped
              // size.
              return;
            }
          }
        }
        if (log.isDebugEnabled()) {
          log.debug("Parent view will be resized from H" + imageHeight + "W" + imageViewLayoutParams.width + " to H" + imageHeight + "W" + newImageWidth);
        }

        // - paddingWidth car la vue est potentiellement dans une liste et que la largeur de la vue change de façon au recyclage
        parentViewLayoutParams.width = parentViewToResize.getMeasuredWidth() - paddingWidth;
        // Only the width is changed in this path; both views keep their current height.
        imageViewLayoutParams.width = newImageWidth;
        imageView.setLayoutParams(imageViewLayoutParams);
        parentViewToResize.setLayoutParams(parentViewLayoutParams);
      }
    }

    /**
     * Binds the downloaded bitmap, adding the optional mask and rounding and then either a
     * cross-fade from the placeholder or a direct set. It returns false only when a transition is
     * requested but the specs carry -1 as placeholder id, and then nothing is bound.
     */
    @Override
    public boolean onBindBitmap(boolean isTransitionNeeded, View view, final Bitmap bitmap, String bitmapUid, final Object imageSpecs) {
      final Bitmap finalBitmap;
      // Masking and rounding apply only to DisableRequestLayoutImageSpecs; any other specs get a
      // plain BitmapDrawable.
      boolean cacheImageSpecs = imageSpecs instanceof DisableRequestLayoutImageSpecs;
      ImageView imageView = (ImageView) view;
      // The parent is resized before the drawable is built, the same way as for the temporary
      // bitmap.
      resizeParentViewIfNeeded(imageView, bitmap, imageSpecs);

      final Drawable bitmapDrawable;
      // On regarde si on a un masque au niveau de l'erco pour définir la couleur de ce dernier
      if (cacheImageSpecs && (((DisableRequestLayoutImageSpecs) imageSpecs).isMaskEnabled
          || ((DisableRequestLayoutImageSpecs) imageSpecs).shouldBeRounded)) {
        // A mask draws a gradient onto a new bitmap and leaves the downloaded one unchanged.
        if (((DisableRequestLayoutImageSpecs) imageSpecs).isMaskEnabled) {

          finalBitmap = addGradient(bitmap, ((DisableRequestLayoutImageSpecs) imageSpecs).firstMaskColor, ((DisableRequestLayoutImageSpecs) imageSpecs).lastMaskColor);
        }
        else {
          finalBitmap = bitmap;
        }
        // When rounding is on, the corner radius comes from ProfilesImageSpecs.radius, otherwise
        // from the kiosk item dimension.
        if (((DisableRequestLayoutImageSpecs) imageSpecs).shouldBeRounded) {
          RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(imageView.getResources(), finalBitmap);
          bitmapDrawable = roundedBitmapDrawable;
          if (imageSpecs instanceof EpresseCacheInstructions.ProfilesImageSpecs) {
            roundedBitmapDrawable.setCornerRadius(((EpresseCacheInstructions.ProfilesImageSpecs) imageSpecs).radius);
          }
          else {
            // Radius used for rounded images whose specs are not ProfilesImageSpecs.
            roundedBitmapDrawable.setCornerRadius(imageView.getResources().getDimension(R.dimen.radius_kiosk_item));
          }
        }
        else {
          bitmapDrawable = new BitmapDrawable(imageView.getResources(), finalBitmap);
        }
      }
      else {
        // Specs without mask or rounding still go through a BitmapDrawable, so both bind paths
        // below handle the same kind of drawable.
        bitmapDrawable = new BitmapDrawable(imageView.getResources(), bitmap);
      }

      // The cross-fade needs a placeholder to fade from, so it is used only when the downloader
      // asks for it and the specs describe a placeholder.
      if (isTransitionNeeded && imageSpecs instanceof DownloadSpecs.TemporaryImageSpecs) {
        final DownloadSpecs.TemporaryImageSpecs temporaryImageSpecs = (DownloadSpecs.TemporaryImageSpecs) imageSpecs;
        // An id of -1 means no placeholder, and the method returns false; an id of 0 still
        // cross-fades, starting from a transparent color.
        if (temporaryImageSpecs.imageResourceId != -1) {
          int width;
          int height;
          // Sized specs give the target size of the placeholder; otherwise the view's current size
          // is used, which is 0 before the view is laid out, and then no scaling is done.
          if (imageSpecs instanceof DownloadSpecs.SizedImageSpecs) {
            width = ((DownloadSpecs.SizedImageSpecs) imageSpecs).width;
            height = ((DownloadSpecs.SizedImageSpecs) imageSpecs).height;
          } else {
            width = imageView.getWidth();
            height = imageView.getHeight();
          }
          Drawable temporaryImage;
          // A real resource id loads that drawable; 0 falls back to a transparent ColorDrawable so
          // the fade starts from nothing.
          if (temporaryImageSpecs.imageResourceId != 0) {
            temporaryImage = ContextCompat.getDrawable(imageView.getContext(), temporaryImageSpecs.imageResourceId);
          }
          else {
            temporaryImage = new ColorDrawable(ContextCompat.getColor(imageView.getContext(), android.R.color.transparent));
          }
          // Both layers of the transition are built before the drawable is set, so the view
          // switches to the transition in a single call.
          TransitionDrawable transitionDrawable = getTransitionDrawable(imageView, bitmapDrawable, temporaryImage, width, height);
          boolean disableLayoutRequest = computeDisableRequestLayout(imageSpecs);
          if (disableLayoutRequest && view instanceof SmartViewExtension) {
            ((SmartViewExtension) view).setRequestLayoutDisabled(true);
          }
          imageView.setImageDrawable(transitionDrawable);
          if (disableLayoutRequest && view instanceof SmartViewExtension) {
            ((SmartViewExtension) view).setRequestLayoutDisabled(false);
          }
          // The fade runs for the platform's short animation time and is started only after the
          // drawable is attached to the view.
          transitionDrawable.startTransition(imageView.getResources().getInteger(android.R.integer.config_shortAnimTime));
        } else {
          return false;
        }
      } else {
        // Without a transition the final drawable is set straight away, with the same guard on
        // layout requests.
        boolean disableLayoutRequest = computeDisableRequestLayout(imageSpecs);
        if (disableLayoutRequest && view instanceof SmartViewExtension) {
          ((SmartViewExtension) view).setRequestLayoutDisabled(true);
        }

        imageView.setImageDrawable(bitmapDrawable);

        if (disableLayoutRequest && view instanceof SmartViewExtension) {
          ((SmartViewExtension) view).setRequestLayoutDisabled(false);
        }
        return true;
      }
      return true;
    }

    /**
     * Builds a two-layer cross-fade from the placeholder to the final image, scaling bitmap
     * placeholders to the target size first so both layers cover the same area.
     */
    @SuppressWarnings("deprecation")
    public static TransitionDrawable getTransitionDrawable(ImageView imageView, Drawable resolvedImage, Drawable temporaryImage, int width, int height){
      Drawable temporaryRedimensionnedImage;
      // A bitmap placeholder is scaled with the view's scale type only when both sizes are
      // positive; otherwise the placeholder is used as it is.
      if (temporaryImage instanceof android.graphics.drawable.BitmapDrawable && width > 0 && height > 0) {
        temporaryRedimensionnedImage = new BitmapDrawable(imageView.getResources(), BitmapToolbox.scale(((BitmapDrawable) temporaryImage).getBitmap(),
            imageView.getScaleType(), width, height, Bitmap.Config.ARGB_8888, false));
      }
      else {
        // Cas où le preholder est un layerdrawable qui contient des bitmaps
        if (temporaryImage instanceof LayerDrawable && width > 0 && height > 0) {
          List<Drawable> drawableList = new ArrayList<>();
          LayerDrawable layer = (LayerDrawable) temporaryImage;
          // In a layer placeholder each bitmap layer is scaled on its own and other layers are
          // kept as they are, and the layer order stays the same.
          for (int i = 0; i < layer.getNumberOfLayers(); i++) {
            Drawable drawable = layer.getDrawable(i);
            if (drawable instanceof BitmapDrawable) {
              drawableList.add(new BitmapDrawable(imageView.getResources(), BitmapToolbox.scale(((BitmapDrawable) drawable).getBitmap(),
                  imageView.getScaleType(), width, height, Bitmap.Config.ARGB_8888, false)));
            }
            else {
              drawableList.add(drawable);
            }
          }
          // The list is copied into an array because the LayerDrawable constructor takes an array.
          Drawable[] drawableArray = new Drawable[drawableList.size()];
          for (int i = 0; i < drawableList.size(); i++) {
            drawableArray[i] = drawableList.get(i);
          }
          temporaryRedimensionnedImage = new LayerDrawable(drawableArray);
        }
        else {
          temporaryRedimensionnedImage = temporaryImage;
        }
      }

      // Dithering is turned on for both the final image and the transition to soften color banding
      // during the fade.
      resolvedImage.setDither(true);
      TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{temporaryRedimensionnedImage, resolvedImage});
      transitionDrawable.setDither(true);
      // With cross-fade enabled the placeholder fades out while the image fades in, instead of the
      // image being drawn over a placeholder that stays opaque.
      transitionDrawable.setCrossFadeEnabled(true);
      return transitionDrawable;
    }

    /*
     * Applique un dégradé vertical par-dessus le bitmap
     */
    public final Bitmap addGradient(Bitmap src, int firstColor, int lastColor) {
      // The result has the source's exact size, so the gradient covers the whole image.
      int width = src.getWidth();
      int height = src.getHeight();
      // The source is copied onto a new ARGB_8888 bitmap and is itself left unchanged.
      Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(result);
      canvas.drawBitmap(src, 0, 0, null);
      Paint paint = new Paint();
      // The gradient runs from firstColor at y = 0 to lastColor at the bottom edge; CLAMP holds
      // the end colors beyond those points. Passing the same color for both ends gives a flat
      // tint.
      paint.setShader(new LinearGradient(0, 0, 0, height, firstColor, lastColor, Shader.TileMode.CLAMP));
      canvas.drawRect(0, 0, width, height, paint);
      return result;
    }

    /*
     * Renvoie l'image en cache si elle a moins d'une heure
     */
    @Override
    public InputStream getInputStream(String bitmapUid, Object imageSpecs, String computedBitmapUid, BasisDownloadInstructions.InputStreamDownloadInstructor inputStreamDownloadInstructor)
        throws
        IOException {
      // Instance 3 is the fourth entry of the arrays set in onCreateCustom: the cache directory,
      // table images.
      Business.InputAtom inputAtom = Persistence.getInstance(3)
          .extractInputStream(computedBitmapUid);
      if (inputAtom != null) {
        DateTime lastSavedDate = new DateTime(inputAtom.timestamp);
        DateTime now = new DateTime();
        long elapsedMillis = new Interval(lastSavedDate, now).toDuration().getMillis();
        // The limit is 60 × 60 × 1000 = 3,600,000 ms. An entry saved 61 minutes ago has an age of
        // 3,660,000 ms and gives null, which makes the downloader fetch the image again.
        if (elapsedMillis > 60 * (60 * 1000)) {
          return null;
        }
      }
      // A missing entry and an entry still within the hour both go through this line: null for the
      // first, the stored stream for the second.
      return inputAtom == null ? null : inputAtom.inputStream;
    }

    @Override
    public InputStream onInputStreamDownloaded(
        String bitmapUid, Object imageSpecs, String computedBitmapUid, InputStream inputStream) {
      // Stores the downloaded stream with the current time as timestamp, which is the value the
      // one-hour check reads later.
      Business.InputAtom inputAtom =
          Persistence
              .getInstance(3)
              .flushInputStream(computedBitmapUid, new Business.InputAtom(new Date(), inputStream));
      // The stream returned comes from the atom that flushInputStream hands back, not the stream
      // that was passed in, and it is null when no atom comes back.
      return inputAtom == null ? null : inputAtom.inputStream; 
    }

    /**
     * True only for DisableRequestLayoutImageSpecs whose disableLayoutRequest flag is set; any
     * other specs, null included, give false.
     */
    public final boolean computeDisableRequestLayout(Object imageSpecs) {
      return imageSpecs instanceof DisableRequestLayoutImageSpecs
            && ((DisableRequestLayoutImageSpecs) imageSpecs).disableLayoutRequest;
    }
  }

  /**
   * Adds cover URL building by profile to the base instructions and keeps the one-hour cache read.
   */
  public static class EpresseCacheInstructions extends CacheInstructions{
    public EpresseCacheInstructions() {
      super();
    }

    @Override
    public String computeUrl(String bitmapUri, Object imageSpecs) {
      // Specs that are not ProfilesImageSpecs leave the URI as it is.
      if (imageSpecs instanceof ProfilesImageSpecs) {
        ProfilesImageSpecs epresseImageSpecs = (ProfilesImageSpecs) imageSpecs;
        // Example: a base of "x" with ICON_COVER_PROFILE becomes "x/front/catalog-cover-icon.png".
        if (CoverProfiles.ICON_COVER_PROFILE == epresseImageSpecs.profile) {
          bitmapUri += "/front/catalog-cover-icon.png";
        }
        else if (CoverProfiles.COVER_PROFILE == epresseImageSpecs.profile) {
          bitmapUri += "/front/catalog-cover.jpeg";
        }
        else {
          // Every other profile, null included, gets the large cover path.
          bitmapUri += "/front/catalog-cover-large.jpeg";
        }
      }
      return bitmapUri;
    }

    @Override
    public InputStream getInputStream(String bitmapUid, Object imageSpecs, String computedBitmapUid, BasisDownloadInstructions.InputStreamDownloadInstructor inputStreamDownloadInstructor)
        throws
        IOException {
      // Same one-hour check on cache instance 3 as in the base class.
      Business.InputAtom inputAtom = Persistence.getInstance(3)
          .extractInputStream(computedBitmapUid);
      if (inputAtom != null) {
        DateTime lastSavedDate = new DateTime(inputAtom.timestamp);
        DateTime now = new DateTime();
        long elapsedMillis = new Interval(lastSavedDate, now).toDuration().getMillis();
        if (elapsedMillis > 60 * (60 * 1000)) {
          return null;
        }
      }
      return inputAtom == null ? null : inputAtom.inputStream;
    }

    /**
     * Chooses which cover file computeUrl appends to the base URI.
     */
    public enum CoverProfiles {
      ICON_COVER_PROFILE,
      COVER_PROFILE,
      LARGE_COVER_PROFILE
    }

    public static class ProfilesImageSpecs
        extends
        DisableRequestLayoutImageSpecs {

      /**
       * Read only by computeUrl to choose the file suffix.
       */
      public final CoverProfiles profile;

      /**
       * When true, resizeParentViewIfNeeded caps the image width at the width of the parent's
       * container and derives the height from it.
       */
      public final boolean widthShouldFitInParentView;

      /**
       * Not set by any constructor here, so it stays 0 unless a caller assigns it; it is used as
       * the corner radius when the specs are rounded.
       */
      public int radius;

      /**
       * Short form with no parent to resize and no rounding, so only the placeholder and the
       * profile affect the result.
       */
      public ProfilesImageSpecs(int imageResourceId, CoverProfiles coverProfile) {
        this(imageResourceId, coverProfile, null, false);
      }

      public ProfilesImageSpecs(final int imageResourceId, CoverProfiles coverProfile, View parentViewToResize, boolean shouldBeRounded) {
        // Les images se redimensionnent sans demande de layout
        super(imageResourceId, true, parentViewToResize, shouldBeRounded);
        profile = coverProfile;
        // The four-argument form never caps the width to the container.
        widthShouldFitInParentView = false;

      }

      public ProfilesImageSpecs(
          final int imageResourceId, CoverProfiles coverProfile,
          View parentViewToResize, boolean shouldBeRounded,
          boolean widthShouldFitInParentView) {
        // Les images se redimensionnent sans demande de layout
        super(imageResourceId, true, parentViewToResize, shouldBeRounded);
        profile = coverProfile;
        this.widthShouldFitInParentView = widthShouldFitInParentView;
      }

    }
  }

  /**
   * Cover instructions for issues whose cached stream is returned whatever its age, so an issue
   * cover is read again from cache instance 3 instead of being downloaded once stored.
   */
  public static final class IssueCacheInstructions extends EpresseCacheInstructions {
    private IssueCacheInstructions() {
    }

    @Override
    public String computeUrl(String bitmapUid, Object imageSpecs) {
      // The uid is joined with an empty string before the parent builds the profile-based URL.
      bitmapUid = super.computeUrl(bitmapUid + "", imageSpecs);
      return bitmapUid;
    }

    @Override
    public InputStream getInputStream(String bitmapUid, Object imageSpecs, String computedBitmapUid, BasisDownloadInstructions.InputStreamDownloadInstructor inputStreamDownloadInstructor)
        throws
        IOException {
      // No timestamp check here, unlike the parent's getInputStream.
      Business.InputAtom inputAtom = Persistence.getInstance(3)
          .extractInputStream(computedBitmapUid);
      return inputAtom == null ? null : inputAtom.inputStream;
    }
  }

  /**
   * Image instructions backed by persistence instance 1, with no expiry on reads, plus helpers
   * that rebuild the partner tab bar and shortcut logos from that store.
   */
  public static class PersistentImageCacheInstructions extends EpresseCacheInstructions {
    // Persistent cache
    @Override
    public InputStream getInputStream(String bitmapUid, Object imageSpecs, String computedBitmapUid, BasisDownloadInstructions.InputStreamDownloadInstructor inputStreamDownloadInstructor)
        throws
        IOException {
      // Instance 1 is the second entry of the arrays set in onCreateCustom: the files directory,
      // table images.
      Business.InputAtom inputAtom = Persistence.getInstance(1)
          .extractInputStream(computedBitmapUid);
      return inputAtom == null ? null : inputAtom.inputStream;
    }

    @Override
    public InputStream onInputStreamDownloaded(
        String bitmapUid, Object imageSpecs, String computedBitmapUid, InputStream inputStream) {
      // Writes to instance 1 so that getInputStream reads the same store back.
      Business.InputAtom inputAtom =
          Persistence
              .getInstance(1)
              .flushInputStream(computedBitmapUid, new Business.InputAtom(new Date(), inputStream));
      return inputAtom == null ? null : inputAtom.inputStream;
    }

    /**
     * Check if partner logo is in the cache
     * @return return true if partner logo is in the cache, false otherwise.
     */
    public boolean hasPartnerLogoInCache(Context applicationContext) {
      // Both logo URLs act as the keys in persistence instance 1.
      String defaultLogoUrl = PartnerSettings.getDefaultTabbarPartnerLogoUrl(applicationContext);
      String selectedLogoUrl = PartnerSettings.getSelectedTabbarPartnerLogoUrl(applicationContext);
      // An empty or missing URL means no logo is configured, so the answer is false without
      // touching the store.
      if (TextUtils.isEmpty(defaultLogoUrl) || TextUtils.isEmpty(selectedLogoUrl)) {
        return false;
      }
      // True only when both the default and the selected entries exist and each has a stream.
      Business.InputAtom defaultLogoInputAtom = Persistence
          .getInstance(1)
          .extractInputStream(defaultLogoUrl);
      Business.InputAtom selectedLogoInputAtom = Persistence
          .getInstance(1)
          .extractInputStream(selectedLogoUrl);
      return defaultLogoInputAtom != null && defaultLogoInputAtom.inputStream != null &&
          selectedLogoInputAtom != null && selectedLogoInputAtom.inputStream != null;
    }

    /**
     * Get partner logos in the database and then decoded them.
     * @return a Pair of 2 bitmaps.
     * By construction, first element of the pair is the normal logo and
     * second element of the pair is the logo in selected state.
     */
    public final Pair<Bitmap, Bitmap> getPartnerLogoPair(Context applicationContext) {
      // Same key lookup as hasPartnerLogoInCache, then both streams are decoded.
      String defaultLogoUrl = PartnerSettings.getDefaultTabbarPartnerLogoUrl(applicationContext);
      String selectedLogoUrl = PartnerSettings.getSelectedTabbarPartnerLogoUrl(applicationContext);
      if (TextUtils.isEmpty(defaultLogoUrl) || TextUtils.isEmpty(selectedLogoUrl)) {
        return null;
      }
      Business.InputAtom defaultLogoInputAtom = Persistence
          .getInstance(1)
          .extractInputStream(defaultLogoUrl);
      Business.InputAtom selectedLogoInputAtom = Persistence
          .getInstance(1)
          .extractInputStream(selectedLogoUrl);
      // Returns null if either logo is missing, so callers get both logos or none.
      if (defaultLogoInputAtom == null || defaultLogoInputAtom.inputStream == null ||
          selectedLogoInputAtom == null || selectedLogoInputAtom.inputStream == null) {
        return null;
      }
      // Both streams are decoded with the inherited convertInputStreamToBitmap, passing null for
      // the other arguments.
      Bitmap defaultLogo = convertInputStreamToBitmap(defaultLogoInputAtom.inputStream,
                                                      null,
                                                      null, null);
      Bitmap selectedLogo = convertInputStreamToBitmap(selectedLogoInputAtom.inputStream,
                                                       null,
                                                       null, null);
      // A decode that gives null for either logo also makes the whole pair null.
      if (defaultLogo == null || selectedLogo == null) {
        return null;
      }
      return new Pair<>(defaultLogo, selectedLogo);
    }

    /**
     * Construct a state list drawable from tabbar partner logos downloaded data.
     * @return a state list drawable if data are available in the cache, null otherwise.
     * @see PersistentImageCacheInstructions#hasPartnerLogoInCache(Context)
     */
    public StateListDrawable getPartnerTabbarLogoDrawable(Context applicationContext) {
      Pair<Bitmap, Bitmap> logos = getPartnerLogoPair(applicationContext);
      if (logos != null) {
        // States are tried in the order they were added and the first match wins, so the wild-card
        // default must come last or it would hide the selected variants.
        StateListDrawable stateListDrawable = new StateListDrawable();
        Resources res = applicationContext.getResources();
        // Checked, focused and pressed all show the selected logo; each state gets its own
        // BitmapDrawable wrapping the same bitmap.
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, new BitmapDrawable(res, logos.second));
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, new BitmapDrawable(res, logos.second));
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(res, logos.second));
        stateListDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(res, logos.first));
        return stateListDrawable;
      }
      return null;
    }

    /**
     * Get partner logo for the shortcut downloaded data.
     * @return bitmap of partner logo if data are available in the cache, null otherwise.
     * @see PersistentImageCacheInstructions#hasPartnerLogoInCache(Context)
     */
    public Bitmap getPartnerLogoForShortcut(Context applicationContext) {
      // The shortcut uses the selected variant, the second element of the pair, and null when the
      // pair cannot be built.
      Pair<Bitmap, Bitmap> logos = getPartnerLogoPair(applicationContext);
      return logos != null ? logos.second : null;
    }
  }
  /**
   * Abstract base that only forwards the I18N texts and the issue analyzer to the default handler;
   * getExceptionHandler creates it as an anonymous subclass.
   */
  public abstract static class EpresseExceptionHandler
      extends ExceptionHandlers.DefaultExceptionHandler {
      public EpresseExceptionHandler(SmartApplication.I18N i18n, ActivityController.IssueAnalyzer issueAnalyzer) {
      super(i18n, issueAnalyzer);
    }
  }

  /**
   * Image specs read by CacheInstructions during binding: whether to turn off layout requests
   * while the image is set, which parent to resize, and whether to round or mask the bitmap.
   */
  public static class DisableRequestLayoutImageSpecs
      extends DownloadSpecs.TemporaryImageSpecs {

    /**
     * Read by computeDisableRequestLayout to wrap setting the image in
     * setRequestLayoutDisabled(true/false) on SmartViewExtension views.
     */
    public final boolean disableLayoutRequest;

    /**
     * When true, onBindBitmap wraps the bitmap in a RoundedBitmapDrawable.
     */
    public final boolean shouldBeRounded;

    /**
     * Null turns off resizeParentViewIfNeeded for these specs.
     */
    public final View parentViewToResize;

    /**
     * When true, onBindBitmap draws a gradient from firstMaskColor to lastMaskColor over the
     * bitmap.
     */
    public final boolean isMaskEnabled;

    public final int firstMaskColor;

    public final int lastMaskColor;

    /**
     * Shortest form: no parent to resize, no rounding and no mask.
     */
    public DisableRequestLayoutImageSpecs(int imageResourceId, boolean disableLayoutRequest) {
      this(imageResourceId, disableLayoutRequest, null, false);
    }

    public DisableRequestLayoutImageSpecs(int imageResourceId, boolean disableLayoutRequest,
                                          View parentViewToResize, boolean shouldBeRounded) {
      // Both mask colors get the same default value, so the mask, when enabled later, is a flat
      // tint.
      this(imageResourceId, disableLayoutRequest, parentViewToResize, shouldBeRounded, false, 0x1A000000, 0x1A000000);
    }

    public DisableRequestLayoutImageSpecs(int imageResourceId, boolean disableLayoutRequest,
                                          View parentViewToResize, boolean shouldBeRounded, boolean isMaskEnabled) {
      this(imageResourceId, disableLayoutRequest, parentViewToResize, shouldBeRounded, isMaskEnabled, 0x1A000000, 0x1A000000);
    }

    public DisableRequestLayoutImageSpecs(int imageResourceId, boolean disableLayoutRequest,
                                          View parentViewToResize, boolean shouldBeRounded, boolean isMaskEnabled,
                                          int maskColor) {
      // One mask color used for both ends gives a flat tint rather than a gradient.
      this(imageResourceId, disableLayoutRequest, parentViewToResize, shouldBeRounded, isMaskEnabled, maskColor, maskColor);
    }

    public DisableRequestLayoutImageSpecs(int imageResourceId, boolean disableLayoutRequest,
                                          View parentViewToResize, boolean shouldBeRounded, boolean isMaskEnabled,
                                          int firstMaskColor, int lastMaskColor) {
      // Every shorter constructor ends here, so the placeholder id always reaches
      // TemporaryImageSpecs.
      super(imageResourceId);
      this.disableLayoutRequest = disableLayoutRequest;
      this.shouldBeRounded = shouldBeRounded;
      this.parentViewToResize = parentViewToResize;
      this.isMaskEnabled = isMaskEnabled;
      this.firstMaskColor = firstMaskColor;
      this.lastMaskColor = lastMaskColor;
    }
  }

  /**
   * Shared, stateless instruction instances; each one picks a cache instance and a URL rule, so
   * callers choose one of them for each image request.
   */
  public static final DownloadInstructions.Instructions DEFAULT_CACHE_IMAGE_INSTRUCTIONS = new CacheInstructions();

  public static final DownloadInstructions.Instructions ISSUE_CACHE_IMAGE_INSTRUCTIONS = new IssueCacheInstructions();

  public static final DownloadInstructions.Instructions ENEIDE_CACHE_IMAGE_INSTRUCTIONS = new EpresseCacheInstructions();

  /**
   * Same class as PERSISTENT_CACHE_IMAGE_INSTRUCTIONS but a separate instance with the general
   * interface type; only the field below exposes the logo helpers.
   */
  public static final DownloadInstructions.Instructions ENEIDE_OFFLINE_CACHE_IMAGE_INSTRUCTIONS = new PersistentImageCacheInstructions();

  public static final PersistentImageCacheInstructions PERSISTENT_CACHE_IMAGE_INSTRUCTIONS = new PersistentImageCacheInstructions();

  /**
   * Created in onCreateCustom with a sub-token rule that gives no sub-tokens.
   */
  public static TokenKeeper<TokenKind> tokenKeeper;

  public static SmartAppUpdateManager smartAppUpdateManager;

  public static SmartAppRatingManager smartAppRatingManager;

  /**
   * Registered for activity lifecycle callbacks in onCreateCustom.
   */
  public static final ReaderLifecycleCallBack readerLifecycleCallback = new ReaderLifecycleCallBack();

  // Batch
  public static final EpresseAnalyticsSender epresseAnalyticsSender =
      new EpresseAnalyticsSender(true);
  // Batch
  public static final EpresseBatchAnalyticsSender batchAnalyticsSender =
      new EpresseBatchAnalyticsSender(true);
  // Google Analytics
  public static GoogleAnalyticsAnalyticsSender googleAnalyticsSender;

  /**
   * Current remote configuration, null until set; it changes only through setConfiguration, which
   * setNewConfiguration calls when the value differs.
   */
  public static Configuration configuration;

  public static ApplicationConstants applicationConstants;
  // Twitter
  public static MoPubConversionTracker twitterConversionTracker;

  /**
   * Created and bound in onCreateCustom on every Android version.
   */
  public static DownloadServiceConnection downloadServiceConnection;
  // Firebase
  public enum FirebaseUserAttributesName {
    /**
     * Each constant name is used, through name(), as a user property key in the bundles sent to
     * logUserProperties, so renaming a constant changes the key that is sent.
     */
    source,
    versionCode,
    initialVersionCode,
    session_count,
    identifie,
    epresseId,
    userEmail,
    isOrangeCustomer,
    credits_restants,
    client,
    utilisation_credits,
    achat_unite,
    souscription_revue_de_presse,
    souscription_newsletter,
    optin_bonsplans,
    optin_dl_post_achat,
    optin_dl_wifi,
    typeOffre
  }

  /**
   * Stays null when obtaining the device token throws, since onCreateCustom only prints the
   * exception.
   */
  public String deviceToken;

  public String getDeviceToken() {
    return deviceToken;
  }

  public static Configuration getConfiguration() {
    return configuration;
  }

  /**
   * Fetches the configuration, from cache or not as fromCache says, and returns the stored one,
   * which is still the old value when the fetch returns null while a configuration is already set;
   * CacheException reaches the caller.
   */
  public static Configuration getConfigurationAndUpdate(boolean fromCache) throws Values.CacheException {
    setNewConfiguration(WebServicesWrapper.getEpresseServicesInstance().getConfiguration(fromCache));
    return configuration;
  }

  /**
   * Replaces when nothing is stored yet, even with null, or when the new value is non-null and not
   * equal. Example: stored A, new null keeps A; stored A, new B equal to A keeps A.
   */
  public static void setNewConfiguration(Configuration configuration) {
    // On remplace la configuration si elle a changé
    if (null == EpresseApplication.configuration ||
          (configuration != null && !configuration.equals(EpresseApplication.configuration))) {
      setConfiguration(configuration);
    }
  }

  public static void setConfiguration(Configuration configuration) {
    EpresseApplication.configuration = configuration;
  }

  public static ApplicationConstants getApplicationConstants() {
    return applicationConstants;
  }

  /***
   * Returns the MoPub twitter conversion tracker
   * @return the MoPub twitter conversion tracker
   */
  public static MoPubConversionTracker getTwitterConversionTracker() {
    return twitterConversionTracker;
  }

  /**
   * Returns the connectivity helper object.
   *
   * @return the connectivity helper object
   */
  public EpresseConnectivityListener getConnectivityListener() {
    // Resolved from Koin on each call, so it only works after KoinKt.start has run in
    // onCreateCustom.
    return  KoinJavaComponent.get(EpresseConnectivityListener.class);
  }

  public static EpresseAnalyticsSender getEpresseAnalyticsSender() {
    return epresseAnalyticsSender;
  }

  public static EpresseBatchAnalyticsSender getBatchAnalyticsSender() {
    return batchAnalyticsSender;
  }

  public static GoogleAnalyticsAnalyticsSender getGoogleAnalyticsAnalyticsSender() {
    return googleAnalyticsSender;
  }

  public static SmartAppUpdateManager getSmartAppUpdateManager() {
    return smartAppUpdateManager;
  }

  public static SmartAppRatingManager getSmartAppRatingManager() {
    return smartAppRatingManager;
  }

  public static DownloadServiceConnection getDownloadServiceConnection() { return downloadServiceConnection; }

  public static TokenKeeper<TokenKind> getTokenKeeper() {
    return tokenKeeper;
  }

  /**
   * Runs once at process start; several steps depend on earlier ones, such as Koin before any
   * KoinJavaComponent.get, and the persistence arrays and counts before any cache read.
   */
  @Override
  public void onCreateCustom() {
    try {
      // A failure here is only printed, and start-up goes on with a null deviceToken.
      this.deviceToken = DocumentDownloader.Companion.deviceToken(null);
    } catch (DeviceIdentifierException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Created before the super call and before the thread-pool sizing below, which reads its
    // low-memory and low-graphics flags.
    applicationConstants = new ApplicationConstants(getResources());
    FacebookSdk.sdkInitialize(getApplicationContext());
    super.onCreateCustom();
    logDeviceInformation();

    // Lance koin
    KoinKt.start(this);

    // On ecoute le status de la connexion
    KoinJavaComponent.<EpresseConnectivityListener> get(EpresseConnectivityListener.class).register();

    // Applique une politique de redirection
    ActivityController.getInstance().registerRedirector(KoinJavaComponent.get(ActivityController.Redirector.class));

    // Batch
    // Active/désactive batch
    epresseAnalyticsSender.setEnabled(getApplicationContext(), true);
    // Active/Désactive le log en debug si besoin
    epresseAnalyticsSender.enableDevMode(false);

    batchAnalyticsSender.setEnabled(getApplicationContext(), true);
    // activation des log si nécessaire
    batchAnalyticsSender.enableDevelopmentLog(false);

    // Activate Google Analytics
    googleAnalyticsSender = new GoogleAnalyticsAnalyticsSender(getApplicationContext(), true, getString(R.string.googleAnalyticsIndentifier));
    googleAnalyticsSender.setEnabled(getApplicationContext(), true);

    // Mise à jour des chemin
    Persistence.CACHE_DIRECTORY_PATHS = new String[]{
      getFilesDir().getAbsolutePath(),
      getFilesDir().getAbsolutePath(),
      getCacheDir().getPath(),
      getCacheDir().getPath(),
      getCacheDir().getPath()};
    DbPersistence.FILE_NAMES = new String[]{
      "cache.db",
      "cache.db",
      "cache.db",
      "cache.db",
      "cache.db"};

    DbPersistence.TABLE_NAMES = new String[]{
      "data",
      "images",
      "data",
      "images",
      "blurred_images"};

    // The count matches the five entries of each array: 0 files/data, 1 files/images, 2
    // cache/data, 3 cache/images, 4 cache/blurred_images, all in the file cache.db.
    Persistence.INSTANCES_COUNT = 5;
    Persistence.IMPLEMENTATION_FQN = DbPersistence.class.getName();
    BitmapDownloader.INSTANCES_COUNT = 1;
    // The density is cast to long before multiplying, so the fraction is dropped. Example: density
    // 2.625 gives 30 × 1024 × 1024 × 2 = 62,914,560 bytes, while the low mark stays at 5 × 1024 ×
    // 1024 = 5,242,880.
    BitmapDownloader.HIGH_LEVEL_MEMORY_WATER_MARK_IN_BYTES = new long[]{(long) (30 * 1024 * 1024) * (long) getResources().getDisplayMetrics().density};
    BitmapDownloader.LOW_LEVEL_MEMORY_WATER_MARK_IN_BYTES = new long[]{(long) (5) * 1024 * 1024};

    // Nombre de threads utilisés pour le transformation des images
    int preThreadPoolSize = applicationConstants.isLowMemoryDevice||applicationConstants.isLowGraphicDevice?2:4;
    // Nombre de threads utilisés pour le téléchargement des images
    int downloadThreadPoolSize = applicationConstants.isLowMemoryDevice||applicationConstants.isLowGraphicDevice?4:8;
    // Low-memory or low-graphics devices get 2 transform and 4 download threads; other devices get
    // 4 and 8.
    BasisBitmapDownloader.setPreThreadPoolSize(preThreadPoolSize);
    BasisBitmapDownloader.setDownloadThreadPoolSize(downloadThreadPoolSize);

    SharedPreferences preferences = getPreferences();

    // Set up before the token keeper and the analytics bundle below.
    ConfigurationLoader.ConfigurationFactory.initialize(getApplicationContext());

    tokenKeeper = new TokenKeeper<>(this, getPackageName());
    // The switch has only a default branch, so every token kind returns null, which means no token
    // expands into sub-tokens.
    tokenKeeper.setTokenMultiplier(new TokenKeeper.TokenMultiplier<TokenKind>() {
      @Override
      public TokenKind[] getSubTokens(TokenKind token) {
        switch (token.tokenKindType) {
          default:
            return null;
        }
      }
    });
    AppEventsLogger.activateApp(this);

    EpresseApplication_extKt.initBatch(this);

    // Realm must be initialised before the default configuration is set and before any database
    // access.
    Realm.init(getApplicationContext());
    // Schema version 3, with EpresseRealmMigration upgrading databases stored with an older schema
    // version.
    RealmConfiguration config =
        new RealmConfiguration.Builder()
            .schemaVersion(3L)
            .migration(new EpresseRealmMigration(getApplicationContext())).build();
    Realm.setDefaultConfiguration(config);

    // Records the previous app version in preferences before the session count and user attributes
    // are computed.
    handleUpdateMigration();

    // Before Android O the download service is also started explicitly; from O on it is only
    // bound.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      Intent intent = new Intent(getApplicationContext(), DownloadService.class);
      startService(intent);
    }
    downloadServiceConnection =  new DownloadServiceConnection();
    downloadServiceConnection.bindService(getApplicationContext());

    // Collects the user properties for this launch and sends them in one logUserProperties call
    // further down.
    Bundle firebaseBundle = new Bundle();
    // On envoi la version d'initialisation de l'app afin de savoir à quels moments certaines modifications sont
    // appliquées
    if (!preferences.getBoolean("isInitialised", false)) {
      // The isInitialised flag makes this value go out only on the first launch that sees the flag
      // unset; commit writes it at once so a crash later in start-up does not resend it.
      firebaseBundle.putInt(FirebaseUserAttributesName.initialVersionCode.name(),
          135);
      preferences.edit().putBoolean("isInitialised", true).commit();
    }
    // Create a new boolean and preference and set it to true
    if (!preferences.getBoolean("source", false)) {
      // The source preference is a one-time flag in the same way: once set, the source attribute
      // is not sent again.
      firebaseBundle.putString(FirebaseUserAttributesName.source.name(),
          "playStore");
      preferences.edit().putBoolean("source", true).commit();
    }
    // Stored with apply, which writes in the background, unlike the one-time flags above.
    boolean isWiFiOnly = isDeviceWiFiOnly();
    preferences.edit().putBoolean("isDeviceWiFiOnly", isWiFiOnly).apply();

    // The value returned by getAndIncrementSessionCount is reported as session_count on every
    // launch.
    int sessionCount = UserSettingsKt.getAndIncrementSessionCount(preferences);
    firebaseBundle.putInt(FirebaseUserAttributesName.session_count.name(), sessionCount);

    try {
      // Any failure reading the user only logs a warning, and the bundle is then sent without the
      // identifie, isOrangeCustomer and epresseId keys.
      User user = KoinJavaComponent.<UserDatabase> get(UserDatabase.class).getUser();
      boolean isLoggedOn = user != null && user.hasValidIdentifiers();
      firebaseBundle.putBoolean(FirebaseUserAttributesName.identifie.name(), isLoggedOn);
      firebaseBundle.putBoolean(FirebaseUserAttributesName.isOrangeCustomer.name(), isLoggedOn && UserSettingsKt.isOrangeCustomer(this));
      // epresseId is sent as an empty string when no user is logged on, so the key is present
      // either way.
      firebaseBundle.putString(FirebaseUserAttributesName.epresseId.name(), isLoggedOn ? user.getEpresseId() : "");
    } catch (Exception exception) {
      if (log.isWarnEnabled()) {
        log.warn("Unable to get user infos", exception);
      }
    }
    // The tracker is stored statically before reportAppOpen, because the getter reads that field.
    twitterConversionTracker = new MoPubConversionTracker(this);
    getTwitterConversionTracker().reportAppOpen();

    firebaseBundle.putBoolean(FirebaseUserAttributesName.optin_dl_post_achat.name(), SettingsFragment.isAutomaticDownloadEnabledAfterPurchase(preferences));
    firebaseBundle.putBoolean(FirebaseUserAttributesName.optin_dl_wifi.name(), SettingsFragment.isAutomaticDownloadEnabledOnlyOnWifi(preferences));
    // The fixed value 135 is reported here as versionCode on every launch, next to the one-time
    // initialVersionCode.
    firebaseBundle.putInt(FirebaseUserAttributesName.versionCode.name(), 135);
    getEpresseAnalyticsSender().logUserProperties(this, firebaseBundle);

    registerActivityLifecycleCallbacks(readerLifecycleCallback);

    try {
      // If creating the job manager throws a RuntimeException, the job API is forced to the API-14
      // path with GCM turned off, and creation is tried once more; a second failure is not caught.
      JobManager.create(this).addJobCreator(new EpresseJobCreator());
    } catch (java.lang.RuntimeException exception) {
      if (log.isWarnEnabled()) {
        log.warn("Broadcast receiver and services are disabled, we switch voluntary to the AlarmManager System", exception);
      }
      JobConfig.setForceAllowApi14(true);
      JobConfig.setApiEnabled(JobApi.GCM, false);
      JobManager.create(this).addJobCreator(new EpresseJobCreator());
    }


    // Projet Imager
    com.elvavia.logger.Logger.Companion.add(new CrashlyticsLogger());
    com.elvavia.logger.Logger.Companion.add(new MatomoLogger(this));
    LeakCanary_extKt.configureLeakCanary();

    // Firebase is set up after the loggers and before the update and rating managers are created
    // through the extension functions.
    FirebaseApp.initializeApp(this);
    smartAppUpdateManager = EpresseApplication_extKt.initUpdatePopupManager(this);
    smartAppRatingManager = EpresseApplication_extKt.initAppRatingManager(this);
  }

  /**
   * True unless some network entry is of mobile type, and also true when the ConnectivityManager
   * is missing. Example: entries for wifi and mobile give false; only wifi gives true.
   */
  public final boolean isDeviceWiFiOnly() {
    final ConnectivityManager connMgr =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo[] networkInfos = null;
    boolean isWiFiOnly;
    if (connMgr == null) {
      // Unknown
      isWiFiOnly = true;
    } else {
      // getAllNetworkInfo is a deprecated platform call; null entries in its array are skipped.
      networkInfos = connMgr.getAllNetworkInfo();
      isWiFiOnly = true;
      for (NetworkInfo networkInfo : networkInfos) {
        if (networkInfo == null) {
          continue;
        }
        // Si une connexion mobile existe
        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
          // The first mobile entry settles the answer, so the loop stops there.
          isWiFiOnly = false;
          break;
        }
      }
    }
    return isWiFiOnly;
  }

  @Override
  public I18N getI18N() {
    // Texts the framework shows for problems and connectivity errors; the same string resource is
    // passed as both connectivity texts.
    return new I18N(getText(R.string.problem), getText(R.string.unavailable_item),
        getText(R.string.unavailable_service),
        getText(R.string.error_no_connection_description),
        getText(R.string.error_no_connection_description),
        getText(R.string.unhandled_problem),
        getString(R.string.application_name),
        getText(R.string.dialog_button_unhandled_problem),
        getString(R.string.progress_dialog_message_unhandled_problem));
  }

  @Override
  public void onSetupExceptionHandlers() {
    // Turns on Crashlytics collection, which the handler's reportIssueIfNecessary then uses
    // through recordException.
    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    crashlytics.setCrashlyticsCollectionEnabled(true);
  }

  @Override
  public void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Runs after super.attachBaseContext because MultiDex needs the base context attached to load
    // the secondary dex files.
    MultiDex.install(this);
  }

  @Override
  public ActivityController.Interceptor getInterceptor() {

    // The three interceptors are created once per getInterceptor call and shared by every event
    // the returned interceptor receives.
    final EpresseInterceptor epresseInterceptor = new EpresseInterceptor();
    final LoadingAndErrorInterceptor loadingAndErrorInterceptor =
        new EpresseLoadingAndErrorInterceptor();
    final DownloadInterceptor downloadInterceptor = new DownloadInterceptor();
    // Sends each lifecycle event to six handlers in a fixed order: app logic, loading and error
    // UI, downloads, then the three analytics senders.
    return new ActivityController.Interceptor() {

      @Override
      public void onLifeCycleEvent(final Activity activity, final Object componentInvoker, final ActivityController.Interceptor.InterceptorEvent lifeCycle) {

        epresseInterceptor.onLifeCycleEvent(activity, componentInvoker, lifeCycle);

        loadingAndErrorInterceptor.onLifeCycleEvent(activity, componentInvoker, lifeCycle);

        downloadInterceptor.onLifeCycleEvent(activity, componentInvoker, lifeCycle);

        epresseAnalyticsSender.onLifeCycleEvent(activity, componentInvoker, lifeCycle);

        batchAnalyticsSender.onLifeCycleEvent(activity, componentInvoker, lifeCycle);

        // googleAnalyticsSender is read when the event arrives, so it must have been set in
        // onCreateCustom before the first event.
        googleAnalyticsSender.onLifeCycleEvent(activity, componentInvoker, lifeCycle);

      }

    };
  }

  @Override
  public ActivityController.ExceptionHandler getExceptionHandler() {

    // Builds the handler with this application's texts and a default issue analyzer, and changes
    // how failures are reported and shown.
    return new EpresseExceptionHandler(getI18N(), new ActivityController.IssueAnalyzer.DefaultIssueAnalyzer(getApplicationContext())) {

      @Override
      public boolean onActivityExceptionFallback(final Activity activity,
                                                 final Object component,
                                                 final Throwable throwable) {
        // Activity fallbacks are always reported as guarded before the default handling runs.
        reportIssueIfNecessary(true, throwable);
        return super.onActivityExceptionFallback(activity, component, throwable);
      }

      @Override
      public void reportIssueIfNecessary(final boolean isGuarded,
                                         final Throwable throwable) {
        // Only guarded failures that are not connectivity problems go to Crashlytics, so lost
        // network is not recorded as a crash.
        if (isGuarded && !ActivityController.IssueAnalyzer.isAConnectivityProblem(throwable)) {
          FirebaseCrashlytics.getInstance().recordException(throwable);

          // The stack trace text is built only when debug logging is on, then written at warn
          // level.
          if (log.isDebugEnabled()) {
            final StringWriter writer = new StringWriter();
            throwable.printStackTrace(new PrintWriter(writer));
            log.warn("We will report the following exception with stacktrace : " + writer.toString());
          }
        }
      }

      @Override
      public boolean onBusinessObjectAvailableExceptionFallback(final Activity activity,
                                                                final Object component,
                                                                final LifeCycle.BusinessObjectUnavailableException exception) {
        // We hook the scenario we desire, and then pass the rest to the default exception handler
        if (ActivityController.IssueAnalyzer.searchForCause(exception, EpresseServices.InvalidReminderTokenException.class) != null) {
          // An invalid reminder token anywhere in the cause chain warns and disconnects the user
          // and stops further handling.
          MainActivity.warnAndDisconnectUser(activity, -1003);
          return true;
        }
        // Displays an error when the component is a Smartable and the activity
        // is EpresseActivity.
        if (component instanceof Smartable && activity instanceof EpresseActivity)
        {
          // A Smartable component inside an EpresseActivity gets its error shown by the activity
          // on the UI thread; this check comes before the 4xx check, so those components do not
          // reach it.
          final Smartable smartableFragment = (Smartable) component;
          final EpresseActivity containerActivity = (EpresseActivity) activity;
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              containerActivity.reportBusinessObjectUnavailableException(smartableFragment, exception, false);
            }
          });
          return true;
        }
        // Client errors are handed to the fragment's retry aggregate instead of being reported as
        // issues.
        if (checkNotFoundException(activity, component, exception)) {
          return true;
        }
        // Every other unavailable business object is reported as guarded and then passed to the
        // default handler.
        reportIssueIfNecessary(true, exception);
        return super.onBusinessObjectAvailableExceptionFallback(activity, component, exception);
      }

      @Override
      public boolean onContextExceptionFallback(final boolean isGuarded,
                                                final Context context,
                                                final Throwable throwable) {
        // Context and generic fallbacks pass the caller's isGuarded flag through to reporting
        // before the default handling.
        reportIssueIfNecessary(isGuarded, throwable);
        return super.onContextExceptionFallback(isGuarded, context, throwable);
      }

      @Override
      public boolean onExceptionFallback(boolean isGuarded, Throwable throwable) {
        reportIssueIfNecessary(isGuarded, throwable);
        return super.onExceptionFallback(isGuarded, throwable);
      }

      @Override
      public boolean handleOtherCauses(final Activity activity,
                                       final Object invoker,
                                       final Throwable exception) {
        // The detached-fragment check runs first and marks the failure as handled without showing
        // anything to the user.
        if (checkDetachedFragmentProblem(activity, invoker, exception)) {
          return true;
        }
        if (checkGuardedException(activity, invoker, exception)) {
          return true;
        }
        return super.handleOtherCauses(activity, invoker, exception);
      }

      @Override
      public boolean handleConnectivityProblemInCause(final Activity activity, final Object invoker,
                                                      final Throwable exception,
                                                      final ExceptionHandlers.AbstractExceptionHandler.ConnectivityUIExperience connectivityUIExperience) {
        // Returning false leaves connectivity problems found in a cause to the other checks and
        // fallbacks.
        return false;
      }

      // Shows a guarded command's message, or the no-connection text when the cause is a
      // connectivity problem, as a long toast on the UI thread; any other exception returns false.
      public final boolean checkGuardedException(final Activity activity, final Object invoker,
                                                 final Throwable exception) {
        if (exception instanceof SmartCommands.GuardedException) {
          final SmartCommands.GuardedException guardedException = (SmartCommands.GuardedException) exception;
          String message;
          if (ActivityController.IssueAnalyzer.isAConnectivityProblem(exception)) {
            message = getString(R.string.error_no_connection_description);
          } else {
            message = guardedException.displayMessage;
          }
          final String toastMessage = message;
          activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
              Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();
            }

          });
          return true;
        }
        return false;
      }

      /**
       * Si l'exception correspond à la suite d'un problème d'appel à un fragment si celui n'est pas/plus attaché à l'activité
       */
      public final boolean checkDetachedFragmentProblem(final Activity activity, final Object invoker,
                                                        final Throwable exception) {
        // With a non-null invoker, any IllegalStateException in the cause chain counts as the
        // detached-fragment case; with a null invoker it never does.
        if (invoker != null) {
          return ActivityController.IssueAnalyzer.searchForCause(exception, IllegalStateException.class) != null;
        }
        return false;
      }

      public final boolean checkNotFoundException(final Activity activity, final Object component,
                                                  final LifeCycle.BusinessObjectUnavailableException exception) {
        // Looks for a web service call failure anywhere in the cause chain.
        final WebServiceClient.CallException callException = (WebServiceClient.CallException) ActivityController.IssueAnalyzer.searchForCause(exception, WebServiceClient.CallException.class);
        // Status 400 to 499 inclusive counts as a client error; the component must also be
        // Smarted, and its aggregate is cast to EpresseFragmentAggregate.
        if (callException != null && callException.getStatusCode() >= 400 && callException.getStatusCode() < 500) {
          // It is a 4xx problem
          if (component instanceof Smarted) {
            ((EpresseFragmentAggregate) ((Smarted) component).getAggregate()).getLoadingErrorAndRetryAggregate()
                .reportBusinessObjectUnavailableException(exception);
            return true;
          }
        }
        return false;
      }

    };
  }

  /**
   * Met à jour, au plus une fois par jour, les informations de newsletter de l'utilisateur
   */
  public static void sendUserAppInfo(final Context applicationContext, User userIdentifiers) {
    // Throttles the newsletter user properties to at most one send per 24 hours, storing the time
    // of the last successful send under newsLetterLastUpdate, with -1 meaning never sent.
    final SharedPreferences sharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(applicationContext);
    // Example: a send 23 hours ago gives a diff of 82,800,000 ms, which is not above 86,400,000,
    // so nothing is done.
    long lastTime = sharedPreferences.getLong("newsLetterLastUpdate", -1);
    Date lastUpdatedDate = new Date(lastTime);
    Date date = new Date();
    long diff = date.getTime() - lastUpdatedDate.getTime();
    // On check si la date a été initialisée et date de moins d'un jour
    if (lastTime != -1 && diff <= 24 * 60 * 60 * 1000) {
      // The level check is for info while the message is logged at debug level; the same pairing
      // is used in the branches below.
      if (SmartApplication.log.isInfoEnabled()) {
        SmartApplication.log
            .debug("The last update of the user's newsletter info is less than one day, we do nothing");
      }
    } else {
      if (lastTime == -1) {
        if (SmartApplication.log.isInfoEnabled()) {
          SmartApplication.log
              .debug("The last update of the user's newsletter info has never been set yet, so we set up one");
        }
      }
      else {
        if (SmartApplication.log.isInfoEnabled()) {
          SmartApplication.log
              .debug("The last update of the user's newsletter info is more than one day");
        }
      }
      final Bundle firebaseLastVersion = new Bundle();

      com.evdarix.standalone.app.giepresse.bo.epresse.User.UserResponseValue userResponseValue = null;
      // Cache and call failures are ignored here, leaving the value null, so no properties are
      // sent and the timestamp is not moved.
      try {
        userResponseValue = WebServicesWrapper.getEpresseServicesInstance().getUser(false, userIdentifiers.getEpresseId());
      } catch (Values.CacheException e) {
      } catch (WebServiceClient.CallException e) {
      }
      // Daily maps to the newsletter key, weekly to the press review key and deals to the deals
      // opt-in key.
      if (userResponseValue != null) {
        if (SmartApplication.log.isInfoEnabled()) {
          SmartApplication.log.debug("Send app info for newsletter with value : "
              + userResponseValue.users.newLetters.daily + "' and revue de presse with value '"
              + userResponseValue.users.newLetters.weekly + "'");
        }
        firebaseLastVersion.putBoolean(FirebaseUserAttributesName.souscription_newsletter.name(),
            userResponseValue.users.newLetters.daily);
        firebaseLastVersion.putBoolean(
            FirebaseUserAttributesName.souscription_revue_de_presse.name(),
            userResponseValue.users.newLetters.weekly);
        firebaseLastVersion.putBoolean(FirebaseUserAttributesName.optin_bonsplans.name(),
            userResponseValue.users.newLetters.deals);
        getEpresseAnalyticsSender().logUserProperties(applicationContext,
            firebaseLastVersion);
        // La valeur est actualisée si on a reçu la bonne réponse
        // et on fixe la date du prochain traitement
        if (SmartApplication.log.isInfoEnabled()) {
          SmartApplication.log.debug("We reset the next update with value : '" + date.getTime()
                  + "'");
        }
        // The timestamp is written only after a successful fetch, so a failed call is tried again
        // on the next call instead of waiting a day.
        sharedPreferences.edit().putLong("newsLetterLastUpdate", date.getTime()).commit();
      }
    }
  }

  /**
   * Called from onCreateCustom after Realm is set up, and delegates the version bookkeeping to
   * UserSettingsKt.
   */
  public final void handleUpdateMigration() {
    SharedPreferences preferences = getPreferences();
    UserSettingsKt.updatePreviousAppVersion(preferences);
  }

  @Override
  public int getLogLevel() {
    // android.util.Log.WARN
    return 5;
  }

  /**
   * Event names for the batch sender; name(String) replaces the word partnerName in a constant's
   * name. Example: deblocage_partnerName with "acme" gives "deblocage_acme".
   */
  public enum BatchEventName {
    clic_add_titre,
    clic_add_categorie,
    clic_add_offre,
    clic_bouquet,
    clic_bouquet_titre,
    clic_bouquet_categorie,
    clic_offre,
    clic_offre_titre,
    clic_offre_categorie,
    clic_offre_penelope,
    clic_achat_unite,
    clic_achat_unite_categorie,
    utilisation_coupon,
    abandon_achat_unite,
    abandon_achat_offre,
    abandon_achat_add,
    ajout_favoris,
    deblocage_titre,
    deblocage_categorie,
    ouverture_ecran,
    ouverture_titre,
    ouverture_titre_categorie,
    ouverture_categorie,
    ouverture_sous_categorie,
    deblocage_sous_categorie,
    achat_unite_titre,
    achat_unite_categorie,
    achat_unite_prix,
    achat_unite_eligible_add,
    achat_unite_eligible_credits,
    telechargement_titre_gratuit,
    articles_tabbar,
    articles_liste_mag,
    articles_liste_titre,
    articles_partager_mag,
    articles_partager_titre,
    articles_achat_mag,
    articles_achat_titre,
    articles_lire_mag,
    articles_lire_titre,
    articles_page_titre,
    deblocage_penelope,
    deblocage_ulysse,
    deblocage_partnerName,
    home_clic_article;

    /**
     * Constants that do not contain partnerName come back unchanged.
     */
    public String name(final String partnerName) {
      return name().replace("partnerName", partnerName);
    }
  }

  /**
   * Constant names are used as tag identifiers, so renaming a constant changes the identifier.
   */
  public enum BatchTagName {
    favoris_categories,
    favoris_titres
  }

  /**
   * Constant names are used as user attribute keys, so renaming a constant changes the key.
   */
  public enum BatchUserAttributesName {
    a_compte_orange,
    credits_restants,
    typeOffre
  }

  /**
   * Constant names are used as error event names, so renaming a constant changes the name that is
   * sent.
   */
  public enum AzMEErrorEventName {
    erreur_achat_unite_paiement,
    erreur_affichage_sommaire,
    erreur_feuilletage,
    erreur_utilisation_credit,
    erreur_appel_api_epresse,
    erreur_appel_api_elvavia,
    erreur_achat_offre_paiement,
    erreur_pendant_telechargement,
    erreur_suppression_favori,
    erreur_ajout_favori,
    article_vide
  }

  /**
   * Constant names are used as job names, so renaming a constant changes the name that is sent.
   */
  public enum AzMEJobName {
    utilisation_credit,
    authentification,
    achat_unite,
    achat_offre,
    telechargement,
    lecture
  }

  /**
   * Screen names for analytics; partnerName_kiosque is the only constant changed by name(String).
   */
  public enum AnalyticsScreenName {
    accueil_profil_menu,
    profil_plus_options,
    mes_favoris_titres,
    search,
    mes_favoris_categories,
    en_kiosque,
    mes_achats,
    configurer,
    incitation_connexion,
    connexion,
    categorie,
    visionneuse_pdf,
    titre,
    summary,
    orange_kiosque,
    premium_kiosque,
    ulysse_odyssee_popup_offre,
    ulysse_popup_offre,
    ulysse_souscription,
    ulysse_odyssee_souscription,
    articles_ecran_detail,
    articles_top_liste,
    articles_ecran_principal,
    partnerName_kiosque,
    privacy_policy,
    mon_compte,
    mes_credits,
    nos_offres;

    /**
     * Same substitution as BatchEventName.name(String): the partner name replaces the word
     * partnerName.
     */
    public String name(final String partnerName) {
      return name().replace("partnerName", partnerName);
    }
  }

  /**
   * Event names whose constants, some containing partnerName, are used as the event identifiers.
   */
  public enum AzMEEventName {
    consommation_coupons,
    clic_add,
    clic_bouquet,
    clic_achat_unite,
    achat_inapp_nondeclare,
    utilisation_credit_reussi,
    utilisation_credit_echec,
    abandon_achat_unite,
    clic_identifiez_vous,
    utilisateur_authentifié,
    authentification_annulee,
    connecte_suite_offre_bienvenue,
    non_connecte_suite_offre_bienvenue,
    clic_carrousel,
    clic_sommaire,
    clic_feuilleter,
    ajout_favori,
    suppression_favori,
    IAP_achat_unite_paiement_reussi,
    abandon_achat_offre,
    abandon_utilisation_credit,
    clic_lecture,
    telechargement_termine,
    sortie_visionneuse,
    clic_tri_par_titre,
    clic_tri_par_date,
    clic_filter,
    clic_suppression_edition,
    clic_se_deconnecter,
    IAP_achat_offre_reussi,
    clic_cgu,
    acquisition,
    achat_bouquet,
    achat_add,
    clic_telechargement,
    tuto_titre,
    profil_envoi_email,
    profil_partager_application,
    profil_noter_application,
    home_favoris,
    accueil_clic_titre,
    connexion_lancement,
    connexion_quitter,
    connexion_succes,
    connexion_echec,
    incitation_connexion_orange,
    incitation_connexion_login,
    incitation_connexion_passer,
    datasaver_clic,
    datasaver_clic_dialog,
    UpdateInfoDisplay,
    UpdateRecoDisplay,
    UpdateBlockingDisplay,
    UpdateInfoClick,
    UpdateRecoClick,
    UpdateBlockingClick,
    UpdateRecoClose,
    UpdateBlockingClose,
    Articles_tabbar,
    Articles_clic,
    Articles_rubriques,
    Articles_partager,
    Articles_achat,
    Articles_lire,
    Articles_page_titre,
    ulysse_popup_offre,
    ulysse_clic_essayer,
    ulysse_odyssee_popup_offre,
    ulysse_odyssee_clic_essayer,
    ulysse_titre_achat,
    ulysse_odyssee_titre_achat,
    premium_titre_achat,
    premium_info,
    ulysse_demarrage,
    premium_offre_achat,
    premium_credit_achat,
    orange_credits,
    premium_credits,
    non_premium_credits,
    non_premium_clic_abo,
    partnerName_credits,
    partnerName_titre_achat,
    partnerName_titre_kiosque_premium,
    clic_privacy_policy,
    ulysse_first_open,
    home_clic_article;

    /**
     * Replaces the word partnerName, so partnerName_credits with "acme" gives "acme_credits";
     * other constants are returned as they are.
     */
    public String name(final String partnerName) {
      return name().replace("partnerName", partnerName);
    }
  }

}
