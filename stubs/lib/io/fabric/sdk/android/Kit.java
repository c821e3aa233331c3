// Stand-in for Fabric's kit type (crash-reporting SDK, not served): plain, reports nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
