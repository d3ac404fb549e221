/*
 * Shows the finished image and offers saving, sharing, starting over and a remove-ads purchase.
 * The image path comes from the IMG_PATH extra or, failing that, from the path last saved in
 * PrefsUtils. Billing events arrive through the PurchaseListener callbacks, each of which shows or
 * hides the remove-ads row. That row starts hidden and appears in onConnected only if ads are not
 * already removed. Saving shows the social layout and exports the image through ImageUtils; when
 * the scan completes, the layout is hidden and dialog 4 is shown, and its OK leads to the rate
 * dialog 5. The decoded bitmap is handed across configuration changes, so it is not decoded again.
 */
package com.torneto.addghost.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.torneto.addghost.R;
import com.torneto.addghost.PrefsUtils;
import com.torneto.addghost.ImageUtils;
import com.torneto.addghost.billing.BillingManager;
import com.torneto.addghost.billing.PurchaseListener;
import com.torneto.addghost.othergames.OtherGames;
import com.torneto.addghost.othergames.ScreenUtils;

import java.io.File;
import java.util.Locale;

public class BitmapReadyActivity extends Activity implements PurchaseListener  {

	/**
	 * View ids of the five slots passed to OtherGames.init in onCreate.
	 */
	private static final int[] OTHER_SLOT_IDS = { R.id.other_0, R.id.other_1, R.id.other_2, R.id.other_3, R.id.other_4 };
	Bitmap bitmap;
	ScreenUtils screenUtils;
	private Animation fadeIn;
	private LinearLayout socialLayout;
	private String imagePath = null;
	private String language;
	/**
	 * Set after the rate dialog is shown, so later saves in the same instance do not show it
	 * again.
	 */
	private boolean rateDialogShown;
    private TableRow removeAdsRow;
    private BillingManager billingManager;

	/**
	 * For the "ar" language the store link goes before the footer text; for any other language it
	 * goes after it.
	 */
	private String buildShareText() {
        final String link = "https://play.google.com/store/apps/details?id=" + getPackageName();
        if (language != null && language.compareTo("ar") == 0) {
			return link + " " + getResources().getString(R.string.email_footer);
		}
		return getResources().getString(R.string.email_footer) + " " + link;
	}

