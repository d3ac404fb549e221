/*
 * Runs the photo editing screen: it decodes the image named by the IMG_PATH extra into a
 * PhotoEditorView, adds elements chosen in AddElementActivity, and edits the selected element
 * through bottom panels for effects, position, rotation, zoom and mirroring. Selection changes
 * from the editor arrive in onItemSelected, which decides which buttons and panels slide in or
 * out, while a list adapter mirrors the editor's elements by their ids. A first-run guide overlay
 * of arrows and gesture hints is built in showGuide; it disables touches on the editor while shown
 * and records each step in PrefsUtils when dismissed. Done hands the editor to SaveImageTask, and
 * once a path comes back in onPathChosen an interstitial may be shown before BitmapReadyActivity
 * opens with that path.
 */
package com.torneto.addghost.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torneto.addghost.DefaultValues;
import com.torneto.addghost.ImageUtils;
import com.torneto.addghost.PhotoEditorView;
import com.torneto.addghost.PrefsUtils;
import com.torneto.addghost.R;
import com.torneto.addghost.RelativeLayoutCustom;
import com.torneto.addghost.RepeatClickListener;
import com.torneto.addghost.billing.BillingManager;
import com.torneto.addghost.callback.Condition;
import com.torneto.addghost.callback.OnEditorItemListener;
import com.torneto.addghost.callback.OnFinishedListener;
import com.torneto.addghost.callback.OnIndexChangedListener;
import com.torneto.addghost.callback.OnPathChosenListener;
import com.torneto.addghost.ghost.GhostItem;
import com.torneto.addghost.ghost.GhostTable;
import com.torneto.addghost.houseads.BannerAdManager;
import com.torneto.addghost.houseads.InterstitialAdManager;
import com.torneto.addghost.listadapter.GhostListAdapter;
import com.torneto.addghost.listadapter.GhostListItem;
import com.torneto.addghost.othergames.ScreenUtils;
import com.torneto.addghost.tasks.DeleteHistoryTask;
import com.torneto.addghost.tasks.SaveHistoryTask;
import com.torneto.addghost.tasks.SaveImageTask;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.List;

/**
 * The activity acts as its own listener for the editor, the save task, the guide layout's touch
 * hook and the interstitial, so all of those callbacks work on the shared UI state kept in the
 * fields below.
 */
public class PhotoEditorActivity extends Activity implements OnEditorItemListener, OnPathChosenListener, OnFinishedListener, OnIndexChangedListener, Condition, InterstitialAdManager.InterstitialListener {


    PhotoEditorView editorView;

    Button doneButton;

    /**
     * Set only by onPathChosen and read by openBitmapReady, so it stays null until a save has
     * reported a path.
     */
    private String imagePath;
    /**
     * The step last passed to showGuide. hideGuide persists exactly this value and isAvailable
     * branches on it, so it has to be assigned before the overlay becomes visible.
     */
    private int guideStep;
    RelativeLayoutCustom guideLayout;
    ImageView effectsButton;
    ImageView transformationButton;
    ListView elementsList;
    ImageView elementsButton;
    ImageView removeButton;

    LinearLayout effectsPanel;
    LinearLayout transformationPanel;
    LinearLayout loadingPanel;
    LinearLayout mainBottomPanel;
    LinearLayout bitmapSetupPanel;

    /**
     * Both are assigned at the start of onCreate and are read by the animation loaders and the
     * inner guide views, so nothing that uses them may run earlier.
     */
    Context context;
    Resources resources;
    GhostListAdapter elementsAdapter;
    SeekBar transparencySeekBar;

    /**
     * Show animations make their view VISIBLE when they start and hide animations make it
     * INVISIBLE when they end; a view's visibility therefore changes only while its animation
     * runs.
     */
    Animation elementsListShowAnim;
    Animation elementsListHideAnim;
    Animation effectsPanelShowAnim;
    Animation effectsPanelHideAnim;
    Animation transformationPanelShowAnim;
    Animation transformationPanelHideAnim;
    Animation bitmapSetupHideAnim;
    Animation mainPanelShowAnim;
    Animation effectsButtonShowAnim;
    Animation effectsButtonHideAnim;
    Animation transformationButtonShowAnim;
    Animation transformationButtonHideAnim;
    Animation removeButtonShowAnim;
    Animation removeButtonHideAnim;
    Animation elementsButtonShowAnim;
    Animation elementsButtonHideAnim;
    /**
     * 150 ms alpha fades for the guide overlay; the fade-out hides the overlay only when it ends.
     */
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    private BannerAdManager bannerAd;
    private InterstitialAdManager interstitialAd;

    private static final Typeface SANS_TYPEFACE = Typeface.SANS_SERIF;
    /**
     * 0 transparency, 1 hue, 2 saturation, 3 brightness, 4 contrast. The same numbers index
     * effectButtons and choose the branches of the seek bar listener and of updateEffectSelection,
     * so all three have to stay in step.
     */
    private int effectMode = 0;
    /**
     * Width for the gesture hint icon, computed at the end of onCreate and read by
     * GestureGuideView; it is 0 until onCreate has got that far.
     */
    private int guideMargin;

    /**
     * Holds five views in effectMode order; updateEffectSelection clears all of them and then
     * selects the one for the current mode.
     */
    private ImageView[] effectButtons;

    /**
     * Decided once in onCreate, from a smallest screen width of 600 dp or more, and used only to
     * pick the ad unit ids.
     */
    boolean isTablet = false;
    /**
     * The two panel flags change only when a show or hide animation ends, so during a slide they
     * still hold the previous state.
     */
    boolean effectsPanelOpen = false;
    boolean transformationPanelOpen = false;
    /**
     * Each hint flag becomes true once its gesture hint (rotate step 7, zoom 6, drag 5) has been
     * seen, either by dismissing it in hideGuide or by doing the gesture, which onIndexChanged
     * reports. onCreate seeds them from PrefsUtils.
     */
    boolean rotateHintShown = false;
    boolean zoomHintShown = false;
    boolean dragHintShown = false;

