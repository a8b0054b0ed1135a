/*
 * The start example: Android's part (create, start, resume of MainActivity) done by Robolectric,
 * then what came up is printed. Run it with the README's start command.
 */
package br.gov.rs.seberi.grifochat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.view.WindowManager;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * A JUnit test only so that Robolectric supplies Android; it asserts nothing and only prints what
 * came up.
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {
    @Test
    public void iniciar() {
        MainActivity activity = Hospedeiro.iniciar().get();
        Bridge bridge = activity.getBridge();
        // getPlugin returns null for a name the bridge did not register, which prints as
        // "ausente".
        for (String nome : new String[] {"Chamada", "ProtecaoTela", "PushNotifications"}) {
            System.out.println("plugin " + nome + ": " + (bridge.getPlugin(nome) != null ? "registrado" : "ausente"));
        }
        int flags = activity.getWindow().getAttributes().flags;
        // True when the window's flags have the FLAG_SECURE bit set.
        System.out.println("FLAG_SECURE: " + ((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0));
        // Lists each notification channel the app created, with its importance, sound and
        // vibration.
        for (NotificationChannel canal : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("canal " + canal.getId() + ": importância " + canal.getImportance()
                + ", som " + canal.getSound() + ", vibração " + canal.shouldVibrate());
        }
        // The shadow records the last URL the bridge's WebView was told to load.
        System.out.println("URL da WebView: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
