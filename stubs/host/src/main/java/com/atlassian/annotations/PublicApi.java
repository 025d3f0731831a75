// Stand-in for the host API's marker annotation of public REST resources.
package com.atlassian.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PublicApi {
}
