/*
 * Checks what MainActivity sets up when it comes up: the three plugins registered on the bridge,
 * FLAG_SECURE on the window, and exactly four notification channels with the expected importance,
 * sound and vibration. It also checks that ChamadaPlugin.appVisivel follows pause and resume, and
 * that coming back to the app stops a ring. Last, it checks which WebView downloads become
 * DownloadManager requests. The @After method destroys any ChamadaService a test left running.
 */
package br.gov.rs.seberi.grifochat;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.view.WindowManager;
import android.webkit.DownloadListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void encerrar() {
        Hospedeiro.encerrar();
    }

    @Test
    public void iniciaComPluginsTelaProtegidaECanais() {
        MainActivity activity = Hospedeiro.iniciar().get();

        for (String plugin : new String[] {"Chamada", "ProtecaoTela", "PushNotifications"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertEquals(4, nm.getNotificationChannels().size());
        // Each row holds the channel id, its importance, whether it has a sound and whether it
        // vibrates.
        Object[][] canais = {
            {"grifochat_som", NotificationManager.IMPORTANCE_HIGH, true, true},
            {"grifochat_vibracao", NotificationManager.IMPORTANCE_HIGH, false, true},
            {"grifochat_silencio", NotificationManager.IMPORTANCE_DEFAULT, false, false},
            {"grifochat", NotificationManager.IMPORTANCE_HIGH, true, false},
        };
        for (Object[] esperado : canais) {
            String id = (String) esperado[0];
            NotificationChannel canal = nm.getNotificationChannel(id);
            // The channel id is the assertion message, so a failure names the channel.
            assertEquals(id, esperado[1], canal.getImportance());
            assertEquals(id, esperado[2], canal.getSound() != null);
            assertEquals(id, esperado[3], canal.shouldVibrate());
        }
    }

    @Test
    public void visibilidadeSegueATelaEVoltarParaOAppParaOToque() {
        ActivityController<MainActivity> tela = Hospedeiro.iniciar();
        assertTrue(ChamadaPlugin.appVisivel);
        tela.pause();
        assertFalse(ChamadaPlugin.appVisivel);

        ChamadaService.tocar(tela.get(), "c1", "Ana", "audio");
        Hospedeiro.entregar();
        assertTrue(ChamadaService.estaTocando());
        // Resuming makes the app visible again; the delivery that follows runs any service intent
        // the resume started before the ring is checked.
        tela.resume();
        Hospedeiro.entregar();
        assertTrue(ChamadaPlugin.appVisivel);
        assertFalse(ChamadaService.estaTocando());
    }

    @Test
    public void downloadsDoDriveVaoParaODownloadManager() {
        MainActivity activity = Hospedeiro.iniciar().get();
        DownloadListener listener = shadowOf(activity.getBridge().getWebView()).getDownloadListener();
        // Two accepted forms: /api/drive/baixar and /arquivos/<one segment>/download, with a query
        // allowed on each.
        String[] baixados = {
            "https://grifo.example/api/drive/baixar?id=7",
            "https://grifo.example/arquivos/12/download?x=1",
        };
        for (String url : baixados) listener.onDownloadStart(url, "ua", "", "application/pdf", 10);
        // Two segments before /download, any other path and a null URL must not produce a request.
        listener.onDownloadStart("https://grifo.example/arquivos/a/b/download", "ua", "", "application/pdf", 10);
        listener.onDownloadStart("https://grifo.example/outro.pdf", "ua", "", "application/pdf", 10);
        listener.onDownloadStart(null, "ua", "", "application/pdf", 10);

        ShadowDownloadManager dm = shadowOf(activity.getSystemService(DownloadManager.class));
        // Exactly two requests, in the same order as the list, each showing a notification that
        // stays after the download completes.
        assertEquals(2, dm.getRequestCount());
        for (int i = 0; i < baixados.length; i++) {
            ShadowDownloadManager.ShadowRequest pedido = shadowOf(dm.getRequest(i));
            assertEquals(baixados[i], pedido.getUri().toString());
            assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, pedido.getNotificationVisibility());
        }
    }
}
