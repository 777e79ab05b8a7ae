// Replacement for the maker's com.talvovel.droid4me.util.BitmapToolbox (not available), written from its callers:
// scales a bitmap into a given size the way an ImageView's scale type would.
package com.talvovel.droid4me.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.widget.ImageView;

public final class BitmapToolbox
{

  /**
   * @return a bitmap of the given size and configuration, in which the source is drawn as the scale type says
   *         (FIT_CENTER for the types that need a matrix)
   */
  public static Bitmap scale(Bitmap bitmap, ImageView.ScaleType scaleType, int width, int height, Bitmap.Config config, boolean recycleOriginal)
  {
    final float sourceWidth = bitmap.getWidth();
    final float sourceHeight = bitmap.getHeight();
    final Matrix matrix = new Matrix();
    final ImageView.ScaleType theScaleType = scaleType == null ? ImageView.ScaleType.FIT_CENTER : scaleType;
    switch (theScaleType)
    {
    case FIT_XY:
      matrix.setScale(width / sourceWidth, height / sourceHeight);
      break;
    case CENTER:
      matrix.setTranslate(Math.round((width - sourceWidth) / 2f), Math.round((height - sourceHeight) / 2f));
      break;
    case CENTER_CROP:
    {
      final float ratio = Math.max(width / sourceWidth, height / sourceHeight);
      matrix.setScale(ratio, ratio);
      matrix.postTranslate(Math.round((width - sourceWidth * ratio) / 2f), Math.round((height - sourceHeight * ratio) / 2f));
      break;
    }
    case CENTER_INSIDE:
    {
      final float ratio = Math.min(1f, Math.min(width / sourceWidth, height / sourceHeight));
      matrix.setScale(ratio, ratio);
      matrix.postTranslate(Math.round((width - sourceWidth * ratio) / 2f), Math.round((height - sourceHeight * ratio) / 2f));
      break;
    }
    case FIT_START:
    case FIT_END:
    case FIT_CENTER:
    default:
    {
      final float ratio = Math.min(width / sourceWidth, height / sourceHeight);
      final float factor = theScaleType == ImageView.ScaleType.FIT_START ? 0f : theScaleType == ImageView.ScaleType.FIT_END ? 1f : 0.5f;
      matrix.setScale(ratio, ratio);
      matrix.postTranslate(Math.round((width - sourceWidth * ratio) * factor), Math.round((height - sourceHeight * ratio) * factor));
      break;
    }
    }
    final Bitmap scaledBitmap = Bitmap.createBitmap(width, height, config == null ? Bitmap.Config.ARGB_8888 : config);
    new Canvas(scaledBitmap).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
    if (recycleOriginal == true && scaledBitmap != bitmap)
    {
      bitmap.recycle();
    }
    return scaledBitmap;
  }

  private BitmapToolbox()
  {
  }

}
