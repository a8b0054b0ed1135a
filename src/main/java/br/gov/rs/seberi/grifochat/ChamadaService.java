/*
 * Foreground service that runs one incoming call. The static tocar and parar helpers send "tocar"
 * and "parar" intents. For a new call, onStartCommand posts a call-style notification with a
 * full-screen intent, loops the ringtone, vibrates, and may open MainActivity directly. It then
 * holds a partial wake lock and arms a 62 s timeout. The static instancia and chamadaAtual record
 * the ringing call; status queries read them and stop requests are matched against them. All
 * teardown goes through limpar, reached from pararTudo or onDestroy.
 */
package br.gov.rs.seberi.grifochat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Serviço em primeiro plano que toca o som e a vibração de uma chamada recebida
 * até ela ser parada ou o tempo de espera esgotar.
 */
public class ChamadaService extends Service {

    private static final String TAG = "GrifoChamada";

    /**
     * Canal só para chamadas; não tem som nem vibração próprios, que o serviço
     * toca por conta.
     */
    private static final String CANAL = "grifochat_chamada";
    /**
     * Every startForeground uses this same id, so a repeated call replaces its notification
     * instead of adding a second one.
     */
    private static final int ID_AVISO = 4210;
    /**
     * Timeout after which desistir stops everything; each start command for the call re-arms it
     * from that moment.
     */
    private static final long ESPERA_MS = 62_000L;
    /**
     * Used for both the on and the off step of the vibration, giving 900 ms on and 900 ms off,
     * repeated.
     */
    private static final long PULSO_MS = 900L;

    /**
     * Set in onStartCommand; cleared in limpar only while it still points at this instance.
     */
    private static ChamadaService instancia;
    private static String chamadaAtual;

    /**
     * Runs on the main looper, where onStartCommand also runs, so desistir and the start commands
     * run on the same thread.
     */
    private final Handler relogio = new Handler(Looper.getMainLooper());
    private MediaPlayer toque;
    private Vibrator vibrador;
    private PowerManager.WakeLock trava;

    private final Runnable desistir = new Runnable() {
        @Override
        public void run() {
            pararTudo();
        }
    };

