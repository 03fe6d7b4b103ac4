// Stand-in for play-services' KeepName annotation (a hint to code shrinkers; it does nothing here).
package com.google.android.gms.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface KeepName {
}
