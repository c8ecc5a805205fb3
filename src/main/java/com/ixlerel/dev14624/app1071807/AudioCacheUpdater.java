/*
 * Records in a saved cache map that one key has been downloaded to a given path, handling queued
 * requests on the IntentService worker thread and reporting each outcome by local broadcast. For
 * every request, onStartCommand runs first on the main thread: from Android O it puts the service
 * in the foreground with the saving notification, and for a CANCEL request it cancels the running
 * load or save and stops the service. onHandleIntent then loads the map named by the filename
 * extra, marks the key as downloaded, saves the map back and broadcasts SAVED, ERROR or CANCELLED
 * with the request's extras. The cacheTask field is the handle shared between the two threads, and
 * isForeground lets every exit drop the foreground state.
 */
package com.ixlerel.dev14624.app1071807;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * The same id names the channel created in onCreate and the channel savingNotification posts
     * to, so the two must stay equal.
     */
    private static String audioCacheChannelId = "audio_cache";
    /**
     * A resource id serves as the notification id for startForeground.
     */
    private static int saveNotificationId = R.id.audio_cache_save_notification;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Token for the load or save in progress, or null. It is written on the worker thread and
     * cancelled from onStartCommand or onDestroy on the main thread, so each side reads it once.
     */
    private volatile CancelToken cacheTask = null;
    /**
     * Set and cleared in onStartCommand, and cleared after each handled request and in onDestroy.
     */
    private boolean isForeground = false;

    /**
     * Copies the request's extras so receivers can tell which key and file the cancelled request
     * was for.
     */
    private void broadcastCancelled(Intent orgIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.ixlerel.dev14624.app1071807.AudioCacheUpdater.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (orgIntent != null) {
            cancelledIntent.putExtras(orgIntent.getExtras());
        }
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(Intent orgIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlerel.dev14624.app1071807.AudioCacheUpdater.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (orgIntent != null) {
            // This form copies nothing from a request without extras, where getExtras() is null.
            errorIntent.putExtras(orgIntent);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Create notification channels for O if being run on an O device.
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O; startForeground in onStartCommand is likewise only
        // called from O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);

            NotificationChannel channel = new NotificationChannel(audioCacheChannelId, channelName,
                    NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Reads the volatile field once, so a worker clearing it between the check and the call
        // cannot leave a null to cancel.
        final CancelToken task = cacheTask;
        if (task != null) {
            task.cancel();
            cacheTask = null;
        }
        if (this.isForeground) {
            stopForeground(true);
            this.isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every break handling jumps to the foreground cleanup at the end, so success, error and
        // cancel paths all leave the foreground.
        handling:
        if (intent != null) {

            final String action = intent.getAction();
            // Only SET_DOWNLOADED does any work; other actions go straight to the cleanup.
            if ("com.ixlerel.dev14624.app1071807.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {

                final String filename =
                        intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.AUDIO_CACHE_FILENAME");
                // The filename, key and path extras must each be non-empty; the first one missing
                // sends ERROR and skips the rest.
                if (filename == null || filename.length() <= 0) {
                    broadcastError(intent);
                    break handling;
                }

                final String key = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.KEY");
                if (key == null || key.length() <= 0) {
                    broadcastError(intent);
                    break handling;
                }
                final String path = intent.getStringExtra("com.ixlerel.dev14624.app1071807.extra.PATH");
                if (path == null || path.length() <= 0) {
                    broadcastError(intent);
                    break handling;
                }

                AudioCacheMap cacheMap = new AudioCacheMap();

                // The worker keeps its own reference: onDestroy may clear cacheTask from the main
                // thread meanwhile.
                final CancelToken loadTask = cacheTask = new DefaultCancelToken();
                // A FileNotFoundException means no map has been saved under this name yet, so the
                // key is added to the newly built map.
                try {
                    cacheMap.loadFromFile(this, filename, loadTask);
                    // Cancellation is checked after the load returns, so a cancelled load neither
                    // updates nor saves the map.
                    if (loadTask.isCancelled()) {
                        broadcastCancelled(intent);
                        cacheTask = null;
                        break handling;
                    }
                    cacheTask = null;
                } catch (FileNotFoundException ex) {
                    // not found in cache
                } catch (IOException ex) {
                    ex.printStackTrace();
                    broadcastError(intent);
                    cacheTask = null;
                    break handling;
                }

                // Marks the key as done: its file path, its flag set to true and its state
                // DOWNLOADED.
                cacheMap.setFilePath(key, path);
                cacheMap.setFlag(key, true);
                cacheMap.setState(key, CacheItem.State.DOWNLOADED);

                // The filename was already checked as non-empty above, so this branch runs
                // whenever the load step got through.
                if (filename != null) {
                    if (filename.length() > 0) {
                        final CancelToken saveTask = cacheTask = new DefaultCancelToken();
                        try {
                            // Writes back under the same filename it loaded from, so the saved map
                            // keeps its earlier entries.
                            cacheMap.saveToFile(this, filename, saveTask);
                            if (saveTask.isCancelled()) {
                                broadcastCancelled(intent);
                                break handling;
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            broadcastError(intent);
                            break handling;
                        }

                        cacheTask = null;

                        // SAVED carries the request's extras so receivers can match it to their
                        // request.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.ixlerel.dev14624.app1071807.AudioCacheUpdater.broadcast.SAVED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            resultIntent.putExtras(intent.getExtras());
                        }
                        broadcastManager.sendBroadcast(resultIntent);
                        break handling;
                    }
                }

                broadcastError(intent);

            } else if ("com.ixlerel.dev14624.app1071807.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
        // IntentService calls this once per queued request, so the foreground notification is
        // dropped after each one.
        if (this.isForeground) {
            stopForeground(true);
            this.isForeground = false;
        }
    }

    /**
     * The foreground notification while a cache file is saved, here and in AudioCacheSaver.
     */
    static Notification savingNotification(Context context) {
        // Uses the application context and the channel created in onCreate; before Android O,
        // NotificationCompat ignores the channel id.
        return new NotificationCompat.Builder(context.getApplicationContext(), audioCacheChannelId)
                .setContentTitle(context.getString(R.string.audio_notification_saving))
                .setContentText("")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_save_white_24dp)
                .setShowWhen(false).build();
    }

    /**
     * Runs on the main thread before super queues the intent for the worker, so a CANCEL arrives
     * here while an earlier request may still be loading or saving.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // From O, every non-null request, CANCEL included, enters the foreground before being
            // queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = savingNotification(this);
                this.isForeground = true;
                startForeground(saveNotificationId, notification);
            }
            String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev14624.app1071807.AudioCacheUpdater.action.CANCEL")) {
                // Reads the token once, since the worker may clear the field at any time.
                final CancelToken task = cacheTask;
                if (task != null) {
                    task.cancel();
                }
                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
