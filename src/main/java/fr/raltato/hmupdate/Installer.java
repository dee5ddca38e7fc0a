/*
 * Installs an APK over the running app's own package through the platform PackageInstaller session
 * API, and reports progress through a shared status string. install either sends the user to the
 * unknown-sources settings screen and returns, or copies the file into a new session. It then
 * registers a receiver and commits the session with a PendingIntent aimed at that receiver. The
 * receiver updates status later: it opens the system confirmation screen while user action is
 * pending, and records the final outcome otherwise. Callers read the immediate return value, then
 * read status again for later changes.
 */
package fr.raltato.hmupdate;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class Installer {

    /** statut de la dernière installation */
    public static volatile String status = "";

    /**
     * Lance l'installation du APK pour le package actuel.
     * Retourne un statut immédiat, puis se termine via broadcast.
     *
     * @param activity    l'activité principale (pour la boîte de confirmation)
     * @param cheminApk   chemin du APK téléchargé
     * @return statut court ("autorisation", "envoyé", "erreur ...")
     */
    public static String install(final Activity activity, String cheminApk) {
        PackageInstaller.Session session = null;
        try {
            // 1. autorisation "sources inconnues"
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
                status = "autorisation";
                return status;
            }

            // 2. installation via PackageInstaller
            final PackageInstaller installeur =
                    activity.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Ties the session to this app's package, so an APK declaring another package fails
            // instead of installing.
            params.setAppPackageName(activity.getPackageName());

            int sessionId = installeur.createSession(params);
            session = installeur.openSession(sessionId);

            File apk = new File(cheminApk);
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] tampon = new byte[65536];
                int lu;
                while ((lu = in.read(tampon)) > 0) {
                    out.write(tampon, 0, lu);
                }
                // Flushes the written bytes to storage before the session is committed.
                session.fsync(out);
            }

            String action = activity.getPackageName() + ".INSTALL_DONE";
            final String cleJeton = activity.getPackageName() + ".INSTALL_TOKEN";
            // A fresh token for each call lets the receiver ignore broadcasts on the same action
            // that carry another call's token.
            final String jeton = UUID.randomUUID().toString();
            final BroadcastReceiver receveur = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    if (!jeton.equals(intent.getStringExtra(cleJeton))) {
                        return;
                    }
                    // A missing status extra becomes -999, which falls into the error branch.
                    int st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
                    // The receiver stays registered here because the installer broadcasts again
                    // with the final result after the user answers.
                    if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (confirm != null) {
                            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(confirm);
                        }
                        status = "confirmation";
                    } else if (st == PackageInstaller.STATUS_SUCCESS) {
                        status = "ok";
                    } else {
                        status = "erreur " + st + " "
                                + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    }
                    // The final status ends the session: release the receiver and its activity.
                    if (st != PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        activity.unregisterReceiver(this);
                    }
                }
            };
            IntentFilter filtre =
                    new IntentFilter(action);
            if (Build.VERSION.SDK_INT >= 33) {
                // The callback is sent on this app's behalf through its own PendingIntent, so the
                // receiver does not need to be exported.
                activity.registerReceiver(receveur, filtre, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(receveur, filtre);
            }
            Intent callback = new Intent(action);
            callback.setPackage(activity.getPackageName());
            callback.putExtra(cleJeton, jeton);
            // Mutable so the installer can add its status extras to the callback intent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            // Using sessionId as the request code keeps each session's PendingIntent distinct, so
            // FLAG_UPDATE_CURRENT cannot replace another session's token.
            PendingIntent pi = PendingIntent.getBroadcast(activity, sessionId, callback, flags);

            session.commit(pi.getIntentSender());
            session.close();
            status = "envoyé";
            return status;
        } catch (Throwable e) {
            if (session != null) {
                // Discards a session opened before the failure; if the failure happened before
                // createSession, there is nothing to abandon.
                session.abandon();
            }
            status = "erreur " + e;
            return status;
        }
    }
}
