// Stand-in for Dubbo's @Adaptive: the URL keys that pick an extension.
package com.alibaba.dubbo.common.extension;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Adaptive {
    String[] value() default {};
}
