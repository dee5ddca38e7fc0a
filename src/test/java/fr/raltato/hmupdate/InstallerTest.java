/*
 * Robolectric tests drive Installer.install and check both the string it returns and the static
 * Installer.status it leaves behind. The installer helper writes a temporary APK, grants the
 * install permission and calls install. repondre then plays the device installer's part: it sends
 * a status through the PendingIntent keyed by the session id and idles the main looper so the
 * receiver runs. Because status is static, each assertion reads it right after the answer that set
 * it.
 */
package fr.raltato.hmupdate;

import static android.content.pm.PackageInstaller.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import fr.raltato.aetherioncraft.alpha.R;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedMessageQueue;

@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Writes an APK file, allows installs as the user does in Settings, and calls install. */
    private String installer(String suffixe) throws Exception {
        File apk = File.createTempFile("jeu", ".apk");
        apk.deleteOnExit();
        // The bytes are all zero; the tests assert only on statuses and sessions, never on package
        // contents.
        Files.write(apk.toPath(), new byte[100000]);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // A suffix such as ".absent" points install at a path that was never written, which drives
        // the error path.
        return Installer.install(activity, apk + suffixe);
    }

    /**
     * Each test opens at most one session, so index 0 is the one install just created; with no
     * session, get(0) throws.
     */
    private static SessionInfo session(Activity activity) {
        return activity.getPackageManager().getPackageInstaller().getAllSessions().get(0);
    }

    /** The broadcast that install listens for, as it builds it, without its token. */
    private static Intent callback(Activity activity) {
        return new Intent(activity.getPackageName() + ".INSTALL_DONE").setPackage(activity.getPackageName());
    }

    /** Answers as a device's installer does, through the PendingIntent that install registered. */
    static void repondre(Activity activity, int st, Intent extras) throws Exception {
        // Robolectric's installer answers commit at once without a status: drop that answer.
        ((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).reset();
        // FLAG_NO_CREATE returns only a PendingIntent that install already registered with this
        // session id as its request code. Extras do not count when intents are matched, so the
        // token-less callback still finds it. FLAG_MUTABLE lets send merge the status extras into
        // the registered intent, which carries the token.
        PendingIntent.getBroadcast(activity, session(activity).getSessionId(), callback(activity),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
                .send(activity, 0, extras.putExtra(EXTRA_STATUS, st));
        // Idling runs the queued broadcast, so status is updated before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sansAutorisationOuvreLesReglages() {
        assertEquals("autorisation", Installer.install(activity, "jeu.apk"));
        assertEquals("autorisation", Installer.status);
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        assertEquals("package:" + activity.getPackageName(), i.getDataString());
        // NEW_TASK is set on the intent that opens Settings.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void avecAutorisationOuvreUneSession() throws Exception {
        assertEquals("envoyé", installer(""));
        // The session is opened for the game's own package name.
        assertEquals(activity.getPackageName(), session(activity).getAppPackageName());
        repondre(activity, STATUS_SUCCESS, new Intent());
        assertEquals("ok", Installer.status);
    }

    @Test
    public void reponsesDeLInstalleur() throws Exception {
        installer("");
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        repondre(activity, STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals("confirmation", Installer.status);
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        // A broadcast without this call's token is ignored.
        activity.sendBroadcast(callback(activity).putExtra(EXTRA_STATUS, STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("confirmation", Installer.status);
        repondre(activity, STATUS_FAILURE, new Intent().putExtra(EXTRA_STATUS_MESSAGE, "refusé"));
        // STATUS_FAILURE is 1, so the status reads "erreur", then the code, then the message.
        assertEquals("erreur 1 refusé", Installer.status);
        // The final status unregisters the receiver.
        repondre(activity, STATUS_SUCCESS, new Intent());
        // The final status unregisters the receiver, so this later success leaves the failure
        // status in place.
        assertEquals("erreur 1 refusé", Installer.status);
    }

    @Test
    public void fichierAbsentDonneUneErreur() throws Exception {
        String st = installer(".absent");
        assertTrue(st, st.startsWith("erreur java.io.FileNotFoundException"));
        // The failure on the missing file leaves no session behind.
        assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void ressourcesDeLApplication() throws Exception {
        assertEquals("fr.raltato.aetherioncraft.alpha", activity.getPackageName());
        assertEquals("aetherioncraft", activity.getString(R.string.app_name));
        // Each generated mipmap id must resolve back to an entry with the same name in the
        // packaged resources.
        for (Field f : R.mipmap.class.getFields()) {
            assertEquals(f.getName(), activity.getResources().getResourceEntryName(f.getInt(null)));
        }
    }
}
