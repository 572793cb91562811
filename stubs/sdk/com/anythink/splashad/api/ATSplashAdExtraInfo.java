// Stand-in for the Taku (AnyThink) ad SDK, which is not served on Maven Central: no ads are served.
package com.anythink.splashad.api;

/** Why a splash ad closed; never created here, as no ad is shown. */
public class ATSplashAdExtraInfo {
}
