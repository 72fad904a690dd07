// Stand-in for Fabric's Kit (not served by a registry): the base of the kits Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
