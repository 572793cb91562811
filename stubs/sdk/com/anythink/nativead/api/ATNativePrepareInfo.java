// Stand-in for the Taku (AnyThink) ad SDK, which is not served on Maven Central: no ads are served.
package com.anythink.nativead.api;

public class ATNativePrepareInfo {
}
