/*
 * Exercises UpdateFiles end to end, with a directory read through a file: URL serving as the
 * download site. Each test writes a definition that lists files with their digests, signs it,
 * publishes a zip package, and then runs update into a fresh destination folder. Only the public
 * half of s_key is trusted, so a signature made with the other key, a missing signature entry, a
 * wrong digest and a reserved character in a file name must each end in UpdateFailedException with
 * a known message.
 */
package cz.valsanix.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import cz.valsanix.utils.SystemUtils;
import cz.valsanix.utils.Utils;

public class UpdateFilesTest {

    private static final byte[] LIBRARY = "native library".getBytes();
    private static final byte[] DATA = "data file".getBytes();

    /**
     * s_key signs what update trusts; a signature made with s_otherKey must fail verification.
     */
    private static KeyPair s_key;
    private static KeyPair s_otherKey;

    private File m_site;
    private File m_dest;
    private File m_tmp;

    @BeforeClass
    public static void keys() throws Exception {
        // the definition's keys only know x86 and x64
        if (SystemUtils.getOsArchitecture() == SystemUtils.tArchType.UNKNOWN) {
            System.setProperty("os.arch", "amd64");
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        s_key = generator.generateKeyPair();
        s_otherKey = generator.generateKeyPair();
    }

    @Before
    public void folders() throws Exception {
        // A fresh temporary tree for each test keeps one test's installed files from satisfying
        // another test.
        File top = Files.createTempDirectory("update").toFile();
        m_site = new File(top, "site");
        m_dest = new File(top, "dest");
        m_tmp = new File(top, "tmp");
        assertTrue(m_site.mkdir() && m_dest.mkdir() && m_tmp.mkdir());
    }

    private String arch() {
        return SystemUtils.getOsArchitecture().toString();
    }

    private static String sha256(byte[] data) throws Exception {
        return Utils.getDigestHexString(data, UpdateFiles.FILE_HASH_ALG);
    }

    /**
     * Puts the install package, the definition and its signature on the site.
     */
    private void publish(String definition, KeyPair signer) throws Exception {
        Files.write(new File(m_site, "app.def").toPath(), definition.getBytes());
        // Tests change the definition before calling publish, so the signature always matches the
        // text it covers.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(definition.getBytes());
        Files.write(new File(m_site, "app.sig").toPath(), signature.sign());
    }

    private byte[] publishPackage() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            zip.putNextEntry(new ZipEntry("libapp.so"));
            zip.write(LIBRARY);
            zip.putNextEntry(new ZipEntry("app.dat"));
            zip.write(DATA);
        }
        Files.write(new File(m_site, "app.zip").toPath(), bos.toByteArray());
        // The zip's bytes are returned so the caller can put their digest into the definition.
        return bos.toByteArray();
    }

    private String definition(String library, String data, String pkg) {
        // Entry keys join a kind, a platform, the current architecture and a file name, and each
        // value is that file's digest; the first line names the signature file on the site.
        return "prop.applet.def.signature=app.sig\n" + "prop.applet.install.trustedca=true\n"
                + "library.linux." + arch() + ".libapp.so=" + library + "\n"
                + "datafile.general." + arch() + ".app.dat=" + data + "\n"
                + "install.general." + arch() + ".app.zip=" + pkg + "\n";
    }

    private UpdateFiles update() throws Exception {
        UpdateFiles update = new UpdateFiles("update");
        // Arguments are the site URL, the definition name, the destination and temporary folders,
        // and the trusted public key; only signatures made with this key are accepted.
        update.update(m_site.toURI().toURL(), "app.def", m_dest.getPath(), m_tmp.getPath(), s_key.getPublic());
        return update;
    }

    private void assertRefused(String message) throws Exception {
        try {
            update();
            fail("update accepted");
        } catch (UpdateFailedException ex) {
            // Only UpdateFailedException counts as a refusal, and its message must contain the
            // expected text; any other exception escapes and fails the test.
            assertTrue(ex.getMessage(), ex.getMessage().contains(message));
        }
    }

    @Test
    public void aSignedDefinitionInstallsItsFilesOnce() throws Exception {
        publish(definition(sha256(LIBRARY), sha256(DATA), sha256(publishPackage())), s_key);

        UpdateFiles update = update();

        assertArrayEquals(LIBRARY, Files.readAllBytes(new File(m_dest, "libapp.so").toPath()));
        assertArrayEquals(DATA, Files.readAllBytes(new File(m_dest, "app.dat").toPath()));
        update.checkFiles(m_dest.getPath());
        // The property is read back from the signed definition.
        assertEquals("true", update.getApplicationProperty(UpdateFiles.PROPERTY_APPLET_INSTALL_TRUSTEDCA));

        // nothing is missing, so the package is not downloaded again
        assertTrue(new File(m_site, "app.zip").delete());
        update().checkFiles(m_dest.getPath());

        // the download dialogs leave no frame behind
        SwingUtilities.invokeAndWait(() -> { });
        for (Frame frame : Frame.getFrames()) {
            assertFalse(frame.toString(), frame.isDisplayable());
        }
    }

    @Test
    public void aDefinitionSignedWithAnotherKeyIsRefused() throws Exception {
        publish(definition(sha256(LIBRARY), sha256(DATA), sha256(publishPackage())), s_otherKey);

        assertRefused("The service definition file not verified");
    }

    @Test
    public void aDefinitionWithoutItsSignatureIsRefused() throws Exception {
        String definition = definition(sha256(LIBRARY), sha256(DATA), sha256(publishPackage()));
        // The signature is still made, but the definition no longer names it.
        publish(definition.replace("prop.applet.def.signature=app.sig\n", ""), s_key);

        assertRefused("The service definition file not found");
    }

    @Test
    public void aPackageOrAFileWithAnotherDigestIsRefused() throws Exception {
        byte[] pkg = publishPackage();
        publish(definition(sha256(LIBRARY), sha256(DATA), sha256("another".getBytes())), s_key);
        assertRefused("install package wrong HASH");

        // This time the package digest is right, so the check reaches app.dat and names that file
        // in the message.
        publish(definition(sha256(LIBRARY), sha256("another".getBytes()), sha256(pkg)), s_key);
        assertRefused("app.dat wrong HASH");
    }

    @Test
    public void aReservedCharacterInAFileNameIsRefused() throws Exception {
        String definition = definition(sha256(LIBRARY), sha256(DATA), sha256(publishPackage()));
        // The entry now names app*.dat with its digest unchanged, so only the name differs from a
        // valid definition.
        publish(definition.replace(".app.dat=", ".app*.dat="), s_key);

        assertRefused("Reserved character in filename. app*.dat");
    }
}
