/*
 * Hosts the Capacitor bridge, screens each launch or new intent with NotificationActionGuard
 * before the bridge handles it, then hands it to ShareTargetPlugin so any shared content is
 * captured.
 */
package com.rallatec.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.rallatec.nativeextras.NotificationActionGuard;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ShareTargetPlugin.class);
        NotificationActionGuard.screen(this, getIntent());
        super.onCreate(savedInstanceState);
        ShareTargetPlugin.accept(this, getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        NotificationActionGuard.screen(this, intent);
        super.onNewIntent(intent);
        // Without this, getIntent() would keep returning the launch intent instead of this newer
        // one.
        setIntent(intent);
        ShareTargetPlugin.accept(this, intent);
    }
}
