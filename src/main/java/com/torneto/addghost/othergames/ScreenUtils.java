package com.torneto.addghost.othergames;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens the maker's other apps, or their store pages.
 */
public class ScreenUtils {
	private static ScreenUtils instance;

	public static ScreenUtils getInstance(Context context){
		if (instance == null) instance = new ScreenUtils();
		return instance;
	}

	public static boolean isInstalled(String packageName, Context context){
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static int getSmallestWidthDp(Context context){
		return context.getResources().getConfiguration().smallestScreenWidthDp;
	}

	/**
	 * Launches whichever of the two packages is installed, else opens the primary one's store page.
	 */
	public void openApp(Activity activity, String primaryPackage, String fallbackPackage){
		PackageManager pm = activity.getPackageManager();
		Intent launch = pm.getLaunchIntentForPackage(primaryPackage);
		if (launch == null) launch = pm.getLaunchIntentForPackage(fallbackPackage);
		if (launch != null) {
			activity.startActivity(launch);
		} else {
			openStore(activity, primaryPackage, fallbackPackage);
		}
	}

	/**
	 * The store app's page of the primary package, or its web page when no store app takes it.
	 */
	public void openStore(Activity activity, String primaryPackage, String fallbackPackage){
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + primaryPackage)));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + primaryPackage)));
		}
	}
}
