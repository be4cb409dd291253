// Stand-in for the host platform's SDK module declaration.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SdkModule {
    String name();

    String[] includePackages();

    String desc();
}
