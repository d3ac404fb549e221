/*
 * Shows a background photo with a stack of overlay elements, each a resource bitmap with its own
 * matrix and colour filter, and lets the user pan and pinch-zoom the photo or drag, scale and
 * rotate one element. A touch down picks the topmost element under the finger, or the background,
 * and later moves drive either mImageMatrix or that element's matrix. Background moves are clamped
 * to the photo's edges and repeated on every element, so overlays stay fixed to the photo. onDraw
 * paints everything into an offscreen contentBitmap sized in onMeasure and copies it to the
 * screen. The first draw, and the next draw after each 90-degree turn, fits the photo to the view
 * and then restores saved elements from SharedPreferences; saveState stores element matrices
 * relative to the photo's corner. getReadyBitmap renders the same scene at the photo's own
 * resolution.
 */
package com.torneto.addghost;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torneto.addghost.callback.OnEditorItemListener;
import com.torneto.addghost.callback.OnFinishedListener;
import com.torneto.addghost.callback.OnIndexChangedListener;
import com.torneto.addghost.ghost.GhostItem;

import java.util.ArrayList;

public class PhotoEditorView extends View {
    /**
     * When true, onTouchEvent consumes every event without acting on it, the same as
     * acceptTouchEvents being false.
     */
    public boolean dragLocked=false;
    /**
     * Upper bound for the photo's absolute matrix scale in clampScale; the lower bound is mScale.
     */
    private float MAX_SCALE = 4.0f;
    private Context context;
    private Resources resources;
    private Bitmap mBitmap = null;
    private int screenWidth;
    private int screenHeight;
    private int mBitmapWidth;
    private int mBitmapHeight;
    /**
     * Also the smallest absolute scale clampScale lets a pinch reach, so the photo can never
     * shrink below the fitted size.
     */
    private float mScale = 1.0f;//fit scale of main background
    /**
     * Measured view size anchored at (0,0), set in onMeasure; used for fitting, edge clamping,
     * centring and placing new elements.
     */
    private Rect mViewport = new Rect();
    /**
     * Degrees, changed in steps of 90 with no wrapping, so three left turns give -270.
     */
    private int mBitmapRotation;
    private Matrix mImageMatrix = new Matrix();//main background matrix
    /**
     * Snapshot taken when a second finger lands; each pinch move restarts from it, so the scale
     * factor is relative to the gesture start and does not compound frame by frame.
     */
    private Matrix mSavedMatrix = new Matrix();//matrix that saved to catch current main image matrix
    /**
     * Draw order: index 0 is drawn first and the last element ends on top; elementAt searches from
     * the end to match.
     */
    private ArrayList<Element> mElements = new ArrayList<>();
    private OnEditorItemListener mElementSelectedListener = null;//listener to on element or background selection
    private OnIndexChangedListener mOnDragListener = null;
    private OnFinishedListener mOnLoadInstanceDone = null;
    /**
     * Held while the element list is iterated or changed in getReadyBitmap, onDraw, elementAt,
     * removeSelectedElement and restoreState.
     */
    private final Object lockElements = new Object();
    /**
     * Held while rotateBitmap replaces mBitmap and while onDraw draws it.
     */
    private final Object lockBitmap = new Object();
    private boolean acceptTouchEvents = true;
    /**
     * Id of the finger that drives a drag; secondaryPointerId joins it for a pinch. Ids, not
     * indices, are kept because indices shift when fingers lift.
     */
    private int primaryPointerId = MotionEvent.INVALID_POINTER_ID;
    private int secondaryPointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Finger distance and angle at the moment the pinch began; each move compares the current
     * values against these.
     */
    private float previousSpan;
    private float previousAngle;
    private PointF firstPoint = new PointF();
    private PointF secondPoint = new PointF();
    /**
     * 1 after a touch down or after one of two pinching fingers lifts, 2 while two fingers pinch.
     */
    private int touchMode = 0;
    /**
     * 1 means the gesture edits the background photo, 2 means it edits selectedElement.
     */
    private int editMode = 0;
    private Element selectedElement = null;
    /**
     * Set when one of two pinching fingers lifts; the remaining finger then only updates
     * firstPoint and moves nothing, so the view does not jump to it. Cleared on up or cancel.
     */
    private boolean multiTouchStarted = false;
    private Paint borderPaint;
    private Paint selectionPaint;
    /**
     * touchStartTime and pendingDx/pendingDy record drag movement in the first 350 ms; if a second
     * finger arrives in that window the movement is undone, so a near-simultaneous two-finger
     * touch starts as a clean pinch.
     */
    private long touchStartTime;
    private float pendingDx = 0f, pendingDy = 0f;
    /**
     * Set on each move and passed to mOnDragListener on lift.
     */
    private int gestureType = -1;// -1 none, 0 move, 1 scale, 2 rotate
    /**
     * Shared scratch array; every getValues call, including those inside clampX, clampY and
     * clampScale, overwrites it, so a read value must be used before the next such call.
     */
    private float[] mMatrixValues = new float[9];
    /**
     * Remaining pixels of the centring animation that onDraw consumes frame by frame.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Offscreen buffer the scene is composed in; recreated with its canvas whenever the measured
     * size changes.
     */
    private Bitmap contentBitmap;
    Canvas canvas;//необходим для рисования в контенте;
    /**
     * Static, so every view shares it; it holds the next id for new elements and is saved and
     * restored so ids keep counting after a restore.
     */
    private static int elementCounter = 0;

    /**
     * Builds a new bitmap at the photo's pixel size and draws the photo and every element into it.
     * Elements live in view coordinates, so each matrix first removes the photo's on-screen offset
     * and then divides by its scale. mImageMatrix is only ever uniformly scaled and translated
     * here, so index 0 and the two translations describe it fully.
     */
    public Bitmap getReadyBitmap() {
        Bitmap out = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        //image
        canvas.drawBitmap(mBitmap, 0f, 0f, null);
        mImageMatrix.getValues(mMatrixValues);
        float scaleFix = 1f / mMatrixValues[0];//получаем коэффициент трансформации элемента
        float translateX = -mMatrixValues[Matrix.MTRANS_X];
        float translateY = -mMatrixValues[Matrix.MTRANS_Y];
        //elements
        synchronized (lockElements) {
            // Example: photo scale 0.5 and offset (40, 0); an element corner at view (140, 100)
            // becomes (100, 100) after the translate and (200, 200) after scaling by 2.
            Matrix m = new Matrix();
            for (Element element : mElements) {
                m.set(element.matrix);
                m.postTranslate(translateX, translateY);
                m.postScale(scaleFix, scaleFix);
                canvas.drawBitmap(element.bitmap, m, element.paint);
            }
        }
        return out;
    }

