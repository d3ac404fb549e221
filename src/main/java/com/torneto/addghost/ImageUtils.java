package com.torneto.addghost;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Bitmap files, screen sizes and the colour effects of the editor's elements.
 */
public class ImageUtils
{
    /**
     * Down to the millisecond, so two saves never share a name.
     */
    public static String getTimestamp()
    {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /**
     * JPEG in the app's own pictures folder. Returns its absolute path, or null when it can't be
     * written.
     */
    public static String saveBitmapToAppDir(Context context, Bitmap bitmap, String fileName, int quality)
    {
        return saveJpeg(new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName), bitmap, quality);
    }

    /**
     * The bitmap scaled so that its long side is side, under a name made from the photo's path.
     */
    public static String saveThumbnail(Context context, String photoPath, Bitmap bitmap, int side)
    {
        float scale = (float) side / Math.max(bitmap.getWidth(), bitmap.getHeight());
        Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        String name = new File(photoPath).getName() + "_" + Integer.toHexString(photoPath.hashCode()) + ".jpg";
        return saveJpeg(new File(new File(context.getFilesDir(), "thumbnails"), name), thumbnail, 90);
    }

    private static String saveJpeg(File file, Bitmap bitmap, int quality)
    {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) return null;
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Decodes the file at path, or the drawable resId when path is null, with the largest power of
     * two sample size that keeps it at least reqWidth x reqHeight (-1 leaves a side free). upright
     * turns it by its EXIF orientation.
     */
    public static Bitmap decodeSampledBitmap(Context context, String path, int resId, int reqWidth, int reqHeight, boolean upright)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, path, resId, options);
        int sampleSize = 1;
        while ((reqWidth != -1 || reqHeight != -1)
                && (reqWidth == -1 || options.outWidth / (sampleSize * 2) >= reqWidth)
                && (reqHeight == -1 || options.outHeight / (sampleSize * 2) >= reqHeight)) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = decode(context, path, resId, options);
        if (bitmap == null || !upright || path == null) return bitmap;
        int degrees;
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
                default: return bitmap;
            }
        } catch (IOException e) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static Bitmap decode(Context context, String path, int resId, BitmapFactory.Options options)
    {
        if (path != null) return BitmapFactory.decodeFile(path, options);
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    public static int getLongSide(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getShortSide(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static float pxToDp(float px, Context context)
    {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static float dpToPx(float dp, Context context)
    {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Rotates the hue by the given degrees around the luminance axis.
     */
    public static void rotateHue(ColorMatrix colorMatrix, int degrees)
    {
        float cos = (float) Math.cos(Math.toRadians(degrees));
        float sin = (float) Math.sin(Math.toRadians(degrees));
        float lr = 0.213f, lg = 0.715f, lb = 0.072f;
        colorMatrix.postConcat(new ColorMatrix(new float[]{
                lr + cos * (1 - lr) + sin * -lr, lg + cos * -lg + sin * -lg, lb + cos * -lb + sin * (1 - lb), 0, 0,
                lr + cos * -lr + sin * 0.143f, lg + cos * (1 - lg) + sin * 0.140f, lb + cos * -lb + sin * -0.283f, 0, 0,
                lr + cos * -lr + sin * -(1 - lr), lg + cos * -lg + sin * lg, lb + cos * (1 - lb) + sin * lb, 0, 0,
                0, 0, 0, 1, 0}));
    }

    /**
     * Blends the colours towards sepia, fully at 100 percent.
     */
    public static void applySepia(ColorMatrix colorMatrix, int percent)
    {
        float p = percent / 100f, q = 1 - p;
        colorMatrix.postConcat(new ColorMatrix(new float[]{
                q + p * 0.393f, p * 0.769f, p * 0.189f, 0, 0,
                p * 0.349f, q + p * 0.686f, p * 0.168f, 0, 0,
                p * 0.272f, p * 0.534f, q + p * 0.131f, 0, 0,
                0, 0, 0, 1, 0}));
    }

    /**
     * Adds the value to each colour channel.
     */
    public static void adjustBrightness(ColorMatrix colorMatrix, float value)
    {
        colorMatrix.postConcat(new ColorMatrix(new float[]{
                1, 0, 0, 0, value,
                0, 1, 0, 0, value,
                0, 0, 1, 0, value,
                0, 0, 0, 1, 0}));
    }

    /**
     * Stretches the colours away from mid grey by the given percent, or pulls them towards it.
     */
    public static void adjustContrast(ColorMatrix colorMatrix, int percent)
    {
        float scale = (100 + percent) / 100f;
        float offset = 128 * (1 - scale);
        colorMatrix.postConcat(new ColorMatrix(new float[]{
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0}));
    }

    /**
     * Makes the alpha transparency/255 and tints the element blue the more it fades.
     */
    public static void tintBlue(ColorMatrix colorMatrix, float transparency)
    {
        float alpha = transparency / 255f;
        colorMatrix.postConcat(new ColorMatrix(new float[]{
                1, 0, 0, 0, 0,
                0, 1, 0, 0, 0,
                0, 0, 1, 0, (1 - alpha) * 64,
                0, 0, 0, alpha, 0}));
    }

    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Copies the file into Pictures/albumName and has the media scanner scan the copy.
     */
    public static void exportToPictures(Context context, String path, String albumName, MediaScannerConnection.OnScanCompletedListener listener)
    {
        File source = new File(path);
        File target = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName), source.getName());
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        } catch (IOException e) {
            return;
        }
        MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()}, new String[]{"image/jpeg"}, listener);
    }

    public static void showToastAndFinish(Activity activity, int messageId)
    {
        Toast.makeText(activity, messageId, Toast.LENGTH_SHORT).show();
        activity.finish();
    }

    /**
     * The store of the package ids that OtherGames lists.
     */
    public static String getStoreName()
    {
        return "Google Play";
    }

    /**
     * True when the file is gone afterwards.
     */
    public static boolean deleteTempImage(String path)
    {
        File file = new File(path);
        return file.delete() || !file.exists();
    }

    /**
     * The widest row of the adapter, measured unconstrained.
     */
    public static int measureMaxItemWidth(Context context, ListAdapter adapter)
    {
        int maxWidth = 0;
        FrameLayout parent = new FrameLayout(context);
        View row = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            row = adapter.getView(i, row, parent);
            row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            maxWidth = Math.max(maxWidth, row.getMeasuredWidth());
        }
        return maxWidth;
    }
}
