// Stand-in for Firebase Performance Monitoring's @AddTrace annotation (com.google.firebase:
// firebase-perf), which is not served here. Without the Firebase bytecode plugin it only marks
// the method, as the real annotation does when the plugin is off.
package com.google.firebase.perf.metrics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface AddTrace {
    String name();

    boolean enabled() default true;
}
