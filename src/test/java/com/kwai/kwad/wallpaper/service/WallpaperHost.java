/*
 * Runs the service once from start to end and prints each step instead of asserting, so the
 * handling of a given path can be watched. It follows the order the unit tests use: start before
 * our wallpaper is set, then set the component, create the service and engine, play, hide, show,
 * start again and destroy. The create listener keeps only the newest player in mPlayer, so every
 * print after a show refers to the replacement.
 */
package com.kwai.kwad.wallpaper.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The start: does the host's part around the service, as Android's wallpaper system would, on the
 * video given in -Dvideo. Robolectric decodes no video, so the file is registered as a 60 s clip.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

    /**
     * The create listener overwrites this each time, so it holds the last player the service made.
     */
    private MediaPlayer mPlayer;

    @Test
    public void run() {
        // Run with -Dvideo set to a path or URI; without it the value is empty.
        String video = System.getProperty("video", "");
        String path = String.valueOf(Uri.parse(video).getPath());
        MediaInfo clip = new MediaInfo(60000, 100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), clip);
        // Both the raw value and its URI path are registered, so whichever form the service passes
        // to the player finds the clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), clip);
        // A new player is at full volume, as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            player.setVolume(1f, 1f);
            mPlayer = player;
        });
        ShadowLog.stream = System.out;
        Application context = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(context, KwaiWallPaperService.class);

        // Our service is not yet the wallpaper here, so printStarted should report the chooser.
        KwaiWallPaperService.start(context, video);
        printStarted(context);

        shadowOf(context).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
        WallpaperManager.getInstance(context).setWallpaperComponent(component);
        KwaiWallPaperService service = Robolectric.setupService(KwaiWallPaperService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        // 100 ms equals the clip's prepare delay, which is enough for the prepared player to
        // start.
        idle(100);
        DataSource source = shadowOf(mPlayer).getDataSource();
        // Reports which registered form the service used as its data source, with the state,
        // looping and both volumes; the volumes start at 1/1 from the listener.
        System.out.println("player: source " + (DataSource.toDataSource(path).equals(source) ? path
                : DataSource.toDataSource(video).equals(source) ? video : "none") + ", state "
                + shadowOf(mPlayer).getState() + ", looping " + mPlayer.isLooping() + ", volume "
                + shadowOf(mPlayer).getLeftVolume() + "/" + shadowOf(mPlayer).getRightVolume());

        // This gives about 5000 ms of playback, so the printed hide position is what a new player
        // should resume from.
        idle(5000);
        System.out.println("hiding at " + mPlayer.getCurrentPosition() + " ms");
        engine.onVisibilityChanged(false);
        System.out.println("hidden: player " + shadowOf(mPlayer).getState());
        // Showing creates a new player, which the listener puts in mPlayer; its position shows
        // whether playback resumed.
        engine.onVisibilityChanged(true);
        idle(100);
        System.out.println("shown: new player " + shadowOf(mPlayer).getState() + " at " + mPlayer.getCurrentPosition() + " ms");

        // This is the second start, after setup; the output shows whether the chooser or a direct
        // service start is taken.
        KwaiWallPaperService.start(context, video);
        printStarted(context);

        service.onDestroy();
        System.out.println("destroyed: player " + shadowOf(mPlayer).getState());
    }

    /**
     * Checks for a started service first and otherwise reads the chooser, so exactly one of a
     * service or an activity start is expected to be pending.
     */
    private static void printStarted(Application context) {
        Intent service = shadowOf(context).getNextStartedService();
        Intent chooser = shadowOf(context).getNextStartedActivity();
        System.out.println(service != null ? "start: service started " + service.getComponent()
                : "start: chooser " + chooser.getAction() + " for "
                + chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
