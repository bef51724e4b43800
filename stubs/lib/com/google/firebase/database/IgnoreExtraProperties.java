/*
 * Stand-in for com.google.firebase.database.IgnoreExtraProperties (firebase-database), which the
 * project's registries don't serve. Only marks a class; this in-memory stand-in never reads values
 * back into objects.
 */
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
