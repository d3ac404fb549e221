/*
 * Fills a set of on-screen image slots with icons of listed apps that are not installed. The fill
 * starts from a rotation position that moves on once more than two minutes have passed since it
 * was last saved. Both the position and its timestamp live in shared preferences, and init stores
 * the slot ids and a ScreenUtils launcher beforehand. showGames refreshes each game's installed
 * flag, hides all slots, then fills them in rotation order and makes each icon open its app
 * through the id-to-package mappings below.
 */
package com.torneto.addghost.othergames;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class OtherGames {
	/**
	 * Rotation indices are positions in this array, not app ids, so its order fixes the order in
	 * which slots are filled.
	 */
	public static final OtherGame[] GAMES =
		new OtherGame[]{
					new OtherGame(201),
					new OtherGame(11),
					new OtherGame(26),
					new OtherGame(3),
					new OtherGame(12),
					new OtherGame(1),
					new OtherGame(6),
					new OtherGame(0),
					new OtherGame(4),
					new OtherGame(15),
					new OtherGame(10),
					new OtherGame(18),
		};
	
	public static final int DEFAULT_ROTATION = 0;
	
	static ArrayList<OtherGame> shownGames;
	static int[] slotViewIds;
	static ScreenUtils launcher;
	/**
	 * Must run before showGames, which reads the slotViewIds and launcher stored here.
	 */
	public static void init(Context context, int[] aSlotViewIds){
		slotViewIds = aSlotViewIds;
		launcher = ScreenUtils.getInstance(context);
	}
	public static final int getRotationIndex(Context context){
		SharedPreferences shared = context.getSharedPreferences("addghosttophoto.shared.name", Context.MODE_PRIVATE);
		return shared.getInt("addghosttophoto.othergamesrotationindex" , DEFAULT_ROTATION);
	}
	/**
	 * Long.MIN_VALUE means no time has been saved yet, and showGames treats that as a first run.
	 */
	public static final long getRotationTime(Context context){
		SharedPreferences shared = context.getSharedPreferences("addghosttophoto.shared.name", Context.MODE_PRIVATE);
		return shared.getLong("addghosttophoto.othergamesrotationtime" , Long.MIN_VALUE);
	}
	public static final void saveRotationIndex(Context context, int index){
		SharedPreferences shared = context.getSharedPreferences("addghosttophoto.shared.name", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = shared.edit();
		ed.putInt("addghosttophoto.othergamesrotationindex" , index);
		ed.commit();
	}
	public static final void saveRotationTime(Context context){
		SharedPreferences shared = context.getSharedPreferences("addghosttophoto.shared.name", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = shared.edit();
		ed.putLong("addghosttophoto.othergamesrotationtime" , System.currentTimeMillis());
		ed.commit();	}
	/**
	 * Checks the primary package and only then the fallback. The installed flags it sets are what
	 * the fill loop in showGames filters on, and it returns the count of games still missing.
	 */
	private static int countMissingGames(Context context){
		int counter = 0;
		for (int i = 0; i < GAMES.length; i++){
			GAMES[i].installed = ScreenUtils.isInstalled(getPrimaryPackage(GAMES[i].appId), context);
			if (!GAMES[i].installed) GAMES[i].installed = ScreenUtils.isInstalled(getFallbackPackage(GAMES[i].appId), context);
			if (!GAMES[i].installed) counter++;
		}
		return counter;
	}
	public static void showGames(final Activity activity){
		long rotationTime = getRotationTime(activity);
		// Saving the current time on a first run starts the two-minute window now instead of
		// rotating immediately.
		if (rotationTime == Long.MIN_VALUE) {
			rotationTime = System.currentTimeMillis();
			saveRotationTime(activity);
		}
		int rotationIndex = getRotationIndex(activity);
		// rotate the shown games every two minutes
		if (System.currentTimeMillis() - rotationTime > 120000L){
			// The start moves forward by one less than the slot count and resets to 0 past the end
			// rather than wrapping. With 12 games and 4 slots, 9 goes to 12 and resets to 0, and
			// 10 goes to 13 and also resets to 0, not 1.
			rotationIndex = rotationIndex + slotViewIds.length -1;
			if (rotationIndex > GAMES.length-1) rotationIndex = 0;
			saveRotationIndex(activity, rotationIndex);
			saveRotationTime(activity);
		}
		
		countMissingGames(activity);
		
		//draw icons of the games that are not installed at the slots until the games or the slots run out
	
		shownGames = new ArrayList<OtherGame>();
		// Hiding every slot first keeps slots left unfilled this time from showing stale icons.
		for (int i = 0; i < slotViewIds.length; i++){
			ImageView v = (ImageView)activity.findViewById(slotViewIds[i]);
			if (v != null) v.setVisibility(View.INVISIBLE);
		}		
		// gamesIdx limits the walk to one pass over GAMES, while rotationIndex gives the position
		// and wraps to 0. Starting at 10 with 12 games, the walk visits 10, 11, 0 and onward up to
		// 9, stopping early once every slot is used.
		for (int gamesIdx = 0, slotIdx = 0; gamesIdx < GAMES.length && slotIdx < slotViewIds.length; gamesIdx++, rotationIndex++){
			if (rotationIndex > GAMES.length-1) rotationIndex = 0;
			final OtherGame game = GAMES[rotationIndex];
			if (game.installed) continue;
			ImageView v = (ImageView)activity.findViewById(slotViewIds[slotIdx]);
			// A missing view still uses up its slot through the increment below, so that slot
			// stays hidden and nothing is recorded for it.
			if (v != null){
				shownGames.add(game);
				v.setImageResource(game.getIconResId(activity));
				v.setVisibility(View.VISIBLE);
				v.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The listener captures this game, so each slot opens the app it was
						// filled with, passing both its package names.
						launcher.openApp(activity, getPrimaryPackage(game.appId), getFallbackPackage(game.appId));
					}
				});
				game.viewId = slotViewIds[slotIdx];
			}
			slotIdx++;
			
		}
	}
	
	
	/**
	 * Unknown ids, here and in getFallbackPackage, return the four-letter string "null" rather
	 * than a null reference.
	 */
	public static final String getPrimaryPackage(int appId){
		switch (appId) {
	    	case 201: 	return "com.just4funmobile.catwalksinphone";
	    	case 11: 	return "com.torneto.lizardinphone";
	    	case 26: 	return "com.torneto.ufoinphoto";
	    	case 3: 	return "com.torneto.antsonscreen";
	    	case 12: 	return "com.torneto.butterflyinphone";
	    	case 1: 	return "com.torneto.snakeonscreen";
	    	case 6: 	return "com.torneto.firephonescreen";
	    	case 0: 	return "com.torneto.mouseonscreen";
	    	case 16: 	return "com.torneto.snailinphone";
	    	case 15: 	return "com.torneto.ladybuginphone";
	    	case 10: 	return "com.torneto.buginphone";
	    	case 17: 	return "com.torneto.flyinphone";
	    	case 14: 	return "com.torneto.frogwalkingonscreen";
	    	case 7: 	return "com.jut4fun.geckoinphone";
	    	case 8: 	return "com.torneto.virtualcola";
	    	case 4: 	return "com.torneto.spiderinphone";
	    	case 18: 	return "com.torneto.crackscreen";
	    	case 19: 	return "com.torneto.addghost";
	    	case 9: 	return "com.torneto.simplevoicechanger";
	    	case 200: 	return "com.just4funmobile.bunnyinphone";
	    	case 203: 	return "com.just4funmobile.crocodileinphone";
	    	case 202: 	return "com.torneto.fishinphone";
	    	default: 						return "null";
		}
	}
	
	public static final String getFallbackPackage(int appId){
		switch (appId) {
	    	case 201: 	return "com.just4funmobile.catwalksinphone";
	    	case 11: 	return "com.example.lizardinphone";
	    	case 26: 	return "com.example.ufoinphoto";
	    	case 3: 	return "com.torneto.earthworminphone";
	    	case 12: 	return "com.torneto.butterflyinphone";
	    	case 1: 	return "com.torneto.snakeonscreen";
	    	case 6: 	return "com.example.firephonescreen";
	    	case 0: 	return "com.example.mouseonscreen";
	    	case 16: 	return "com.torneto.snailinphone";
	    	case 15: 	return "com.torneto.ladybuginphone";
	    	case 10: 	return "com.example.buginphone";
	    	case 17: 	return "com.example.flyinphone";
	    	case 14: 	return "com.torneto.frogwalkingonscreen";
	    	case 7: 	return "com.jut4fun.geckoinphone";
	    	case 8: 	return "com.example.virtualcola";
	    	case 4: 	return "com.example.spiderinphone";
	    	case 18: 	return "com.example.crackscreen";
	    	case 19: 	return "com.example.addghost";
	    	case 9: 	return "com.example.simplevoicechanger";
	    	case 200: 	return "com.just4funmobile.bunnyinphone";
	    	case 203: 	return "com.just4funmobile.crocodileinphone";
	    	case 202: 	return "com.torneto.fishinphone";
	    	default: 						return "null";
		}
	}
	

}
