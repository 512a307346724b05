/*
 * Robolectric tests of resuming a chapter from the home screen's bookmark card. Each test opens a
 * chapter through ChapterTest's helpers and opens some sections. leaveAndContinueReading then
 * scrolls, presses Back, taps bookmarkButton on a new MainActivity and builds the chapter again
 * from the intent that tap started. assertRestored checks which sections came back, which open
 * button shows, that the scroll position returns and that the bookmark flag was cleared. inside
 * and bottom turn measured heights into target scroll positions.
 */
package com.example.vomad_000.universeapp;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    /**
     * Parallel arrays: index i is section i + 2 and the open button that reveals it, and
     * assertRestored reads both by the same index.
     */
    private static final int[] SECTIONS = {R.id.subchapter2, R.id.subchapter3, R.id.subchapter4, R.id.subchapter5};
    private static final int[] BUTTONS = {R.id.open2, R.id.open3, R.id.open4, R.id.open5};

    @Before
    public void notFromABookmark() {
        // With the choreographer paused, animation frames come only when frames() moves the clock,
        // so restores and smooth scrolls are stepped through.
        ShadowChoreographer.setPaused(true);
        // Globals.fromBookmark is static and MainActivity.continueReading sets it true, so it is
        // cleared before each test to keep one test's tap from reaching the next.
        Globals.fromBookmark = false;
    }

    /** Scrolls to y, leaves with Back, then taps "continue reading" on the home screen. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T leaveAndContinueReading(T chapter, int y) {
        ScrollView scroll = (ScrollView) chapter.findViewById(R.id.scroll1);
        scroll.scrollTo(0, y);
        // Checked at once so that a y the page cannot reach fails here, not later in
        // assertRestored.
        assertEquals(y, scroll.getScrollY());
        chapter.onBackPressed();
        // 600 ms of frames covers the exit, which ChapterTest sees finished by 450 ms.
        ChapterTest.frames(chapter, 600);

        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        home.findViewById(R.id.bookmarkButton).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The cast is unchecked because chapter.getClass() is typed as a Class of some Activity,
        // not of T.
        T again = (T) Robolectric.buildActivity(chapter.getClass(), intent).setup().get();
        // One frame lets the rebuilt chapter lay out before the caller measures or asserts.
        ChapterTest.frames(again, 16);
        return again;
    }

    /** The first opened sections hold their content, the rest are gone; only the next button shows. */
    static void assertRestored(Activity chapter, int sections, int opened, int y) {
        for (int i = 0; i < sections; i++) {
            View section = chapter.findViewById(SECTIONS[i]);
            if (i < opened) {
                assertEquals(1, ((ViewGroup) section).getChildCount());
            } else {
                assertEquals(View.GONE, section.getVisibility());
            }
            // Exactly one button, at index opened, shows: with opened = 1, open3 is VISIBLE and
            // open2 and open4 are GONE.
            assertEquals(i == opened ? View.VISIBLE : View.GONE, chapter.findViewById(BUTTONS[i]).getVisibility());
        }
        // 1100 ms of frames lets the smooth scroll back to the bookmark finish.
        ChapterTest.frames(chapter, 1100);
        assertEquals(y, chapter.findViewById(R.id.scroll1).getScrollY());
        assertFalse(Globals.fromBookmark);
    }

    /** The scroll position halfway into a section: 120dp of intro, then the sections above it. */
    static int inside(Activity chapter, int... heightsAbove) {
        // 120dp converted with the screen density: 120 px at mdpi, 240 px at xhdpi.
        int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, chapter.getResources().getDisplayMetrics());
        for (int h : heightsAbove) {
            y += h;
        }
        // heightsAbove must not be empty, or the last-index read throws. With 400 and 600 at mdpi:
        // 120 + 400 + 600 − 300 = 820, the middle of the last listed block.
        return y - heightsAbove[heightsAbove.length - 1] / 2;
    }

    /** The furthest the page scrolls. */
    static int bottom(Activity chapter) {
        ScrollView scroll = (ScrollView) chapter.findViewById(R.id.scroll1);
        // Content height minus viewport height, the largest scrollY the ScrollView allows.
        return scroll.getChildAt(0).getHeight() - scroll.getHeight();
    }

    static int height(Activity chapter, int id) {
        return chapter.findViewById(id).getHeight();
    }

    @Test
    public void continueReadingRestoresTheSectionsAboveTheBookmarkAndScrollsBack() {
        Chapter5 chapter = ChapterTest.open(Chapter5.class);
        ChapterTest.openSection(chapter, R.id.open2);
        ChapterTest.openSection(chapter, R.id.open3);
        ChapterTest.openSection(chapter, R.id.open4);
        // Heights are taken now, because chapter is replaced by each restored instance.
        int first = height(chapter, R.id.chapter1_1);
        int second = height(chapter, R.id.subchapter2);

        // Past the last section: all of them come back.
        int bottom = bottom(chapter);
        chapter = leaveAndContinueReading(chapter, bottom);
        assertRestored(chapter, 3, 3, bottom);

        // Middle of subchapter2, so only that section is expected back.
        int y = inside(chapter, first, second);
        chapter = leaveAndContinueReading(chapter, y);
        assertRestored(chapter, 3, 1, y);

        // Middle of the first section: no section is expected back.
        y = inside(chapter, first);
        chapter = leaveAndContinueReading(chapter, y);
        assertRestored(chapter, 3, 0, y);
    }

    @Test
    public void aBookmarkInTheFirstSectionRestoresNoOtherSectionWhateverHeightsAreStored() {
        // No section has been opened yet, so no height is stored.
        Chapter3 chapter = ChapterTest.open(Chapter3.class);
        int bottom = bottom(chapter);
        chapter = leaveAndContinueReading(chapter, bottom);
        assertRestored(chapter, 3, 0, bottom);

        // Chapter four stores the heights of its own sections, its first under a key of its own.
        Chapter4 other = ChapterTest.open(Chapter4.class);
        ChapterTest.openSection(other, R.id.open2);
        other.onBackPressed();
        ChapterTest.frames(other, 600);
        // The earlier bottom still fits, since Chapter3 again has no section open.
        chapter = leaveAndContinueReading(ChapterTest.open(Chapter3.class), bottom);
        assertRestored(chapter, 3, 0, bottom);
    }

    @Test
    public void chapterOneRestoredToItsLastSectionLaysTheGifOverItsLastImage() {
        Chapter1 chapter = ChapterTest.open(Chapter1.class);
        ChapterTest.openSection(chapter, R.id.open2);
        ChapterTest.openSection(chapter, R.id.open3);
        ChapterTest.openSection(chapter, R.id.open4);
        chapter = leaveAndContinueReading(chapter, bottom(chapter));
        ChapterTest.assertGifOverLastImage(chapter);
    }

    @Test
    public void chapterFourFindsTheSectionHeightsItSaved() {
        Chapter4 chapter = ChapterTest.open(Chapter4.class);
        ChapterTest.openSection(chapter, R.id.open2);
        ChapterTest.openSection(chapter, R.id.open3);
        int y = inside(chapter, height(chapter, R.id.chapter1_1), height(chapter, R.id.subchapter2));

        chapter = leaveAndContinueReading(chapter, y);
        assertRestored(chapter, 3, 1, y);
    }

    @Test
    public void chapterSixRestoresItsFifthSectionInItsOwnPlace() {
        Chapter6 chapter = ChapterTest.open(Chapter6.class);
        for (int button : BUTTONS) {
            ChapterTest.openSection(chapter, button);
        }
        int bottom = bottom(chapter);

        chapter = leaveAndContinueReading(chapter, bottom);
        // The fifth section is looked for inside subchapter5 itself.
        assertNotNull(chapter.findViewById(R.id.subchapter5).findViewById(R.id.subheader5));
        assertRestored(chapter, 4, 4, bottom);
    }
}
