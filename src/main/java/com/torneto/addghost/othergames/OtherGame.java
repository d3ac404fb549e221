package com.torneto.addghost.othergames;

import android.content.Context;

public class OtherGame{
	int viewId; //on screen view id
	int appId; //own id to identify the app
	boolean installed;

	public OtherGame(int aAppId){
		appId=aAppId;
	}
	/**
	 * Looks up the drawable by name, e.g. appId 26 gives "apps_26". Returns 0 when no such
	 * drawable exists.
	 */
	public int getIconResId(Context context){
		int resId = context.getResources().getIdentifier("apps_" + appId, "drawable", context.getPackageName());
		return resId;
	}
}
