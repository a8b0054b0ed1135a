/*
 * Hosts the Capacitor bridge and registers the screen-protection and call plugins. It sets
 * FLAG_SECURE by default and creates four notification channels on API 26 and later. It lets the
 * WebView play media without a user gesture and sends Drive downloads to the system download
 * manager. onResume and onPause keep ChamadaPlugin.appVisivel in step with the screen, and
 * resuming stops any native ring.
 */
package br.gov.rs.seberi.grifochat;

import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, where the bridge is built.
    registerPlugin(ProtecaoTelaPlugin.class);
    registerPlugin(ChamadaPlugin.class);
    super.onCreate(savedInstanceState);
    // Evita capturas acidentais de tela em todo o app.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      android.app.NotificationManager nm =
        getSystemService(android.app.NotificationManager.class);
      if (nm != null) {
        // Canais de aviso: com som, só vibração e sem som nem vibração.
        android.app.NotificationChannel som = new android.app.NotificationChannel(
          "grifochat_som",
          "Seberi Conecta — com som",
          android.app.NotificationManager.IMPORTANCE_HIGH);
        // Keeps the channel's default sound and adds vibration.
        som.enableVibration(true);
        nm.createNotificationChannel(som);
        android.app.NotificationChannel vib = new android.app.NotificationChannel(
          "grifochat_vibracao",
          "Seberi Conecta — só vibração",
          android.app.NotificationManager.IMPORTANCE_HIGH);
        vib.setSound(null, null);
        vib.enableVibration(true);
        nm.createNotificationChannel(vib);
        android.app.NotificationChannel mudo = new android.app.NotificationChannel(
          "grifochat_silencio",
          "Seberi Conecta — sem som e sem vibração",
          android.app.NotificationManager.IMPORTANCE_DEFAULT);
        mudo.setSound(null, null);
        mudo.enableVibration(false);
        nm.createNotificationChannel(mudo);
        // Canal genérico do app.
        nm.createNotificationChannel(new android.app.NotificationChannel(
          "grifochat",
          "Seberi Conecta",
          android.app.NotificationManager.IMPORTANCE_HIGH));
      }
    }

    // Permite que a WebView reproduza mídia sem gesto do usuário.
    android.webkit.WebView webView = getBridge() != null ? getBridge().getWebView() : null;
    // Without a bridge or WebView, onCreate ends here and no download listener is set.
    if (webView == null) return;
    webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

    // Downloads do Drive vão para o DownloadManager do sistema; os demais são ignorados.
    webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
      if (url == null) return;
      // matches() needs the whole URL to fit, hence the leading and trailing ".*". For example,
      // ".../arquivos/12/download?x" matches, but ".../arquivos/a/b/download" does not, since the
      // id is one path segment.
      boolean drive = url.contains("/api/drive/baixar") || url.matches(".*/arquivos/[^/]+/download.*");
      if (drive) {
        try {
          android.app.DownloadManager dm = (android.app.DownloadManager) getSystemService(DOWNLOAD_SERVICE);
          android.app.DownloadManager.Request req = new android.app.DownloadManager.Request(android.net.Uri.parse(url));
          // The system shows a notification when the download completes; any failure, including a
          // null manager, is caught below.
          req.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
          dm.enqueue(req);
        } catch (Exception e) {
          // Falha ao baixar é avisada ao usuário.
          android.widget.Toast.makeText(this, "Não foi possível baixar o arquivo", android.widget.Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // Com o app visível, o toque nativo é parado.
    ChamadaPlugin.appVisivel = true;
    if (ChamadaService.estaTocando()) {
      // A null id stops whichever call is ringing.
      ChamadaService.parar(this, null);
    }
  }

  @Override
  public void onPause() {
    // Cleared before super.onPause, so push messages arriving from this point are treated as
    // background.
    ChamadaPlugin.appVisivel = false;
    super.onPause();
  }
}