    /**
     * A null context or a null/empty id does nothing; an empty or null name and type become the
     * defaults. Exceptions from starting the service are only logged.
     */
    public static void tocar(Context context, String chamadaId, String nome, String tipo) {
        if (context == null || chamadaId == null || chamadaId.isEmpty()) return;

        Intent intent = new Intent(context, ChamadaService.class)
            .setAction("tocar")
            .putExtra("chamadaId", chamadaId)
            .putExtra("nome", nome == null || nome.isEmpty() ? "Seberi Conecta" : nome)
            .putExtra("tipo", tipo == null || tipo.isEmpty() ? "video" : tipo);

        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception e) {
            Log.w(TAG, "não foi possível abrir o toque da chamada: " + e);
        }
    }

    public static void parar(Context context, String chamadaId) {
        if (context == null) return;

        // Sent with plain startService; without an id the extra is absent, and onStartCommand then
        // stops any call.
        Intent intent = new Intent(context, ChamadaService.class).setAction("parar");
        if (chamadaId != null) intent.putExtra("chamadaId", chamadaId);

        try {
            context.startService(intent);
        } catch (Exception e) {
            Log.w(TAG, "não foi possível parar o toque da chamada: " + e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;

        if ("parar".equals(intent.getAction())) {
            String id = intent.getStringExtra("chamadaId");
            // A stop for another id is ignored: with "B" ringing, a stop for "A" leaves "B"
            // ringing. With no call ringing, any stop ends the service it just started.
            if (id == null || id.equals(chamadaAtual) || chamadaAtual == null) pararTudo();
            return START_NOT_STICKY;
        }

        String id = intent.getStringExtra("chamadaId");
        // A start without an id tears everything down; the tocar helper never sends one.
        if (id == null || id.isEmpty()) {
            pararTudo();
            return START_NOT_STICKY;
        }

        // Uma segunda notificação da mesma chamada não reinicia o som nem a vibração.
        boolean novaChamada = !id.equals(chamadaAtual);
        chamadaAtual = id;
        instancia = this;
        // Creating a channel that already exists is allowed, so this runs on every start command.
        criarCanal();
        Notification aviso = montarAviso(id, intent.getStringExtra("nome"), intent.getStringExtra("tipo"));
        try {
            // O tipo de serviço em primeiro plano só é informado a partir do Android 10.
            int tipoServico = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                : 0;
            // A refusal is only logged; the sound and the timer still start below.
            ServiceCompat.startForeground(this, ID_AVISO, aviso, tipoServico);
        } catch (Exception e) {
            Log.w(TAG, "primeiro plano recusado: " + e);
        }

        // For a repeat of the same id, only the notification is refreshed and the timer reset.
        // pararSom first releases any player left from a previous call.
        if (novaChamada) {
            pararSom();
            tocarSom();
            vibrar();
            abrirTelaDaChamada(id, intent.getStringExtra("nome"));
        }

        // Replaces the lock from an earlier command, so each repeat renews it with the timer.
        segurarAparelhoAcordado();
        // Removing before posting keeps only one timeout pending; each repeat pushes the stop to
        // 62 s after the latest command.
        relogio.removeCallbacks(desistir);
        relogio.postDelayed(desistir, ESPERA_MS);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        limpar();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * limpar runs again in onDestroy after stopSelf; every step checks for null or held state, so
     * the second pass does nothing.
     */
    private void pararTudo() {
        limpar();
        try {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        } catch (Exception ignored) {}
        stopSelf();
    }

    /**
     * Order is timer, sound, vibration, wake lock; the statics are cleared only while they belong
     * to this instance.
     */
    private void limpar() {
        relogio.removeCallbacks(desistir);
        pararSom();
        pararVibrar();
        soltarTrava();
        if (instancia == this) {
            instancia = null;
            chamadaAtual = null;
        }
    }

    private void criarCanal() {
        // Channels exist only from API 26; below that the builder's priority and flags apply
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;

        NotificationChannel canal = new NotificationChannel(
            CANAL, "Seberi Conecta — chamadas recebidas", NotificationManager.IMPORTANCE_HIGH);
        canal.setDescription("Ligações que chegam com o aplicativo fechado ou fora de tela");
        canal.setSound(null, null);
        canal.enableVibration(false);
        canal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        canal.setShowBadge(false);
        nm.createNotificationChannel(canal);
    }

    private Notification montarAviso(String id, String nome, String tipo) {
        String chamador = nome == null || nome.isEmpty() ? "Seberi Conecta" : nome;
        // Request codes 1, 2 and 3 and the different "acao" values keep the three PendingIntents
        // apart.
        PendingIntent atender = abrirApp(id, "atender", 1);
        PendingIntent recusar = abrirApp(id, "recusar", 2);
        PendingIntent abrir = abrirApp(id, "ver", 3);
        // Any tipo other than "audio", including null, shows the video text.
        String tipoHumano = "audio".equals(tipo)
            ? "Chamada de voz do Seberi Conecta"
            : "Chamada de vídeo do Seberi Conecta";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_stat_grifo)
            .setColor(0xFF2F6FD0)
            .setContentTitle(chamador)
            .setContentText(tipoHumano)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setSilent(true)
            .setContentIntent(abrir)
            // O intent de tela cheia abre a tela da chamada sobre o bloqueio.
            .setFullScreenIntent(abrir, true);

        // From API 31 the call style draws answer and decline buttons; forIncomingCall takes
        // decline before answer. Older versions get two plain actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Person pessoa = new Person.Builder().setName(chamador).build();
            builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(
                androidx.core.app.Person.fromAndroidPerson(pessoa), recusar, atender));
        } else {
            builder.addAction(R.drawable.ic_stat_grifo, "Atender", atender);
            builder.addAction(R.drawable.ic_stat_grifo, "Recusar", recusar);
        }
        return builder.build();
    }

    /**
     * Abre a tela da chamada diretamente, só quando o app pode exibir sobre outros
     * apps; sem essa permissão, a chamada fica apenas no aviso.
     */
    private void abrirTelaDaChamada(String id, String nome) {
        try {
            if (!Settings.canDrawOverlays(this)) {
                Log.i(TAG, "sem 'exibir sobre outros apps': a ligação fica no aviso");
                return;
            }
            Intent abrir = new Intent(this, MainActivity.class);
            abrir.setAction(Intent.ACTION_VIEW);
            // Both values are URI-encoded, so an id such as "a b" becomes "a%20b"; a null name
            // becomes an empty parameter.
            abrir.setData(Uri.parse("grifochat://chamada?acao=ver&id=" + Uri.encode(id)
                + "&nome=" + Uri.encode(nome == null ? "" : nome)));
            // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity instead of stacking a new
            // one.
            abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(abrir);
        } catch (Exception e) {
            Log.w(TAG, "abrir a tela da chamada foi bloqueado: " + e);
        }
    }

    /**
     * FLAG_IMMUTABLE supplies the mutability flag that Android 12 and later require for every
     * PendingIntent.
     */
    private PendingIntent abrirApp(String id, String acao, int request) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("grifochat://chamada?acao=" + acao + "&id=" + Uri.encode(id)));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(this, request, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void tocarSom() {
        try {
            // Falls back to the default notification sound, and the call rings silently when
            // neither exists.
            Uri somDaChamada = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (somDaChamada == null) {
                somDaChamada = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            if (somDaChamada == null) return;

            toque = new MediaPlayer();
            toque.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            toque.setDataSource(this, somDaChamada);
            toque.setLooping(true);
            // Preparation is synchronous. On any exception the error is logged, and a player that
            // was created but never started is released later by pararSom.
            toque.prepare();
            toque.start();
        } catch (Exception e) {
            Log.w(TAG, "toque do sistema indisponível: " + e);
        }
    }

    private void pararSom() {
        if (toque == null) return;
        try {
            // Stop only while playing; release always runs, each step in its own try so one
            // failure does not skip the other.
            if (toque.isPlaying()) toque.stop();
        } catch (Exception ignored) {}
        try {
            toque.release();
        } catch (Exception ignored) {}
        toque = null;
    }

    private void vibrar() {
        try {
            vibrador = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrador == null || !vibrador.hasVibrator()) return;
            // Starts at once, then 900 ms on and 900 ms off; repeat index 0 loops the whole
            // pattern until cancel.
            long[] padrao = new long[]{0L, PULSO_MS, PULSO_MS};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrador.vibrate(VibrationEffect.createWaveform(padrao, 0));
            } else {
                vibrador.vibrate(padrao, 0);
            }
        } catch (Exception e) {
            Log.w(TAG, "vibração indisponível: " + e);
        }
    }

    private void pararVibrar() {
        try {
            if (vibrador != null) vibrador.cancel();
        } catch (Exception ignored) {}
        vibrador = null;
    }

    /**
     * Mantém o processador acordado por tempo limitado enquanto a chamada toca; a
     * trava é solta quando o toque para.
     */
    private void segurarAparelhoAcordado() {
        soltarTrava();
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return;
            trava = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "grifochat:chamada");
            // ESPERA_MS + 8000 gives 70,000 ms, so the lock outlasts the 62 s timer even if
            // soltarTrava is never reached.
            trava.acquire(ESPERA_MS + 8_000L);
        } catch (Exception e) {
            Log.w(TAG, "trava de tela indisponível: " + e);
        }
    }

    private void soltarTrava() {
        try {
            if (trava != null && trava.isHeld()) trava.release();
        } catch (Exception ignored) {}
        trava = null;
    }

    public static String chamadaTocando() {
        return chamadaAtual;
    }

    public static boolean estaTocando() {
        return instancia != null && chamadaAtual != null;
    }
}
