/*
 * Robolectric tests of the home screen built from MainActivity and FirstFragment. They cover
 * chapter buttons that start chapters with a reveal centre, coming back from a chapter, the
 * bookmark card, scroll effects on the cards, and the contribute and thanks cards. State reaches
 * the screen through default SharedPreferences, which savePrefs writes before the activity is set
 * up, and through the static Globals flags, which are cleared before each test. The choreographer
 * is not paused here; idle advances the main looper by plain time.
 */
package com.example.vomad_000.universeapp;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Before
    public void noChapterVisitedYet() {
        Globals.fromChapter2 = false;
        Globals.fromBookmark = false;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void savePrefs(String activityName, boolean contributed) {
        // bookmarkTrue follows from whether a name is given; commit writes synchronously, so the
        // next setupActivity sees the values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("bookmarkTrue", activityName != null).putString("ActivityName", activityName)
                .putBoolean("contributed", contributed).commit();
    }

    @Test
    public void chapterButtonOpensItsChapterRevealedFromTheButton() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        View fab = home.findViewById(R.id.fab3);
        fab.performClick();

        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Chapter3.class.getName(), intent.getComponent().getClassName());
        int[] at = new int[2];
        fab.getLocationOnScreen(at);
        // The reveal centre is the button's on-screen corner plus half its size: at (40, 900) with
        // size 56 it is (68, 928). −1 marks a missing extra.
        assertEquals(at[0] + fab.getWidth() / 2, intent.getIntExtra(Chapter3.EXTRA_CIRCULAR_REVEAL_X, -1));
        assertEquals(at[1] + fab.getHeight() / 2, intent.getIntExtra(Chapter3.EXTRA_CIRCULAR_REVEAL_Y, -1));

        ActivityController<Chapter3> chapter = Robolectric.buildActivity(Chapter3.class, intent).create();
        View root = chapter.get().findViewById(R.id.linear0);
        // Created but not yet shown, the chapter's root is hidden until its reveal can start.
        assertEquals(View.INVISIBLE, root.getVisibility());
        chapter.start().resume().visible();
        idle(100);
        assertEquals(View.VISIBLE, root.getVisibility());
    }

    @Test
    public void backFromAChapterPopsItsButtonAndShowsTheBookmarkCard() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        View card = home.get().findViewById(R.id.bookmarkButton);
        assertEquals(View.GONE, card.getVisibility());

        home.get().findViewById(R.id.fab2).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        // Home is paused and stopped as it would be under a started chapter, so restart runs its
        // return path.
        home.pause().stop();
        ActivityController<Chapter2> chapter = Robolectric.buildActivity(Chapter2.class, intent).setup();
        chapter.get().onBackPressed();
        idle(1000);
        assertTrue(chapter.get().isFinishing());

        home.restart().start().resume();
        idle(500);
        assertFalse(Globals.fromChapter2);
        // After coming back, fab2 carries a scale animation and the bookmark card shows at full
        // scale and alpha.
        assertTrue(home.get().findViewById(R.id.fab2).getAnimation() instanceof ScaleAnimation);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(1f, card.getScaleX(), 0f);
        assertEquals(1f, card.getAlpha(), 0f);
    }

    @Test
    public void bookmarkCardReopensTheSavedChapterAsABookmark() {
        savePrefs(Chapter5.class.getName(), false);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);

        home.findViewById(R.id.bookmarkButton).performClick();

        // The tap starts the stored class and sets fromBookmark, as continueReading does.
        assertEquals(Chapter5.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Globals.fromBookmark);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void scrollingMovesTheCardsAtTheirRatesAndHidesTheBookmarkCardAwayFromTheTop() {
        savePrefs(Chapter1.class.getName(), false);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        ScrollView scroll = (ScrollView) home.getSupportFragmentManager().findFragmentById(R.id.firstFragment).getView();
        View card = home.findViewById(R.id.bookmarkButton);

        scroll.scrollTo(0, 300);
        idle(500);
        // xhdpi gives a density of 2. At scroll 300 the bookmark card is faded out.
        assertEquals(0f, card.getAlpha(), 0f);
        // cards moves by −0.8 × 300 = −240, card2 by −300 / 10 = −30, and today by 1.5 × 300 =
        // 450.
        assertEquals(-240f, home.findViewById(R.id.cards).getTranslationY(), 0f);
        assertEquals(-30f, home.findViewById(R.id.card2).getTranslationY(), 0f);
        assertEquals(450f, home.findViewById(R.id.today).getTranslationY(), 0f);

        // One scroll inside each further card: that card's rate starts, the ones above keep theirs.
        int[][] steps = {{1000, R.id.card3, -128}, {1800, R.id.card4, -323}, {2500, R.id.card5, -565}, {3000, R.id.card6, -775}};
        for (int[] step : steps) {
            scroll.scrollTo(0, step[0]);
            assertEquals(-step[0] / 10f, home.findViewById(R.id.card2).getTranslationY(), 0f);
            assertEquals(step[2], home.findViewById(step[1]).getTranslationY(), 0f);
            // At xhdpi 2370dp is 4740 px, so 4740 − 1000 + 435 + 100 = 4275.
            if (step[0] == 2500) {
                // Past the fourth card the list grows to 2370dp (with the bookmark card) - 1000 + 435 + 100px.
                assertEquals(4275, home.findViewById(R.id.linear).getLayoutParams().height);
            }
        }

        scroll.scrollTo(0, 0);
        idle(500);
        assertEquals(1f, card.getAlpha(), 0f);
        assertEquals(0f, home.findViewById(R.id.cards).getTranslationY(), 0f);
        assertEquals(0f, home.findViewById(R.id.today).getTranslationY(), 0f);
    }

    @Test
    public void thanksCardReplacesTheContributeCardOnceContributed() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, home.findViewById(R.id.contributeCard).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.thanksCard).getVisibility());

        savePrefs(null, true);
        // A new home screen is set up after the flag is stored, and this one shows the thanks
        // card.
        home = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.GONE, home.findViewById(R.id.contributeCard).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.thanksCard).getVisibility());
    }
}
