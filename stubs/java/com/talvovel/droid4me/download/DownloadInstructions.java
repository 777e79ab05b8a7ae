// Replacement for the maker's com.talvovel.droid4me.download.DownloadInstructions (not available), written from
// its callers: what the BitmapDownloader asks an image's instructions (its URL, its placeholder, a local stream of
// it, what to do of a downloaded stream, how to decode and show it).
package com.talvovel.droid4me.download;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

public final class DownloadInstructions
{

  public interface Instructions
  {

    /**
     * @return the URL of the image
     */
    String computeUrl(String bitmapUid, Object imageSpecs);

    /**
     * @return the placeholder shown while the image is fetched, or <code>null</code>
     */
    Bitmap hasTemporaryBitmap(View view, String bitmapUid, Object imageSpecs);

    void onBindTemporaryBitmap(View view, Bitmap bitmap, String bitmapUid, Object imageSpecs);

    /**
     * @return a local stream of the image, or <code>null</code> to download it
     */
    InputStream getInputStream(String bitmapUid, Object imageSpecs, String url, BasisDownloadInstructions.InputStreamDownloadInstructor instructor)
        throws IOException;

    InputStream downloadInputStream(String bitmapUid, Object imageSpecs, String url)
        throws IOException;

    /**
     * @return the stream to decode, once the given downloaded one has been read (for instance into a cache)
     */
    InputStream onInputStreamDownloaded(String bitmapUid, Object imageSpecs, String url, InputStream inputStream)
        throws IOException;

    Bitmap convertInputStreamToBitmap(InputStream inputStream, String bitmapUid, Object imageSpecs, String url);

    /**
     * @return <code>false</code> when the downloader should show the bitmap itself
     */
    boolean onBindBitmap(boolean isTransitionNeeded, View view, Bitmap bitmap, String bitmapUid, Object imageSpecs);

  }

  /**
   * Instructions with no placeholder and no local cache, which download from the URL and show the bitmap as it is.
   */
  public abstract static class AbstractInstructions
      implements Instructions
  {

    private static final int TIMEOUT_IN_MILLISECONDS = 10000;

    @Override
    public String computeUrl(String bitmapUid, Object imageSpecs)
    {
      return bitmapUid;
    }

    @Override
    public Bitmap hasTemporaryBitmap(View view, String bitmapUid, Object imageSpecs)
    {
      return null;
    }

    @Override
    public void onBindTemporaryBitmap(View view, Bitmap bitmap, String bitmapUid, Object imageSpecs)
    {
      if (view instanceof ImageView)
      {
        ((ImageView) view).setImageBitmap(bitmap);
      }
    }

    @Override
    public InputStream getInputStream(String bitmapUid, Object imageSpecs, String url, BasisDownloadInstructions.InputStreamDownloadInstructor instructor)
        throws IOException
    {
      return null;
    }

    @Override
    public InputStream downloadInputStream(String bitmapUid, Object imageSpecs, String url)
        throws IOException
    {
      final HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
      urlConnection.setConnectTimeout(TIMEOUT_IN_MILLISECONDS);
      urlConnection.setReadTimeout(TIMEOUT_IN_MILLISECONDS);
      final int statusCode = urlConnection.getResponseCode();
      if (statusCode < 200 || statusCode >= 300)
      {
        urlConnection.disconnect();
        throw new IOException("The image '" + url + "' answered " + statusCode);
      }
      return urlConnection.getInputStream();
    }

    @Override
    public InputStream onInputStreamDownloaded(String bitmapUid, Object imageSpecs, String url, InputStream inputStream)
    {
      return inputStream;
    }

    @Override
    public Bitmap convertInputStreamToBitmap(InputStream inputStream, String bitmapUid, Object imageSpecs, String url)
    {
      return inputStream == null ? null : BitmapFactory.decodeStream(inputStream);
    }

    @Override
    public boolean onBindBitmap(boolean isTransitionNeeded, View view, Bitmap bitmap, String bitmapUid, Object imageSpecs)
    {
      if (view instanceof ImageView)
      {
        ((ImageView) view).setImageBitmap(bitmap);
        return true;
      }
      return false;
    }

  }

  private DownloadInstructions()
  {
  }

}
