// Stand-in for the LitePal ORM (org.litepal), which no registry reachable here serves.
// Own code, written from the app's callers: the column options the beans set.
package org.litepal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Column options of a bean field; both are ignored on the {@code id} field. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /** The column gets a UNIQUE constraint. */
    boolean unique() default false;

    /** The column's SQL DEFAULT ("" means none). */
    String defaultValue() default "";
}
