package com.daldenor.ds3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.IBinder;
import android.util.Log;

/**
 * Foreground service whose whole job is one "game running" notification,
 * shown while a game runs so the process is not the first one Android closes
 * for memory.
 *
 * Tapping the notification returns to the game, and a "Quit" action ends the
 * game and the app from the shade. {@link #stop} is a no-op unless
 * {@link #start} was called first.
 */
public final class GameService extends Service {

    static final String CHANNEL = "game_running";
    static final String ACTION_QUIT = "com.daldenor.ds3.QUIT";

    private static final int NOTIFICATION = 21;

    /** "A game is running and should have a persistent notification."
        start() writes true, stop() writes false and no-ops when already
        false. */
    static volatile boolean requested;

    /**
     * Sets the flag before starting the service, so onStartCommand sees it as true.
     */
    static void start(Context ctx) {
        requested = true;
        send(ctx);
    }

    /**
     * Stopping works by starting the service once more: onStartCommand then finds requested false
     * and stops itself. The early return keeps a stray stop() from raising a notification.
     */
    static void stop(Context ctx) {
        if (!requested) return;
        requested = false;
        send(ctx);
    }

    private static void send(Context ctx) {
        try {
            // The channel must exist before the service posts its
            // notification; the service re-asserts it too.
            createChannel(ctx);
            ctx.startForegroundService(new Intent(ctx, GameService.class));
        } catch (RuntimeException e) {
            Log.w("Bloodborne", "game service: " + e);
        }
    }

    private static void createChannel(Context ctx) {
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no manager no channel is made; an existing channel is left as it is.
        if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                "Game running", NotificationManager.IMPORTANCE_MIN);
        ch.setDescription("Shown while the game runs: it keeps the game from "
                + "being the first app Android closes for memory");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    /** Swiping the app away ends the game and the app. */
    @Override public void onTaskRemoved(Intent rootIntent) {
        MainActivity.quitFromService(this,
                "the app was swiped away (task removed): ending the game and the app");
        super.onTaskRemoved(rootIntent);
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        createChannel(this);
        // The service is only started with startForegroundService(), so it
        // must promote itself before any branch returns.
        startForeground(NOTIFICATION, notification());
        if (intent != null && ACTION_QUIT.equals(intent.getAction())) {
            MainActivity.quitFromService(this,
                    "Quit from the notification: ending the game and the app");
            return START_NOT_STICKY;
        }
        // stopSelf(startId) only stops the service when this is the latest start command, so a
        // start() that arrived after the stop() keeps it running.
        if (!requested) {   // a stop() came in before this start command
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Not sticky on every path: if the process is killed the service is not recreated and
        // needs another start().
        return START_NOT_STICKY;
    }

    /**
     * Request codes 1 and 2 keep the two PendingIntents apart. FLAG_IMMUTABLE stops the system
     * from filling in their intents.
     */
    private Notification notification() {
        // Tapping the notification brings the game back to the front.
        PendingIntent resume = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String name = getApplicationInfo().loadLabel(getPackageManager())
                .toString();
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setContentIntent(resume)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentTitle(name + " is running")
                .setContentText("Tap to return to the game");
        // Quit is delivered to this service, so tapping it does not bring
        // the app to the front.
        b.addAction(new Notification.Action.Builder(null, "Quit",
                PendingIntent.getService(this, 2,
                        new Intent(this, GameService.class)
                                .setAction(ACTION_QUIT),
                        PendingIntent.FLAG_IMMUTABLE
                                | PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
        // The app icon is looked up by name; a missing resource falls back
        // to the stock glyph.
        int icon = getResources().getIdentifier("ic_play", "drawable",
                getPackageName());
        if (icon != 0) b.setSmallIcon(Icon.createWithResource(this, icon));
        else            b.setSmallIcon(android.R.drawable.ic_media_play);
        return b.build();
    }
}
