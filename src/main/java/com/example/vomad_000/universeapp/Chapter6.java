/*
 * Shows chapter 6 as one scrolling page: it reveals itself with a circular animation around a
 * point passed in the intent, plays an animated GIF behind the intro, slides the header and text
 * in, and lets the reader open subchapters 2 to 5 one after another through progress buttons. Each
 * opening inflates a layout, fades and lifts it into place, scrolls down and stores section
 * heights in the default shared preferences. Leaving through back or destruction stores the scroll
 * position and this class name; when Globals.fromBookmark is set, onCreate uses the stored heights
 * to rebuild the same sections and scrolls back. Scroll callbacks fade the body background, move
 * the intro image by parallax and reset an image the reader zoomed, using the scaled and
 * scaledViewID fields that the zoom listeners set.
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

public class Chapter6 extends AppCompatActivity implements ObservableScrollViewCallbacks {
    /**
     * Finished-state image handed to doneLoadingAnimation on every button; decoded once in
     * onCreate.
     */
    private Bitmap icon;
    private ObservableScrollView mScrollView;
    /**
     * Intent extra keys for the reveal centre in pixels; the reveal runs only when both are
     * present.
     */
    public static final String EXTRA_CIRCULAR_REVEAL_X = "EXTRA_CIRCULAR_REVEAL_X";
    public static final String EXTRA_CIRCULAR_REVEAL_Y = "EXTRA_CIRCULAR_REVEAL_Y";
    /**
     * show2 animates btn, show3 btn2, show4 btn3 and show5 btn4, so each button is tied to the
     * section after it.
     */
    private CircularProgressButton btn,btn2,btn3,btn4;
    private View mImageView;
    private Handler mHandler;
    /**
     * Kept after onCreate so unRevealActivity can shrink around the same point; it stays 0 when
     * the extras were absent.
     */
    private int revealX;
    /**
     * Filled in onCreate with the display size; the show methods read heightPixels from it to work
     * out how far to scroll.
     */
    private DisplayMetrics displayMetrics;
    private int revealY;
    private View rootLayout;
    private LinearLayout root;
    private SharedPreferences preferences;
    /**
     * Set by a zoom listener and cleared by onScrollChanged, which then resets the view whose id
     * is in scaledViewID.
     */
    private boolean scaled;
    private int scaledViewID;
    /**
     * One editor is shared by every method here; each batch of puts is committed at once, so the
     * values are on disk before the screen can end.
     */
    private SharedPreferences.Editor editor;
    private Typeface infinity;
    public LinearLayout subchapter1;
    private LinearLayout subchapter2;
    private LinearLayout subchapter3;
    private LinearLayout subchapter4;
    private LinearLayout subchapter5;
    private GifImageView gif1;
    /**
     * Views under linearbody whose tag equals this string are taken as zoomable PhotoViews; a view
     * with this tag of any other type fails the cast where it is looked up.
     */
    private String tag = "scalableimage";

    /**
     * Builds the page, starts the entry animations, then either restores the sections a bookmark
     * needs or starts with only the first subchapter, and finally hooks zoom listeners onto the
     * images present at that point.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the window be laid out past the screen bounds, so the content can run under the
        // system bars.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_chapter6);

        gif1 = (GifImageView) findViewById(R.id.gif1);
        // Any GifDrawable already in the image slot is recycled to release its frame buffer; the
        // new animation goes into the background slot, which is the one onBackPressed later
        // recycles.
        Drawable d = gif1.getDrawable();
        if(d instanceof GifDrawable ) {
            GifDrawable gifDrawable = (GifDrawable) d ;
            gifDrawable.recycle() ;
        }

        // Decoding the GIF resource can throw IOException; the catch ignores it and the view is
        // left without an animated background.
        try {
            GifDrawable anim6 = new GifDrawable(getResources(), R.drawable.anim6 ) ;
            gif1.setBackground( anim6 ) ;
        }

        catch ( IOException e ) {}
        final Intent intent = getIntent();
        rootLayout = findViewById(R.id.linear0);

        // The reveal plays only on a fresh start, on API 21 or newer and with both extras; a
        // recreated activity or an older device shows the layout at once.
        if (savedInstanceState == null &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                intent.hasExtra(EXTRA_CIRCULAR_REVEAL_X) &&
                intent.hasExtra(EXTRA_CIRCULAR_REVEAL_Y)) {

            // Kept invisible until the reveal starts, so the full page is never drawn before the
            // circle grows.
            rootLayout.setVisibility(View.INVISIBLE);

            revealX = intent.getIntExtra(EXTRA_CIRCULAR_REVEAL_X, 0);
            revealY = intent.getIntExtra(EXTRA_CIRCULAR_REVEAL_Y, 0);

            // The reveal needs the root's measured width and height, which exist only after
            // layout; the listener removes itself so the reveal runs once.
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
        // Loaded once and set on each button and header; subheaders inside inflated sections only
        // exist after inflation, so each one gets the font right after its section is added.
        infinity = Typeface.createFromAsset(getAssets(), "fonts/Infinity.ttf");
        subchapter1 = (LinearLayout) findViewById(R.id.chapter1_1);
        subchapter2 = (LinearLayout) findViewById(R.id.subchapter2);
        subchapter3 = (LinearLayout) findViewById(R.id.subchapter3);
        subchapter4 = (LinearLayout) findViewById(R.id.subchapter4);
        subchapter5 = (LinearLayout) findViewById(R.id.subchapter5);
        btn = (CircularProgressButton) findViewById(R.id.open2);
        btn2 = (CircularProgressButton) findViewById(R.id.open3);
        btn3 = (CircularProgressButton) findViewById(R.id.open4);
        btn4 = (CircularProgressButton) findViewById(R.id.open5);
        // 150 of 255 leaves each button background a little more than half opaque.
        btn.getBackground().setAlpha(150);
        btn.setTypeface(infinity);
        btn2.getBackground().setAlpha(150);
        btn2.setTypeface(infinity);
        btn3.getBackground().setAlpha(150);
        btn3.setTypeface(infinity);
        btn4.getBackground().setAlpha(150);
        btn4.setTypeface(infinity);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        // Ready before any show method runs, since all four pass this bitmap to their button.
        icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.pointer);

        mHandler = new Handler();
        TextView header = (TextView) findViewById(R.id.header);
        TextView subheader1 = (TextView) findViewById(R.id.subheader1);
        header.setTypeface(infinity);
        subheader1.setTypeface(infinity);
        displayMetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        mImageView = findViewById(R.id.introView);
        mScrollView = (ObservableScrollView) findViewById(R.id.scroll1);
        mScrollView.setScrollViewCallbacks(this);

        // Cubic Bezier easing with control points (0.17, 0.67) and (0.83, 0.67).
        Interpolator customInterpolator = PathInterpolatorCompat.create(0.17f, 0.67f, 0.83f, 0.67f);
        int mainHeaderAnimDuration = 1000;
        // 230 dp in pixels; at density 2.0 that is 460, so header and body start 460 px below
        // their place and slide up to it.
        float distance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 230, getResources().getDisplayMetrics());

        LinearLayout textBody = (LinearLayout) findViewById(R.id.textbody);
        final DocumentView paragraph = (DocumentView) findViewById(R.id.p1);

        // Paragraph and first subheader animate to full opacity starting 700 ms in and ending at
        // 1200 ms, as the text body finishes sliding.
        paragraph.animate().alpha(1.0f).setStartDelay(700).setDuration(500);
        subheader1.animate().alpha(1.0f).setStartDelay(700).setDuration(500);
        AnimationSet set = new AnimationSet(true);
        // From y offset distance to 0: the header moves from below into its laid-out place over
        // mainHeaderAnimDuration.
        Animation trAnimation = new TranslateAnimation(0, 0, distance, 0);
        trAnimation.setDuration(mainHeaderAnimDuration);
        trAnimation.setInterpolator(customInterpolator);
        set.addAnimation(trAnimation);
        header.startAnimation(set);

        AnimationSet set2 = new AnimationSet(true);
        Animation trAnimation2 = new TranslateAnimation(0, 0, distance, 0);
        trAnimation2.setDuration(500);
        // The body waits 600 ms and slides for 500 ms, ending at 1100 ms, just after the 1000 ms
        // header.
        trAnimation2.setStartOffset(600);
        trAnimation2.setInterpolator(customInterpolator);
        set2.addAnimation(trAnimation2);
        textBody.startAnimation(set2);


        // Runs when the 1000 ms header slide ends; from then on the wrapper shows what is behind
        // it instead of its own background.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout body = (LinearLayout) findViewById(R.id.bodywrapper);

                body.setBackgroundColor(Color.TRANSPARENT);
            }
        }, mainHeaderAnimDuration);

        // At density 2.0 these are 640 and 400 px; the bookmark thresholds below start from their
        // difference, 240 px.
        int gifHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, this.getResources().getDisplayMetrics());
        int tolerance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, this.getResources().getDisplayMetrics());

        // Pixel scroll stored by onBackPressed or onDestroy; 0 when nothing was stored.
        int bookmarkScroll = preferences.getInt("ScrollPosition", 0);

        // Section heights stored by the show methods; a missing key reads as 0.
        int sub1Height = preferences.getInt("subsubchapter1Height", 0);
        int sub2Height = preferences.getInt("subsubchapter2Height", 0);
        int sub3Height = preferences.getInt("subsubchapter3Height", 0);
        int sub4Height = preferences.getInt("subsubchapter4Height", 0);
        int sub5Height = preferences.getInt("subsubchapter5Height", 0);

        // From a bookmark, the sections above the saved scroll are rebuilt before scrolling,
        // because the pixel offset only points at the same text once the page is that tall again.
        if (Globals.fromBookmark) {
            header.setTypeface(infinity);
            // Picks how many subchapters to inflate from the stored bookmark scroll. Each
            // threshold is the intro height (320dp gif minus a 200dp tolerance) plus the summed
            // stored heights of the subchapters above. For example, with density 2.0, sub1Height
            // 1500 and sub2Height 1200, the second branch covers scrolls from 1701 up to 640 - 400
            // + 1500 + 1200 = 2940. A height that was never stored reads as 0: that subchapter was
            // not opened, so none from it on is inflated.
            if (sub2Height == 0 || bookmarkScroll <= gifHeight - tolerance + sub1Height) {
                // Only the first subchapter remains, with btn still visible to open the second.
                subchapter2.setVisibility(View.GONE);
                subchapter3.setVisibility(View.GONE);
                subchapter4.setVisibility(View.GONE);
                subchapter5.setVisibility(View.GONE);
                btn2.setVisibility(View.GONE);
                btn3.setVisibility(View.GONE);
                btn4.setVisibility(View.GONE);

            } else if (sub3Height == 0 || bookmarkScroll <= gifHeight - tolerance + sub1Height + sub2Height) {

                // Inflated with no parent, so the root's layout attributes in the XML are dropped
                // and addView gives it default params.
                View child = getLayoutInflater().inflate(R.layout.subchapter6_2, null);
                subchapter2.addView(child);
                subchapter3.setVisibility(View.GONE);
                subchapter4.setVisibility(View.GONE);
                subchapter5.setVisibility(View.GONE);
                btn.setVisibility(View.GONE);
                btn3.setVisibility(View.GONE);
                btn4.setVisibility(View.GONE);
                // Found only after addView, because the subheader lives in the inflated layout.
                TextView subheader2 = (TextView) findViewById(R.id.subheader2);
                subheader2.setTypeface(infinity);
                // Copies width and height from the section's current params, sets a 100 px top
                // margin (pixels, not dp) and 0 elsewhere, and wraps the result as LinearLayout
                // params, since the parent is a LinearLayout.
                ViewGroup.MarginLayoutParams marginParams2 = new ViewGroup.MarginLayoutParams(subchapter2.getLayoutParams());
                marginParams2.setMargins(0, 100, 0, 0);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(marginParams2);
                subchapter2.setLayoutParams(layoutParams2);
            } else if (sub4Height == 0 || bookmarkScroll <= gifHeight - tolerance + sub1Height + sub2Height + sub3Height) {

                // Sections 2 and 3 are rebuilt; btn3 stays visible so section 4 can still be
                // opened.
                View child = getLayoutInflater().inflate(R.layout.subchapter6_2, null);
                subchapter2.addView(child);
                View child2 = getLayoutInflater().inflate(R.layout.subchapter6_3, null);
                subchapter3.addView(child2);
                subchapter4.setVisibility(View.GONE);
                subchapter5.setVisibility(View.GONE);
                btn.setVisibility(View.GONE);
                btn2.setVisibility(View.GONE);
                btn4.setVisibility(View.GONE);
                ViewGroup.MarginLayoutParams marginParams2 = new ViewGroup.MarginLayoutParams(subchapter2.getLayoutParams());
                marginParams2.setMargins(0, 100, 0, 0);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(marginParams2);
                subchapter2.setLayoutParams(layoutParams2);
                // One params object is set on both sections, so a later change to it affects both.
                subchapter3.setLayoutParams(layoutParams2);
                TextView subheader2 = (TextView) findViewById(R.id.subheader2);
                TextView subheader3 = (TextView) findViewById(R.id.subheader3);
                subheader2.setTypeface(infinity);
                subheader3.setTypeface(infinity);
            } else if (sub5Height == 0 || bookmarkScroll <= gifHeight - tolerance + sub1Height + sub2Height + sub3Height + sub4Height) {
                // Sections 2 to 4 are rebuilt; btn4 stays visible for section 5.
                View child = getLayoutInflater().inflate(R.layout.subchapter6_2, null);
                subchapter2.addView(child);
                View child2 = getLayoutInflater().inflate(R.layout.subchapter6_3, null);
                subchapter3.addView(child2);
                View child3 = getLayoutInflater().inflate(R.layout.subchapter6_4, null);
                subchapter4.addView(child3);
                subchapter5.setVisibility(View.GONE);
                btn.setVisibility(View.GONE);
                btn2.setVisibility(View.GONE);
                btn3.setVisibility(View.GONE);
                ViewGroup.MarginLayoutParams marginParams2 = new ViewGroup.MarginLayoutParams(subchapter2.getLayoutParams());
                marginParams2.setMargins(0, 100, 0, 0);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(marginParams2);
                subchapter2.setLayoutParams(layoutParams2);
                subchapter3.setLayoutParams(layoutParams2);
                subchapter4.setLayoutParams(layoutParams2);
                TextView subheader2 = (TextView) findViewById(R.id.subheader2);
                TextView subheader3 = (TextView) findViewById(R.id.subheader3);
                TextView subheader4 = (TextView) findViewById(R.id.subheader4);
                subheader2.setTypeface(infinity);
                subheader3.setTypeface(infinity);
                subheader4.setTypeface(infinity);
            } else {
                // All sections are rebuilt and every button is hidden, since nothing is left to
                // open.
                View child = getLayoutInflater().inflate(R.layout.subchapter6_2, null);
                subchapter2.addView(child);
                View child2 = getLayoutInflater().inflate(R.layout.subchapter6_3, null);
                subchapter3.addView(child2);
                View child3 = getLayoutInflater().inflate(R.layout.subchapter6_4, null);
                subchapter4.addView(child3);
                View child4 = getLayoutInflater().inflate(R.layout.subchapter6_5, null);
                // The last branch has no upper bound.
                subchapter5.addView(child4);
                btn.setVisibility(View.GONE);
                btn2.setVisibility(View.GONE);
                btn3.setVisibility(View.GONE);
                btn4.setVisibility(View.GONE);
                ViewGroup.MarginLayoutParams marginParams2 = new ViewGroup.MarginLayoutParams(subchapter2.getLayoutParams());
                marginParams2.setMargins(0, 100, 0, 0);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(marginParams2);
                subchapter2.setLayoutParams(layoutParams2);
                subchapter3.setLayoutParams(layoutParams2);
                ViewGroup.MarginLayoutParams marginParams3 = new ViewGroup.MarginLayoutParams(subchapter4.getLayoutParams());
                // Section 4 also gets a 100 dp bottom margin, 200 px at density 2.0; section 5
                // keeps its params.
                marginParams3.setMargins(0, 100, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(marginParams3);
                subchapter4.setLayoutParams(layoutParams3);
                TextView subheader2 = (TextView) findViewById(R.id.subheader2);
                TextView subheader3 = (TextView) findViewById(R.id.subheader3);
                TextView subheader4 = (TextView) findViewById(R.id.subheader4);
                TextView subheader5 = (TextView) findViewById(R.id.subheader5);
                subheader2.setTypeface(infinity);
                subheader3.setTypeface(infinity);
                subheader4.setTypeface(infinity);
                subheader5.setTypeface(infinity);
            }

            // Waits 800 ms so the header animation is nearly done and the inflated sections have
            // been laid out; scrolling sooner would clamp to the shorter page.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScrollView.smoothScrollTo(0, preferences.getInt("ScrollPosition", 0));
                    // Cleared after use, so a later onCreate takes the plain path unless the flag
                    // is set again.
                    Globals.fromBookmark = false;
                }
            }, 800);

        } else {
            // Plain entry: only the first subchapter and btn are shown; the others stay gone until
            // their show method runs.
            subchapter2.setVisibility(View.GONE);
            subchapter3.setVisibility(View.GONE);
            subchapter4.setVisibility(View.GONE);
            subchapter5.setVisibility(View.GONE);
            btn2.setVisibility(View.GONE);
            btn3.setVisibility(View.GONE);
            btn4.setVisibility(View.GONE);
            // Heights stored on an earlier visit, maybe to another chapter, need not fit this one;
            // the sections opened on this visit store theirs again.
            editor.remove("subsubchapter1Height").remove("subsubchapter2Height")
                    .remove("subsubchapter3Height").remove("subsubchapter4Height").remove("subsubchapter5Height").commit();
        }

        root = (LinearLayout) findViewById(R.id.linearbody);
        // Only images already in the page are found here; each show method scans again after
        // inflating its section.
        ArrayList<String> scalableViews = getViewsByTag(root, tag);
        for (int i = 0; i < scalableViews.size(); i++) {
            // getViewsByTag returns ids as decimal strings; they are parsed back to look each view
            // up.
            final int view = Integer.parseInt(scalableViews.get(i));
            final PhotoView scalable = (PhotoView) findViewById(view);
            // Records which image was zoomed last, so the next scroll can put it back to scale 1.
            scalable.setOnScaleChangeListener(new OnScaleChangedListener() {
                @Override
                public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                    scaled = true;
                    scaledViewID = scalable.getId();
                }
            });
            // Caps pinch zoom at twice the fitted size.
            scalable.setMaximumScale(2.0f);
        }

    }

    /**
     * Runs on each scroll step: resets a zoomed image, then blends the body and scroll backgrounds
     * by how far the page is scrolled, and moves the intro image by parallax.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        int baseColor = getResources().getColor(R.color.bodybackground);
        int darkColor = getResources().getColor(R.color.dark);
        LinearLayout linear = (LinearLayout) findViewById(R.id.linearbody);
        // Only the last zoomed image is reset, because only its id is kept.
        if (scaled) {
            scaled = false;

            PhotoView image = (PhotoView) findViewById(scaledViewID);
            image.setScale(1.0f);
        }
        // 550 dp converted with +0.5 for rounding; at density 2.0 the threshold is 1100.5 px.
        float scale = getResources().getDisplayMetrics().density;
        // Above the threshold the body is fully transparent and the scroll view fully dark.
        if (scrollY < 550 * scale + 0.5f) {
            linear.setBackgroundColor(ScrollUtils.getColorWithAlpha(0, baseColor));
            mScrollView.setBackgroundColor(ScrollUtils.getColorWithAlpha(1, darkColor));
        } else {

            // Body opacity grows by 1 for each 1800 px past the threshold, capped at 0.8; at
            // density 2.0 a scrollY of 2000 gives (2000 − 1100.5) / 1800 ≈ 0.50 and a dark alpha
            // of 1.25 − 0.50 = 0.75, and at the cap the dark alpha is 0.45.
            float alpha = Math.min(0.8f, (scrollY - (550 * scale + 0.5f)) / 1800.0f);
            linear.setBackgroundColor(ScrollUtils.getColorWithAlpha(alpha, baseColor));
            mScrollView.setBackgroundColor(ScrollUtils.getColorWithAlpha(1.25f - (alpha), darkColor));
        }

        // Half the scroll in whole pixels (integer division: 301 gives 150), so the intro image
        // moves slower than the text.
        mImageView.setTranslationY(scrollY / 2);
    }

    /**
     * Required by ObservableScrollViewCallbacks; touch down needs no handling here.
     */
    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Required by the same interface; the end of a drag needs no handling here.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    /**
     * Grows a circle from radius 0 at (x, y) to 1.1 times the root's larger side, for example 1.1
     * × 1920 = 2112 px on a 1080 × 1920 root; the root has to be visible before start or nothing
     * shows.
     */
    protected void revealActivity(int x, int y) {
        float finalRadius = (float) (Math.max(rootLayout.getWidth(), rootLayout.getHeight()) * 1.1);
// create the animator for this view (the start radius is zero)
        Animator circularReveal = ViewAnimationUtils.createCircularReveal(rootLayout, x, y, 0, finalRadius);
        circularReveal.setDuration(500);
// make the view visible and start the animation
        circularReveal.setInterpolator(new AccelerateInterpolator());
        rootLayout.setVisibility(View.VISIBLE);
        circularReveal.start();
    }

    /**
     * Reverse of revealActivity: shrinks the circle from the same radius to 0 around revealX and
     * revealY, then hides the root and finishes; with no reveal extras, both are 0 and the circle
     * closes on the top-left corner.
     */
    protected void unRevealActivity() {
        // Circular reveal needs API 21, so older versions close at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            finish();
            return;
        }
        // Computed from the current size, so a root resized since the reveal still starts its
        // circle fully open.
        float finalRadius = (float) (Math.max(rootLayout.getWidth(), rootLayout.getHeight()) * 1.1);
        Animator circularReveal = ViewAnimationUtils.createCircularReveal(rootLayout, revealX, revealY,
                finalRadius, 0);
        circularReveal.setDuration(400);
        // make the view invisible when the animation is done
        circularReveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                rootLayout.setVisibility(View.INVISIBLE);
                finish();
            }
        });
        // start the animation
        circularReveal.start();
    }

    /**
     * Opens subchapter 2: inflates it, starts btn's progress animation, and after 200 ms finishes
     * the button, shrinks it away and fades the section in while lifting it 100 dp. Another 500 ms
     * later it scrolls one screen down, stores the heights of subchapters 1 and 2 for bookmark
     * restores, hides the button and hooks zoom listeners onto the new images.
     */
    public void show2(View view) {
        View child = getLayoutInflater().inflate(R.layout.subchapter6_2, null);
        subchapter2.addView(child);
        // Looked up only after addView, since the subheader belongs to the inflated layout.
        TextView subheader2 = (TextView) findViewById(R.id.subheader2);
        subheader2.setTypeface(infinity);
        // Records 2 as the last opened subchapter.
        editor.putInt("subchapter", 2);
        editor.commit();
        btn.startAnimation();
        subchapter2.setVisibility(View.VISIBLE);
        btn2.setVisibility(View.VISIBLE);
        // Set to fully transparent before the first frame, so the fade starts from nothing instead
        // of flashing the finished section.
        subchapter2.setAlpha(0);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                btn.doneLoadingAnimation(1, icon);
                btn.animate().alpha(0).scaleX(0).scaleY(0).setDuration(500);
                subchapter2.animate().alpha(1).setDuration(500);
                // animate() returns the view's single property animator, so this translation joins
                // the fade set on the line above and both run together for 500 ms.
                subchapter2.animate().translationY(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics())).setDuration(500);
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        btn.doneLoadingAnimation(500000, icon);
                        int scroll = mScrollView.getScrollY();
                        // One screen height minus 100 dp: with heightPixels 1920 at density 2.0
                        // that is 1720, added to the current scroll; smoothScrollTo stops at the
                        // end of the content.
                        int height = displayMetrics.heightPixels + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics());
                        mScrollView.smoothScrollTo(0, scroll + height);

                        // Brings the button back to its normal shape before it is hidden, so it
                        // has no progress state left.
                        btn.revertAnimation();
                        btn.requestLayout();
                        // Read 700 ms after inflation, when the section has been measured;
                        // translationY does not change getHeight. Subchapter 1's height is stored
                        // only here, and onCreate's bookmark thresholds add these heights up.
                        editor.putInt("subsubchapter1Height", subchapter1.getHeight());
                        editor.putInt("subsubchapter2Height", subchapter2.getHeight());
                        editor.commit();
                        // INVISIBLE keeps the button's space in the layout, unlike the GONE used
                        // when a bookmark rebuilds the page.
                        btn.setVisibility(View.INVISIBLE);
                        // Scans again so the images in the section just added also get a zoom cap
                        // and listener; images already hooked get the same settings again.
                        ArrayList<String> scalableViews = getViewsByTag(root, tag);

                        for (int i = 0; i < scalableViews.size(); i++) {
                            final int view = Integer.parseInt(scalableViews.get(i));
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
     * Same flow as show2 for subchapter 3.
     */
    public void show3(View view) {
        // Section 3 is inflated into its own container; its subheader exists only after this.
        View child = getLayoutInflater().inflate(R.layout.subchapter6_3, null);
        subchapter3.addView(child);
        TextView subheader3 = (TextView) findViewById(R.id.subheader3);
        subheader3.setTypeface(infinity);
        editor.putInt("subchapter", 3);
        editor.commit();
        btn2.startAnimation();
        subchapter3.setVisibility(View.VISIBLE);
        btn3.setVisibility(View.VISIBLE);
        subchapter3.setAlpha(0);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                btn2.doneLoadingAnimation(1, icon);
                btn2.animate().alpha(0).scaleX(0).scaleY(0).setDuration(500);
                // Lift and fade are chained on one animator here, starting together and lasting
                // 500 ms.
                subchapter3.animate().translationY(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics())).alpha(1).setDuration(500);
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        btn2.doneLoadingAnimation(500000, icon);
                        int scroll = mScrollView.getScrollY();
                        int height = displayMetrics.heightPixels + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics());
                        mScrollView.smoothScrollTo(0, scroll + height);

                        btn2.revertAnimation();
                        // Only section 3's height is stored here; the heights of sections 1 and 2
                        // come from show2, so the bookmark thresholds rely on the sections being
                        // opened in order.
                        editor.putInt("subsubchapter3Height", subchapter3.getHeight());
                        editor.commit();
                        // Hidden but still taking its space; btn3 was made visible above for the
                        // next section.
                        btn2.setVisibility(View.INVISIBLE);
                        ArrayList<String> scalableViews = getViewsByTag(root, tag);

                        for (int i = 0; i < scalableViews.size(); i++) {
                            final int view = Integer.parseInt(scalableViews.get(i));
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
     * Same flow for subchapter 4, with btn3 as the animated button; btn4 is shown before the
     * animation starts so section 5 can be opened after this one.
     */
    public void show4(View view) {
        View child = getLayoutInflater().inflate(R.layout.subchapter6_4, null);
        subchapter4.addView(child);
        // The header font is applied again before the new section is added.
        TextView header = (TextView) findViewById(R.id.header);
        header.setTypeface(infinity);
        TextView subheader4 = (TextView) findViewById(R.id.subheader4);
        subheader4.setTypeface(infinity);
        btn4.setVisibility(View.VISIBLE);
        editor.putInt("subchapter", 4);
        editor.commit();
        btn3.startAnimation();
        subchapter4.setVisibility(View.VISIBLE);
        subchapter4.setAlpha(0);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                btn3.doneLoadingAnimation(1, icon);
                btn3.animate().alpha(0).scaleX(0).scaleY(0).setDuration(500);
                subchapter4.animate().translationY(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics())).alpha(1).setDuration(500);
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        btn3.doneLoadingAnimation(500000, icon);
                        int scroll = mScrollView.getScrollY();
                        int height = displayMetrics.heightPixels + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics());
                        mScrollView.smoothScrollTo(0, scroll + height);

                        btn3.revertAnimation();
                        // Adds section 4's height to the sums onCreate uses to pick how many
                        // sections to rebuild.
                        editor.putInt("subsubchapter4Height", subchapter4.getHeight());
                        editor.commit();
                        btn3.setVisibility(View.INVISIBLE);
                        ArrayList<String> scalableViews = getViewsByTag(root, tag);

                        for (int i = 0; i < scalableViews.size(); i++) {
                            final int view = Integer.parseInt(scalableViews.get(i));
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
     * Same flow for the last section with btn4; no button is made visible afterwards, since no
     * section follows.
     */
    public void show5(View view) {
        View child = getLayoutInflater().inflate(R.layout.subchapter6_5, null);
        subchapter5.addView(child);
        TextView header = (TextView) findViewById(R.id.header);
        header.setTypeface(infinity);
        TextView subheader5 = (TextView) findViewById(R.id.subheader5);
        subheader5.setTypeface(infinity);
        editor.putInt("subchapter", 4);
        editor.commit();
        btn4.startAnimation();
        subchapter5.setVisibility(View.VISIBLE);
        subchapter5.setAlpha(0);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                btn4.doneLoadingAnimation(1, icon);
                btn4.animate().alpha(0).scaleX(0).scaleY(0).setDuration(500);
                subchapter5.animate().translationY(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics())).alpha(1).setDuration(500);
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        btn4.doneLoadingAnimation(500000, icon);
                        int scroll = mScrollView.getScrollY();
                        int height = displayMetrics.heightPixels + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics());
                        mScrollView.smoothScrollTo(0, scroll + height);

                        btn4.revertAnimation();
                        // onCreate reads this key back only to know that subchapter 5 was opened.
                        editor.putInt("subsubchapter5Height", subchapter5.getHeight());
                        editor.commit();
                        // The last button is hidden, leaving no button to open another section.
                        btn4.setVisibility(View.INVISIBLE);
                        // Scans again so the images of the last section get zoom handling too.
                        ArrayList<String> scalableViews = getViewsByTag(root, tag);

                        for (int i = 0; i < scalableViews.size(); i++) {
                            final int view = Integer.parseInt(scalableViews.get(i));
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
     * Walks the tree depth-first and returns the ids, as decimal strings, of every view whose tag
     * equals the given string; a child's descendants are listed before the child, and root itself
     * is never checked. An empty group gives an empty list, and a tagged view without an id gives
     * "-1".
     */
    public ArrayList<String> getViewsByTag(ViewGroup root, String tag) {
        ArrayList<String> views = new ArrayList<>();
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);

            if (child instanceof ViewGroup) {
                // Recurses into the child before checking the child's own tag, which sets the
                // order of the result.
                views.addAll(getViewsByTag((ViewGroup) child, tag));
            }

            final Object tagObj = child.getTag();
            // Compared with equals, so only a tag equal to the String matches; untagged views are
            // skipped.
            if (tagObj != null && tagObj.equals(tag)) {
                views.add(Integer.toString(child.getId()));
            }

        }
        return views;
    }

    /**
     * Leaving through back: stores a bookmark with the flag, the pixel scroll, the scroll in dp
     * and this class name, starts the 400 ms un-reveal, which finishes the activity, and posts
     * cleanup for 500 ms later; super.onBackPressed is not called.
     */
    @Override
    public void onBackPressed() {
        // Global flag read elsewhere; it is set before the activity starts to close.
        Globals.fromChapter6 = true;
        editor.putBoolean("bookmarkTrue", true);
        // Pixel value; onCreate compares it with the summed pixel heights when restoring from a
        // bookmark.
        editor.putInt("ScrollPosition", mScrollView.getScrollY());
        // The pixel scroll divided by the density is the position in dp.
        editor.putInt("ScrollPositionDIP", (int) (mScrollView.getScrollY() / this.getResources().getDisplayMetrics().density));
        // Full class name of this screen, stored so the bookmark can name the chapter to open.
        editor.putString("ActivityName", Chapter6.class.getName());
        editor.commit();
        unRevealActivity();

        btn.dispose();
        btn2.dispose();
        btn3.dispose();
        btn4.dispose();


        // Posted for 500 ms later, past the 400 ms un-reveal, so the images and GIF are released
        // after the closing animation has been drawn.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                ArrayList<String> scalableViews = getViewsByTag(root, tag);
                for (int i = 0; i < scalableViews.size(); i++) {

                    int view = Integer.parseInt(scalableViews.get(i));
                    PhotoView scalable = (PhotoView) findViewById(view);

                    // Clears each zoomable image's drawable so it no longer holds its bitmap.
                    scalable.setImageDrawable(null);

                }

                // The GIF was set as the background, so the background is the slot checked and
                // recycled here.
                Drawable d = gif1.getBackground();
                if(d instanceof GifDrawable ) {
                    GifDrawable gifDrawable = (GifDrawable) d;
                    gifDrawable.recycle();
                }

                gif1.removeCallbacks(null);
                gif1.destroyDrawingCache();
                gif1.setBackground(null);
                // Drops any steps still queued on this handler, such as those posted by a show
                // method, before finishing.
                mHandler.removeCallbacksAndMessages(null);
                finish();
            }
        }, 500);


    }

    /**
     * Stores the same bookmark as onBackPressed except the dp scroll, so an activity destroyed
     * without back is bookmarked too; it then disposes the buttons and clears the handler before
     * the superclass call.
     */
    @Override
    protected void onDestroy() {
        editor.putBoolean("bookmarkTrue", true);
        editor.putInt("ScrollPosition", mScrollView.getScrollY());
        editor.putString("ActivityName", Chapter6.class.getName());
        editor.commit();

        btn.dispose();
        btn2.dispose();
        btn3.dispose();
        btn4.dispose();
        // Delayed steps still waiting would run against the destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
