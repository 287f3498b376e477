/*
 * Single-method callback handed a SwipeMenu through create.
 */
package com.example.win.koo.weight.swipeMenuListview;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
