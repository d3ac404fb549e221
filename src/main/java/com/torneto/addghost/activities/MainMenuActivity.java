/*
 * Runs the main menu of a photo app: the user takes a camera photo, picks one from the gallery or
 * taps a recent thumbnail, and each route ends in openEditor, which resets editor preferences and
 * starts PhotoEditorActivity with the image path. On API 23 and up each route first checks the
 * external storage write permission. A denied or granted answer comes back to
 * onRequestPermissionsResult, which resumes the same route or shows a retry dialog. The imagePath
 * field carries the chosen path across that round trip, and the camera target path is kept in
 * PrefsUtils until the capture result arrives. Each onResume reloads up to ten recent images on a
 * background task and may show an info or remove-ads dialog.
 */
package com.torneto.addghost.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.torneto.addghost.ImagePathResolver;
import com.torneto.addghost.PrefsUtils;
import com.torneto.addghost.R;
import com.torneto.addghost.database.LastImageHelper;
import com.torneto.addghost.gdpr.GDPRCheckActivity;
import com.torneto.addghost.ImageUtils;
import com.torneto.addghost.billing.BillingManager;
import com.torneto.addghost.billing.PurchaseListener;
import com.torneto.addghost.othergames.OtherGames;
import com.torneto.addghost.tasks.SaveHistoryTask;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Billing callbacks arrive through PurchaseListener and are left empty here; billing is only used
 * to launch the remove-ads purchase from the dialogs.
 */
public class MainMenuActivity extends Activity implements PurchaseListener {
	/**
	 * Set in onCreate and read by RecentImagesLoader on its worker thread.
	 */
	Context activityContext;
	Resources resources;
	LinearLayout galleryLayout;
	private BillingManager billingHelper;
	/**
	 * Last path chosen for the editor, kept so a granted 1004 permission request can reopen the
	 * same image.
	 */
	private String imagePath;
	/**
	 * Left and right margin of each thumbnail, computed in onCreate from the panel padding
	 * dimension through ImageUtils.pxToDp.
	 */
	private int panelPadding;
	/**
	 * Reads the image history on a worker thread, adds one thumbnail view per usable row and
	 * deletes rows whose image no longer decodes.
	 */
	private class RecentImagesLoader extends AsyncTask<Void, Void, Void> {
	    @Override
	    protected void onPostExecute(Void result) {

		}

		@Override
		protected Void doInBackground(Void... params) {
			SQLiteOpenHelper lastImageHelper = new LastImageHelper(activityContext);
			SQLiteDatabase db = lastImageHelper.getReadableDatabase();

			// Newest first, at most ten rows; loadThumbnail reads column 1 as the thumbnail path
			// and column 2 as the full image path by index.
			Cursor cursor = db.query("last_images", new String[] { "_id", "paththb", "pathfile" }, null, null, null, null, "date DESC", "10");

			// Ids are collected during the scan and deleted only after the cursor and read
			// database are closed.
			List<Long> toRemove = new ArrayList<Long>();

			while (cursor.moveToNext()) {
				if (!loadThumbnail(cursor)) {
					toRemove.add(cursor.getLong(0));
				}
			}

			cursor.close();
			db.close();

			if (toRemove.size() > 0) {
				db = lastImageHelper.getWritableDatabase();
				// Example: if ids 4 and 9 fail, the loop builds "IN (4,9)"; the ternary leaves out
				// the comma after the last id.
				String sql = "DELETE FROM last_images where _id IN (";

				for (int i = 0; i < toRemove.size(); i++) {
					sql += "" + toRemove.get(i) + ((i == toRemove.size() - 1) ? "" : ",");
				}

				sql += ")";

				// If the delete fails, the rows stay and are tried again on the next onResume,
				// which runs the loader anew.
				try {
					db.execSQL(sql);
				} catch (SQLException e) {
					// Do nothing...
				}

				db.close();
			}

			lastImageHelper.close();
			return null;
		}

