/*
 * Reads and writes the app's settings, all kept in one private SharedPreferences file named
 * PHOTOS: image paths, bitmap size and rotation, counters, one-time flags, a timestamp and
 * per-element unlock flags. Each setter opens an editor, puts one or two values and calls commit,
 * which writes synchronously before returning, so a getter called afterwards sees the value.
 * Getters supply a default when a key is absent. Some keys are built by appending an id to a fixed
 * prefix, so the matching setter and getter must use the same prefix. isUnlocked combines a fixed
 * list of locked element ids with the billing state and the stored unlock flags.
 */
package com.torneto.addghost;

import android.content.Context;
import android.content.SharedPreferences;

import com.torneto.addghost.billing.BillingManager;

public class PrefsUtils
{

    public static void setImagePath(Context context,String path)
    {
        SharedPreferences.Editor prefEditor = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).edit();
        prefEditor.putString("IMG_PATH", path);
        prefEditor.commit();
    }

    public static void setImageInvisiblePath(Context context,String path)
    {
        SharedPreferences.Editor prefEditor = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).edit();
        prefEditor.putString("IMAGE_INVISIBLE_PATH", path);
        prefEditor.commit();
    }

    public static void setPathToImg(Context context,String path)
    {
        SharedPreferences.Editor prefEditor = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).edit();
        prefEditor.putString("PATH_TO_IMG", path);
        prefEditor.commit();
    }

    public static void setLoadingHiddenOnResume(Context context,boolean hide) {

        SharedPreferences.Editor prefEditor = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).edit();
        prefEditor.putBoolean("HIDE_LOADING_ON_RESUME", hide);
        prefEditor.commit();
    }

    /**
     * Width and height are written as a pair in the same commit. getBitmapSize returns them in the
     * order {width, height}.
     */
    public static void setBitmapSize(Context context,int width,int height)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).edit();
        editor.putInt("BITMAP_W", width);
        editor.putInt("BITMAP_H", height);
        editor.commit();
    }

    public static void setBitmapRotation(Context context,int degrees)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).edit();
        editor.putInt("BITMAP_ROTATION", degrees);
        editor.commit();
    }


    public static void setWallpaperLiveIndex(Context context, int index) {
        SharedPreferences.Editor prefEditor = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).edit();
        prefEditor.putInt("WALLPAPERLIVE_INDEX", index);
        prefEditor.commit();
    }

    /**
     * Reads the current value, then writes that value plus one through a separate editor. If the
     * key is absent, this stores 1, since getDragCounter defaults to 0.
     */
    public static void incrementDragCounter(Context context)
    {
        int counter = getDragCounter(context);
        SharedPreferences.Editor editor = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).edit();
        editor.putInt("DRAG_COUNTER", counter + 1);
        editor.commit();
    }

    /**
     * Writes 0 under ELEMENTS_COUNT. No getter for that key appears in this class.
     */
    public static void resetElementsCount(Context context)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).edit();
        editor.putInt("ELEMENTS_COUNT", 0);
        editor.commit();
    }

    /**
     * Stores true under the prefix followed by the id. For example, id 54 gives the key
     * ghostinphoto.unlockprefix54, which is the key isUnlocked reads for that locked element.
     */
    public static void setUnlockPrefix(Context context,int elementId)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).edit();
        editor.putBoolean("ghostinphoto.unlockprefix"  + elementId, true);
        editor.commit();
    }

    /**
     * The view writes its state into the editor passed to it. The commit that follows persists
     * whatever saveState put there.
     */
    public static void persistView(PhotoEditorView photoEditorView,Context context)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).edit();
        photoEditorView.saveState(editor);
        editor.commit();
    }

    public static void setBitmapSetup(Context context, boolean bitmapCreated) {
        SharedPreferences.Editor prefEditor = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).edit();
        prefEditor.putBoolean("BITMAP_SETUP", bitmapCreated);
        prefEditor.commit();
    }

    public static void setAppRated(Context context) {
        SharedPreferences.Editor prefEditor = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).edit();
        prefEditor.putBoolean("APP_RATED",true);
        prefEditor.commit();
    }

    public static void setBackupAdIndex(Context context, int index) {
        SharedPreferences.Editor prefEditor = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).edit();
        prefEditor.putInt("loading.backupadindex",index);
        prefEditor.commit();
    }

    /**
     * Writes false to the flag that isFirstTimeDialog reads with a default of true. The dialog
     * therefore counts as first-time until this has been called once.
     */
    public static void markFirstTimeDialogSeen(Context context) {
        SharedPreferences.Editor prefEditor = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).edit();
        prefEditor.putBoolean("ghositnphoto_firsTimeDialog",false);
        prefEditor.commit();
    }

    /**
     * Stores the current wall-clock time in milliseconds since the epoch. getLastTimeAdd returns 0
     * when this has never run.
     */
    public static void saveLastTimeAdd(Context context) {
        SharedPreferences.Editor prefEditor = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).edit();
        prefEditor.putLong("LAST_TIME_ADD", System.currentTimeMillis());
        prefEditor.commit();
    }

    /**
     * The key is GUIDELINE followed by the id, for example GUIDELINE3 for tool 3, which is the
     * same key isGuidelineShown reads.
     */
    public static void setGuidelineShown(Context context,int toolId) {
        SharedPreferences.Editor prefEditor = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE).edit();
        prefEditor.putBoolean("GUIDELINE"    + toolId, true);
        prefEditor.commit();
    }

    /**
     * Returns the same PHOTOS file the other helpers use, for callers that read or edit keys
     * directly.
     */
    public static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE);
    }

    public static int getBitmapRotation(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE);
        return prefs.getInt("BITMAP_ROTATION", 0);
    }

    public static String getImageInvisiblePath(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE);
        return prefs.getString("IMAGE_INVISIBLE_PATH",null);
    }

    public static String getPathToImg(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE);
        return prefs.getString("PATH_TO_IMG", null);
    }

    public static long getLastTimeAdd(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE);
        return prefs.getLong("LAST_TIME_ADD", 0L);
    }

    /**
     * Defaults to true, so until setBitmapSetup is first called the bitmap counts as set up.
     */
    public static boolean isBitmapSetup(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE);
        return prefs.getBoolean("BITMAP_SETUP",true);
    }

    public static boolean isLoadingHiddenOnResume(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE);
        return prefs.getBoolean("HIDE_LOADING_ON_RESUME", false);
    }

    public static boolean isGuidelineShown(Context context,int toolId)
    {
        SharedPreferences prefs = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE);
        return prefs.getBoolean("GUIDELINE"    + toolId,false);
    }

    public static String getImagePath(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE);
        return prefs.getString("IMG_PATH", null);
    }

    public static int getBackupAdIndex(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE);
        // Returns 0 until setBackupAdIndex has stored a value.
        return prefs.getInt("loading.backupadindex", 0);
    }

    public static int getDragCounter(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE);
        return prefs.getInt("DRAG_COUNTER", 0);
    }

    /**
     * Returns {0, 0} when no size has been stored.
     */
    public static int[] getBitmapSize(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE);
        return new int[]{prefs.getInt("BITMAP_W", 0),prefs.getInt("BITMAP_H", 0)};
    }

    public static int getWallpaperLiveIndex(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE);
        return prefs.getInt("WALLPAPERLIVE_INDEX", 0);
    }

    public static boolean isAppRated(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE);
        return prefs.getBoolean("APP_RATED", false);
    }

    public static boolean isFirstTimeDialog(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE);
        return prefs.getBoolean("ghositnphoto_firsTimeDialog", true);
    }

    public static boolean isUnlocked(Context context, int id) {
        // Ids outside these fifteen return true at once; for example, id 7 is always unlocked. A
        // listed id such as 54 depends on the billing check and then on the flag that
        // setUnlockPrefix(context, 54) stores.
        if (
            id == 54 ||
            id == 63 ||
            id == 12 ||
            id == 30 ||
            id == 34 ||
            id == 42 ||
            id == 59 ||
            id == 60 ||
            id == 50 ||
            id == 66 ||
            id == 51 ||
            id == 23 ||
            id == 8 ||
            id == 65 ||
            id == 62) {

            // locked elements are available once ads are removed or the element was unlocked
            if (BillingManager.isAdsRemoved(context)) {
                return true;
            }

            SharedPreferences prefs = context.getSharedPreferences("PHOTOS", Context.MODE_PRIVATE);
            // Defaults to false, so a listed id with no stored flag stays locked while ads are not
            // removed.
            return prefs.getBoolean("ghostinphoto.unlockprefix" + id, false);
        }
        else {
            return true;
        }
    }

}
