// Stand-in for React Native's ReactModule: the name under which a module class registers.
package com.facebook.react.module.annotations;

public @interface ReactModule {
    String name();
}
