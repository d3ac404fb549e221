/*
 * Robolectric tests drive the app from its launcher through the consent screen and the main menu,
 * covering the gallery, camera, recent photos, info dialogs, the remove-ads offer and the
 * other-apps slots. Each test starts a fresh launch through Driver, presses views by their visible
 * text, and then checks the next started activity, the last dialog id, toasts, shared preferences
 * or the LastImage.db rows. setUp clears the BillingManager singleton by reflection and sets a US
 * locale, which the launcher sends straight to the main menu. tearDown puts back the locale
 * captured when the test object was built. Several tests write timestamps into shared preferences
 * to place the app before or after the rotation and offer windows.
 */
package com.torneto.addghost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.torneto.addghost.activities.LoadingActivity;
import com.torneto.addghost.activities.MainMenuActivity;
import com.torneto.addghost.activities.PhotoEditorActivity;
import com.torneto.addghost.billing.BillingManager;
import com.torneto.addghost.database.LastImageHelper;
import com.torneto.addghost.gdpr.GDPRCheckActivity;
import com.torneto.addghost.othergames.OtherGames;
import com.torneto.addghost.tasks.DeleteHistoryTask;
import com.torneto.addghost.tasks.SaveHistoryTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Jobs 1 to 7 of JOBS.md (launcher, consent screen, main menu) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuJobsTest {
    /**
     * Launcher extra that asks the main menu for the remove-ads offer; when the offer shows, the
     * last dialog id is 5.
     */
    private static final String OFFER = "com.just4funmobile.addghost.extra.dialog";
    /**
     * Used both to grant storage through the shadow application and as the permissions argument
     * passed back to onRequestPermissionsResult.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when the test object is built, before setUp changes it, so tearDown can restore the
     * JVM-wide default for later test classes.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        // Clearing the static instance makes the next getInstance build a new manager, so a
        // purchase recorded by removeAds in one test does not carry into the next.
        Field instance = BillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The history tests read rows right after calling execute, so they depend on the tasks
        // having finished by the time execute returns.
        Driver.syncTasks();
        // US goes straight to the main menu, while GERMANY goes to GDPRCheckActivity until consent
        // is answered, as the first test shows.
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void startOpensMainMenuOrConsentScreenWithExtras() throws Exception {
        // The launcher finishes itself once it has forwarded its extras; dialog 1 appears on the
        // first main menu only, and a second launch shows none.
        assertTrue(Driver.launch("k").isFinishing());
        MainMenuActivity menu = Driver.next(MainMenuActivity.class);
        assertTrue(menu.getIntent().getBooleanExtra("k", false));
        assertEquals(Integer.valueOf(1), shadowOf(menu).getLastShownDialogId());
        assertNull(shadowOf(menu()).getLastShownDialogId());
        // The same launch under a German locale goes to the consent screen instead, and the extra
        // still reaches it.
        Locale.setDefault(Locale.GERMANY);
        Driver.launch("k");
        assertTrue(Driver.next(GDPRCheckActivity.class).getIntent().getBooleanExtra("k", false));
    }

    @Test
    public void adConsentIsStoredAndResetFromInfoDialog() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        Driver.launch("k");
        // A "no" still counts as an answer: canRequestAds turns true while hasConsent stays false.
        click(Driver.next(GDPRCheckActivity.class), R.string.gdpr_no);
        MainMenuActivity menu = Driver.next(MainMenuActivity.class);
        assertTrue(menu.getIntent().getBooleanExtra("k", false));
        assertTrue(GDPRCheckActivity.canRequestAds(app));
        assertFalse(GDPRCheckActivity.hasConsent(app));
        click(menu, R.string.label_info);
        // With consent answered in a consent locale, the info button shows dialog 7 instead of the
        // US dialog 0.
        assertEquals(Integer.valueOf(7), shadowOf(menu).getLastShownDialogId());
        // The neutral button clears the stored answer and closes the menu, so the next screens are
        // LoadingActivity and then the consent screen again.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(menu.isFinishing());
        assertFalse(GDPRCheckActivity.canRequestAds(app));
        Driver.next(LoadingActivity.class);
        click(Driver.next(GDPRCheckActivity.class), R.string.gdpr_yes);
        Driver.next(MainMenuActivity.class);
        assertTrue(GDPRCheckActivity.hasConsent(app));
        menu(); // answered: the launcher no longer asks
    }

    @Test
    public void galleryPhotoOpensInEditor() throws Exception {
        MainMenuActivity menu = menu();
        click(menu, R.string.label_gallery);
        // Request code 1002 belongs to the gallery path; denying it leads to dialog 3, not to the
        // picker.
        assertEquals(1002, shadowOf(menu).getLastRequestedPermission().requestCode);
        menu.onRequestPermissionsResult(1002, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Integer.valueOf(3), shadowOf(menu).getLastShownDialogId());
        shadowOf(app).grantPermissions(STORAGE);
        click(menu, R.string.label_gallery);
        Intent pick = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // An http URI cannot be read as a local image, so the menu shows a toast and opens no
        // editor.
        shadowOf(menu).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("http://example.com/a.jpg")));
        assertEquals("Unable to load image...", ShadowToast.getTextOfLatestToast());
        String path = Driver.jpeg(new File(app.getExternalFilesDir(null), "pick.jpg"), 40, 30);
        shadowOf(menu).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
        // For a file URI, the editor receives the plain file path in IMG_PATH.
        assertEquals(path, editorPath());
    }

    @Test
    public void cameraPhotoOpensInEditor() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        MainMenuActivity menu = menu();
        click(menu, R.string.label_camera);
        // No activity can handle ACTION_IMAGE_CAPTURE yet, so the menu shows the no-camera toast.
        assertEquals(app.getString(R.string.error_no_camera), ShadowToast.getTextOfLatestToast());
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit intents resolve only to filters with CATEGORY_DEFAULT, so without this line the
        // fake camera still would not be found.
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        click(menu, R.string.label_camera);
        Intent capture = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.torneto.addghost.fileprovider", output.getAuthority());
        // Under this provider setup the content URI's path is the file's absolute path, which is
        // why a File can be built from it directly.
        File photo = new File(output.getPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getParentFile());
        // The name holds eight digits, an underscore and six digits, for example
        // JPEG_12345678_123456.jpg.
        assertTrue(photo.getName(), photo.getName().matches("JPEG_\\d{8}_\\d{6}\\.jpg"));
        Driver.jpeg(photo, 40, 30); // the camera's shot
        // The provider serves the file the camera wrote, with a JPEG MIME type and the full
        // 40-pixel width.
        assertEquals("image/jpeg", app.getContentResolver().getType(output));
        try (InputStream in = app.getContentResolver().openInputStream(output)) {
            assertEquals(40, BitmapFactory.decodeStream(in).getWidth());
        }
        // The capture result carries no data, so the menu must use the output path it chose before
        // starting the camera.
        shadowOf(menu).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(photo.getAbsolutePath(), editorPath());
    }

    @Test
    public void recentPhotosShowNewestAndReopen() throws Exception {
        File dir = app.getExternalFilesDir(null);
        String[] photos = new String[11];
        for (int i = 0; i < photos.length; i++) {
            photos[i] = Driver.jpeg(new File(dir, i + ".jpg"), 40, 30);
            // Each call stores a thumbnail and photo pair; photo 10 is the newest.
            new SaveHistoryTask(app).execute(Driver.jpeg(new File(dir, i + "_thb.jpg"), 8, 6), photos[i]);
            Thread.sleep(2); // rows get distinct dates
        }
        assertTrue(new File(dir, "10_thb.jpg").delete());
        // Photo 9 loses both of its files, while photo 10 loses only its thumbnail.
        assertTrue(new File(dir, "9_thb.jpg").delete() && new File(photos[9]).delete());
        MainMenuActivity menu = menu();
        LinearLayout gallery = menu.findViewById(R.id.gallery_last_images);
        // Of the 10 newest, photos 1 to 10, only photo 9 drops out, leaving 9 views.
        assertEquals(9, gallery.getChildCount()); // the 10 newest less the one whose photo is gone
        Map<String, String> rows = rows();
        // Of the 11 rows, only photo 9's is removed; photo 0's row stays even though it is not
        // shown.
        assertEquals(10, rows.size());
        assertFalse(rows.containsKey(photos[9]));
        String thumbnail = rows.get(photos[10]);
        // The missing thumbnail for photo 10 is rebuilt at a new path, and the row points to it.
        assertNotEquals(new File(dir, "10_thb.jpg").getAbsolutePath(), thumbnail);
        assertTrue(new File(thumbnail).isFile());
        // The first child is the newest photo, and opening it first asks for storage under request
        // code 1004.
        gallery.getChildAt(0).performClick();
        assertEquals(1004, shadowOf(menu).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        gallery.getChildAt(0).performClick();
        assertEquals(photos[10], editorPath());
    }

    @Test
    public void infoDialogsAndRemoveAdsOffer() throws Exception {
        MainMenuActivity menu = menu();
        click(menu, R.string.label_info);
        assertEquals(Integer.valueOf(0), shadowOf(menu).getLastShownDialogId());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Billing cannot run in the test environment, so the negative button ends in the
        // purchase-not-possible toast.
        assertEquals(app.getString(R.string.billing_purchasenotpossible), ShadowToast.getTextOfLatestToast());
        // A price stored under the first product id is shown inside the offer message.
        app.getSharedPreferences("com.just4funmobile.shared.lighter.billingname", 0).edit()
                .putString("com.just4funmobile.shared.value.purchasePrize" + BillingManager.productIds[0], "$0.99").commit();
        menu = menu(OFFER);
        assertEquals(Integer.valueOf(5), shadowOf(menu).getLastShownDialogId());
        assertEquals(app.getString(R.string.removeads_msg_with_prize, "$0.99"), shadowOf(latestDialog()).getMessage().toString());
        Locale.setDefault(Locale.GERMANY);
        click(menu, R.string.label_info);
        assertEquals(Integer.valueOf(7), shadowOf(menu).getLastShownDialogId());
        // Once ads are removed, the info button shows dialog 1 even under the German locale.
        removeAds(menu);
        click(menu, R.string.label_info);
        assertEquals(Integer.valueOf(1), shadowOf(menu).getLastShownDialogId());
    }

    @Test
    public void otherAppsShowMissingOnesAndOpenStore() throws Exception {
        PackageInfo lizard = new PackageInfo();
        lizard.packageName = OtherGames.getPrimaryPackage(11);
        shadowOf(app.getPackageManager()).installPackage(lizard);
        MainMenuActivity menu = menu();
        // Game 11 is installed, so it is skipped: the other slots are filled in order and 26 moves
        // up into the second slot.
        assertSlots(menu, 201, 26, 3, 12, 1); // 11 is installed
        menu.findViewById(R.id.other_games_2).performClick();
        // Tapping a slot opens the store page for that slot's game; slot 2 shows game 26.
        assertEquals(Uri.parse("market://details?id=com.torneto.ufoinphoto"), shadowOf(app).getNextStartedActivity().getData());
        // a slot id that this layout lacks uses up its slot and game, and the next slot shows on
        OtherGames.init(menu, new int[]{R.id.other_0, R.id.other_games_1});
        OtherGames.showGames(menu);
        ImageView slot = menu.findViewById(R.id.other_games_1);
        // With game 201 used up by the absent id, game 26 lands in other_games_1.
        assertEquals(R.drawable.apps_26, shadowOf(slot.getDrawable()).getCreatedFromResId());
        // More than two minutes have passed, so the start moves forward by four games and the
        // first slot now shows 12.
        rotatedSecondsAgo(121);
        assertSlots(menu(), 12, 1, 6, 0, 4);
    }

    @Test
    public void removeAdsOfferAtMostHourlyAndNotWhenAdsRemoved() throws Exception {
        // First run shows info dialog 1; the next launch shows offer dialog 5; a third launch
        // within the hour shows nothing.
        assertEquals(Integer.valueOf(1), offerMenu(false)); // first run: the info dialog instead
        assertEquals(Integer.valueOf(5), offerMenu(false));
        assertNull(offerMenu(false));
        app.getSharedPreferences("just4funmobile.addghost.shared", 0).edit()
                .putLong("just4funmobile.addghost.lastTimeAdsRemove", System.currentTimeMillis() - 61 * 60000).commit();
        // The offer is due again 61 minutes later, but it is not shown because ads are removed.
        assertNull(offerMenu(true));
        // The removal from the previous call does not carry into this launch, and the offer, which
        // was not shown then, is still due.
        assertEquals(Integer.valueOf(5), offerMenu(false));
    }

    @Test
    public void otherAppsRotationResetsPastTheEndAfterTwoMinutes() throws Exception {
        OtherGames.saveRotationIndex(app, 9);
        rotatedSecondsAgo(110);
        // At 110 seconds there is no rotation yet, so the slots start at index 9 and wrap back to
        // 201 and 11.
        assertSlots(menu(), 15, 10, 18, 201, 11);
        rotatedSecondsAgo(130); // 9 + 4 is past the last game
        assertSlots(menu(), 201, 11, 26, 3, 12);
    }

    @Test
    public void historyRowUpdatedDeletedAndResetOnDowngrade() {
        String photo = "/photos/p.jpg";
        new SaveHistoryTask(app).execute("a.jpg", photo);
        new SaveHistoryTask(app).execute("b.jpg", photo);
        // Saving the same photo again replaces its thumbnail rather than adding a second row.
        assertEquals(Collections.singletonMap(photo, "b.jpg"), rows());
        new DeleteHistoryTask(app).execute(photo);
        assertTrue(rows().isEmpty());
        new SaveHistoryTask(app).execute("c.jpg", photo);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("LastImage.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.setVersion(2); // as left by a newer app version
        db.close();
        // Opening at the helper's own lower version resets the table, so the row saved with c.jpg
        // is gone.
        assertTrue(rows().isEmpty());
    }

    private MainMenuActivity menu(String... extras) throws Exception {
        Driver.launch(extras);
        return Driver.next(MainMenuActivity.class);
    }

    /** Starts over with the offer extra and returns the dialog the main menu shows. */
    private Integer offerMenu(boolean adsRemoved) throws Exception {
        Driver.launch(OFFER);
        // The activity is built by hand so that removeAds can run between create and start.
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class, shadowOf(app).getNextStartedActivity()).create();
        // billing restores purchases in onCreate, so the purchase comes after it
        if (adsRemoved) removeAds(controller.get());
        return shadowOf(controller.start().postCreate(null).resume().visible().get()).getLastShownDialogId();
    }

    private static void removeAds(Activity activity) throws Exception {
        // The purchase is marked acknowledged and carries an empty signature; the only other
        // fields are the first product id and a token.
        Purchase purchase = new Purchase("{\"productId\":\"" + BillingManager.productIds[0] + "\",\"purchaseToken\":\"t\",\"acknowledged\":true}", "");
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        BillingManager.getInstance(activity).onPurchasesUpdated(ok, Collections.singletonList(purchase));
        Thread.sleep(2); // the purchase time must lie in the past
        assertTrue(BillingManager.isAdsRemoved(activity));
    }

    private void rotatedSecondsAgo(int seconds) throws Exception {
        // Backdates the last rotation, so seconds above 120 count as past the two-minute window in
        // these tests.
        app.getSharedPreferences("addghosttophoto.shared.name", 0).edit()
                .putLong("addghosttophoto.othergamesrotationtime", System.currentTimeMillis() - seconds * 1000L).commit();
    }

    private static void click(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view whose text matches; if none matches, get(0) throws and the test
        // fails.
        found.get(0).performClick();
    }

    private static void press(int button) {
        latestDialog().getButton(button).performClick();
        // Runs the work the button posted, such as finishing the activity, before the caller
        // checks its effects.
        Driver.idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String editorPath() {
        PhotoEditorActivity editor = Driver.next(PhotoEditorActivity.class);
        // An editor that finishes at once would mean it rejected the path it was given.
        assertFalse(editor.isFinishing());
        return editor.getIntent().getStringExtra("IMG_PATH");
    }

    private static void assertSlots(Activity menu, int... appIds) {
        int[] slots = {R.id.other_games_1, R.id.other_games_2, R.id.other_games_3, R.id.other_games_4, R.id.other_games_5};
        for (int i = 0; i < slots.length; i++) {
            ImageView slot = menu.findViewById(slots[i]);
            assertEquals(View.VISIBLE, slot.getVisibility());
            // getIdentifier returns 0 for an unknown name, so a wrong game id fails on the
            // drawable comparison.
            int icon = menu.getResources().getIdentifier("apps_" + appIds[i], "drawable", menu.getPackageName());
            assertEquals("slot " + i, icon, shadowOf(slot.getDrawable()).getCreatedFromResId());
        }
    }

    /** LastImage.db as photo path -> thumbnail path. */
    private Map<String, String> rows() {
        Map<String, String> rows = new HashMap<>();
        LastImageHelper helper = new LastImageHelper(app);
        // Reads through the app's own helper, so opening it also applies any upgrade or downgrade
        // handling, as the downgrade test relies on.
        try (Cursor cursor = helper.getReadableDatabase().query("last_images", new String[] {"pathfile", "paththb"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) rows.put(cursor.getString(0), cursor.getString(1));
        }
        helper.close();
        return rows;
    }
}

