package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request. No ad service is reached, so a request is never
 * answered with an ad and its test devices are of no use.
 */
public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
