// Stand-in for the Criteo SDK's native ad assets carried by a bid slot.
package com.criteo.publisher.model.nativeads;

public class NativeAssets {
}
