/*
 * Counts launches of the host activity in the "prefs" preferences and, on exactly the third count,
 * shows a dialog asking the user to rate the app. Its positive button opens rateUrl in a viewing
 * activity. All the work happens in the constructor, so building one instance per launch is what
 * advances the count.
 */
package com.bravimex.apps.lies;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class ApeAppsPromotion {
    public ApeAppsPromotion(final Activity activity, String appName, final String rateUrl) {
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
        // A missing key reads as 0, so the first launch stores 1. The count keeps growing past 3,
        // so the prompt never comes back on later launches.
        int launches = prefs.getInt("launchCount", 0) + 1;
        prefs.edit().putInt("launchCount", launches).commit();
        // Asks once, on the third launch.
        if(launches == 3) {
            new AlertDialog.Builder(activity)
                .setTitle("Rate " + appName)
                .setMessage("Enjoying " + appName + "? Please take a moment to rate it.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rateUrl)));
                    }})
                .setNegativeButton("No thanks", null)
                .show();
        }
    }
}
