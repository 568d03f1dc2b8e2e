/*
 * Plays a recorded channel from a chosen moment: VideoClient opens a local HTTP port for the start
 * time, and the player picked by CoreData.decode reads from it. The D-pad or a horizontal drag
 * moves currentSecond along the TimeShiftView timeline. After a key release (following a short
 * delay) or a finger lift, rePlay stops the stream and restarts it at the new time. The playing
 * position is estimated as playingTime plus elapse, a counter the main handler bumps once a
 * second. A one-thread scheduler refreshes a KB/s label, and VideoClient reports errors and clip
 * times back through tellMessage and tellClipTime.
 */
package com.pelvolio.activity;

import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelvolio.R;
import com.pelvolio.coredata.CoreData;
import com.pelvolio.coredata.SerializableMap;
import com.pelvolio.ui.TimeShiftView;
import com.pelvolio.util.Log;
import com.pelvolio.util.Toast;
import com.player.MpvPlayer;
import com.player.Player;
import com.player.SystemPlayer;
import com.player.VlcPlayer;
import com.player.XPlayer;

import dnet.ITellClipTime;
import dnet.ITellMessage;
import dnet.VideoClient;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TimeShiftPlayActivity extends BasicTransNavActivity implements ITellMessage, ITellClipTime {

    /**
     * Extras keys read by initData; the DATE string gets "00:00" appended before parsing, and
     * CURRENT_SECOND is an absolute second count from which baseSecond is later subtracted.
     */
    public static final String BUNDLE_CHANNEL_ID = "CHANNEL_ID";
    public static final String BUNDLE_CHANNEL_NAME = "CHANNEL_NAME";
    public static final String BUNDLE_CHANNEL_ICON = "CHANNEL_ICON";
    public static final String BUNDLE_DATE = "DATE";
    public static final String BUNDLE_CURRENT_SECOND = "CURRENT_SECOND";
    public static final String BUNDLE_MAP_PLAYBACK = "MAP_PLAYBACK";

    //延迟切换为play
    private static final int DELAY_SWITCH_TIME = 160;

    //获取当前时间的间隔
    private static final int ELAPSE_TIME = 1000;

    //保持信息条显示的时间
    private static final int KEEP_PANEL_TIME = 3000;

    /**
     * One entry per day of recordings; its size times 86400 caps how far forward changeTime lets
     * the timeline go.
     */
    private Map<String, ArrayList<String>> mapPlayback;
    private TextView m_tvSpeed;
    private TimeShiftView timeShiftView;
    /**
     * Equals the timeline's absolute second shifted back by CoreData.SECONDS_EIGHT_HOURS, cast to
     * int, and is handed to VideoClient.playbackStart.
     */
    private int startTime;//dvr服务器播放的起始时间戳

    /**
     * Set together with startTime; adding elapse gives the estimated current stream position.
     */
    private long playingTime; //dvr服务播放的当前时间戳

    private long currentSecond;//屏幕时间线当前时间 为从baseSecond算起的秒数
    private long baseSecond;//所选日期零点距1970年的秒数
    private ViewGroup panelControl;
    private ViewGroup panelSpeed;

    private Player player;
    private ScheduledFuture<?> scheduledFuture;
    private ScheduledExecutorService scheduledExecutorService;
    private long rxBytes; //上次统计时的总接收字节数
    /**
     * Reset to 0 by each doPlay, raised by runnableElapse, and frozen while paused because doPause
     * removes that runnable.
     */
    private long elapse; //s

    private Handler handler;
    private Runnable runnableElapse;
    private Runnable runnableHidePanel;
    /**
     * When true, runnableHidePanel clears it and postpones hiding by another KEEP_PANEL_TIME
     * instead of hiding the panel.
     */
    private boolean keepPanel;

    private GestureDetector gestureDetector;
    /**
     * Set by a qualifying scroll, cleared on ACTION_DOWN and checked on ACTION_UP to decide
     * whether to restart.
     */
    private boolean timeChanged;

    private String channelId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_shift_play);
        initView();
        initData();
        initPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // Back has stopped playback and released the player before finishing; any other way out
        // does it here.
        if (!isFinishing()) {
            doStop();
            player.release();
        }
        // Cancels the byte-rate task and shuts down its pool so its thread does not outlive the
        // activity.
        scheduledFuture.cancel(true);
        scheduledExecutorService.shutdown();
    }

    @Override
    public void onBackPressed() {
        // Stops the stream and releases the player before finishing, which is why onDestroy skips
        // those steps when isFinishing is true.
        doStop();
        player.release();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    /**
     * Grows by 20 seconds per key-down event, so a held key moves the timeline by 20, then 40,
     * then 60 seconds per repeat; key-up resets it.
     */
    private long accelerateRate;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                accelerateRate += 20;
                changeTime(accelerateRate);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                accelerateRate += 20;
                changeTime(-accelerateRate);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                accelerateRate = 0;
                // Removing before posting means two releases within DELAY_SWITCH_TIME cause only
                // one restart.
                handler.removeCallbacks(runnableSwitchPlay);
                handler.postDelayed(runnableSwitchPlay, DELAY_SWITCH_TIME);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // This case has no return, so the event still falls through to super.onKeyUp.
                if (player.isPlaying()) {
                    doPause();
                } else {
                    doResume();
                }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A drag restarts playback only once, on finger lift, rather than on every scroll step.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                timeChanged = false;
                break;
            case MotionEvent.ACTION_UP:
                if (timeChanged) {
                    rePlay();
                }
                break;
        }
        gestureDetector.onTouchEvent(event);
        return false;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (player.isPlaying()) {
                doPause();
            } else {
                doResume();
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Counts only drags that start more than 10 px from the top and more than 120 px from
            // either side edge, and that have moved more than 10 px horizontally.
            if (e1.getY() > 10 && e1.getX() > 120 && e1.getX() < (getWindow().getDecorView().getWidth() - 120)) {
                if (Math.abs(e2.getX() - e1.getX()) > 10) {
                    keepPanel = true;
                    timeChanged = true;
                    // distanceX is the previous x minus the current x, so dragging left moves time
                    // forward; if ratio were 3, a 30 px step would move 10 seconds.
                    long offset = (long) (distanceX / TimeShiftView.ratio);
                    changeTime(offset);
                }
            }
            return false;
        }
    }

    @Override
    public void tellClipTime(int time) {
        Log.e("clip failed at " + time);
        runOnUiThread(() -> {
            // The callback can come from another thread. startTime and playingTime are written on
            // the UI thread before restarting there.
            playingTime = startTime = time;
            doPlay();
        });
    }

    @Override
    public void tellMessage(int msg) {
        // Ignores every message during the first 60 seconds after CoreData.activatedTime.
        if (System.currentTimeMillis() - CoreData.activatedTime < 60 * 1000) {
            return;
        }
        // Values above 255 are clip times, not error codes, and restart playback from there.
        if (msg > 255) {
            tellClipTime(msg);
            return;
        }
        String strMsg = null;
        switch (msg) {
            case 4:
            case 103:
                strMsg = getString(R.string.hint_offline_error);
                break;
            case 100:
            case 101:
                strMsg = getString(R.string.hint_no_program);
                break;
            case 102:
                strMsg = getString(R.string.hint_validation_error);
                break;
        }
        // Only the listed codes show a toast and leave the screen; any other code is ignored.
        if (strMsg != null) {
            Log.e("error type " + msg);
            String finalStrMsg = strMsg;
            runOnUiThread(() -> {
                Toast.showLong(this, finalStrMsg);
                onBackPressed();
            });
        }
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        channelId = bundle.getString(BUNDLE_CHANNEL_ID);

        String date = bundle.getString(BUNDLE_DATE);
        ((TextView) findViewById(R.id.tv_date)).setText(date);

        String channelName = bundle.getString(BUNDLE_CHANNEL_NAME);
        ((TextView) findViewById(R.id.tv_channel_name)).setText(channelName);
        ((TextView) findViewById(R.id.tv_speed_channel_name)).setText(channelName);
        String channelIcon = bundle.getString(BUNDLE_CHANNEL_ICON);
        if (channelIcon != null && new File(channelIcon).exists())
            Glide.with(this).load(channelIcon).into((ImageView) findViewById(R.id.iv_icon));

        mapPlayback = ((SerializableMap) bundle.getSerializable(BUNDLE_MAP_PLAYBACK)).getMap();
        try {
            // baseSecond becomes the chosen date's midnight in seconds; if parsing fails it stays
            // 0, and requireNonNull throws if parse returns null.
            Date dateBase = CoreData.sdfZero.parse(date + "00:00");
            Objects.requireNonNull(dateBase);
            baseSecond = dateBase.getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        timeShiftView.setDrawData(mapPlayback);
        timeShiftView.setBaseSecond(baseSecond);
        currentSecond = bundle.getLong(BUNDLE_CURRENT_SECOND);
        // For an extra value B, startTime is B minus SECONDS_EIGHT_HOURS and currentSecond becomes
        // B minus baseSecond, so B equal to baseSecond plus 3600 puts the timeline at 3600, one
        // hour into the day.
        playingTime = startTime = (int) (currentSecond - CoreData.SECONDS_EIGHT_HOURS);
        currentSecond -= baseSecond;
        timeShiftView.setCurrentSecond(currentSecond);
    }

    private void initView() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        timeShiftView = findViewById(R.id.timeShiftView);
        panelSpeed = findViewById(R.id.panel_speed);
        m_tvSpeed = findViewById(R.id.tv_speed);
        panelControl = findViewById(R.id.panel_control);
        // Re-posts itself every KEEP_PANEL_TIME while the panel is kept or playback is paused, so
        // the panel hides one quiet interval after the last interaction during play.
        runnableHidePanel = () -> {
            if (keepPanel || !player.isPlaying()) {
                keepPanel = false;
                handler.postDelayed(runnableHidePanel, KEEP_PANEL_TIME);
            } else {
                panelControl.setVisibility(View.INVISIBLE);
            }
        };
        gestureDetector = new GestureDetector(this, new GestureListener());
    }

    private void initPlayer() {
        // The players get this handler; 102 resumes playback and hides the speed panel that rePlay
        // shows while the stream restarts.
        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 100:
                        doPlay();
                        break;
                    case 101:
                        doStop();
                        break;
                    case 102:
                        player.play();
                        panelSpeed.setVisibility(View.GONE);
                        break;
                }
            }
        };

        SurfaceView videoView = findViewById(R.id.surfaceView);
        Log.e("decode=" + CoreData.decode);
        // Unknown decode values fall through the default label to the system player.
        switch (CoreData.decode) {
            default:
            case 0:
                player = new SystemPlayer(videoView, handler);
                break;
            case 1:
                player = new MpvPlayer(videoView, handler);
                break;
            case 2:
                player = new XPlayer(this, videoView, null, handler);
                break;
            case 3:
                player = new VlcPlayer(this, videoView, handler);
                break;
        }
        rxBytes = TrafficStats.getTotalRxBytes();
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
        scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(() -> {
            try {
                long totalRxBytes = TrafficStats.getTotalRxBytes();
                // Bytes received since the last run, divided by 1000: 250000 bytes in a one-second
                // period shows "250 KB/s".
                long current = (totalRxBytes - rxBytes) / 1000;
                String speed = current + " KB/s";
                rxBytes = totalRxBytes;
                runOnUiThread(() -> this.m_tvSpeed.setText(speed));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 0, 1, TimeUnit.SECONDS);

        // Counts whole seconds of playback by posting itself again each ELAPSE_TIME.
        runnableElapse = () -> {
            elapse += 1;
            Log.i("elapse=" + elapse);
            handler.postDelayed(runnableElapse, ELAPSE_TIME);
        };
    }

    private void changeTime(long second) {
        keepPanel = true; // the panel stays while the time is being changed
        if (panelControl.getVisibility() != View.VISIBLE) {
            // On first showing the panel, resyncs the timeline to the estimated playing position
            // before applying the offset.
            currentSecond = playingTime + elapse + CoreData.SECONDS_EIGHT_HOURS - baseSecond;
            panelControl.bringToFront();
            panelControl.setVisibility(View.VISIBLE);
        }

        // Current wall-clock time corrected by CoreData.timeDiff, used as the live edge.
        long dateCurrent = System.currentTimeMillis() + CoreData.timeDiff;
        long secondCurrent = dateCurrent / 1000;

        currentSecond += second;
        if (currentSecond < 0) {
            currentSecond = 0;
        } else {
            // The upper bound is the smaller of the recorded days and the seconds elapsed since
            // baseSecond: with two map entries (172800) and now ten hours past midnight, the cap
            // is 36000.
            long maxDuration = Math.min(mapPlayback.size() * 24 * 3600, secondCurrent - baseSecond);
            if (currentSecond > maxDuration) {
                currentSecond = maxDuration;
            }
        }
        // The timeline is marked live only when it sits exactly at the current second.
        timeShiftView.setIsLive(currentSecond == secondCurrent - baseSecond);
        timeShiftView.setCurrentSecond(currentSecond);
        timeShiftView.invalidate();
    }

    private final Runnable runnableSwitchPlay = this::rePlay;

    private void rePlay() {
        panelSpeed.setVisibility(View.VISIBLE);
        doStop();
        // Inverse of the conversion in initData: the timeline offset goes back to an absolute
        // second and then to server time.
        playingTime = startTime = (int) (baseSecond + currentSecond - CoreData.SECONDS_EIGHT_HOURS);
        doPlay();
        keepPanel = false;
        handler.removeCallbacks(runnableHidePanel);
        handler.postDelayed(runnableHidePanel, KEEP_PANEL_TIME);
    }

    private void doPlay() {
        Log.e("doPlay begin");
        Log.i("start time:" + startTime);
        // A non-positive result is a failure, and values of -1000 or below are shown to the user
        // with the code appended.
        int port = VideoClient.playbackStart(channelId, startTime, Integer.MAX_VALUE, this, 1);
        if (port <= 0) {
            Log.e("doPlay ret=" + port);
            if (port <= -1000) {
                Toast.showLong(TimeShiftPlayActivity.this, getString(R.string.hint_server_option_error) + port);
            }
            onBackPressed();
            return;
        } else {
            String url = "http://127.0.0.1:" + port;
            Log.i(url);
            player.setPlayUrl(url);
            player.start();
            // Restarts the elapse counter from zero so playingTime plus elapse tracks the new
            // stream.
            handler.removeCallbacks(runnableElapse);
            handler.postDelayed(runnableElapse, ELAPSE_TIME);
            elapse = 0;
        }
        Log.e("doPlay end");

    }

    private void doStop() {
        // Stops the local player before telling VideoClient to end the playback session.
        player.stop();
        VideoClient.playbackStop();
    }

    private void doPause() {
        player.pause();
        VideoClient.playbackPause();
        keepPanel = true;
        panelControl.bringToFront();
        // Freezes the timeline at the estimated position while paused.
        currentSecond = playingTime + elapse + CoreData.SECONDS_EIGHT_HOURS - baseSecond;
        timeShiftView.setCurrentSecond(currentSecond);
        panelControl.setVisibility(View.VISIBLE);
        handler.removeCallbacks(runnableElapse);
    }

    private void doResume() {
        // Resumes the server session before the local player, then restarts the panel-hide and
        // elapse timers.
        VideoClient.playbackResume();
        player.play();

        keepPanel = false;
        handler.removeCallbacks(runnableHidePanel);
        handler.postDelayed(runnableHidePanel, KEEP_PANEL_TIME);
        handler.removeCallbacks(runnableElapse);
        handler.postDelayed(runnableElapse, ELAPSE_TIME);
    }
}
