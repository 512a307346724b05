/*
 * Runs the chapter 3 reading screen: a circular reveal on entry, sliding intro text, a parallax
 * header and a scroll-driven background fade. Three buttons unlock subchapters 2 to 4 in turn,
 * since each show method makes the next button visible, and each unlock inflates a layout,
 * animates it in and stores section heights. When the screen is opened from a bookmark, onCreate
 * compares the saved scroll position with those stored heights to rebuild the sections without
 * animation, then scrolls back. Leaving through back or destroy saves the scroll position for the
 * next bookmark visit. Zoomable PhotoViews are found by tag and shrink back to normal size when
 * the user scrolls.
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
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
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
 * The scroll callbacks are set on mScrollView in onCreate; only onScrollChanged does any work.
 */
public class Chapter3 extends AppCompatActivity implements ObservableScrollViewCallbacks {
    private ObservableScrollView mScrollView;
    private View mImageView;
    private Typeface infinity;
    private Bitmap icon;
    private Handler mHandler;
    private DisplayMetrics displayMetrics;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Set by every scale listener and cleared by onScrollChanged. Only the last zoomed view is
     * remembered, so only that one is reset by the next scroll.
     */
    private boolean scaled;
    private int scaledViewID;
    /**
     * Compared with each view's tag in getViewsByTag to pick out the PhotoViews that get zoom
     * handling.
     */
    private String tag = "scalableimage";
    /**
     * show2 animates btn, show3 animates btn2 and show4 animates btn3; each show method makes the
     * next button visible.
     */
    private CircularProgressButton btn, btn2, btn3;
    /**
     * Its height is stored by show2 and is the first term of every bookmark threshold in onCreate.
     */
    public LinearLayout subchapter1;
    private LinearLayout subchapter2, subchapter3, subchapter4;
    private LinearLayout root;
    private GifImageView gif1;
    // For Circular reveal animation
    public static final String EXTRA_CIRCULAR_REVEAL_X = "EXTRA_CIRCULAR_REVEAL_X";
    public static final String EXTRA_CIRCULAR_REVEAL_Y = "EXTRA_CIRCULAR_REVEAL_Y";
    private View rootLayout;
    /**
     * Set only on the reveal path of onCreate. Otherwise both stay 0, and unRevealActivity shrinks
     * the circle toward the top-left corner.
     */
    private int revealX;
    private int revealY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the window lay out beyond the screen bounds, so content can extend under the system
        // bars.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_chapter3);

        // Initializing gifImageView and setting the background
        gif1 = (GifImageView) findViewById(R.id.gif1);
        // Any GifDrawable already in the view is recycled before the animated background replaces
        // it. An IOException while loading anim3 is swallowed, so the view is then left without
        // that background.
        Drawable d = gif1.getDrawable();
        if (d instanceof GifDrawable) {
            GifDrawable gifDrawable = (GifDrawable) d;
            gifDrawable.recycle();
        }
        try {
            gif1.setBackground(new GifDrawable(getResources(), R.drawable.anim3));
        } catch (IOException e) {
        }

        // Getting our extras from the intent
        final Intent intent = getIntent();
        // Root of the reveal animations, both on entry and on exit.
        rootLayout = findViewById(R.id.linear0);

        // The reveal runs only on a fresh start (not a restore), on API 21 or newer, and only when
        // both coordinates were passed. In every other case the layout is shown at once.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                intent.hasExtra(EXTRA_CIRCULAR_REVEAL_X) && intent.hasExtra(EXTRA_CIRCULAR_REVEAL_Y)) {
            rootLayout.setVisibility(View.INVISIBLE);

            revealX = intent.getIntExtra(EXTRA_CIRCULAR_REVEAL_X, 0);
            revealY = intent.getIntExtra(EXTRA_CIRCULAR_REVEAL_Y, 0);

            // The reveal radius needs the measured size of rootLayout, so it waits for the first
            // layout pass. The listener removes itself so the reveal runs only once.
            ViewTreeObserver viewTreeObserver = rootLayout.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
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

