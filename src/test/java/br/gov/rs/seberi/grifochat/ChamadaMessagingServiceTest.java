/*
 * Tests how the Firebase messaging service routes what arrives, using RemoteMessages built locally
 * and passed straight to its callbacks. Call messages start or stop ChamadaService's ring. Other
 * data goes to the PushNotifications plugin's listeners, and a new token goes to the registration
 * listener. Each test first brings MainActivity up through Hospedeiro so the bridge and its
 * plugins exist. Pausing the activity takes the app out of view, and the tests show that this
 * decides whether a message rings or reaches the plugin.
 */
package br.gov.rs.seberi.grifochat;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** FCM's server can't be had: messages are built locally with firebase-messaging's RemoteMessage. */
@RunWith(RobolectricTestRunner.class)
public class ChamadaMessagingServiceTest {
    private ActivityController<MainActivity> tela;
    private ChamadaMessagingService servico;

    @Before
    public void iniciar() {
        tela = Hospedeiro.iniciar();
        // The service is only created, never started, so the tests drive it by calling
        // onMessageReceived and onNewToken themselves.
        servico = Robolectric.buildService(ChamadaMessagingService.class).create().get();
    }

    @After
    public void encerrar() {
        // Destroys any ChamadaService a test left running, so the next test begins with none.
        Hospedeiro.encerrar();
    }

    /**
     * dados alternates key and value: receber("tipo", "chamada", "chamadaId", "c1") adds two data
     * entries, and an odd count would read past the end of the array.
     */
    private void receber(String... dados) {
        RemoteMessage.Builder mensagem = new RemoteMessage.Builder("grifochat@fcm.googleapis.com");
        for (int i = 0; i < dados.length; i += 2) mensagem.addData(dados[i], dados[i + 1]);
        servico.onMessageReceived(mensagem.build());
        // Robolectric only records the service intents the handler starts, so they are delivered
        // here before any assertion reads the ring state.
        Hospedeiro.entregar();
    }

    /**
     * Registers a listener the way the web app does; the returned call's resposta stays null until
     * the plugin emits that event to it.
     */
    private Hospedeiro.Chamado ouvir(String evento) {
        JSObject dados = new JSObject();
        dados.put("eventName", evento);
        return Hospedeiro.chamar(tela.get(), "PushNotifications", "addListener", dados);
    }

    @Test
    public void chamadaTocaSoComOAppForaDeVista() {
        // Straight after iniciar the activity is resumed, so an incoming call does not ring.
        receber("tipo", "chamada", "chamadaId", "c1", "deNome", "Ana", "chamadaTipo", "audio");
        assertFalse(ChamadaService.estaTocando());

        tela.pause();
        receber("tipo", "chamada", "chamadaId", "c1", "deNome", "Ana", "chamadaTipo", "audio");
        assertEquals("c1", ChamadaService.chamadaTocando());
    }

    @Test
    public void fimDeChamadaParaSoAQueTocaComOuSemOAppVisivel() {
        tela.pause();
        receber("tipo", "chamada", "chamadaId", "c1");
        // An end message for a different id (c2) leaves c1 ringing; only the id that rings is
        // stopped.
        receber("tipo", "chamada-fim", "chamadaId", "c2");
        assertEquals("c1", ChamadaService.chamadaTocando());
        receber("tipo", "chamada-fim", "chamadaId", "c1");
        assertFalse(ChamadaService.estaTocando());

        // c3 rings while the activity is still paused.
        receber("tipo", "chamada", "chamadaId", "c3");
        // Visible as MainActivity.onResume marks it, without its own stop: the end message alone
        // stops the ring.
        ChamadaPlugin.appVisivel = true;
        receber("tipo", "chamada-fim", "chamadaId", "c3");
        assertFalse(ChamadaService.estaTocando());
    }

    @Test
    public void outrasMensagensVaoAoPluginSoComOAppForaDeVista() throws Exception {
        Hospedeiro.Chamado recebidas = ouvir("pushNotificationReceived");
        receber("tipo", "mensagem", "texto", "oi");
        // With the app in view the listener gets nothing.
        assertNull(recebidas.resposta);

        tela.pause();
        receber("tipo", "mensagem", "texto", "oi");
        // Once out of view, the message's data reaches the listener under "data", and a non-call
        // message starts no ring.
        assertEquals("oi", recebidas.resposta.getJSObject("data").getString("texto"));
        assertFalse(ChamadaService.estaTocando());
    }

    @Test
    public void novoTokenVaiAoPlugin() {
        Hospedeiro.Chamado registro = ouvir("registration");
        // No service is started for a token, so the answer can be checked without delivering
        // intents.
        servico.onNewToken("token-1");
        assertEquals("token-1", registro.resposta.getString("value"));
    }
}
