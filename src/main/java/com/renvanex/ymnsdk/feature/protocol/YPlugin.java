package com.renvanex.ymnsdk.feature.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plug-in class: how the host enters it and how it is loaded.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface YPlugin {
    enum Entrance { ACTIVITY }

    enum Policy { FORCE }

    Entrance entrance();

    Policy strategy();
}
