package com.example.win.koo.weight.swipeMenuListview;

/**
 * The menu a SwipeMenuCreator fills.
 */
public class SwipeMenu {
}
