/* Stand-in for Fabric's Kit, the base of the crash-report stand-in Crashlytics. */
package io.fabric.sdk.android;

public abstract class Kit {
}
