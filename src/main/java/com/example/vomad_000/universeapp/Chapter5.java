/*
 * Shows one chapter screen of reading content. It opens with a circular reveal, slides and fades
 * its header and body in, and unfolds up to three more subchapters, one per button press. Shared
 * preferences tie the steps together: the show methods store which subchapter was opened and the
 * measured section heights, onBackPressed and onDestroy store the scroll position, and onCreate
 * reads these back when Globals.fromBookmark is set to rebuild the same sections and scroll to the
 * saved spot. Each scroll fades the backgrounds, moves the intro view at half speed and resets the
 * last zoomed image. Closing plays the reveal in reverse, then drops the images and the GIF before
 * finishing.
 */
package com.example.vomad_000.universeapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.bluejamesbond.text.DocumentView;
import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;

import java.io.IOException;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Of the scroll callbacks only onScrollChanged does work; the down and up/cancel callbacks are
 * empty.
 */
public class Chapter5 extends AppCompatActivity implements ObservableScrollViewCallbacks {

    /**
     * Section containers. Sections 2 to 4 start hidden and get an inflated layout added when
     * opened by a show method or rebuilt from a bookmark.
     */
    public LinearLayout subchapter1;
    private LinearLayout subchapter2;
    private LinearLayout subchapter3;
    private LinearLayout subchapter4;
    /**
     * btn is animated and hidden by show2, btn2 by show3 and btn3 by show4; each is disposed in
     * onBackPressed and onDestroy.
     */
    private CircularProgressButton btn;
    private CircularProgressButton btn2;
    private CircularProgressButton btn3;
    /**
     * Filled in onCreate; its heightPixels sets how far the show methods scroll after opening a
     * section.
     */
    private DisplayMetrics displayMetrics;
    private Typeface infinity;
    /**
     * Every delayed step is posted on this handler, so onBackPressed and onDestroy can drop the
     * pending ones in one call.
     */
    private Handler mHandler;
    private SharedPreferences preferences;
    /**
     * One editor is kept for the activity's lifetime; each block of writes ends with commit(),
     * which writes synchronously.
     */
    private SharedPreferences.Editor editor;
    /**
     * Intro view shifted by half the scroll amount in onScrollChanged.
     */
    private View mImageView;
    private ObservableScrollView mScrollView;
    /**
     * Bitmap passed to the buttons' done-loading animation.
     */
    private Bitmap icon;
    /**
     * Centre of the circular reveal, read from the intent extras. unRevealActivity reuses it, so
     * closing shrinks toward the same point. Without the extras both stay 0.
     */
    private int revealX;
    private int revealY;
    public static final String EXTRA_CIRCULAR_REVEAL_X = "EXTRA_CIRCULAR_REVEAL_X";
    public static final String EXTRA_CIRCULAR_REVEAL_Y = "EXTRA_CIRCULAR_REVEAL_Y";
    private View rootLayout;
    /**
     * Tag value that marks zoomable PhotoViews; getViewsByTag finds them under root.
     */
    private String tag = "scalableimage";
    private LinearLayout root;
    /**
     * Set by the zoom listeners and read by onScrollChanged, which resets only this last zoomed
     * view.
     */
    private int scaledViewID;
    private boolean scaled;
    private GifImageView gif1;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Lets the window's layout extend outside the normal screen bounds, under the system bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_chapter5);

        gif1 = (GifImageView) findViewById(R.id.gif1);
        // Recycles a GIF already set as the view's image. The animation is then loaded as the
        // background, so only that copy holds GIF memory.
        Drawable d = gif1.getDrawable();
        if (d instanceof GifDrawable) {
            GifDrawable gd = (GifDrawable) d;
            gd.recycle();
        }
        // If the GIF cannot be read, the error is ignored and the view has no animated background.
        try {
            gif1.setBackground(new GifDrawable(getResources(), R.drawable.anim5));
        } catch (IOException e) {
        }

