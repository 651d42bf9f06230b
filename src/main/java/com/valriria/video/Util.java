/*
 * Static helpers for the activity: sharing a link through WhatsApp when it is installed, opening
 * URLs through a chooser, and a rate prompt that gates the back button. rate_Dialog reads a stored
 * flag. Until the user picks Rate Now, it shows the prompt and tells the caller not to exit. Rate
 * Now opens the store page and sets the flag, after which the prompt no longer appears.
 */
package com.valriria.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Button;

class Util {

    /**
     * Returns true after starting the share chooser when the WhatsApp package is found; otherwise
     * it shows a snackbar on view and returns false.
     */
    static boolean shareImageOnWhatsApp(Context context, String uri, View view, String mimeType) {
        if (isAppInstalled(context, "com.whatsapp")) {
            shareImage(context, uri, mimeType);
            return true;
        } else {
            showSnakeBar(view, context.getString(R.string.whatsapp_not_installed));
            return false;
        }
    }

    /**
     * The package lookup succeeds only for an installed app; NameNotFoundException means the app
     * is absent.
     */
    private static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void shareImage(Context context, String uri, String mimeType) {
        Intent shareIntent = null;
        try {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(mimeType);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The uri is sent as plain text, so receivers get the link string; the read-permission
            // flag is also set on the intent.
            shareIntent.putExtra(Intent.EXTRA_TEXT, uri);
            context.startActivity(Intent.createChooser(shareIntent, "Share On"));
        } catch (ActivityNotFoundException i) {
           i.printStackTrace();
        }

    }

    private static void showSnakeBar(View view, String msg) {
        // A null view skips the message without any error.
        if (view != null) {
            Snackbar.make(view, msg, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true each time the prompt is shown and false once dontshowagain is stored, which
     * lets the caller exit normally.
     */
    static boolean rate_Dialog(Activity context) {
        boolean noExit = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean dontShowAgain = prefs.getBoolean("dontshowagain", false);
        if (!dontShowAgain) {
            SharedPreferences.Editor editor = prefs.edit();
            // The editor is handed to the dialog; only Rate Now writes the flag into it, while
            // Later finishes the activity without storing anything.
            showRateDialog(context, editor);
            noExit = true;
            editor.apply();
        } else {
            noExit = false;
        }
        return noExit;
    }

    private static void showRateDialog(final Activity context, final SharedPreferences.Editor editor) {
        final AlertDialog rateDialog = new AlertDialog.Builder(context)
                .setTitle("Rate " + context.getString(R.string.app_name))
                .setMessage("If you enjoy using " + context.getString(R.string.app_name) + ", please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showApp(context, context.getPackageName());
                        editor.putBoolean("dontshowagain", true);
                        editor.apply();
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        context.finish();

                    }
                })
                .create();
        rateDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button positive = rateDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setTextColor(Color.parseColor("#1bbd36"));

                Button neutral = rateDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                neutral.setTextColor(Color.parseColor("#1bbd36"));

            }
        });
        rateDialog.show();
    }

    /**
     * Tries the store app's market scheme first; if no activity handles it, the web store page is
     * offered in a chooser.
     */
    private static void showApp(Context context, String package_name) {
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + package_name));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + package_name)), "Open In"));
        }
    }

    /**
     * Always opens the url through a chooser titled with the search_on string, whatever the url
     * is.
     */
    public static void openURL(Activity context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        context.startActivity(Intent.createChooser(i, context.getString(R.string.search_on)));
    }

}
