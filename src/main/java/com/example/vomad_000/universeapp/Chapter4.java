/*
 * Shows a chapter screen with a parallax intro image, animated headers and three more subchapters
 * that the reader opens one at a time with progress buttons. onCreate either starts with only the
 * first subchapter or, when Globals.fromBookmark is set, inflates the subchapters the saved scroll
 * offset reaches and scrolls back to that offset. show2, show3 and show4 each inflate a layout,
 * animate it in, scroll down and store subchapter heights in the default shared preferences; the
 * bookmark restore reads those heights to decide how many subchapters to rebuild. onScrollChanged
 * fades the body background and resets a zoomed image, and onBackPressed saves the scroll
 * position, runs the circular un-reveal and frees images before finishing.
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
 * Implements ObservableScrollViewCallbacks so that mScrollView, once registered in onCreate,
 * reports each scroll offset to onScrollChanged.
 */
public class Chapter4 extends AppCompatActivity implements ObservableScrollViewCallbacks{
    /**
     * btn opens subchapter 2, btn2 opens 3 and btn3 opens 4; only the button for the next unopened
     * subchapter is meant to be visible at a time.
     */
    private CircularProgressButton btn, btn2, btn3;
    /**
     * subchapter1 holds content from the layout itself; the other three start empty and get their
     * views inflated by the show methods or by the bookmark restore.
     */
    public LinearLayout subchapter1;
    private LinearLayout subchapter2;
    private LinearLayout subchapter3;
    private LinearLayout subchapter4;
    /**
     * Intro view that onScrollChanged moves at half the scroll speed.
     */
    private View mImageView;
    private ObservableScrollView mScrollView;
    private Typeface infinity;
    private Handler mHandler;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private DisplayMetrics displayMetrics;
    /**
     * Bitmap the progress buttons show in their done state.
     */
    private Bitmap icon;
    /**
     * Tag value that marks zoomable PhotoViews; getViewsByTag searches for views carrying exactly
     * this string.
     */
    private String tag = "scalableimage";
    private LinearLayout root;
    /**
     * Set by every PhotoView scale listener and cleared by onScrollChanged, which uses
     * scaledViewID to find the view to zoom back out.
     */
    private boolean scaled;
    private int scaledViewID;
    private GifImageView gif1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_LAYOUT_NO_LIMITS lets the window lay out beyond the screen bounds, so content can
        // draw behind the system bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_chapter4);

        gif1 = (GifImageView) findViewById(R.id.gif1);
        // Any GifDrawable already on the view is recycled before a new animation is attached as
        // the background.
        Drawable d = gif1.getDrawable();
        if (d instanceof GifDrawable){
            ((GifDrawable)d).recycle();
        }
        // If the GIF resource cannot be read, the IOException is caught and the view is left
        // without the animated background.
        try {
            gif1.setBackground(new GifDrawable( getResources(), R.drawable.anim4));
        } catch (IOException e) {
        }
        final Intent intent = getIntent();
        rootLayout = findViewById(R.id.linear0);

