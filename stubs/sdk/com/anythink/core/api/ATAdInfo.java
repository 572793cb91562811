// Stand-in for the Taku (AnyThink) ad SDK, which is not served on Maven Central: no ads are served.
package com.anythink.core.api;

/** Details of a shown ad; never created here, as no ad is shown. */
public class ATAdInfo {
}
