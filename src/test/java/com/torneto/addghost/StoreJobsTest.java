/*
 * Drives the app's unlock, result-screen, billing and ad flows under Robolectric, mostly by
 * walking activities through Driver and checking the dialogs, toasts, started intents and shared
 * preferences they leave. Each test starts with a US default locale and a cleared BillingManager
 * singleton, and some switch to Germany partway through to reach the consent paths. Purchases are
 * pushed straight into the singleton's onPurchasesUpdated, because the billing stub never calls
 * its purchase listener. Recorder proxies append every listener call to the shared calls list, so
 * tests can assert exact call order. openUnlock keeps the ghost grid in a field so a test can
 * later hand it the unlock screen's result.
 */
package com.torneto.addghost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.torneto.addghost.activities.AddElementActivity;
import com.torneto.addghost.activities.BitmapReadyActivity;
import com.torneto.addghost.activities.LoadingActivity;
import com.torneto.addghost.activities.MainMenuActivity;
import com.torneto.addghost.activities.PhotoEditorActivity;
import com.torneto.addghost.activities.UnlockGhostActivity;
import com.torneto.addghost.billing.BillingManager;
import com.torneto.addghost.billing.PurchaseListener;
import com.torneto.addghost.ghost.GhostTable;
import com.torneto.addghost.houseads.InterstitialAdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Jobs 10, 18, 19 and 20 (unlock, result screen, billing, ads) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
// BillingManager then reads Robolectric's clock, which moves only when the test moves it.
@Config(instrumentedPackages = "com.torneto.addghost.billing")
public class StoreJobsTest {
    /**
     * Purchase JSON for the remove-ads product with token t, not yet acknowledged; purchase()
     * wraps it with an empty signature.
     */
    private static final String PURCHASE = "{\"productId\":\"com.just4funmobile.addghost.purchase.removeads\",\"purchaseToken\":\"t\",\"acknowledged\":false}";
    /**
     * Name of the shared preferences file holding billing data; tests write price text and micros
     * under it and rewrite purchase times in it.
     */
    private static final String BILLING = "com.just4funmobile.shared.lighter.billingname";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by recorder proxies in call order: the method name, plus a space and the second
     * argument when the call had at least two arguments.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Set by openUnlock so a test can feed the unlock screen's result back to the grid that opened
     * it.
     */
    private AddElementActivity grid;
    private Locale locale;

