/*
 * Capacitor plugin, named "ProtecaoTela", that toggles FLAG_SECURE on the current activity window.
 * protegida records the last requested state and starts true, matching the flag MainActivity sets.
 * ligar and liberar resolve as soon as the change is queued, without waiting for the UI thread.
 */
package br.gov.rs.seberi.grifochat;

import android.app.Activity;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Liga e desliga a proteção contra capturas de tela (FLAG_SECURE) a pedido do JavaScript.
 *
 * A proteção começa ligada. A alteração é feita na thread de interface.
 */
@CapacitorPlugin(name = "ProtecaoTela")
public class ProtecaoTelaPlugin extends Plugin {

    private boolean protegida = true;

    @PluginMethod
    public void ligar(PluginCall call) {
        aplicar(true);
        call.resolve();
    }

    @PluginMethod
    public void liberar(PluginCall call) {
        aplicar(false);
        call.resolve();
    }

    @PluginMethod
    public void situacao(PluginCall call) {
        JSObject resposta = new JSObject();
        resposta.put("ligada", protegida);
        call.resolve(resposta);
    }

    private void aplicar(boolean ligar) {
        // Updated even with no activity, so situacao reports the requested state, which may differ
        // from the window.
        protegida = ligar;
        Activity activity = getActivity();
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            try {
                if (ligar) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
                // After the flag changes, the WebView is asked to lay out and redraw; any
                // exception is swallowed.
                if (getBridge() != null && getBridge().getWebView() != null) {
                    getBridge().getWebView().requestLayout();
                    getBridge().getWebView().invalidate();
                }
            } catch (Exception ignored) {}
        });
    }
}
