/*
 * Runs the app from its launcher entry under Robolectric and follows it screen by screen. The
 * activity found for MAIN and LAUNCHER in the app's own package is built and made visible, and the
 * main looper is run for about two seconds. A PNG of its decor view is written, and the next
 * activity the app started becomes the next screen. The loop ends after five screens or when
 * nothing was started.
 */
package fr.epresse.android.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import fr.epresse.android.AppTest;
import fr.epresse.android.server.KioskServer;

/**
 * The host's part of the start: starts the replacement server on loopback, starts the real Application class as the
 * system does (AppTest: device settings, the download service bound), launches the manifest's LAUNCHER activity, lets the main looper run, then follows each activity that the app itself starts,
 * writing a screenshot of every screen it reaches into target/screenshots/. Run with: mvn -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-xhdpi")
public class LaunchApp
    extends AppTest
{

  @Test
  public void launch()
      throws Exception
  {
    KioskServer.ensureStarted();
    final Application application = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
    final List<ResolveInfo> found = application.getPackageManager().queryIntentActivities(intent, 0);
    if (found.isEmpty())
    {
      throw new AssertionError("no LAUNCHER activity in the manifest");
    }
    // The first match is used; naming it makes the intent explicit, so its component gives the
    // class to load below.
    intent.setClassName(application, found.get(0).activityInfo.name);
    // The screenshot.dir system property overrides the folder.
    final File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
    dir.mkdirs();
    for (int screen = 1; intent != null && screen <= 5; screen++)
    {
      final String name = intent.getComponent().getClassName();
      System.out.println("[start] launching " + name);
      @SuppressWarnings("unchecked")
      final Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(name);
      final Activity activity = Robolectric.buildActivity(activityClass, intent).setup().visible().get();
      // Twenty rounds of a 100 ms sleep followed by idling the main looper give other threads
      // about 2 s to post their work, which each idle then runs.
      for (int round = 0; round < 20; round++)
      {
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
      }
      save(activity.getWindow().getDecorView(), new File(dir, screen + "-" + activityClass.getSimpleName() + ".png"));
      // Only one started intent is taken per screen; any others that screen started are not
      // followed.
      intent = Shadows.shadowOf(application).getNextStartedActivity();
    }
  }

  static void save(View root, File out)
      throws Exception
  {
    int width = root.getWidth(), height = root.getHeight();
    // A view not yet laid out has no size, so it is measured at the display's full width and at
    // most its height, then laid out at the origin. At xhdpi, 400 by 700 dp is 800 by 1400 pixels.
    if (width == 0 || height == 0)
    {
      final android.util.DisplayMetrics metrics = root.getResources().getDisplayMetrics();
      root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
      root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
      width = root.getWidth();
      height = root.getHeight();
    }
    final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream stream = new FileOutputStream(out))
    {
      // PNG is lossless, so the quality of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
    }
    System.out.println("[start] wrote " + out.getAbsolutePath() + " (" + width + "x" + height + ")");
  }

}
