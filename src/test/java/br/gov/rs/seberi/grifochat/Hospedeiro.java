/*
 * Host stand-ins for the tests and the start example; Robolectric stands in for Android. It has no
 * WebView provider: SemServiceWorker answers ServiceWorkerController.getInstance() with a
 * controller that does nothing, and iniciar() names an installed WebView package before it brings
 * MainActivity up as Android does (create, start, resume). Robolectric records started services
 * without running them: entregar() hands each intent to ChamadaService as Android does, creating
 * it when none runs and destroying it once it stops itself. chamar() calls a plugin method
 * through the handle that MainActivity's bridge registered, as the web app's calls arrive.
 */
package br.gov.rs.seberi.grifochat;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

public final class Hospedeiro {
    private static ServiceController<ChamadaService> servico;

    private Hospedeiro() {}

    public static ActivityController<MainActivity> iniciar() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).create().start().resume();
    }

    /** Delivers the started service intents; returns the running ChamadaService, or null. */
    public static ChamadaService entregar() {
        while (true) {
            if (servico != null && shadowOf(servico.get()).isStoppedBySelf()) encerrar();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) return servico == null ? null : servico.get();
            if (servico == null) servico = Robolectric.buildService(ChamadaService.class).create();
            servico.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Destroys the running ChamadaService, as Android does once it stops. */
    public static void encerrar() {
        if (servico != null) servico.destroy();
        servico = null;
    }

    public static Chamado chamar(MainActivity activity, String plugin, String metodo, JSObject dados) {
        Chamado chamado = new Chamado(plugin, metodo, dados);
        try {
            activity.getBridge().getPlugin(plugin).invoke(metodo, chamado);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return chamado;
    }

    /** A call from the web app that keeps its answer: the resolved data, or the reject message. */
    public static class Chamado extends PluginCall {
        public JSObject resposta;
        public String erro;

        Chamado(String plugin, String metodo, JSObject dados) {
            super(null, plugin, "teste", metodo, dados);
        }

        @Override
        public void resolve(JSObject data) {
            resposta = data;
        }

        @Override
        public void resolve() {
            resposta = new JSObject();
        }

        @Override
        public void reject(String msg, String code, Exception ex, JSObject data) {
            erro = msg;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class SemServiceWorker {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
