// Stand-in for the host API's marker annotation of filters and resources that anonymous users reach.
package com.atlassian.annotations.security;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UnrestrictedAccess {
}
