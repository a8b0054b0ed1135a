/*
 * Tests ChamadaService's static tocar and parar directly against Robolectric's shadows of the
 * media player, vibrator, power manager, notification manager and settings. aparelho gives the
 * default ringtone URI a 30 s length, so a MediaPlayer can prepare it. It also records every
 * player created, so toques.get(0) is the first ring and toques.get(1) the next. Timeouts are
 * reached by idling the main looper. Delivering intents after a stop lets Hospedeiro destroy a
 * service that stopped itself. assertTocando checks a live ring: looping sound, vibration and a
 * held wake lock. assertParado checks that every one of these was released.
 */
package br.gov.rs.seberi.grifochat;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChamadaServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** Each MediaPlayer the service creates; the device has a ringtone to play. */
    private final List<MediaPlayer> toques = new ArrayList<>();

    @Before
    public void aparelho() {
        // MediaInfo takes the length in ms (30000) and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
            new ShadowMediaPlayer.MediaInfo(30_000, 0));
        ShadowMediaPlayer.setCreateListener((player, sombra) -> toques.add(player));
    }

    @After
    public void encerrar() {
        Hospedeiro.encerrar();
    }

    /**
     * Idles the main looper for that many seconds, running any posted work that falls due within
     * the span.
     */
    private static void esperar(long segundos) {
        ShadowLooper.idleMainLooper(segundos, TimeUnit.SECONDS);
    }

    private void assertTocando(MediaPlayer toque) {
        assertTrue(toque.isPlaying());
        assertTrue(toque.isLooping());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * State END means the player was released. Notification 4210 is the one the service posts in
     * the foreground, and isStoppedBySelf shows that the service ended itself.
     */
    private void assertParado(ShadowService sombra, MediaPlayer toque) {
        assertFalse(ChamadaService.estaTocando());
        assertNull(ChamadaService.chamadaTocando());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(toque).getState());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isCancelled());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(sombra.isForegroundStopped() && sombra.getNotificationShouldRemoved());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4210));
        assertTrue(sombra.isStoppedBySelf());
    }

    @Test
    public void tocaComAvisoSomVibracaoETravaAteOTempoEsgotar() {
        // The space in "c 1" checks that the id is URL-encoded as %20 in the action URIs.
        ChamadaService.tocar(app, "c 1", "Ana", "audio");
        ShadowService sombra = shadowOf(Hospedeiro.entregar());

        assertEquals(4210, sombra.getLastForegroundNotificationId());
        Notification aviso = sombra.getLastForegroundNotification();
        assertEquals("grifochat_chamada", aviso.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, aviso.category);
        assertEquals("Ana", aviso.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Chamada de voz do Seberi Conecta", aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_stat_grifo, aviso.getSmallIcon().getResId());
        assertEquals("ic_stat_grifo", app.getResources().getResourceEntryName(R.drawable.ic_stat_grifo));
        // The call style names the system's decline and answer buttons.
        Map<String, String> acoes = new HashMap<>();
        for (Notification.Action acao : aviso.actions) {
            Intent abre = shadowOf(acao.actionIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), abre.getComponent().getClassName());
            acoes.put(acao.title.toString(), abre.getDataString());
        }
        assertEquals("grifochat://chamada?acao=atender&id=c%201", acoes.get("Answer"));
        assertEquals("grifochat://chamada?acao=recusar&id=c%201", acoes.get("Decline"));

        MediaPlayer toque = toques.get(0);
        assertTocando(toque);
        assertEquals("grifochat:chamada", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
        // Without "display over other apps" the call stays in the notification.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Still ringing after 61 s but stopped after 62 s, so the timeout falls in between; the
        // delivery that follows destroys the service that stopped itself.
        esperar(61);
        assertTrue(ChamadaService.estaTocando());
        esperar(1);
        Hospedeiro.entregar();
        assertParado(sombra, toque);
    }

    @Test
    public void repeticaoRenovaOAvisoENovaChamadaReiniciaOToque() {
        // With overlay permission, tocar also opens MainActivity with acao=ver, the id and the
        // name.
        ShadowSettings.setCanDrawOverlays(true);
        ChamadaService.tocar(app, "c1", "Ana", "audio");
        ShadowService sombra = shadowOf(Hospedeiro.entregar());
        Intent tela = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tela.getComponent().getClassName());
        assertEquals("grifochat://chamada?acao=ver&id=c1&nome=Ana", tela.getDataString());
        Notification primeiro = sombra.getLastForegroundNotification();

        // Repeating tocar for the same id at 40 s posts a new notification but keeps the same
        // player (one in toques) and opens no second screen.
        esperar(40);
        ChamadaService.tocar(app, "c1", "Ana", "audio");
        assertSame(sombra, shadowOf(Hospedeiro.entregar()));
        assertNotSame(primeiro, sombra.getLastForegroundNotification());
        assertEquals(1, toques.size());
        assertNull(shadowOf(app).getNextStartedActivity());
        // At 80 s in total the ring goes on, past the 62 s that ends a single ring, so the repeat
        // started the timeout again.
        esperar(40);
        assertTrue(ChamadaService.estaTocando());

        // A different id replaces the ring: the old player ends, a new one plays, and a screen
        // opens for c2. A null tipo gets the video text.
        ChamadaService.tocar(app, "c2", "Bia", null);
        Hospedeiro.entregar();
        assertEquals("c2", ChamadaService.chamadaTocando());
        assertEquals("Chamada de vídeo do Seberi Conecta",
            sombra.getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(toques.get(0)).getState());
        assertTocando(toques.get(1));
        assertEquals("c2", Uri.parse(shadowOf(app).getNextStartedActivity().getDataString()).getQueryParameter("id"));
    }

    @Test
    public void pararSoComOIdQueTocaOuSemId() {
        // A null or empty id starts nothing.
        ChamadaService.tocar(app, null, "Ana", "audio");
        ChamadaService.tocar(app, "", "Ana", "audio");
        assertNull(Hospedeiro.entregar());

        ChamadaService.tocar(app, "c1", "Ana", "audio");
        ShadowService sombra = shadowOf(Hospedeiro.entregar());
        // parar with an id that is not ringing leaves c1 playing.
        ChamadaService.parar(app, "outra");
        Hospedeiro.entregar();
        assertEquals("c1", ChamadaService.chamadaTocando());
        assertTocando(toques.get(0));
        ChamadaService.parar(app, "c1");
        // Stopping c1 makes the service stop itself, so the delivery destroys it and returns null.
        assertNull(Hospedeiro.entregar());
        assertParado(sombra, toques.get(0));

        ChamadaService.tocar(app, "c2", "Bia", "video");
        sombra = shadowOf(Hospedeiro.entregar());
        // parar with a null id stops whatever is ringing.
        ChamadaService.parar(app, null);
        assertNull(Hospedeiro.entregar());
        assertParado(sombra, toques.get(1));
    }
}
