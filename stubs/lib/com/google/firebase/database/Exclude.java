/*
 * Stand-in for com.google.firebase.database.Exclude (firebase-database), which the project's
 * registries don't serve. A public field marked with it is left out when a value is written.
 */
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Exclude {
}