		/**
		 * Returns false only when neither the saved thumbnail nor the full image decodes. A
		 * missing thumbnail is rebuilt from the full image at one fifth of the screen's long side,
		 * e.g. 1920 px gives 384 px.
		 */
		private boolean loadThumbnail(Cursor cursor) {
			String pathThb = cursor.getString(1);
			String path = cursor.getString(2);

			Bitmap thumbnail = BitmapFactory.decodeFile(pathThb);

			if (thumbnail == null) {
				thumbnail = ImageUtils.decodeSampledBitmap(activityContext, path, 0, -1, ImageUtils.getLongSide(activityContext) / 5, false);

				if (thumbnail == null) {
					return false;
				} else {
					String savedThumbBitmapPath = ImageUtils.saveThumbnail(activityContext, path, thumbnail, ImageUtils.getLongSide(activityContext) / 5);

					if (savedThumbBitmapPath != null) {
						// The new thumbnail path goes to SaveHistoryTask only when saving returned
						// a path; the view is added either way.
						new SaveHistoryTask(activityContext).execute(savedThumbBitmapPath, path);
					}
				}
			}

			addThumbnailView(thumbnail, path);
			return true;
		}

		/**
		 * Builds the view on the worker thread but attaches it through runOnUiThread, since
		 * galleryLayout may only be changed on the UI thread. A tap goes through
		 * openEditorWithPermission so the permission check still applies.
		 */
		private void addThumbnailView(Bitmap thumbnail, final String path) {
			if (thumbnail != null) {
				final ImageView imgView = new ImageView(activityContext);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				params.setMargins(panelPadding, 0, panelPadding, 0);
				imgView.setLayoutParams(params);
				imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The view fills the strip's height and, with adjustViewBounds on, takes its width
				// from the bitmap's aspect ratio.
				imgView.setAdjustViewBounds(true);
				imgView.setImageBitmap(thumbnail);
				imgView.setClickable(true);
				imgView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openEditorWithPermission(path);
					}
				});