        // The circular reveal runs only on a fresh start (not a recreation), on API 21 or later,
        // and only when the caller passed both coordinates; otherwise the content is shown at
        // once.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && intent.hasExtra(EXTRA_CIRCULAR_REVEAL_X)
                && intent.hasExtra(EXTRA_CIRCULAR_REVEAL_Y)) {
            // The root stays invisible until the first layout pass, because revealActivity needs
            // the root's measured width and height to size the circle.
            rootLayout.setVisibility(View.INVISIBLE);

            revealX = intent.getIntExtra(EXTRA_CIRCULAR_REVEAL_X, 0);
            revealY = intent.getIntExtra(EXTRA_CIRCULAR_REVEAL_Y, 0);

            ViewTreeObserver viewTreeObserver = rootLayout.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        revealActivity(revealX, revealY);
                        // Removing the listener after the first call makes the reveal run once
                        // rather than on every later layout.
                        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }


        } else {
            rootLayout.setVisibility(View.VISIBLE);
        }
        // One typeface instance is loaded here and shared by the headers and all three buttons.
        infinity = Typeface.createFromAsset(getAssets(), "fonts/Infinity.ttf");


        subchapter1 = (LinearLayout) findViewById(R.id.chapter1_1);
        subchapter2 = (LinearLayout) findViewById(R.id.subchapter2);
        subchapter3 = (LinearLayout) findViewById(R.id.subchapter3);
        subchapter4 = (LinearLayout) findViewById(R.id.subchapter4);

        btn = (CircularProgressButton) findViewById(R.id.open2);
        btn2 = (CircularProgressButton) findViewById(R.id.open3);
        btn3 = (CircularProgressButton) findViewById(R.id.open4);
        // An alpha of 150 out of 255 makes each button background partly transparent.
        btn.getBackground().setAlpha(150);
        btn.setTypeface(infinity);
        btn2.getBackground().setAlpha(150);
        btn2.setTypeface(infinity);
        btn3.getBackground().setAlpha(150);
        btn3.setTypeface(infinity);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A single editor is kept for the whole activity; every write in this class is followed by
        // commit().
        editor = preferences.edit();
        icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.pointer);
        mHandler = new Handler();
        // Used both as the header slide duration and as the delay before the body wrapper turns
        // transparent, so the backdrop clears when the header stops moving.
        final int mainHeaderAnimDuration = 1000;

        TextView header = (TextView) findViewById(R.id.header);
        TextView subheader1 = (TextView) findViewById(R.id.subheader1);
        header.setTypeface(infinity);
        subheader1.setTypeface(infinity);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        mImageView = findViewById(R.id.introView);
        mScrollView = (ObservableScrollView) findViewById(R.id.scroll1);
        mScrollView.setScrollViewCallbacks(this);

        Interpolator customInterpolator = PathInterpolatorCompat.create(0.17f, 0.67f, 0.83f, 0.67f);

        // dp and pixels for headers
        float distance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 230,
                getResources().getDisplayMetrics());

        //body
        LinearLayout textBody = (LinearLayout) findViewById(R.id.textbody);
        DocumentView paragraphView = (DocumentView) findViewById(R.id.p1);
        // Paragraph and subheader fade in from 700 ms to 1200 ms, overlapping the body slide,
        // which runs from 600 ms to 1100 ms.
        paragraphView.animate().alpha(1).setStartDelay(700).setDuration(500);
        subheader1.animate().alpha(1).setStartDelay(700).setDuration(500);
        //headers
        AnimationSet set = new AnimationSet(true);
        // ABSOLUTE values are raw pixels: x stays 0 while y goes from distance down to 0.
        Animation trAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, distance, Animation.ABSOLUTE, 0.0f);
        trAnimation.setDuration(mainHeaderAnimDuration);
        trAnimation.setInterpolator(customInterpolator);
        set.addAnimation(trAnimation);
        header.startAnimation(set);

        AnimationSet set2 = new AnimationSet(true);
        Animation trAnimation2 = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, distance, Animation.ABSOLUTE, 0.0f);
        trAnimation2.setDuration(500);
        // The 600 ms offset starts the body slide while the 1000 ms header slide is still running.
        trAnimation2.setStartOffset(600);
        trAnimation2.setInterpolator(customInterpolator);
        set2.addAnimation(trAnimation2);
        textBody.startAnimation(set2);

        // Runs when the header slide ends (mainHeaderAnimDuration, 1000 ms) and clears the
        // wrapper's background colour.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout bodywrapper = (LinearLayout) findViewById(R.id.bodywrapper);
                bodywrapper.setBackgroundColor(Color.TRANSPARENT);
            }
        }, mainHeaderAnimDuration);

        // dp and pixels for restoring the bookmarked subchapters
        int longdp = 200;
        int gifdp = 320;

        int longpixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, longdp,
                getResources().getDisplayMetrics());
        int gifpixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, gifdp,
                getResources().getDisplayMetrics());

        // Converted to pixels, this becomes subchapter4's bottom margin when every subchapter is
        // rebuilt; at density 2.0 it is 200 px.
        int shift = 100;
        int shiftp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, shift,
                getResources().getDisplayMetrics());

        // Keys that were never written read as 0, which the branches below treat as subchapters
        // that were not opened.
        final int scrolled = preferences.getInt("ScrollPosition", 0);
        final int subsub1 = preferences.getInt("subChapter1_1Height", 0);
        final int subsub2 = preferences.getInt("subsubchapter2Height", 0);
        final int subsub3 = preferences.getInt("subsubchapter3Height", 0);
        final int subsub4 = preferences.getInt("subsubchapter4Height", 0);

        // Restoring from a bookmark rebuilds only the subchapters that lie above the saved scroll
        // position, so the saved offset lands on real content. The cut points start at gifpixels -
        // longpixels, which is 120 dp of intro, plus the stored subchapter heights. For example,
        // at density 2.0 that is 640 - 400 = 240 px, so with subsub1 = 1500 a saved scroll of 1740
        // px or less counts as being in the first subchapter. A height key that was never written
        // reads as 0: that subchapter was not opened, so none from it on is rebuilt.
        if (Globals.fromBookmark) {
            // only the first subchapter is showing
            if (subsub2 == 0 || scrolled <= gifpixels-longpixels+subsub1) {
                // Same state as a fresh start: only subchapter 1 and btn are left visible.
                subchapter2.setVisibility(View.GONE);
                subchapter3.setVisibility(View.GONE);
                subchapter4.setVisibility(View.GONE);
                btn2.setVisibility(View.GONE);
                btn3.setVisibility(View.GONE);
            } else if (subsub3 == 0 || scrolled <= gifpixels-longpixels+subsub1+subsub2) {
                // Second case rebuilds subchapter 2 only; btn2 stays visible so the reader can go
                // on to subchapter 3.
                View subView2 = getLayoutInflater().inflate(R.layout.subchapter4_2, null);
                subchapter2.addView(subView2);
                header.setTypeface(infinity);
                subchapter3.setVisibility(View.GONE);
                subchapter4.setVisibility(View.GONE);
                btn.setVisibility(View.GONE);
                btn3.setVisibility(View.GONE);

                // Copies subchapter2's current layout params and sets a 100 px top margin;
                // setMargins takes pixels, not dp.
                LinearLayout.MarginLayoutParams margins = new LinearLayout.MarginLayoutParams(subchapter2.getLayoutParams());
                margins.setMargins(0,100,0,0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(margins);
                subchapter2.setLayoutParams(layoutParams);
            } else if (subsub4 == 0 || scrolled <= gifpixels-longpixels+subsub1+subsub2+subsub3){
                // Third case rebuilds subchapters 2 and 3 and leaves btn3 visible for subchapter
                // 4.
                View subView2 = getLayoutInflater().inflate(R.layout.subchapter4_2, null);
                subchapter2.addView(subView2);
                header.setTypeface(infinity);
                View subView3 = getLayoutInflater().inflate(R.layout.subchapter4_3, null);
                subchapter3.addView(subView3);
                btn.setVisibility(View.GONE);
                btn2.setVisibility(View.GONE);
                subchapter4.setVisibility(View.GONE);

                LinearLayout.MarginLayoutParams margins = new LinearLayout.MarginLayoutParams(subchapter2.getLayoutParams());
                margins.setMargins(0,100,0,0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(margins);
                subchapter2.setLayoutParams(layoutParams);
                // The same LayoutParams object, with its 100 px top margin, is assigned to both
                // subchapter2 and subchapter3.
                subchapter3.setLayoutParams(layoutParams);
            } else {
                //show all subchapters
                View subView2 = getLayoutInflater().inflate(R.layout.subchapter4_2, null);
                subchapter2.addView(subView2);
                header.setTypeface(infinity);
                View subView3 = getLayoutInflater().inflate(R.layout.subchapter4_3, null);
                subchapter3.addView(subView3);
                View subView4 = getLayoutInflater().inflate(R.layout.subchapter4_4, null);
                subchapter4.addView(subView4);
                btn.setVisibility(View.GONE);
                btn2.setVisibility(View.GONE);
                btn3.setVisibility(View.GONE);

                LinearLayout.MarginLayoutParams margins = new LinearLayout.MarginLayoutParams(subchapter2.getLayoutParams());
                margins.setMargins(0,100,0,0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(margins);
                subchapter2.setLayoutParams(layoutParams);
                subchapter3.setLayoutParams(layoutParams);

                LinearLayout.MarginLayoutParams margins2 = new LinearLayout.MarginLayoutParams(subchapter4.getLayoutParams());
                // Top margin 100 px as for the others, plus a bottom margin of shiftp pixels.
                margins2.setMargins(0,100,0,shiftp);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(margins2);
                subchapter4.setLayoutParams(layoutParams2);
            }

            // Scrolling waits 800 ms so the inflated subchapters have been laid out; a ScrollView
            // clamps the target to the content height it has at that moment.
            final Handler han = new Handler();
            han.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int scrolled = preferences.getInt("ScrollPosition", 0);
                    mScrollView.smoothScrollTo(0, scrolled);
                    // Clearing the flag makes a later creation take the fresh-start path.
                    Globals.fromBookmark = false;
                }
            }, 800);
        } else {
            // Fresh start: only subchapter 1 and btn are visible.
            subchapter2.setVisibility(View.GONE);
            subchapter3.setVisibility(View.GONE);
            subchapter4.setVisibility(View.GONE);
            btn2.setVisibility(View.GONE);
            btn3.setVisibility(View.GONE);
            // Heights stored on an earlier visit, maybe to another chapter, need not fit this one;
            // the sections opened on this visit store theirs again.
            editor.remove("subChapter1_1Height").remove("subsubchapter2Height")
                    .remove("subsubchapter3Height").remove("subsubchapter4Height").commit();
        }

        root = (LinearLayout) findViewById(R.id.linearbody);
        // Returns the IDs of tagged PhotoViews as decimal strings, which the loop parses back to
        // ints for findViewById.
        ArrayList<String> scalableViews = getViewsByTag(root, tag);

        for (int i = 0; i < scalableViews.size(); i++){
            int viewId = Integer.parseInt(scalableViews.get(i));
            final PhotoView scalable = (PhotoView) findViewById(viewId);
            // Each listener records which view was zoomed last; onScrollChanged resets only that
            // one view.
            scalable.setOnScaleChangeListener(new OnScaleChangedListener() {
                @Override
                public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                    scaled = true;
                    scaledViewID = scalable.getId();
                }
            });
            // Caps pinch zoom at twice the fitted size. Only views present now are covered, so the
            // show methods repeat this for views they inflate.
            scalable.setMaximumScale(2f);
        }


    }

    /**
     * Called for every scroll change of mScrollView; it resets zoom, sets both background alphas
     * and moves the intro image.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        //set background colour opacity for body
        int colourBase = getResources().getColor(R.color.bodybackground);
        int colourDark = getResources().getColor(R.color.dark);
        LinearLayout linear = (LinearLayout) findViewById(R.id.linearbody);
        // Only the view that reported the latest scale change is reset; the flag is cleared first
        // so the reset happens once per zoom.
        if (scaled) {
            scaled = false;
            PhotoView image = (PhotoView) findViewById(scaledViewID);
            image.setScale(1.0f);
        }

        float density = getResources().getDisplayMetrics().density;
        // 550 dp converted to pixels, with 0.5 added; at density 2.0 this is 1100.5.
        float fadeStart = 550 * density + 0.5f;

        // Above fadeStart the body background is fully transparent and the dark backdrop is fully
        // opaque.
        if (scrollY < fadeStart) {
            linear.setBackgroundColor(ScrollUtils.getColorWithAlpha(0, colourBase));
            mScrollView.setBackgroundColor(ScrollUtils.getColorWithAlpha(1, colourDark));
        } else {
            // Past the intro the body fades in over 1800 px of scrolling and stops at 0.8. For
            // example, at density 2.0, fadeStart is 1100.5, so scrollY 2000 gives about 0.5, and the
            // 0.8 cap is reached at about 2540.5. The dark backdrop uses 1.25 - alpha, so it only
            // begins to drop below full opacity once alpha passes 0.25.
            float alpha = Math.min(0.8f, (scrollY - fadeStart) / 1800);
            linear.setBackgroundColor(ScrollUtils.getColorWithAlpha(alpha, colourBase));
            mScrollView.setBackgroundColor(ScrollUtils.getColorWithAlpha(1.25f - alpha, colourDark));
        }

        // Translate image
        mImageView.setTranslationY(scrollY / 2);
    }

    /**
     * Required by ObservableScrollViewCallbacks; touch-down needs no handling here.
     */
    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    /**
     * Names of the Intent extras that carry the reveal centre, in pixels relative to rootLayout.
     */
    public static final String EXTRA_CIRCULAR_REVEAL_X = "EXTRA_CIRCULAR_REVEAL_X";
    public static final String EXTRA_CIRCULAR_REVEAL_Y = "EXTRA_CIRCULAR_REVEAL_Y";

    private View rootLayout;

    /**
     * Kept after the reveal so unRevealActivity shrinks the circle back to the same point; without
     * the extras both stay 0, the top-left corner.
     */
    private int revealX;
    private int revealY;

    protected void revealActivity(int x, int y) {
        // The radius is 1.1 times the longer side, so a 1080 by 1920 root gives 2112 px.
        float finalRadius = (float) (Math.max(rootLayout.getWidth(), rootLayout.getHeight()) * 1.1);

        // create the animator for this view (the start radius is zero)
        Animator circularReveal = ViewAnimationUtils.createCircularReveal(rootLayout, x, y, 0, finalRadius);
        circularReveal.setDuration(500);
        // Over 500 ms; the accelerating interpolator makes the circle grow slowly at first and
        // then faster.
        circularReveal.setInterpolator(new AccelerateInterpolator());

        // make the view visible and start the animation
        rootLayout.setVisibility(View.VISIBLE);
        circularReveal.start();
    }

    protected void unRevealActivity() {
        // Circular reveal needs API 21, so older versions close at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            finish();
            return;
        }
        // Shrinks from the same 1.1-times radius to 0 over 400 ms; the listener hides the root and
        // finishes once the circle has closed.
        float finalRadius = (float) (Math.max(rootLayout.getWidth(), rootLayout.getHeight()) * 1.1);
        Animator circularReveal = ViewAnimationUtils.createCircularReveal(rootLayout, revealX, revealY, finalRadius, 0);

        circularReveal.setDuration(400);
        circularReveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                rootLayout.setVisibility(View.INVISIBLE);
                finish();
            }
        });

        circularReveal.start();
    }

    /**
     * Opens subchapter 2 in three stages: at once it inflates the content, saves "subchapter" = 2,
     * starts the button's progress animation and shows the section at alpha 0; after 200 ms the
     * button shrinks away while the section fades in and slides up 100 dp; after another 500 ms
     * the screen scrolls down and the heights are stored.
     */
    public void show2(View view) {
        View subView2 = getLayoutInflater().inflate(R.layout.subchapter4_2, null);
        subchapter2.addView(subView2);
        editor.putInt("subchapter", 2);
        editor.commit();
        btn.startAnimation();
        subchapter2.setVisibility(View.VISIBLE);
        // btn2 is shown now so the next subchapter can be opened.
        btn2.setVisibility(View.VISIBLE);
        subchapter2.setAlpha(0f);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btn.doneLoadingAnimation(1, icon);
                btn.animate().alpha(0).scaleX(0).scaleY(0).setDuration(500);
                subchapter2.animate().alpha(1).setDuration(500);
                float slideUp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics());
                subchapter2.animate().translationY(slideUp).setDuration(500);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btn.doneLoadingAnimation(500000, icon);
                        int scroll = mScrollView.getScrollY();
                        int scrollOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics());
                        // Scrolls by one screen height less 100 dp; with heightPixels 1920 at
                        // density 2.0 that is 1920 - 200 = 1720 px past the current offset.
                        int total = displayMetrics.heightPixels + scrollOffset;
                        mScrollView.smoothScrollTo(0, scroll + total);
                        btn.revertAnimation();
                        btn.requestLayout();
                        // Heights are read about 700 ms after inflation, once the layout is done;
                        // translationY does not change getHeight. These are the values the
                        // bookmark restore in onCreate sums to find its cut points.
                        editor.putInt("subChapter1_1Height", subchapter1.getHeight());
                        editor.putInt("subsubchapter2Height", subchapter2.getHeight());
                        editor.commit();
                        btn.setVisibility(View.INVISIBLE);

                        // Scans again because the inflated subchapter may add tagged PhotoViews;
                        // views that already had a listener get an identical new one.
                        ArrayList<String> scalableViews = getViewsByTag(root, tag);
                        for (int i = 0; i < scalableViews.size(); i++){
                            int viewId = Integer.parseInt(scalableViews.get(i));
                            final PhotoView scalable = (PhotoView) findViewById(viewId);
                            scalable.setMaximumScale(2f);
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
     * Does for subchapter 3 what show2 does for subchapter 2, with btn2 as the progress button and
     * btn3 shown for the next step; it stores only subchapter 3's height.
     */
    public void show3(View view) {
        View subView3 = getLayoutInflater().inflate(R.layout.subchapter4_3, null);
        subchapter3.addView(subView3);
        editor.putInt("subchapter", 3);
        editor.commit();
        btn2.startAnimation();
        subchapter3.setVisibility(View.VISIBLE);
        btn3.setVisibility(View.VISIBLE);
        subchapter3.setAlpha(0f);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btn2.doneLoadingAnimation(1, icon);
                btn2.animate().alpha(0).scaleX(0).scaleY(0).setDuration(500);
                float slideUp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100,
                        getResources().getDisplayMetrics());
                // Unlike show2, translation and fade are set in one animator chain, both over 500
                // ms.
                subchapter3.animate().translationY(slideUp).alpha(1).setDuration(500);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btn2.doneLoadingAnimation(500000, icon);
                        int scroll = mScrollView.getScrollY();
                        int scrollOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics());
                        int total = displayMetrics.heightPixels + scrollOffset;
                        mScrollView.smoothScrollTo(0, scroll + total);
                        btn2.revertAnimation();
                        editor.putInt("subsubchapter3Height", subchapter3.getHeight());
                        editor.commit();
                        btn2.setVisibility(View.INVISIBLE);

                        ArrayList<String> scalableViews = getViewsByTag(root, tag);
                        for (int i = 0; i < scalableViews.size(); i++){
                            int viewId = Integer.parseInt(scalableViews.get(i));
                            final PhotoView scalable = (PhotoView) findViewById(viewId);
                            scalable.setMaximumScale(2f);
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
     * Opens the last subchapter the same way, with btn3 as the progress button; no further button
     * is shown, and only subchapter 4's height is stored.
     */
    public void show4(View view) {
        View subView4 = getLayoutInflater().inflate(R.layout.subchapter4_4, null);
        subchapter4.addView(subView4);
        editor.putInt("subchapter", 4);
        editor.commit();
        btn3.startAnimation();
        subchapter4.setVisibility(View.VISIBLE);
        subchapter4.setAlpha(0f);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btn3.doneLoadingAnimation(1, icon);
                btn3.animate().alpha(0).scaleX(0).scaleY(0).setDuration(500);
                float slideUp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100,
                        getResources().getDisplayMetrics());
                subchapter4.animate().translationY(slideUp).alpha(1).setDuration(500);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btn3.doneLoadingAnimation(500000, icon);
                        int scroll = mScrollView.getScrollY();
                        int scrollOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics());
                        int total = displayMetrics.heightPixels + scrollOffset;
                        mScrollView.smoothScrollTo(0, scroll + total);
                        btn3.revertAnimation();
                        editor.putInt("subsubchapter4Height", subchapter4.getHeight());
                        editor.commit();
                        btn3.setVisibility(View.INVISIBLE);

                        ArrayList<String> scalableViews = getViewsByTag(root, tag);
                        for (int i = 0; i < scalableViews.size(); i++){
                            int viewId = Integer.parseInt(scalableViews.get(i));
                            final PhotoView scalable = (PhotoView) findViewById(viewId);
                            scalable.setMaximumScale(2f);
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
     * Walks the tree depth first and collects children whose tag equals the given value, so the
     * tag must be an equal String. A child's matching descendants come before the child itself,
     * and root itself is never tested.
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
                // IDs are stored as strings; callers parse them back with Integer.parseInt.
                views.add(Integer.toString(child.getId()));
            }
        }
        return views;
    }

    /**
     * Saves a bookmark for this chapter, then closes: the un-reveal starts at once, and after 500
     * ms the images and GIF are released and the activity finishes.
     */
    @Override
    public void onBackPressed() {
        Globals.fromChapter4 = true;
        editor.putBoolean("bookmarkTrue", true);
        // Stores the raw pixel offset, which the bookmark restore in onCreate compares against the
        // stored subchapter heights.
        editor.putInt("ScrollPosition", mScrollView.getScrollY());
        // This stores the pixel offset converted to dp.
        editor.putInt("ScrollPositionDIP",(int) (mScrollView.getScrollY()
                / getResources().getDisplayMetrics().density));
        // Stores the fully qualified class name, com.example.vomad_000.universeapp.Chapter4.
        editor.putString("ActivityName", Chapter4.class.getName());
        editor.commit();

        unRevealActivity();
        btn.dispose();
        btn2.dispose();
        btn3.dispose();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> scalableViews = getViewsByTag(root, tag);
                for (int i = 0; i < scalableViews.size(); i++){
                    int viewId = Integer.parseInt(scalableViews.get(i));
                    final PhotoView scalable = (PhotoView) findViewById(viewId);
                    // Clearing each PhotoView's drawable drops its reference to the image before
                    // the activity finishes.
                    scalable.setImageDrawable(null);
                }

                Drawable d = gif1.getBackground();
                if (d instanceof GifDrawable){
                    ((GifDrawable)d).recycle();
                }
                gif1.removeCallbacks(null);
                gif1.destroyDrawingCache();
                gif1.setBackground(null);

                // Drops anything still queued on mHandler, such as pending steps from a show
                // method, so none of them run after finish.
                mHandler.removeCallbacksAndMessages(null);
                finish();
            }
        }, 500);
    }

    /**
     * Saves the bookmark flag, pixel scroll and class name again; ScrollPositionDIP is not written
     * here, so it keeps the value from the last back press.
     */
    @Override
    protected void onDestroy() {
        editor.putBoolean("bookmarkTrue", true);
        editor.putInt("ScrollPosition", mScrollView.getScrollY());
        editor.putString("ActivityName", Chapter4.class.getName());
        editor.commit();
        btn.dispose();
        btn2.dispose();
        btn3.dispose();
        // Delayed steps still waiting would run against the destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
