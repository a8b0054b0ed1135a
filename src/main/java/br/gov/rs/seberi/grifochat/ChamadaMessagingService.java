/*
 * Routes each FCM message by its "tipo" data field. "chamada-fim" stops the native ring for the
 * given call id. "chamada" starts the ring, but only while ChamadaPlugin.appVisivel is false;
 * MainActivity sets that flag in onResume and clears it in onPause. Any other message goes to the
 * Capacitor push plugin only while the app is not visible, and a message with null data is always
 * forwarded. New tokens go to both the superclass and the push plugin.
 */
package br.gov.rs.seberi.grifochat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Recebe as mensagens FCM do aplicativo.
 *
 * As mensagens de chamada iniciam ou encerram o toque nativo; as demais são
 * encaminhadas ao plugin oficial de notificações quando o app não está visível.
 */
public class ChamadaMessagingService extends FirebaseMessagingService {

    private static final String TAG = "GrifoChamada";

    @Override
    public void onMessageReceived(RemoteMessage mensagem) {
        Map<String, String> dados = mensagem.getData();
        if (dados == null) {
            PushNotificationsPlugin.sendRemoteMessage(mensagem);
            return;
        }

        // The stop check comes first and ignores visibility, so an end message always reaches
        // ChamadaService.
        if ("chamada-fim".equals(dados.get("tipo"))) {
            ChamadaService.parar(getApplicationContext(), dados.get("chamadaId"));
            return;
        }

        if ("chamada".equals(dados.get("tipo"))) {
            // Com o app visível, o toque nativo não é iniciado.
            if (ChamadaPlugin.appVisivel) return;
            // These values may be null; ChamadaService.tocar drops a null or empty id and fills in
            // defaults for the name and the type.
            ChamadaService.tocar(getApplicationContext(),
                dados.get("chamadaId"), dados.get("deNome"), dados.get("chamadaTipo"));
            return;
        }

        // While the app is visible, non-call messages are dropped here rather than forwarded.
        if (ChamadaPlugin.appVisivel) return;
        PushNotificationsPlugin.sendRemoteMessage(mensagem);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushNotificationsPlugin.onNewToken(token);
    }
}
