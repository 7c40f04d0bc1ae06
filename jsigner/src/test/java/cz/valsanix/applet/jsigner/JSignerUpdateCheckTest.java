/*
 * Starts JSigner in sign mode, with no runmode given, against temporary codebase folders so that
 * the update check runs. The tests check that the check ends in state 2 with an error message when
 * the update definition is signed by an unknown key or is missing. They also check that the applet
 * keeps going when the home folder can't be used. destroy restores user.home and java.io.tmpdir,
 * since the second test changes both.
 */
package cz.valsanix.applet.jsigner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.After;
import org.junit.Test;

/**
 * The update check in sign mode: only a definition signed with the key that JSigner holds passes.
 */
public class JSignerUpdateCheckTest {

    private HostedApplet hosted;
    private final String home = System.getProperty("user.home");
    private final String tmp = System.getProperty("java.io.tmpdir");

    @After
    public void destroy() {
        hosted.stop();
        System.setProperty("user.home", home);
        System.setProperty("java.io.tmpdir", tmp);
    }

    @Test
    public void aDefinitionSignedWithAnotherKeyLeavesTheAppletNotReady() throws Exception {
        File codebase = HostedApplet.tempDir();
        // The definition names its signature file and asks for the trusted CA import. A freshly
        // made 2048-bit RSA key signs it with SHA1withRSA, so its signature can't match the key
        // JSigner holds.
        String definition = "prop.applet.def.signature=icasigner.sig\nprop.applet.install.trustedca=true\n";
        Files.write(new File(codebase, "icasigner_v44_update.def").toPath(), definition.getBytes());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(generator.generateKeyPair().getPrivate());
        signature.update(definition.getBytes());
        Files.write(new File(codebase, "icasigner.sig").toPath(), signature.sign());

        hosted = new HostedApplet(codebase.toURI().toURL(), "readycallback=onReady");

        assertFalse(hosted.applet.IsReady());
        // State 2 is what a failed update check leaves, and the ready callback receives it too.
        assertEquals(2, hosted.applet.GetAppletState());
        assertTrue(hosted.applet.GetLastErrorStr().contains("The service definition file not verified"));
        assertTrue(HostedApplet.printed().contains("showDocument: javascript:onReady(2)"));
    }

    @Test
    public void withAHomeThatCantBeWrittenTheAppletGoesOnInTheTemporaryFolder() throws Exception {
        File codebase = HostedApplet.tempDir();
        File tempFolder = HostedApplet.tempDir();
        // user.home becomes an existing plain file, so no folders can be made under it. The applet
        // then makes its folders under java.io.tmpdir, in .ica/file_icasigner/tmp.
        System.setProperty("user.home", new File(codebase, "home-is-a-file").getPath());
        assertTrue(new File(System.getProperty("user.home")).createNewFile());
        System.setProperty("java.io.tmpdir", tempFolder.getPath());

        hosted = new HostedApplet(codebase.toURI().toURL());

        assertTrue(new File(tempFolder, ".ica/file_icasigner/tmp").isDirectory());
        assertEquals(2, hosted.applet.GetAppletState());
        String error = hosted.applet.GetLastErrorStr();
        // With no definition file in the codebase the check fails on opening it, and the message
        // carries the file's path.
        assertTrue(error, error.contains(new File(codebase, "icasigner_v44_update.def").getPath() + " (No such file"));
    }
}