        Intent intent = getIntent();
        rootLayout = findViewById(R.id.linear0);
        // The reveal plays only on a first creation, not a restore, on API 21 or later, and only
        // when both coordinates were passed. In every other case the root is shown at once.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && intent.hasExtra(EXTRA_CIRCULAR_REVEAL_X)
                && intent.hasExtra(EXTRA_CIRCULAR_REVEAL_Y)) {
            rootLayout.setVisibility(View.INVISIBLE);
            revealX = intent.getIntExtra(EXTRA_CIRCULAR_REVEAL_X, 0);
            revealY = intent.getIntExtra(EXTRA_CIRCULAR_REVEAL_Y, 0);
            // The reveal needs the root's width and height, which exist only after layout. It
            // therefore waits for the first global layout and removes the listener so the reveal
            // runs once.
            ViewTreeObserver viewTreeObserver = rootLayout.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                revealActivity(revealX, revealY);
                                rootLayout.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            }
                        });
            }
        } else {
            rootLayout.setVisibility(View.VISIBLE);
        }

        infinity = Typeface.createFromAsset(getAssets(), "fonts/Infinity.ttf");
        subchapter1 = (LinearLayout) findViewById(R.id.chapter1_1);
        subchapter2 = (LinearLayout) findViewById(R.id.subchapter2);
        subchapter3 = (LinearLayout) findViewById(R.id.subchapter3);
        subchapter4 = (LinearLayout) findViewById(R.id.subchapter4);
        btn = (CircularProgressButton) findViewById(R.id.open2);
        btn2 = (CircularProgressButton) findViewById(R.id.open3);
        btn3 = (CircularProgressButton) findViewById(R.id.open4);
        // Alpha 150 of 255 leaves the button backgrounds partly see-through.
        btn.getBackground().setAlpha(150);
        btn.setTypeface(infinity);
        btn2.getBackground().setAlpha(150);
        btn2.setTypeface(infinity);
        btn3.getBackground().setAlpha(150);
        btn3.setTypeface(infinity);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        icon = BitmapFactory.decodeResource(getResources(), R.drawable.pointer);
        mHandler = new Handler();

        TextView header = (TextView) findViewById(R.id.header);
        TextView subheader1 = (TextView) findViewById(R.id.subheader1);
        header.setTypeface(infinity);
        subheader1.setTypeface(infinity);

        mImageView = findViewById(R.id.introView);
        mScrollView = (ObservableScrollView) findViewById(R.id.scroll1);
        mScrollView.setScrollViewCallbacks(this);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Cubic Bezier control points for the easing shared by the header and body slide-ins.
        Interpolator customInterpolator = PathInterpolatorCompat.create(0.17f, 0.67f, 0.83f, 0.67f);
        int mainHeaderAnimDuration = 1000;
        // 230dp in pixels, for example 460px at density 2. Header and body start this far below
        // their place and slide up to it.
        float distance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 230, getResources().getDisplayMetrics());
        LinearLayout textBody = (LinearLayout) findViewById(R.id.textbody);
        DocumentView paragraph = (DocumentView) findViewById(R.id.p1);
        // Paragraph and subheader fade to full opacity after 700ms, over 500ms.
        paragraph.animate().alpha(1).setStartDelay(700).setDuration(500);
        subheader1.animate().alpha(1).setStartDelay(700).setDuration(500);

        AnimationSet set = new AnimationSet(true);
        Animation trAnimation = new TranslateAnimation(0, 0, distance, 0);
        trAnimation.setDuration(mainHeaderAnimDuration);
        trAnimation.setInterpolator(customInterpolator);
        set.addAnimation(trAnimation);
        header.startAnimation(set);

        // The body slide starts at 600ms and lasts 500ms, so it ends at 1100ms, just after the
        // 1000ms header slide.
        AnimationSet set2 = new AnimationSet(true);
        Animation trAnimation2 = new TranslateAnimation(0, 0, distance, 0);
        trAnimation2.setDuration(500);
        trAnimation2.setStartOffset(600);
        trAnimation2.setInterpolator(customInterpolator);
        set2.addAnimation(trAnimation2);
        textBody.startAnimation(set2);

        // Clears the body wrapper's background once the header slide has finished.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout bodywrapper = (LinearLayout) findViewById(R.id.bodywrapper);
                bodywrapper.setBackgroundColor(Color.TRANSPARENT);
            }
        }, mainHeaderAnimDuration);

        int gifHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
        int tolerance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
        // ScrollPosition is written when the screen closes, and the height keys by the show
        // methods; any missing key reads as 0.
        int bookmarkScroll = preferences.getInt("ScrollPosition", 0);
        int sub1Height = preferences.getInt("subsubchapter1Height", 0);
        int sub2Height = preferences.getInt("subsubchapter2Height", 0);
        int sub3Height = preferences.getInt("subsubchapter3Height", 0);
        int sub4Height = preferences.getInt("subsubchapter4Height", 0);
        // Cleared in the restore step below, so a later creation takes the normal path unless the
        // flag is set again.
        if (Globals.fromBookmark) {
            // The saved bookmark scroll decides how many subchapters to rebuild. Each cutoff is
            // the intro height (320dp minus a 200dp tolerance) plus the stored heights of the
            // subchapters before it. Example at density 2: 640 - 400 = 240px, so with sub1Height
            // 1000 a scroll of 1240 or less restores only subchapter 1. A height not yet saved reads
            // as 0: that subchapter was not opened, so none from it on is rebuilt.
            if (sub2Height == 0 || bookmarkScroll <= gifHeight - tolerance + sub1Height) {
                // Only subchapter 1 is kept; btn stays visible so section 2 can still be opened.
                subchapter2.setVisibility(View.GONE);
                subchapter3.setVisibility(View.GONE);
                subchapter4.setVisibility(View.GONE);
                btn2.setVisibility(View.GONE);
                btn3.setVisibility(View.GONE);
            } else if (sub3Height == 0 || bookmarkScroll <= gifHeight - tolerance + sub1Height + sub2Height) {
                // Sections 1 and 2 are restored. btn2 stays visible to open section 3; the other
                // buttons and later sections are hidden.
                View child1 = getLayoutInflater().inflate(R.layout.subchapter5_2, null);
                subchapter2.addView(child1);
                header.setTypeface(infinity);
                subchapter3.setVisibility(View.GONE);
                subchapter4.setVisibility(View.GONE);
                btn.setVisibility(View.GONE);
                btn3.setVisibility(View.GONE);
                // New params keep subchapter2's width and height and add a 100px top margin (raw
                // pixels, not dp).
                ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(subchapter2.getLayoutParams());
                marginParams.setMargins(0, 100, 0, 0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(marginParams);
                subchapter2.setLayoutParams(layoutParams);
            } else if (sub4Height == 0 || bookmarkScroll <= gifHeight - tolerance + sub1Height + sub2Height + sub3Height) {
                // Sections 1 to 3 are restored; btn3 stays visible to open section 4.
                View child1 = getLayoutInflater().inflate(R.layout.subchapter5_2, null);
                subchapter2.addView(child1);
                header.setTypeface(infinity);
                View child2 = getLayoutInflater().inflate(R.layout.subchapter5_3, null);
                subchapter3.addView(child2);
                btn.setVisibility(View.GONE);
                btn2.setVisibility(View.GONE);
                subchapter4.setVisibility(View.GONE);
                ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(subchapter2.getLayoutParams());
                marginParams.setMargins(0, 100, 0, 0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(marginParams);
                subchapter2.setLayoutParams(layoutParams);
                subchapter3.setLayoutParams(layoutParams);
                // The subheader exists only after the section 3 layout is added, so its font is
                // set here.
                TextView subheader3 = (TextView) findViewById(R.id.subheader3);
                subheader3.setTypeface(infinity);
            } else {
                // All four sections are restored and every open button is hidden.
                View child1 = getLayoutInflater().inflate(R.layout.subchapter5_2, null);
                subchapter2.addView(child1);
                header.setTypeface(infinity);
                View child2 = getLayoutInflater().inflate(R.layout.subchapter5_3, null);
                subchapter3.addView(child2);
                View child3 = getLayoutInflater().inflate(R.layout.subchapter5_4, null);
                subchapter4.addView(child3);
                TextView subheader3 = (TextView) findViewById(R.id.subheader3);
                subheader3.setTypeface(infinity);
                TextView subheader4 = (TextView) findViewById(R.id.subheader4);
                subheader4.setTypeface(infinity);
                TextView subsubheader1 = (TextView) findViewById(R.id.subsubheader1);
                subsubheader1.setTypeface(infinity);
                TextView subsubheader2 = (TextView) findViewById(R.id.subsubheader2);
                subsubheader2.setTypeface(infinity);
                TextView subsubheader3 = (TextView) findViewById(R.id.subsubheader3);
                subsubheader3.setTypeface(infinity);
                btn.setVisibility(View.GONE);
                btn2.setVisibility(View.GONE);
                btn3.setVisibility(View.GONE);
                ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(subchapter2.getLayoutParams());
                marginParams.setMargins(0, 100, 0, 0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(marginParams);
                subchapter2.setLayoutParams(layoutParams);
                subchapter3.setLayoutParams(layoutParams);
                ViewGroup.MarginLayoutParams marginParams2 = new ViewGroup.MarginLayoutParams(subchapter4.getLayoutParams());
                // Top margin of 100 raw pixels; the bottom margin is 100dp converted to pixels,
                // for example 200px at density 2.
                marginParams2.setMargins(0, 100, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(marginParams2);
                subchapter4.setLayoutParams(layoutParams2);
            }
            // Waits 800ms before scrolling so the freshly inflated sections have been laid out.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScrollView.smoothScrollTo(0, preferences.getInt("ScrollPosition", 0));
                    Globals.fromBookmark = false;
                }
            }, 800);
        } else {
            // Normal entry: only subchapter 1 and btn are shown.
            subchapter2.setVisibility(View.GONE);
            subchapter3.setVisibility(View.GONE);
            subchapter4.setVisibility(View.GONE);
            btn2.setVisibility(View.GONE);
            btn3.setVisibility(View.GONE);
            // Heights stored on an earlier visit, maybe to another chapter, need not fit this one;
            // the sections opened on this visit store theirs again.
            editor.remove("subsubchapter1Height").remove("subsubchapter2Height")
                    .remove("subsubchapter3Height").remove("subsubchapter4Height").commit();
        }

        root = (LinearLayout) findViewById(R.id.linearbody);
        // Collects the ids of every view tagged "scalableimage" under linearbody as strings and
        // parses them back. Each one is cast to PhotoView. Its listener records the zoomed view
        // for onScrollChanged, and zoom is capped at 2x. Only views present now are covered; the
        // show methods scan again after adding sections.
        ArrayList<String> scalableViews = getViewsByTag(root, tag);
        for (int i = 0; i < scalableViews.size(); i++) {
            int view = Integer.parseInt(scalableViews.get(i));
            final PhotoView scalable = (PhotoView) findViewById(view);
            scalable.setOnScaleChangeListener(new OnScaleChangedListener() {
                @Override
                public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                    scaled = true;
                    scaledViewID = scalable.getId();
                }
            });
            scalable.setMaximumScale(2.0f);
        }

    }

    /**
     * Runs on each scroll change of mScrollView and sets both background tints and the intro
     * view's offset from scrollY alone.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

        int baseColor = getResources().getColor(R.color.bodybackground);
        int darkColor = getResources().getColor(R.color.dark);
        LinearLayout linear = (LinearLayout) findViewById(R.id.linearbody);

        // Any scroll puts the last zoomed image back to scale 1, so it does not stay enlarged
        // while the page moves.
        if(scaled){
            scaled = false;
            PhotoView image = (PhotoView) findViewById(scaledViewID);
            image.setScale(1f);
        }

        final float density = getResources().getDisplayMetrics().density;
        float alpha;

        // Threshold is 550dp in pixels with a 0.5 rounding bias, for example 1100.5 at density 2.
        // Above it the body tint grows in and the dark tint fades.
        if (scrollY < 550 * density + 0.5f) {
            linear.setBackgroundColor(ScrollUtils.getColorWithAlpha(0, baseColor));
            mScrollView.setBackgroundColor(ScrollUtils.getColorWithAlpha(1.0f, darkColor));
        } else {
            // Alpha rises from 0 at the threshold by 1 per 1800px and caps at 0.8, reached 1440px
            // past it. Example at density 2: scrollY 2000 gives (2000 - 1100.5) / 1800 ≈ 0.5, so
            // body alpha 0.5 and dark alpha 0.75.
            alpha = Math.min(0.8f, (scrollY - (550 * density + 0.5f)) / 1800f);
            linear.setBackgroundColor(ScrollUtils.getColorWithAlpha(alpha, baseColor));
            mScrollView.setBackgroundColor(ScrollUtils.getColorWithAlpha(1.25f - alpha, darkColor));
        }
        // Integer division: scrollY 101 moves the intro view 50px, giving a half-speed parallax.
        mImageView.setTranslationY(scrollY / 2);
    }

    /**
     * Walks the tree depth first. For each child it adds the matches among its descendants, then
     * the child itself if its tag equals the given string. It returns the ids as decimal strings,
     * and an empty list for a group with no children or no matches.
     */
    public ArrayList<String> getViewsByTag(ViewGroup root, String tag) {
        ArrayList<String> views = new ArrayList<>();
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                views.addAll(getViewsByTag((ViewGroup) child, tag));
            }
            final Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                views.add(Integer.toString(child.getId()));
            }
        }
        return views;
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    protected void revealActivity(int x, int y) {
        // Radius is 1.1 times the longer side; for example a 1080x1920 root gives 2112.
        float finalRadius = (float) (Math.max(rootLayout.getWidth(), rootLayout.getHeight()) * 1.1);
        Animator circularReveal = ViewAnimationUtils.createCircularReveal(rootLayout, x, y, 0, finalRadius);
        circularReveal.setDuration(500);
        circularReveal.setInterpolator(new AccelerateInterpolator());
        // The root was left INVISIBLE in onCreate. It must be made visible before the reveal
        // starts, or the animation would show nothing.
        rootLayout.setVisibility(View.VISIBLE);
        circularReveal.start();
    }

    protected void unRevealActivity() {
        // Circular reveal needs API 21, so older versions close at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            finish();
            return;
        }
        // Plays the reveal backwards, from the full radius down to 0, toward the point it opened
        // from, over 400ms.
        float finalRadius = (float) (Math.max(rootLayout.getWidth(), rootLayout.getHeight()) * 1.1);
        Animator circularReveal = ViewAnimationUtils.createCircularReveal(
                rootLayout, revealX, revealY, finalRadius, 0);
        circularReveal.setDuration(400);
        circularReveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden first so the view does not reappear unclipped after the animation ends
                // and before the activity goes.
                rootLayout.setVisibility(View.INVISIBLE);
                finish();
            }
        });
        circularReveal.start();
    }

    /**
     * Opens section 2 in three timed steps. It inflates the section, stores the subchapter number,
     * starts the button's loading animation and shows the section transparent. After 200ms it
     * shrinks the button away and fades the section in while sliding it up 100dp. After another
     * 500ms it scrolls on, stores the section heights and hooks up zoom on the new images.
     */
    public void show2(View view) {
        View child1 = getLayoutInflater().inflate(R.layout.subchapter5_2, null);
        subchapter2.addView(child1);
        editor.putInt("subchapter", 2);
        editor.commit();
        btn.startAnimation();
        subchapter2.setVisibility(View.VISIBLE);
        btn2.setVisibility(View.VISIBLE);
        subchapter2.setAlpha(0);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                btn.doneLoadingAnimation(1, icon);
                btn.animate().alpha(0).scaleX(0).scaleY(0).setDuration(500);
                subchapter2.animate().alpha(1).setDuration(500);
                subchapter2.animate()
                        .translationY(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics()))
                        .setDuration(500);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        btn.doneLoadingAnimation(500000, icon);
                        int scroll = mScrollView.getScrollY();
                        // Scroll step is one screen height minus 100dp; for example 1920px at
                        // density 2 gives 1720px beyond the current scroll.
                        int height = displayMetrics.heightPixels + (int)
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics());
                        mScrollView.smoothScrollTo(0, scroll + height);
                        btn.revertAnimation();
                        // Heights are measured here, once the sections are laid out. onCreate adds
                        // them up to decide how many sections to rebuild from a bookmark, so
                        // restoring past section 1 relies on these values.
                        editor.putInt("subsubchapter1Height", subchapter1.getHeight());
                        editor.putInt("subsubchapter2Height", subchapter2.getHeight());
                        editor.commit();
                        btn.setVisibility(View.INVISIBLE);

                        // Scans the whole tree again so images in the new section get the zoom cap
                        // and listener; views found earlier just get an equal listener again.
                        ArrayList<String> scalableViews = getViewsByTag(root, tag);
                        for (int i = 0; i < scalableViews.size(); i++) {
                            int view = Integer.parseInt(scalableViews.get(i));
                            final PhotoView scalable = (PhotoView) findViewById(view);
                            scalable.setMaximumScale(2.0f);
                            scalable.setOnScaleChangeListener(new OnScaleChangedListener() {
                                @Override
                                public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                                    scaled = true;
                                    scaledViewID = scalable.getId();
                                }
                            });
                        }
                    }
                }, 500);
            }
        }, 200);
    }

    /**
     * Same three timed steps as show2 for section 3. It also shows btn3 for the next section and
     * stores only section 3's height.
     */
    public void show3(View view) {
        View child2 = getLayoutInflater().inflate(R.layout.subchapter5_3, null);
        subchapter3.addView(child2);
        editor.putInt("subchapter", 3);
        editor.commit();
        btn2.startAnimation();
        subchapter3.setVisibility(View.VISIBLE);
        btn3.setVisibility(View.VISIBLE);
        TextView subheader3 = (TextView) findViewById(R.id.subheader3);
        subheader3.setTypeface(infinity);
        subchapter3.setAlpha(0);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                btn2.doneLoadingAnimation(1, icon);
                btn2.animate().alpha(0).scaleX(0).scaleY(0).setDuration(500);
                subchapter3.animate()
                        .translationY(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics()))
                        .alpha(1).setDuration(500);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        // As in show2, scrolls one screen minus 100dp, stores this section's
                        // height and re-registers zoom on all tagged images.
                        btn2.doneLoadingAnimation(500000, icon);
                        int scroll = mScrollView.getScrollY();
                        int height = displayMetrics.heightPixels + (int)
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics());
                        mScrollView.smoothScrollTo(0, scroll + height);
                        btn2.revertAnimation();
                        editor.putInt("subsubchapter3Height", subchapter3.getHeight());
                        editor.commit();
                        btn2.setVisibility(View.INVISIBLE);

                        ArrayList<String> scalableViews = getViewsByTag(root, tag);
                        for (int i = 0; i < scalableViews.size(); i++) {
                            int view = Integer.parseInt(scalableViews.get(i));
                            final PhotoView scalable = (PhotoView) findViewById(view);
                            scalable.setMaximumScale(2.0f);
                            scalable.setOnScaleChangeListener(new OnScaleChangedListener() {
                                @Override
                                public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                                    scaled = true;
                                    scaledViewID = scalable.getId();
                                }
                            });
                        }
                    }
                }, 500);
            }
        }, 200);

    }

    /**
     * Same timed steps for the last section. No further open button is shown.
     */
    public void show4(View view) {
        View child4 = getLayoutInflater().inflate(R.layout.subchapter5_4, null);
        subchapter4.addView(child4);
        // These headers exist only inside the layout just added, so their fonts can be set only
        // after addView.
        TextView subheader4 = (TextView) findViewById(R.id.subheader4);
        subheader4.setTypeface(infinity);
        TextView subsubheader1 = (TextView) findViewById(R.id.subsubheader1);
        subsubheader1.setTypeface(infinity);
        TextView subsubheader2 = (TextView) findViewById(R.id.subsubheader2);
        subsubheader2.setTypeface(infinity);
        TextView subsubheader3 = (TextView) findViewById(R.id.subsubheader3);
        subsubheader3.setTypeface(infinity);
        editor.putInt("subchapter", 4);
        editor.commit();
        btn3.startAnimation();
        subchapter4.setVisibility(View.VISIBLE);
        subchapter4.setAlpha(0);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                btn3.doneLoadingAnimation(1, icon);
                btn3.animate().alpha(0).scaleX(0).scaleY(0).setDuration(500);
                subchapter4.animate()
                        .translationY(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics()))
                        .alpha(1).setDuration(500);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        btn3.doneLoadingAnimation(500000, icon);
                        int scroll = mScrollView.getScrollY();
                        int height = displayMetrics.heightPixels + (int)
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics());
                        mScrollView.smoothScrollTo(0, scroll + height);
                        btn3.revertAnimation();
                        editor.putInt("subsubchapter4Height", subchapter4.getHeight());
                        editor.commit();
                        btn3.setVisibility(View.INVISIBLE);

                        ArrayList<String> scalableViews = getViewsByTag(root, tag);
                        for (int i = 0; i < scalableViews.size(); i++) {
                            int view = Integer.parseInt(scalableViews.get(i));
                            final PhotoView scalable = (PhotoView) findViewById(view);
                            scalable.setMaximumScale(2.0f);
                            scalable.setOnScaleChangeListener(new OnScaleChangedListener() {
                                @Override
                                public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                                    scaled = true;
                                    scaledViewID = scalable.getId();
                                }
                            });
                        }
                    }
                }, 500);
            }
        }, 200);

    }

    /**
     * Saves the bookmark before the close animation: raw pixel scroll, the same scroll in dp and
     * this class name.
     */
    @Override
    public void onBackPressed() {
        Globals.fromChapter5 = true;
        editor.putBoolean("bookmarkTrue", true);
        // Raw pixels are what onCreate restores. The dp copy divides by density; for example
        // 2400px at density 2 stores 1200.
        editor.putInt("ScrollPosition", mScrollView.getScrollY());
        editor.putInt("ScrollPositionDIP",
                (int) (mScrollView.getScrollY() / getResources().getDisplayMetrics().density));
        editor.putString("ActivityName", Chapter5.class.getName());
        editor.commit();

        // The reverse reveal takes 400ms, so the cleanup below is posted for 500ms, after it ends.
        unRevealActivity();

        btn.dispose();
        btn2.dispose();
        btn3.dispose();

        mHandler.postDelayed(new Runnable() {
            public void run() {

                // Drops the image drawables of the tagged views so their bitmaps are no longer
                // held.
                ArrayList<String> scalableViews = getViewsByTag(root, tag);
                for (int i = 0; i < scalableViews.size(); i++) {
                    int view = Integer.parseInt(scalableViews.get(i));
                    final PhotoView scalable = (PhotoView) findViewById(view);
                    scalable.setImageDrawable(null);
                }

                // Recycles the GIF background, which frees its frame memory, then detaches it from
                // the view.
                Drawable d = gif1.getBackground();
                if (d instanceof GifDrawable) {
                    GifDrawable gd = (GifDrawable) d;
                    gd.recycle();
                }
                gif1.removeCallbacks(null);
                gif1.destroyDrawingCache();
                gif1.setBackground(null);

                // Drops every step still pending on the handler, including any left from the show
                // methods.
                mHandler.removeCallbacksAndMessages(null);
                finish();
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        // Saves the same bookmark as onBackPressed, apart from the dp copy, so the position is
        // also kept when the screen is destroyed another way.
        editor.putBoolean("bookmarkTrue", true);
        editor.putInt("ScrollPosition", mScrollView.getScrollY());
        editor.putString("ActivityName", Chapter5.class.getName());
        editor.commit();
        btn.dispose();
        btn2.dispose();
        btn3.dispose();
        // Delayed steps still waiting would run against the destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