    /**
     * Builds the screen in an order the later calls depend on: views, adapter, seek bar listener
     * and animations all exist before loadBitmap and setBottomPanelMode run. This matters because
     * setBottomPanelMode(false) starts slide animations and touches doneButton, and onItemSelected
     * needs elementsList and the action buttons to have been found already.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_editor);

        context = this;
        resources = getResources();
        isTablet = (ScreenUtils.getSmallestWidthDp(this) >= 600);

        bannerAd = new BannerAdManager(this);
        bannerAd.setAdUnitId(resources.getString(isTablet ? R.string.mopub_banner_tablet_id : R.string.mopub_banner_phone_id));

        // The banner is hidden below Jelly Bean or once BillingManager reports ads removed, and it
        // is requested only otherwise. The interstitial below is loaded only under the opposite of
        // the same test.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || BillingManager.isAdsRemoved(this)){
            bannerAd.setVisibility(View.GONE);
        } else {
            bannerAd.loadAd();
        }

        interstitialAd = new InterstitialAdManager(this, resources.getString(isTablet ? R.string.mopub_interstitial_editor_tablet_id : R.string.mopub_interstitial_editor_phone_id));
        interstitialAd.setListener(this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !BillingManager.isAdsRemoved(this)){
            interstitialAd.loadAd();
        }

        editorView = (PhotoEditorView) findViewById(R.id.image_view_editor);
        editorView.setOnElementSelectedListener(this);
        editorView.setOnLoadInstanceDone(this);
        editorView.setOnDragListener(this);

        // Clears the stored image path before this screen loads its own image.
        PrefsUtils.setPathToImg(this, null);

        initEffectViews();
        initTouchButtons();
        doneButton = (Button) findViewById(R.id.button_global_done);
        guideLayout = (RelativeLayoutCustom) findViewById(R.id.lay_ui_guidelines);
        // The guide layout receives this activity as its Condition; isAvailable holds the answer
        // given for each guide step.
        guideLayout.setDispatchTouchEventListener(this);
        final RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.lay_Main);
        // A one-shot layout listener is needed because the guide arrows place themselves with
        // getLocationOnScreen, which only gives real positions after the first layout pass. The
        // listener removes itself on its first call, so the setup guide is offered at most once
        // per creation. It reads bitmapSetupPanel, which is assigned further down in onCreate; the
        // callback runs after that assignment.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mainLayout.getViewTreeObserver().isAlive()) {
                    mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // Step 0 is shown only while the setup panel is on screen and the step has not
                // been recorded in PrefsUtils before.
                if (bitmapSetupPanel.getVisibility() == View.VISIBLE && !PrefsUtils.isGuidelineShown(PhotoEditorActivity.this, 0)) {
                    showGuide(0);
                }
            }
        });

        effectsPanel = (LinearLayout) findViewById(R.id.lay_photo_effects);
        transformationPanel = (LinearLayout) findViewById(R.id.lay_photo_transformation);
        loadingPanel = (LinearLayout) findViewById(R.id.lay_loading_generating_bitmap);
        mainBottomPanel = (LinearLayout) findViewById(R.id.lay_bottom_panel_main);
        bitmapSetupPanel = (LinearLayout) findViewById(R.id.lay_bottom_panel_bitmap_setup);
        effectsButton = (ImageView) findViewById(R.id.button_effects);
        transformationButton = (ImageView) findViewById(R.id.button_transformation);
        removeButton = (ImageView) findViewById(R.id.button_remove);
        elementsButton = (ImageView) findViewById(R.id.button_elements);
        // Each row holds the element id that the editor returned when the element was added, which
        // is what lets a row be matched back to an editor element.
        elementsAdapter = new GhostListAdapter(this, R.layout.listview_elements);
        elementsList = (ListView) findViewById(R.id.listView_elements);
        elementsList.setAdapter(elementsAdapter);
        elementsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // listItem.index is the id from editorView.addElement (or elem.elementId after
                // onFinished), so selectById picks the element this row was created for; the
                // editor's selection callback then closes the list.
                GhostListItem listItem = elementsAdapter.getItem(i);
                editorView.selectById(listItem.index);
            }
        });

        transparencySeekBar = (SeekBar) findViewById(R.id.seekbar_transparency);
        transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress linearly onto the [0]..[1] bounds of the chosen DefaultValues
                // array, in whole numbers so that no float error drops a step; progress 100 gives
                // the upper bound. With bounds 0 and 255, progress 50 gives 127. effectMode picks
                // the setter and must match the case order in updateEffectSelection.
                int i;
                switch (effectMode) {
                    case 0: {
                        i = (DefaultValues.TRANSPARENCY[1] - DefaultValues.TRANSPARENCY[0]) * progress / 100 + DefaultValues.TRANSPARENCY[0];
                        editorView.setTransparency(i);
                        break;
                    }
                    case 1: {
                        i = (DefaultValues.HUE[1] - DefaultValues.HUE[0]) * progress / 100 + DefaultValues.HUE[0];
                        editorView.setHue(i);
                        break;
                    }
                    case 2: {
                        i = (DefaultValues.SATURATION[1] - DefaultValues.SATURATION[0]) * progress / 100 + DefaultValues.SATURATION[0];
                        editorView.setSaturation(i);
                        break;
                    }
                    case 3: {
                        i = (DefaultValues.BRIGHTNESS[1] - DefaultValues.BRIGHTNESS[0]) * progress / 100 + DefaultValues.BRIGHTNESS[0];
                        editorView.setBrightness(i);
                        break;
                    }
                    case 4: {
                        i = (DefaultValues.CONTRAST[1] - DefaultValues.CONTRAST[0]) * progress / 100 + DefaultValues.CONTRAST[0];
                        editorView.setContrast(i);
                        break;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        initAnimations();
        // Both fades last 150 ms. The fade-out's end listener sets GONE, so isGuideVisible still
        // returns true while the overlay is fading out.
        fadeInAnimation = new AlphaAnimation(0.0F, 1.0F);
        fadeInAnimation.setDuration(150L);
        fadeOutAnimation = new AlphaAnimation(1.0F, 0.0F);
        fadeOutAnimation.setDuration(150L);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                guideLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // With no extras or no IMG_PATH the activity calls ImageUtils.showToastAndFinish, but the
        // rest of this method still runs, so the setup below must not depend on a loaded bitmap.
        Bundle extras = getIntent().getExtras();
        String imgPath = null;

        if (extras != null) {
            imgPath = extras.getString("IMG_PATH");

            if (imgPath != null) {
                loadBitmap(imgPath);
            } else {
                ImageUtils.showToastAndFinish(this, R.string.error_no_file_path);
            }
        } else {
            ImageUtils.showToastAndFinish(this, R.string.error_no_file_path);
        }

        // While PrefsUtils reports setup mode, the setup panel is shown at once and dragging is
        // locked; otherwise the setup panel slides down and the main panel slides up.
        if (PrefsUtils.isBitmapSetup(context)) {
            setBottomPanelMode(true);
        } else {
            setBottomPanelMode(false);
        }

        // Brings the action buttons in line with whatever the editor reports as selected right
        // after loading, which may be null.
        onItemSelected(editorView.getActualSelectedElement());

        dragHintShown = PrefsUtils.isGuidelineShown(this, 5);
        zoomHintShown = PrefsUtils.isGuidelineShown(this, 6);
        rotateHintShown = PrefsUtils.isGuidelineShown(this, 7);
        // Uses the side that is horizontal in the current orientation, divides by 5 in integers
        // and then multiplies by 3: a 1080 px side gives 216 * 3 = 648 px, which pxToDp then
        // converts.
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            guideMargin = (int) ImageUtils.pxToDp(ImageUtils.getShortSide(context) / 5 * 3, this);
        } else {
            guideMargin = (int) ImageUtils.pxToDp(ImageUtils.getLongSide(context) / 5 * 3, this);
        }
    }

    /**
     * Loads the slide animations and attaches their visibility changes. Several end callbacks also
     * start a first-run guide step, so the guide appears only after the view it points at has
     * finished sliding in.
     */
    private void initAnimations() {
        elementsButtonShowAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_up);
        elementsButtonShowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                elementsButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Step 2 points at the element action buttons and is offered the first time the
                // elements button finishes sliding in, which happens when the first element is
                // added.
                if (!PrefsUtils.isGuidelineShown(PhotoEditorActivity.this, 2)) {
                    showGuide(2);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        elementsButtonHideAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_down);
        elementsButtonHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                elementsButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        elementsListShowAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_up);
        elementsListShowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                elementsList.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        elementsListHideAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_down);
        elementsListHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                elementsList.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        effectsButtonHideAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_down);
        effectsButtonHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                effectsButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        transformationButtonHideAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_down);
        transformationButtonHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                transformationButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        removeButtonHideAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_down);
        removeButtonHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                removeButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        effectsButtonShowAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_up);
        effectsButtonShowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                effectsButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        transformationButtonShowAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_up);
        transformationButtonShowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                transformationButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        removeButtonShowAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_up);
        removeButtonShowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                removeButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        bitmapSetupHideAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_down);
        bitmapSetupHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bitmapSetupPanel.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mainPanelShowAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_up);
        mainPanelShowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mainBottomPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Step 1 points at the add button and is offered the first time the main panel has
                // slid in after setup mode ends.
                if (!PrefsUtils.isGuidelineShown(PhotoEditorActivity.this, 1)) {
                    showGuide(1);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        effectsPanelHideAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_down);
        effectsPanelHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The open flag is cleared only after the panel has slid out, so onBackPressed and
                // onItemSelected still see the panel as open during the animation.
                effectsPanel.setVisibility(View.INVISIBLE);
                effectsPanelOpen = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        effectsPanelShowAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_up);
        effectsPanelShowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                effectsPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Step 3 describes the five effect buttons, so it waits until the effects panel is
                // fully shown and records itself as seen.
                effectsPanelOpen = true;
                if (!PrefsUtils.isGuidelineShown(PhotoEditorActivity.this, 3)) {
                    showGuide(3);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        transformationPanelHideAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_down);
        transformationPanelHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                transformationPanel.setVisibility(View.INVISIBLE);
                transformationPanelOpen = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        transformationPanelShowAnim = AnimationUtils.loadAnimation(context, R.anim.anim_slide_up);
        transformationPanelShowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                transformationPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                transformationPanelOpen = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * The array positions match effectMode: 0 transparent, 1 hue, 2 saturation, 3 brightness, 4
     * contrast.
     */
    private void initEffectViews() {
        effectButtons = new ImageView[5];
        effectButtons[0] = (ImageView) findViewById(R.id.iv_effect_transparent);
        effectButtons[1] = (ImageView) findViewById(R.id.iv_effect_hue);
        effectButtons[2] = (ImageView) findViewById(R.id.iv_effect_saturation);
        effectButtons[3] = (ImageView) findViewById(R.id.iv_effect_brightness);
        effectButtons[4] = (ImageView) findViewById(R.id.iv_effect_contrast);
    }

    /**
     * Every arrow, rotate and zoom button gets a RepeatClickListener that wraps its onClick_
     * handler. Each handler hides a visible guide, changes the selected element and may then bring
     * up a gesture hint.
     */
    private void initTouchButtons() {
        ImageView btn_left = (ImageView) findViewById(R.id.button_left);
        btn_left.setOnTouchListener(new RepeatClickListener(350, 80, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_Left(v);
            }
        }));

        ImageView btn_right = (ImageView) findViewById(R.id.button_right);
        btn_right.setOnTouchListener(new RepeatClickListener(350, 80, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_Right(v);
            }
        }));

        ImageView btn_up = (ImageView) findViewById(R.id.button_up);
        btn_up.setOnTouchListener(new RepeatClickListener(350, 80, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_Up(v);
            }
        }));

        ImageView btn_down = (ImageView) findViewById(R.id.button_down);
        btn_down.setOnTouchListener(new RepeatClickListener(350, 80, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_Down(v);
            }
        }));

        ImageView btn_rotateleft = (ImageView) findViewById(R.id.button_rotateleft);
        btn_rotateleft.setOnTouchListener(new RepeatClickListener(350, 80, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_RotateLeft(v);
            }
        }));

        ImageView btn_rotateright = (ImageView) findViewById(R.id.button_rotateright);
        btn_rotateright.setOnTouchListener(new RepeatClickListener(350, 80, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_RotateRight(v);
            }
        }));

        ImageView btn_zoomin = (ImageView) findViewById(R.id.button_zoomin);
        btn_zoomin.setOnTouchListener(new RepeatClickListener(350, 80, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_ZoomIn(v);
            }
        }));

        ImageView btn_zoomout = (ImageView) findViewById(R.id.button_zoomout);
        btn_zoomout.setOnTouchListener(new RepeatClickListener(350, 80, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_ZoomOut(v);
            }
        }));
    }

    /**
     * Request code 1 is the one onClick_Add uses. A missing GHOST_ID falls back to the index of
     * the first GhostTable entry, and an index that findByIndex cannot resolve adds nothing. The
     * id that editorView.addElement returns becomes the list row's index.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            GhostItem ghostItem;
            int extra = intent.getIntExtra("GHOST_ID", GhostTable.GHOSTS[0].index);
            ghostItem = GhostTable.findByIndex(extra);
            if (ghostItem != null) {
                addElement(ghostItem, editorView.addElement(ghostItem));
            }
        }
    }

    /**
     * Back first closes the topmost open layer in a fixed order (effects panel, transformation
     * panel, element list) and leaves the screen only when none of them is open.
     */
    @Override
    public void onBackPressed() {
        if (effectsPanelOpen) {
            onClick_Effects(null);
        } else if (transformationPanelOpen) {
            onClick_Transformation(null);
        } else if (elementsList.getVisibility() == View.VISIBLE) {
            onClick_Elements(null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The guide is hidden first so that it is not left visible behind the picker. The result comes
     * back through onActivityResult with request code 1.
     */
    public void onClick_Add(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        Intent select_element_Intent = new Intent(context, AddElementActivity.class);
        select_element_Intent.putExtra("RUNFROMACTIVITY", true);
        startActivityForResult(select_element_Intent, 1);
    }

    /**
     * Hides the guide, which also records its step as seen, then finishes the activity.
     */
    public void onClick_Back(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        finish();
    }

    /**
     * Leaves setup mode and records that in PrefsUtils, so later creations start in the main
     * panel. The main panel's show animation then offers guide step 1.
     */
    public void onClick_BitmapSetup_OK(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        PrefsUtils.setBitmapSetup(context, false);
        setBottomPanelMode(false);
    }

    public void onClick_BitmapSetup_RotateLeft(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        if (editorView != null) {
            editorView.rotateLeft();
        }
    }

    public void onClick_BitmapSetup_RotateRight(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        if (editorView != null) {
            editorView.rotateRight();
        }
    }

    /**
     * The loading overlay fades in and stays until onResume hides it again. SaveImageTask is given
     * this activity twice; the activity implements both OnPathChosenListener and
     * OnFinishedListener.
     */
    public void onClick_Done(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        loadingPanel.startAnimation(fadeInAnimation);
        loadingPanel.setVisibility(View.VISIBLE);

        new SaveImageTask(this, this).execute(editorView);
    }

    public void onClick_Down(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        if (editorView != null) {
            editorView.moveSelectedDown();
        }
        // The drag hint keeps appearing after each move until dragHintShown is set. The next
        // button press hides the hint, and hideGuide sets the flag for step 5, so the hint shows
        // once. The other arrow handlers follow the same pattern.
        if (!dragHintShown) {
            showGuide(5);
        }
    }

    /**
     * The mode is set before updateEffectSelection because that method reads effectMode to choose
     * the button to highlight and the value to load into the slider. The other effect handlers
     * differ only in the mode number.
     */
    public void onClick_Effect_Brightness(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        if (editorView != null) {
            effectMode = 3;
            updateEffectSelection();
        }
    }

    public void onClick_Effect_Contrast(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        if (editorView != null) {
            effectMode = 4;
            updateEffectSelection();
        }
    }

    public void onClick_Effect_Hue(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        if (editorView != null) {
            effectMode = 1;
            updateEffectSelection();
        }
    }

    public void onClick_Effect_Saturation(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        if (editorView != null) {
            effectMode = 2;
            updateEffectSelection();
        }
    }

    public void onClick_Effect_Transparent(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        if (editorView != null) {
            effectMode = 0;
            updateEffectSelection();
        }
    }

    /**
     * Opening the effects panel first closes the transformation panel, so at most one of them is
     * open. The slider is refreshed before the panel slides in, so it already shows the selected
     * element's value. invalidate makes the editor redraw.
     */
    public void onClick_Effects(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        if (effectsPanelOpen) {
            effectsPanel.startAnimation(effectsPanelHideAnim);
        } else {
            if (transformationPanelOpen) {
                onClick_Transformation(null);
            }
            updateEffectSelection();
            effectsPanel.startAnimation(effectsPanelShowAnim);
        }
        editorView.invalidate();
    }

    /**
     * The list's current visibility decides the direction; the list becomes INVISIBLE only at the
     * end of its hide animation, so a second tap during a slide-out restarts the slide-out.
     */
    public void onClick_Elements(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        if (elementsList.getVisibility() == View.VISIBLE) {
            elementsList.startAnimation(elementsListHideAnim);
        } else {
            elementsList.startAnimation(elementsListShowAnim);
        }
        editorView.invalidate();
    }

    /**
     * Help toggles the overlay. When it is hidden, the step is chosen from the current screen
     * state: setup panel → 0, effects button hidden (nothing selected) → 1, effects panel open →
     * 3, transformation panel open → 4, otherwise → 2.
     */
    public void onClick_Help(View v) {
        if (isGuideVisible()) {
            hideGuide();
        } else {
            if (bitmapSetupPanel.getVisibility() == View.VISIBLE) {
                showGuide(0);
            } else if (effectsButton.getVisibility() == View.INVISIBLE) {
                showGuide(1);
            } else if (effectsPanelOpen) {
                showGuide(3);
            } else if (transformationPanelOpen) {
                showGuide(4);
            } else {
                showGuide(2);
            }
        }
    }

    public void onClick_Left(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        if (editorView != null) {
            editorView.moveSelectedLeft();
        }
        if (!dragHintShown) {
            showGuide(5);
        }
    }

    public void onClick_MirrorHorizontal(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        if (editorView != null) {
            editorView.flipSelectedHorizontal();
        }
    }

    public void onClick_MirrorVertical(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        if (editorView != null) {
            editorView.flipSelectedVertical();
        }
    }

    /**
     * removeSelectedElement returns the removed element's id or -1; only a real id is removed from
     * the list. When the editor has no elements left, the elements button slides away.
     */
    public void onClick_Remove(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        int selectedElem = -1;
        if (editorView != null) {
            selectedElem = editorView.removeSelectedElement();
        }
        if (selectedElem != -1) {
            removeElement(selectedElem);
        }
        if (editorView.getMyElementsCount() == 0) {
            if (elementsButton.getVisibility() == View.VISIBLE) {
                elementsButton.startAnimation(elementsButtonHideAnim);
            }
        }
    }

    public void onClick_Right(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        if (editorView != null) {
            editorView.moveSelectedRight();
        }
        if (!dragHintShown) {
            showGuide(5);
        }
    }

    /**
     * Rotating by button brings up hint step 7 until rotateHintShown is set. Zoom, further down,
     * does the same with step 6.
     */
    public void onClick_RotateLeft(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        if (editorView != null) {
            editorView.rotateSelectedLeft();
        }
        if (!rotateHintShown) {
            showGuide(7);
        }
    }

    public void onClick_RotateRight(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        if (editorView != null) {
            editorView.rotateSelectedRight();
        }
        if (!rotateHintShown) {
            showGuide(7);
        }
    }

    /**
     * Mirrors onClick_Effects: the effects panel is closed before the transformation panel opens,
     * so at most one of them is open.
     */
    public void onClick_Transformation(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        if (transformationPanelOpen) {
            transformationPanel.startAnimation(transformationPanelHideAnim);
        } else {
            if (effectsPanelOpen) {
                onClick_Effects(null);
            }
            transformationPanel.startAnimation(transformationPanelShowAnim);
        }
        editorView.invalidate();
    }

    public void onClick_Up(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        if (editorView != null) {
            editorView.moveSelectedUp();
        }
        if (!dragHintShown) {
            showGuide(5);
        }
    }

    public void onClick_ZoomIn(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        if (editorView != null) {
            editorView.enlargeSelected();
        }
        if (!zoomHintShown) {
            showGuide(6);
        }
    }

    public void onClick_ZoomOut(View v) {
        if (isGuideVisible()) {
            hideGuide();
        }
        if (editorView != null) {
            editorView.shrinkSelected();
        }
        if (!zoomHintShown) {
            showGuide(6);
        }
    }

    /**
     * Both ad managers are destroyed before super.onDestroy. The null checks cover an activity
     * that finished before they were created.
     */
    @Override
    public void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {

    }

    /**
     * Opening the result screen is deferred until the interstitial is dismissed, so the two
     * screens do not overlap.
     */
    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        openBitmapReady();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {

    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {

    }

    /**
     * The time stored here is the one that onPathChosen compares against its 45 second gap.
     */
    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        PrefsUtils.saveLastTimeAdd(this);
    }

    /**
     * The editor's state is persisted on every pause, not only when the user leaves for good.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MoPub.onPause(this);
        PrefsUtils.persistView(editorView, this);
    }

    /**
     * Hides the loading overlay that onClick_Done started, so it is gone on return from the result
     * screen. Banner visibility is checked against BillingManager again on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MoPub.onResume(this);
        loadingPanel.setVisibility(View.GONE);

        if (bannerAd != null) {
            if (BillingManager.isAdsRemoved(this)) {
                bannerAd.setVisibility(View.GONE);
            } else {
                bannerAd.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Keeps the decoded bitmap and its rotation across a configuration change; loadBitmap reads
     * them back through getLastNonConfigurationInstance and then skips decoding and scaling.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        RetainedState state = null;
        if (editorView != null) {
            state = new RetainedState();
            state.bitmap = editorView.getBitmap();
            state.rotation = editorView.getBitmapRotation();
        }
        return state;
    }

    @Override
    protected void onStop() {
        super.onStop();
        MoPub.onStop(this);
    }

    /**
     * Entered when a path for the saved image is reported. Any earlier invisible temp image is
     * deleted, and its preference is cleared only if the delete succeeds.
     */
    @Override
    public void onPathChosen(String path) {
        imagePath = path;
        String imageInvisiblePath = PrefsUtils.getImageInvisiblePath(this);
        if (imageInvisiblePath != null) {
            if (ImageUtils.deleteTempImage(imageInvisiblePath)) {
                PrefsUtils.setImageInvisiblePath(this, null);
            }
        }
        long lastAdTime = PrefsUtils.getLastTimeAdd(this);
        // An interstitial is shown only if more than 45 s have passed since the last one, one is
        // loaded and ready, and ads are not removed. With the last ad 30 s ago, 30000 is not above
        // 45000, so the result screen opens at once.
        if ((System.currentTimeMillis() - lastAdTime) > 45000 && interstitialAd.isReady() && !BillingManager.isAdsRemoved(this)) {
            interstitialAd.show();
        } else {
            openBitmapReady();
        }
    }

    /**
     * Called with the newly selected element, or null when nothing is selected. With an element,
     * an open effects panel reloads the slider for it; with null, both panels close. The element
     * list closes on any selection change.
     */
    @Override
    public void onItemSelected(PhotoEditorView.Element elem) {
        if (effectsPanelOpen) {
            if (elem != null) {
                updateEffectSelection();
            } else {
                onClick_Effects(null);
            }
        }
        if (transformationPanelOpen && elem == null) {
            onClick_Transformation(null);
        }
        if (elementsList.getVisibility() == View.VISIBLE) {
            onClick_Elements(null);
        }
        // The effects button's visibility stands for all three action buttons, because this method
        // always animates the three together.
        if (elem == null) {
            if (effectsButton.getVisibility() == View.VISIBLE) {
                effectsButton.startAnimation(effectsButtonHideAnim);
                removeButton.startAnimation(removeButtonHideAnim);
                transformationButton.startAnimation(transformationButtonHideAnim);
            }
        } else if (effectsButton.getVisibility() == View.INVISIBLE) {
            effectsButton.startAnimation(effectsButtonShowAnim);
            removeButton.startAnimation(removeButtonShowAnim);
            transformationButton.startAnimation(transformationButtonShowAnim);
        }
    }

    /**
     * Rebuilds the list from the editor's current elements, clearing it first so rows are not
     * duplicated. Each ghost is looked up by the element's image resource id.
     */
    @Override
    public void onFinished() {
        if (elementsAdapter.getCount() > 0) {
            elementsAdapter.clear();
        }
        List<PhotoEditorView.Element> elements = editorView.getMyElements();
        for (PhotoEditorView.Element elem : elements) {
            GhostItem item = GhostTable.findByImage(elem.resourceId);
            addElement(item, elem.elementId);
        }
    }

    /**
     * Gesture 0 is a drag: the first one only records the drag hint as seen and does not touch the
     * counter, and later drags go through the counter check below. Gestures 1 and 2 only record
     * their hint.
     */
    @Override
    public void onIndexChanged(int gestureType) {
        switch (gestureType) {
            case 0: {
                if (!dragHintShown) {
                    PrefsUtils.setGuidelineShown(this, 5);
                    dragHintShown = true;
                } else {
                    // The counter is read before it is incremented. The zoom hint appears when the
                    // stored count is 3 and the rotate hint when it is 4, and only if those hints
                    // have not been shown. Gesture 0 pairs with hint 5, 1 with 6, and 2 with 7.
                    int swipeCounter = PrefsUtils.getDragCounter(this);
                    if (swipeCounter == 3 && !zoomHintShown) {
                        showGuide(6);
                    } else if (swipeCounter == 4 && !rotateHintShown) {
                        showGuide(7);
                    }
                    PrefsUtils.incrementDragCounter(this);
                }
                break;
            }
            case 1: {
                if (!zoomHintShown) {
                    PrefsUtils.setGuidelineShown(this, 6);
                    zoomHintShown = true;
                }
                break;
            }
            case 2: {
                if (!rotateHintShown) {
                    PrefsUtils.setGuidelineShown(this, 7);
                    rotateHintShown = true;
                }
                break;
            }
        }
    }

    /**
     * Loads the selected element's value for the current effect into the slider and highlights the
     * matching button. onItemSelected and onClick_Effects call it so the slider follows selection
     * changes.
     */
    private void updateEffectSelection() {

        for (ImageView imageView : effectButtons) {
            imageView.setSelected(false);
        }

        // If effectMode is outside 0 to 4, no button is selected and the slider is set to 100.
        int progress = 100;

        switch (effectMode) {
            case 0: {
                // Each branch reads the current value from the editor, passing the third entry of
                // the same DefaultValues array, and converts it to a percentage of that array's
                // first two entries.
                int transparency = editorView.getTransparency(DefaultValues.TRANSPARENCY[2]);
                progress = percentOf(DefaultValues.TRANSPARENCY[0], DefaultValues.TRANSPARENCY[1], transparency);

                effectButtons[0].setSelected(true);

                break;
            }
            case 1: {
                int hue = editorView.getHue(DefaultValues.HUE[2]);
                progress = percentOf(DefaultValues.HUE[0], DefaultValues.HUE[1], hue);

                effectButtons[1].setSelected(true);

                break;
            }
            case 2: {
                int saturation = editorView.getSaturation(DefaultValues.SATURATION[2]);
                progress = percentOf(DefaultValues.SATURATION[0], DefaultValues.SATURATION[1], saturation);

                effectButtons[2].setSelected(true);

                break;
            }
            case 3: {
                int brightness = editorView.getBrightness(DefaultValues.BRIGHTNESS[2]);
                progress = percentOf(DefaultValues.BRIGHTNESS[0], DefaultValues.BRIGHTNESS[1], brightness);

                effectButtons[3].setSelected(true);

                break;
            }
            case 4: {
                int contrast = editorView.getContrast(DefaultValues.CONTRAST[2]);
                progress = percentOf(DefaultValues.CONTRAST[0], DefaultValues.CONTRAST[1], contrast);

                effectButtons[4].setSelected(true);

                break;
            }
        }
        // setProgress notifies the seek bar listener only when the value changes. That listener
        // does not check fromUser, so it writes the value mapped back from this progress to the
        // editor. percentOf rounds, so a value the slider set comes back unchanged; with bounds 0
        // and 255, a stored 128 gives progress 50, which maps back to 127.
        transparencySeekBar.setProgress(progress);
    }

    /**
     * If min equals max, the float division gives NaN for value equal to min, which Math.round
     * turns into 0; any other value gives an infinite result.
     */
    private int percentOf(int min, int max, int value) {
        float range = max - min;
        // Float division, then rounding to the nearest step. With min 0, max 255 and value 127
        // the result is 50 (49.8 rounded). Values outside min..max give results below 0 or above
        // 100.
        return Math.round(((float) (value - min) / range) * 100f);
    }

    /**
     * Answers for the guide layout's touch hook. While the overlay is visible, the gesture and
     * transformation steps 4 to 7 answer true; steps 2 and 3 hide the guide and answer false;
     * every other case answers false.
     */
    @Override
    public boolean isAvailable() {
        if (guideLayout.getVisibility() == View.VISIBLE) {
            switch (guideStep) {
                case 5:
                case 6:
                case 7:
                case 4:
                    return true;
                case 2:
                case 3:
                    hideGuide();
                    break;
            }
        }

        return false;
    }

    /**
     * Scans the rows linearly and removes only the first whose index matches. The list width is
     * recalculated from the widest remaining row. An id with no row changes nothing.
     */
    public void removeElement(int index) {
        int childCount = elementsAdapter.getCount();
        for (int i = 0; i < childCount; i++) {
            GhostListItem listItem = elementsAdapter.getItem(i);
            if (listItem.index == index) {
                elementsAdapter.remove(listItem);
                elementsList.getLayoutParams().width = ImageUtils.measureMaxItemWidth(this, elementsAdapter);
                elementsAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * The elements button slides in only when it was INVISIBLE, which is the case before the first
     * element is added. The list width is recalculated after every addition so new labels fit.
     */
    public void addElement(GhostItem ghost, int elementId) {
        if (elementsButton.getVisibility() == View.INVISIBLE) {
            elementsButton.startAnimation(elementsButtonShowAnim);
        }
        elementsAdapter.add(new GhostListItem(elementId, ghost));
        elementsList.getLayoutParams().width = ImageUtils.measureMaxItemWidth(this, elementsAdapter);
        elementsAdapter.notifyDataSetChanged();
    }

    /**
     * The in-memory hint flags are updated as well as the preference, so move, rotate and zoom
     * handlers stop offering a hint the user has just dismissed. The overlay becomes GONE only
     * when the fade-out ends.
     */
    protected void hideGuide() {
        switch (guideStep) {
            case 5:
                dragHintShown = true;
                break;
            case 6:
                zoomHintShown = true;
                break;
            case 7:
                rotateHintShown = true;
                break;

        }
        // Editor touches are turned back on at once, before the fade finishes, and the current
        // guideStep is recorded as seen.
        editorView.setAcceptTouchEvents(true);
        PrefsUtils.setGuidelineShown(this, guideStep);
        guideLayout.startAnimation(fadeOutAnimation);
    }

    /**
     * Returns the view's bounds in screen coordinates. They are meaningful only after layout, and
     * the id must resolve to a view in this layout.
     */
    private Rect getViewRect(int viewIndex) {
        final View view = findViewById(viewIndex);
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * A single two-element buffer reused by every getViewRect call instead of allocating one each
     * time.
     */
    private int[] location = new int[2];

    /**
     * Maps a message number from 0 to 22 to a target view and a label, and returns null for any
     * other number. The same view id can serve two labels, as with the rotate strings of 0 and 15.
     */
    private LinearLayout createGuideView(int message, int size, int visibility) {
        String text;

        Rect rect;
        switch (message) {
            case 0:
                rect = getViewRect(R.id.icon_rotate_left);
                text = resources.getString(R.string.guide_rotate_left);
                break;
            case 1:
                rect = getViewRect(R.id.icon_rotate_right);
                text = resources.getString(R.string.guide_rotate_right);
                break;
            case 2:
                rect = getViewRect(R.id.icon_rotate_ready);
                text = resources.getString(R.string.guide_rotate_ready);
                break;
            case 3:
                rect = getViewRect(R.id.button_add);
                text = resources.getString(R.string.guide_add_ghost);
                break;
            case 4:
                rect = getViewRect(R.id.button_effects);
                text = getString(R.string.guide_effects);
                break;
            case 5:
                rect = getViewRect(R.id.button_transformation);
                text = getString(R.string.guide_position);
                break;
            case 6:
                rect = getViewRect(R.id.button_remove);
                text = getString(R.string.guide_remove);
                break;
            case 7:
                rect = getViewRect(R.id.button_elements);
                text = getString(R.string.guide_all_ghost);
                break;
            case 8:
                rect = getViewRect(R.id.iv_effect_transparent);
                text = getString(R.string.guide_transparency);
                break;
            case 9:
                rect = getViewRect(R.id.iv_effect_hue);
                text = getString(R.string.guide_color);
                break;
            case 10:
                rect = getViewRect(R.id.iv_effect_saturation);
                text = getString(R.string.guide_saturation);
                break;
            case 11:
                rect = getViewRect(R.id.iv_effect_brightness);
                text = getString(R.string.guide_brightness);
                break;
            case 12:
                rect = getViewRect(R.id.iv_effect_contrast);
                text = getString(R.string.guide_contrast);
                break;
            case 13:
                rect = getViewRect(R.id.button_mirror_vertical);
                text = getString(R.string.guide_mirror_vertical);
                break;
            case 14:
                rect = getViewRect(R.id.button_mirror_horizontal);
                text = getString(R.string.guide_mirror_horizontal);
                break;
            case 15:
                rect = getViewRect(R.id.button_rotateleft);
                text = getString(R.string.guide_rotate_left);
                break;
            case 16:
                rect = getViewRect(R.id.button_rotateright);
                text = getString(R.string.guide_rotate_right);
                break;
            case 17:
                rect = getViewRect(R.id.button_zoomin);
                text = getString(R.string.guide_zoom_in);
                break;
            case 18:
                rect = getViewRect(R.id.button_zoomout);
                text = getString(R.string.guide_zoom_out);
                break;
            case 19:
                rect = getViewRect(R.id.button_left);
                text = getString(R.string.guide_left);
                break;
            case 20:
                rect = getViewRect(R.id.button_right);
                text = getString(R.string.guide_right);
                break;
            case 21:
                rect = getViewRect(R.id.button_up);
                text = getString(R.string.guide_up);
                break;
            case 22:
                rect = getViewRect(R.id.button_down);
                text = getString(R.string.guide_down);
                break;
            default:
                return null;
        }

        // size raises the label's text size by 20 and sets the arrow's length. The arrow view is
        // created hidden or visible as requested, so case 4 can build its second set of arrows in
        // advance.
        GuideArrowView view = new GuideArrowView(this, rect, text, size);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        view.setVisibility(visibility);
        return view;
    }

    /**
     * Returns true during the 150 ms fade-out too, since the overlay only becomes GONE when that
     * animation ends.
     */
    protected boolean isGuideVisible() {
        return guideLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the size read back from the Paint, so the result equals the argument: 22 gives 22.
     * The typeface set here does not affect it.
     */
    private int measureTextHeight(int textSize) {
        Paint brush = new Paint();
        brush.setTextSize(textSize);
        brush.setTypeface(SANS_TYPEFACE);
        return (int) brush.getTextSize();
    }

    /**
     * Decodes the image at a size taken from PrefsUtils, or reuses a bitmap retained across a
     * configuration change. It then saves a thumbnail to history and gives the bitmap to the
     * editor, or finishes with a toast if no usable bitmap exists.
     */
    private void loadBitmap(String path) {
        Bitmap bitmap;
        int[] preferredBitmapSize = PrefsUtils.getBitmapSize(this);
        int bitmapW = preferredBitmapSize[0];
        int bitmapH = preferredBitmapSize[1];

        // A stored size with a zero or negative side is replaced by the screen's short and long
        // sides, which are also saved for the next load.
        if (bitmapW <= 0 || bitmapH <= 0) {
            bitmapW = ImageUtils.getShortSide(context);
            bitmapH = ImageUtils.getLongSide(context);
            PrefsUtils.setBitmapSize(this, bitmapW, bitmapH);
        }

        // A non-null state means the activity was recreated after a configuration change; the
        // retained bitmap and rotation are reused and no decoding or scaling is done.
        RetainedState previousState = (RetainedState) getLastNonConfigurationInstance();
        if (previousState == null) {
            bitmap = ImageUtils.decodeSampledBitmap(context, path, 0, bitmapW, bitmapH, true);

            if (bitmap != null) {
                // Only one side is capped, width first. With bitmapW 1080 and a 3000x2000 decode,
                // the scale is 2160 / 3000 = 0.72, giving 2160x1440. The height branch is checked
                // only when the width is within its cap.
                if (bitmap.getWidth() > (bitmapW * 2)) {
                    float scale = (float) (bitmapW * 2) / (float) bitmap.getWidth();
                    int w = bitmapW * 2;
                    int h = (int) ((bitmap.getHeight()) * scale);
                    bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                } else if (bitmap.getHeight() > (bitmapH * 2)) {
                    float scale = (float) (bitmapH * 2) / (float) bitmap.getHeight();
                    int w = (int) ((bitmap.getWidth()) * scale);
                    int h = bitmapH * 2;
                    bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                }
            } else {
                ImageUtils.showToastAndFinish(this, R.string.error_no_file_path);
                return;
            }

        } else {
            bitmap = previousState.bitmap;
            editorView.setBitmapRotation(previousState.rotation);
        }

        // A bitmap with a zero side counts as unusable: its history entry is deleted and the
        // activity finishes with a toast.
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // The thumbnail side is a quarter of the screen's long side, 480 px for 1920. History
            // is saved only when saveThumbnail returns a non-null uri.
            int side = ImageUtils.getLongSide(context) / 4;
            String uri = ImageUtils.saveThumbnail(context, path, bitmap, side);
            if (uri != null) {
                new SaveHistoryTask(context).execute(uri, path);
            }
            editorView.setBitmap(bitmap);
        } else {
            new DeleteHistoryTask(this).execute(path);
            ImageUtils.showToastAndFinish(this, R.string.error_file_removed);
        }
    }

    /**
     * Uses imagePath as onPathChosen set it; both the direct path and the interstitial's dismissal
     * lead here.
     */
    private void openBitmapReady() {
        Intent intent = new Intent(this, BitmapReadyActivity.class);
        intent.putExtra("IMG_PATH", imagePath);
        startActivity(intent);
    }

    /**
     * true shows the setup panel at once and hides the main panel and Done; false slides the setup
     * panel down and the main panel up. The same flag locks or unlocks dragging in the editor.
     */
    private void setBottomPanelMode(boolean modeState) {
        if (modeState) {
            doneButton.setVisibility(View.INVISIBLE);
            bitmapSetupPanel.setVisibility(View.VISIBLE);
            mainBottomPanel.setVisibility(View.INVISIBLE);
        } else {
            doneButton.setVisibility(View.VISIBLE);
            bitmapSetupPanel.startAnimation(bitmapSetupHideAnim);
            mainBottomPanel.startAnimation(mainPanelShowAnim);
        }
        editorView.dragLocked = modeState;
    }

    // Guide steps: 0 bitmap setup, 1 add, 2 element buttons, 3 effects,
    // 4 transformation, 5 drag, 6 zoom, 7 rotate.
    private void showGuide(int step) {
        guideStep = step;

        boolean centered = false;
        String titleLabel = null;
        String okButtonLabel = null;
        // Integer.MIN_VALUE means no button view. Otherwise the value is the child index of the
        // guide view the button is placed against. Steps 0 to 7 all set it; any other step makes
        // the whole overlay the click target.
        int helpButtonIndex = Integer.MIN_VALUE;

        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        guideLayout.removeAllViews();
        switch (step) {
            // Step 0 is the only one with a title. It has no OK label, so its button view holds
            // only the title.
            case 0: {
                titleLabel = resources.getString(R.string.guide_rotatefirst_title);
                guideLayout.addView(createGuideView(0, 0, View.VISIBLE));
                guideLayout.addView(createGuideView(1, 1, View.VISIBLE));
                guideLayout.addView(createGuideView(2, 2, View.VISIBLE));

                helpButtonIndex = 2;
                break;
            }

            case 1: {
                guideLayout.addView(createGuideView(3, 1, View.VISIBLE));
                helpButtonIndex = 0;
                break;
            }

            case 2: {
                guideLayout.addView(createGuideView(4, 0, View.VISIBLE));
                guideLayout.addView(createGuideView(5, 1, View.VISIBLE));
                guideLayout.addView(createGuideView(6, 2, View.VISIBLE));
                guideLayout.addView(createGuideView(7, 3, View.VISIBLE));

                helpButtonIndex = 3;
                break;
            }

            case 3: {
                guideLayout.addView(createGuideView(8, 4, View.VISIBLE));
                guideLayout.addView(createGuideView(9, 3, View.VISIBLE));
                guideLayout.addView(createGuideView(10, 2, View.VISIBLE));
                guideLayout.addView(createGuideView(11, 1, View.VISIBLE));
                guideLayout.addView(createGuideView(12, 0, View.VISIBLE));
                helpButtonIndex = 0;
                break;
            }

            // The six transformation arrows are added first, at children 0 to 5, and the four
            // movement arrows after them, at 6 to 9, start hidden. The click listener relies on
            // this order. Portrait uses a larger size for the rotate-right arrow, and its button
            // view is placed against child 3 instead of 2.
            case 4: {
                okButtonLabel = resources.getString(R.string.guide_button_next);
                if (isLandscape) {
                    guideLayout.addView(createGuideView(14, 0, View.VISIBLE));
                    guideLayout.addView(createGuideView(13, 1, View.VISIBLE));
                    guideLayout.addView(createGuideView(15, 2, View.VISIBLE));
                    guideLayout.addView(createGuideView(16, 2, View.VISIBLE));
                    guideLayout.addView(createGuideView(17, 1, View.VISIBLE));
                    guideLayout.addView(createGuideView(18, 0, View.VISIBLE));
                    helpButtonIndex = 2;
                } else {
                    guideLayout.addView(createGuideView(14, 0, View.VISIBLE));
                    guideLayout.addView(createGuideView(13, 1, View.VISIBLE));
                    guideLayout.addView(createGuideView(15, 2, View.VISIBLE));
                    guideLayout.addView(createGuideView(16, 4, View.VISIBLE));
                    guideLayout.addView(createGuideView(17, 1, View.VISIBLE));
                    guideLayout.addView(createGuideView(18, 0, View.VISIBLE));
                    helpButtonIndex = 3;
                }
                guideLayout.addView(createGuideView(19, 0, View.INVISIBLE));
                guideLayout.addView(createGuideView(20, 1, View.INVISIBLE));
                guideLayout.addView(createGuideView(21, 2, View.INVISIBLE));
                guideLayout.addView(createGuideView(22, 3, View.INVISIBLE));
                break;
            }
            // Gesture hints have a single centered view at child 0, and the button view is placed
            // relative to it.
            case 5:
            case 6:
            case 7: {
                int stringResource;
                int drawableResource;
                switch (step) {
                    default:
                    case 5:
                        drawableResource = R.drawable.touch_gesture_drag;
                        stringResource = R.string.guide_drag;
                        break;
                    case 6:
                        drawableResource = R.drawable.touch_gesture_zoom;
                        stringResource = R.string.guide_zoom;
                        break;
                    case 7:
                        drawableResource = R.drawable.touch_gesture_rotate;
                        stringResource = R.string.guide_rotate;
                        break;
                }
                okButtonLabel = resources.getString(R.string.guide_button_txt);

                String guideLabel = resources.getString(stringResource);
                GestureGuideView guideView = new GestureGuideView(this, drawableResource, guideLabel);
                guideLayout.addView(guideView);
                helpButtonIndex = 0;
                centered = true;
                break;
            }
            default: {
                centered = false;
                break;
            }
        }

        // The listener is built for both cases: it goes either on the button view's button or on
        // the whole overlay. It captures step, so each showGuide call gets its own copy.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            private boolean clicked = false;

            @Override
            public void onClick(View v) {
                // clicked belongs to this listener instance, so a second tap hides the guide. The
                // cutoff 6 equals the six transformation arrows added first in case 4, and the
                // button view at child 10 stays visible.
                if (step == 4 && !clicked) {
                    clicked = true;

                    // First tap on the transformation guide switches to the arrow-button hints
                    for (int i = 0; i < guideLayout.getChildCount(); i++) {
                        guideLayout.getChildAt(i).setVisibility(i < 6 ? View.INVISIBLE : View.VISIBLE);
                    }

                } else {
                    hideGuide();
                }
            }
        };
        // When a button view is added, the overlay's own click listener is removed, so only the
        // button or the isAvailable path can dismiss the guide.
        if (helpButtonIndex != Integer.MIN_VALUE) {
            GuideButtonView buttonView = new GuideButtonView(this, titleLabel, okButtonLabel, helpButtonIndex, centered, onClickListener);
            guideLayout.addView(buttonView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            guideLayout.setOnClickListener(null);
        } else {
            guideLayout.setOnClickListener(onClickListener);
        }

        // The overlay becomes visible and the editor stops accepting touches; hideGuide reverses
        // both.
        guideLayout.startAnimation(fadeInAnimation);
        guideLayout.setVisibility(View.VISIBLE);
        editorView.setAcceptTouchEvents(false);
    }

    /**
     * Carries the decoded bitmap and its rotation from onRetainNonConfigurationInstance to
     * loadBitmap in the recreated activity.
     */
    private class RetainedState {
        public int rotation;
        public Bitmap bitmap;
    }

    /**
     * A label above an arrow image, placed so that the arrow ends at the top edge of the target
     * rect and sits over its horizontal center. Its margins are set in onMeasure, once the view
     * knows its own size.
     */
    private class GuideArrowView extends LinearLayout {
        Rect rect;

        int lastWidth;
        int lastHeight;

        public GuideArrowView(Context context, Rect rect, String text, int textSize) {
            super(context);

            this.rect = rect;

            TextView textView = new TextView(context);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelParams.gravity = Gravity.CENTER_HORIZONTAL;
            textView.setLayoutParams(labelParams);
            textView.setText(text);
            textView.setTextSize(textSize + 20);
            textView.setTypeface(SANS_TYPEFACE);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTextColor(Color.WHITE);

            // The arrow's height is text size times (4 + 2 * size). Size 0 gives 20 * 4 = 80 px;
            // size 4 gives 24 * 12 = 288 px.
            int textHeight = measureTextHeight(textSize + 20);
            int drawableHeight = 4 + textSize * 2;
            int imageHeight = textHeight * drawableHeight;

            ImageView arrowView = new ImageView(context);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, imageHeight);
            imageParams.gravity = Gravity.CENTER_HORIZONTAL;
            arrowView.setLayoutParams(imageParams);
            arrowView.setAdjustViewBounds(true);
            arrowView.setScaleType(ImageView.ScaleType.FIT_XY);
            arrowView.setImageDrawable(getResources().getDrawable(R.drawable.guide_arrow));

            addView(textView);
            addView(arrowView);
        }

        @Override
        public void onMeasure(int widthSpec, int heightSpec) {
            super.onMeasure(widthSpec, heightSpec);
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            // setLayoutParams triggers another measure pass, and the arrow margin is adjusted by
            // addition. The size check makes the placement run once per new size instead of on
            // every pass.
            if (lastWidth != width || lastHeight != height) {
                LinearLayout.LayoutParams imageParams = null;
                int screenSide;

                if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    screenSide = ImageUtils.getShortSide(PhotoEditorActivity.this);
                } else {
                    screenSide = ImageUtils.getLongSide(PhotoEditorActivity.this);
                }
                RelativeLayout.LayoutParams guideParams = (RelativeLayout.LayoutParams) getLayoutParams();
                int halfWidth = width / 2;

                // This centers the view on the target. For a target spanning 10 to 50 and a width
                // of 200, left is 30 - 100 = -70, so the view is pinned at 0 and the arrow's
                // margin changes by -70, keeping it over x = 30. On a 1080 px side with the target
                // centered at 1050, left 950 exceeds 880, so the view is pinned at 880 and the
                // arrow moves 70 to the right.
                int left = rect.left + rect.width() / 2 - halfWidth;

                // Keep the label on screen and shift the arrow instead
                int maxLeft = screenSide - width;
                if (left < 0) {
                    imageParams = (LayoutParams) getChildAt(1).getLayoutParams();
                    imageParams.leftMargin += left;
                    left = 0;
                } else if (left > maxLeft) {
                    imageParams = (LayoutParams) getChildAt(1).getLayoutParams();
                    imageParams.leftMargin += left - maxLeft;
                    left = maxLeft;
                }

                guideParams.leftMargin = left;
                // The view ends where the target begins. With a target top of 50 and a height of
                // 120, the margin is -70, so the arrow is shortened by 70 and the view starts at
                // 0.
                guideParams.topMargin = rect.top - height;

                if (guideParams.topMargin < 0) {
                    if (imageParams == null) {
                        imageParams = (LayoutParams) getChildAt(1).getLayoutParams();
                    }
                    imageParams.height = imageParams.height + guideParams.topMargin;
                    guideParams.topMargin = 0;
                }

                setLayoutParams(guideParams);

                lastWidth = width;
                lastHeight = height;
            }
        }
    }

    /**
     * An icon above a label for a gesture hint. onMeasure centers it on the screen, taking the
     * long side as height and the short side as width.
     */
    private class GestureGuideView extends LinearLayout {
        public GestureGuideView(Context context, int drawable, String text) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);

            ImageView icon = new ImageView(context);
            LinearLayout.LayoutParams iLay = new LinearLayout.LayoutParams(guideMargin, LinearLayout.LayoutParams.WRAP_CONTENT);
            iLay.gravity = Gravity.CENTER_HORIZONTAL;
            icon.setLayoutParams(iLay);
            icon.setAdjustViewBounds(true);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setImageResource(drawable);

            // The label is indented by an eighth of the short side on each side, 135 px on a 1080
            // px screen.
            int textIndent = ImageUtils.getShortSide(context) / 8;

            TextView textView = new TextView(context);
            LinearLayout.LayoutParams tLay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tLay.leftMargin = textIndent;
            tLay.rightMargin = textIndent;
            textView.setLayoutParams(tLay);

            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(23);
            textView.setText(text);

            addView(icon);
            addView(textView);
        }

        @Override
        public void onMeasure(int widthSpec, int heightSpec) {
            super.onMeasure(widthSpec, heightSpec);

            int w = getMeasuredWidth();
            int h = getMeasuredHeight();

            RelativeLayout.LayoutParams guidePar = (RelativeLayout.LayoutParams) getLayoutParams();

            // On every measure pass the view is centered: with a long side of 1920 and a height of
            // 600, the top margin is 660.
            guidePar.topMargin = (ImageUtils.getLongSide(PhotoEditorActivity.this) - h)/2;
            guidePar.leftMargin = (ImageUtils.getShortSide(PhotoEditorActivity.this) - w)/2;

            setLayoutParams(guidePar);
        }
    }

    /**
     * Optional title and OK button for a guide step. It is positioned against the guide view at
     * guideIndex, so it must be added to guideLayout after that view.
     */
    private class GuideButtonView extends LinearLayout {
        private int guideIndex;
        private boolean centered;

        public GuideButtonView(Context context, String titleText, String buttonText, int guideIndex, boolean centered, View.OnClickListener listener) {
            super(context);

            this.guideIndex = guideIndex;
            this.centered = centered;
            setOrientation(VERTICAL);

            if (titleText != null) {
                TextView textView = new TextView(context);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                textParams.gravity = Gravity.CENTER_HORIZONTAL;
                textParams.bottomMargin = (int) ImageUtils.dpToPx(3.0F, context);
                textView.setLayoutParams(textParams);
                textView.setText(titleText);
                textView.setTextSize(20);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setTextColor(Color.WHITE);

                addView(textView);
            }

            if (buttonText != null) {
                Button button = new Button(context);
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
                button.setLayoutParams(buttonParams);
                button.setText(buttonText);
                button.setTextColor(Color.WHITE);
                button.setGravity(Gravity.CENTER);
                button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_menu));
                button.setOnClickListener(listener);
                addView(button);
            }
        }

        @Override
        public void onMeasure(int widthSpec, int heightSpec) {
            super.onMeasure(widthSpec, heightSpec);

            // A view with neither title nor button has no children, as in steps 1 to 3, and keeps
            // its default position.
            if (getChildCount() > 0) {
                View referenceView = guideLayout.getChildAt(guideIndex);
                int arrowMarginTop = ((RelativeLayout.LayoutParams) referenceView.getLayoutParams()).topMargin;
                int arrowHeight = referenceView.getMeasuredHeight();
                int h = getMeasuredHeight();

                RelativeLayout.LayoutParams guideParams = (RelativeLayout.LayoutParams) getLayoutParams();

                if (centered) {
                    int pageHeight = ImageUtils.getLongSide(PhotoEditorActivity.this);
                    int arrowMinY = arrowMarginTop + arrowHeight;
                    // For centered gesture hints, the view goes halfway between the bottom of the
                    // hint view and the bottom of the page, but never past the page. With the hint
                    // at 660 and 600 high, a 1920 page and a height of 200, it is min(1720, 1260 +
                    // 330) = 1590.
                    guideParams.topMargin = Math.min(pageHeight - h, arrowMinY + (pageHeight - arrowMinY) / 2);
                } else {
                    // Otherwise it goes halfway into the space above the reference arrow: an arrow
                    // top of 800 and a height of 200 give 300, and an arrow top of 100 gives -50,
                    // which is raised to 0.
                    guideParams.topMargin = Math.max(0, (arrowMarginTop - h) / 2);
                }

                setLayoutParams(guideParams);
            }
        }
    }
}