	private void showSocialLayout() {
		socialLayout.startAnimation(fadeIn);
		socialLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * The row is hidden after a handled purchase, a failed connection or a disconnect, and shown
	 * again after a failed purchase or when there are no purchases.
	 */
	@Override
	public void onPurchaseHandled() {
		removeAdsRow.setVisibility(View.GONE);
	}

	@Override
	public void onPurchaseFailed() {
		removeAdsRow.setVisibility(View.VISIBLE);
	}

	@Override
	public void onConnectionFailed() {
		removeAdsRow.setVisibility(View.GONE);
	}

	@Override
	public void onNoPurchases() {
		removeAdsRow.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSkuDetailsLoaded(String sku, String price, long priceAmountMicros) {
	}

	public void showRateDialogIfNeeded() {
		// Shows dialog 5 only if PrefsUtils has no record of a rating and this instance has not
		// shown it yet.
		if (!PrefsUtils.isAppRated(BitmapReadyActivity.this) && !rateDialogShown) {
			showDialog(5);
			rateDialogShown = true;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any cancelled result hides the social layout, whatever the request code.
		if (resultCode == Activity.RESULT_CANCELED) {
			socialLayout.setVisibility(View.GONE);
		}
	}

	public void onClick_Button_Save(View view) {
		// show the loading animation
		showSocialLayout();
		// export the image
		ImageUtils.exportToPictures(this, imagePath, getResources().getString(R.string.app_name), new MediaScannerConnection.OnScanCompletedListener() {
			@Override
			public void onScanCompleted(String path, Uri uri) {
				// The view changes are posted back to the UI thread, and isFinishing keeps the
				// dialog from opening on a closing activity.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							socialLayout.setVisibility(View.GONE);
							showDialog(4);
						}
					}
				});
			}
		});
	}
	
	public void onClick_Button_StartOver(View view) {
		Intent intent = new Intent(this, LoadingActivity.class);
		// The task is cleared so LoadingActivity starts fresh, with the dialog extra set to true.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("com.just4funmobile.addghost.extra.dialog", true);
		startActivity(intent);
		finish();
	}

	public void onClick_RemoveAds(View view) {
		// Starts the purchase of the first product id only while billing is connected; otherwise a
		// tap does nothing.
		if (billingManager.isConnected()) billingManager.launchPurchase(BillingManager.productIds[0]);
	}

	public void onClick_Share(View view) {
		shareImage(getResources().getString(R.string.email_subject), buildShareText(), imagePath, getResources().getString(R.string.email_share_title));
	}

	@Override
	public void onConnected() {
		if (!BillingManager.isAdsRemoved(this)) removeAdsRow.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bitmap_ready);
		language = Locale.getDefault().getLanguage();
		
		screenUtils = ScreenUtils.getInstance(this);

		ImageView readyImageView = (ImageView) this.findViewById(R.id.iv_readybitmap);
		removeAdsRow = findViewById(R.id.button_removeAds);
		// The listener is set before connect, so every billing callback from the connection
		// reaches this activity.
		removeAdsRow.setVisibility(View.GONE);
		billingManager = BillingManager.getInstance(this);
		billingManager.setListener(this);
		billingManager.connect();

		Bundle extras = getIntent().getExtras();
		// A non-null IMG_PATH extra is used and saved; otherwise the last saved path is used, so
		// the screen can be rebuilt without the extra.
		if (extras != null) {
			imagePath = extras.getString("IMG_PATH");
			if (imagePath != null) {
				PrefsUtils.setPathToImg(this, imagePath);
			} else {
				imagePath = PrefsUtils.getPathToImg(this);
			}
		} else {
			imagePath = PrefsUtils.getPathToImg(this);
		}

		// With no path from either source, the error string goes to ImageUtils and no bitmap is
		// set.
		if (imagePath == null) {
			ImageUtils.showToastAndFinish(this, R.string.error_no_file_path);
		} else {
			// A bitmap retained through onRetainNonConfigurationInstance is reused; only when
			// there is none is the file decoded.
			bitmap = (Bitmap) getLastNonConfigurationInstance();
			if (bitmap == null)
				bitmap = BitmapFactory.decodeFile(imagePath);
			readyImageView.setImageBitmap(bitmap);
		}
		
		// A 150 ms fade from transparent to opaque, played by showSocialLayout.
		fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setDuration(150);
		socialLayout = (LinearLayout) findViewById(R.id.lay_loading_social);

		OtherGames.init(this, OTHER_SLOT_IDS);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// Id 4 is the image-saved notice and 5 is the rate prompt; any other id goes to the
		// default handling.
		switch (id) {
		case 4:
			dialog
			.setMessage(R.string.image_saved)
			.setPositiveButton(R.string.buton_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					showRateDialogIfNeeded();
				}
			});
			break;
		case 5: // rate dialog
			LayoutInflater inflater = LayoutInflater.from(this);
			View layout = inflater.inflate(R.layout.rate_layout, null);
			TextView txt = (TextView) layout.findViewById(R.id.rate_txt);
			txt.setText(getResources().getString(R.string.rate_msg, ImageUtils.getStoreName()));
			dialog.setTitle(R.string.rate_title);
			dialog.setIcon(R.mipmap.ic_launcher_round);
			dialog.setView(layout);
			// The rate prompt can only be closed through its two buttons.
			dialog.setCancelable(false);
			dialog.setPositiveButton(R.string.rate_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Opens the store with entry 19's primary and fallback packages, then records
					// the app as rated so showRateDialogIfNeeded skips the prompt afterwards.
					screenUtils.openStore(
							BitmapReadyActivity.this,
							OtherGames.getPrimaryPackage(19),
							OtherGames.getFallbackPackage(19)
					);
					PrefsUtils.setAppRated(BitmapReadyActivity.this);
				}
			});
			dialog.setNegativeButton(R.string.rate_cancel, null);
			break;
		default:
			return super.onCreateDialog(id);
		}
		return dialog.create();
	}	

	@Override
	protected void onDestroy() {
        super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	protected void onResume() {
		super.onResume();
		if (PrefsUtils.isLoadingHiddenOnResume(this)) {
			// The flag is cleared here, so the layout is hidden only on the first resume after the
			// flag was set.
			PrefsUtils.setLoadingHiddenOnResume(this, false);
			// hide social layout
			socialLayout.setVisibility(View.GONE);
		}
		OtherGames.showGames(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		if (bitmap != null)
			return bitmap;
		return null;
	}

	public void shareImage(String subject, String text, String filePath, String title) {
		Uri imageUri = null;

		File file = new File(filePath);
		try {
			// Uses a FileProvider content URI under the package's ".fileprovider" authority; if
			// that throws, the raw path is parsed as a URI below.
			imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
		} catch (Exception e) {

		}

		if (imageUri == null) {
			imageUri = Uri.parse(filePath);
		}

		Intent share = new Intent(Intent.ACTION_SEND);
		// getMimeType can return null when no type is mapped for the extension.
		share.setType(getMimeType(filePath));

		// make it an attachment
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		share.putExtra(Intent.EXTRA_STREAM, imageUri);

		if (subject != null) {
			share.putExtra(Intent.EXTRA_SUBJECT, subject);
		}

		if (text != null) {
			share.putExtra(Intent.EXTRA_TEXT, text);
		}
		
		// grant URI access to every app that can handle the share
		for (ResolveInfo info : getPackageManager().queryIntentActivities(
				share, PackageManager.MATCH_DEFAULT_ONLY)) {
			// Each matching package gets explicit read and write grants on the URI, on top of the
			// read flag on the intent.
			grantUriPermission(info.activityInfo.packageName, imageUri,
					Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							| Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		try {
			// Any exception from starting the chooser is caught, so a failed share leaves the
			// screen unchanged.
			startActivity(Intent.createChooser(share, title));
		} catch (Exception e) {
			
		}
	}

	/**
	 * The extension is taken from the path text; the result is null when MimeTypeMap has no type
	 * for it.
	 */
	private static String getMimeType(String filePath) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			return mime.getMimeTypeFromExtension(extension);
		}
		return null;
	}

	@Override
	public void onDisconnected() {
		removeAdsRow.setVisibility(View.GONE);
	}
	
}
