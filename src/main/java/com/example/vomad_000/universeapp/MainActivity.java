package com.example.vomad_000.universeapp;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Launcher activity: hosts FirstFragment and handles the clicks that its layout names, the
 * chapter buttons and the bookmark card.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /**
     * Chapter button fab1..fab6: opens that chapter, which grows its circular reveal from the
     * button's centre on screen.
     */
    public void openChapter(View view) {
        // Any id other than fab1 to fab5, fab6 included, opens Chapter6.
        Class<?> chapter;
        switch (view.getId()) {
            case R.id.fab1: chapter = Chapter1.class; break;
            case R.id.fab2: chapter = Chapter2.class; break;
            case R.id.fab3: chapter = Chapter3.class; break;
            case R.id.fab4: chapter = Chapter4.class; break;
            case R.id.fab5: chapter = Chapter5.class; break;
            default: chapter = Chapter6.class; break;
        }
        // The reveal centre is the button's top-left on screen plus half its size, e.g. a 56x56
        // button at (40, 900) gives (68, 928).
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Intent intent = new Intent(this, chapter);
        intent.putExtra(Chapter1.EXTRA_CIRCULAR_REVEAL_X, location[0] + view.getWidth() / 2);
        intent.putExtra(Chapter1.EXTRA_CIRCULAR_REVEAL_Y, location[1] + view.getHeight() / 2);
        startActivity(intent);
    }

    /** Bookmark card: reopens the chapter last left, at the place it was left. */
    public void continueReading(View view) {
        // This is the class name a chapter stores under "ActivityName" when it is left with Back.
        String activityName = PreferenceManager.getDefaultSharedPreferences(this).getString("ActivityName", null);
        // This is set before the start so the chapter reads it while it is created, and it
        // restores its sections and scroll from the bookmark.
        Globals.fromBookmark = true;
        startActivity(new Intent().setClassName(this, activityName));
    }
}
