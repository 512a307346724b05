/*
 * Robolectric tests of a chapter screen: its intro animation, opening sections one after another,
 * views particular to single chapters, pinch zoom, scroll-driven fades and parallax, and the Back
 * path that saves a bookmark. The static helpers frames, open, openSection and
 * assertGifOverLastImage are also used by BookmarkTest. With the choreographer paused, time moves
 * only when frames() idles the main looper in 16 ms steps. Each step also calls computeScroll on
 * scroll1 so that a smooth scroll in flight advances. The static Globals flags are reset before
 * each test.
 */
package com.example.vomad_000.universeapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bluejamesbond.text.DocumentView;
import com.github.chrisbanes.photoview.PhotoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChapterTest {

    @Before
    public void notFromABookmark() {
        // Frames come as the clock moves on, instead of each animation running to its end at once.
        ShadowChoreographer.setPaused(true);
        // Both flags are static: a card tap sets fromBookmark and Back sets fromChapter2, so
        // either would leak into the next test.
        Globals.fromBookmark = false;
        Globals.fromChapter2 = false;
    }

    /** Lets time pass frame by frame, so that smooth scrolls advance as they do on screen. */
    static void frames(Activity activity, long millis) {
        ScrollView scroll = (ScrollView) activity.findViewById(R.id.scroll1);
        // Rounds up to whole 16 ms frames: 600 ms runs 38 steps, 608 ms in all.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // No drawing pass runs here to call computeScroll, so each frame calls it to move a
            // running smooth scroll on.
            scroll.computeScroll();
        }
    }

    /** Starts a chapter and lets its first frame lay it out. */
    static <T extends Activity> T open(Class<T> chapterClass) {
        // setupActivity takes the activity through create, start, resume and visible.
        T chapter = Robolectric.setupActivity(chapterClass);
        frames(chapter, 16);
        return chapter;
    }

    /** Taps the open button with the given id and waits until its section is in. */
    static void openSection(Activity chapter, int buttonId) {
        chapter.findViewById(buttonId).performClick();
        // 1200 ms of frames, by which the tests expect the section faded in and the scroll
        // settled.
        frames(chapter, 1200);
    }

    static SharedPreferences prefs(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Test
    public void opensWithTheIntroAnimatingInAndOnlyTheFirstSection() {
        Chapter2 chapter = open(Chapter2.class);
        View text = chapter.findViewById(R.id.p1);
        // At open the first paragraph is still transparent while the header and body animations
        // are pending.
        assertEquals(0f, text.getAlpha(), 0f);
        assertNotNull(chapter.findViewById(R.id.header).getAnimation());
        assertNotNull(chapter.findViewById(R.id.textbody).getAnimation());
        assertEquals(View.VISIBLE, chapter.findViewById(R.id.chapter1_1).getVisibility());
        assertEquals(View.VISIBLE, chapter.findViewById(R.id.open2).getVisibility());
        // Only chapter1_1 and open2 show at first; every later section and its button stay GONE.
        for (int id : new int[]{R.id.subchapter2, R.id.subchapter3, R.id.subchapter4, R.id.open3, R.id.open4}) {
            assertEquals(View.GONE, chapter.findViewById(id).getVisibility());
        }

        frames(chapter, 1300);
        assertEquals(1f, text.getAlpha(), 0f);
        assertEquals(1f, chapter.findViewById(R.id.subheader1).getAlpha(), 0f);
        // A background colour of 0 is a fully transparent ColorDrawable.
        assertEquals(0, ((ColorDrawable) chapter.findViewById(R.id.bodywrapper).getBackground()).getColor());
    }

    @Test
    public void openingASectionShowsTheButtonStatesAddsTheSectionAndScrollsOn() {
        Chapter2 chapter = open(Chapter2.class);
        TextView button = (TextView) chapter.findViewById(R.id.open2);
        ViewGroup section = (ViewGroup) chapter.findViewById(R.id.subchapter2);
        String label = button.getText().toString();

        // Right after the click the button is disabled and blank, the section holds one inflated
        // child at alpha 0, and the next button shows.
        button.performClick();
        assertFalse(button.isEnabled());
        assertEquals("", button.getText().toString());
        assertEquals(1, section.getChildCount());
        assertEquals(0f, section.getAlpha(), 0f);
        assertEquals(View.VISIBLE, chapter.findViewById(R.id.open3).getVisibility());

        frames(chapter, 250);
        assertEquals(1, ((ColorDrawable) button.getBackground()).getColor());

        frames(chapter, 1000);
        assertEquals(1f, section.getAlpha(), 0f);
        assertEquals(label, button.getText().toString());
        assertEquals(View.INVISIBLE, button.getVisibility());
        int screen = chapter.getResources().getDisplayMetrics().heightPixels;
        // The scroll ends 100 px short of one screen height: on a screen 800 px tall, scrollY is
        // 700.
        assertEquals(screen - 100, chapter.findViewById(R.id.scroll1).getScrollY());
        // Opening a section stores the heights of the first section and the new one under keys
        // numbered by section.
        assertEquals(chapter.findViewById(R.id.chapter1_1).getHeight(), prefs(chapter).getInt("subsubchapter1Height", 0));
        assertEquals(section.getHeight(), prefs(chapter).getInt("subsubchapter2Height", 0));
    }

    @Test
    public void chapterOneShowsItsHtmlTextAndLaysTheGifOverItsLastImage() {
        Chapter1 chapter = open(Chapter1.class);
        openSection(chapter, R.id.open2);
        DocumentView webtext = (DocumentView) chapter.findViewById(R.id.webtext);
        // The string resource is parsed as HTML and compared as plain text, so markup differences
        // don't count.
        assertEquals(Html.fromHtml(chapter.getString(R.string.c1_8_2)).toString(), webtext.getText().toString());
        // DocumentView's setLineHeightMultiplier passes its value to setLineSpacing as the
        // multiplier, which getLineSpacingMultiplier reads back.
        assertEquals(16f, webtext.getLineSpacingMultiplier(), 0f);

        openSection(chapter, R.id.open3);
        openSection(chapter, R.id.open4);
        assertGifOverLastImage(chapter);
    }

    /** Chapter one's GIF overlay has the last image's height and is pulled up over it. */
    static void assertGifOverLastImage(Activity chapter) {
        int imageHeight = chapter.findViewById(R.id.lastimage).getHeight();
        ViewGroup.MarginLayoutParams gif = (ViewGroup.MarginLayoutParams) chapter.findViewById(R.id.gifImage).getLayoutParams();
        // Checked first so that a zero-height image cannot pass with a margin and height of 0.
        assertTrue(imageHeight > 0);
        // A top margin of minus the image height pulls the overlay up to start at the image's top
        // edge.
        assertEquals(-imageHeight, gif.topMargin);
        assertEquals(imageHeight, gif.height);
    }

    @Test
    public void chapterThreeTurnsItsTwoStarImages() {
        Chapter3 chapter = open(Chapter3.class);
        for (int id : new int[]{R.id.starlight1web, R.id.starlight2web}) {
            Animation turning = chapter.findViewById(id).getAnimation();
            // Both star images carry an animation that repeats without end.
            assertEquals(Animation.INFINITE, turning.getRepeatCount());
        }
    }

    @Test
    public void chapterSixOpensItsFifthSection() {
        Chapter6 chapter = open(Chapter6.class);
        openSection(chapter, R.id.open2);
        openSection(chapter, R.id.open3);
        openSection(chapter, R.id.open4);
        // open5 shows once the fourth section is in.
        assertEquals(View.VISIBLE, chapter.findViewById(R.id.open5).getVisibility());

        openSection(chapter, R.id.open5);
        ViewGroup section = (ViewGroup) chapter.findViewById(R.id.subchapter5);
        assertEquals(1, section.getChildCount());
        assertNotNull(section.findViewById(R.id.subheader5));
        assertEquals(1f, section.getAlpha(), 0f);
        assertEquals(View.INVISIBLE, chapter.findViewById(R.id.open5).getVisibility());
        assertEquals(section.getHeight(), prefs(chapter).getInt("subsubchapter5Height", 0));
    }

    static float scaleOf(PhotoView photo) {
        float[] values = new float[9];
        photo.getImageMatrix().getValues(values);
        // The X scale entry of the image matrix, compared against the fitted scale so results do
        // not depend on the image's size.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Sends one MotionEvent with a pointer per y, ids 0 to n − 1, all at the view's horizontal
     * centre, then idles one 16 ms frame.
     */
    static void touch(View view, int action, float... ys) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ys.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ys.length];
        for (int i = 0; i < ys.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = view.getWidth() / 2f;
            coords[i].y = ys[i];
        }
        long now = SystemClock.uptimeMillis();
        // After the coordinates: meta state 0, button state 0, x and y precision 1, device id 0,
        // edge flags 0, source 0, flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, ys.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    @Test
    public void aPinchZoomsAnImageUpToTwiceItsSizeUntilTheNextScroll() {
        Chapter4 chapter = open(Chapter4.class);
        PhotoView photo = (PhotoView) chapter.findViewById(R.id.photo4);
        float fitted = scaleOf(photo);

        touch(photo, MotionEvent.ACTION_DOWN, 100);
        // The second pointer goes down at index 1, carried in the action's pointer-index bits.
        touch(photo, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300);
        for (int spread = 20; spread <= 200; spread += 20) {
            // The pointers spread from 100 and 300 to −100 and 500: the span grows from 200 to
            // 600, three times, yet the scale is expected to stop at 2.
            touch(photo, MotionEvent.ACTION_MOVE, 100 - spread, 300 + spread);
        }
        touch(photo, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -100, 500);
        touch(photo, MotionEvent.ACTION_UP, -100);
        assertEquals(2f, scaleOf(photo) / fitted, 0.001f);

        chapter.findViewById(R.id.scroll1).scrollTo(0, 10);
        // A scroll of just 10 px brings the image back to its fitted scale.
        assertEquals(1f, scaleOf(photo) / fitted, 0.001f);
    }

    @Test
    public void scrollingPast550dpFadesTheBodyInAndTheBackdropOutWhileTheIntroMovesAtHalfSpeed() {
        Chapter5 chapter = open(Chapter5.class);
        openSection(chapter, R.id.open2);
        ScrollView scroll = (ScrollView) chapter.findViewById(R.id.scroll1);
        View body = chapter.findViewById(R.id.linearbody);
        int dark = chapter.getResources().getColor(R.color.dark);
        int bodyColour = chapter.getResources().getColor(R.color.bodybackground);

        scroll.scrollTo(0, 500);
        // Masking with 0xFFFFFF keeps the body colour with alpha 0, the expected fully faded-out
        // state at 500.
        assertEquals(bodyColour & 0xFFFFFF, ((ColorDrawable) body.getBackground()).getColor());
        assertEquals(dark, ((ColorDrawable) scroll.getBackground()).getColor());
        // The intro moves at half the scroll: 500 gives 250.
        assertEquals(250f, chapter.findViewById(R.id.introView).getTranslationY(), 0f);

        scroll.scrollTo(0, 640);
        assertEquals(12, ((ColorDrawable) body.getBackground()).getColor() >>> 24);
        assertEquals(dark, ((ColorDrawable) scroll.getBackground()).getColor());

        // Further than these short placeholder sections reach: the fades stop at 0.8 and 0.45.
        chapter.onScrollChanged(3000, false, false);
        // 0.8 × 255 = 204, and below 0.45 × 255 = 114.75 is cut to 114; the intro sits at 3000 / 2
        // = 1500.
        assertEquals(204, ((ColorDrawable) body.getBackground()).getColor() >>> 24);
        assertEquals(114, ((ColorDrawable) scroll.getBackground()).getColor() >>> 24);
        assertEquals(1500f, chapter.findViewById(R.id.introView).getTranslationY(), 0f);
    }

    @Test
    public void backSavesTheBookmarkThenUnrevealsAndFinishes() {
        Chapter2 chapter = open(Chapter2.class);
        chapter.findViewById(R.id.scroll1).scrollTo(0, 200);

        chapter.onBackPressed();
        // Back writes the bookmark at once: the flag, the scroll position and the chapter's full
        // class name.
        assertTrue(Globals.fromChapter2);
        assertTrue(prefs(chapter).getBoolean("bookmarkTrue", false));
        assertEquals(200, prefs(chapter).getInt("ScrollPosition", 0));
        assertEquals(Chapter2.class.getName(), prefs(chapter).getString("ActivityName", null));

        frames(chapter, 450);
        // After 450 ms of frames the root view is hidden and the activity is finishing.
        assertEquals(View.INVISIBLE, chapter.findViewById(R.id.linear0).getVisibility());
        assertTrue(chapter.isFinishing());
    }
}
