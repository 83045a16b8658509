/* Stand-in for Fabric, a crash-report service that is not rebuilt here: starting its kits needs nothing. */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
