/*
 * Marks a field with an int kept at runtime for reflection, defaulting to 0 when omitted.
 */
package com.example.win.koo.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//变量的声明周期
@Retention(RetentionPolicy.RUNTIME)
//使用域
@Target(ElementType.FIELD)
public @interface ViewInject {
    int value() default 0;
}
