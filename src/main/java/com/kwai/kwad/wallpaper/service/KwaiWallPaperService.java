/*
 * Plays a video from a stored path or URI as a looping, muted Android live wallpaper. A caller
 * passes the path to start, which saves it in private shared preferences and then either calls
 * startService or opens the system live-wallpaper chooser for this service. Each engine reads that
 * saved value again when its surface is created or when it becomes visible, builds a MediaPlayer
 * with buildLocalPlayer and passes it to prepareMediaPlayer, which starts playback once
 * preparation finishes. All engines share the single mMediaPlayer field, and destroyMedia saves
 * the position in mProgress so the next player resumes there.
 */
package com.kwai.kwad.wallpaper.service;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;

public class KwaiWallPaperService extends WallpaperService {

    private static final String TAG                    = "KwaiWallPaperService";

    private static final String WALLPAPER_SHARE_PREFERENCE_NAME = "kwai_wallpaper";

    private static final String WALLPAPER_URL_KEY               = "wallPaperUrl";

    private static boolean      sRecreated                      = false;

    private MediaPlayer         mMediaPlayer;

    private final Object        mInitLock                       = new Object();

    private int                 mProgress;

    /**
     * The path is saved before either branch, so the engine reads the new value whichever branch
     * runs. startService is called only when the active wallpaper is already this service and
     * sRecreated is false; otherwise the chooser opens and the flag is cleared.
     */
    public static void start(Context context, String paperPath) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(WALLPAPER_SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(WALLPAPER_URL_KEY, paperPath).apply();

        if (isOurWallpaperService(context) && !sRecreated) {
            Intent serviceIntent = new Intent(context, KwaiWallPaperService.class);
            context.startService(serviceIntent);
        } else {
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    new ComponentName(context, KwaiWallPaperService.class));
            context.startActivity(intent);
            sRecreated = false;
        }
    }


    /**
     * A null info, from a static wallpaper or a failed lookup, gives false.
     */
    private static boolean isOurWallpaperService(Context context) {
        WallpaperInfo wallpaperInfo = getWallpaperInfo(context);
        if (wallpaperInfo != null
                && TextUtils.equals(wallpaperInfo.getServiceName(),
                KwaiWallPaperService.class.getName())) {
            return true;
        }
        return false;
    }


    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    /**
     * Any exception from the wallpaper manager is swallowed and returned as null, which
     * isOurWallpaperService treats as not matching.
     */
    private static WallpaperInfo getWallpaperInfo(Context context) {
        WallpaperInfo info = null;
        try {
            info = WallpaperManager.getInstance(context).getWallpaperInfo();
        } catch (Exception e) {

        }
        return info;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Because this is set here, the first start call after the service has been created goes
        // through the chooser branch.
        sRecreated = true;
    }

    @Override
    public void onDestroy() {
        // The null check is required because destroyMedia dereferences mMediaPlayer without
        // checking it.
        if (mMediaPlayer != null) {
            destroyMedia();
        }
        super.onDestroy();
    }

    class VideoEngine extends Engine {

        VideoEngine() {

        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            // A missing key gives an empty string, and buildLocalPlayer returns null for it, so no
            // player is created.
            SharedPreferences sharedPreferences = KwaiWallPaperService.this.getSharedPreferences(WALLPAPER_SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE);
            String videoUrl = sharedPreferences.getString(WALLPAPER_URL_KEY, "");

            /**
             * 已有正在播放的播放器时不再重复创建
             */
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                return;
            }
            // A player that exists but is not playing, such as one still preparing, is released
            // and replaced so it is bound to the new surface.
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = buildLocalPlayer(KwaiWallPaperService.this, videoUrl);
            prepareMediaPlayer(holder.getSurface());
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            SharedPreferences sharedPreferences = KwaiWallPaperService.this.getSharedPreferences(WALLPAPER_SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE);
            String videoUrl = sharedPreferences.getString(WALLPAPER_URL_KEY, "");

            if (visible) {
                // A non-null player is treated as already running or preparing, so becoming
                // visible again does nothing.
                if (mMediaPlayer != null) {
                    return;
                }

                mMediaPlayer = buildLocalPlayer(KwaiWallPaperService.this, videoUrl);
                prepareMediaPlayer(getSurfaceHolder().getSurface());
            } else {
                // Only a player that is currently playing is torn down when the wallpaper is
                // hidden.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    destroyMedia();
                }
            }
        }

    }

    /**
     * The caller must ensure mMediaPlayer is non-null. The next onPrepared seeks to the saved
     * position.
     */
    private void destroyMedia() {
        mProgress = mMediaPlayer.getCurrentPosition();
        mMediaPlayer.stop();
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    /**
     * Returns null when the URL is empty or setting the data source throws, and releases the
     * player first in both cases.
     */
    private MediaPlayer buildLocalPlayer(Context context, String videoUrl) {
        MediaPlayer mediaPlayer;
        synchronized (mInitLock) {
            mediaPlayer = new MediaPlayer();
        }
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            if (!TextUtils.isEmpty(videoUrl)) {

                File file = new File(videoUrl);
                if (file.exists()) {
                    Log.e(TAG, "file is exists");
                } else {
                    Log.e(TAG, "file is not exists");
                }
                Uri videoUri = Uri.parse(videoUrl);
                String scheme = videoUri.getScheme();
                if (!TextUtils.isEmpty(scheme) && scheme.equalsIgnoreCase(ContentResolver.SCHEME_FILE)) {
                    mediaPlayer.setDataSource(videoUri.getPath());
                } else {
                    try {
                        mediaPlayer.setDataSource(context, videoUri);
                    } catch (Throwable throwable) {
                        Log.e(TAG, "setDataSource uri Exception:", throwable);
                        // The raw string is retried directly. If this also throws, the outer catch
                        // releases the player and returns null.
                        mediaPlayer.setDataSource(videoUrl);
                    }
                }
            } else {
                Log.e(TAG, "videoUrl is null");
                mediaPlayer.release();
                return null;
            }

        } catch (Exception e) {
            Log.e(TAG, "buildLocalPlayer Exception:", e);
            mediaPlayer.release();
            return null;
        }
        return mediaPlayer;
    }

    /**
     * The listener is set before prepareAsync, so it is in place when preparation completes.
     */
    private void prepareMediaPlayer(Surface surface) {
        if (null == mMediaPlayer) {
            return;
        }
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // This reads the field, not the callback argument, because destroyMedia may have
                // cleared or replaced it during preparation.
                if (mMediaPlayer != null) {
                    mMediaPlayer.seekTo(mProgress);
                    mMediaPlayer.start();
                }
            }
        });
        mMediaPlayer.setSurface(surface);
        mMediaPlayer.setLooping(true);
        mMediaPlayer.setVolume(0, 0);
        mMediaPlayer.prepareAsync();
    }

}
