/*
 * Calls the Chamada plugin's methods through the bridge, as the web app does, and reads each
 * outcome from the call's resposta or erro. The calls cover ringing and stopping, state queries,
 * the system's full-screen and overlay permissions, opening the matching settings screens and a
 * delayed test ring. Every call is followed by delivery of the service intents it started, so the
 * ring state is current when asserted. Robolectric runs at SDK 35 here, which decides the
 * permission answers. One test lowers SDK_INT to cover older systems and restores it afterwards.
 */
package br.gov.rs.seberi.grifochat;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChamadaPluginTest {
    /**
     * Kept so a test can pause the activity and take the app out of view.
     */
    private ActivityController<MainActivity> tela;

    @Before
    public void iniciar() {
        tela = Hospedeiro.iniciar();
    }

    @After
    public void encerrar() {
        Hospedeiro.encerrar();
    }

    private Hospedeiro.Chamado chamar(String metodo, String... dados) {
        JSObject objeto = new JSObject();
        // dados alternates key and value, as in chamar("tocar", "chamadaId", "c1").
        for (int i = 0; i < dados.length; i += 2) objeto.put(dados[i], dados[i + 1]);
        Hospedeiro.Chamado chamado = Hospedeiro.chamar(tela.get(), "Chamada", metodo, objeto);
        // Runs any service intent the plugin method started before the test asserts.
        Hospedeiro.entregar();
        return chamado;
    }

    @Test
    public void tocarEPararPeloBridge() throws Exception {
        // tocar resolves with ok and echoes the id it started ringing.
        Hospedeiro.Chamado tocar = chamar("tocar", "chamadaId", "c1", "nome", "Ana", "tipo", "audio");
        assertTrue(tocar.resposta.getBool("ok"));
        assertEquals("c1", tocar.resposta.getString("chamadaId"));
        assertEquals("c1", ChamadaService.chamadaTocando());

        assertTrue(chamar("parar", "chamadaId", "c1").resposta.getBool("ok"));
        assertFalse(ChamadaService.estaTocando());
        chamar("tocar", "chamadaId", "c2");
        // parar with no chamadaId still stops the ring, here the one for c2.
        assertTrue(chamar("parar").resposta.getBool("ok"));
        assertFalse(ChamadaService.estaTocando());
    }

    @Test
    public void tocarSemIdRejeitaENadaToca() {
        // A missing id and an empty id are rejected with the same message.
        assertEquals("chamadaId ausente", chamar("tocar", "nome", "Ana").erro);
        assertEquals("chamadaId ausente", chamar("tocar", "chamadaId", "").erro);
        // Neither rejected call started a service, so there was nothing to deliver and no service
        // is running.
        assertNull(Hospedeiro.entregar());
    }

    @Test
    public void servicoESituacao() throws Exception {
        JSObject servico = chamar("servico").resposta;
        assertFalse(servico.getBool("ativo"));
        assertEquals("push", servico.getString("motivo"));

        // Paused, so situacao reports the app as not visible while c1 rings.
        tela.pause();
        chamar("tocar", "chamadaId", "c1");
        JSObject situacao = chamar("situacao").resposta;
        assertTrue(situacao.getBool("tocando"));
        assertEquals("c1", situacao.getString("chamadaId"));
        assertFalse(situacao.getBool("visivel"));
        assertFalse(situacao.getBool("telaCheia"));
    }

    @Test
    public void permissoesSaoAsDoSistema() throws Exception {
        JSObject telaCheia = chamar("telaCheiaPermitida").resposta;
        // Robolectric's system answers no to full-screen intents on Android 14 and later.
        assertFalse(telaCheia.getBool("permitida"));
        // The answer also carries the SDK level, 35 here, and whether drawing over other apps is
        // allowed.
        assertEquals(35, telaCheia.getInt("android"));
        assertFalse(telaCheia.getBool("sobreApps"));
        assertFalse(chamar("sobreAppsPermitido").resposta.getBool("permitida"));

        // Granting the overlay permission through the shadow flips sobreApps in both answers.
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(chamar("telaCheiaPermitida").resposta.getBool("sobreApps"));
        JSObject sobreApps = chamar("sobreAppsPermitido").resposta;
        assertTrue(sobreApps.getBool("permitida"));
        assertEquals(35, sobreApps.getInt("android"));
    }

    @Test
    public void ajustesAbremATelaDoSistemaOuRejeitam() {
        // Both settings screens are opened for this app's package, given as a package: URI.
        String pacote = "package:" + tela.get().getPackageName();
        // abrirAjusteSobreApps resolves with an empty object once the screen is started.
        assertEquals(new JSObject().toString(), chamar("abrirAjusteSobreApps").resposta.toString());
        Intent ajuste = shadowOf(tela.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ajuste.getAction());
        assertEquals(pacote, ajuste.getDataString());

        chamar("abrirAjusteDeTelaCheia");
        ajuste = shadowOf(tela.get()).getNextStartedActivity();
        // The settings action for full-screen intents, used at SDK 35.
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", ajuste.getAction());
        assertEquals(pacote, ajuste.getDataString());

        // checkActivities(true) makes startActivity fail when no activity resolves the intent, so
        // both methods reject with sem_tela_de_ajuste.
        shadowOf(tela.get().getApplication()).checkActivities(true);
        assertEquals("sem_tela_de_ajuste", chamar("abrirAjusteSobreApps").erro);
        assertEquals("sem_tela_de_ajuste", chamar("abrirAjusteDeTelaCheia").erro);
    }

    @Test
    public void antesDoAndroid14TelaCheiaEPermitidaEOAjusteEODeNotificacoes() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field that ReflectionHelpers overwrites; the finally block
        // puts it back so a failed assertion cannot leave later tests running at 33.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        try {
            JSObject telaCheia = chamar("telaCheiaPermitida").resposta;
            assertTrue(telaCheia.getBool("permitida"));
            assertEquals(33, telaCheia.getInt("android"));
            chamar("abrirAjusteDeTelaCheia");
            Intent ajuste = shadowOf(tela.get()).getNextStartedActivity();
            // Below Android 14 the plugin opens the app's notification settings instead, and names
            // the package in an extra rather than a URI.
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, ajuste.getAction());
            assertEquals(tela.get().getPackageName(), ajuste.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void testeDeTelaCheiaTocaTresSegundosDepois() throws Exception {
        JSObject teste = chamar("testeTelaCheia").resposta;
        assertTrue(teste.getBool("ok"));
        assertEquals(3, teste.getInt("espera"));
        // After 2999 ms no service intent has been started yet; one more millisecond reaches the 3
        // s wait that testeTelaCheia reported, and the ring starts.
        ShadowLooper.idleMainLooper(2_999, TimeUnit.MILLISECONDS);
        assertNull(Hospedeiro.entregar());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        ChamadaService servico = Hospedeiro.entregar();
        // The test call rings under an id beginning with "teste-".
        assertTrue(ChamadaService.chamadaTocando().startsWith("teste-"));
        assertEquals("Chamada de teste",
            shadowOf(servico).getLastForegroundNotification().extras.getCharSequence("android.title").toString());
    }
}
