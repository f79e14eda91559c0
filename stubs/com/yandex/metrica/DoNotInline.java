// Stand-in for the Yandex metrica library's DoNotInline marker (outside code): tells a shrinker to keep
// the marked class's methods out of line (API-level guarded calls); no effect at run time.
package com.yandex.metrica;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface DoNotInline {
}
