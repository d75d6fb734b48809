/*
 * Marker annotation with SOURCE retention, so it is dropped at compile time.
 */
package com.seltevo.tukuoroclient;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface DesignCode
{
}
