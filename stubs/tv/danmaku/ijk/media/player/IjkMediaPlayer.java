// Stand-in for ijkplayer's IjkMediaPlayer (outside code, a native renderer that can't be had here). It
// decodes and draws nothing: prepareAsync opens the data source for real on a background thread (a file
// path or file:// URI, http/https by GET) and reports on the main thread rendering start when it could
// read bytes, an error when it could not; nothing is reported after reset or release.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -1004;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    private Uri dataSource;
    // Bumped by reset and release, so the report of an earlier prepareAsync is dropped.
    private volatile int session;

    /**
     * Ignored here, while ijkplayer hands options to its native player.
     */
    public void setOption(int category, String name, long value) {
    }

    public void setDataSource(Context context, Uri uri) {
        dataSource = uri;
    }

    /**
     * No surface is drawn to here, unlike ijkplayer.
     */
    public void setDisplay(SurfaceHolder holder) {
    }

    public void setAudioStreamType(int streamType) {
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    // Nothing plays, so nothing completes.
    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void prepareAsync() {
        final Uri uri = dataSource;
        final int prepared = session;
        new Thread(() -> {
            final boolean readable = canRead(uri);
            mainHandler.post(() -> {
                if (prepared != session) {
                    return;
                }
                if (readable && onInfoListener != null) {
                    onInfoListener.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
                } else if (!readable && onErrorListener != null) {
                    onErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
                }
            });
        }, "IjkMediaPlayer-prepare").start();
    }

    /**
     * Does nothing here, unlike ijkplayer, which starts playback. Rendering start comes from
     * prepareAsync alone.
     */
    public void start() {
    }

    public void stop() {
    }

    public void reset() {
        session++;
        dataSource = null;
    }

    public void release() {
        session++;
        onErrorListener = null;
        onInfoListener = null;
    }

    /** True when the first bytes of the source could be read; other schemes (udp:// etc.) can't. */
    private static boolean canRead(Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        HttpURLConnection http = null;
        try {
            InputStream in;
            if (uri == null) {
                return false;
            } else if (scheme == null || scheme.equals("file")) {
                in = new FileInputStream(uri.getPath());
            } else if (scheme.equals("http") || scheme.equals("https")) {
                http = (HttpURLConnection) new URL(uri.toString()).openConnection();
                http.setConnectTimeout(5000);
                http.setReadTimeout(5000);
                in = http.getInputStream();
            } else {
                // ijkplayer opens further protocols through FFmpeg. Here they count as unreadable
                // and end in an error.
                return false;
            }
            try {
                return in.read(new byte[188]) > 0;
            } finally {
                if (http == null) {
                    in.close();
                }
            }
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }
}
