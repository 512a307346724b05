/*
 * Static flags shared across the app that live for the whole process and start false.
 * FirstFragment.onResume reads and clears the chapter 1 to 6 flags.
 */
package com.example.vomad_000.universeapp;

public class Globals {
    public static boolean fromChapter1 = false;
    public static boolean fromChapter2 = false;
    public static boolean fromChapter3 = false;
    public static boolean fromChapter4 = false;
    public static boolean fromChapter5 = false;
    public static boolean fromChapter6 = false;
    public static boolean fromChapter7 = false;
    public static boolean fromBookmark = false;
}
