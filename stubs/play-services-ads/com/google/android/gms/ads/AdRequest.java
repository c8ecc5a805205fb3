/*
 * STAND-IN for Google Mobile Ads' AdRequest (play-services-ads), an ad service that can't be had here; it is not
 * part of the app. Only the members the app calls: a request keeps the network extras it was built with.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Map<Class<?>, Bundle> networkExtras) {
        this.networkExtras = networkExtras;
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        /** Test devices matter only to a service that serves ads; this one serves none. */
        public Builder addTestDevice(String deviceId) {
            // The id is dropped here, while the library's builder records it among the request's
            // test devices.
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashMap<>(networkExtras));
        }
    }
}
