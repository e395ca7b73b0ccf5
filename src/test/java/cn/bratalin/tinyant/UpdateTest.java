/*
 * Checks the self-updater against StubServer, which serves target/stubs/TinyAnt-1.7.7.apk, while
 * Robolectric shadows take the system's part: the installed package's signer, the archive read
 * from the download, the install permission and the package installer. The first test goes from
 * the launcher's update button to UpdateActivity, then through the version check, a resumed
 * download, the signature check, an install session and the broadcasts after installing. The
 * second calls verifyPackage directly. Updater keeps its progress in static fields such as state,
 * detail, busy and sessionId, which await() and the tests poll.
 */
package cn.bratalin.tinyant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    StubServer stub;
    final File release = new File("target/stubs/TinyAnt-1.7.7.apk");
    final File keys = new File("target/stubs/stub.p12");
    Application app;
    PackageManager manager;

    @Before public void start() throws Exception {
        // Each test gets a fresh stub, closed in stop() so the next test can bind port 18443
        // again.
        stub = new StubServer(18443, keys, "tinyant-stub");
        stub.release(release);
        app = RuntimeEnvironment.getApplication();
        manager = app.getPackageManager();
    }

    @After public void stop() { stub.close(); }

    static void await(String... states) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Ui.run(0.1); Thread.sleep(20);
            // Up to 200 rounds of 0.1 s looper time and 20 ms sleep; a listed state counts only
            // once busy is false.
            if (!Updater.busy && Arrays.asList(states).contains(Updater.state)) return;
        }
        fail("updater stuck in " + Updater.state + ": " + Updater.detail);
    }

    /** The system's part: the installed app and the archive read with their signers. */
    void signers(File downloaded, Signature installedBy, Signature archiveBy) throws Exception {
        ShadowPackageManager system = shadowOf(manager);
        system.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing(installedBy);
        // The archive info comes from the real release file, so package name and version are the
        // release's, and only its signer is replaced before it is tied to the downloaded path.
        PackageInfo archive = manager.getPackageArchiveInfo(release.getPath(), 0);
        archive.signingInfo = signing(archiveBy);
        system.setPackageArchiveInfo(downloaded.getPath(), archive);
    }

    static SigningInfo signing(Signature signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {signer});
        return info;
    }

    static Signature signer(File keys, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) { store.load(in, password.toCharArray()); }
        // Uses the certificate of the store's first alias.
        return new Signature(store.getCertificate(store.aliases().nextElement()).getEncoded());
    }

    Signature stubSigner() throws Exception { return signer(keys, "tinyant-stub"); }

    /** Any other certificate: the first one the JDK trusts. */
    static Signature foreignSigner() throws Exception {
        // "changeit" is the JDK's default cacerts password.
        return signer(new File(System.getProperty("java.home"), "lib/security/cacerts"), "changeit");
    }

    @Test public void updateIsCheckedResumedVerifiedAndHandedToTheInstaller() throws Exception {
        ColonyJournal launcher = Robolectric.buildActivity(ColonyJournal.class).setup().get();
        Ui.click(launcher.getWindow().getDecorView(), "检查更新");
        Intent shown = shadowOf(launcher).getNextStartedActivity();
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, shown).setup().get();
        await("available");
        // 10707 is the version code the stub reports for V1.7.7, read from the APK.
        assertEquals(10707, Updater.available.code);
        assertTrue(screen.version.getText().toString().contains("V1.7.7"));
        Updater.checkNow();
        await("available");
        // The second check also reaches the manifest, so the stub counts 2 requests even when it
        // answers 304.
        assertEquals(2, stub.manifestRequests);

        byte[] data = Files.readAllBytes(release.toPath());
        // A restart with the whole package on disk offers the same release again.
        Files.write(Updater.apk().toPath(), data);
        Updater.app = null;
        // With the whole package already at apk(), clearing Updater.app and initialising again
        // offers the release without a download.
        Updater.init(app);
        assertEquals("available", Updater.state);
        assertEquals("安装包已下载，可继续安装", Updater.detail);
        Updater.apk().delete();
        // Half the bytes in part() make the next download ask only for the rest.
        try (FileOutputStream part = new FileOutputStream(Updater.part())) { part.write(data, 0, data.length / 2); }
        signers(Updater.apk(), stubSigner(), stubSigner());
        shadowOf(manager).setCanRequestPackageInstalls(true);
        screen.primary.performClick();
        for (int i = 0; i < 200 && (!"installing".equals(Updater.state) || Updater.sessionId < 0); i++) {
            Ui.run(0.1); Thread.sleep(20);
        }
        assertEquals(Updater.detail, "installing", Updater.state);
        // Exactly one range request shows that the download resumed instead of starting over.
        assertEquals(1, stub.rangeRequests);
        assertArrayEquals(data, Files.readAllBytes(Updater.apk().toPath()));
        try (android.database.Cursor shared = app.getContentResolver().query(
                android.net.Uri.parse("content://cn.bratalin.tinyant.update/update.apk"), null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            // The provider serves the finished file, and column 1 of its row holds the byte count.
            assertEquals(data.length, shared.getLong(1));
        }
        PackageInstaller installer = manager.getPackageInstaller();
        assertNotNull(installer.getSessionInfo(Updater.sessionId));

        // The system installs the package and reports back.
        int session = Updater.sessionId;
        // The installed version code is already 10707 when the receiver handles the result.
        shadowOf(manager).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(10707);
        new UpdateReceiver().onReceive(app, new Intent("cn.bratalin.tinyant.INSTALL_RESULT")
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        new UpdateReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // After the session result and the package-replaced broadcast, the state is success.
        assertEquals("success", Updater.state);
    }

    @Test public void aPackageFromAnotherSignerIsRefused() throws Exception {
        File downloaded = new File(app.getFilesDir(), "update.apk");
        signers(downloaded, stubSigner(), foreignSigner());
        try {
            // An archive from a foreign signer is rejected with a SecurityException about the
            // signature.
            Updater.verifyPackage(app, downloaded, 10707);
            fail("accepted a foreign signer");
        } catch (SecurityException e) {
            assertEquals("安装包签名不匹配，请重新下载", e.getMessage());
        }
        signers(downloaded, stubSigner(), stubSigner());
        Updater.verifyPackage(app, downloaded, 10707);
        try {
            // With matching signers, 10707 passes but 10708 is rejected with the app-or-version
            // message.
            Updater.verifyPackage(app, downloaded, 10708);
            fail("accepted a wrong version");
        } catch (SecurityException e) {
            assertEquals("安装包应用或版本不匹配，请重新下载", e.getMessage());
        }
    }
}