    /** Reports the scan to the listener, as the real media scanner does. */
    @Implements(MediaScannerConnection.class)
    public static class ScanningShadow {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener listener) {
            // Calls back at once, with the first path only; any other paths and the MIME types are
            // ignored.
            listener.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0])));
        }
    }

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        // Tests rely on a US default and some switch to Germany mid-test; the default saved just
        // above is put back in tearDown.
        Locale.setDefault(Locale.US);
        // Clears the static BillingManager singleton so a manager, listener or state from an
        // earlier test does not carry over.
        ReflectionHelpers.setStaticField(BillingManager.class, "instance", null);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void lockedGhostUnlocksByVideo() throws Exception {
        UnlockGhostActivity unlock = openUnlock(openEditor());
        // The unlock screen gets the ghost's position in GhostTable.GHOSTS, not its index 54;
        // position() maps the index to that position.
        assertEquals(position(54), unlock.getIntent().getIntExtra("ghostID", -1));
        // The billing stub always answers BILLING_UNAVAILABLE, and buying is expected to end in
        // this toast.
        unlock.onClickBuy(null);
        assertEquals("Purchase not possible", ShadowToast.getTextOfLatestToast());
        // Three video attempts hit three fallbacks in turn: no ad loaded, then no internet once
        // the active network is cleared, then the consent dialog under a German locale; the screen
        // stays open through all of them.
        unlock.onClickWatchVideo(null);
        assertDialog(R.string.unlockghost_videoad_noad_msg);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        unlock.onClickWatchVideo(null);
        assertDialog(R.string.unlockghost_videoad_noad_nointernet);
        Locale.setDefault(Locale.GERMANY);
        unlock.onClickWatchVideo(null);
        assertDialog(R.string.unlockghost_videoad_changeconsent);
        assertFalse(unlock.isFinishing());

        // Reports a finished rewarded video for the app's reward id, after which the screen
        // finishes with RESULT_OK.
        unlock.onRewardedVideoCompleted(Collections.singleton(app.getString(R.string.mopub_rewarded_video)), null);
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        // Delivers the unlock result to the grid's onActivityResult by hand; the grid then returns
        // index 54, not the position, and the unlock is stored.
        shadowOf(grid).receiveResult(unlock.getIntent(), Activity.RESULT_OK, shadowOf(unlock).getResultIntent());
        assertTrue(grid.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
        assertEquals(54, shadowOf(grid).getResultIntent().getIntExtra("GHOST_ID", -1));
        assertTrue(PrefsUtils.isUnlocked(app, 54));
    }

    @Test
    @Config(shadows = ScanningShadow.class)
    public void resultScreenSavesSharesAndStartsOver() throws Exception {
        // Done writes a JPEG and opens the result screen with its path in IMG_PATH; those bytes
        // are the reference for the saved and shared copies.
        openEditor().onClick_Done(null);
        BitmapReadyActivity ready = Driver.next(BitmapReadyActivity.class);
        byte[] jpeg = Files.readAllBytes(new File(ready.getIntent().getStringExtra("IMG_PATH")).toPath());
        Bitmap shown = ((BitmapDrawable) ((ImageView) ready.findViewById(R.id.iv_readybitmap)).getDrawable()).getBitmap();
        // The 64x48 photo from pickPhoto is shown at its own size.
        assertEquals(64, shown.getWidth());
        assertEquals(48, shown.getHeight());
        View removeAds = ready.findViewById(R.id.button_removeAds);
        assertEquals(View.VISIBLE, removeAds.getVisibility());

        // The save runs only when the looper is idled; the album in Pictures/Add Ghost must then
        // hold a byte-for-byte copy.
        ready.onClick_Button_Save(null);
        Driver.idle();
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Add Ghost");
        assertArrayEquals(jpeg, Files.readAllBytes(album.listFiles()[0].toPath()));
        // OK on the first saved dialog brings up the rate prompt; accepting it marks the app rated
        // and starts the store page.
        clickOk(assertDialog(R.string.image_saved));
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rate_title), shadowOf(rate).getTitle());
        clickOk(rate);
        assertTrue(PrefsUtils.isAppRated(app));
        assertEquals("market://details?id=com.torneto.addghost", shadowOf(app).getNextStartedActivity().getDataString());
        // Once the app is rated, a second save ends at the saved dialog: after OK that same dialog
        // is still the latest, so no rate prompt follows.
        ready.onClick_Button_Save(null);
        Driver.idle();
        AlertDialog saved = assertDialog(R.string.image_saved);
        clickOk(saved);
        assertSame(saved, ShadowAlertDialog.getLatestAlertDialog());

        // Sharing goes through a chooser that wraps an ACTION_SEND of the JPEG; its stream URI is
        // read back through the content resolver and must match the written bytes.
        ready.onClick_Share(null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.torneto.addghost.fileprovider", uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(jpeg, in.readAllBytes());
        }

        // After buying, the remove-ads button is gone; Start Over finishes the screen and
        // relaunches through LoadingActivity with the dialog extra set.
        purchase();
        assertEquals(View.GONE, removeAds.getVisibility());
        ready.onClick_Button_StartOver(null);
        assertTrue(ready.isFinishing());
        assertTrue(Driver.next(LoadingActivity.class).getIntent().getBooleanExtra("com.just4funmobile.addghost.extra.dialog", false));
        // The menu's billing restores nothing from the stand-in, so the extra brings the remove-ads offer.
        Driver.next(MainMenuActivity.class);
        assertEquals(app.getString(R.string.removeads_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void billingConnectsRestoresAndHandlesAPurchase() throws Exception {
        connect();
        // The billing stub answers setup with OK and returns no owned purchases, which gives this
        // order.
        assertEquals(Arrays.asList("onConnected", "onNoPurchases"), calls);
        assertFalse(BillingManager.isAdsRemoved(app));
        purchase();
        assertEquals(Arrays.asList("onConnected", "onNoPurchases", "onPurchaseHandled"), calls);
        assertTrue(BillingManager.isAdsRemoved(app));
    }

    @Test
    public void adsOnlyWithConsentAndUntilRemoved() throws Exception {
        // Takes the editor intent the menu started after the pick, so two editors can be built
        // from it under different locales.
        pickPhoto();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Under a German locale the interstitial never reports to the recorder, not even a
        // failure.
        Locale.setDefault(Locale.GERMANY);
        listen(Robolectric.buildActivity(PhotoEditorActivity.class, intent).create().get());
        Driver.idle();
        assertEquals(Collections.emptyList(), calls);
        Locale.setDefault(Locale.US);
        // Under US the editor runs through resume and visible, and its interstitial load reports a
        // failure with NO_FILL.
        ActivityController<PhotoEditorActivity> editor = Robolectric.buildActivity(PhotoEditorActivity.class, intent).create();
        listen(editor.get());
        editor.start().postCreate(null).resume().visible();
        Driver.idle();
        assertEquals(Collections.singletonList("onInterstitialFailed NO_FILL"), calls);
        // With no video ad to show, the unlock screen dims its video button to alpha 0.2.
        assertEquals(0.2f, openUnlock(editor.get()).findViewById(R.id.unlock_grave_button_video).getAlpha(), 0);
        View banner = editor.get().findViewById(R.id.banner_ad);
        assertEquals(View.VISIBLE, banner.getVisibility());
        purchase();
        // The pause and resume after buying is what leads the editor to hide its banner here.
        editor.pause().resume();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void purchaseRulesAndLockedGhosts() throws Exception {
        BillingManager manager = connect();
        // A cancelled update and an OK update with a null purchase list each report
        // onPurchaseFailed.
        manager.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        manager.onPurchasesUpdated(result(BillingResponseCode.OK), null);
        assertEquals(Arrays.asList("onConnected", "onNoPurchases", "onPurchaseFailed", "onPurchaseFailed"), calls);
        // Ghost 0 starts unlocked, 54 opens only after setUnlockPrefix(app, 54) while 63 stays
        // locked, and a purchase opens 63 as well.
        assertTrue(PrefsUtils.isUnlocked(app, 0));
        assertFalse(PrefsUtils.isUnlocked(app, 54));
        PrefsUtils.setUnlockPrefix(app, 54);
        assertTrue(PrefsUtils.isUnlocked(app, 54));
        assertFalse(PrefsUtils.isUnlocked(app, 63));
        purchase();
        assertTrue(BillingManager.isAdsRemoved(app));
        assertTrue(PrefsUtils.isUnlocked(app, 63));
        // The recorded purchase time, moved into the future, is not paid.
        SharedPreferences prefs = app.getSharedPreferences(BILLING, 0);
        // Every key containing purchaseSuccessTime gets Long.MAX_VALUE; commit writes it
        // synchronously, so the next isAdsRemoved reads the new value.
        for (String key : prefs.getAll().keySet()) {
            if (key.contains("purchaseSuccessTime")) prefs.edit().putLong(key, Long.MAX_VALUE).commit();
        }
        assertFalse(BillingManager.isAdsRemoved(app));
        // After a fresh purchase, a reconnect, whose query to the stub returns no owned purchases,
        // leaves ads on and ghost 63 locked again.
        purchase();
        manager.connect();
        assertFalse(BillingManager.isAdsRemoved(app));
        assertFalse(PrefsUtils.isUnlocked(app, 63));
    }

    @Test
    public void priceLabelFallsBackToMicrosThenText() {
        // The stored text is shown when usable; otherwise micros are formatted, for example
        // 10990000 / 1,000,000 = 10.99; Long.MIN_VALUE micros falls back to the text as stored.
        assertEquals("$0.99", priceLabel("$0.99", 990000));
        assertEquals("10.99", priceLabel("US$ 10.99", 10990000));
        assertEquals("US$ 10.99", priceLabel("US$ 10.99", Long.MIN_VALUE));
    }

    @Test
    public void ghostLookupsFallBackToTheFirstGhost() {
        // Index 54 and drawable ghost54 find the same entry; the unknown index 33 and image id 0
        // both give entry 0.
        assertSame(GhostTable.GHOSTS[position(54)], GhostTable.findByIndex(54));
        assertSame(GhostTable.GHOSTS[position(54)], GhostTable.findByImage(R.drawable.ghost54));
        assertSame(GhostTable.GHOSTS[0], GhostTable.findByIndex(33));
        assertSame(GhostTable.GHOSTS[0], GhostTable.findByImage(0));
    }

    @Test
    public void blacklistIgnoresCase() {
        // Build.DEVICE is a shared static, so the finally block restores it even when an assertion
        // fails.
        String device = Build.DEVICE;
        try {
            // Matching ignores case, and an empty device name is not blacklisted.
            assertTrue(blacklisted("pb1-770n"));
            assertTrue(blacklisted("J5LTE"));
            assertFalse(blacklisted("pixel"));
            assertFalse(blacklisted(""));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "DEVICE", device);
        }
    }

    private static boolean blacklisted(String device) {
        ReflectionHelpers.setStaticField(Build.class, "DEVICE", device);
        return DeviceBlacklist.isBlacklisted();
    }

    /** Makes the editor's interstitial report to the recorder (before the looper runs its load). */
    private void listen(PhotoEditorActivity editor) {
        // Reads the private interstitialAd field by reflection and replaces its listener with a
        // recorder.
        ReflectionHelpers.<InterstitialAdManager>getField(editor, "interstitialAd").setListener(recorder(InterstitialAdManager.InterstitialListener.class));
    }

    private String priceLabel(String price, long micros) {
        // Stores the price text and micros under the first product id, sets up a fresh unlock
        // screen that reads them, and returns its price button's text.
        String sku = BillingManager.productIds[0];
        app.getSharedPreferences(BILLING, 0).edit().putString("com.just4funmobile.shared.value.purchasePrize" + sku, price)
                .putLong("com.just4funmobile.shared.value.purchasePrizeMicro" + sku, micros).commit();
        Activity unlock = Robolectric.buildActivity(UnlockGhostActivity.class, new Intent(app, UnlockGhostActivity.class)).setup().get();
        return ((TextView) unlock.findViewById(R.id.unlock_grave_button_prize)).getText().toString();
    }

    private AlertDialog assertDialog(int message) {
        // Checks only the newest dialog, so it must follow directly after the step that shows the
        // dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(message), shadowOf(dialog).getMessage());
        return dialog;
    }

    private void clickOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted, such as the next dialog or an activity start,
        // before the caller checks it.
        Driver.idle();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** Hands in a purchase as the billing library would, then lets a millisecond pass. */
    private void purchase() throws Exception {
        BillingManager.getInstance(null).onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(new Purchase(PURCHASE, "")));
        // Moves Robolectric's clock one millisecond past the purchase time that was just recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    /** The billing the main menu made, connected again with a listener that records its calls. */
    private BillingManager connect() throws Exception {
        // Launches the app up to the main menu and uses the singleton built there; connecting
        // again after the listener swap puts the setup and restore calls into calls.
        Driver.launch();
        BillingManager manager = BillingManager.getInstance(Driver.next(MainMenuActivity.class));
        manager.setListener(recorder(PurchaseListener.class));
        manager.connect();
        return manager;
    }

    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        // A dynamic proxy for the interface whose handler logs each call and returns add's true,
        // which void listener methods ignore.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> calls.add(method.getName() + (args == null || args.length < 2 ? "" : " " + args[1])));
    }

    private static int position(int index) {
        // No bounds check: an index that is not in GHOSTS ends in ArrayIndexOutOfBoundsException
        // and fails the test.
        for (int i = 0; ; i++) {
            if (GhostTable.GHOSTS[i].index == index) return i;
        }
    }

    private PhotoEditorActivity openEditor() throws Exception {
        pickPhoto();
        return Driver.next(PhotoEditorActivity.class);
    }

    /** Picks a 64x48 photo from the gallery on the main menu, which then starts the editor. */
    private void pickPhoto() throws Exception {
        // A file in the app's external files directory serves as the picked photo.
        Driver.pickPhoto(new File(app.getExternalFilesDir(null), "photo.jpg"), 64, 48);
    }

    /** Opens the grid from the editor and taps the locked ghost 54, whose lock shows. */
    private UnlockGhostActivity openUnlock(PhotoEditorActivity editor) {
        editor.onClick_Add(null);
        grid = Driver.next(AddElementActivity.class);
        GridView view = grid.findViewById(R.id.gridView_ghosts);
        int pos = position(54);
        // Builds the cell for ghost 54's position straight from the adapter, checks its lock icon,
        // and then clicks that position, using it as the row id too.
        View cell = view.getAdapter().getView(pos, null, view);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.addGhost_locked).getVisibility());
        view.performItemClick(cell, pos, pos);
        return Driver.next(UnlockGhostActivity.class);
    }
}
