/*
 * Shows the second chapter as a scrolling screen: a circular reveal on entry, then animations that
 * slide in the header and body, then sections two to four, each added when its button is tapped.
 * Each section's measured height and the scroll position go into the default SharedPreferences,
 * and the shared Globals flags select the path: on a bookmark return, onCreate rebuilds as many
 * sections as the saved position needs and scrolls back to it. onScrollChanged changes the
 * background alphas, gives the intro view a parallax shift, and resets the last zoomed image. The
 * back press and onDestroy store the bookmark; the back press also plays the reveal in reverse and
 * frees the images.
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

public class Chapter2 extends AppCompatActivity implements ObservableScrollViewCallbacks {
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Handler mHandler;
    private Typeface infinity;
    private DisplayMetrics displayMetrics;
    private ObservableScrollView mScrollView;
    private View mImageView;
    public LinearLayout subchapter1;
    private LinearLayout subchapter2;
    private LinearLayout subchapter3;
    private LinearLayout subchapter4;
    private CircularProgressButton btn;
    private CircularProgressButton btn2;
    private CircularProgressButton btn3;
    private Bitmap icon;
    /**
     * Set by each image's scale listener and cleared by the next scroll event. Only the most
     * recently zoomed image is remembered, so an earlier zoomed image is not reset if another was
     * zoomed after it.
     */
    private  boolean scaled;
    private int scaledViewID;
    private LinearLayout root;
    private GifImageView gif1;
    /**
     * View tag that marks a PhotoView as zoomable; getViewsByTag compares it with equals.
     */
    private String tag = "scalableimage";
    /**
     * Intent extra keys holding the reveal centre in pixels. The reveal runs only when both extras
     * are present.
     */
    public static final String EXTRA_CIRCULAR_REVEAL_X = "EXTRA_CIRCULAR_REVEAL_X";
    public static final String EXTRA_CIRCULAR_REVEAL_Y = "EXTRA_CIRCULAR_REVEAL_Y";
    private View rootLayout;
    /**
     * Reveal centre kept so that unRevealActivity can shrink the circle back to the same point; it
     * stays 0 when the extras were absent.
     */
    private int revealX;
    private int revealY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Activity Settings
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_chapter2);

        gif1=(GifImageView)findViewById(R.id.gif1);

        //for low memory usage from gifs in view
        Drawable d = gif1.getDrawable();
        // Frees the GIF set in the layout as the image source before a new GifDrawable is set as
        // the background. The source and the background are separate slots, so this recycle does
        // not touch the new drawable.
        if (d instanceof GifDrawable) {
            GifDrawable g = ((GifDrawable) d);
            g.recycle();
        }
        try {
            gif1.setBackground(new GifDrawable(getResources(),R.drawable.anim2));
        } catch (IOException e) {
        }

        final Intent intent = getIntent();
        rootLayout = findViewById(R.id.linear0);
        // Reveal only on a fresh start (not a recreation), on API 21 or later, and only when both
        // coordinates were passed; in every other case the root is shown at once.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                intent.hasExtra(EXTRA_CIRCULAR_REVEAL_X) && intent.hasExtra(EXTRA_CIRCULAR_REVEAL_Y)) {
            // Hidden until the reveal starts, so the content does not flash before the circle
            // grows.
            rootLayout.setVisibility(View.INVISIBLE);
            revealX = intent.getIntExtra(EXTRA_CIRCULAR_REVEAL_X, 0);
            revealY = intent.getIntExtra(EXTRA_CIRCULAR_REVEAL_Y, 0);
            ViewTreeObserver viewTreeObserver = rootLayout.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                // The reveal radius depends on the root's width and height, which are zero until
                // the first layout pass. The listener removes itself so the reveal plays only
                // once.
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                            revealActivity(revealX, revealY);
                            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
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
        // Background alpha is on a 0 to 255 scale, so 150 is about 59% opaque.
        btn.getBackground().setAlpha(150);
        btn.setTypeface(infinity);
        btn2.getBackground().setAlpha(150);
        btn2.setTypeface(infinity);
        btn3.getBackground().setAlpha(150);
        btn3.setTypeface(infinity);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();

        //animation of buttons
        icon = BitmapFactory.decodeResource(getResources(), R.drawable.pointer);

        mHandler = new Handler();

        TextView header = (TextView) findViewById(R.id.header);
        TextView subheader1 = (TextView) findViewById(R.id.subheader1);
        header.setTypeface(infinity);
        subheader1.setTypeface(infinity);

        displayMetrics = new DisplayMetrics();
        // Kept for the show methods, which use heightPixels to scroll about one screen down after
        // a section opens.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mImageView = findViewById(R.id.introView);
        mScrollView = (ObservableScrollView) findViewById(R.id.scroll1);
        // Registers this activity so that onScrollChanged is called as the list scrolls.
        mScrollView.setScrollViewCallbacks(this);

        //animation of header
        Interpolator customInterpolator = PathInterpolatorCompat.create(0.17f, 0.67f, 0.83f, 0.67f);
        int mainHeaderAnimDuration = 1000;
        // Start offset of both slides, 230dp below the final position; at density 2 that is 460px.
        float distance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 230, getResources().getDisplayMetrics());

        LinearLayout textBody = (LinearLayout) findViewById(R.id.textbody);
        DocumentView bodyText = (DocumentView) findViewById(R.id.p1);
        // Body text and subheader fade to full opacity from 700ms to 1200ms after creation.
        bodyText.animate().alpha(1).setStartDelay(700).setDuration(500);
        subheader1.animate().alpha(1).setStartDelay(700).setDuration(500);

        AnimationSet set = new AnimationSet(true);
        Animation trAnimation = new TranslateAnimation(0, 0, distance, 0);
        trAnimation.setDuration(mainHeaderAnimDuration);
        trAnimation.setInterpolator(customInterpolator);
        set.addAnimation(trAnimation);
        // Header rises from 230dp below to its place over 1000ms.
        header.startAnimation(set);

        //animation of text body
        AnimationSet set2 = new AnimationSet(true);
        Animation trAnimation2 = new TranslateAnimation(0, 0, distance, 0);
        trAnimation2.setDuration(500);
        // The body slide waits 600ms and then runs 500ms, so it ends at 1100ms, shortly after the
        // header's 1000ms slide.
        trAnimation2.setStartOffset(600);
        trAnimation2.setInterpolator(customInterpolator);
        set2.addAnimation(trAnimation2);
        textBody.startAnimation(set2);

        //make text sections transparent
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout bodywrapper = (LinearLayout) findViewById(R.id.bodywrapper);
                bodywrapper.setBackgroundColor(Color.TRANSPARENT);
            }
        }, mainHeaderAnimDuration);

        //scroll coming from bookmark
        int gifHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
        int tolerance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
        // Missing keys read as 0. A 0 height means the section was not opened since the last fresh
        // visit cleared the keys.
        int bookmarkScrollY = preferences.getInt("ScrollPosition", 0);
        int subsubchapter1Height = preferences.getInt("subsubchapter1Height", 0);
        int subsubchapter2Height = preferences.getInt("subsubchapter2Height", 0);
        int subsubchapter3Height = preferences.getInt("subsubchapter3Height", 0);
        int subsubchapter4Height = preferences.getInt("subsubchapter4Height", 0);

        // The flag is set elsewhere before this screen opens from a bookmark; the delayed scroll
        // below clears it.
        if (Globals.fromBookmark) {
            // The saved scroll position picks how many sections to rebuild. Each threshold adds
            // the stored section heights to 320dp minus 200dp. Example: at density 2 that is 640 -
            // 400 = 240px, plus subsubchapter1Height. A height that was never saved reads as 0: that
            // section was not opened, so no section from it on is rebuilt.
            if (subsubchapter2Height == 0 || bookmarkScrollY <= gifHeight - tolerance + subsubchapter1Height) {
                // Saved position lies within the first section, so only that section and its open
                // button stay.
                subchapter2.setVisibility(View.GONE);
                subchapter3.setVisibility(View.GONE);
                subchapter4.setVisibility(View.GONE);
                btn2.setVisibility(View.GONE);
                btn3.setVisibility(View.GONE);
            } else if (subsubchapter3Height == 0 || bookmarkScrollY <= gifHeight - tolerance + subsubchapter1Height + subsubchapter2Height) {
                // Rebuilds section two. btn is hidden and btn2 stays so the reader can open
                // section three.
                View child = getLayoutInflater().inflate(R.layout.subchapter2_2, null);
                subchapter2.addView(child);
                header.setTypeface(infinity);
                // subheader2 comes from the layout just inflated and can be found only after it is
                // added to subchapter2.
                TextView subheader2 = (TextView) findViewById(R.id.subheader2);
                subheader2.setTypeface(infinity);
                subchapter3.setVisibility(View.GONE);
                subchapter4.setVisibility(View.GONE);
                btn.setVisibility(View.GONE);
                btn3.setVisibility(View.GONE);

                // New LinearLayout params are built from the existing ones so the width and height
                // are kept and only the margins change.
                ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(subchapter2.getLayoutParams());
                // The top margin is 100 raw pixels. The bottom margin of subchapter4 is 100dp.
                marginParams.setMargins(0, 100, 0, 0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(marginParams);
                subchapter2.setLayoutParams(layoutParams);
            } else if (subsubchapter4Height == 0 || bookmarkScrollY <= gifHeight - tolerance + subsubchapter1Height + subsubchapter2Height + subsubchapter3Height) {
                View child = getLayoutInflater().inflate(R.layout.subchapter2_2, null);
                subchapter2.addView(child);
                header.setTypeface(infinity);

                View child2 = getLayoutInflater().inflate(R.layout.subchapter2_3, null);
                subchapter3.addView(child2);

                btn.setVisibility(View.GONE);
                btn2.setVisibility(View.GONE);
                subchapter4.setVisibility(View.GONE);

                ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(subchapter2.getLayoutParams());
                marginParams.setMargins(0, 100, 0, 0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(marginParams);
                subchapter2.setLayoutParams(layoutParams);
                // One params object is given to both containers, so both get the same size and the
                // 100px top margin.
                subchapter3.setLayoutParams(layoutParams);

                TextView subheader2 = (TextView) findViewById(R.id.subheader2);
                subheader2.setTypeface(infinity);
            } else {
                // The position is past the first three thresholds and every height is stored, so
                // all sections are rebuilt and no open button remains.
                View child = getLayoutInflater().inflate(R.layout.subchapter2_2, null);
                subchapter2.addView(child);
                header.setTypeface(infinity);

                View child2 = getLayoutInflater().inflate(R.layout.subchapter2_3, null);
                subchapter3.addView(child2);

                View child3 = getLayoutInflater().inflate(R.layout.subchapter2_4, null);
                subchapter4.addView(child3);

                btn.setVisibility(View.GONE);
                btn2.setVisibility(View.GONE);
                btn3.setVisibility(View.GONE);

                ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(subchapter2.getLayoutParams());
                marginParams.setMargins(0, 100, 0, 0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(marginParams);
                subchapter2.setLayoutParams(layoutParams);
                subchapter3.setLayoutParams(layoutParams);

                ViewGroup.MarginLayoutParams marginParams2 = new ViewGroup.MarginLayoutParams(subchapter4.getLayoutParams());
                // The last section gets a 100dp bottom margin, about 200px at density 2, in
                // addition to the 100px top margin.
                marginParams2.setMargins(0, 100, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(marginParams2);
                subchapter4.setLayoutParams(layoutParams2);

                TextView subheader2 = (TextView) findViewById(R.id.subheader2);
                subheader2.setTypeface(infinity);
            }
            // The 800ms delay gives the rebuilt sections time to lay out so the saved offset lands
            // on the content. Clearing the flag makes the next creation start fresh.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScrollView.smoothScrollTo(0, preferences.getInt("ScrollPosition", 0));
                    Globals.fromBookmark = false;
                }
            }, 800);
        } else {
            // Fresh visit: only the first section and its button are shown.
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
        //find all scalable images in the body
        root = (LinearLayout) findViewById(R.id.linearbody);
        // getViewsByTag returns view ids as decimal strings, which are parsed back to find each
        // PhotoView.
        ArrayList<String> scalableList = getViewsByTag(root, tag);
        //remember the zoomed image so scrolling can reset its scale
        for (int k = 0; k < scalableList.size(); k++) {
            int id = Integer.parseInt(scalableList.get(k));
            final PhotoView scalable = (PhotoView) findViewById(id);
            scalable.setOnScaleChangeListener(new OnScaleChangedListener() {
                @Override
                public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                    scaled = true;
                    scaledViewID = scalable.getId();
                }
            });
            // Limits zoom to twice the image's base scale.
            scalable.setMaximumScale(2);
        }
    }

    /**
     * Runs on every scroll step: it resets a zoomed image, fades the colours, and moves the intro
     * view for parallax.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

        final int colorTextBody = getResources().getColor(R.color.bodybackground);
        final int colorMain = getResources().getColor(R.color.dark);
        LinearLayout linearbody = (LinearLayout) findViewById(R.id.linearbody);

        // Any scroll after a zoom snaps the last zoomed image back to scale 1, once, then clears
        // the flag.
        if (scaled) {
            scaled = false;
            PhotoView image = (PhotoView) findViewById(scaledViewID);
            image.setScale(1f);
        }

        float density = this.getResources().getDisplayMetrics().density;

        float alpha;
        // Threshold is 550dp with 0.5 added for rounding; at density 2 that is 1100.5px. Above it,
        // the body background is fully transparent and the scroll view background is fully opaque
        // dark.
        if (scrollY < 550 * density + 0.5f) {
            int bodyColor = ScrollUtils.getColorWithAlpha(0, colorTextBody);
            int mainColor = ScrollUtils.getColorWithAlpha(1, colorMain);
            linearbody.setBackgroundColor(bodyColor);
            mScrollView.setBackgroundColor(mainColor);
        } else {
            // Alpha grows by 1 for every 1800px past the threshold and is capped at 0.8. Example
            // at density 2 and scrollY 2000: (2000 - 1100.5) / 1800 ≈ 0.50. The body alpha is then
            // 0.50 and the dark alpha is 1.25 - 0.50 = 0.75; at the cap the dark alpha is 0.45.
            alpha = (scrollY - (550 * density + 0.5f)) / 1800;
            alpha = Math.min(0.8f, alpha);
            int bodyColor = ScrollUtils.getColorWithAlpha(alpha, colorTextBody);
            int mainColor = ScrollUtils.getColorWithAlpha(1.25f - alpha, colorMain);
            linearbody.setBackgroundColor(bodyColor);
            mScrollView.setBackgroundColor(mainColor);
        }
        // The intro view moves down half as far as the content scrolls; integer division rounds
        // down, so scrollY 301 gives 150.
        mImageView.setTranslationY(scrollY / 2);

    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    /**
     * Walks the tree depth first. A group's matching descendants are added before the group
     * itself, and only views whose tag equals the given string are collected. Returns an empty
     * list when nothing matches.
     */
    public ArrayList<String> getViewsByTag(ViewGroup root, String tag) {
        ArrayList<String> views = new ArrayList<String>();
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

    protected void revealActivity(int x, int y) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // End radius is 10% more than the root's longer side; for a 1080x1920 root that is
            // 2112px.
            float finalRadius = (float) (Math.max(rootLayout.getWidth(), rootLayout.getHeight()) * 1.1);
            // create the animator for this view (the start radius is zero)
            Animator circularReveal = ViewAnimationUtils.createCircularReveal( rootLayout, x, y, 0, finalRadius);
            circularReveal.setDuration(500);
            // make the view visible and start the animation
            circularReveal.setInterpolator(new AccelerateInterpolator());
            rootLayout.setVisibility(View.VISIBLE);
            circularReveal.start();
        } else {
            // Below API 21 there is no circular reveal, so the activity simply ends.
            finish();
        }
    }

    /**
     * Plays the entry reveal backwards, from the full radius down to 0 at the stored centre, over
     * 400ms. It hides the root and finishes only when the animation ends; below API 21 it finishes
     * at once.
     */
    protected void unRevealActivity() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            finish();
        } else {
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
    }

    /**
     * Opens section two: it inflates the section, stores 2 under the "subchapter" key, and starts
     * the button's progress animation. The section starts at alpha 0. After 200ms the button
     * completes and shrinks while the section fades in and rises 100dp. After another 500ms the
     * list scrolls and the heights are stored.
     */
    public void show2(View view) {
        View child = getLayoutInflater().inflate(R.layout.subchapter2_2, null);
        subchapter2.addView(child);
        TextView subheader2 = (TextView) findViewById(R.id.subheader2);
        // The subheader exists only after the inflated layout is added, so the font is set here
        // and not in onCreate.
        subheader2.setTypeface(infinity);

        editor.putInt("subchapter",2);
        editor.commit();

        btn.startAnimation();
        subchapter2.setVisibility(View.VISIBLE);
        // btn2 is shown at once so the button for the next section is ready below the new content.
        btn2.setVisibility(View.VISIBLE);

        subchapter2.setAlpha(0f);

        mHandler.postDelayed(new Runnable() {
            public void run() {
                btn.doneLoadingAnimation(1, icon);
                btn.animate().alpha(0).scaleX(0).scaleY(0).setDuration(500);

                subchapter2.animate().alpha(1).setDuration(500);
                // A separate animate() call on the same view; the translation and the fade above
                // both run over 500ms.
                subchapter2.animate().translationY(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics()))
                        .setDuration(500);

                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        btn.doneLoadingAnimation(500000, icon);
                        int scrollY = mScrollView.getScrollY();
                        // Scrolls down one screen height less 100dp. Example at density 2 on a
                        // 1920px screen: -200 + 1920 = 1720px further.
                        int extraY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics())
                                +displayMetrics.heightPixels;
                        mScrollView.smoothScrollTo(0,scrollY+extraY);
                        btn.revertAnimation();
                        btn.requestLayout();

                        // Heights are measured 700ms after the tap, once the section is laid out.
                        // They feed the bookmark thresholds in onCreate, which need the first two
                        // stored to rebuild section two.
                        editor.putInt("subsubchapter1Height", subchapter1.getHeight());
                        editor.putInt("subsubchapter2Height", subchapter2.getHeight());
                        editor.commit();

                        // INVISIBLE and not GONE, so the button's space stays and the layout does
                        // not jump.
                        btn.setVisibility(View.INVISIBLE);

                        // Re-scans the tree so that the PhotoViews in the inflated section also
                        // get the zoom limit and the scale listener. Images already handled just
                        // get a new, identical listener.
                        ArrayList<String> scalableList = getViewsByTag(root, tag);
                        for (int k = 0; k < scalableList.size(); k++) {
                            int id = Integer.parseInt(scalableList.get(k));
                            final PhotoView scalable = (PhotoView) findViewById(id);
                            scalable.setMaximumScale(2);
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
     * Opens section three in the same two-step sequence as show2. Here the rise and the fade run
     * in one animate() chain, and only this section's height is stored.
     */
    public void show3(View view) {
        View child = getLayoutInflater().inflate(R.layout.subchapter2_3, null);
        subchapter3.addView(child);

        editor.putInt("subchapter",3);
        editor.commit();

        btn2.startAnimation();
        subchapter3.setVisibility(View.VISIBLE);
        // Makes btn3 visible so the last section can be opened next.
        btn3.setVisibility(View.VISIBLE);

        subchapter3.setAlpha(0f);

        mHandler.postDelayed(new Runnable() {
            public void run() {
                btn2.doneLoadingAnimation(1, icon);
                btn2.animate().alpha(0).scaleX(0).scaleY(0).setDuration(500);

                subchapter3.animate().translationY(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics()))
                        .alpha(1)
                        .setDuration(500);

                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        btn2.doneLoadingAnimation(500000, icon);
                        int scrollY = mScrollView.getScrollY();
                        int extraY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics())
                                +displayMetrics.heightPixels;
                        mScrollView.smoothScrollTo(0,scrollY+extraY);
                        btn2.revertAnimation();

                        // The third section's height is the last term of the range that leads
                        // onCreate to rebuild sections two and three.
                        editor.putInt("subsubchapter3Height", subchapter3.getHeight());
                        editor.commit();

                        btn2.setVisibility(View.INVISIBLE);

                        ArrayList<String> scalableList = getViewsByTag(root, tag);
                        for (int k = 0; k < scalableList.size(); k++) {
                            int id = Integer.parseInt(scalableList.get(k));
                            final PhotoView scalable = (PhotoView) findViewById(id);
                            scalable.setMaximumScale(2);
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
     * Opens the last section in the same sequence as show2 and show3; no further button is shown.
     */
    public void show4(View view) {
        View child = getLayoutInflater().inflate(R.layout.subchapter2_4, null);
        subchapter4.addView(child);

        editor.putInt("subchapter",4);
        editor.commit();

        btn3.startAnimation();
        subchapter4.setVisibility(View.VISIBLE);

        subchapter4.setAlpha(0f);

        mHandler.postDelayed(new Runnable() {
            public void run() {
                btn3.doneLoadingAnimation(1, icon);
                btn3.animate().alpha(0).scaleX(0).scaleY(0).setDuration(500);

                subchapter4.animate().translationY(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics()))
                        .alpha(1)
                        .setDuration(500);

                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        btn3.doneLoadingAnimation(500000, icon);
                        int scrollY = mScrollView.getScrollY();
                        int extraY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics())
                                +displayMetrics.heightPixels;
                        mScrollView.smoothScrollTo(0,scrollY+extraY);
                        btn3.revertAnimation();

                        // With this height stored, a bookmark past the third threshold rebuilds
                        // every section.
                        editor.putInt("subsubchapter4Height", subchapter4.getHeight());
                        editor.commit();

                        btn3.setVisibility(View.INVISIBLE);

                        ArrayList<String> scalableList = getViewsByTag(root, tag);
                        for (int k = 0; k < scalableList.size(); k++) {
                            int id = Integer.parseInt(scalableList.get(k));
                            final PhotoView scalable = (PhotoView) findViewById(id);
                            scalable.setMaximumScale(2);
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
     * Stores the bookmark: the flag, the scroll offset in pixels and in dp, and this class name.
     * It then starts the 400ms reverse reveal. The cleanup runs 500ms later, after that animation,
     * so the images vanish only once the screen is covered.
     */
    @Override
    public void onBackPressed() {
        Globals.fromChapter2 = true;
        editor.putBoolean("bookmarkTrue", true);
        editor.putInt("ScrollPosition", mScrollView.getScrollY());
        // Same offset in dp, density independent: 1500px at density 2 is stored as 750.
        editor.putInt("ScrollPositionDIP", (int) (mScrollView.getScrollY() / getResources().getDisplayMetrics().density));
        editor.putString("ActivityName", Chapter2.class.getName());
        editor.commit();
        unRevealActivity();
        btn.dispose();
        btn2.dispose();
        btn3.dispose();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> scalableList = getViewsByTag(root, tag);
                for (int k = 0; k < scalableList.size(); k++) {
                    int id = Integer.parseInt(scalableList.get(k));
                    PhotoView scalable = (PhotoView) findViewById(id);
                    // Drops each zoomable image's drawable before the screen closes.
                    scalable.setImageDrawable(null);
                }
                Drawable d = gif1.getBackground();
                if (d instanceof GifDrawable) {
                    GifDrawable g = ((GifDrawable) d);
                    g.recycle();
                }
                gif1.removeCallbacks(null);
                gif1.destroyDrawingCache();
                gif1.setBackground(null);
                finish();
                mHandler.removeCallbacksAndMessages(null);
        }}, 500);
    }

    @Override
    protected void onDestroy() {
        // Saves the bookmark here too, so it is kept even when the screen is destroyed without a
        // back press; the dp value is not written on this path.
        editor.putBoolean("bookmarkTrue", true);
        editor.putInt("ScrollPosition", mScrollView.getScrollY());
        editor.putString("ActivityName", Chapter2.class.getName());
        editor.commit();
        btn.dispose();
        btn2.dispose();
        btn3.dispose();
        // Delayed steps still waiting would run against the destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
