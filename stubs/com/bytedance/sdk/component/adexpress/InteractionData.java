// Stand-in for Pangle SDK's express interaction data type (not served); no members are called.
package com.bytedance.sdk.component.adexpress;

public interface InteractionData {
}
