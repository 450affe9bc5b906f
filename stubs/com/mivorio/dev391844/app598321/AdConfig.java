/*
 * Stand-in for the ad service's configuration: only the ad type the screens ask for. No ad SDK is
 * part of this build.
 */
package com.mivorio.dev391844.app598321;

public interface AdConfig {
    enum AdType {
        CONTENT
    }
}
