/*
 * Marks an activity method as a click handler for one or more view ids; BaseActivity finds it
 * among the activity's declared methods and calls it with the clicked view.
 */
package com.example.win.koo.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a public method taking a View to the clicks of the views with these ids. Kept at runtime
 * so BaseActivity can read it by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnClick {
    /**
     * A list of ids lets one method serve several views, which then tell themselves apart by
     * view.getId().
     */
    int[] value();
}
