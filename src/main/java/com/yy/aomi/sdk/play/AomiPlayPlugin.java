/*
 * Initialises the SDK once the Play application starts.
 */
package com.yy.aomi.sdk.play;

import com.yy.aomi.sdk.AomiSdk;

import play.PlayPlugin;

public class AomiPlayPlugin extends PlayPlugin {

    @Override
    public void onApplicationStart() {
        AomiSdk.init();
    }
}