    /**
     * Inner class so it can read the view's resources, screen size, mViewport and selectionPaint.
     * matrix maps bitmap pixels (bounds) to view coordinates, baseMatrix is its snapshot at pinch
     * start, and the colour settings are baked into paint.
     */
    public class Element {
        public int resourceId;
        public int elementId;
        protected Bitmap bitmap = null;
        /**
         * Kept as a float and stored in preferences as one, though the getter and setter use int.
         */
        private float transparency;
        protected Matrix matrix;
        protected Matrix baseMatrix = new Matrix();
        protected boolean selected = false;
        protected RectF tempRect = new RectF();
        protected RectF bounds = new RectF();
        protected Paint paint = new Paint();
        protected ColorMatrix colorMatrix = new ColorMatrix();
        /**
         * The defaults are index 2 of the DefaultValues arrays; updateColorFilter skips any
         * setting still equal to its default.
         */
        protected int hue = DefaultValues.HUE[2];
        protected int saturation = DefaultValues.SATURATION[2];
        protected int brightness = DefaultValues.BRIGHTNESS[2];
        protected int contrast = DefaultValues.CONTRAST[2];
        /**
         * Size of the decoded bitmap in pixels, not on screen; the getWidth and getHeight methods
         * give the mapped on-screen size.
         */
        protected int width, height;

        protected Element(int resourceId, int transparency, int elementID) {
            // -1 asks for a fresh id from the shared counter; loadElement passes the saved id
            // instead.
            if (elementID == -1) {
                elementId = elementCounter++;
            } else {
                elementId = elementID;
            }
            this.resourceId = resourceId;
            matrix = new Matrix();
            this.transparency = transparency;
            // A bounds-only decode reads the size without allocating pixels, to decide whether to
            // subsample.
            BitmapFactory.Options options = new BitmapFactory.Options();//получаем размеры
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, resourceId, options);
            // A wide image wider than half the screen is decoded down to half the screen width, a
            // tall one taller than half the screen height to half its height. A square image
            // matches neither test and is decoded in full.
            if ((options.outWidth > options.outHeight) && (options.outWidth > screenWidth / 2))
                bitmap = ImageUtils.decodeSampledBitmap(context, null, resourceId, screenWidth / 2, -1, false);
            if ((options.outHeight > options.outWidth) && (options.outHeight > screenHeight / 2))
                bitmap = ImageUtils.decodeSampledBitmap(context, null, resourceId, -1, screenHeight / 2, false);
            if (bitmap == null)
                bitmap = BitmapFactory.decodeResource(resources, resourceId);
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            // Scales the longer side to half the viewport's matching side, then centres it.
            // Example: viewport 1080x1920 and bitmap 400x300 give 540/400 = 1.35, a 540x405 image,
            // and a translation of (270, 757). Needs mViewport already measured.
            float scale = 1f;
            if (width > height) {
                scale = mViewport.width() / 2f / width;
            }
            else scale = mViewport.height() / 2f / height;
            matrix.postScale(scale, scale);
            int scaledWidth = (int) (width * scale);
            int scaledHeight = (int) (height * scale);
            matrix.postTranslate((mViewport.width() - scaledWidth) / 2, (mViewport.height() - scaledHeight) / 2);
            // Bounds in bitmap pixels; hit testing, sizes and the selection box all map this rect
            // through matrix.
            bounds.set(0, 0, width, height);
            //apply color filter
            updateColorFilter();
        }

        /**
         * Rebuilds from identity each time so repeated changes do not pile up, then applies each
         * non-default setting in a fixed order: hue, saturation, brightness, contrast,
         * transparency. A new filter is set on paint so the next draw uses it.
         */
        private void updateColorFilter() {
            colorMatrix.reset();
            if (hue != DefaultValues.HUE[2])
                ImageUtils.rotateHue(colorMatrix, hue);
            if (saturation != DefaultValues.SATURATION[2])
                ImageUtils.applySepia(colorMatrix, saturation);
            if (brightness != DefaultValues.BRIGHTNESS[2])
                ImageUtils.adjustBrightness(colorMatrix, brightness);
            if (contrast != DefaultValues.CONTRAST[2])
                ImageUtils.adjustContrast(colorMatrix, contrast);
            if (transparency != DefaultValues.TRANSPARENCY[2])
                ImageUtils.tintBlue(colorMatrix, transparency);
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }

        public int getContrast() {
            return contrast;
        }

        /**
         * Like setHue, setSaturation and setBrightness, this rebuilds the filter only when the
         * value changes; setTransparency always rebuilds.
         */
        protected void setContrast(int value) {
            if (value != contrast) {
                contrast = value;
                updateColorFilter();
            }
        }

        public int getHue() {
            return hue;
        }

        protected void setHue(int value) {
            if (value != hue) {
                hue = value;
                updateColorFilter();
            }
        }

        protected void setSaturation(int value) {
            if (value != saturation) {
                saturation = value;
                updateColorFilter();
            }
        }

        public int getSaturation() {
            return saturation;
        }

        public int getTransparency() {
            return (int) transparency;
        }

        /**
         * Width of the axis-aligned box around the mapped bounds, truncated to int; rotation
         * enlarges it, so a 100x100 element turned 45 degrees reports about 141.
         */
        protected int getWidth() {
            tempRect.set(bounds);
            matrix.mapRect(tempRect);
            return (int) tempRect.width();
        }

        protected int getLeft() {
            tempRect.set(bounds);
            matrix.mapRect(tempRect);
            return (int) tempRect.left;
        }

