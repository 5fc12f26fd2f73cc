// Stand-in for the Criteo SDK's marker of members meant for its own modules.
package com.criteo.publisher.annotation;

public @interface Internal {
    String value();
}
