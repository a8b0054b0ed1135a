/*
 * Capacitor plugin that lets JavaScript start and stop the native ring through ChamadaService's
 * static helpers and read its state. It also checks and opens the settings for full-screen
 * notifications and for drawing over other apps. It owns the static appVisivel flag, which
 * MainActivity writes and ChamadaMessagingService reads. Every method resolves with a JSObject;
 * only tocar and the two settings openers can reject.
 */
package br.gov.rs.seberi.grifochat;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Ponte entre o JavaScript e o toque nativo da chamada, com consultas e ajustes
 * das permissões de tela cheia e de exibir sobre outros apps.
 */
@CapacitorPlugin(name = "Chamada")
public class ChamadaPlugin extends Plugin {

    /** Indica se a tela principal do app está visível. */
    public static volatile boolean appVisivel = false;

    @PluginMethod
    public void tocar(PluginCall call) {
        // The default is "", so a missing id and an empty id both reach the reject below, and the
        // service never receives a blank id.
        String id = call.getString("chamadaId", "");
        if (id == null || id.isEmpty()) {
            call.reject("chamadaId ausente");
            return;
        }

        String nome = call.getString("nome", "Seberi Conecta");
        String tipo = call.getString("tipo", "video");
        // Resolves right after sending the start intent; a failure to start the service is only
        // logged inside ChamadaService.tocar.
        ChamadaService.tocar(getContext(), id, nome, tipo);

        JSObject resposta = new JSObject();
        resposta.put("ok", true);
        resposta.put("chamadaId", id);
        call.resolve(resposta);
    }

    @PluginMethod
    public void parar(PluginCall call) {
        // A null id makes the service stop whatever call is ringing; a given id stops it only when
        // it matches the current call.
        String id = call.getString("chamadaId", null);
        ChamadaService.parar(getContext(), id);
        JSObject resposta = new JSObject();
        resposta.put("ok", true);
        call.resolve(resposta);
    }

    /**
     * Responde sempre que não há serviço ativo; as chamadas chegam por push.
     */
    @PluginMethod
    public void servico(PluginCall call) {
        JSObject resposta = new JSObject();
        resposta.put("ativo", false);
        resposta.put("motivo", "push");
        call.resolve(resposta);
    }

    /** Estado do toque nativo, da visibilidade do app e da permissão de tela cheia. */
    @PluginMethod
    public void situacao(PluginCall call) {
        JSObject resposta = new JSObject();
        resposta.put("tocando", ChamadaService.estaTocando());
        // Null when nothing is ringing; "tocando" is true only while both the service instance and
        // the current id are set.
        resposta.put("chamadaId", ChamadaService.chamadaTocando());
        resposta.put("visivel", appVisivel);
        resposta.put("telaCheia", permiteTelaCheia());
        call.resolve(resposta);
    }

    /**
     * No Android 14+ o uso de notificações de tela cheia pode ser negado; antes
     * disso, a resposta é sempre sim.
     */
    private boolean permiteTelaCheia() {
        // SDK 34 is Android 14, the first version with canUseFullScreenIntent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        try {
            NotificationManager nm = (NotificationManager) getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing manager or an exception counts as allowed, so this is false only when the
            // system explicitly answers no.
            return nm == null || nm.canUseFullScreenIntent();
        } catch (Exception e) {
            return true;
        }
    }

    /** Diagnóstico das permissões de tela cheia e de exibir sobre outros apps. */
    @PluginMethod
    public void telaCheiaPermitida(PluginCall call) {
        JSObject resposta = new JSObject();
        resposta.put("permitida", permiteTelaCheia());
        // The raw SDK level lets the caller tell which branch of permiteTelaCheia applied.
        resposta.put("android", Build.VERSION.SDK_INT);
        resposta.put("sobreApps", permiteSobreApps());
        call.resolve(resposta);
    }

    /** Se o app pode exibir sobre outros apps. */
    private boolean permiteSobreApps() {
        try {
            // Unlike the full-screen check, any exception here reads as not allowed.
            return Settings.canDrawOverlays(getContext());
        } catch (Exception e) {
            return false;
        }
    }

    @PluginMethod
    public void sobreAppsPermitido(PluginCall call) {
        JSObject resposta = new JSObject();
        resposta.put("permitida", permiteSobreApps());
        resposta.put("android", Build.VERSION.SDK_INT);
        call.resolve(resposta);
    }

    @PluginMethod
    public void abrirAjusteSobreApps(PluginCall call) {
        try {
            // The "package:" URI points the settings screen at this app's own entry.
            Intent ajuste = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getContext().getPackageName()));
            // NEW_TASK lets startActivity work even when the context is not an Activity.
            ajuste.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(ajuste);
            call.resolve();
        } catch (Exception e) {
            // Rejects with the code "sem_tela_de_ajuste" when no settings activity can be started
            // for this intent.
            call.reject("sem_tela_de_ajuste", e);
        }
    }

    /**
     * Diagnóstico do lançamento de tela cheia: toca uma chamada de teste três
     * segundos depois, dando tempo de travar a tela.
     */
    @PluginMethod
    public void testeTelaCheia(PluginCall call) {
        // Posted on the main looper with a 3000 ms delay; the call resolves at once with "espera"
        // 3, the same delay in seconds. The "teste-" plus current-millis id is always new, so the
        // service restarts the sound and vibration on every test.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                ChamadaService.tocar(getContext(),
                    "teste-" + System.currentTimeMillis(), "Chamada de teste", "audio");
            } catch (Exception e) {
                Log.w("GrifoChamada", "teste de tela cheia: " + e);
            }
        }, 3000);
        JSObject resposta = new JSObject();
        resposta.put("ok", true);
        resposta.put("espera", 3);
        call.resolve(resposta);
    }

    /**
     * Abre o ajuste de tela cheia no Android 14+; antes disso, o ajuste de
     * notificações do app.
     */
    @PluginMethod
    public void abrirAjusteDeTelaCheia(PluginCall call) {
        try {
            Intent ajuste;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // The Android 14 per-app full-screen intent setting.
                ajuste = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + getContext().getPackageName()));
            } else {
                // Before 34 this opens the app's notification settings, which are selected through
                // the APP_PACKAGE extra.
                ajuste = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            }
            ajuste.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(ajuste);
            call.resolve();
        } catch (Exception e) {
            call.reject("sem_tela_de_ajuste", e);
        }
    }
}
