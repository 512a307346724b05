/*
 * Checks that launching MainActivity puts a FirstFragment in the firstFragment slot and shows all
 * six chapter cards with their buttons fab1 to fab6.
 */
package com.example.vomad_000.universeapp;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheHomeScreenAndItsSixChapterCards() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.firstFragment) instanceof FirstFragment);
        // Parallel arrays: card i is checked together with button i.
        int[] cards = {R.id.card1, R.id.card2, R.id.card3, R.id.card4, R.id.card5, R.id.card6};
        int[] buttons = {R.id.fab1, R.id.fab2, R.id.fab3, R.id.fab4, R.id.fab5, R.id.fab6};
        for (int i = 0; i < cards.length; i++) {
            assertEquals(View.VISIBLE, activity.findViewById(cards[i]).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(buttons[i]).getVisibility());
        }
    }
}
