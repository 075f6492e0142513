package coldfusion.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the host server's marker that its build reads to generate invoke tables. Nothing
 * processes it here: the tables are written by hand.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface GenerateCFInvoke {

    boolean includeInherited() default false;

    String[] sourceRoots() default {};
}
