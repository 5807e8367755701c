// Stands in for the host server: marks a class whose invoke map is generated at build time.
package coldfusion.runtime;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface GenerateCFInvoke {
    boolean includeInherited() default false;

    String[] sourceRoots() default {};
}
