/*
 * AlertDialog builder that lets only one of its dialogs be shown at a time across all builders,
 * using the static isADialogAlreadyOpened flag. show sets the flag and returns null while it is
 * set. The button, cancel and dismiss wrappers here clear the flag after running the caller's
 * listener. show also adds a window-detach hook and default cancel and dismiss listeners, so a
 * dialog closed another way clears the flag too.
 */
package com.evdarix.standalone.app.giepresse.widget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;

public class SingleAlertDialogBuilder extends AlertDialog.Builder {

    /**
     * Per-builder record of whether a cancel or dismiss listener was installed, so that show only
     * adds its defaults when none was given; the no-argument setters also set these.
     */
    public boolean hasCancelListenner = false;
    public boolean hasDismissListenner = false;
    /**
     * Static and unsynchronised, shared by all instances. It is cleared by button, cancel or
     * dismiss callbacks, or when the dialog window is detached.
     */
    public static boolean isADialogAlreadyOpened = false;

    public static void setIsADialogAlreadyOpened(boolean isADialogAlreadyOpened) {
        SingleAlertDialogBuilder.isADialogAlreadyOpened = isADialogAlreadyOpened;
    }

    public SingleAlertDialogBuilder(Context context) {
        super(context);
    }

    public SingleAlertDialogBuilder(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        // The caller's listener, which may be null, runs before the flag is cleared, so it still
        // sees the flag as true.
        return super.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
                isADialogAlreadyOpened = false;
            }
        });
    }

    public AlertDialog.Builder setPositiveButton(int textId) {
        return super.setPositiveButton(textId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isADialogAlreadyOpened = false;
            }
        });
    }

    @Override
    public AlertDialog.Builder setNegativeButton(int textId, final DialogInterface.OnClickListener listener) {
        return super.setNegativeButton(textId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
                isADialogAlreadyOpened = false;
            }
        });
    }

    @Override
    public AlertDialog.Builder setOnCancelListener(final DialogInterface.OnCancelListener onCancelListener) {
        hasCancelListenner = true;
        return super.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (onCancelListener != null) {
                    onCancelListener.onCancel(dialog);
                }
                isADialogAlreadyOpened = false;
            }
        });
    }

    /**
     * Default cancel listener that show installs when the caller gave none; it only clears the
     * flag.
     */
    public AlertDialog.Builder setOnCancelListener() {
        hasCancelListenner = true;
        return super.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isADialogAlreadyOpened = false;
            }
        });
    }

    @Override
    public AlertDialog.Builder setOnDismissListener(final DialogInterface.OnDismissListener onDismissListener) {
        hasDismissListenner = true;
        return super.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(dialog);
                }
                isADialogAlreadyOpened = false;
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public AlertDialog.Builder setOnDismissListener() {
        hasDismissListenner = true;
        return super.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isADialogAlreadyOpened = false;
            }
        });
    }

    @Override
    public AlertDialog show() {
        // Builder.setOnDismissListener only exists from API 17, hence the version check. Older
        // versions get a dismiss listener on the dialog itself further down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !hasDismissListenner) {
            setOnDismissListener();
        }
        if (!hasCancelListenner) {
            setOnCancelListener();
        }
        // A second show while any dialog from this class is open returns null, so callers must
        // handle a null dialog.
        if (!isADialogAlreadyOpened) {
            // The flag is set before showing and reset if the show throws, so a failed show does
            // not block later dialogs.
            isADialogAlreadyOpened = true;
            AlertDialog alertDialog;
            try {
                alertDialog = super.show();
            } catch (RuntimeException e) {
                isADialogAlreadyOpened = false;
                throw e;
            }
            // A further reset path that does not depend on any dialog callback.
            alertDialog.getWindow().getDecorView().addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                            setIsADialogAlreadyOpened(false);
                        }
                    });
            // Only reached below API 17 when there is no caller dismiss listener, because on newer
            // versions show has already installed the default one.
            if (!hasDismissListenner) {
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setIsADialogAlreadyOpened(false);
                    }
                });
            }
            return alertDialog;
        } else {
            return null;
        }
    }
}
