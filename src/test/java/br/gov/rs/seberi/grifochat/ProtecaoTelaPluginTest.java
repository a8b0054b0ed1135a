/*
 * Switches the ProtecaoTela plugin off and on through the bridge. After each step it checks that
 * the plugin's situacao answer matches the window's FLAG_SECURE bit: set after start, cleared by
 * liberar, set again by ligar.
 */
package br.gov.rs.seberi.grifochat;

import android.view.WindowManager;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProtecaoTelaPluginTest {

    private static boolean ligada(MainActivity activity) {
        return Hospedeiro.chamar(activity, "ProtecaoTela", "situacao", new JSObject()).resposta.getBool("ligada");
    }

    @Test
    public void ligarELiberarAProtecaoDaTela() {
        MainActivity activity = Hospedeiro.iniciar().get();
        assertTrue(ligada(activity));

        Hospedeiro.Chamado liberar = Hospedeiro.chamar(activity, "ProtecaoTela", "liberar", new JSObject());
        // liberar resolves with an empty object.
        assertEquals(new JSObject().toString(), liberar.resposta.toString());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertFalse(ligada(activity));

        Hospedeiro.chamar(activity, "ProtecaoTela", "ligar", new JSObject());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue(ligada(activity));
    }
}
