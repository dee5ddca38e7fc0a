package fr.raltato.hmupdate;

import static android.content.pm.PackageInstaller.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for the game engine, the host that calls Installer on a device. Robolectric's
 * installer answers without a status, so it sends those of a device's installer.
 * Run: mvn -q test -Dtest=InstallerExample -Dapk=PATH_OF_AN_APK
 */
@RunWith(RobolectricTestRunner.class)
public class InstallerExample {
    @Test
    public void run() throws Exception {
        Activity jeu = Robolectric.buildActivity(Activity.class).setup().get();
        String apk = System.getProperty("apk");
        System.out.println(Installer.install(jeu, apk));
        // The user allows installs from this app in Settings.
        shadowOf(jeu.getPackageManager()).setCanRequestPackageInstalls(true);
        System.out.println(Installer.install(jeu, apk));
        if (Installer.status.equals("envoyé")) {
            Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
            InstallerTest.repondre(jeu, STATUS_PENDING_USER_ACTION,
                    new Intent().putExtra(Intent.EXTRA_INTENT, confirm));
            System.out.println(Installer.status);
            InstallerTest.repondre(jeu, STATUS_SUCCESS, new Intent());
            System.out.println(Installer.status);
        }
    }
}
