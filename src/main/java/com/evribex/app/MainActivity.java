/*
 * Hosts the Capacitor bridge with the native plugin registered and removes the splash screen at
 * once with no exit animation. It sends the system back button to the web layer as a "backbutton"
 * document event and clears all of the app's notifications each time it resumes.
 */
package com.evribex.app;

import android.app.NotificationManager;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        // Plugins must be registered before super.onCreate builds the bridge.
        registerPlugin(Club80NativePlugin.class);
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.ic_launcher_background);
        splashScreen.setOnExitAnimationListener(provider -> provider.remove());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                getBridge().triggerDocumentJSEvent("backbutton");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.cancelAll();
    }
}
