// Replacement for the maker's com.talvovel.droid4me.download.BasisBitmapDownloader (not available), written from
// its callers: fetches images in the background (a pool that looks in the memory and local caches, a pool that
// downloads), keeps the decoded bitmaps in memory between two water marks, and shows them on their views.
package com.talvovel.droid4me.download;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public abstract class BasisBitmapDownloader
{

  private static final String TAG = "BitmapDownloader";

  private static int preThreadPoolSize = 3;

  private static int downloadThreadPoolSize = 5;

  private static ThreadPoolExecutor preExecutor;

  private static ThreadPoolExecutor downloadExecutor;

  private static Handler mainHandler;

  private static final BasisDownloadInstructions.InputStreamDownloadInstructor INSTRUCTOR = new BasisDownloadInstructions.InputStreamDownloadInstructor()
  {
  };

  /**
   * @param size how many threads look for the images in the memory and local caches, and decode them
   */
  public static synchronized void setPreThreadPoolSize(int size)
  {
    preThreadPoolSize = size;
    resize(preExecutor, size);
  }

  /**
   * @param size how many threads download the images
   */
  public static synchronized void setDownloadThreadPoolSize(int size)
  {
    downloadThreadPoolSize = size;
    resize(downloadExecutor, size);
  }

  private static void resize(ThreadPoolExecutor executor, int size)
  {
    if (executor != null)
    {
      if (size > executor.getMaximumPoolSize())
      {
        executor.setMaximumPoolSize(size);
        executor.setCorePoolSize(size);
      }
      else
      {
        executor.setCorePoolSize(size);
        executor.setMaximumPoolSize(size);
      }
    }
  }

  private static synchronized ThreadPoolExecutor getPreExecutor()
  {
    if (preExecutor == null)
    {
      preExecutor = newExecutor("BitmapDownloader-pre", preThreadPoolSize);
    }
    return preExecutor;
  }

  private static synchronized ThreadPoolExecutor getDownloadExecutor()
  {
    if (downloadExecutor == null)
    {
      downloadExecutor = newExecutor("BitmapDownloader-download", downloadThreadPoolSize);
    }
    return downloadExecutor;
  }

  private static synchronized Handler getMainHandler()
  {
    if (mainHandler == null)
    {
      mainHandler = new Handler(Looper.getMainLooper());
    }
    return mainHandler;
  }

  private static ThreadPoolExecutor newExecutor(final String name, int size)
  {
    final AtomicInteger count = new AtomicInteger();
    final ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory()
    {
      @Override
      public Thread newThread(Runnable runnable)
      {
        final Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
      }
    });
    executor.allowCoreThreadTimeOut(true);
    return executor;
  }

  private final long highLevelMemoryWaterMarkInBytes;

  private final long lowLevelMemoryWaterMarkInBytes;

  /**
   * The decoded bitmaps by URL, the least recently used first.
   */
  private final LinkedHashMap<String, Bitmap> bitmaps = new LinkedHashMap<>(32, 0.75f, true);

  private long bitmapsSizeInBytes;

  /**
   * The last request of each view: an older one does not show its bitmap on it.
   */
  private final Map<View, Request> viewRequests = new WeakHashMap<>();

  private volatile boolean isConnected = true;

  protected BasisBitmapDownloader(long highLevelMemoryWaterMarkInBytes, long lowLevelMemoryWaterMarkInBytes)
  {
    this.highLevelMemoryWaterMarkInBytes = highLevelMemoryWaterMarkInBytes;
    this.lowLevelMemoryWaterMarkInBytes = lowLevelMemoryWaterMarkInBytes;
  }

  /**
   * Shows the image of the given URI on the view (none: the image is only fetched, for the instructions to keep it).
   *
   * @param isPreBlocking whether the caches are looked up in the calling thread
   * @param isDownloadBlocking whether the image is downloaded in the calling thread
   * @param handler the thread on which the view is bound (the main thread when <code>null</code>)
   */
  public void get(boolean isPreBlocking, final boolean isDownloadBlocking, View view, String bitmapUid, Object imageSpecs, Handler handler,
      DownloadInstructions.Instructions instructions)
  {
    final Request request = new Request(view, bitmapUid, imageSpecs, handler == null ? getMainHandler() : handler, instructions);
    if (view != null)
    {
      synchronized (viewRequests)
      {
        viewRequests.put(view, request);
      }
    }
    if (isPreBlocking == true)
    {
      request.pre(isDownloadBlocking);
    }
    else
    {
      getPreExecutor().execute(new Runnable()
      {
        @Override
        public void run()
        {
          request.pre(isDownloadBlocking);
        }
      });
    }
  }

  /**
   * Tells whether the network can be reached: while it cannot, no image is downloaded.
   */
  public void setConnected(boolean isConnected)
  {
    this.isConnected = isConnected;
  }

  private Bitmap getCachedBitmap(String url)
  {
    synchronized (bitmaps)
    {
      return bitmaps.get(url);
    }
  }

  private void cacheBitmap(String url, Bitmap bitmap)
  {
    synchronized (bitmaps)
    {
      final Bitmap previous = bitmaps.put(url, bitmap);
      if (previous != null)
      {
        bitmapsSizeInBytes -= previous.getByteCount();
      }
      bitmapsSizeInBytes += bitmap.getByteCount();
      if (bitmapsSizeInBytes > highLevelMemoryWaterMarkInBytes)
      {
        final Iterator<Map.Entry<String, Bitmap>> iterator = bitmaps.entrySet().iterator();
        while (bitmapsSizeInBytes > lowLevelMemoryWaterMarkInBytes && iterator.hasNext())
        {
          bitmapsSizeInBytes -= iterator.next().getValue().getByteCount();
          iterator.remove();
        }
      }
    }
  }

  private final class Request
  {

    private final View view;

    private final String bitmapUid;

    private final Object imageSpecs;

    private final Handler handler;

    private final DownloadInstructions.Instructions instructions;

    private String url;

    private Request(View view, String bitmapUid, Object imageSpecs, Handler handler, DownloadInstructions.Instructions instructions)
    {
      this.view = view;
      this.bitmapUid = bitmapUid;
      this.imageSpecs = imageSpecs;
      this.handler = handler;
      this.instructions = instructions;
    }

    private boolean isStillWanted()
    {
      if (view == null)
      {
        return true;
      }
      synchronized (viewRequests)
      {
        return viewRequests.get(view) == this;
      }
    }

    private void pre(boolean isDownloadBlocking)
    {
      try
      {
        url = bitmapUid == null || bitmapUid.length() == 0 ? null : instructions.computeUrl(bitmapUid, imageSpecs);
        final Bitmap cachedBitmap = url == null || view == null ? null : getCachedBitmap(url);
        if (cachedBitmap != null)
        {
          bind(false, cachedBitmap);
          return;
        }
        if (view != null)
        {
          final Bitmap temporaryBitmap = instructions.hasTemporaryBitmap(view, bitmapUid, imageSpecs);
          if (temporaryBitmap != null)
          {
            runOnHandler(new Runnable()
            {
              @Override
              public void run()
              {
                if (isStillWanted() == true)
                {
                  instructions.onBindTemporaryBitmap(view, temporaryBitmap, bitmapUid, imageSpecs);
                }
              }
            });
          }
        }
        if (url == null || isStillWanted() == false)
        {
          return;
        }
        final InputStream localInputStream = instructions.getInputStream(bitmapUid, imageSpecs, url, INSTRUCTOR);
        if (localInputStream != null)
        {
          decodeAndBind(localInputStream);
          return;
        }
      }
      catch (IOException | RuntimeException exception)
      {
        Log.w(TAG, "Could not look up the image '" + bitmapUid + "'", exception);
        return;
      }
      if (isDownloadBlocking == true)
      {
        download();
      }
      else
      {
        getDownloadExecutor().execute(new Runnable()
        {
          @Override
          public void run()
          {
            download();
          }
        });
      }
    }

    private void download()
    {
      if (isConnected == false || isStillWanted() == false)
      {
        return;
      }
      try
      {
        final InputStream downloadedInputStream = instructions.downloadInputStream(bitmapUid, imageSpecs, url);
        decodeAndBind(instructions.onInputStreamDownloaded(bitmapUid, imageSpecs, url, downloadedInputStream));
      }
      catch (IOException | RuntimeException exception)
      {
        Log.w(TAG, "Could not download the image '" + url + "'", exception);
      }
    }

    private void decodeAndBind(InputStream inputStream)
        throws IOException
    {
      if (inputStream == null)
      {
        return;
      }
      try (InputStream theInputStream = inputStream)
      {
        if (view == null)
        {
          return;
        }
        final Bitmap bitmap = instructions.convertInputStreamToBitmap(theInputStream, bitmapUid, imageSpecs, url);
        if (bitmap != null)
        {
          cacheBitmap(url, bitmap);
          bind(true, bitmap);
        }
      }
    }

    private void bind(final boolean isTransitionNeeded, final Bitmap bitmap)
    {
      runOnHandler(new Runnable()
      {
        @Override
        public void run()
        {
          if (isStillWanted() == true && instructions.onBindBitmap(isTransitionNeeded, view, bitmap, bitmapUid, imageSpecs) == false
              && view instanceof ImageView)
          {
            ((ImageView) view).setImageBitmap(bitmap);
          }
        }
      });
    }

    private void runOnHandler(Runnable runnable)
    {
      if (handler.getLooper() == Looper.myLooper())
      {
        runnable.run();
      }
      else
      {
        handler.post(runnable);
      }
    }

  }

}
