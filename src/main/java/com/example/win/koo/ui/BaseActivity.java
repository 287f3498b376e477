/*
 * Base for the app's screens that sets them up from annotations instead of code in each activity.
 * onCreate runs the subclass hook preOnCreate before the framework onCreate, then, only for
 * classes carrying @ContentView, sets that layout, fills the @ViewInject fields by reflection and
 * wires the @OnClick methods as click listeners. postOnCreate runs last, so subclasses can use
 * their injected views there.
 */
package com.example.win.koo.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.example.win.koo.annotation.ContentView;
import com.example.win.koo.annotation.OnClick;
import com.example.win.koo.annotation.ViewInject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base of the screens. onCreate runs preOnCreate, sets the @ContentView layout, injects the
 * @ViewInject fields, binds the @OnClick methods, then runs postOnCreate.
 */
public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before the content view is set, which is when requestWindowFeature calls in
        // subclasses must happen.
        preOnCreate();
        super.onCreate(savedInstanceState);
        ContentView contentView = getClass().getAnnotation(ContentView.class);
        // Without @ContentView no layout is set and nothing is injected, but postOnCreate still
        // runs.
        if (contentView != null) {
            setContentView(contentView.value());
            injectViews();
            injectEvents();
        }
        postOnCreate(savedInstanceState);
    }

    protected abstract void preOnCreate();

    protected abstract void postOnCreate(Bundle savedInstanceState);

    public void backtoActivity() {
        finish();
    }

    /**
     * 给 View注入控件. An id of 0 looks the view up by the field's name.
     */
    private void injectViews() {
        try {
            // getDeclaredFields covers only the runtime subclass, so annotated fields declared in
            // a superclass are not injected.
            Field[] fields = getClass().getDeclaredFields();
            for (Field field : fields) {
                if (field.isAnnotationPresent(ViewInject.class)) {
                    int id = field.getAnnotation(ViewInject.class).value();
                    field.setAccessible(true);
                    // Fields that already hold a value are left as they are.
                    if (field.get(this) == null) {
                        if (id == 0) {
                            // For a field named txtTitle this looks up R.id.txtTitle in the app's
                            // package.
                            id = getResources().getIdentifier(field.getName(), "id", getPackageName());
                        }
                        field.set(this, findViewById(id));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds each @OnClick method (public void m(View)) to the clicks of its ids.
     */
    private void injectEvents() {
        // Only methods declared on the runtime subclass are scanned; setAccessible lets non-public
        // ones be called too.
        for (final Method method : getClass().getDeclaredMethods()) {
            OnClick onClick = method.getAnnotation(OnClick.class);
            if (onClick == null) {
                continue;
            }
            method.setAccessible(true);
            for (int id : onClick.value()) {
                // Every id must exist in the layout: findViewById returns null for a missing one,
                // and the call on it throws during onCreate.
                findViewById(id).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The method must take exactly one View parameter, since it is invoked
                            // with the clicked view as its only argument.
                            method.invoke(BaseActivity.this, v);
                        } catch (IllegalAccessException e) {
                            throw new RuntimeException(e);
                        } catch (InvocationTargetException e) {
                            // The handler's own exception is unwrapped from
                            // InvocationTargetException, so a crash reports it rather than the
                            // reflection wrapper.
                            throw new RuntimeException(e.getCause());
                        }
                    }
                });
            }
        }
    }
}
