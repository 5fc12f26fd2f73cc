// Stand-in for Pangle SDK's protection marker annotation (not served).
package com.bytedance;

public @interface JProtect {
}
