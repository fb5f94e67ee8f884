package com.belvovex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotHost;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does a game's part under Robolectric. An activity hosts the real Godot, which loads
 * the plugins that the manifest names; the plugin is then taken from Godot's registry as
 * GDScript's Engine.get_singleton("BelvoVex") reaches it, and its three methods are called.
 *
 * <pre>mvn -q test -Dtest=BelvoVexExample -Dapk=app.apk -Dcert=signer.der -Dexpected=FINGERPRINT</pre>
 *
 * apk is the installed APK file, cert the DER certificate that the package is installed with.
 */
@RunWith(RobolectricTestRunner.class)
public class BelvoVexExample {

    /** The game's activity: it starts Godot as its host. */
    public static class GameActivity extends Activity implements GodotHost {
        private Godot godot;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            godot = new Godot(this);
            godot.onCreate(this);
        }

        @Override
        public Activity getActivity() {
            return this;
        }

        @Override
        public Godot getGodot() {
            return godot;
        }
    }

    /** Installs the package from the given APK file, signed by the given DER certificate if any. */
    static void install(String apk, byte[] cert) {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().sourceDir = apk;
        if (cert != null) {
            SigningInfo signingInfo = new SigningInfo();
            shadowOf(signingInfo).setSignatures(new Signature[]{new Signature(cert)});
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .signingInfo = signingInfo;
        }
    }

    /** Starts the game and returns the plugin that Godot registered as "BelvoVex". */
    static BelvoVexPlugin start() throws Exception {
        // Godot's registry is a static singleton that outlives a Robolectric test: clear it so
        // that this game's Godot loads the plugins anew.
        Field instance = GodotPluginRegistry.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Robolectric.buildActivity(GameActivity.class).create();
        return (BelvoVexPlugin) GodotPluginRegistry.getPluginRegistry().getPlugin("BelvoVex");
    }

    @Test
    public void run() throws Exception {
        install(System.getProperty("apk"), Files.readAllBytes(Path.of(System.getProperty("cert"))));
        BelvoVexPlugin plugin = start();
        System.out.println(plugin.getAppSignature());
        System.out.println(plugin.getAppSignatureFromFile());
        System.out.println(plugin.verifyAppSignature(System.getProperty("expected")));
    }
}
