/*
 * Turns download failure notifications into an alert dialog shown over one activity. update reads
 * the download UID and an optional DownloadException from the Bundle argument, looks the download
 * up through a Realm instance, and calls onError only when the stored status is ERROR. onError
 * builds a title from the issue title and date, picks a message from the exception type, cancels
 * the matching system notification and shows the dialog unless the activity is finishing. The
 * connectivity listener and user database are taken from Koin when the observer is constructed.
 */
package com.evdarix.standalone.app.giepresse.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.evdarix.standalone.app.giepresse.EpresseApplication;
import com.evdarix.standalone.app.giepresse.bo.DownloadInformation;
import com.evdarix.standalone.app.giepresse.db.UserDatabase;
import com.evdarix.standalone.app.giepresse.ext.DateTime_extKt;
import com.evdarix.standalone.app.giepresse.service.DownloadService;
import com.evdarix.standalone.app.giepresse.service.DownloadServiceConnection;
import com.evdarix.standalone.app.giepresse.service.DownloadService_extKt;
import com.evdarix.standalone.app.giepresse.widget.SingleAlertDialogBuilder;

import fr.epresse.android.R;

import io.realm.Realm;

import java.util.Observable;
import java.util.Observer;

import org.koin.java.KoinJavaComponent;

public class ErrorObserver
    implements Observer {
    public final EpresseConnectivityListener connectivityListener = KoinJavaComponent.get(EpresseConnectivityListener.class);
    public final UserDatabase userDatabase = KoinJavaComponent.get(UserDatabase.class);
    public final Activity activity;

    public ErrorObserver(Activity activity) {
        this.activity = activity;
    }

    /**
     * The argument must be a Bundle with the download UID under downloadUID and the exception
     * under downloadException; a default Realm instance is opened for the lookup and closed at the
     * end.
     */
    @Override public void update(Observable observable, Object arg) {
        Realm realm = Realm.getDefaultInstance();
        Bundle arguments = (Bundle) arg;
        DownloadInformation info = DownloadService_extKt.getDownload(realm, arguments.getString("downloadUID"), userDatabase);
        DownloadServiceConnection.DownloadException exception = (DownloadServiceConnection.DownloadException) arguments.getSerializable("downloadException");
        // A download in any other status produces no dialog and leaves its notification alone.
        if (info.getDownloadStatus() == DownloadInformation.DownloadStatus.ERROR) {
            onError(info, exception);
        }
        realm.close();
    }

    public void onError(DownloadInformation info, DownloadServiceConnection.DownloadException exception) {
        // Nothing happens when the exception or its type is missing, or when there is no activity
        // to host the dialog.
        if (exception != null && exception.getType() != null && activity != null) {
            SingleAlertDialogBuilder builder = new SingleAlertDialogBuilder(activity);

            // Example: an issue titled Daily with a date becomes "Daily - " followed by
            // formatForDisplay of that date; without a date the title is just "Daily".
            StringBuilder titleBuilder = new StringBuilder(info.getIssueTitle());
            if (info.getIssueDateTime() != null) {
                titleBuilder.append(" - ");
                titleBuilder.append(DateTime_extKt.formatForDisplay(info.getIssueDateTime()));
            }

            builder.setTitle(titleBuilder.toString());
            // Non-cancelable dialog with a single OK button; the data saver case below replaces
            // these buttons.
            builder.setPositiveButton(android.R.string.ok);
            builder.setCancelable(false);

            // Grouped cases share one message; a type with no case here leaves the dialog without
            // a message, yet it is still shown.
            switch (exception.getType()) {
                case NOT_ENOUGH_SPACE:
                case AVAILAIBLE_SPACE_VERIFICATION_FAILED:
                    if (DownloadService.log.isDebugEnabled()) {
                        DownloadService.log.error("Not enough space to download this title. Needed = " + info.getFileSize() + " bytes.");
                    }
                    builder.setMessage(R.string.not_enough_space_to_download);
                    break;
                case SERVER_ERROR:
                case UNABLE_TO_CREATE_TICKET:
                case UNABLE_TO_GET_FILE_SIZE:
                    builder.setMessage(R.string.ticket_creation_error);
                    break;
                case COMPLETE_ARCHIVE_DOES_NOT_EXIST:
                case DOWNLOAD_FAILED:
                    builder.setMessage(R.string.download_failed_error);
                    break;
                case UNABLE_TO_EXTRACT_ARCHIVE:
                    builder.setMessage(R.string.extraction_failed_error);
                    break;
                case EXTERNAL_STORAGE_NOT_AVAILABLE:
                    builder.setMessage(R.string.external_storage_not_available);
                    break;
                case DOWNLOAD_TOO_BIG_FOR_MOBILE_NETWORK:
                    builder.setMessage(R.string.error_big_download_on_mobile_network);
                    break;
                case NOT_WHITELISTED_IN_DATASAVER_MODE:
                    // The data saver prompt is offered only on API 24 and later and only once: the
                    // first time, the current restrict-background mode is stored, so on later
                    // errors isDataSaverModeSet is true and the method returns early, showing
                    // nothing and not cancelling the notification.
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && !UserSettingsKt.isDataSaverModeSet(sharedPreferences)) {
                        UserSettingsKt.setDataSaverMode(sharedPreferences, connectivityListener.getRestrictBackgroundInt());

                        builder.setMessage(R.string.error_dialog_background_download_restricted_by_datasaver);
                        builder.setNegativeButton(R.string.no, null);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The click handler checks the API level again before using the
                                // settings action.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Bundle params = new Bundle();
                                    // The analytics event carries the current restrict-background
                                    // mode before the system screen for the package's background
                                    // data exemption is opened.
                                    params.putInt("currentMode", connectivityListener.getRestrictBackgroundInt());
                                    EpresseApplication.getEpresseAnalyticsSender().logEvent(activity, EpresseApplication.AzMEEventName.datasaver_clic_dialog.name(), params);
                                    Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                                        Uri.parse("package:fr.epresse.android"));
                                    activity.startActivity(intent);
                                }
                            }
                        });

                        break;
                    } else {
                        return;
                    }
                case DRM_ERROR:
                    builder.setMessage(R.string.document_drm_error);
                    break;
                case DEVICE_NOT_AUTHORIZED:
                    builder.setMessage(R.string.device_not_authorized_to_download_error);
                    break;
                case MAX_LOCK_ERROR:
                    // Falls back to an empty string when the configuration, its lock device config
                    // or the message is absent, so the format string always receives an argument.
                    String maxDeviceError = "";
                    if (EpresseApplication.getConfiguration() != null && EpresseApplication.getConfiguration().lockDeviceConfig != null
                        && EpresseApplication.getConfiguration().lockDeviceConfig.maxDeviceError != null) {
                        maxDeviceError = EpresseApplication.getConfiguration().lockDeviceConfig.maxDeviceError;
                    }
                    builder.setMessage(activity.getString(R.string.max_device_error, maxDeviceError));
                    break;
                case DOCUMENT_CORRUPTED:
                    builder.setMessage(R.string.document_corrupted_error);
                    break;
                case CANCELLED:
                    builder.setMessage(R.string.download_cancelled_error);
                    break;
            }

            String docIdentifier = info.getDocIdentifier();
            if (docIdentifier != null) {
                NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels the notification whose id is the document identifier's hashCode, so it
                // is removed only if it was posted under that same id.
                notificationManager.cancel(docIdentifier.hashCode());
            }
            // On a finishing activity the dialog is skipped, though the notification has already
            // been cancelled.
            if (!activity.isFinishing()) {
                builder.show();
            }
        }
    }
}