        // Setting typefaces
        infinity = Typeface.createFromAsset(getAssets(), "fonts/Infinity.ttf");

        // Including the subchapter layouts from layout folder
        subchapter1 = (LinearLayout) findViewById(R.id.chapter1_1);
        subchapter2 = (LinearLayout) findViewById(R.id.subchapter2);
        subchapter3 = (LinearLayout) findViewById(R.id.subchapter3);
        subchapter4 = (LinearLayout) findViewById(R.id.subchapter4);

        // Initializing buttons
        btn = (CircularProgressButton) findViewById(R.id.open2);
        btn2 = (CircularProgressButton) findViewById(R.id.open3);
        btn3 = (CircularProgressButton) findViewById(R.id.open4);

        //Setting typeface and background alpha
        btn.getBackground().setAlpha(150);
        btn.setTypeface(infinity);
        btn2.getBackground().setAlpha(150);
        btn2.setTypeface(infinity);
        btn3.getBackground().setAlpha(150);
        btn3.setTypeface(infinity);


        // Initializing for bookmark
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();

        // Icon used for animation of button when used to 'unlock' subchapters
        // Initializing Handler used for some performing some tasks at a later time
        icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.pointer);
        mHandler = new Handler();

        // Initializing height parameters
        displayMetrics = new DisplayMetrics();
        // Filled once here; the show methods use heightPixels to work out how far to scroll after
        // an unlock.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Initializing typefaces for text views
        TextView header = (TextView) findViewById(R.id.header);
        TextView subheader1 = (TextView) findViewById(R.id.subheader1);
        header.setTypeface(infinity);
        subheader1.setTypeface(infinity);

        // Initializing and starting image animations
        ImageView rotate1 = (ImageView) findViewById(R.id.starlight1web);
        ImageView rotate2 = (ImageView) findViewById(R.id.starlight2web);
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        Animation rotation2 = AnimationUtils.loadAnimation(this, R.anim.rotate2);
        rotate1.startAnimation(rotation);
        rotate2.startAnimation(rotation2);

        // Setting up the parallax effect
        mImageView = findViewById(R.id.introView);
        mScrollView = (ObservableScrollView) findViewById(R.id.scroll1);
        mScrollView.setScrollViewCallbacks(this);

        // Setting up intro animations
        final android.view.animation.Interpolator customInterpolator = PathInterpolatorCompat.create(.17f, .67f, .83f, .67f);
        final int mainHeaderAnimDuration = 1000;
        // The start offset of the header and body slides, 230 dp in pixels. At a density of 2 it
        // is 460 px, so both views start 460 px below their resting place and move up to it.
        final float distance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                230,
                getResources().getDisplayMetrics());

        // Initializing intro text views
        LinearLayout textBodyLayout = (LinearLayout) findViewById(R.id.textbody);
        DocumentView paragraph1 = (DocumentView) findViewById(R.id.p1);
        // The fades run from 700 ms to 1200 ms, overlapping the body slide that runs from 600 ms
        // to 1100 ms.
        paragraph1.animate().alpha(1.0f).setStartDelay(700).setDuration(500);
        subheader1.animate().alpha(1.0f).setStartDelay(700).setDuration(500);

        // Header  animation
        AnimationSet mainHeadingAnimation = new AnimationSet(true);
        // The header slides for the full mainHeaderAnimDuration of 1000 ms with no start offset.
        Animation translateAnimation = new TranslateAnimation(0, 0, distance, 0);
        translateAnimation.setDuration(mainHeaderAnimDuration);
        translateAnimation.setInterpolator(customInterpolator);
        mainHeadingAnimation.addAnimation(translateAnimation);
        header.startAnimation(mainHeadingAnimation);

        // Body animation
        AnimationSet mainParaAnimation = new AnimationSet(true);
        // The body starts 600 ms in and lasts 500 ms, so it finishes 100 ms after the header.
        Animation bodyTranslateAnimation = new TranslateAnimation(0, 0, distance, 0);
        bodyTranslateAnimation.setDuration(500);
        bodyTranslateAnimation.setStartOffset(600);
        bodyTranslateAnimation.setInterpolator(customInterpolator);
        mainParaAnimation.addAnimation(bodyTranslateAnimation);
        textBodyLayout.startAnimation(mainParaAnimation);

        // Setting background color of body - removing background after animation is complete
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout bodywrapper = (LinearLayout) findViewById(R.id.bodywrapper);
                bodywrapper.setBackgroundColor(Color.TRANSPARENT);
            }
        }, mainHeaderAnimDuration);

        // Thresholds used to decide which subchapters the bookmarked position has unlocked
        int gifHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                320,
                getResources().getDisplayMetrics());
        int tolerance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                200,
                getResources().getDisplayMetrics());

        // Profile variables from preferences
        int scrollPosition = preferences.getInt("ScrollPosition", 0);
        int subsubchapter1Height = preferences.getInt("subsubchapter1Height", 0);
        int subsubchapter2Height = preferences.getInt("subsubchapter2Height", 0);
        int subsubchapter3Height = preferences.getInt("subsubchapter3Height", 0);
        int subsubchapter4Height = preferences.getInt("subsubchapter4Height", 0);

        // Checking if we reached Chapter3 from bookmark or not
        if (Globals.fromBookmark == true) {
            // Position at bookmark only shows subchapter 1
            if (subsubchapter2Height == 0 || scrollPosition <= gifHeight - tolerance + subsubchapter1Height) {
                subchapter2.setVisibility(View.GONE);
                subchapter3.setVisibility(View.GONE);
                subchapter4.setVisibility(View.GONE);
                btn2.setVisibility(View.GONE);
                btn3.setVisibility(View.GONE);
            }
            // Position at bookmark unlocks subchapter 2
            else if (subsubchapter3Height == 0 || scrollPosition <= gifHeight - tolerance + subsubchapter1Height + subsubchapter2Height) {
                // The layout is inflated with a null parent, so addView gives it the container's
                // default layout params.
                View newLayout = getLayoutInflater().inflate(R.layout.subchapter3_2, null);
                subchapter2.addView(newLayout);

                // Typeface for header
                header.setTypeface(infinity);

                subchapter3.setVisibility(View.GONE);
                subchapter4.setVisibility(View.GONE);
                btn.setVisibility(View.GONE);
                btn3.setVisibility(View.GONE);


                // Setting margins for subchapter 2
                ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(subchapter2.getLayoutParams());
                marginParams.setMargins(0, 100, 0, 0);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(marginParams);
                subchapter2.setLayoutParams(layoutParams2);
            }
            // Position at bookmark unlocks subchapter 3
            else if (subsubchapter4Height == 0 || scrollPosition <= gifHeight - tolerance + subsubchapter1Height + subsubchapter2Height + subsubchapter3Height) {
                View newLayout = getLayoutInflater().inflate(R.layout.subchapter3_2, null);
                subchapter2.addView(newLayout);

                // Typeface for header
                header.setTypeface(infinity);

                newLayout = getLayoutInflater().inflate(R.layout.subchapter3_3, null);
                subchapter3.addView(newLayout);

                btn.setVisibility(View.GONE);
                btn2.setVisibility(View.GONE);
                subchapter4.setVisibility(View.GONE);

                // Setting margins for subchapter 2
                ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(subchapter2.getLayoutParams());
                marginParams.setMargins(0, 100, 0, 0);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(marginParams);
                subchapter2.setLayoutParams(layoutParams2);

                // Setting margins for subchapter 3
                subchapter3.setLayoutParams(layoutParams2);
            }
            // Position at bookmark unlocks subchapter 4 := all subchapters unlocked
            else {
                View newLayout = getLayoutInflater().inflate(R.layout.subchapter3_2, null);
                subchapter2.addView(newLayout);

                // Typeface for header
                header.setTypeface(infinity);

                newLayout = getLayoutInflater().inflate(R.layout.subchapter3_3, null);
                subchapter3.addView(newLayout);


                newLayout = getLayoutInflater().inflate(R.layout.subchapter3_4, null);
                subchapter4.addView(newLayout);

                btn.setVisibility(View.GONE);
                btn2.setVisibility(View.GONE);
                btn3.setVisibility(View.GONE);

                // Setting margins for subchapter 2
                ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(subchapter2.getLayoutParams());
                marginParams.setMargins(0, 100, 0, 0);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(marginParams);
                subchapter2.setLayoutParams(layoutParams2);

                // Setting margins for subchapter 3
                subchapter3.setLayoutParams(layoutParams2);

                // Setting margins for subchapter 4
                ViewGroup.MarginLayoutParams marginParams2 = new ViewGroup.MarginLayoutParams(subchapter4.getLayoutParams());
                // 100 dp converted to pixels, for example 300 px at a density of 3, is used only
                // as the bottom margin.
                float bottomPadding = 100;
                bottomPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        bottomPadding,
                        getResources().getDisplayMetrics());
                marginParams2.setMargins(0, 100, 0, (int) bottomPadding);
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(marginParams2);
                subchapter4.setLayoutParams(layoutParams3);

                // Typeface for header
                TextView header4 = (TextView) findViewById(R.id.subheader4);
                header4.setTypeface(infinity);
            }

            // Navigating down to the last read position according to bookmark
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScrollView.smoothScrollTo(0, preferences.getInt("ScrollPosition", 0));
                    Globals.fromBookmark = false;
                }
            }, 800);
        }
        // Default State
        else {
            // Default state: only subchapter 1 and btn are shown, so sections must be unlocked in
            // order through the buttons.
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

        // Implementing pinch/zoom effect on scalable elements
        root = (LinearLayout) findViewById(R.id.linearbody);

        // This finds only the views that exist now, so each show method repeats the scan after
        // adding its section.
        final ArrayList<String> idList = getViewsByTag(root, tag);
        for (int i = 0; i < idList.size(); i++) {
            int photoViewId = Integer.parseInt(idList.get(i));
            final PhotoView scalable = (PhotoView) findViewById(photoViewId);
            scalable.setOnScaleChangeListener(new OnScaleChangedListener() {
                @Override
                public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                    scaled = true;
                    scaledViewID = scalable.getId();

                }
            });
            // Pinch zoom is capped at twice the normal size.
            scalable.setMaximumScale(2.0f);
        }
    }

    /**
     * This method is called on every scroll change. It undoes any zoom, sets the body and scroll
     * view background alphas from scrollY, and moves the intro image for the parallax effect.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Onscroll behaviour of the scroll listener

        // Setting colors to transition to when object is initially on screen
        int bodyBackground = getResources().getColor(R.color.bodybackground);
        int darkColor = getResources().getColor(R.color.dark);
        LinearLayout linear = (LinearLayout) findViewById(R.id.linearbody);

        // Resetting a zoomed image back to its normal size once the user scrolls
        if (scaled == true) {
            scaled = false;
            PhotoView image = (PhotoView) findViewById(scaledViewID);
            image.setScale(1.0f);
        }

        // Background colors only start transitioning after about 550 dp of scrolling
        float scale = getResources().getDisplayMetrics().density;
        if (scrollY < (550 * scale + 0.5f)) {
            linear.setBackgroundColor(ScrollUtils.getColorWithAlpha(0, bodyBackground));
            mScrollView.setBackgroundColor(ScrollUtils.getColorWithAlpha(1, darkColor));
        } else {
            float alpha = Math.min(0.8f, (scrollY - (550 * scale + 0.5f)) / 1800);
            linear.setBackgroundColor(ScrollUtils.getColorWithAlpha(alpha, bodyBackground));
            mScrollView.setBackgroundColor(ScrollUtils.getColorWithAlpha(1.25f - alpha, darkColor));
        }
        // The image moves down by half the scroll distance, so it appears to scroll at half speed.
        // Integer division drops the remainder: a scrollY of 301 gives 150.
        mImageView.setTranslationY(scrollY / 2);
    }

    /**
     * Walks the tree depth first. A group's matching descendants are listed before the group
     * itself. The result holds the decimal ids of every view whose tag equals the given tag, and
     * tags that are not equal by equals, such as non-String objects, never match.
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

    /**
     * Empty, because the callback interface requires it.
     */
    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    /**
     * Grows a circle from (x, y) with radius 0 to 1.1 times the larger side of rootLayout, for
     * example 2112 for a 1080 x 1920 layout, over 500 ms with accelerating speed.
     */
    protected void revealActivity(int x, int y) {
        float finalRadius = (float) (Math.max(rootLayout.getWidth(), rootLayout.getHeight()) * 1.1);

        // Creating reveal animation
        Animator circularReveal = ViewAnimationUtils.createCircularReveal(rootLayout, x, y, 0, finalRadius);
        circularReveal.setDuration(500);
        circularReveal.setInterpolator(new AccelerateInterpolator());

        // Making view visible then starting animation
        rootLayout.setVisibility(View.VISIBLE);
        circularReveal.start();
    }

    /**
     * Runs the reveal in reverse, shrinking the circle toward revealX and revealY over 400 ms. The
     * listener then hides the layout and finishes the activity.
     */
    protected void unRevealActivity() {
        // Circular reveal needs API 21, so older versions close at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            finish();
            return;
        }
        float finalRadius = (float) (Math.max(rootLayout.getWidth(), rootLayout.getHeight()) * 1.1);
        // Creating reveal animation
        Animator circularReveal = ViewAnimationUtils.createCircularReveal(
                rootLayout, revealX, revealY, finalRadius, 0);
        circularReveal.setDuration(400);
        // Hiding the view and finishing when circular reveal is done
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
     * Unlocks subchapter 2. The steps are: inflate and save the section number, start the button's
     * loading animation, then after 200 ms shrink the button and fade the section in. After
     * another 500 ms it scrolls down, stores heights for the bookmark thresholds, hides the button
     * and rescans for zoomable images.
     */
    public void show2(View view) {
        // Adding the subchapter layout
        View newLayout = getLayoutInflater().inflate(R.layout.subchapter3_2, null);
        subchapter2.addView(newLayout);
        TextView header = (TextView) findViewById(R.id.header);
        header.setTypeface(infinity);

        // Updating preferences
        editor.putInt("subchapter", 2);
        editor.commit();

        // Starting the animation for the subchapter buttons
        btn.startAnimation();

        // btn2 becomes visible here, which is what allows show3 to be reached next.
        subchapter2.setVisibility(View.VISIBLE);
        btn2.setVisibility(View.VISIBLE);
        // The section is made transparent right after it becomes visible, so its content appears
        // only through the fade below.
        subchapter2.setAlpha(0f);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                btn.doneLoadingAnimation(1, icon);
                btn.animate().alpha(0.0f).scaleX(0.0f).scaleY(0.0f).setDuration(500);
                subchapter2.animate().alpha(1.0f).setDuration(500);
                // Moves the section up by 100 dp (negative translation) while it fades in, both
                // over 500 ms.
                subchapter2.animate().translationY(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        -100,
                        getResources().getDisplayMetrics())).setDuration(500);

                // Reverting button after animation is over
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        btn.doneLoadingAnimation(500000, icon);
                        // Scrolling to position of our button
                        int currentPosition = mScrollView.getScrollY();
                        float scrollOffset = -100;
                        scrollOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                scrollOffset,
                                getResources().getDisplayMetrics());
                        int goTo = displayMetrics.heightPixels + (int) scrollOffset;
                        mScrollView.smoothScrollTo(0, currentPosition + goTo);

                        btn.revertAnimation();
                        btn.requestLayout();

                        // Updating preferences
                        editor.putInt("subsubchapter1Height", subchapter1.getHeight());
                        editor.putInt("subsubchapter2Height", subchapter2.getHeight());
                        editor.commit();

                        // Hiding the button
                        btn.setVisibility(View.INVISIBLE);

                        // Applying getViewsByTag function again
                        final ArrayList<String> idList = getViewsByTag(root, tag);
                        for (int i = 0; i < idList.size(); i++) {
                            int photoViewId = Integer.parseInt(idList.get(i));
                            final PhotoView scalable = (PhotoView) findViewById(photoViewId);
                            // Maximum zoom of scalable images = 2
                            scalable.setMaximumScale(2.0f);

                            // Finds the Id of our currently scaled image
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
     * Unlocks subchapter 3 with the same timing as show2 (200 ms, then 500 ms). It stores only
     * subchapter 3's height and makes btn3 visible.
     */
    public void show3(View view) {
        // Adding the subchapter layout
        View newLayout = getLayoutInflater().inflate(R.layout.subchapter3_3, null);
        subchapter3.addView(newLayout);

        // Updating preferences
        editor.putInt("subchapter", 3);
        editor.commit();

        btn2.startAnimation();

        // btn3 becoming visible here is the only way to show4 outside a bookmark visit.
        subchapter3.setVisibility(View.VISIBLE);
        btn3.setVisibility(View.VISIBLE);
        subchapter3.setAlpha(0f);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                btn2.doneLoadingAnimation(1, icon);
                btn2.animate().alpha(0.0f).scaleX(0.0f).scaleY(0.0f).setDuration(500);
                // Here translation and fade run on a single animator, both over 500 ms.
                subchapter3.animate().translationY(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        -100,
                        getResources().getDisplayMetrics())).alpha(1f).setDuration(500);

                // Reverting button after animation is over
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        btn2.doneLoadingAnimation(500000, icon);
                        // Scrolling to position of our button
                        int currentPosition = mScrollView.getScrollY();
                        float scrollOffset = -100;
                        scrollOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                scrollOffset,
                                getResources().getDisplayMetrics());
                        // Same distance as in show2: screen height minus 100 dp in pixels.
                        int goTo = displayMetrics.heightPixels + (int) scrollOffset;

                        mScrollView.smoothScrollTo(0, currentPosition + goTo);

                        btn2.revertAnimation();

                        // Updating preferences
                        editor.putInt("subsubchapter3Height", subchapter3.getHeight());
                        editor.commit();

                        // Hiding the button
                        btn2.setVisibility(View.INVISIBLE);

                        // Applying getViewsByTag function again
                        final ArrayList<String> idList = getViewsByTag(root, tag);
                        for (int i = 0; i < idList.size(); i++) {
                            int photoViewId = Integer.parseInt(idList.get(i));
                            final PhotoView scalable = (PhotoView) findViewById(photoViewId);
                            // Maximum zoom of scalable images = 2
                            scalable.setMaximumScale(2.0f);

                            // Finds the Id of our currently scaled image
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
     * Unlocks the last section. No further button is shown, and subchapter 4's height is stored
     * with the same timing as in the other show methods.
     */
    public void show4(View view) {
        // Adding the subchapter layout
        View newLayout = getLayoutInflater().inflate(R.layout.subchapter3_4, null);
        subchapter4.addView(newLayout);

        // Updating preferences
        editor.putInt("subchapter", 4);
        editor.commit();

        btn3.startAnimation();

        // subheader4 gets its font after the inflation above, the same order as in onCreate's last
        // bookmark branch.
        TextView header = (TextView) findViewById(R.id.subheader4);
        header.setTypeface(infinity);

        subchapter4.setVisibility(View.VISIBLE);
        subchapter4.setAlpha(0f);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                btn3.doneLoadingAnimation(1, icon);
                btn3.animate().alpha(0.0f).scaleX(0.0f).scaleY(0.0f).setDuration(500);
                subchapter4.animate().translationY(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        -100,
                        getResources().getDisplayMetrics())).alpha(1f).setDuration(500);

                // Reverting button after animation is over
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        btn3.doneLoadingAnimation(500000, icon);
                        // Scrolling to position of our button
                        int currentPosition = mScrollView.getScrollY();
                        float scrollOffset = -100;
                        scrollOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                scrollOffset,
                                getResources().getDisplayMetrics());
                        // Screen height minus 100 dp, as in show2 and show3.
                        int goTo = displayMetrics.heightPixels + (int) scrollOffset;
                        mScrollView.smoothScrollTo(0, currentPosition + goTo);

                        btn3.revertAnimation();


                        // Updating preferences
                        editor.putInt("subsubchapter4Height", subchapter4.getHeight());
                        editor.commit();

                        // Hiding the button
                        btn3.setVisibility(View.INVISIBLE);

                        // Applying getViewsByTag function again
                        final ArrayList<String> idList = getViewsByTag(root, tag);
                        for (int i = 0; i < idList.size(); i++) {
                            int photoViewId = Integer.parseInt(idList.get(i));
                            final PhotoView scalable = (PhotoView) findViewById(photoViewId);
                            // Maximum zoom of scalable images = 2
                            scalable.setMaximumScale(2.0f);

                            // Finds the Id of our currently scaled image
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
     * Saves the bookmark and sets Globals.fromChapter3. It then starts the 400 ms exit reveal, and
     * 500 ms later releases the images and GIF, drops pending handler work and finishes.
     */
    @Override
    public void onBackPressed() {
        // Setting booleans and updating preferences
        Globals.fromChapter3 = true;
        editor.putBoolean("bookmarkTrue", true);
        editor.putInt("ScrollPosition", mScrollView.getScrollY());
        // The position is also stored in dp, truncated. For example, 3000 px at a density of 2 is
        // saved as 1500.
        editor.putInt("ScrollPositionDIP", (int)  (mScrollView.getScrollY() / getResources().getDisplayMetrics().density));
        // Records this class as the bookmarked screen, next to the positions above.
        editor.putString("ActivityName", Chapter3.class.getName());
        editor.commit();

        // Starting exit animation
        unRevealActivity();

        // Disposing buttons
        btn.dispose();
        btn2.dispose();
        btn3.dispose();
        // The 500 ms delay lets the 400 ms exit reveal finish before the images and GIF are
        // released.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                // Clearing scalable views
                final ArrayList<String> idList = getViewsByTag(root, tag);
                for (int i = 0; i < idList.size(); i++) {
                    int photoViewId = Integer.parseInt(idList.get(i));
                    final PhotoView scalable = (PhotoView) findViewById(photoViewId);
                    scalable.setImageDrawable(null);
                }
                // Recycling the GIF background
                Drawable d = gif1.getBackground();
                if (d instanceof GifDrawable) {
                    GifDrawable gifDrawable = (GifDrawable) d;
                    gifDrawable.recycle();
                }
                gif1.removeCallbacks(null);
                gif1.destroyDrawingCache();
                gif1.setBackground(null);

                // Removing runnables, callbacks etc.,
                mHandler.removeCallbacksAndMessages(null);
                finish();
            }
        }, 500);
    }

    /**
     * Saves the bookmark again in pixels only, without the dp value or the Globals flag that
     * onBackPressed sets.
     */
    @Override
    protected void onDestroy() {
        // Setting booleans and updating preferences
        editor.putBoolean("bookmarkTrue", true);
        editor.putInt("ScrollPosition", mScrollView.getScrollY());
        editor.putString("ActivityName", Chapter3.class.getName());
        editor.commit();

        // Disposing buttons
        btn.dispose();
        btn2.dispose();
        btn3.dispose();

        // Delayed steps still waiting would run against the destroyed screen.
        mHandler.removeCallbacksAndMessages(null);

        // Destroying activity
        super.onDestroy();
    }
}
