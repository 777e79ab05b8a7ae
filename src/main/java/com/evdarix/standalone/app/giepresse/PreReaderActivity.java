/*
 * Opens a downloaded issue in the PDF reader. It reads a document id from the launching intent,
 * looks up its download record in the default Realm, checks that the local file exists and builds
 * a reader delegate from that file. It then dismisses the issue's notification, hands the delegate
 * and an analytics bundle to the application-wide reader callback, starts ReaderActivity and
 * finishes, showing only a loading layout in the meantime.
 */
package com.evdarix.standalone.app.giepresse;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elvavia.pdfreader.ReaderActivity;
import com.evdarix.standalone.app.giepresse.app.EPresseReaderDelegate;
import com.evdarix.standalone.app.giepresse.app.EpresseActivityAggregate;
import com.evdarix.standalone.app.giepresse.app.ReaderLifecycleCallBack;
import com.evdarix.standalone.app.giepresse.bo.DownloadInformation;
import com.evdarix.standalone.app.giepresse.service.DownloadService_extKt;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.support.v7.app.SmartAppCompatActivity;

import fr.epresse.android.R;

import io.realm.Realm;

import java.io.File;

@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
public class PreReaderActivity extends SmartAppCompatActivity<EpresseActivityAggregate>
{

    /**
     * Builds the launch intent; the "docId" extra key must match the one read back in
     * onRetrieveBusinessObjects.
     */
    public static Intent getOpenIntent(final Context context, final String docId)
    {
        return new Intent(context, PreReaderActivity.class)
                .putExtra("docId", docId);
    }

    public String docId;

    public EPresseReaderDelegate ePresseReaderDelegate = null;

    @Override
    public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
    {
        docId = getIntent().getStringExtra("docId");
        if (docId == null)
        {
            throw new LifeCycle.BusinessObjectUnavailableException("Unable to open the Reader screen, no MID were given!");
        }

        // Each exit below closes this Realm instance: both failure branches close it before
        // throwing, and the success path closes it at the end.
        final Realm realm = Realm.getDefaultInstance();
        final DownloadInformation downloadInformation = DownloadService_extKt.getDownload(realm, docId);

        if (downloadInformation == null)
        {
            realm.close();
            throw new LifeCycle.BusinessObjectUnavailableException("Unable to open the Reader screen, the download object does not exist!");
        }

        final File file = new File(Uri.parse(downloadInformation.getLocalUri()).getPath());
        if (!file.exists())
        {
            setDownloadError(realm, downloadInformation);
            realm.close();
            throw new LifeCycle.BusinessObjectUnavailableException("Unable to open the Reader screen, the magazine file does not exist!");
        }

        final Uri uriFile = Uri.fromFile(file);
        ePresseReaderDelegate = new EPresseReaderDelegate(uriFile, downloadInformation.getIssueTitle(), file);

        if (Smartable.log.isDebugEnabled())
        {
            Smartable.log.debug("We will open the file with Uri=" + uriFile);
        }

        realm.close();

    }

    @Override
    public void onFulfillDisplayObjects()
    {
        ((NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE)).cancel(docId.hashCode());
        // The notification cancelled above uses docId.hashCode() as its id. The delegate stays
        // null unless retrieval reached the end of onRetrieveBusinessObjects, and in that case no
        // reader is started and this screen just finishes.
        if (ePresseReaderDelegate != null)
        {
            // The delegate and the analytics bundle reach the reader through this shared
            // application object rather than as intent extras.
            final ReaderLifecycleCallBack readerLifecycleCallback = EpresseApplication.readerLifecycleCallback;
            readerLifecycleCallback.setEPresseReaderDelegate(ePresseReaderDelegate);
            readerLifecycleCallback.setBundleforAzME(DownloadService_extKt.createBundleforAzME(docId));
            startActivity(new Intent(this, ReaderActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        finish();
    }

    @Override
    public void onSynchronizeDisplayObjects()
    {
    }

    @Override
    public void onRetrieveDisplayObjects()
    {
        setContentView(R.layout.reader_loading);
    }

    /**
     * Realm requires a write transaction to change a managed object, so the status change runs
     * inside one; the caller still owns and closes the realm.
     */
    public void setDownloadError(final Realm realm, final DownloadInformation downloadInformation)
    {
        realm.executeTransaction(realm1 -> downloadInformation.setStatus(DownloadInformation.DownloadStatus.ERROR));
    }

}
