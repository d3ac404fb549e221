/*
 * Drives the photo editor in Robolectric the way a user does: Driver picks a generated photo from
 * the main menu, the editor opens with it, and each test calls tap handlers, sends touches or runs
 * lifecycle calls, then reads back the PhotoEditorView's bitmap, elements, matrices and effect
 * values. Guides already seen are marked in PrefsUtils before a photo is opened, so each test
 * chooses which guide it meets. The default locale is pinned for every test and put back
 * afterwards. The helpers at the end draw a view into a bitmap, map an element's bounds through
 * its matrix and build touch events.
 */
package com.torneto.addghost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torneto.addghost.activities.AddElementActivity;
import com.torneto.addghost.activities.BitmapReadyActivity;
import com.torneto.addghost.activities.PhotoEditorActivity;
import com.torneto.addghost.database.LastImageHelper;
import com.torneto.addghost.ghost.GhostTable;
import com.torneto.addghost.listadapter.GhostListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

/** The editor's jobs (8, 9, 11 to 17) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {
    /**
     * Holds the generated photos; JUnit makes a new folder for each test and deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private Locale locale;
    /**
     * Set by open and read by loadPhotoIntoEditor to check the path the editor recorded.
     */
    private File photo;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        // US is not in GDPRCheckActivity's country set, so LoadingActivity goes straight to the
        // main menu, which is the screen Driver.pickPhoto expects to follow the launch.
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        // Puts back the locale saved in setUp, so later tests in the same JVM see the original
        // one.
        Locale.setDefault(locale);
    }

    @Test
    public void loadPhotoIntoEditor() throws Exception {
        // Guides 0 to 7 are marked seen, so no guide covers the editor in this test.
        PhotoEditorActivity editor = open(1000, 400, 8);
        Bitmap bitmap = view(editor).getBitmap();
        // The test expects the photo's long side scaled to exactly twice the screen's short side
        // and the height kept in proportion with integer division; a short side of 320, for
        // example, would give 640 x 256 for this 1000 x 400 photo.
        int cap = 2 * ImageUtils.getShortSide(editor);
        assertEquals(cap, bitmap.getWidth());
        assertEquals(400 * cap / 1000, bitmap.getHeight());
        // The open should have stored one row for the photo: its thumbnail path, its own path and
        // a date.
        try (Cursor row = new LastImageHelper(app).getReadableDatabase().query("last_images", new String[]{"paththb", "pathfile", "date"}, null, null, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals(photo.getAbsolutePath(), row.getString(1));
            assertTrue(row.getLong(2) > 0);
            BitmapFactory.Options thumb = bounds(new File(row.getString(0)));
            // The thumbnail's long side is a quarter of the screen's long side, whichever way the
            // screen is turned.
            assertEquals(ImageUtils.getLongSide(editor) / 4, Math.max(thumb.outWidth, thumb.outHeight));
        }
        editor.onClick_BitmapSetup_RotateLeft(null);
        bitmap = view(editor).getBitmap();
        // Turning left swaps the bitmap's width and height.
        assertEquals(400 * cap / 1000, bitmap.getWidth());
        assertEquals(cap, bitmap.getHeight());
        // turned left, the red left half of the photo lies at the bottom
        assertEquals(Color.RED, nearest(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() - 10)));
        assertEquals(Color.BLUE, nearest(bitmap.getPixel(bitmap.getWidth() / 2, 10)));
        // Turning right after turning left brings the photo back upright, with red at the top left
        // again.
        editor.onClick_BitmapSetup_RotateRight(null);
        assertEquals(cap, view(editor).getBitmap().getWidth());
        assertEquals(Color.RED, nearest(view(editor).getBitmap().getPixel(10, 10)));
        // turned right, the editor left a moment and back, then turned left: upright again
        press(editor, editor.findViewById(R.id.icon_rotate_right));
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // The editor runs a full pause, stop, restart, start and resume without being rebuilt; the
        // turn made before must still hold, so the left press after it makes the photo upright
        // again.
        instrumentation.callActivityOnPause(editor);
        instrumentation.callActivityOnStop(editor);
        instrumentation.callActivityOnRestart(editor);
        instrumentation.callActivityOnStart(editor);
        instrumentation.callActivityOnResume(editor);
        press(editor, editor.findViewById(R.id.icon_rotate_left));
        // Drawn once before the bitmap is read, as after each rebuild in these tests.
        draw(editor);
        bitmap = view(editor).getBitmap();
        assertEquals(cap, bitmap.getWidth());
        assertEquals(Color.RED, nearest(bitmap.getPixel(10, 10)));
        // turned right and ended by the system, the editor made anew shows the photo turned
        press(editor, editor.findViewById(R.id.icon_rotate_right));
        // Only onPause reaches the old editor before a new one is built from its intent, so the
        // turn must be stored by the time onPause returns.
        instrumentation.callActivityOnPause(editor);
        PhotoEditorActivity again = Robolectric.buildActivity(PhotoEditorActivity.class, editor.getIntent()).setup().get();
        draw(again);
        bitmap = view(again).getBitmap();
        // A width of 400 * cap / 1000 shows the new editor has the photo turned, not upright.
        assertEquals(400 * cap / 1000, bitmap.getWidth());
        assertEquals(Color.RED, nearest(bitmap.getPixel(10, 10)));
        // OK is pressed on the first editor, which swaps the setup panel for the main panel.
        editor.onClick_BitmapSetup_OK(null);
        idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.lay_bottom_panel_main).getVisibility());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.lay_bottom_panel_bitmap_setup).getVisibility());
    }

    @Test
    public void addGhost() throws Exception {
        PhotoEditorActivity editor = ready(8);
        addGhost(editor);
        PhotoEditorView view = view(editor);
        assertEquals(1, view.getMyElementsCount());
        PhotoEditorView.Element ghost = view.getActualSelectedElement();
        // Index 1 of GhostTable.GHOSTS is the grid's second ghost, the one addGhost taps.
        assertEquals(GhostTable.GHOSTS[1].imageResId, ghost.resourceId);
        // A new ghost lands with its mapped centre at the view's centre, within one pixel.
        assertEquals(view.getWidth() / 2f, box(ghost).centerX(), 1);
        assertEquals(view.getHeight() / 2f, box(ghost).centerY(), 1);
        assertEquals(1, list(editor).getCount());
        // The list row stores the element's id in its index, which is how the list and the view
        // refer to the same ghost.
        assertEquals(ghost.elementId, ((GhostListItem) list(editor).getItemAtPosition(0)).index);
    }

    @Test
    public void placeGhost() throws Exception {
        PhotoEditorActivity editor = ready(8);
        addGhost(editor);
        PhotoEditorView view = view(editor);
        PhotoEditorView.Element ghost = view.getActualSelectedElement();
        RectF start = box(ghost);
        // A drag that starts on the selected ghost moves it by the finger's offset, 40 right and
        // 20 down here, and keeps it selected.
        touch(view, MotionEvent.ACTION_DOWN, start.centerX(), start.centerY());
        touch(view, MotionEvent.ACTION_MOVE, start.centerX() + 40, start.centerY() + 20);
        touch(view, MotionEvent.ACTION_UP, start.centerX() + 40, start.centerY() + 20);
        assertSame(ghost, view.getActualSelectedElement());
        assertEquals(start.left + 40, box(ghost).left, 0.01);
        assertEquals(start.top + 20, box(ghost).top, 0.01);

        editor.onClick_Transformation(null);
        idle();
        View panel = editor.findViewById(R.id.lay_photo_transformation);
        // each press and release moves, turns or scales the ghost one step, and leaves it selected
        int[][] arrows = {{R.id.button_left, -1, 0}, {R.id.button_right, 1, 0}, {R.id.button_up, 0, -1}, {R.id.button_down, 0, 1}};
        for (int[] arrow : arrows) {
            float[] before = values(ghost.matrix);
            // press goes through the activity's window, so the buttons' real touch handling runs,
            // not just their click handlers.
            press(editor, editor.findViewById(arrow[0]));
            assertEquals(before[Matrix.MTRANS_X] + arrow[1], values(ghost.matrix)[Matrix.MTRANS_X], 0.001);
            assertEquals(before[Matrix.MTRANS_Y] + arrow[2], values(ghost.matrix)[Matrix.MTRANS_Y], 0.001);
            assertSame(ghost, view.getActualSelectedElement());
            assertEquals(View.VISIBLE, panel.getVisibility());
        }
        press(editor, editor.findViewById(R.id.button_rotateright));
        // One press turns the ghost by one degree, read back by angle from the matrix.
        assertEquals(1, angle(ghost), 0.001);
        press(editor, editor.findViewById(R.id.button_rotateleft));
        assertEquals(0, angle(ghost), 0.001);
        float width = box(ghost).width();
        press(editor, editor.findViewById(R.id.button_zoomin));
        // Zoom in scales by 1.005 and zoom out by 0.995, so after both the width is 1.005 * 0.995
        // = 0.999975 of the start, not back to 1.
        assertEquals(1.005, box(ghost).width() / width, 0.0001);
        press(editor, editor.findViewById(R.id.button_zoomout));
        assertEquals(1.005 * 0.995, box(ghost).width() / width, 0.0001);
        // a tap on the panel between its buttons, the caption under Left, stays on the panel
        View caption = ((ViewGroup) editor.findViewById(R.id.button_left).getParent()).getChildAt(1);
        int[] at = new int[2], origin = new int[2];
        caption.getLocationInWindow(at);
        view.getLocationInWindow(origin);
        // The caption's centre is converted into the view's coordinates by subtracting the view's
        // window origin, and must lie outside the ghost, so a tap there would not land on it.
        assertFalse(box(ghost).contains(at[0] - origin[0] + caption.getWidth() / 2f, at[1] - origin[1] + caption.getHeight() / 2f));
        press(editor, caption);
        assertSame(ghost, view.getActualSelectedElement());
        assertEquals(View.VISIBLE, panel.getVisibility());
        RectF placed = box(ghost);
        editor.onClick_MirrorHorizontal(null);
        // A horizontal mirror makes the x scale negative, a vertical one the y scale.
        assertTrue(values(ghost.matrix)[Matrix.MSCALE_X] < 0);
        editor.onClick_MirrorVertical(null);
        assertTrue(values(ghost.matrix)[Matrix.MSCALE_Y] < 0);
        // Mirroring keeps the ghost's mapped box where it was, so it flips in place.
        assertEquals(placed.left, box(ghost).left, 0.01);
        assertEquals(placed.top, box(ghost).top, 0.01);
    }

    @Test
    public void effectsRecolourTheGhost() throws Exception {
        PhotoEditorActivity editor = ready(8);
        int x = 200, y = 150; // inside the ghost, over the photo's blue half
        int photoPixel = draw(editor).getPixel(x, y);
        addGhost(editor);
        int ghostPixel = draw(editor).getPixel(x, y);
        // The ghost must change the pixel, or the effect checks below would prove nothing.
        assertNotEquals(photoPixel, ghostPixel);
        editor.onClick_Effects(null);
        idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.lay_photo_effects).getVisibility());
        SeekBar slider = editor.findViewById(R.id.seekbar_transparency);
        // The one slider serves every effect; choosing Hue makes it drive the hue.
        editor.onClick_Effect_Hue(null);
        slider.setProgress(75);
        // Progress 75 on the hue range -180..180 gives -180 + 75 * 360 / 100 = 90.
        assertEquals(90, view(editor).getHue(0));
        assertNotEquals(ghostPixel, draw(editor).getPixel(x, y));
        editor.onClick_Effect_Transparent(null);
        // Progress 0 on the transparency range 0..255 gives alpha 0, so the ghost vanishes and the
        // pixel goes back to the photo's own, within 4 per channel.
        slider.setProgress(0);
        assertEquals(0, view(editor).getTransparency(255));
        assertNear(photoPixel, draw(editor).getPixel(x, y));
    }

    @Test
    public void elementsListSelectsAndShowsGhost() throws Exception {
        PhotoEditorActivity editor = ready(8);
        addGhost(editor);
        addGhost(editor);
        editor.onClick_Remove(null);
        addGhost(editor); // row 1 now holds a ghost whose id is not 1
        PhotoEditorView view = view(editor);
        // The ghost added last sits at index 1 of the elements, and its id is not 1 after the
        // removal above.
        PhotoEditorView.Element last = view.getMyElements().get(1);
        // two fingers on the background zoom the photo 1.5 times, the ghosts run off the right edge
        touch(view, MotionEvent.ACTION_DOWN, 20, 280);
        // The pointer index 1 is shifted into the action, so this is the second finger going down
        // at x 60, 40 px from the first; moving it to 80 makes 60 px, 1.5 times the start.
        pinch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60);
        pinch(view, MotionEvent.ACTION_MOVE, 80);
        pinch(view, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 80);
        touch(view, MotionEvent.ACTION_UP, 20, 280);
        assertTrue(box(last).right > view.getWidth());
        // The pinch began on the background, so no ghost is selected after it.
        assertEquals(null, view.getActualSelectedElement());

        editor.onClick_Elements(null);
        idle();
        ListView list = list(editor);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getCount());
        // Tapping row 1 must select the ghost whose id that row stores, which here differs from
        // its position.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertSame(last, view.getActualSelectedElement());
        // The view is expected to bring the selected ghost fully into sight within these twenty
        // frames.
        for (int i = 0; i < 20; i++) {
            draw(editor);
        }
        RectF shown = box(last);
        // The box is printed in the failure message so a miss shows how far out the ghost lies.
        assertTrue(shown.toString(), shown.left >= 0 && shown.top >= 0 && shown.right <= view.getWidth() && shown.bottom <= view.getHeight());
    }

    @Test
    public void removeGhost() throws Exception {
        PhotoEditorActivity editor = ready(8);
        addGhost(editor);
        addGhost(editor);
        PhotoEditorView view = view(editor);
        // The first ghost is kept; Remove takes the selected one, which is the ghost added last.
        PhotoEditorView.Element kept = view.getMyElements().get(0);
        editor.onClick_Remove(null);
        assertEquals(1, view.getMyElementsCount());
        assertSame(kept, view.getMyElements().get(0));
        // After a removal nothing is selected, and the list keeps only the row of the remaining
        // ghost.
        assertEquals(null, view.getActualSelectedElement());
        assertEquals(1, list(editor).getCount());
        assertEquals(kept.elementId, ((GhostListItem) list(editor).getItemAtPosition(0)).index);
    }

    @Test
    public void guidesShowOnceAndOnHelp() throws Exception {
        // With no guide seen, the first guide shows over the setup panel.
        PhotoEditorActivity editor = open(600, 400, 0);
        RelativeLayoutCustom guide = editor.findViewById(R.id.lay_ui_guidelines);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // false means RelativeLayoutCustom passes the touch on to the views beneath while this
        // guide shows.
        assertFalse(guide.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10)));
        editor.onClick_BitmapSetup_OK(null);
        idle();
        // Pressing OK records guide 0 as seen, so it is not shown again.
        assertTrue(PrefsUtils.isGuidelineShown(app, 0));
        addGhost(editor);
        editor.onClick_Transformation(null);
        idle();
        // Opening the transformation panel leaves the guide hidden until Help is pressed.
        assertEquals(View.GONE, guide.getVisibility());
        editor.onClick_Help(null);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // the transformation guide: its first arrow names the mirror button, and it holds touches
        TextView label = (TextView) ((android.view.ViewGroup) guide.getChildAt(0)).getChildAt(0);
        assertEquals(editor.getString(R.string.guide_mirror_horizontal), label.getText().toString());
        // This guide takes the touch itself instead of passing it beneath.
        assertTrue(guide.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10)));
    }

    @Test
    public void doneSavesPhotoAndOpensResult() throws Exception {
        PhotoEditorActivity editor = ready(8);
        addGhost(editor);
        editor.onClick_Done(null);
        BitmapReadyActivity result = Driver.next(BitmapReadyActivity.class);
        File saved = new File(result.getIntent().getStringExtra("IMG_PATH"));
        // The result is saved in the app's own pictures folder, as saveBitmapToAppDir does.
        assertEquals(editor.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath(), saved.getParent());
        // The saved picture has the photo's own size, 600 x 400, not the size it had on screen.
        assertEquals(600, bounds(saved).outWidth);
        assertEquals(400, bounds(saved).outHeight);
    }

    @Test
    public void editorStateComesBackWhenMadeAnew() throws Exception {
        PhotoEditorActivity editor = ready(8);
        addGhost(editor);
        PhotoEditorView view = view(editor);
        // The matrix and hue are changed directly, without touches, so the test checks only the
        // storing and restoring.
        view.getActualSelectedElement().matrix.postTranslate(30, -20);
        view.setHue(90);
        float[] placed = values(view.getActualSelectedElement().matrix);
        // As in loadPhotoIntoEditor, only onPause runs before the editor is rebuilt from the same
        // intent.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(editor);

        PhotoEditorActivity again = Robolectric.buildActivity(PhotoEditorActivity.class, editor.getIntent()).setup().get();
        draw(again);
        PhotoEditorView restored = view(again);
        assertEquals(1, restored.getMyElementsCount());
        PhotoEditorView.Element ghost = restored.getMyElements().get(0);
        // The restored matrix must match the stored one to within 0.01 in each of its nine values.
        assertArrayEquals(placed, values(ghost.matrix), 0.01f);
        assertEquals(90, ghost.getHue());
        assertEquals(1, list(again).getCount());
        // a photo opened from the main menu starts with no ghosts
        assertEquals(0, view(ready(8)).getMyElementsCount());
    }

    @Test
    public void viewRestoresGhostsAndComposesAtPhotoSize() throws Exception {
        // A view made in code with no activity, so its size and photo are set by hand through
        // sized.
        Bitmap picture = BitmapFactory.decodeFile(Driver.jpeg(tmp.newFile("p.jpg"), 600, 400));
        PhotoEditorView first = sized(new PhotoEditorView(app, (android.util.AttributeSet) null), picture);
        // Turning right makes the 600 x 400 photo 400 x 600; in the 320 x 300 view it fits at 300
        // / 600 = 0.5, 200 wide and (320 - 200) / 2 = 60 in from the left.
        first.rotateRight();
        draw(first); // the turned photo fits at scale 0.5, 60 px in from the left
        first.addElement(GhostTable.GHOSTS[0]);
        PhotoEditorView.Element ghost = first.getActualSelectedElement();
        // The ghost is moved 50 screen pixels down from the view's centre, to (160, 200).
        ghost.matrix.postTranslate(0, 50);
        first.setHue(90);
        Bitmap screen = draw(first);
        Bitmap ready = first.getReadyBitmap();
        // getReadyBitmap composes at the turned photo's size, not at the view's.
        assertEquals(400, ready.getWidth());
        assertEquals(600, ready.getHeight());
        // the ghost's centre on screen (160, 200) is (200, 400) on the photo
        assertNear(screen.getPixel(160, 200), ready.getPixel(200, 400));
        // Turned right, the photo's blue right half lies along the bottom, and the ghost does not
        // reach y 590.
        assertEquals(Color.BLUE, nearest(ready.getPixel(200, 590)));
        assertTrue(Color.blue(ready.getPixel(200, 400)) < 200); // not the photo's own blue

        // persistView writes the first view's state into the app's preferences, where the second
        // view below reads it back.
        PrefsUtils.persistView(first, app);
        // a view made in code with a listener restores the same and tells it of the selection
        PhotoEditorView.Element[] told = {null};
        // told catches the element that the listener is handed, so the test can check it after the
        // view draws.
        PhotoEditorView second = sized(new PhotoEditorView(app, element -> told[0] = element), picture);
        draw(second);
        assertEquals(1, second.getMyElementsCount());
        PhotoEditorView.Element back = second.getActualSelectedElement();
        assertEquals(ghost.elementId, back.elementId);
        // The listener is given the same element object that ends up selected.
        assertSame(back, told[0]);
        assertArrayEquals(values(ghost.matrix), values(back.matrix), 0.01f);
        assertEquals(90, back.getHue());
        assertEquals(400, second.getReadyBitmap().getWidth());
    }

    @Test
    public void sliderMapsEachRangeAndBack() throws Exception {
        PhotoEditorActivity editor = ready(8);
        addGhost(editor);
        PhotoEditorView view = view(editor);
        // A new ghost starts with the alpha that its GhostTable entry gives.
        assertEquals(GhostTable.GHOSTS[1].alpha, view.getTransparency(0));
        editor.onClick_Effects(null);
        // showing the ghost's value on the slider leaves the ghost as it is
        assertEquals(GhostTable.GHOSTS[1].alpha, view.getTransparency(0));
        SeekBar slider = editor.findViewById(R.id.seekbar_transparency);
        // The five modes, their ranges and the getters in effect are all in the same order, so one
        // index picks matching entries.
        View.OnClickListener[] modes = {editor::onClick_Effect_Transparent, editor::onClick_Effect_Hue, editor::onClick_Effect_Saturation, editor::onClick_Effect_Brightness, editor::onClick_Effect_Contrast};
        int[][] ranges = {DefaultValues.TRANSPARENCY, DefaultValues.HUE, DefaultValues.SATURATION, DefaultValues.BRIGHTNESS, DefaultValues.CONTRAST};
        for (int mode = 0; mode < modes.length; mode++) {
            modes[mode].onClick(null);
            int previous = Integer.MIN_VALUE;
            for (int progress = 0; progress <= 100; progress++) {
                slider.setProgress(progress);
                // Over 0 to 100 the value must never go down, and the progress read back after
                // choosing the mode again must match; for transparency each step is 2.55 units, so
                // the value-to-progress mapping must land on the same step each time.
                int value = effect(view, mode);
                assertTrue(value >= previous);
                previous = value;
                // choosing the effect again puts the ghost's value back on the slider
                modes[mode].onClick(null);
                assertEquals("mode " + mode, progress, slider.getProgress());
                assertEquals(value, effect(view, mode));
            }
            // Progress 100 gives the range's max.
            assertEquals(ranges[mode][1], previous);
            slider.setProgress(0);
            // Progress 0 gives the range's min.
            assertEquals(ranges[mode][0], effect(view, mode));
        }
    }

    @Test
    public void backClosesEffectsThenTransformationThenList() throws Exception {
        PhotoEditorActivity editor = ready(8);
        addGhost(editor);
        View effects = editor.findViewById(R.id.lay_photo_effects);
        View transformation = editor.findViewById(R.id.lay_photo_transformation);
        // The list is opened first, so each back press must close the top panel and leave the list
        // underneath.
        editor.onClick_Elements(null);
        editor.onClick_Effects(null);
        idle();
        assertEquals(View.VISIBLE, effects.getVisibility());
        editor.onBackPressed();
        idle();
        assertEquals(View.INVISIBLE, effects.getVisibility());
        assertEquals(View.VISIBLE, list(editor).getVisibility());
        editor.onClick_Transformation(null);
        idle();
        assertEquals(View.VISIBLE, transformation.getVisibility());
        editor.onBackPressed();
        idle();
        assertEquals(View.INVISIBLE, transformation.getVisibility());
        assertEquals(View.VISIBLE, list(editor).getVisibility());
        editor.onBackPressed();
        idle();
        assertEquals(View.INVISIBLE, list(editor).getVisibility());
        // With every panel closed the editor is still open; only the next back press finishes it.
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void dragCounterShowsZoomThenRotateHint() throws Exception {
        // Guides 0 to 4 are seen, so the drag guides from 5 on are still ahead.
        PhotoEditorActivity editor = ready(5);
        View guide = editor.findViewById(R.id.lay_ui_guidelines);
        editor.onIndexChanged(0); // the first drag only records the drag hint
        assertTrue(PrefsUtils.isGuidelineShown(app, 5));
        // Counts 0 to 2 show nothing.
        for (int count = 0; count < 3; count++) {
            editor.onIndexChanged(0);
        }
        assertEquals(View.GONE, guide.getVisibility());
        editor.onIndexChanged(0); // count 3
        assertEquals(View.VISIBLE, guide.getVisibility());
        editor.onClick_Help(null); // closes the guide and records the step it showed
        idle();
        // Help records only the guide on screen, 6, and leaves 7 for the next drag.
        assertTrue(PrefsUtils.isGuidelineShown(app, 6));
        assertFalse(PrefsUtils.isGuidelineShown(app, 7));
        editor.onIndexChanged(0); // count 4
        assertEquals(View.VISIBLE, guide.getVisibility());
        editor.onClick_Help(null);
        assertTrue(PrefsUtils.isGuidelineShown(app, 7));
    }

    @Test
    public void repeatClickWhileHeld() {
        int[] clicks = {0};
        // A repeat starts 350 ms after the press and then comes every 80 ms, as the counts below
        // check.
        RepeatClickListener listener = new RepeatClickListener(350, 80, v -> clicks[0]++);
        View button = new View(app);
        listener.onTouch(button, event(MotionEvent.ACTION_DOWN, 0, 0));
        // The press clicks at once.
        assertEquals(1, clicks[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(349));
        assertEquals(1, clicks[0]);
        // At 349 + 161 = 510 ms the repeats at 350, 430 and 510 ms have run, three more clicks for
        // four in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1 + 2 * 80));
        assertEquals(4, clicks[0]);
        listener.onTouch(button, event(MotionEvent.ACTION_UP, 0, 0));
        idle();
        assertEquals(4, clicks[0]);
        // a press that the system cancels stops repeating too
        listener.onTouch(button, event(MotionEvent.ACTION_DOWN, 0, 0));
        listener.onTouch(button, event(MotionEvent.ACTION_CANCEL, 0, 0));
        idle();
        // The new press adds one click, and the cancel stops any repeat, so the count stays at 5.
        assertEquals(5, clicks[0]);
    }

    /** Opens a w x h photo from the main menu's gallery, with guides 0 to seen - 1 already seen. */
    private PhotoEditorActivity open(int w, int h, int seen) throws Exception {
        // Marked before the photo is picked, so the editor sees them from its first frame.
        for (int i = 0; i < seen; i++) {
            PrefsUtils.setGuidelineShown(app, i);
        }
        // A new empty file for each call, which pickPhoto fills with the photo.
        photo = tmp.newFile();
        Driver.pickPhoto(photo, w, h);
        PhotoEditorActivity editor = Driver.next(PhotoEditorActivity.class);
        // Drawn once so that the editor has shown the photo before a test reads the view.
        draw(editor);
        return editor;
    }

    /** A 600 x 400 photo in the editor, set up and past its setup panel. */
    private PhotoEditorActivity ready(int seen) throws Exception {
        PhotoEditorActivity editor = open(600, 400, seen);
        editor.onClick_BitmapSetup_OK(null);
        idle();
        return editor;
    }

    /** Editor "+", a tap on the grid's second ghost (index 55, unlocked), and its result handed back. */
    private static void addGhost(PhotoEditorActivity editor) {
        editor.onClick_Add(null);
        AddElementActivity add = Driver.next(AddElementActivity.class);
        GridView grid = add.findViewById(R.id.gridView_ghosts);
        // The grid's second item is tapped through its adapter view, so the grid's real item-click
        // handling runs.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals(GhostTable.GHOSTS[1].index, shadowOf(add).getResultIntent().getIntExtra("GHOST_ID", -1));
        // The result goes back to the editor through receiveResult, with the add screen's intent
        // as the request it answers.
        shadowOf(editor).receiveResult(add.getIntent(), Activity.RESULT_OK, shadowOf(add).getResultIntent());
        idle();
    }

    private static PhotoEditorView sized(PhotoEditorView view, Bitmap picture) {
        // No window lays out a view made in code, so it is measured and laid out at exactly 320 x
        // 300 before the photo is set.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 300);
        view.setBitmap(picture);
        return view;
    }

    private static void idle() {
        // Unlike Driver.idle, this moves the clock on a second, so work posted with a delay of up
        // to a second runs as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static PhotoEditorView view(Activity editor) {
        return editor.findViewById(R.id.image_view_editor);
    }

    private static ListView list(Activity editor) {
        return editor.findViewById(R.id.listView_elements);
    }

    private static Bitmap draw(Activity editor) {
        return draw(view(editor));
    }

    private static Bitmap draw(View view) {
        // A fresh ARGB bitmap of the view's size, drawn through the view's own draw, so it shows
        // what the screen would.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen;
    }

    private static RectF box(PhotoEditorView.Element ghost) {
        // A copy of the bounds is mapped through the matrix, so the element's own bounds stay
        // unchanged and the box is in view coordinates.
        RectF box = new RectF(ghost.bounds);
        ghost.matrix.mapRect(box);
        return box;
    }

    private static float[] values(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    private static double angle(PhotoEditorView.Element ghost) {
        float[] m = values(ghost.matrix);
        // With rotation and uniform scale only, atan2 of the y skew over the x scale gives the
        // turn in degrees whatever the scale.
        return Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]));
    }

    private static int effect(PhotoEditorView view, int mode) {
        // All five getters run on every call, and mode picks one in the order of the modes array.
        return new int[]{view.getTransparency(0), view.getHue(0), view.getSaturation(0), view.getBrightness(0), view.getContrast(0)}[mode];
    }

    private static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only the size is read; no pixels are decoded.
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }

    /** RED or BLUE, whichever channel leads, as JPEG colours are not exact. */
    private static int nearest(int pixel) {
        return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
    }

    private static void assertNear(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8) {
            // Each of the four bytes, from blue in the low byte up to alpha, may differ by up to
            // 4.
            assertEquals(expected >>> shift & 255, actual >>> shift & 255, 4);
        }
    }

    private static MotionEvent event(int action, float x, float y) {
        // Down time and event time are 0 and no meta keys are held.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(event(action, x, y));
    }

    /** A two-finger event: the first finger at (20, 280), the second at (x, 280). */
    private static void pinch(View view, int action, float x) {
        // Two pointers with ids 0 and 1, so the action's pointer index names the second finger.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        fingers[0].id = 0;
        fingers[1].id = 1;
        at[0].x = 20;
        at[0].y = 280;
        at[1].x = x;
        at[1].y = 280;
        // The pointer count is 2, and the precision values are 1.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Presses and releases a view as a finger does: a DOWN and an UP sent to the activity's window
     * at the view's centre, then the clock runs on for three seconds.
     */
    private static void press(Activity activity, View target) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
        // The events carry the real uptime, and the UP comes 50 ms after the DOWN at the same
        // point, so the press counts as a tap.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Three seconds let anything the press posted with a delay run before the test checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
