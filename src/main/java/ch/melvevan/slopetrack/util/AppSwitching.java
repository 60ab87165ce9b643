/*
 * Offers to hand the user over to one of two separate apps through a yes/no dialog. getAppIntent
 * asks the package manager for an explicit launcher activity and returns a PendingIntent for it,
 * or null when that activity does not exist. Each public method branches on that result. A null
 * result leads to a dialog whose install action opens the app's store listing through a market
 * URI. A non-null result leads to a dialog whose switch action fires the PendingIntent. Every
 * button action first reports its tap through Tracking.
 */
package ch.melvevan.slopetrack.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import ch.melvevan.slopetrack.ITransferManager;
import ch.melvevan.slopetrack.R;
import ch.melvevan.slopetrack.Tracking;
import ch.melvevan.slopetrack.YesNoDialog;

import java.util.concurrent.Callable;

public class AppSwitching {
    /**
     * The package and the activity class name are checked together as one ComponentName, so a
     * package whose entry activity has another class name is treated as absent.
     */
    private static PendingIntent getAppIntent(Context context, String appId, String appInitialActivity) {
        Intent intent = null;
        boolean appFound = false;
        // MAIN plus LAUNCHER starts the app the way the home screen would, and the component set
        // below makes the intent explicit for that one activity.
        intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

        try {
            ComponentName cn = new ComponentName(appId, appInitialActivity);
            // The returned ActivityInfo is discarded; the call only checks that the activity
            // exists, and NameNotFoundException is the signal that the package or activity is
            // missing.
            context.getPackageManager().getActivityInfo(cn,
                    PackageManager.GET_META_DATA);

            appFound = true;
            intent.setComponent(cn);
        } catch (PackageManager.NameNotFoundException e) {
            appFound = false;
        }

        // Both the request code and the flags are 0; a null result is the "not installed" signal
        // that both dialog methods test.
        return appFound ? PendingIntent.getActivity(context, 0, intent, 0) : null;
    }

    /**
     * Both context and activity are Activities here. context supplies the strings and starts the
     * store activity, while activity is only handed to Tracking.
     */
    public static void showDialogForSnowReport(final Activity context, final ITransferManager transferManager, final Activity activity) {
        final PendingIntent pi = getAppIntent(context, "com.SnowReport.screens", "com.SnowReport.screens.AppTab");

        // No launchable activity was found, so this branch offers installation instead of
        // switching.
        if (pi == null) {
            YesNoDialog.show(context,
                    context.getString(R.string.srNotInstalledText),
                    context.getString(R.string.check_skimap_swiss_snow_alert_title),
                    context.getString(R.string.check_skimap_swiss_snow_alert_text),
                    context.getString(R.string.srNotInstalledInstallButton),
                    context.getString(R.string.srCancelButton),
                    R.drawable.swiss_snow_app_icon,
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            Tracking.trackButtonTap(activity,"Snow Report MySwitzerland App installieren: Installieren");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The market scheme lets the platform's app store open the listing for
                            // the package named in the id parameter.
                            intent.setData(Uri.parse("market://details?id=com.SnowReport.screens"));
                            context.startActivity(intent);
                            return null;
                        }
                    },
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            Tracking.trackButtonTap(activity,"Snow Report MySwitzerland App installieren: Abbrechen");
                            // In both branches of this method, cancelling also sends a tracking
                            // URI through the transfer manager on top of the tap event. The other
                            // dialog method only records the tap.
                            transferManager.sendUserTracking("track://check/map/more_button_cancel");
                            return null;
                        }
                    });
        } else {
            YesNoDialog.show(context,
                    context.getString(R.string.srInstalledText),
                    context.getString(R.string.check_skimap_swiss_snow_alert_title),
                    context.getString(R.string.check_skimap_swiss_snow_alert_text),
                    context.getString(R.string.srInstalledSwitchButton),
                    context.getString(R.string.srCancelButton),
                    R.drawable.swiss_snow_app_icon,
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            Tracking.trackButtonTap(activity,"Snow Report MySwitzerland App öffnen: Öffnen");
                            try {
                                // Fires the launcher intent built by getAppIntent. If the
                                // PendingIntent has been cancelled in the meantime, the exception
                                // is only printed and no app opens.
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    },
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            Tracking.trackButtonTap(activity,"Snow Report MySwitzerland App öffnen: Abbrechen");
                            transferManager.sendUserTracking("track://check/map/more_button_cancel");
                            return null;
                        }
                    });

        }
    }

    /**
     * Follows the same flow as the method above for a different package, but with no dialog icon
     * and no transfer-manager tracking on cancel. Here context is a plain Context, used both for
     * the strings and to start the store activity.
     */
    public static void showDialogForWhiteRisk(final Context context, final Activity activity) {
        final PendingIntent pi = getAppIntent(context, "ch.slf.whiteriskmobile", "ch.slf.whiteriskmobile.Splashscreen");

        if (pi == null) {
            YesNoDialog.show(context,
                         context.getString(R.string.wrNotInstalledText),
                         context.getString(R.string.whiterisk_alert_title),
                         context.getString(R.string.wrNotInstalledTitle),
                         context.getString(R.string.wrNotInstalledInstallButton),
                         context.getString(R.string.wrCancelButton),
                         0, // no icon
                         new Callable<Void>() {
                             @Override
                             public Void call() throws Exception {
                                 Tracking.trackButtonTap(activity,"White Risk App installieren: Installieren");
                                 Intent intent = new Intent(Intent.ACTION_VIEW);
                                 intent.setData(Uri.parse("market://details?id=ch.slf.whiteriskmobile"));
                                 context.startActivity(intent);
                                 return null;
                             }
                         },
                         new Callable<Void>() {
                             @Override
                             public Void call() throws Exception {
                                 Tracking.trackButtonTap(activity,"White Risk App installieren: Abbrechen");
                                 return null;
                             }
                         });
        } else {
            // The installed branch uses its own frame title resource, while the not-installed
            // branch reuses the alert title resource.
            YesNoDialog.show(context,
                            context.getString(R.string.wrInstalledText),
                            context.getString(R.string.wrInstalledFrameTitle),
                            context.getString(R.string.wrInstalledTitle),
                            context.getString(R.string.wrInstalledSwitchButton),
                            context.getString(R.string.wrCancelButton),
                            0,
                            new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    Tracking.trackButtonTap(activity,"White Risk App öffnen: Öffnen");
                                    try {
                                        pi.send();
                                    } catch (PendingIntent.CanceledException e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }
                            },
                            new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    Tracking.trackButtonTap(activity,"White Risk App öffnen: Abbrechen");
                                    return null;
                                }
                            }
                    );
        }
    }

}
