/*
 * Builds a screen of cards inside a scroll view and animates the cards as the user scrolls.
 * onCreateView inflates the layout, applies asset fonts, measures the navigation bar into
 * controlbarheight and registers the fragment as the scroll callback. It also shows or hides the
 * bookmark and thanks cards from the default shared preferences "bookmarkTrue" and "contributed".
 * onScrollChanged moves the cards at rates that grow with scrollY, hides the bookmark button once
 * scrolling starts and restores it at the top, using bookmarkVisible to track this. onResume
 * consumes at most one Globals chapter flag to pop in that chapter's button, and onPause collapses
 * the bookmark button.
 */
package com.example.vomad_000.universeapp;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

public class FirstFragment extends Fragment implements ObservableScrollViewCallbacks {

    /**
     * Kept so that onResume can read the current scroll position, which means onCreateView must
     * have run first.
     */
    private ObservableScrollView mScrollView;
    private int mParallaxImageHeight;
    /**
     * True while the bookmark button is shown by the scroll logic, so the hide and restore
     * animations start only when the state changes and not on every scroll event.
     */
    private boolean bookmarkVisible;

    /**
     * Navigation bar height in pixels, added to the stretched card container height in
     * onScrollChanged.
     */
    public int controlbarheight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment1, container, false);

        CardView thanksCard = (CardView) rootView.findViewById(R.id.thanksCard);
        // Hidden by default and shown further down only when the "contributed" preference is true.
        thanksCard.setVisibility(View.GONE);

        // Custom typefaces
        Typeface typeFaceInf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Infinity.ttf");
        Typeface typeFaceLato = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Thin.ttf");

        ImageView mHeaderImage = (ImageView) rootView.findViewById(R.id.icon);

        AnimationUtils.loadAnimation(getActivity(), R.anim.scale);

        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics reports the area apps can use, which excludes the navigation bar, while
        // getRealMetrics reports the whole display; one DisplayMetrics object can be reused
        // because each height is copied out before the next call.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;

        //Height of the navigation bar, 100px if it can't be measured
        controlbarheight = 100;
        // For example, a real height of 1920 px and a usable height of 1794 px give 126 px; if the
        // heights are equal, the 100 px fallback stays.
        if (realHeight > usableHeight)
            controlbarheight = realHeight - usableHeight;

        //Scrollview callback
        mScrollView = (ObservableScrollView) rootView.findViewById(R.id.scroll);
        // From here on, scrolling calls onScrollChanged on this fragment.
        mScrollView.setScrollViewCallbacks(this);
        // Starts true so that the first scroll event runs the hide animation.
        bookmarkVisible = true;

        //Textview declared
        TextView conreading = (TextView) rootView.findViewById(R.id.continuereading);
        TextView today = (TextView) rootView.findViewById(R.id.today);
        TextView donate = (TextView) rootView.findViewById(R.id.donate);
        TextView contribute = (TextView) rootView.findViewById(R.id.contribute);
        TextView sub1 = (TextView) rootView.findViewById(R.id.sub1);
        TextView sub2 = (TextView) rootView.findViewById(R.id.sub2);
        TextView sub3 = (TextView) rootView.findViewById(R.id.sub3);
        TextView sub4 = (TextView) rootView.findViewById(R.id.sub4);
        TextView sub5 = (TextView) rootView.findViewById(R.id.sub5);
        TextView sub6 = (TextView) rootView.findViewById(R.id.sub6);
        TextView thanks = (TextView) rootView.findViewById(R.id.thanks);
        TextView donated = (TextView) rootView.findViewById(R.id.donated);
        TextView swipe = (TextView) rootView.findViewById(R.id.swipe);

        // Most labels use the Infinity face; only donated and donate use Lato Thin.
        sub1.setTypeface(typeFaceInf);
        sub2.setTypeface(typeFaceInf);
        sub3.setTypeface(typeFaceInf);
        sub4.setTypeface(typeFaceInf);
        sub5.setTypeface(typeFaceInf);
        sub6.setTypeface(typeFaceInf);
        conreading.setTypeface(typeFaceInf);
        thanks.setTypeface(typeFaceInf);
        donated.setTypeface(typeFaceLato);
        swipe.setTypeface(typeFaceInf);
        today.setTypeface(typeFaceInf);
        donate.setTypeface(typeFaceLato);
        contribute.setTypeface(typeFaceInf);

        //Bookmark button declare
        final CardView button = (CardView) rootView.findViewById(R.id.bookmarkButton);

        //Check if user has been going to different chapters
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The key defaults to false when it was never written, so the bookmark button starts GONE.
        boolean bookmarkTrue = prefs.getBoolean("bookmarkTrue", false);

        if (bookmarkTrue) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }

        //Get shared preferences if user has donated
        boolean contributed = prefs.getBoolean("contributed", false);

        // A true "contributed" flag swaps the contribute card for the thanks card.
        if (contributed) {
            CardView contributeCard = (CardView) rootView.findViewById(R.id.contributeCard);
            contributeCard.setVisibility(View.GONE);


            thanksCard.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        //Get density of screen to convert dp to px
        float density = getResources().getDisplayMetrics().density;

        //Initializing the layout objects associated with each card
        ImageView mHeaderImage = (ImageView) getActivity().findViewById(R.id.icon);

        // These views are looked up through the activity on every scroll event, so they must be in
        // the activity's current view hierarchy whenever scrolling happens.
        RelativeLayout card1 = (RelativeLayout) getActivity().findViewById(R.id.card1);
        RelativeLayout card2 = (RelativeLayout) getActivity().findViewById(R.id.card2);
        RelativeLayout card3 = (RelativeLayout) getActivity().findViewById(R.id.card3);
        RelativeLayout card4 = (RelativeLayout) getActivity().findViewById(R.id.card4);
        RelativeLayout card5 = (RelativeLayout) getActivity().findViewById(R.id.card5);
        RelativeLayout card6 = (RelativeLayout) getActivity().findViewById(R.id.card6);
        RelativeLayout card7 = (RelativeLayout) getActivity().findViewById(R.id.card7);

        final LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.cards);

        //Make the ease most perfect
        Interpolator customInterpolator = PathInterpolatorCompat.create(0.7f, 1f, 0.7f, 1f);

        //Fade out the bookmark button when we scroll
        CardView button = (CardView) getActivity().findViewById(R.id.bookmarkButton);
        // Clearing bookmarkVisible inside this branch makes the fade, the shrink and the 120 dp
        // lift of the card list run once per trip away from the top.
        if (bookmarkVisible){
            button.animate().alpha(0f).scaleX(0f).scaleY(0f)
                    .setInterpolator(customInterpolator)
                    .setDuration(400);

            // The lift is converted from dp, so at density 3 the list moves to -360 px.
            bookmarkVisible = false;

            //Move the card list up by 120dp
            layout.animate()
                    .translationY((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -120, getResources().getDisplayMetrics()))
                    .setInterpolator(customInterpolator)
                    .setDuration(200);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                }
            }, 400);
        }

        float scaleRatio =  Math.min(1, (float) scrollY / mParallaxImageHeight);

        //Getting the today TextView
        TextView today = (TextView) getActivity().findViewById(R.id.today);

        // Read on every event, so the stretched length follows the current bookmark setting.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean bookmarkTrue = prefs.getBoolean("bookmarkTrue", false);

        //If on top, reset translationY to zero and show bookmark button
        if (scrollY == 0) {
            mHeaderImage.setTranslationY(0);
            today.setTranslationY(0);

            // Restores the button only if the scroll-away branch hid it, so events that arrive
            // while already at the top don't restart the animation.
            if (!bookmarkVisible) {
                button.animate().alpha(1).scaleX(1).scaleY(1)
                        .setInterpolator(customInterpolator)
                        .setDuration(300);

                bookmarkVisible = true;

                //Move the card list back to its resting position
                layout.animate()
                        .translationY((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()))
                        .setInterpolator(customInterpolator)
                        .setDuration(200);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 400);
            }

        } else { //if not on top, continue with our parallax expressions.

            //Parallax scrolling
            //if inside first card
            if (scrollY < 725) {
                // For scrollY below 725, cards 2 to 7 drift up at 10% of the scroll while the
                // header image and today text move down at 150%. For example, scrollY 400 gives
                // -40 px for the cards and +600 px for the header. Past 725 the header and text
                // are no longer updated and keep their last values.
                card2.setTranslationY(-scrollY*10/100);
                card3.setTranslationY(-scrollY*10/100);
                card4.setTranslationY(-scrollY*10/100);
                card5.setTranslationY(-scrollY*10/100);
                card6.setTranslationY(-scrollY*10/100);
                card7.setTranslationY(-scrollY*10/100);
                today.setTranslationY(scrollY * 3/2);
                mHeaderImage.setTranslationY(scrollY * 3/2);
            } else if (scrollY < 1450) { //elif inside second card
                // From 725, cards 3 onward drift at 20%. The +72 lines them up with the 10% band
                // at its edge: scrollY 725 gives -72 there and -145 + 72 = -73 here.
                card2.setTranslationY(-scrollY*10/100);
                card3.setTranslationY(-scrollY*20/100 + 72);
                card4.setTranslationY(-scrollY*20/100 + 72);
                card5.setTranslationY(-scrollY*20/100 + 72);
                card6.setTranslationY(-scrollY*20/100 + 72);
                card7.setTranslationY(-scrollY*20/100 + 72);
            } else if (scrollY < 2175) { //elif inside third card
                // From 1450, cards 4 onward drift at 30%. At scrollY 1450, card 4 sits at -290 +
                // 72 = -218 in the previous band and at -435 + 217 = -218 here.
                card2.setTranslationY(-scrollY*10/100);
                card3.setTranslationY(-scrollY*20/100 + 72);
                card4.setTranslationY(-scrollY*30/100 + 217);
                card5.setTranslationY(-scrollY*30/100 + 217);
                card6.setTranslationY(-scrollY*30/100 + 217);
                card7.setTranslationY(-scrollY*30/100 + 217);
            } else if (scrollY < 2900) { //elif inside fourth card
                // From 2175, cards 5 onward drift at 40%. At scrollY 2175 both bands put card 5 at
                // -435, so it does not jump.
                card2.setTranslationY(-scrollY*10/100);
                card3.setTranslationY(-scrollY*20/100 + 72);
                card4.setTranslationY(-scrollY*30/100 + 217);
                card5.setTranslationY(-scrollY*40/100 + 435);
                card6.setTranslationY(-scrollY*40/100 + 435);
                card7.setTranslationY(-scrollY*40/100 + 435);

                //Stretching the linearlayout that holds the cards so the scrollview can scroll further down
                if (bookmarkTrue) {
                    LinearLayout linear = (LinearLayout) getActivity().findViewById(R.id.linear);
                    // The height is 2370 dp minus the same 40% drift, plus the band offset and the
                    // navigation bar. At density 2 with a 100 px bar and scrollY 2200, that is
                    // 4740 - 880 + 435 + 100 = 4395 px. Without a bookmark the base is 120 dp
                    // shorter.
                    linear.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2370, getResources().getDisplayMetrics()) - scrollY * 40 / 100 + 435 + controlbarheight;
                    linear.requestLayout();
                } else {
                    LinearLayout linear = (LinearLayout) getActivity().findViewById(R.id.linear);
                    linear.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2250, getResources().getDisplayMetrics()) - scrollY * 40 / 100 + 435 + controlbarheight;
                    linear.requestLayout();
                }

            } else { //else (fifth card and beyond)
                // From 2900, cards 6 and 7 drift at 50%. At scrollY 2900 card 6 is at -1160 + 435
                // = -725 in the previous band and at -1450 + 725 = -725 here.
                card2.setTranslationY(-scrollY*10/100);
                card3.setTranslationY(-scrollY*20/100 + 72);
                card4.setTranslationY(-scrollY*30/100 + 217);
                card5.setTranslationY(-scrollY*40/100 + 435);
                card6.setTranslationY(-scrollY*50/100 + 725);
                card7.setTranslationY(-scrollY*50/100 + 725);

                //Stretching the linearlayout that holds the cards so the scrollview can scroll further down
                LinearLayout linear = (LinearLayout) getActivity().findViewById(R.id.linear);
                if (bookmarkTrue) {
                    // Uses the same height formula as the 40% band, with the 50% drift and the 725
                    // offset.
                    linear.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2370, getResources().getDisplayMetrics()) - scrollY * 50 / 100 + 725 + controlbarheight;
                    linear.requestLayout();
                } else {
                    linear.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2250, getResources().getDisplayMetrics()) - scrollY * 50 / 100 + 725 + controlbarheight;
                    linear.requestLayout();
                }

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //Animate the bookmark button
        Interpolator customInterpolator = PathInterpolatorCompat.create(0.7f, 1f, 0.7f, 1f);
        final CardView button = (CardView) getActivity().findViewById(R.id.bookmarkButton);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean bookmarkTrue = prefs.getBoolean("bookmarkTrue", false);

        // The preference is read again on each resume, so a bookmark set on another screen shows
        // the button on return.
        if (bookmarkTrue) {
            button.setVisibility(View.VISIBLE);
            // The button grows back only at the top of the scroll, which matches onScrollChanged
            // keeping it hidden while scrolled.
            if (mScrollView.getScrollY() == 0) {
                button.animate().alpha(1).scaleX(1).scaleY(1)
                        .setInterpolator(customInterpolator)
                        .setDuration(300);
            }
        } else {
            // The button is shrunk and faded to zero, and its visibility is left unchanged.
            button.animate().alpha(0).scaleX(0).scaleY(0)
                    .setInterpolator(customInterpolator)
                    .setDuration(400);
        }

        //if coming back from chapter 1
        if(Globals.fromChapter1){
            // The else-if chain handles and clears only the first flag that is true on each
            // resume. Any other flags that are set stay true for a later resume.
            final FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab1);
            //setting animation for the fab
            fab.show();
            // Scales from 0 to 1 on both axes, with the pivot at the button's center.
            ScaleAnimation scaleIn =  new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleIn.setDuration(500);
            // Holds the final full-size state after the 500 ms animation ends.
            scaleIn.setFillAfter(true);
            fab.startAnimation(scaleIn);
            //reset fromChapter1 flag
            Globals.fromChapter1 = false; }

            //if coming back from chapter 2
        else if(Globals.fromChapter2){
            // Does the same as the chapter 1 branch, using fab2 and the chapter 2 flag.
            final FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab2);
            fab.show();
            ScaleAnimation scaleIn =  new ScaleAnimation(0f, 1f, 0f, 1f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
            scaleIn.setDuration(500);
            scaleIn.setFillAfter(true);
            fab.startAnimation(scaleIn);
            Globals.fromChapter2 = false; }

            //if coming back from chapter 3
        else if(Globals.fromChapter3){
            // Does the same pop-in for fab3, then clears the chapter 3 flag.
            final FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab3);
            fab.show();
            ScaleAnimation scaleIn =  new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleIn.setDuration(500);
            scaleIn.setFillAfter(true);
            fab.startAnimation(scaleIn);
            Globals.fromChapter3 = false; }

            //if coming back from chapter 4
        else if(Globals.fromChapter4){
            // Does the same pop-in for fab4, then clears the chapter 4 flag.
            final FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab4);
            fab.show();
            ScaleAnimation scaleIn =  new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleIn.setDuration(500);
            scaleIn.setFillAfter(true);
            fab.startAnimation(scaleIn);
            Globals.fromChapter4 = false; }

            //if coming back from chapter 5
        else if(Globals.fromChapter5){
            // Does the same pop-in for fab5, then clears the chapter 5 flag.
            final FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab5);
            fab.show();
            ScaleAnimation scaleIn =  new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleIn.setDuration(500);
            scaleIn.setFillAfter(true);
            fab.startAnimation(scaleIn);
            Globals.fromChapter5 = false; }

            //if coming back from chapter 6
        else if(Globals.fromChapter6){
            // Does the same pop-in for fab6, then clears the chapter 6 flag.
            final FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab6);
            fab.show();
            ScaleAnimation scaleIn =  new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleIn.setDuration(500);
            scaleIn.setFillAfter(true);
            fab.startAnimation(scaleIn);
            Globals.fromChapter6 = false; }
        }

    @Override
    public void onPause() {
        final CardView button = (CardView) getActivity().findViewById(R.id.bookmarkButton);

        super.onPause();

        // Collapses the button 1s after pausing, so it starts from scale 0 and onResume can
        // animate it back in; a screen resumed within that second keeps its button. The view
        // stays referenced until the runnable runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The button is collapsed only if the fragment is still not resumed when the
                // runnable runs.
                if (!isResumed()) {
                    button.setScaleX(0);
                    button.setScaleY(0);
                }
            }
        }, 1000);
        }
}