        protected int getTop() {
            tempRect.set(bounds);
            matrix.mapRect(tempRect);
            return (int) tempRect.top;
        }

        /**
         * preScale acts in bitmap space around the bitmap's centre, which maps to the same screen
         * point before and after, so the element mirrors in place even when rotated.
         */
        protected void flipHorizontal() {
            matrix.preScale(-1, 1, width / 2, height / 2);
        }

        protected void flipVertical() {
            matrix.preScale(1, -1, width / 2, height / 2);
        }

        /**
         * One view pixel per call; postTranslate works in screen space, so direction does not
         * depend on the element's rotation.
         */
        protected void moveDown() {
            matrix.postTranslate(0, 1);
        }

        protected void moveLeft() {
            matrix.postTranslate(-1, 0);
        }

        protected void moveRight() {
            matrix.postTranslate(1, 0);
        }

        protected void moveUp() {
            matrix.postTranslate(0, -1);
        }

        /**
         * Turns one degree about the centre of the element's on-screen bounding box.
         */
        protected void rotateSmallLeft() {
            matrix.postRotate(-1, getLeft() + getWidth() / 2, getTop() + getHeight() / 2);
        }

        protected void rotateSmallRight() {
            matrix.postRotate(1, getLeft() + getWidth() / 2, getTop() + getHeight() / 2);
        }

        /**
         * 0.5 percent per call about the centre of the on-screen bounding box; enlarge is the
         * mirror step.
         */
        protected void shrink() {
            matrix.postScale(0.995f, 0.995f, getLeft() + getWidth() / 2, getTop() + getHeight() / 2);
        }

        protected void enlarge() {
            matrix.postScale(1.005f, 1.005f, getLeft() + getWidth() / 2, getTop() + getHeight() / 2);
        }

        protected void setBrightness(int value) {
            if (value != brightness) {
                brightness = value;
                updateColorFilter();
            }
        }

        protected void setTransparency(int value) {
            transparency = value;
            updateColorFilter();
        }

        /**
         * Writes every field under keys built from the list index. The caller passes the negated
         * photo offset, so the stored translation is relative to the photo's corner: an element at
         * x 300 over a photo at x 40 is saved as 260.
         */
        protected void saveTo(SharedPreferences.Editor editor, int index, float translateX, float translateY) {
            //Element
            editor.putInt("array_" + index + "_RESID", resourceId);
            editor.putInt("array_" + index + "_ELEMENTID", elementId);
            editor.putFloat("array_" + index + "_TRANSPARENT", transparency);
            //ColorMatrix
            editor.putInt("array_" + index + "_HUE", hue);
            editor.putInt("array_" + index + "_BRIGHTNESS", brightness);
            editor.putInt("array_" + index + "_CONTRAST", contrast);
            editor.putInt("array_" + index + "_SATURATION", saturation);
            //Matrix
            float[] values = new float[9];
            matrix.getValues(values);
            for (int i = 0; i < values.length; i++) {
                if (i == Matrix.MTRANS_X) values[i] = values[i] + translateX;
                if (i == Matrix.MTRANS_Y) values[i] = values[i] + translateY;
                editor.putFloat("array_" + index + "_MATRIX_" + i, values[i]);

            }
        }

        protected int getHeight() {
            tempRect.set(bounds);
            matrix.mapRect(tempRect);
            return (int) tempRect.height();
        }

        /**
         * Tests the axis-aligned box, so a rotated element also catches taps in the corners
         * outside its outline.
         */
        protected boolean containsPoint(PointF touchPoint) {
            tempRect.set(bounds);
            matrix.mapRect(tempRect);
            return tempRect.contains(touchPoint.x, touchPoint.y);
        }

        public int getBrightness() {
            return brightness;
        }

