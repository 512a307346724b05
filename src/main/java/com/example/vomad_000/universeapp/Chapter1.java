/*
 * Shows the first chapter as one scrolling page, with an animated header, a GIF intro and three
 * more sections that the reader opens one at a time. Opening happens in two ways: show2, show3 and
 * show4 inflate a section when its button is tapped, or onCreate rebuilds the sections already
 * read when Globals.fromBookmark is set. The section heights and scroll position kept in default
 * SharedPreferences decide how far that rebuild goes. Scrolling drives a parallax header and a
 * background fade, and it resets any zoomed PhotoView tagged "scalableimage". Leaving stores a
 * bookmark, plays a shrinking circular reveal and releases the images.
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
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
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

public class Chapter1 extends AppCompatActivity implements ObservableScrollViewCallbacks {

    /**
     * Observed scroll view; its callbacks arrive in onScrollChanged, and its scroll position is
     * what the bookmark stores and restores.
     */
    private ObservableScrollView mScrollView;
    /**
     * Intro view moved at half the scroll speed in onScrollChanged to give a parallax effect.
     */
    private View mImageView;
    private SharedPreferences preferences;
    /**
     * Single editor shared by onCreate, the show methods, onBackPressed and onDestroy; edits stay
     * pending until one of them calls commit.
     */
    private SharedPreferences.Editor editor;
    /**
     * Pointer bitmap passed to each button's doneLoadingAnimation.
     */
    private Bitmap icon;
    /**
     * Runs the delayed steps of the show methods and onBackPressed; onDestroy clears it so none of
     * those steps run after teardown.
     */
    private Handler mHandler;
    private Typeface infinity;
    /**
     * Buttons that open sections 2, 3 and 4 in that order; each is hidden once its section is
     * open.
     */
    private CircularProgressButton btn,btn2,btn3;
    public LinearLayout chapter1_1;
    private LinearLayout chapter1_2;
    private LinearLayout chapter1_3;
    private LinearLayout chapter1_4;
    public GifImageView gif1;
    /**
     * Screen metrics read once in onCreate; heightPixels sets how far each show method scrolls
     * after opening a section.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Set by a PhotoView scale listener and cleared by onScrollChanged, which then resets the view
     * whose id is in scaledViewID.
     */
    boolean scaled;
    int scaledViewID;
    private LinearLayout root;
    /**
     * Tag value that getViewsByTag matches to find zoomable PhotoViews.
     */
    private String tag = "scalableimage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        // Lets the window lay out beyond the screen decorations, so content can extend under the
        // system bars.
        w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_chapter1test);



        // The layout's own GifDrawable is recycled before anim1new is set as the background, so
        // its native frame memory is released.
        gif1 = (GifImageView) findViewById(R.id.gif1);
        Drawable d = gif1.getDrawable();
        if (d instanceof GifDrawable) {
            GifDrawable gifFromResource = (GifDrawable) d;
            gifFromResource.recycle();
        }
        try {
            // If loading fails, the IOException is dropped and the view has no GIF background.
            gif1.setBackground(new GifDrawable(getResources(), R.drawable.anim1new));
        } catch (IOException e) {}

        Intent intent = getIntent();

        rootLayout = findViewById(R.id.linear0);
        // The reveal runs only on a fresh start (not after recreation), on API 21 or higher, and
        // only when the caller supplied both reveal coordinates; otherwise the root is shown at
        // once.
        if ((savedInstanceState == null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                && (intent.hasExtra(EXTRA_CIRCULAR_REVEAL_X) && (intent.hasExtra(EXTRA_CIRCULAR_REVEAL_Y)))) {

            // Kept invisible until revealActivity makes it visible, so the content does not flash
            // before the animation.
            rootLayout.setVisibility(View.INVISIBLE);

            revealX = intent.getIntExtra(EXTRA_CIRCULAR_REVEAL_X, 0);
            revealY = intent.getIntExtra(EXTRA_CIRCULAR_REVEAL_Y, 0);

            ViewTreeObserver viewTreeObserver = rootLayout.getViewTreeObserver();

            if (viewTreeObserver.isAlive()) {
                // Width and height are 0 until the first layout, and the reveal radius is based on
                // them, so the reveal waits for layout; the listener then removes itself so the
                // reveal plays once.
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



        infinity = Typeface.createFromAsset(getAssets(),  "fonts/Infinity.ttf");
        chapter1_1 = (LinearLayout) findViewById(R.id.chapter1_1);
        chapter1_2 = (LinearLayout) findViewById(R.id.chapter1_2);
        chapter1_3 = (LinearLayout) findViewById(R.id.chapter1_3);
        chapter1_4 = (LinearLayout) findViewById(R.id.chapter1_4);

        btn = (CircularProgressButton) findViewById(R.id.open2);
        btn2 = (CircularProgressButton) findViewById(R.id.open3);
        btn3 = (CircularProgressButton) findViewById(R.id.open4);
        // Alpha 150 of 255 makes the button backgrounds about 59 percent opaque.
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

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


        TextView header = (TextView) findViewById(R.id.header);
        TextView subheader1 = (TextView) findViewById(R.id.subheader1);

        header.setTypeface(infinity);
        subheader1.setTypeface(infinity);



        mImageView = findViewById(R.id.introView);
        mScrollView = (ObservableScrollView) findViewById(R.id.scroll1);
        mScrollView.setScrollViewCallbacks(this);

        // Cubic Bezier easing with control points (0.17, 0.67) and (0.83, 0.67), shared by the
        // header and body slide-ins.
        final Interpolator customInterpolator = PathInterpolatorCompat.create(0.17f, 0.67f, 0.83f, 0.67f);
        int mainHeaderAnimDuration = 1000;
        // Slide distance of 230 dp in pixels; at density 2 it is 460 px, so the header starts 460
        // px below its place.
        float distance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 230, getResources().getDisplayMetrics());

        LinearLayout textBody = (LinearLayout) findViewById(R.id.textbody);
        DocumentView paragraph = (DocumentView) findViewById(R.id.p1);

        // The paragraph and subheader fade in over 500 ms after a 700 ms delay, which is while the
        // body is still sliding in.
        paragraph.animate().alpha(1).setStartDelay(700).setDuration(500);
        subheader1.animate().alpha(1).setStartDelay(700).setDuration(500);

        AnimationSet set = new AnimationSet(true);
        Animation trAnimation = new TranslateAnimation(0.0f, 0.0f, distance, 0.0f);
        trAnimation.setDuration(mainHeaderAnimDuration);
        trAnimation.setInterpolator(customInterpolator);
        set.addAnimation(trAnimation);
        // The header slides up over 1000 ms; the body below starts 600 ms later and takes 500 ms,
        // so both end at about 1100 ms.
        header.startAnimation(set);

        set = new AnimationSet(true);
        Animation trAnimation2 = new TranslateAnimation(0.0f, 0.0f, distance, 0.0f);
        trAnimation2.setDuration(500);
        trAnimation2.setStartOffset(600);
        trAnimation2.setInterpolator(customInterpolator);
        set.addAnimation(trAnimation2);
        textBody.startAnimation(set);

        // Once the header animation has run its 1000 ms, the wrapper's background turns
        // transparent so the page background shows through.
        Handler h2 = new Handler();
        h2.postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout bodywrapper = (LinearLayout) findViewById(R.id.bodywrapper);
                bodywrapper.setBackgroundColor(Color.TRANSPARENT);

            }
        }, mainHeaderAnimDuration);




        // Restore thresholds are built from gifHeight minus tolerance, which is 120 dp, plus the
        // heights of the sections above. At density 2 that is 640 - 400 = 240 px.
        int gifHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
        int tolerance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());

        // These heights are written by show2, show3 and show4 only after a section has been
        // revealed. A section the user never opened reads as 0, and no section from it on is
        // restored.
        int bookmarkScroll = preferences.getInt("ScrollPosition", 0);
        int sub1Height = preferences.getInt("subsubchapter1Height", 0);
        int sub2Height = preferences.getInt("subsubchapter2Height", 0);
        int sub3Height = preferences.getInt("subsubchapter3Height", 0);
        int sub4Height = preferences.getInt("subsubchapter4Height", 0);

        // Each branch builds the sections up to the one the bookmark falls in. It hides the later
        // sections and every button except the one that opens the next section.
        if (Globals.fromBookmark == true) {
            // Example at density 2 with sub1Height 3000 and sub2Height 2500: a bookmark at 3100 is
            // at most 240 + 3000 = 3240, so only section 1 is shown. A bookmark at 4000 with
            // sub3Height 0 takes the next branch and restores section 2.
            if (sub2Height == 0 || bookmarkScroll <= (gifHeight - tolerance + sub1Height) ) {

                chapter1_2.setVisibility(View.GONE);
                chapter1_3.setVisibility(View.GONE);
                chapter1_4.setVisibility(View.GONE);
                btn2.setVisibility(View.GONE);
                btn3.setVisibility(View.GONE);

            } else if (sub3Height == 0 || bookmarkScroll <= (gifHeight - tolerance + sub1Height + sub2Height) ) {

                // The inflated section goes into the placeholder, so findViewById(R.id.webtext)
                // can find its text view only after this addView.
                View child = getLayoutInflater().inflate(R.layout.subchapter1_2, null);
                chapter1_2.addView(child);

                header.setTypeface(infinity);
                Spanned htmlSpan = Html.fromHtml(getString(R.string.c1_8_2));
                DocumentView webtext = (DocumentView) findViewById(R.id.webtext);
                webtext.setText(htmlSpan);
                // The HTML chapter text is loaded into the justified DocumentView with a line
                // height multiplier of 16, and requestLayout relays it out.
                webtext.getDocumentLayoutParams().setLineHeightMultiplier(16.0f);
                webtext.requestLayout();

                chapter1_3.setVisibility(View.GONE);
                chapter1_4.setVisibility(View.GONE);
                btn.setVisibility(View.GONE);
                btn3.setVisibility(View.GONE);

                // setMargins takes pixels, so the restored section gets a 100 px top margin in
                // place of the upward translation the show methods animate.
                ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(chapter1_2.getLayoutParams());
                marginParams.setMargins(0, 100, 0, 0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(marginParams);
                chapter1_2.setLayoutParams(layoutParams);

            } else if (sub4Height == 0 || bookmarkScroll <= (gifHeight - tolerance + sub1Height + sub2Height + sub3Height) ) {

                View child = getLayoutInflater().inflate(R.layout.subchapter1_2, null);
                chapter1_2.addView(child);

                header.setTypeface(infinity);
                Spanned htmlSpan = Html.fromHtml(getString(R.string.c1_8_2));
                DocumentView webtext = (DocumentView) findViewById(R.id.webtext);
                webtext.setText(htmlSpan);
                webtext.getDocumentLayoutParams().setLineHeightMultiplier(16.0f);
                webtext.requestLayout();

                View child2 = getLayoutInflater().inflate(R.layout.subchapter1_3, null);
                chapter1_3.addView(child2);

                btn.setVisibility(View.GONE);
                btn2.setVisibility(View.GONE);
                chapter1_4.setVisibility(View.GONE);

                ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(chapter1_2.getLayoutParams());
                marginParams.setMargins(0, 100, 0, 0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(marginParams);
                chapter1_2.setLayoutParams(layoutParams);
                // The same LayoutParams object is given to both sections, so both get the 100 px
                // top margin.
                chapter1_3.setLayoutParams(layoutParams);

            } else {

                View child = getLayoutInflater().inflate(R.layout.subchapter1_2, null);
                chapter1_2.addView(child);

                header.setTypeface(infinity);
                Spanned htmlSpan = Html.fromHtml(getString(R.string.c1_8_2));
                DocumentView webtext = (DocumentView) findViewById(R.id.webtext);
                webtext.setText(htmlSpan);
                webtext.getDocumentLayoutParams().setLineHeightMultiplier(16.0f);
                webtext.requestLayout();

                View child2 = getLayoutInflater().inflate(R.layout.subchapter1_3, null);
                chapter1_3.addView(child2);

                View child3 = getLayoutInflater().inflate(R.layout.subchapter1_4, null);
                chapter1_4.addView(child3);

                btn.setVisibility(View.GONE);
                btn2.setVisibility(View.GONE);
                btn3.setVisibility(View.GONE);

                ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(chapter1_2.getLayoutParams());
                marginParams.setMargins(0, 100, 0, 0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(marginParams);
                chapter1_2.setLayoutParams(layoutParams);
                chapter1_3.setLayoutParams(layoutParams);

                ViewGroup.MarginLayoutParams marginParams2 = new ViewGroup.MarginLayoutParams(chapter1_4.getLayoutParams());
                // The last section also gets a bottom margin of 100 dp, converted to pixels, below
                // the end of the chapter.
                marginParams2.setMargins(0, 100, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(marginParams2);
                chapter1_4.setLayoutParams(layoutParams2);

                final ImageView lastimage = (ImageView) findViewById(R.id.lastimage);
                final GifImageView gifImage = (GifImageView) findViewById(R.id.gifImage);
                // getHeight() is still 0 during onCreate because no layout has run yet, so the GIF
                // overlay is sized after the first layout pass.
                lastimage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        lastimage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int imageHeight = lastimage.getHeight();
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) gifImage.getLayoutParams();
                        // Example: if the image lays out at 600 px, the GIF gets height 600 and
                        // top margin -600, so it sits exactly over the image.
                        params.topMargin = -imageHeight;
                        params.height = imageHeight;
                        gifImage.setLayoutParams(params);
                        gifImage.requestLayout();
                    }
                });


            }
                // The scroll waits 800 ms so the restored sections have laid out and the stored
                // position can be reached. Clearing Globals.fromBookmark stops a later start of
                // this screen from restoring again.
                Handler han = new Handler();
                han.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.smoothScrollTo(0, preferences.getInt("ScrollPosition", 0));
                        Globals.fromBookmark = false;
                    }
                }, 800);

        }
        else{
            // A normal start shows only the first section and its button; the other sections stay
            // GONE until their show method is called.
            chapter1_2.setVisibility(View.GONE);
            chapter1_3.setVisibility(View.GONE);
            chapter1_4.setVisibility(View.GONE);
            btn2.setVisibility(View.GONE);
            btn3.setVisibility(View.GONE);
            // Heights stored on an earlier visit, maybe to another chapter, need not fit this one;
            // the sections opened on this visit store theirs again.
            editor.remove("subsubchapter1Height").remove("subsubchapter2Height")
                    .remove("subsubchapter3Height").remove("subsubchapter4Height").commit();
        }

        root = (LinearLayout) findViewById(R.id.linearbody);
        // Ids of every view tagged "scalableimage" are collected as strings and parsed back to
        // ints to look up each PhotoView.
        ArrayList<String> scalableViews = getViewsByTag(root, tag);
        for (int i = 0; i < scalableViews.size(); i++) {
            int view = Integer.parseInt(scalableViews.get(i));
            final PhotoView scalable = (PhotoView) findViewById(view);
            // Zooming records which view was scaled, so that the next scroll event can return it
            // to scale 1.
            scalable.setOnScaleChangeListener(new OnScaleChangedListener() {
                @Override
                public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                    scaled = true;
                    scaledViewID = scalable.getId();
                }
            });
            // Zoom is limited to twice the fitted size.
            scalable.setMaximumScale(2);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

        // The two colours are read again on each scroll event; the body fades toward baseColor
        // while the scroll view fades from darkColor.
        int baseColor = getResources().getColor(R.color.bodybackground);
        int darkColor = getResources().getColor(R.color.dark);

        LinearLayout linear = (LinearLayout) findViewById(R.id.linearbody);

        // Any scroll after a pinch zoom returns the zoomed image to scale 1, whichever view it is.
        if (scaled == true) {
            scaled = false;
            PhotoView image = (PhotoView) findViewById(scaledViewID);
            image.setScale(1.0f);
        }

        final float density = getResources().getDisplayMetrics().density;

        // The fade starts at 550 dp, rounded by the added 0.5. At density 2 that is 1100.5 px;
        // above it, the body stays fully transparent over a fully dark scroll view.
        if (scrollY < (550.0f * density + 0.5f)) {

            linear.setBackgroundColor(ScrollUtils.getColorWithAlpha(0, baseColor));

            mScrollView.setBackgroundColor(ScrollUtils.getColorWithAlpha(1, darkColor));
        } else {

            // Example at density 2 and scrollY 2000: (2000 - 1100.5) / 1800 gives about 0.5 body
            // alpha and 0.75 dark alpha. Body alpha reaches its cap of 0.8 at scrollY 1100.5 +
            // 1440 = 2540.5, where dark alpha is 0.45.
            float alpha = Math.min(0.8f, ((scrollY - (550.0f * density + 0.5f)) / 1800f));
            linear.setBackgroundColor(ScrollUtils.getColorWithAlpha(alpha, baseColor));

            float alphab = Math.min(1.25f, 1.25f - alpha);
            mScrollView.setBackgroundColor(ScrollUtils.getColorWithAlpha(alphab, darkColor));
        }
        // Integer division moves the intro at half speed: scrollY 301 shifts it 150 px.
        mImageView.setTranslationY(scrollY / 2);
    }

    /**
     * Depth-first search of the tree under root that returns the ids, as decimal strings, of views
     * whose tag equals the given tag. A group's descendants are added before the group's own id,
     * and a matching view without an id adds the string of View.NO_ID. It returns an empty list
     * when nothing matches.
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

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }


    /**
     * Intent extra keys for the reveal centre, in pixels of the root layout; onCreate reveals only
     * when both are present.
     */
    public static final String EXTRA_CIRCULAR_REVEAL_X = "EXTRA_CIRCULAR_REVEAL_X";
    public static final String EXTRA_CIRCULAR_REVEAL_Y = "EXTRA_CIRCULAR_REVEAL_Y";

    View rootLayout;

    /**
     * Kept so unRevealActivity can shrink the circle back to the point it grew from.
     */
    private int revealX;
    private int revealY;

    protected void revealActivity(int x, int y) {
        // The end radius is 1.1 times the larger side, so the circle covers the corners. For 1080
        // x 1920 it is 2112 px.
        float finalRadius = (float) (Math.max(rootLayout.getWidth(), rootLayout.getHeight()) * 1.1);

        Animator circularReveal = ViewAnimationUtils.createCircularReveal(rootLayout, x, y, 0, finalRadius);
        circularReveal.setDuration(500);
        circularReveal.setInterpolator(new AccelerateInterpolator());

        // The view must be visible before the animator starts, or the growing circle clips nothing
        // on screen.
        rootLayout.setVisibility(View.VISIBLE);
        circularReveal.start();
    }

    protected void unRevealActivity() {
        // Circular reveal needs API 21, so older versions close at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            finish();
            return;
        }

        // Plays the reveal backwards, from the full radius to 0 over 400 ms, then hides the root
        // and finishes. onBackPressed delays its own cleanup by the same 400 ms.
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
     * Called when the section 2 button is tapped. After 200 ms the button's loading animation
     * finishes and section 2 fades in while moving up 100 dp. About 500 ms later the page scrolls
     * on, the heights are stored, and the tagged PhotoViews are found again so the newly inflated
     * ones get a scale listener.
     */
    public void show2(View view) {

        View child = getLayoutInflater().inflate(R.layout.subchapter1_2, null);
        chapter1_2.addView(child);

        Spanned htmlSpan = Html.fromHtml(getString(R.string.c1_8_2));
        DocumentView webtext = (DocumentView) findViewById(R.id.webtext);
        webtext.setText(htmlSpan);
        webtext.getDocumentLayoutParams().setLineHeightMultiplier(16.0f);
        webtext.requestLayout();

        // Stores the number of the section opened last, committed straight away.
        editor.putInt("subchapter", 2);
        editor.commit();

        btn.startAnimation();

        chapter1_2.setVisibility(View.VISIBLE);
        btn2.setVisibility(View.VISIBLE);

        // The section becomes visible fully transparent so it takes layout space while waiting for
        // its fade-in.
        chapter1_2.setAlpha(0f);

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                btn.doneLoadingAnimation(1, icon);
                btn.animate().alpha(0f).scaleX(0f).scaleY(0f).setDuration(500);
                chapter1_2.animate().alpha(1f).setDuration(500);
                // This second animate() call on the same view sets the translation on the same
                // animator as the fade above, so both run together over 500 ms.
                chapter1_2.animate().translationY(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics())).setDuration(500);


                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btn.doneLoadingAnimation(500000, icon);
                        int scroll = mScrollView.getScrollY();
                        // The scroll step is one screen height less 100 dp. Example: 1920 px at
                        // density 2 moves down 1720 px from the current position.
                        int height = displayMetrics.heightPixels + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics());
                        mScrollView.smoothScrollTo(0, scroll + height);

                        btn.revertAnimation();
                        btn.requestLayout();

                        // These heights are read by onCreate to decide how many sections a
                        // bookmark restores, and they are measured after the section has had time
                        // to lay out.
                        editor.putInt("subsubchapter1Height", chapter1_1.getHeight());
                        editor.putInt("subsubchapter2Height", chapter1_2.getHeight());
                        editor.commit();

                        btn.setVisibility(View.INVISIBLE);

                        // Views inflated for this section are not covered by the scan in onCreate,
                        // so the whole tree is scanned again; views found before get their
                        // listener and maximum scale set again.
                        ArrayList<String> scalableViews = getViewsByTag(root, tag);
                        for (int i = 0; i < scalableViews.size(); i++) {
                            int view = Integer.parseInt(scalableViews.get(i));
                            final PhotoView scalable = (PhotoView) findViewById(view);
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

    public void show3(View view) {

        View child = getLayoutInflater().inflate(R.layout.subchapter1_3, null);
        chapter1_3.addView(child);

        // Unlike show2, this is not committed here; the commit after the delay writes it together
        // with the section 3 height.
        editor.putInt("subchapter", 3);

        btn2.startAnimation();

        chapter1_3.setVisibility(View.VISIBLE);
        btn3.setVisibility(View.VISIBLE);

        chapter1_3.setAlpha(0f);

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                btn2.doneLoadingAnimation(1, icon);
                btn2.animate().alpha(0f).scaleX(0f).scaleY(0f).setDuration(500);
                // Fade and upward move are chained on one animator, the same 100 dp, 500 ms motion
                // as in show2.
                chapter1_3.animate().translationY(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics())).alpha(1f).setDuration(500);


                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btn2.doneLoadingAnimation(500000, icon);
                        int scroll = mScrollView.getScrollY();
                        int height = displayMetrics.heightPixels + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics());
                        mScrollView.smoothScrollTo(0, scroll + height);
                        btn2.revertAnimation();

                        editor.putInt("subsubchapter3Height", chapter1_3.getHeight());
                        editor.commit();

                        btn2.setVisibility(View.INVISIBLE);

                        ArrayList<String> scalableViews = getViewsByTag(root, tag);
                        for (int i = 0; i < scalableViews.size(); i++) {
                            int view = Integer.parseInt(scalableViews.get(i));
                            final PhotoView scalable = (PhotoView) findViewById(view);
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

    public void show4(View view) {

        View child = getLayoutInflater().inflate(R.layout.subchapter1_4, null);
        chapter1_4.addView(child);

        editor.putInt("subchapter", 4);
        editor.commit();

        btn3.startAnimation();

        chapter1_4.setVisibility(View.VISIBLE);
        chapter1_4.setAlpha(0f);

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                btn3.doneLoadingAnimation(1, icon);
                btn3.animate().alpha(0f).scaleX(0f).scaleY(0f).setDuration(500);
                chapter1_4.animate().translationY(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics())).alpha(1f).setDuration(500);

                ImageView lastimage = (ImageView) findViewById(R.id.lastimage);
                GifImageView gifImage = (GifImageView) findViewById(R.id.gifImage);
                // Sizes the GIF overlay to the image's current height, as onCreate does on
                // restore, so the animation covers the last image.
                int imageHeight = lastimage.getHeight();
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) gifImage.getLayoutParams();
                params.topMargin = -imageHeight;
                params.height = imageHeight;
                gifImage.setLayoutParams(params);
                gifImage.requestLayout();

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btn3.doneLoadingAnimation(500000, icon);
                        int scroll = mScrollView.getScrollY();
                        int height = displayMetrics.heightPixels + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, getResources().getDisplayMetrics());
                        mScrollView.smoothScrollTo(0, scroll + height);

                        btn3.revertAnimation();

                        editor.putInt("subsubchapter4Height", chapter1_4.getHeight());
                        editor.commit();

                        btn3.setVisibility(View.INVISIBLE);

                        ArrayList<String> scalableViews = getViewsByTag(root, tag);
                        for (int i = 0; i < scalableViews.size(); i++) {
                            int view = Integer.parseInt(scalableViews.get(i));
                            final PhotoView scalable = (PhotoView) findViewById(view);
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

    @Override
    public void onBackPressed() {

        // Tells other screens this chapter was just left; the saved class name lets a bookmark
        // reopen this activity.
        Globals.fromChapter1 = true;

        editor.putBoolean("bookmarkTrue", true);
        // Both units are stored. Example: 2000 px at density 2 is saved as ScrollPositionDIP 1000.
        editor.putInt("ScrollPosition", mScrollView.getScrollY());
        // The scroll value is in pixels; dividing by the density gives dp.
        editor.putInt("ScrollPositionDIP", (int) (mScrollView.getScrollY() / getResources().getDisplayMetrics().density));
        editor.putString("ActivityName", Chapter1.class.getName());
        editor.commit();

        // The reverse reveal runs over 400 ms before the delayed cleanup below; on API below 21 it
        // finishes at once.
        unRevealActivity();

        btn.dispose();
        btn2.dispose();
        btn3.dispose();

        // After the 400 ms exit animation, the tagged PhotoViews drop their images and the GIF
        // background is recycled and removed, which frees the bitmaps and native frame memory
        // before finish.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                ArrayList<String> scalableViews = getViewsByTag(root, tag);
                for (int i = 0; i < scalableViews.size(); i++) {
                    int view = Integer.parseInt(scalableViews.get(i));
                    final PhotoView scalable = (PhotoView) findViewById(view);
                    scalable.setImageDrawable(null);
                }

                Drawable d = gif1.getBackground();
                if (d instanceof GifDrawable) {
                    GifDrawable gifFromResource = (GifDrawable) d;
                    gifFromResource.recycle();
                }
                gif1.removeCallbacks(null);
                gif1.destroyDrawingCache();
                gif1.setBackground(null);

                finish();
                // Clears any step still queued on the handler, such as a show method's pending
                // scroll, once the screen is finishing.
                mHandler.removeCallbacksAndMessages(null);
            }
        }, 400);
    }

    @Override
    protected void onDestroy() {
        // Stores the bookmark again on any destruction, so it is kept even when the screen closes
        // without the back button.
        editor.putBoolean("bookmarkTrue", true);
        editor.putInt("ScrollPosition", mScrollView.getScrollY());
        editor.putString("ActivityName", Chapter1.class.getName());
        editor.commit();

        btn.dispose();
        btn2.dispose();
        btn3.dispose();

        // Delayed steps still waiting would run against the destroyed screen.
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

}
