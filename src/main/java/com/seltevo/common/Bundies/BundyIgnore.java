package com.seltevo.common.Bundies;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

// annotation used to indicate that a field must not be transferered into a
// bundle
@Retention(RetentionPolicy.RUNTIME)
public @interface BundyIgnore {

}