        /**
         * The selection box is drawn twice: white dashes at phase 0 and dark dashes at phase 10
         * fill each other's gaps, so the outline shows on light and dark photos.
         */
        protected void draw(Canvas canvas) {
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, matrix, paint);
                if (selected) {
                    tempRect.set(bounds);
                    matrix.mapRect(tempRect);
                    canvas.drawRect(tempRect, selectionPaint);
                    canvas.drawRect(tempRect, borderPaint);
                }
            }
        }
    }

    public Element getActualSelectedElement() {
        return selectedElement;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getBitmapRotation() {
        return mBitmapRotation;
    }

    public void setBitmapRotation(int rotation) {
        mBitmapRotation = rotation;
    }

    /**
     * Does nothing if elements already exist, so the call made on every fit adds them only once.
     * Nothing happens when the saved count is 0.
     */
    public void restoreState(SharedPreferences sp) {
        if (mElements.size() == 0) {
            int elementsCount = sp.getInt("ELEMENTS_COUNT", 0);
            if (elementsCount > 0) {
                mImageMatrix.getValues(mMatrixValues);

                float bitmapScale = sp.getFloat("BITMAP_SCALE", 1.0f);
                // Example: saved at photo scale 0.5, now fitted at 0.25, gives 0.5. A stored x of
                // 260 becomes 300 with the photo at 40, then 40 + 260 * 0.5 = 170 after scaling
                // about the photo corner.
                float scaleFix = mMatrixValues[0] / bitmapScale;
                float translateX = mMatrixValues[Matrix.MTRANS_X];
                float translateY = mMatrixValues[Matrix.MTRANS_Y];
                // Restored before the elements so ids given later do not collide with restored
                // ones.
                elementCounter = sp.getInt("ELEMENT_COUNTER_VALUE", 0);
                for (int i = 0; i < elementsCount; i++) {
                    Element e = loadElement(this, sp, i);
                    if (e != null) {
                        // Stored matrices are relative to the bitmap's corner, so the image's
                        // translation and scale are put back on every restore.
                        e.matrix.postTranslate(translateX, translateY);
                        e.matrix.postScale(scaleFix, scaleFix, translateX, translateY);
                        synchronized (lockElements) {
                            mElements.add(e);
                        }
                    }
                }

                // -1 means nothing was selected; an id no longer present also leaves the selection
                // null.
                int selectedId = sp.getInt("ELEMENT_CURRENT_SELECTED", -1);
                if (selectedId == -1)
                    selectedElement = null;
                else
                    selectedElement = findById(selectedId);

                // Marks the selection and tells the listener before the load-done callback fires.
                notifySelectionChanged();
                if (mOnLoadInstanceDone != null)
                    mOnLoadInstanceDone.onFinished();


                invalidate();
            }
        }

    }

    /**
     * Returns the list the view draws from, so changes to it show on the next draw.
     */
    public ArrayList<Element> getMyElements() {
        return mElements;
    }

    public int getMyElementsCount() {
        return mElements.size();
    }

    /**
     * Each of these getters reports the selected element's value, or the caller's default when
     * nothing is selected.
     */
    public int getContrast(int defaultValue) {
        if (selectedElement != null) return selectedElement.getContrast();
        return defaultValue;
    }

    public int getHue(int defaultValue) {
        if (selectedElement != null) return selectedElement.getHue();
        return defaultValue;
    }

    public int getSaturation(int defaultValue) {
        if (selectedElement != null) return selectedElement.getSaturation();
        return defaultValue;
    }

    public int getTransparency(int defaultValue) {
        if (selectedElement != null) return selectedElement.getTransparency();
        return defaultValue;
    }

    /**
     * Each of these setters does nothing when nothing is selected; otherwise it updates the
     * element and redraws.
     */
    public void setContrast(int value) {
        if (selectedElement != null) {
            selectedElement.setContrast(value);
            invalidate();
        }
    }

    public void setHue(int value) {
        if (selectedElement != null) {
            selectedElement.setHue(value);
            invalidate();
        }
    }

    public void setSaturation(int value) {
        if (selectedElement != null) {
            selectedElement.setSaturation(value);
            invalidate();
        }
    }

    public void setTransparency(int value) {
        if (selectedElement != null) {
            selectedElement.setTransparency(value);
            invalidate();
        }
    }

    /**
     * One shrink or enlarge step per call; callers repeat it for larger changes.
     */
    public void shrinkSelected() {
        if (selectedElement != null) {
            selectedElement.shrink();
            invalidate();
        }
    }

    public void enlargeSelected() {
        if (selectedElement != null) {
            selectedElement.enlarge();
            invalidate();
        }
    }

    /**
     * Only the pixels are rotated, and the stored rotation follows the view's. needsFit makes the
     * next draw compute a new fit scale for the new size.
     */
    public void rotateRight() {
        // The new rotation is persisted before turning, so fitBitmapToView finds it equal to
        // mBitmapRotation and does not turn again. Elements keep their view-space matrices; only
        // the photo turns and is refit.
        mBitmapRotation += 90;
        PrefsUtils.setBitmapRotation(context, mBitmapRotation);
        rotateBitmap(90);
        needsFit = true;
        invalidate();
    }

    public void rotateLeft() {
        mBitmapRotation -= 90;
        PrefsUtils.setBitmapRotation(context, mBitmapRotation);
        rotateBitmap(-90);
        needsFit = true;
        invalidate();
    }

    /**
     * Replaces mBitmap with a filtered rotated copy and refreshes the cached size; a 90-degree
     * turn swaps it, so 4000x3000 becomes 3000x4000.
     */
    public void rotateBitmap(int degrees) {
        synchronized (lockBitmap) {
            Matrix matrix = new Matrix();
            matrix.setRotate(degrees, mBitmapWidth / 2, mBitmapHeight / 2);
            mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
            mBitmapWidth = mBitmap.getWidth();
            mBitmapHeight = mBitmap.getHeight();
        }
    }

    public void rotateSelectedRight() {
        if (selectedElement != null) {
            selectedElement.rotateSmallRight();
            invalidate();
        }
    }

    public void rotateSelectedLeft() {
        if (selectedElement != null) {
            selectedElement.rotateSmallLeft();
            invalidate();
        }
    }

    public void flipSelectedVertical() {
        if (selectedElement != null) {
            selectedElement.flipVertical();
            invalidate();
        }
    }

    public void flipSelectedHorizontal() {
        if (selectedElement != null) {
            selectedElement.flipHorizontal();
            invalidate();
        }
    }

    /**
     * Returns the removed id, or -1 when nothing was selected, and tells the listener the
     * selection is now null.
     */
    public int removeSelectedElement() {
        if (selectedElement != null) {
            int result = selectedElement.elementId;
            synchronized (lockElements) {
                mElements.remove(selectedElement);
                selectedElement = null;
                if (mElementSelectedListener != null) mElementSelectedListener.onItemSelected(selectedElement);
            }
            invalidate();
            return result;
        } else return -1;
    }

    public void moveSelectedRight() {
        if (selectedElement != null) {
            selectedElement.moveRight();
            invalidate();
        }
    }

    public void moveSelectedLeft() {
        if (selectedElement != null) {
            selectedElement.moveLeft();
            invalidate();
        }
    }

    public void moveSelectedUp() {
        if (selectedElement != null) {
            selectedElement.moveUp();
            invalidate();
        }
    }

    public void moveSelectedDown() {
        if (selectedElement != null) {
            selectedElement.moveDown();
            invalidate();
        }
    }

    public int getBrightness(int defaultValue) {
        if (selectedElement != null) return selectedElement.getBrightness();
        return defaultValue;

    }

    public void setBrightness(int value) {
        if (selectedElement != null) {
            selectedElement.setBrightness(value);
            invalidate();
        }

    }

    /**
     * The new element gets a fresh id and becomes the selection, placed centred at half the
     * viewport's size; its id is returned so the caller can refer to it later.
     */
    public int addElement(GhostItem item) {
        selectedElement = new Element(item.imageResId, item.alpha, -1);
        notifySelectionChanged();
        mElements.add(selectedElement);
        invalidate();
        return selectedElement.elementId;
    }

    /**
     * Static but takes the view because Element is an inner class. Returns null when the index has
     * no saved resource id. Fields are written directly instead of through setters, so one
     * updateColorFilter call builds the filter.
     */
    protected static Element loadElement(PhotoEditorView view, SharedPreferences sp, int i) {
        int resourceId = sp.getInt("array_" + i + "_RESID", -1);
        if (resourceId != -1) {
            int elementId = sp.getInt("array_" + i + "_ELEMENTID", elementCounter);
            Element element = view.new Element(resourceId, DefaultValues.TRANSPARENCY[2], elementId);
            element.transparency = sp.getFloat("array_" + i + "_TRANSPARENT", DefaultValues.TRANSPARENCY[2]);
            element.hue = sp.getInt("array_" + i + "_HUE", DefaultValues.HUE[2]);
            element.brightness = sp.getInt("array_" + i + "_BRIGHTNESS", DefaultValues.TRANSPARENCY[2]);
            element.contrast = sp.getInt("array_" + i + "_CONTRAST", DefaultValues.CONTRAST[2]);
            element.saturation = sp.getInt("array_" + i + "_SATURATION", DefaultValues.SATURATION[2]);
            element.updateColorFilter();
            float[] matrixValues = new float[9];
            // All nine values must be present, with Float.MIN_VALUE marking a missing one; if any
            // is missing, the element keeps its centred placement from the constructor.
            boolean isMatrixOk = true;
            for (int j = 0; j < matrixValues.length; j++) {
                matrixValues[j] = sp.getFloat("array_" + i + "_MATRIX_" + j, Float.MIN_VALUE);
                if (matrixValues[j] == Float.MIN_VALUE) {
                    isMatrixOk = false;
                    break;
                }
            }
            if (isMatrixOk) {
                element.matrix.setValues(matrixValues);
            }
            return element;
        } else {
            return null;
        }
    }

    /**
     * Writes global values, then each element under its list index, which keeps draw order.
     * BITMAP_SCALE is the photo scale restoreState later divides by. The rotation goes through
     * PrefsUtils, not this editor, and the caller applies or commits the editor.
     */
    public void saveState(SharedPreferences.Editor editor) {
        mImageMatrix.getValues(mMatrixValues);
        editor.putInt("ELEMENT_COUNTER_VALUE", elementCounter);//нужно для определения последнего id
        editor.putInt("ELEMENT_CURRENT_SELECTED", selectedElement == null ? -1 : selectedElement.elementId);
        editor.putInt("VIEWPORT_W", mViewport.width());
        editor.putInt("VIEWPORT_H", mViewport.height());
        editor.putFloat("BITMAP_SCALE", mMatrixValues[0]);//сохраняем текущий масштаб изображения
        PrefsUtils.setBitmapRotation(context, mBitmapRotation);
        editor.putInt("ELEMENTS_COUNT", mElements.size());
        for (int i = 0; i < mElements.size(); i++) {
            Element e = mElements.get(i);
            e.saveTo(editor, i, -mMatrixValues[Matrix.MTRANS_X], -mMatrixValues[Matrix.MTRANS_Y]);
        }
    }

    /**
     * Sets up the two dashed selection paints and records the screen size as it is oriented now,
     * so screenWidth is the horizontal size Element uses to cap decoding.
     */
    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        resources = context.getResources();
        borderPaint = new Paint();
        borderPaint.setARGB(200, 0, 0, 0);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 10));
        selectionPaint = new Paint();
        selectionPaint.setARGB(200, 255, 255, 255);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            screenWidth = ImageUtils.getShortSide(this.context);
            screenHeight = ImageUtils.getLongSide(this.context);
        } else {
            screenWidth = ImageUtils.getLongSide(this.context);
            screenHeight = ImageUtils.getShortSide(this.context);
        }
    }

    /**
     * For creating the view in code with a selection listener already set.
     */
    public PhotoEditorView(Context context, OnEditorItemListener listener) {
        this(context, (AttributeSet) null);
        mElementSelectedListener = listener;
    }

    /**
     * Leaves needsFit unchanged, so only the first draw and draws after a turn refit the photo.
     */
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mBitmapWidth = mBitmap.getWidth();
        mBitmapHeight = mBitmap.getHeight();
        invalidate();
    }

    public void setOnElementSelectedListener(final OnEditorItemListener listener) {
        mElementSelectedListener = listener;
    }

    public void setOnDragListener(final OnIndexChangedListener listener){
        mOnDragListener=listener;
    }

    public void setOnLoadInstanceDone(final OnFinishedListener listener) {
        mOnLoadInstanceDone = listener;
    }

    public void setAcceptTouchEvents(boolean value) {
        acceptTouchEvents = value;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newViewportWidth = MeasureSpec.getSize(widthMeasureSpec);//width
        int newViewportHeight = MeasureSpec.getSize(heightMeasureSpec);
        if ((newViewportWidth > 0) && (newViewportHeight > 0)) {
            // The content buffer and its canvas are rebuilt only when the size really changes and
            // both sides are positive.
            if ((newViewportWidth != mViewport.width()) || (newViewportHeight != mViewport.height())) {
                mViewport.set(0, 0, newViewportWidth, newViewportHeight);
                contentBitmap = Bitmap.createBitmap(newViewportWidth, newViewportHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(contentBitmap);
            }
        }
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * True until the first draw and again after each turn; fitBitmapToView clears it.
     */
    boolean needsFit = true;

    /**
     * Steps the centring animation, composes the photo and elements into contentBitmap, and copies
     * it to the screen. Nothing is drawn until both a photo and a measured buffer exist.
     */
    @Override
    protected void onDraw(Canvas viewCanvas) {
        boolean needsInvalidate = false;
        super.onDraw(viewCanvas);
        if (mBitmap != null && canvas != null) {
            // animate the pending offset by halves
            if (offsetX != 0 || offsetY != 0) {
                // Each frame moves half the remaining offset, at least 1 pixel: 100 pixels go as
                // 50, 25, 12, 6, 3, 2, 1, 1.
                int offsetDistX = Math.max(Math.abs(offsetX) / 2, 1);
                if (offsetX > 0) offsetX -= offsetDistX;
                else if (offsetX < 0) {
                    offsetX += offsetDistX;
                    offsetDistX = -offsetDistX;
                } else offsetDistX = 0;
                int offsetDistY = Math.max(Math.abs(offsetY) / 2, 1);
                if (offsetY > 0) offsetY -= offsetDistY;
                else if (offsetY < 0) {
                    offsetY += offsetDistY;
                    offsetDistY = -offsetDistY;
                } else offsetDistY = 0;
                // The step moves the photo, so it is clamped to the photo's edges; once clamping
                // gives 0 on an axis, the rest of that offset is dropped.
                offsetDistX = (int) clampX(offsetDistX);
                offsetDistY = (int) clampY(offsetDistY);
                if (offsetDistX == 0) offsetX = 0;
                if (offsetDistY == 0) offsetY = 0;
                mImageMatrix.postTranslate(offsetDistX, offsetDistY);
                translateElements(offsetDistX, offsetDistY);
                needsInvalidate = true;
            }
            //main image
            canvas.drawColor(Color.BLACK);
            //fit the image to view
            if (needsFit) {
                // Done before drawing so elements restored inside the fit appear in this frame.
                fitBitmapToView();
            }
            synchronized (lockBitmap) {
                canvas.drawBitmap(mBitmap, mImageMatrix, null);
            }
            //elements
            synchronized (lockElements) {
                for (Element element : mElements) {
                    element.draw(canvas);
                }
            }
            viewCanvas.drawBitmap(contentBitmap, 0f, 0f, null);
        }
        // Keeps drawing frames until both offsets reach 0.
        if (needsInvalidate) invalidate();
    }

    /**
     * Returns true for every event so the view keeps getting the whole gesture; any exception
     * while handling is caught and the event is still consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragLocked) return true;
        if (!acceptTouchEvents) return true;
        float x, y;
        int actionIndex;
        int pointerId;
        int index;
        try {
            switch (event.getActionMasked()) {
                // Every touch down re-runs the hit test, so tapping empty photo clears the
                // selection and switches to background mode.
                case MotionEvent.ACTION_DOWN:
                    gestureType=-1;
                    actionIndex = event.getActionIndex();
                    firstPoint.set(event.getX(actionIndex), event.getY(actionIndex));//get first touch point
                    primaryPointerId = event.getPointerId(actionIndex);
                    touchMode = 1;
                    selectedElement = elementAt(firstPoint);
                    if (selectedElement == null)
                        editMode = 1;/*background*/ else editMode = 2;/*element*/
                    notifySelectionChanged();
                    touchStartTime = System.currentTimeMillis();
                    pendingDx = 0f;
                    pendingDy = 0f;
                    invalidate();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    pointerId = event.getPointerId(event.getActionIndex());
                    //one of two fingers up
                    if (event.getPointerCount() == 2) {
                        // With two pointers, the other index is the one not lifting.
                        int remainingIndex = event.getActionIndex() == 0 ? 1 : 0;
                        firstPoint.set(event.getX(remainingIndex), event.getY(remainingIndex));
                        primaryPointerId = event.getPointerId(remainingIndex);
                        secondaryPointerId = MotionEvent.INVALID_POINTER_ID;
                        touchMode = 1;
                        multiTouchStarted = true;
                        break;
                    }
                    //more than two fingers down and one of the tracked pointers went up
                    if (pointerId == primaryPointerId) {
                        primaryPointerId = MotionEvent.INVALID_POINTER_ID;//reset primary pointer
                        //find a pointer that is neither lifted nor secondary
                        index = 0;
                        for (int i = 0; i < event.getPointerCount(); i++) {
                            if ((event.getPointerId(i) != pointerId) && (event.getPointerId(i) != secondaryPointerId)) {
                                index = i;//got the new primary pointer
                                break;
                            }
                        }
                        firstPoint.set(event.getX(index), event.getY(index));
                        primaryPointerId = event.getPointerId(index);
                        previousSpan = distance(firstPoint, secondPoint);
                        //update matrix
                        if (editMode == 1) mSavedMatrix.set(mImageMatrix);
                        else if (selectedElement != null && selectedElement.matrix != null)
                            selectedElement.baseMatrix.set(selectedElement.matrix);
                        break;
                    }
                    if (pointerId == secondaryPointerId) {
                        secondaryPointerId = MotionEvent.INVALID_POINTER_ID;//reset secondary pointer
                        //find a pointer that is neither lifted nor primary
                        index = 0;
                        for (int i = 0; i < event.getPointerCount(); i++) {
                            if ((event.getPointerId(i) != pointerId) && (event.getPointerId(i) != primaryPointerId)) {
                                index = i;//got the new secondary pointer
                                break;
                            }
                        }
                        secondPoint.set(event.getX(index), event.getY(index));
                        secondaryPointerId = event.getPointerId(index);
                        previousSpan = distance(firstPoint, secondPoint);
                        //update matrix
                        if (editMode == 1) mSavedMatrix.set(mImageMatrix);
                        else if (selectedElement != null && selectedElement.matrix != null)
                            selectedElement.baseMatrix.set(selectedElement.matrix);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Only the first extra finger starts a pinch; more fingers are ignored while a
                    // secondary pointer is tracked.
                    if ((touchMode == 1) && (secondaryPointerId == MotionEvent.INVALID_POINTER_ID)) {
                        actionIndex = event.getActionIndex();
                        secondPoint.set(event.getX(actionIndex), event.getY(actionIndex));
                        previousSpan = distance(firstPoint, secondPoint);
                        previousAngle = angle(firstPoint, secondPoint);
                        secondaryPointerId = event.getPointerId(actionIndex);
                        // in case of concurrent touch of two fingers
                        if (System.currentTimeMillis() - touchStartTime <= 350L) {
                            if (pendingDx != 0f || pendingDy != 0f) {
                                if (editMode == 1) {
                                    // откатываем накопленные смещения
                                    pendingDx = clampX(pendingDx);
                                    pendingDy = clampY(pendingDy);
                                    mImageMatrix.postTranslate(-pendingDx, -pendingDy);
                                    translateElements(-pendingDx, -pendingDy);
                                } else if (selectedElement != null && selectedElement.matrix != null) {
                                    // откатываем накопленные смещения
                                    selectedElement.matrix.postTranslate(-pendingDx, -pendingDy);
                                }
                                pendingDx = 0f;
                                pendingDy = 0f;
                            }
                            touchStartTime = System.currentTimeMillis() - 350L;
                        }
                        // The first finger hit empty photo, but the second may land on an element;
                        // that element is then selected and pinched.
                        if (editMode == 1) {
                            //maybe we touch+move on first touch, and then multi-touch, so check if we got selectedElement if not editMode=1
                            selectedElement = elementAt(secondPoint);
                            if (selectedElement != null) {
                                editMode = 2;
                                notifySelectionChanged();
                            }
                        }
                        //update matrix
                        if (editMode == 1) {
                            mSavedMatrix.set(mImageMatrix);
                            saveElementMatrices();
                        } else if (selectedElement != null && selectedElement.matrix != null)
                            selectedElement.baseMatrix.set(selectedElement.matrix);
                        touchMode = 2;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    //try actual coordinates
                    try {
                        // If the primary pointer is no longer in the event, the lookup fails and
                        // the move is ignored.
                        index = event.findPointerIndex(primaryPointerId);
                        x = event.getX(index);
                        y = event.getY(index);
                    } catch (IllegalArgumentException ex) {
                        return true;
                    }
                    // Deltas are measured from the last move, so firstPoint is updated even while
                    // multiTouchStarted freezes the drag.
                    if (touchMode == 1) { // if some drag
                        gestureType=0;
                        if (!multiTouchStarted) {
                            float dx = x - firstPoint.x;
                            float dy = y - firstPoint.y;
                            // Raw, unclamped deltas are recorded only in the first 350 ms, for the
                            // rollback above.
                            if (System.currentTimeMillis() - touchStartTime < 350L) {
                                // заносим смещения в момент не произошедшего multi_touch
                                pendingDx += dx;
                                pendingDy += dy;
                            }
                            // The photo's delta is clamped first, and elements get the same
                            // clamped delta so they stay fixed to it. A dragged element is not
                            // clamped.
                            if (editMode == 1) {
                                dx = clampX(dx);
                                dy = clampY(dy);
                                mImageMatrix.postTranslate(dx, dy);
                                translateElements(dx, dy);
                            } else if (selectedElement != null && selectedElement.matrix != null)
                                selectedElement.matrix.postTranslate(dx, dy);
                        }
                        firstPoint.set(x, y);
                    } else if (touchMode == 2) {//or two fingers moving
                        //try actual coordinates
                        index = event.findPointerIndex(secondaryPointerId);
                        float x2 = event.getX(index);
                        float y2 = event.getY(index);
                        float pX = (x2 + x) / 2.0f;
                        float pY = (y2 + y) / 2.0f;
                        firstPoint.set(x, y);
                        secondPoint.set(x2, y2);
                        // Scale is current span over the span at pinch start: 200 to 260 pixels
                        // gives 1.3, which lies outside 0.8 to 1.2 and marks the gesture as a
                        // scale.
                        float scale = distance(firstPoint, secondPoint) / previousSpan;
                        if (scale > 1.2 || scale < 0.8)
                            gestureType = 1;
                        // The photo restarts from its snapshot, the factor is clamped so the
                        // absolute scale stays between mScale and MAX_SCALE, elements scale by the
                        // same factor about the finger midpoint, and clampViewport then closes any
                        // edge gap.
                        if (editMode == 1) {
                            //Scaling and center
                            mImageMatrix.set(mSavedMatrix);//сбрасываем на сохранённый матрикс
                            scale = clampScale(scale);//коригируем предполагаемый скейл
                            mImageMatrix.postScale(scale, scale, pX, pY);
                            scaleElements(scale, pX, pY);//масштабируем элементы
                            clampViewport();
                        } else if (selectedElement != null && selectedElement.matrix != null) {
                            // The element restarts from its snapshot and gets the unclamped scale
                            // plus the angle change, both about the finger midpoint.
                            selectedElement.matrix.set(selectedElement.baseMatrix);
                            selectedElement.matrix.postScale(scale, scale, pX, pY);
                            float angle = angle(firstPoint, secondPoint);
                            angle -= previousAngle;
                            selectedElement.matrix.postRotate(angle, pX, pY);
                            // Angle change relative to the starting angle: starting at 50 degrees
                            // and now at 65 gives 15/50 = 0.3, which marks the gesture as a
                            // rotation.
                            float deltaAngle = angle / previousAngle;
                            if ((deltaAngle > 0.2) || (deltaAngle < -0.2))
                                gestureType = 2;
                        }
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Forgets both pointers and the freeze, then reports gestureType when
                    // touchMode is 1.
                    primaryPointerId = MotionEvent.INVALID_POINTER_ID;
                    secondaryPointerId = MotionEvent.INVALID_POINTER_ID;
                    multiTouchStarted = false;
                    if ((mOnDragListener != null)&&(touchMode==1)) {
                        mOnDragListener.onIndexChanged(gestureType);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    private float distance(PointF p1, PointF p2) {
        float x = p2.x - p1.x;
        float y = p2.y - p1.y;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Degrees from p1 to p2 as given by atan2; with screen y pointing down, positive values turn
     * clockwise on screen.
     */
    private float angle(PointF p1, PointF p2) {
        float deltaX = p2.x - p1.x;
        float deltaY = p2.y - p1.y;
        double radians = Math.atan2(deltaY, deltaX);
        return (float) Math.toDegrees(radians);
    }

    //функция масштабирования элементов
    private void scaleElements(float newScale, float pX, float pY) {
        for (Element element : mElements) {
            element.matrix.set(element.baseMatrix);
            element.matrix.postScale(newScale, newScale, pX, pY);
        }
    }

    //смещение элементов вместе с основной картинкой
    private void translateElements(float dx, float dy) {
        for (Element e : mElements) e.matrix.postTranslate(dx, dy);
    }

    //Возвращает новый scale
    private float clampScale(float badScale) {
        // на основании информации из матрикса находим предполагаемый новый scale
        mImageMatrix.getValues(mMatrixValues);
        float mx = mMatrixValues[0];
        float newScale = mx * badScale;
        if (newScale < mScale)
            return mScale / mx;
        else if (newScale > MAX_SCALE)
            return MAX_SCALE / mx;
        else
            return badScale;
    }

    //Возвращает величину смещения
    private float clampX(float badDx) {
        // на основании информации из матрикса находим предполагаемое смещение
        mImageMatrix.getValues(mMatrixValues);
        float sx = mMatrixValues[Matrix.MTRANS_X];//смещение
        float mx = mMatrixValues[Matrix.MSCALE_X];
        float scaleW = mx * mBitmapWidth;//ширина скалированного bitmap
        float nx = sx + badDx;//новый scrollX
        if (scaleW <= mViewport.width()) {//если новая ширинa bitmap меньше чем отсеченное вью
            if (sx == (mViewport.width() - scaleW) / 2)
                return 0f;
            else
                return ((mViewport.width() - scaleW) / 2) - sx;
        }
        if (nx > 0)//изображение не должно выходить за левую границу
            return -sx;
        if (nx + scaleW < mViewport.width())//и за правую
            return mViewport.width() - (sx + scaleW);
        return badDx;
    }

    /**
     * Same rule as clampX on the vertical axis, using the photo's scaled height and the view
     * height.
     */
    private float clampY(float badDy) {
        // на основании информации из матрикса находим предполагаемое смещение
        mImageMatrix.getValues(mMatrixValues);
        float sy = mMatrixValues[Matrix.MTRANS_Y];//смещение
        float my = mMatrixValues[Matrix.MSCALE_Y];
        float scaleH = my * mBitmapHeight;//высота скалированного bitmap
        float ny = sy + badDy;//новый scrollY

        if (scaleH <= mViewport.height()) {//если новая высота bitmap меньше чем  отсеченное вью
            if (sy == (mViewport.height() - scaleH) / 2)
                return 0f;
            else
                return ((mViewport.height() - scaleH) / 2) - sy;
        }
        if (ny > 0)//изображение не вверх за границу
            return -sy;
        if (ny + scaleH < mViewport.height())
            return mViewport.height() - (sy + scaleH);
        return badDy;
    }

    /**
     * A correction only: asking for zero movement returns just the shift that fixes edges or
     * centring, applied to the photo and elements alike.
     */
    private void clampViewport() {
        float dx = clampX(0f);
        float dy = clampY(0f);
        mImageMatrix.postTranslate(dx, dy);
        translateElements(dx, dy);
    }

    //находит определённый элемент
    public Element findById(int id) {
        for (Element element : mElements) if (element.elementId == id) return element;
        return null;
    }

    /**
     * Searches from the top of the draw order, so the visible element wins when boxes overlap.
     */
    private Element elementAt(PointF p) {
        Element result = null;
        synchronized (lockElements) {
            for (int i = mElements.size() - 1; i >= 0; i--) {
                result = mElements.get(i);
                if (result.containsPoint(p)) return result;
            }
        }
        return null;
    }

    /**
     * Clears every selected flag and sets only the current one, so exactly one box or none is
     * drawn; the listener may receive null.
     */
    private void notifySelectionChanged() {
        for (Element e : mElements) e.selected = false;

        if (selectedElement != null)
            selectedElement.selected = true;
        if (mElementSelectedListener != null) {
            mElementSelectedListener.onItemSelected(selectedElement);
        }
    }

    /**
     * Unknown ids do nothing; a match is selected, reported and brought into view.
     */
    public void selectById(int id) {
        for (Element item : mElements) if (item.elementId == id) {
            selectedElement = item;
            notifySelectionChanged();
            centerSelectedElement();
            invalidate();
        }
    }

    /**
     * Snapshots every element matrix for scaleElements at pinch start.
     */
    private void saveElementMatrices() {
        for (Element e : mElements) e.baseMatrix.set(e.matrix);
    }

    /**
     * Scale that fits the whole bitmap inside the view. Example: view 1080×1920 and bitmap
     * 2160×2880 give 0.5 and 0.667, so 0.5. Each turn stores the view's rotation, so a stored
     * rotation differs from the view's only in a view made anew for a turned photo, whose own
     * rotation is still 0; only then is it applied.
     */
    private void fitBitmapToView() {
        // Cleared first so the fit runs once per request.
        needsFit = false;
        int rotation = PrefsUtils.getBitmapRotation(context);
        if ((rotation != 0) && (mBitmapRotation == 0)) {
            mBitmapRotation = rotation;
            rotateBitmap(mBitmapRotation);
        }
        float scaleX = (float) mViewport.width() / mBitmapWidth;
        float scaleY = (float) mViewport.height() / mBitmapHeight;
        mScale = scaleX < scaleY ? scaleX : scaleY;
        mImageMatrix.setScale(mScale, mScale);
        // Centres along the spare axis: in the example above the photo is 1080x1440, so it moves
        // down (1920 - 1440) / 2 = 240.
        clampViewport();
        // Runs after the photo matrix is set, since restoring needs the current scale and offset.
        restoreState(PrefsUtils.getPrefs(context));

    }

    /**
     * Does nothing if the element's box already lies inside the view. Otherwise it sets an offset
     * that would put the box's corner where a centred box's corner goes, and onDraw animates it by
     * panning the photo and every element, stopping early at the photo's edge. Example: view width
     * 1080, box 200 wide at left -150 gives 440 + 150 = 590.
     */
    private void centerSelectedElement() {
        if (selectedElement == null) return;
        Rect rectElement = new Rect(
                selectedElement.getLeft(),
                selectedElement.getTop(),
                selectedElement.getLeft() + selectedElement.getWidth(),
                selectedElement.getTop() + selectedElement.getHeight());
        if (mViewport.contains(rectElement))
            return;
        int centerX = (mViewport.width() - rectElement.width()) / 2;
        int centerY = (mViewport.height() - rectElement.height()) / 2;
        offsetX = centerX - rectElement.left;
        offsetY = centerY - rectElement.top;
    }

}
