// Stand-in for the bundled splash ad SDK (com.lorradex), which is not available: it shows no ads.
package com.lorradex.extra;

import java.util.Map;

public class ExtraComponent {
    public void setExtras(Map extras) {}
}
