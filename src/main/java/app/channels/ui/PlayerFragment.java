/*
 * Plays a stream URL with IjkMediaPlayer on a SurfaceView and turns gestures on that surface into
 * volume and brightness changes. play saves the URL on the main activity, releases any current
 * player and builds a new one. Errors and completions call play again until 10 seconds after the
 * first failure, tracked in retryDeadline, and then stop and show a hint. onResume replays the
 * saved URL, onPause stops it, and the first rendered frame clears the retry window. Vertical
 * moves on the right half change the music volume and on the left half the window brightness.
 */
package app.channels.ui;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeria.iptv.PlaylistManagerFragment;
import com.velmeria.iptv.R;

import compat.PermissionHelper;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class PlayerFragment extends PlaylistManagerFragment implements SurfaceHolder.Callback,
        IMediaPlayer.OnErrorListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnInfoListener,
        View.OnTouchListener, View.OnGenericMotionListener {

    /**
     * Null after each stopPlayback; play and surfaceCreated create a new one when none is held.
     */
    private IjkMediaPlayer mMediaPlayer = null;
    private AudioManager audioManager = null;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ProgressBar progressBar;
    private LinearLayout controlsLayout;
    private ImageView iconView;
    private TextView percentText;
    /**
     * Cached music-stream level, read in onCreateView and changed by gestures; adjustVolume clamps
     * it into [0, max] before use.
     */
    private int volume = 0;
    private TextView hintText;

    /**
     * Y of the previous touch or scroll event, used to measure the movement since that event.
     */
    private float lastY =0;
    private WindowManager.LayoutParams attributes;
    /**
     * 0 means no retry window is open. Otherwise it holds the time in milliseconds up to which
     * errors and completion restart playback; it is cleared when rendering starts, when playback
     * gives up and by stopPlayback(true).
     */
    private long retryDeadline = 0;

    private CountDownTimer hideTimer = null;
    /**
     * True from ACTION_DOWN until a move more than 250 ms after the down; only while it is true
     * does ACTION_UP count as a tap.
     */
    private boolean touchActive = false;
    /**
     * Result of the last permission check in play; onResume replays only while it is true.
     */
    public boolean hasStoragePermission = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        verifySignature();

        attributes = getActivity().getWindow().getAttributes();
        // Brightness starts at half, and later gestures add to or subtract from this value.
        attributes.screenBrightness = 0.5f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View playerView =inflater.inflate(R.layout.fragment_ijkplayer, container, false);
        surfaceView = (SurfaceView) playerView.findViewById(R.id.surface_view);

        progressBar = (ProgressBar) playerView.findViewById(R.id.progress_bar);
        controlsLayout = (LinearLayout) playerView.findViewById(R.id.asb);
        iconView = (ImageView) playerView.findViewById(R.id.icon);
        percentText = (TextView) playerView.findViewById(R.id.progress);
        hintText = (TextView) playerView.findViewById(R.id.hint_text);

        surfaceHolder = surfaceView.getHolder();
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        surfaceView.setOnTouchListener(this);
        // The activity's next-channel area shares this touch handler; a tap there toggles the
        // channel menu instead of the header.
        getActivity().findViewById(R.id.next_channel_layout).setOnTouchListener(this);
        surfaceView.setOnGenericMotionListener(this);
        surfaceHolder.addCallback(this);
        return playerView;
    }

    public void play(final String videoPath, boolean autoplay) {

        // The URL is saved on the main activity so that onResume and the retry handlers can play
        // it again.
        getMainActivity()._currentUrl = videoPath;
        getMainActivity()._isActiveStarted = true;

        hasStoragePermission = getMainActivity().hasStoragePermission();
        // Without storage permission nothing is played, and storage permission is requested
        // instead.
        if (hasStoragePermission) {

            // Only autoplay calls may show the screen ad; retries pass false and skip it.
            if (autoplay && getMainActivity()._screenAd.canShow()) {
                getMainActivity()._screenAd.show(getMainActivity());
            }

            try {
                // Releases the previous player first; with autoplay true this also re-attaches the
                // surface and hides the overlays.
                stopPlayback(autoplay);

                progressBar.setVisibility(View.VISIBLE);

                if (mMediaPlayer == null) {
                    mMediaPlayer = new IjkMediaPlayer();
                }

                mMediaPlayer.setOnErrorListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnInfoListener(this);

                mMediaPlayer.setOption(4, "mediacodec", 0);
                mMediaPlayer.setDataSource(getActivity().getApplication(), Uri.parse(videoPath));
                mMediaPlayer.setDisplay(surfaceHolder);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setScreenOnWhilePlaying(true);
                // prepareAsync returns at once; onInfo later reports the first rendered frame and
                // hides the spinner.
                mMediaPlayer.prepareAsync();
                mMediaPlayer.start();
            } catch (Exception e) {
                stopPlayback(true);
                retryDeadline = 0;
                progressBar.setVisibility(View.GONE);
                hintText.setVisibility(View.VISIBLE);
            }
        } else {
            PermissionHelper.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, },
                    2048);
        }
    }

    /**
     * Does nothing when no player is held. With resume true the display is detached, the surface
     * is hidden and shown again and then re-attached, and the overlays and retry window are
     * cleared. onDestroy passes false, which only hides the hint and releases the player.
     */
    public void stopPlayback(boolean resume) {

        if (mMediaPlayer != null) {
            if (resume) {
                mMediaPlayer.setDisplay(null);
                surfaceView.setVisibility(View.GONE);
                surfaceView.setVisibility(View.VISIBLE);
                mMediaPlayer.setDisplay(surfaceHolder);
                controlsLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                retryDeadline = 0;
            }
            hintText.setVisibility(View.GONE);
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            audioManager.abandonAudioFocus(null);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = new IjkMediaPlayer();
            }
            mMediaPlayer.setDisplay(holder);
        } catch (Exception e) {
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {

        // The first failure opens a 10-second window. For example, with a failure at 0 ms the
        // deadline is 10000 ms: a failure at 4000 ms replays without autoplay, one at 10001 ms
        // stops and shows the hint.
        if (retryDeadline == 0) {
            retryDeadline = System.currentTimeMillis() +10000;
        }
        if (retryDeadline >= System.currentTimeMillis()) {
            this.play(getMainActivity()._currentUrl, false);
            return false;
        }
        stopPlayback(true);
        retryDeadline = 0;
        progressBar.setVisibility(View.GONE);
        hintText.setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {

        // Completion follows the same policy as errors, so a stream that ends is replayed inside
        // the window.
        if (retryDeadline == 0) {
            retryDeadline = System.currentTimeMillis() +10000;
        }
        if (retryDeadline >= System.currentTimeMillis()) {
            this.play(getMainActivity()._currentUrl, false);
            return;
        }
        stopPlayback(true);
        retryDeadline = 0;
        progressBar.setVisibility(View.GONE);
        hintText.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        // The first video or audio frame counts as success: the retry window closes and the
        // spinner and hint are hidden.
        if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START || what == IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START) {
            retryDeadline = 0;
            progressBar.setVisibility(View.GONE);
            hintText.setVisibility(View.GONE);
        }

        // A buffering start restarts playback from the saved URL without autoplay.
        if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
            this.play(getMainActivity()._currentUrl, false);
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad's ready state is saved, cleared for the replay, then set back to the saved value.
        boolean wasVisible = false;
        if (getMainActivity()._screenAd != null) {
            wasVisible = getMainActivity()._screenAd.isReady();
            getMainActivity()._screenAd.setReady(false);
        }
        // Replays only if a URL was played before and the last permission check passed.
        if (!getMainActivity()._currentUrl.equals("") && this.hasStoragePermission) {
            this.play(getMainActivity()._currentUrl, true);
        }
        if (getMainActivity()._screenAd != null) {
            getMainActivity()._screenAd.setReady(wasVisible);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops only when something has been played; onDestroy later calls stopPlayback(false) as
        // well.
        if (!getMainActivity()._currentUrl.equals("")) {
            this.stopPlayback(true);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        stopPlayback(false);
    }

    /**
     * Any pending hide is cancelled first, so each gesture pushes hiding back. A delay of 0 only
     * cancels, and a nonzero delay starts a one-shot timer that hides the overlay.
     */
    private void scheduleHide(long delay) {

        if (hideTimer != null) {
            hideTimer.cancel();
        }
        if (delay != 0) {
            hideTimer = new CountDownTimer(delay, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    controlsLayout.setVisibility(View.GONE);
                }
            }.start();
        }
    }

    /**
     * Adds f to the brightness, clamps it to [0.01, 1] and shows it as a percentage. For example,
     * 0.95 + 0.1 becomes 1.0 ("100%"), and 0.05 - 0.1 becomes 0.01 ("1%").
     */
    private void adjustBrightness(float f) {

        controlsLayout.setVisibility(View.VISIBLE);
        attributes.screenBrightness = attributes.screenBrightness + f;

        if (attributes.screenBrightness > 1) {
            attributes.screenBrightness = 1;
        } else if (attributes.screenBrightness < 0.01) {
            attributes.screenBrightness = (float) 0.01;
        }

        iconView.setImageResource(R.drawable.ic_brightness);
        percentText.setText(String.valueOf((int) (attributes.screenBrightness * 100))+"%");
        getActivity().getWindow().setAttributes(attributes);
    }

    /**
     * The new level is max * f plus the stored volume, clamped to [0, max], and becomes the stored
     * volume. For example, with max 15, volume 5 and f 0.2, the level is 3 + 5 = 8, which is shown
     * as 53%.
     */
    private void adjustVolume(float f) {

        int streamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Touch and scroll handlers step the cached volume by one, which can leave it outside [0,
        // max], so it is clamped first.
        if (volume < 0) {
            volume = 0;
        }

        if (volume > streamVolume) {
            volume = streamVolume;
        }

        controlsLayout.setVisibility(View.VISIBLE);
        int i =(int) (((float) streamVolume) * f) + volume;
        if (i > streamVolume) {
            i = streamVolume;
        }
        if (i < 0) {
            i = 0;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
        volume = i;

        // The percentage is truncated toward zero.
        int percentage =(int) (((double) i) * 1.0 / ((double) streamVolume) * 100.0);
        iconView.setImageResource(percentage ==0 ? R.drawable.ic_volume_mute : R.drawable.ic_volume_up);
        percentText.setText(String.valueOf(percentage ==0 ? "0%" : String.valueOf(percentage)+"%"));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch is consumed, because the method always returns true.
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                scheduleHide(1000);
                if (touchActive && event.getAction() == MotionEvent.ACTION_UP) {
                    if (v.getId() == R.id.next_channel_layout) {
                        getMainActivity().toggleChannelMenu();
                    }else{
                        getMainActivity().toggleHeader();
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                touchActive = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves count only after 250 ms from the down, and they also stop the release from
                // counting as a tap. A move belongs to the right half when x >= width - width/2;
                // at width 1081 that is x >= 541.
                if (event.getEventTime() - event.getDownTime() > 250) {
                    touchActive = false;
                    if ((surfaceView.getWidth() - (surfaceView.getWidth() / 2)) <= ((int) event.getX())) {

                        // A rise of more than 5 px adds one step and a drop of more than 5 px
                        // removes one; within 5 px both tests hold and cancel out.
                        if (lastY + 5.0f > event.getY()) {
                            volume++;
                        }
                        if (lastY - 5.0f < event.getY()) {
                            volume--;
                        }
                        // adjustVolume then adds the drag as a fraction of the surface height
                        // times the maximum. The clamped level it stores is written to the stream
                        // again.
                        adjustVolume((lastY - event.getY()) / ((float) surfaceView.getHeight()));
                        lastY = event.getY();
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    } else {
                        // Brightness moves by 0.1 in the drag's direction, with the same 5 px dead
                        // zone, before adjustBrightness adds the fractional drag and clamps.
                        if (lastY + 5.0f > event.getY()) {
                            attributes.screenBrightness = attributes.screenBrightness + 0.1f;
                        }
                        if (lastY - 5.0f < event.getY()) {
                            attributes.screenBrightness = attributes.screenBrightness - 0.1f;
                        }
                        adjustBrightness((lastY - event.getY()) / ((float) surfaceView.getHeight()));
                        lastY = event.getY();
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onGenericMotion(View v, MotionEvent event) {

        // lastY is set to the current Y before it is used, so every fraction passed below is 0 and
        // each scroll moves only by the fixed step.
        this.lastY = event.getAxisValue(MotionEvent.AXIS_Y);
        if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            // A positive vertical scroll raises the level under the pointer's half, and any other
            // scroll lowers it.
            if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0.0f) {
                if ((surfaceView.getWidth() - (surfaceView.getWidth() / 2)) <= ((int) event.getX())) {
                    volume++;
                    adjustVolume((lastY - event.getAxisValue(MotionEvent.AXIS_Y)) / ((float) surfaceView.getHeight()));
                    lastY = event.getAxisValue(MotionEvent.AXIS_Y);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                } else {
                    attributes.screenBrightness = attributes.screenBrightness + 0.1f;
                    adjustBrightness((lastY - event.getAxisValue(MotionEvent.AXIS_Y)) / ((float) surfaceView.getHeight()));
                    lastY = event.getAxisValue(MotionEvent.AXIS_Y);
                }
            } else if ((surfaceView.getWidth() - (surfaceView.getWidth() / 2)) <= ((int) event.getX())) {
                volume--;
                adjustVolume((lastY - event.getAxisValue(MotionEvent.AXIS_Y)) / ((float) surfaceView.getHeight()));
                lastY = event.getAxisValue(MotionEvent.AXIS_Y);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            } else {
                controlsLayout.setVisibility(View.GONE);
                attributes.screenBrightness = attributes.screenBrightness - 0.1f;
                adjustBrightness((lastY - event.getAxisValue(MotionEvent.AXIS_Y)) / ((float) surfaceView.getHeight()));
                lastY = event.getAxisValue(MotionEvent.AXIS_Y);
            }
            // The overlay hides 3 seconds after the last scroll, compared with 1 second after a
            // touch ends.
            scheduleHide(3000);
        }
        // Returns false, so the motion event is not marked as handled.
        return false;
    }
}
