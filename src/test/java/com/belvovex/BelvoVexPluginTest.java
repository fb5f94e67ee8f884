package com.belvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.godotengine.godot.plugin.GodotPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each job through the plugin that Godot loads from the manifest. The APKs in src/test/apk were
 * signed with apksigner: v1.apk and v2.apk by a.der's key with v1 or v2 only, v3.apk with v2 by
 * that key and v3 by the key it was rotated to. Fingerprints are keytool's.
 */
@RunWith(RobolectricTestRunner.class)
public class BelvoVexPluginTest {

    private static final String APK = "src/test/apk/";
    // SHA-256 of a.der, the v1 and v2 signer.
    private static final String SIGNER = "CF93FAE42D0B3B7D5E6FA6227B97264F0CF4730D8E5A8DF35CD22DF52EE867FA";
    // SHA-256 of v3.apk's v3 signer.
    private static final String ROTATED = "172A300434C84643E20D5FB05718F249445EB6C430429DA5A0A4BD0C1F8DAD0A";

    private static String fromFile(BelvoVexPlugin plugin, String apk) {
        BelvoVexExample.install(APK + apk, null);
        return plugin.getAppSignatureFromFile();
    }

    @Test
    public void godotLoadsThePluginWithTheHostActivity() throws Exception {
        BelvoVexPlugin plugin = BelvoVexExample.start();
        Method getActivity = GodotPlugin.class.getDeclaredMethod("getActivity");
        getActivity.setAccessible(true);
        assertTrue(getActivity.invoke(plugin) instanceof BelvoVexExample.GameActivity);
    }

    @Test
    public void getAppSignatureHashesTheInstalledSigner() throws Exception {
        BelvoVexPlugin plugin = BelvoVexExample.start();
        assertEquals("", plugin.getAppSignature());
        BelvoVexExample.install(APK + "v2.apk", Files.readAllBytes(Path.of(APK + "a.der")));
        assertEquals(SIGNER, plugin.getAppSignature());
    }

    @Test
    public void getAppSignatureFromFileReadsTheV2Signer() throws Exception {
        assertEquals(SIGNER, fromFile(BelvoVexExample.start(), "v2.apk"));
    }

    @Test
    public void getAppSignatureFromFilePrefersV3AndFallsBackToV1() throws Exception {
        BelvoVexPlugin plugin = BelvoVexExample.start();
        assertEquals(ROTATED, fromFile(plugin, "v3.apk"));
        assertEquals(SIGNER, fromFile(plugin, "v1.apk"));
    }

    @Test
    public void getAppSignatureFromFileIsEmptyWithoutSignature() throws Exception {
        BelvoVexPlugin plugin = BelvoVexExample.start();
        assertEquals("", fromFile(plugin, "unsigned.apk"));
        assertEquals("", fromFile(plugin, "missing.apk"));
    }

    @Test
    public void verifyAppSignatureComparesWithTheFileSigner() throws Exception {
        BelvoVexPlugin plugin = BelvoVexExample.start();
        BelvoVexExample.install(APK + "v2.apk", null);
        assertTrue(plugin.verifyAppSignature("cf:93:fa:e4:2d:0b:3b:7d:5e:6f:a6:22:7b:97:26:4f:"
                + "0c:f4:73:0d:8e:5a:8d:f3:5c:d2:2d:f5:2e:e8:67:fa"));
        assertFalse(plugin.verifyAppSignature(ROTATED));
        assertFalse(plugin.verifyAppSignature(""));
        assertFalse(plugin.verifyAppSignature(null));
    }
}