				runOnUiThread(new Runnable() {
					public void run() {
				        galleryLayout.addView(imgView);
					}
				});
			}
		}
	}
	/**
	 * Editor state in PrefsUtils is reset before launch, so a new image starts with no elements,
	 * no rotation and a 0x0 size.
	 */
	private void openEditor(String path) {
		imagePath = path;
		PrefsUtils.resetElementsCount(activityContext);
		PrefsUtils.setBitmapSetup(activityContext, true);
		PrefsUtils.setBitmapRotation(activityContext, 0);
		PrefsUtils.setBitmapSize(activityContext, 0, 0);
		launchPhotoEditor();
	}

	private File createImageFile() throws IOException {
	    // The name comes from local time to the second, so two captures in the same second get the
	    // same file name.
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "JPEG_" + timeStamp + ".jpg";
	    File imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), imageFileName);
	    // Creates the Pictures directory if it does not yet exist.
	    imageFile.getParentFile().mkdirs();
	    // Kept in preferences rather than only a field, so case 2 of onActivityResult can still
	    // read it if the activity was recreated while the camera ran.
	    PrefsUtils.setImagePath(this, imageFile.getAbsolutePath());
	    return imageFile;
	}

	private void startCameraCapture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Proceeds only when some app can handle the capture intent; otherwise the no-camera toast
		// is shown.
		if (intent.resolveActivity(getPackageManager()) != null) {
	        File imageFile = null;

	        try {
	        	imageFile = createImageFile();
	        } catch (IOException ex) {
	        }

	        if (imageFile != null) {
            	Uri photoURI;
            	// From API 24 a file URI cannot be handed to another app, so a content URI from
            	// the FileProvider authority is used; older versions get the plain file URI.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            		photoURI = FileProvider.getUriForFile(this, "com.torneto.addghost.fileprovider", imageFile);
            	} else {
            		photoURI = Uri.fromFile(imageFile);
            	}

	            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
	            // The camera writes into the file; request code 2 is handled in onActivityResult.
	            startActivityForResult(intent, 2);
	        } else {
	        	showToast(R.string.error_no_camera);
	        }
	    } else {
        	showToast(R.string.error_no_camera);
	    }
	}

	private void startGalleryPick() {
		Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		try {
			// Both the pick intent and the fallback chooser use request code 1, so either result
			// reaches the same case.
			startActivityForResult(pickPhoto, 1);
		} catch (ActivityNotFoundException e) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);

		}
	}

	private void launchPhotoEditor() {
		Intent intent = new Intent(this, PhotoEditorActivity.class);
		intent.putExtra("IMG_PATH", imagePath);
		startActivity(intent);
	}

	private void showLoadError() {
		Toast.makeText(this, "Unable to load image...", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is handled; a cancelled pick or capture does nothing.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				Uri selectedImage = data.getData();

				if (selectedImage != null) {
					// Turns the content URI into a file path; a null path shows the load-error
					// toast instead of opening the editor.
					String path = ImagePathResolver.getPathFromUri(this, selectedImage);

					if (path != null) {
						openEditor(path);
					} else {
						showLoadError();
					}
				} else {
					showLoadError();
				}
			}
			break;

		case 2:
			if (resultCode == RESULT_OK) {
				// Uses the path saved by createImageFile, because the capture result does not
				// carry the file.
				openEditor(PrefsUtils.getImagePath(this));
			}
			break;
		}
	}

	public void onClickCaptureCamera(View v) {
		// Below API 23 the permission is granted at install, so capture starts at once; otherwise
		// request 1003 comes back to onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				startCameraCapture();
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1003);
			}
		} else {
			startCameraCapture();
		}
	}

	public void onClickGallery(View v) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				startGalleryPick();
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1002);
			}
		} else {
			startGalleryPick();
		}
	}

	@Override
	public void onConnected() {

	}

	@Override
	public void onConnectionFailed() {

	}

	public void onClickInfo(View v) {
		// Dialog 1 has only OK, 7 adds consent-reset and remove-ads buttons, 0 has remove-ads
		// only; users who removed ads get 1 whatever the consent state.
		if (BillingManager.isAdsRemoved(this)) {
			showDialog(1);
		} else {
			if (GDPRCheckActivity.isConsentRequired(this)) {
				showDialog(7);
			} else {
				showDialog(0);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A layout that fails to inflate finishes the activity instead of throwing from here.
		try {
			setContentView(R.layout.activity_main_menu);
		} catch (RuntimeException e) {
			finish();
		}

		galleryLayout = (LinearLayout) findViewById(R.id.gallery_last_images);
		activityContext = this;
		resources = getResources();

		billingHelper = BillingManager.getInstance(this);
		billingHelper.setListener(this);
		// Connection is started here; dialogs 0, 5 and 7 rely on it to launch the purchase.
		billingHelper.connect();
		panelPadding = (int) ImageUtils.pxToDp(resources.getDimension(R.dimen.main_menu_bottom_panel_padding), this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog builds each id once and reuses it afterwards, so texts such as the price in
		// dialog 5 are fixed when first shown.
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		switch (id) {
		case 0:
			ad.setTitle(R.string.app_name);
			ad.setIcon(R.mipmap.ic_launcher_round);
			ad.setMessage(R.string.info_msg);
			ad.setPositiveButton(R.string.buton_ok, null);
			ad.setNegativeButton(resources.getString(R.string.removeads), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					billingHelper.launchPurchase(BillingManager.productIds[0]);
				}
			});
			return ad.create();
		case 1:
			ad.setTitle(R.string.app_name);
			ad.setIcon(R.mipmap.ic_launcher_round);
			ad.setMessage(R.string.info_msg);
			ad.setPositiveButton(R.string.buton_ok, null);
			return ad.create();
		case 2:
			ad.setTitle(R.string.app_name);
			ad.setIcon(R.mipmap.ic_launcher_round);
			ad.setMessage(R.string.info_msg);
			ad.setPositiveButton(R.string.buton_ok, null);
			ad.setNegativeButton(R.string.advertisements_consent, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Clears consent, then finishes and starts the app's launch activity with
					// CLEAR_TOP so the consent check runs again.
					GDPRCheckActivity.resetConsent(MainMenuActivity.this);
					Context context = getBaseContext();
					Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
					mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					finish();
					startActivity(mStartActivity);
				}
			});
			return ad.create();
		case 3:
		case 4:
		case 6:
			ad.setTitle(R.string.permission_title);
			ad.setIcon(android.R.drawable.ic_dialog_alert);
			ad.setMessage(R.string.permission_msg);
			ad.setPositiveButton(R.string.permission_again, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Maps the dialog back to its request code: 3 is gallery (1002), 4 camera
					// (1003), 6 editor (1004).
					ActivityCompat.requestPermissions(MainMenuActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, id == 3 ? 1002 : id == 4 ? 1003 : 1004);
				}
			});
			ad.setNegativeButton(R.string.permission_cancel, null);
			return ad.create();
		case 5:
			// The first price can be null before product details load; buildRemoveAdsMessage then
			// picks the message without a price.
			String[] prizes = BillingManager.getPurchasePrizes(this);
			ad.setTitle(R.string.removeads_title);
			ad.setIcon(R.mipmap.ic_launcher);
			ad.setMessage(buildRemoveAdsMessage(prizes[0]));
			ad.setPositiveButton(R.string.removeads_possitive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// A tap while billing is not connected does nothing.
					if (billingHelper != null && billingHelper.isConnected()) {
						billingHelper.launchPurchase(BillingManager.productIds[0]);
					}
				}
			});

			ad.setNegativeButton(R.string.removeads_negative, null);
			return ad.create();
		case 7:
			ad.setTitle(R.string.app_name);
			ad.setIcon(R.mipmap.ic_launcher_round);
			ad.setMessage(R.string.info_msg);
			ad.setPositiveButton(R.string.buton_ok, null);
			ad.setNeutralButton(R.string.advertisements_consent, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Same consent reset and restart as in dialog 2.
					GDPRCheckActivity.resetConsent(MainMenuActivity.this);
					Context context = getBaseContext();
					Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
					mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					finish();
					startActivity(mStartActivity);
				}
			});
			ad.setNegativeButton(resources.getString(R.string.removeads), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					billingHelper.launchPurchase(BillingManager.productIds[0]);
				}
			});
			return ad.create();
		default:
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onNoPurchases() {

	}

	@Override
	public void onPurchaseFailed() {

	}

	@Override
	public void onPurchaseHandled() {

	}

	@Override
	public void onSkuDetailsLoaded(String sku, String prize, long priceAmountMicros) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1002:
		case 1003:
		case 1004:
			// An empty grantResults, as when the request is interrupted, counts as a denial and
			// shows the retry dialog.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (requestCode == 1002) {
					startGalleryPick();
				} else if (requestCode == 1004) {
					openEditorWithPermission(imagePath);
				} else {
					startCameraCapture();
				}
			} else {
				// 1002 shows dialog 3, 1003 dialog 4, 1004 dialog 6, whose retry button repeats
				// the same request.
				showDialog(requestCode == 1002 ? 3 : requestCode == 1003 ? 4 : 6);
			}
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		OtherGames.init(this, new int[]{R.id.other_games_1, R.id.other_games_2, R.id.other_games_3, R.id.other_games_4, R.id.other_games_5});
		OtherGames.showGames(this);

		// Views are cleared before each reload so returning from the editor does not duplicate
		// thumbnails.
		galleryLayout.removeAllViews();
		new RecentImagesLoader().execute();

		Bundle bundle = getIntent().getExtras();

		// The first-run info dialog takes precedence; the remove-ads offer is only considered on
		// later resumes.
		if (PrefsUtils.isFirstTimeDialog(this)) {
			showDialog(1);
			PrefsUtils.markFirstTimeDialogSeen(this);
		} else {
			// "Remove ads" dialog
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && System.currentTimeMillis() - getLastAdsRemoveTime(this) > 60 * 60 * 1000 && bundle != null && !BillingManager.isAdsRemoved(this) && bundle.containsKey("com.just4funmobile.addghost.extra.dialog")) {
				// Removing the extra and saving the time keeps the offer from reappearing on the
				// next resume.
				getIntent().removeExtra("com.just4funmobile.addghost.extra.dialog");
				saveLastAdsRemoveTime(this);
				showDialog(5);
			}
		}
	}

	private void openEditorWithPermission(String path) {
		// Stored before the check so a granted 1004 request can reopen this image.
		imagePath = path;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				openEditor(path);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1004);
			}
		} else {
			openEditor(path);
		}
	}

	public void showToast(int messageId) {
		Toast.makeText(this, resources.getString(messageId), Toast.LENGTH_SHORT).show();
	}

	private String buildRemoveAdsMessage(String prize) {
		// A null price gives the message without a price; otherwise the price fills the format
		// string.
		if (prize == null) {
			return getResources().getString(R.string.removeads_msg_without_prize);
		} else {
			return String.format(getResources().getString(R.string.removeads_msg_with_prize), prize);
		}
	}

	public static final long getLastAdsRemoveTime(Context context) {
		// Returns 0 when nothing was saved, so the first hour check in onResume passes.
		return context.getSharedPreferences("just4funmobile.addghost.shared", Context.MODE_PRIVATE).getLong("just4funmobile.addghost.lastTimeAdsRemove", 0);
	}

	public static final void saveLastAdsRemoveTime(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("just4funmobile.addghost.shared", Context.MODE_PRIVATE).edit();
		editor.putLong("just4funmobile.addghost.lastTimeAdsRemove", System.currentTimeMillis());
		// commit writes synchronously, so the time is stored before showDialog runs.
		editor.commit();
	}
}
