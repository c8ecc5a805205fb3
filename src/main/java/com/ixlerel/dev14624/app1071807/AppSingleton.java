/*
 * Holds one AppSingleton, created when the nested holder class is first initialized; the private
 * constructor prevents any other instance.
 */
package com.ixlerel.dev14624.app1071807;

public final class AppSingleton {

    private AppSingleton() {}

    static final class InstanceHolder {
        public static final AppSingleton instance = new AppSingleton();
    }
}
