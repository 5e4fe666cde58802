package adobe.jdbc.postgresql.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks code that a security review looked at. Two spellings of the same record are in use
 * (reviewer/reviewDate/finding and author/date/issue), so every element has a default.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface ReviewTag
{
    String reviewer() default "";
    String reviewDate() default "";
    String finding() default "";
    String author() default "";
    String date() default "";
    String issue() default "";
}
