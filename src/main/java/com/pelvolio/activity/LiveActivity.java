package com.pelvolio.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvolio.R;
import com.pelvolio.adapter.ChannelAdapter;
import com.pelvolio.adapter.NoticeAdapter;
import com.pelvolio.coredata.CoreData;
import com.pelvolio.coredata.SQLiteUtilLive;
import com.pelvolio.coredata.XmlParser;
import com.pelvolio.model.Category;
import com.pelvolio.model.Channel;
import com.pelvolio.model.Notice;
import com.pelvolio.ui.DividerItemDecoration;
import com.pelvolio.util.HttpHelper;
import com.pelvolio.util.Log;
import com.pelvolio.util.SettingUtil;
import com.pelvolio.util.StringHelper;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 直播.<br>
 */
public class LiveActivity extends BasicTransNavActivity implements ITellMessage, ITellClipTime {
    /**
     * How long a typed channel number stays on screen before runnableHideNum acts on it; every new
     * digit restarts this wait.
     */
    private static final int KEEP_CHANNEL_NUM_TIME = 2000; // ms
    /**
     * Because switchChannel removes the pending replay before posting a new one, switches less
     * than this far apart end in a single replay of the last channel. initData also uses it to
     * delay the first scroll.
     */
    private static final int DELAY_SWITCH_TIME = 160; // 切换时延(ms)
    /**
     * Two threads, used only for timeFuture and trafficFuture; shut down in onDestroy.
     */
    private ScheduledExecutorService scheduledExecutorService;
    private ScheduledFuture<?> timeFuture;
    private ScheduledFuture<?> trafficFuture;
    /**
     * Cached pool that starts the favourite and programme-guide requests off the UI thread.
     */
    private ExecutorService executorService;
    private SQLiteUtilLive sqLiteUtil;
    private Player player;
    /**
     * Main-looper handler built in initPlayer and passed to the player, which can post codes 100,
     * 101 and 102 to it. It also carries the digit-entry and channel-switch delays, so it must
     * exist before any key is handled.
     */
    private Handler handler;
    /**
     * Start position passed to VideoClient.playbackStart. rePlay sets it to CoreData.FUTURE_TIME,
     * and tellClipTime sets it to the reported clip time.
     */
    private int startTime;

    private final List<Category> categories = new ArrayList<>();
    /**
     * Index into categories; changeCategory wraps it, and it is saved as "categoryid" on every
     * switch.
     */
    private int categoryIndex;
    private final List<Channel> channels = new ArrayList<>();
    /**
     * Index of the playing channel within channels, which hold only the shown category. It is -1
     * after a category change until a channel is switched to, even though the old stream keeps
     * playing.
     */
    private int currentChannelPosition = -1;
    /**
     * Row that holds list focus; the focus listener updates it, and it can differ from the playing
     * row.
     */
    private int focusChannelPosition = 0;

    private ViewGroup m_vgPlay;
    private ViewGroup m_vgMenu;
    private ViewGroup m_vgMenuBg;
    private TextView m_tvTime;
    private TextView m_tvDate;

    /**
     * These four hold the windowed layout while the play area is fullscreen. They are written only
     * by toggleFullscreen(true) and read back by toggleFullscreen(false).
     */
    private float m_playBiasHorizontal; // 约束布局水平方向参数
    private float m_playBiasVertical; // 约束布局垂直方向参数
    private float m_playPercentWidth; // 约束布局水平方向参数
    private float m_playPercentHeight; // 约束布局垂直方向参数

    private TextView m_tvCategory;
    private TextView m_tvChannelNum;
    private TextView m_tvChannelCount;
    private RecyclerView m_rvChannel;
    private ChannelAdapter channelAdapter;
    private NoticeAdapter noticeAdapter;
    private final List<Notice> notices = new ArrayList<>();

    private ViewGroup panelSpeed;
    private TextView m_tvSpeed;
    /**
     * Device-wide received-byte total at the last speed sample; initPlayer seeds it and the
     * per-second task then updates it.
     */
    private long rxBytes;

    private Runnable runnableHideNum;
    private Channel currentChannel;
    /**
     * Digits typed so far as one number, or -1 when no entry is in progress.
     */
    private int inputNum = -1;
    private BroadcastReceiver updateIconReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: initView creates the adapter and views that initData's changeCategory
        // fills, and initPlayer's first switchChannel uses the channels and focus position that
        // initData restored.
        setContentView(R.layout.activity_live);
        initView();
        initData();
        initPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(updateIconReceiver); // 取消注册广播
        // Drops pending digit-entry and switch-play runnables and any player messages, so none of
        // them runs against a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        // Back has stopped playback and released the player before finishing; any other way out
        // does it here.
        if (!isFinishing()) {
            doStop();
            player.release();
        }
        // Stops the request pool; cancel(true) interrupts a clock or speed tick that is running,
        // then the scheduler is shut down.
        executorService.shutdown();
        timeFuture.cancel(true);
        trafficFuture.cancel(true);
        scheduledExecutorService.shutdown();
    }

    @Override
    public void onBackPressed() {
        // Back unwinds one level at a time: in fullscreen it first closes the menu overlay, then
        // returns to windowed mode. Only from windowed mode does it stop playback, release the
        // player and close the screen.
        if (isFullscreen()) {
            if (isMenuShown()) {
                toggleMenu(false);
            } else {
                toggleFullscreen(false);
            }
        } else {
            doStop();
            player.release();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // onKeyDown only handles wrap-around and paging of the visible list; changing the playing
        // channel with up and down happens in onKeyUp, and only when the menu is hidden.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: {
                if (isMenuShown()) {
                    // Up on the first row moves focus to the last row and consumes the key, so the
                    // default focus search does not run.
                    if (focusChannelPosition == 0) {
                        channelAdapter.setFocusPosition(channels.size() - 1);
                        m_rvChannel.scrollToPosition(channels.size() - 1);
                        channelAdapter.notifyItemChanged(channels.size() - 1, ChannelAdapter.PAYLOAD_UPDATE_GET_FOCUS);
                        return true;
                    }

                    // When the adapter reports focus index 0, the list scrolls up a page so the
                    // rows above stay visible. Example: focus 10 with 8 visible rows puts row 2 at
                    // the top; Math.max keeps this at 0 near the start.
                    if (channelAdapter.getFocusItemIndex() == 0) {
                        LinearLayoutManager llm = (LinearLayoutManager) Objects.requireNonNull(m_rvChannel.getLayoutManager());
                        llm.scrollToPositionWithOffset(Math.max(focusChannelPosition - channelAdapter.getVisibleItemCount(), 0), 0);
                    }
                }
                break;
            }

            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (isMenuShown()) {
                    // Down on the last row wraps focus to the first row and consumes the key.
                    if (focusChannelPosition == channels.size() - 1) {
                        channelAdapter.setFocusPosition(0);
                        m_rvChannel.scrollToPosition(0);
                        channelAdapter.notifyItemChanged(0, ChannelAdapter.PAYLOAD_UPDATE_GET_FOCUS);
                        return true;
                    }

                    // When the focus index falls on the last visible slot, the focused row becomes
                    // the top row, which pages down. With 8 visible rows, indexes 7 and 15 trigger
                    // this.
                    if (channelAdapter.getFocusItemIndex() % channelAdapter.getVisibleItemCount() == channelAdapter.getVisibleItemCount() - 1) {
                        LinearLayoutManager llm = (LinearLayoutManager) Objects.requireNonNull(m_rvChannel.getLayoutManager());
                        llm.scrollToPositionWithOffset(focusChannelPosition, 0);
                    }
                }
                break;
            }
        }

        // Digits from the top row and from the numeric keypad both feed updateNum and are
        // consumed.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            updateNum(keyCode - KeyEvent.KEYCODE_0);
            return true;
        }

        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            updateNum(keyCode - KeyEvent.KEYCODE_NUMPAD_0);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: {
                // The menu is visible in windowed mode as well, so up and down change channel only
                // in fullscreen with the overlay closed. Up moves to the next channel and down to
                // the previous one.
                if (!isMenuShown()) {
                    changeChannel(1);
                    return true;
                }
                break;
            }

            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (!isMenuShown()) {
                    changeChannel(-1);
                    return true;
                }
                break;
            }

            case KeyEvent.KEYCODE_DPAD_LEFT: {
                // Left and right switch category whether or not the menu is shown.
                changeCategory(-1);
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                changeCategory(1);
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {
                // Centre and enter open the overlay only in fullscreen; in other states the key
                // goes on to the default handling, which can click the focused row.
                if (isFullscreen() && !isMenuShown()) {
                    toggleMenu(true);
                    return true;
                }
                break;
            }

            case KeyEvent.KEYCODE_MENU: {
                // Toggles the favourite of the focused row; the key is not consumed and still
                // reaches super.onKeyUp.
                changeFavor(focusChannelPosition);
                break;
            }

            case KeyEvent.KEYCODE_PAGE_UP: {
                changePage(-1);
                return true;
            }

            case KeyEvent.KEYCODE_PAGE_DOWN: {
                changePage(1);
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * 通知剪辑位置.
     *
     * @param time 剪辑时间
     */
    @Override
    public void tellClipTime(final int time) {
        // VideoClient gets this activity as its callback in doPlay and may call this off the UI
        // thread, so the restart from the reported time is moved to the UI thread.
        Log.e("clip failed at " + time);
        runOnUiThread(() -> {
            startTime = time;
            doPlay();
        });
    }

    /**
     * 通知错误信息.
     *
     * @param type 类型，大于255时为剪辑时间
     */
    @Override
    public void tellMessage(int type) {
        if (System.currentTimeMillis() - CoreData.activatedTime < 60_000) { // 刚激活，不显示消息
            return;
        }

        // Codes above 255 carry a clip time, not an error, and restart playback from it.
        if (type > 255) { // >=256
            tellClipTime(type);
        } else {
            String hint = null;
            // Codes 4 and 103 share the offline hint, and 100 and 101 the no-program hint. Any
            // other code below 256 shows nothing.
            switch (type) {
                case 4:
                    hint = getString(R.string.hint_offline_error);
                    break;

                case 100:
                case 101:
                    hint = getString(R.string.hint_no_program);
                    break;

                case 102:
                    hint = getString(R.string.hint_validation_error);
                    break;

                case 103:
                    hint = getString(R.string.hint_offline_error);
                    break;
            }

            if (hint != null) {
                Log.e("error type " + type);
                // The lambda needs an effectively final copy, because hint is reassigned in the
                // switch.
                String s = hint;
                runOnUiThread(() -> Toast.showLong(this, s));
            }
        }
    }

    private void initView() {
        // Keeps the display awake for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        m_tvTime = findViewById(R.id.tv_time);
        m_tvDate = findViewById(R.id.tv_date);

        m_tvCategory = findViewById(R.id.tv_category);
        m_tvChannelCount = findViewById(R.id.tv_channel_count);

        m_vgMenuBg = findViewById(R.id.vg_menu_bg);
        // The menu backdrop starts hidden; toggleMenu shows it together with the overlay.
        m_vgMenuBg.setVisibility(ViewGroup.INVISIBLE);
        m_vgMenu = findViewById(R.id.vg_menu);
        m_vgPlay = findViewById(R.id.vg_play);

        panelSpeed = findViewById(R.id.panel_speed);
        m_tvSpeed = findViewById(R.id.tv_speed);

        ImageView iv_category_left = findViewById(R.id.iv_category_left);
        iv_category_left.setOnClickListener(v -> {
            Log.i("click left");
            changeCategory(-1);
        });
        ImageView iv_category_right = findViewById(R.id.iv_category_right);
        iv_category_right.setOnClickListener(v -> {
            Log.i("click right");
            changeCategory(1);
        });

        m_rvChannel = findViewById(R.id.rv_channel);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(RecyclerView.VERTICAL);
        m_rvChannel.setLayoutManager(llm);
        channelAdapter = new ChannelAdapter(channels);
        channelAdapter.setOnItemClickListener(position -> {
            Log.i("click position:" + position);
            // Clicking the playing row enters fullscreen from windowed mode, or closes the overlay
            // in fullscreen. Clicking any other row switches to it and plays.
            if (currentChannelPosition == position) {
                if (!isFullscreen()) {
                    toggleFullscreen(true);
                } else if (isMenuShown()) {
                    toggleMenu(false);
                }
            } else {
                switchChannel(position, true);
            }
        });
        channelAdapter.setOnItemLongClickListener(position -> {
            Log.i("long click position:" + position);
            changeFavor(position);
        });
        // Copies focus into focusChannelPosition and shows a one-based "position/total" label,
        // such as "3/40".
        channelAdapter.setOnItemFocusChangedListener((position, hasFocus) -> {
            if (hasFocus) {
                Log.i("focus position:" + position);
                focusChannelPosition = position;
                channelAdapter.setFocusPosition(focusChannelPosition);
                m_tvChannelCount.setText(String.format(Locale.ENGLISH, "%d/%d", position + 1, channels.size()));
            }
        });
        m_rvChannel.setAdapter(channelAdapter);
        m_rvChannel.addItemDecoration(new DividerItemDecoration(this, RecyclerView.VERTICAL));

        RecyclerView rv_notice = findViewById(R.id.rv_notice);
        llm = new LinearLayoutManager(this);
        llm.setOrientation(RecyclerView.VERTICAL);
        rv_notice.setLayoutManager(llm);
        noticeAdapter = new NoticeAdapter(notices);
        rv_notice.setAdapter(noticeAdapter);
        rv_notice.addItemDecoration(new DividerItemDecoration(this, RecyclerView.VERTICAL));

        // 频道指定
        m_tvChannelNum = findViewById(R.id.tv_channel_num);
        // Runs KEEP_CHANNEL_NUM_TIME after the last digit. The number is a one-based position in
        // the first category: typing 1 then 2 gives inputNum 12 and plays position 11. Typing 0,
        // or a number past the end, plays position 0.
        runnableHideNum = () -> {
            m_tvChannelNum.setVisibility(View.INVISIBLE);

            if (categoryIndex != 0) {
                // An offset of -categoryIndex always lands on index 0: (i - i + size) % size = 0.
                changeCategory(-categoryIndex); // 切换到第一个分类
            }

            int ch = inputNum - 1;
            if (ch < 0 || ch >= channels.size()) {
                ch = 0;
            }
            switchChannel(ch, true);
            locateFocusChannel(); // 定位当前播放
            // Resets entry so the next digit starts a new number.
            inputNum = -1;
        };
    }

    private void initData() {
        executorService = Executors.newCachedThreadPool();
        scheduledExecutorService = Executors.newScheduledThreadPool(2);

        // Ticks every 10 seconds, starting at once. The first ten characters of the formatted time
        // go to the date label and the rest to the time label.
        timeFuture = scheduledExecutorService.scheduleWithFixedDelay(() -> {
            String s = CoreData.sdfLocal.format(new Date());
            runOnUiThread(() -> {
                m_tvTime.setText(s.substring(10));
                m_tvDate.setText(s.substring(0, 10));
            });
        }, 0, 10, TimeUnit.SECONDS);

        // Shows a logo only if one has been stored under sub/logo.png in the external cache dir;
        // otherwise the view keeps its layout content.
        File logoFile = new File(getExternalCacheDir(), "sub" + File.separator + "logo.png");
        if (logoFile.exists()) {
            ImageView iv_logo = findViewById(R.id.iv_logo);
            Glide.with(this).load(logoFile).into(iv_logo);
        }

        sqLiteUtil = new SQLiteUtilLive(this);
        categories.addAll(sqLiteUtil.getAllCategory());
        // Restores the saved category and falls back to 0 when it no longer exists.
        // changeCategory(0) then loads that category's channels without moving.
        categoryIndex = SettingUtil.getConfig(this, "categoryid", 0);
        if (categoryIndex >= categories.size()) {
            categoryIndex = 0;
        }
        changeCategory(0);

        int pos = 0;
        // The saved channel index is used only if it is still below the newly loaded channel
        // count; otherwise focus and play start at 0.
        int channelId = SettingUtil.getConfig(this, "channelid", 0);
        if (channelId < channels.size()) {
            pos = channelId;
        }
        focusChannelPosition = pos;
        int index = pos;
        // Copied into index because the lambda needs an effectively final value. It scrolls to and
        // highlights the restored row after DELAY_SWITCH_TIME.
        Runnable runnable = () -> {
            LinearLayoutManager llm = (LinearLayoutManager) Objects.requireNonNull(m_rvChannel.getLayoutManager());
            llm.scrollToPositionWithOffset(index, 0);
            channelAdapter.setFocusPosition(index);
            channelAdapter.notifyItemChanged(index);
        };
        m_rvChannel.postDelayed(runnable, DELAY_SWITCH_TIME);

        // 注册广播接收器
        updateIconReceiver = new UpdateIconReceiver();
        // Any "UPDATE_ICON" broadcast redraws the whole list; the receiver is unregistered in
        // onDestroy.
        registerReceiver(updateIconReceiver, new IntentFilter("UPDATE_ICON"));
    }

    private void initPlayer() {
        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Code 100 starts and 101 stops playback. 102 resumes the player and hides the
                // speed panel and channel number that rePlay showed.
                switch (msg.what) {
                    case 100: {
                        doPlay();
                        break;
                    }

                    case 101: {
                        doStop();
                        break;
                    }

                    case 102: {
                        player.play();
                        panelSpeed.setVisibility(ViewGroup.GONE);
                        m_tvChannelNum.setVisibility(View.INVISIBLE);
                        break;
                    }
                }
            }
        };

        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        //实例化一个播放器
        Log.e("decode=" + CoreData.decode);
        // 1 selects mpv, 2 XPlayer, 3 VLC, and any other value the system player. Every back end
        // gets the same surface and handler.
        switch (CoreData.decode) {
            case 1:
                player = new MpvPlayer(surfaceView, handler);
                break;
            case 2:
                player = new XPlayer(this, surfaceView, null, handler);
                break;
            case 3:
                player = new VlcPlayer(this, surfaceView, handler);
                break;
            default:
                player = new SystemPlayer(surfaceView, handler);
        }

        // Tapping the video enters fullscreen from windowed mode, and in fullscreen toggles the
        // overlay.
        surfaceView.setOnClickListener(v -> {
            if (isFullscreen()) {
                toggleMenu(!isMenuShown());
            } else {
                toggleFullscreen(true);
            }
        });

        // init
        switchChannel(focusChannelPosition, false);

        // speed
        rxBytes = TrafficStats.getTotalRxBytes();
        // Once a second, shows the rise in device-wide received bytes divided by 1000 as KB/s, so
        // it counts all traffic, not only the stream. For example, 2,500,000 bytes since the last
        // tick shows "2500 KB/s". The first tick shows close to 0.
        trafficFuture = scheduledExecutorService.scheduleAtFixedRate(() -> {
            try {
                long rx = TrafficStats.getTotalRxBytes();
                String speed = (rx - rxBytes) / 1000 + " KB/s";
                rxBytes = rx;
                runOnUiThread(() -> m_tvSpeed.setText(speed));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    private void changeFavor(final int position) {
        // Positions outside the shown list are ignored.
        if (position >= 0 && position < channels.size()) {
            Runnable runnable = () -> {
                Channel c = channels.get(position);
                // A flag of 0 asks the server to add the favourite, and any other value to delete
                // it. The channel id goes in the name parameter and the account in active.
                String url = String.format(Locale.ENGLISH, "%s/%s?active=%s&name=%d&action=%s", CoreData.urlBase, CoreData.urlFavor, CoreData.g_account, c.getChId(), c.getFlag() == 0 ? "add" : "delete");
                Log.i(url);
                HttpHelper httpHelper = new HttpHelper();
                httpHelper.setUrl(url);
                httpHelper.setOnFailureListener(e -> {
                    if (isDestroyed()) return;
                    runOnUiThread(() -> Toast.showShort(this, R.string.hint_operation_error));
                }).setOnResponseListener(response -> {
                    if (isDestroyed()) return;
                    // The body is trimmed and read with Boolean.parseBoolean, so only a
                    // case-insensitive "true" flips the flag, saves it to SQLite and redraws that
                    // row. Any other body shows an error toast; a failed HTTP status shows
                    // nothing.
                    if (response.isSuccessful() && response.body() != null) {
                        String result = StringHelper.trimAllBlank(response.body().string());
                        if (Boolean.parseBoolean(result)) {
                            c.setFlag(c.getFlag() == 0 ? 1 : 0);
                            sqLiteUtil.updateChannel(c, c.getFlag());
                            runOnUiThread(() -> channelAdapter.notifyItemChanged(position, ChannelAdapter.PAYLOAD_UPDATE_FAVOR));
                        } else {
                            runOnUiThread(() -> Toast.showShort(this, R.string.hint_operation_error));
                        }
                    }
                }).httpGetAsync();
            };
            // The pool thread only builds the request; httpGetAsync then delivers the result to
            // the listeners above.
            executorService.submit(runnable);
        }
    }

    private void changeCategory(final int offset) {
        // Wraps in both directions. With 5 categories, -1 from index 0 gives (0 - 1 + 5) % 5 = 4,
        // and an offset of 0 reloads the current category.
        categoryIndex = (categoryIndex + offset + categories.size()) % categories.size();
        Category category = categories.get(categoryIndex);
        m_tvCategory.setText(category.getName());
        channels.clear();
        channels.addAll(sqLiteUtil.getChannel(category));
        Log.i("channels:" + channels.size());
        m_tvChannelCount.setText(String.format(Locale.ENGLISH, "1/%d", channels.size()));
        // The new list is from another category, so no row is marked as playing, while the old
        // stream keeps running. Focus and scroll go back to the top.
        currentChannelPosition = -1;
        channelAdapter.setCurrentPosition(currentChannelPosition);
        focusChannelPosition = 0;
        channelAdapter.setFocusPosition(focusChannelPosition);
        channelAdapter.notifyDataSetChanged();
        m_rvChannel.scrollToPosition(0);
    }

    private void changePage(final int offset) {
        LinearLayoutManager llm = (LinearLayoutManager) m_rvChannel.getLayoutManager();
        if (llm != null && !channels.isEmpty()) {
            // Steps from the first fully visible row, not from the focused row.
            int firstPosition = llm.findFirstCompletelyVisibleItemPosition();
            int visibleCount = channelAdapter.getVisibleItemCount();
            Log.i("firstPosition " + firstPosition + " visibleCount " + visibleCount);
            // Wraps focus by one page in either direction. Example with 20 channels, 8 visible and
            // the first fully visible row at 3: down gives (3 + 8) % 20 = 11, up gives (3 - 8 +
            // 20) % 20 = 15. floorMod keeps the up result non-negative, also in a list shorter than
            // a page. An empty list does nothing.
            int newFocusChannelPosition = Math.floorMod(firstPosition + (offset <= 0 ? -visibleCount + channels.size() : visibleCount), channels.size());
            channelAdapter.setFocusPosition(newFocusChannelPosition);
            llm.scrollToPositionWithOffset(newFocusChannelPosition, 0);
            channelAdapter.notifyItemChanged(newFocusChannelPosition, ChannelAdapter.PAYLOAD_UPDATE_GET_FOCUS);
        }
    }

    private boolean isFullscreen() {
        // Fullscreen is recognised by the horizontal bias of 0.5 that toggleFullscreen(true) sets,
        // so the windowed layout must use another bias.
        return ((ConstraintLayout.LayoutParams) m_vgPlay.getLayoutParams()).horizontalBias == 0.5f;
    }

    private void toggleFullscreen(final boolean toggle) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) m_vgPlay.getLayoutParams();
        if (toggle) {
            // Saves the windowed values before they are overwritten, so leaving fullscreen can
            // restore them.
            m_playBiasHorizontal = params.horizontalBias;
            m_playBiasVertical = params.verticalBias;
            m_playPercentWidth = params.matchConstraintPercentWidth;
            m_playPercentHeight = params.matchConstraintPercentHeight;
            params.horizontalBias = 0.5f;
            params.verticalBias = 0.5f;
            params.matchConstraintPercentWidth = 1.0f;
            params.matchConstraintPercentHeight = 1.0f;
            m_vgPlay.setLayoutParams(params);
            // Hiding the list makes isMenuShown false, which is what lets up and down change
            // channel in fullscreen.
            m_vgMenu.setVisibility(ViewGroup.INVISIBLE);
        } else {
            Log.i(String.format(Locale.ENGLISH, "%f %f %f %f", m_playBiasHorizontal, m_playBiasVertical, m_playPercentWidth, m_playPercentHeight));
            params.horizontalBias = m_playBiasHorizontal;
            params.verticalBias = m_playBiasVertical;
            params.matchConstraintPercentWidth = m_playPercentWidth;
            params.matchConstraintPercentHeight = m_playPercentHeight;
            m_vgPlay.setLayoutParams(params);
            m_vgMenu.setVisibility(ViewGroup.VISIBLE);

            // Back in windowed mode, the list scrolls to and focuses the playing channel.
            locateFocusChannel(); // 定位当前播放
        }
    }

    private boolean isMenuShown() {
        // The menu counts as shown whenever the list group is visible, which includes all of
        // windowed mode.
        return m_vgMenu.getVisibility() == ViewGroup.VISIBLE;
    }

    private void toggleMenu(final boolean toggle) {
        if (toggle) {
            m_vgMenuBg.setVisibility(ViewGroup.VISIBLE);
            m_vgMenu.setVisibility(ViewGroup.VISIBLE);
            locateFocusChannel(); // 定位当前播放
        } else {
            m_vgMenuBg.setVisibility(ViewGroup.INVISIBLE);
            m_vgMenu.setVisibility(ViewGroup.INVISIBLE);
        }
    }

    /**
     * 定位当前播放频道
     */
    private void locateFocusChannel() {
        LinearLayoutManager llm = (LinearLayoutManager) Objects.requireNonNull(m_rvChannel.getLayoutManager());
        // Puts the playing row at the top with focus; it depends on currentChannelPosition, not
        // focusChannelPosition.
        llm.scrollToPositionWithOffset(currentChannelPosition, 0);
        channelAdapter.setFocusPosition(currentChannelPosition);
        channelAdapter.notifyItemChanged(currentChannelPosition, ChannelAdapter.PAYLOAD_UPDATE_GET_FOCUS);
    }

    private void updateNum(int num) {
        // Digits build up a number: 1, 2, 3, 4 gives 1234. Once the value is above 999 the next
        // digit starts over, so a fifth digit 5 gives 5.
        if (inputNum >= 0 && inputNum <= 999) {
            inputNum = inputNum * 10 + num;
        } else {
            inputNum = num;
        }
        m_tvChannelNum.setText(String.valueOf(inputNum));
        m_tvChannelNum.setVisibility(View.VISIBLE);
        // Removing the pending hide first means the wait restarts from the latest digit.
        handler.removeCallbacks(runnableHideNum);
        handler.postDelayed(runnableHideNum, KEEP_CHANNEL_NUM_TIME);//隐藏数字控制器
    }

    /**
     * 切换频道
     *
     * @param pos  指定切换频道的位置
     * @param play 是否播放
     */
    private void switchChannel(final int pos, boolean play) {
        if (pos >= channels.size()) return; // an empty category at start
        int old = currentChannelPosition;
        // Only the old and new rows are redrawn, using payloads rather than a full refresh.
        if (old != -1) {
            channelAdapter.notifyItemChanged(old, ChannelAdapter.PAYLOAD_UPDATE_LOSE_SELECT);
        }
        channelAdapter.notifyItemChanged(pos, ChannelAdapter.PAYLOAD_UPDATE_GET_SELECT);

        currentChannelPosition = pos;
        channelAdapter.setCurrentPosition(currentChannelPosition);
        m_tvChannelCount.setText(String.format(Locale.ENGLISH, "%d/%d", pos + 1, channels.size()));

        // 存储
        SettingUtil.setConfig(this, "categoryid", categoryIndex);
        SettingUtil.setConfig(this, "channelid", currentChannelPosition);

        // 通知Player
        if (play) {
            // Debounces playback: a pending replay is replaced, so only the last switch within
            // DELAY_SWITCH_TIME plays.
            handler.removeCallbacks(runnableSwitchPlay);
            handler.postDelayed(runnableSwitchPlay, DELAY_SWITCH_TIME);
        }

        // The guide is cleared before the new channel's guide is requested, so entries from two
        // channels do not mix.
        notices.clear();
        noticeAdapter.notifyDataSetChanged();

        currentChannel = channels.get(currentChannelPosition);
        // 更新频道名
        TextView m_tvSpeedChannelName = findViewById(R.id.tv_speed_channel_name);
        m_tvSpeedChannelName.setText(currentChannel.getName());
        m_tvChannelNum.setText(String.valueOf(pos + 1));

        fetchNotice(currentChannel);
    }

    /**
     * 重开
     */
    private void rePlay() {
        // The speed panel and channel number stay visible until the player posts code 102.
        panelSpeed.setVisibility(ViewGroup.VISIBLE);
        m_tvChannelNum.setVisibility(View.VISIBLE);
        doStop();
        // Playback restarts from CoreData.FUTURE_TIME, not from a clip time.
        startTime = CoreData.FUTURE_TIME;
        doPlay();
    }

    /**
     * 切换频道
     *
     * @param offset 偏移量：1 下一频道，-1 前一个频道
     */
    private void changeChannel(final int offset) {
        // Wraps like changeCategory. After a category change the position is -1, so +1 picks the
        // first channel. With 10 channels, -1 picks (-2 + 10) % 10 = 8. An empty list does nothing.
        if (channels.isEmpty()) return;
        int pos = (currentChannelPosition + offset + channels.size()) % channels.size();
        switchChannel(pos, true);
    }

    /**
     * 播放指定频道的Url
     */
    private final Runnable runnableSwitchPlay = () -> rePlay();

    // 更新直播台标
    private class UpdateIconReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws every row so that changed channel logos are loaded again.
            channelAdapter.notifyDataSetChanged();
        }
    }

    // 获取节目表
    private void fetchNotice(final Channel channel) {
        Runnable runnable = () -> {
            String url = channel.getEpg();
            // An empty guide address or the literal text "null" skips the request.
            if (!TextUtils.isEmpty(url) && !"null".equalsIgnoreCase(url)) {
                Log.i(url);
                HttpHelper httpHelper = new HttpHelper();
                httpHelper.setUrl(url);
                httpHelper.setOnResponseListener(response -> {
                    if (isDestroyed()) return;
                    // Compared by reference, so a guide that arrives after the user has switched
                    // channels is dropped.
                    if (channel != currentChannel) return;
                    if (response.isSuccessful() && response.body() != null) {
                        String body = response.body().string();
                        Log.i(channel.getName() + " notice:" + body);
                        List<Notice> list = XmlParser.parseNoticeXml(body);
                        // A null parse result adds nothing; a non-empty list is appended on the UI
                        // thread.
                        if (list != null) {
                            runOnUiThread(() -> {
                                notices.addAll(list);
                                noticeAdapter.notifyDataSetChanged();
                            });
                        }
                    }
                }).httpGetAsync();
            }
        };
        executorService.submit(runnable);
    }

    private void doPlay() {
        if (currentChannel == null) return; // nothing switched to yet
        // Passes this activity as the callback for error and clip-time messages. A port of 0 or
        // less means failure, and only codes of -1000 or lower reach the user: -1005 shows the
        // hint followed by -1005, while -3 is only logged.
        int mediaPort = VideoClient.playbackStart(currentChannel.getHotlink(), startTime, Integer.MAX_VALUE, this, 0);
        if (mediaPort <= 0) {
            Log.e("doPlay ret=" + mediaPort);
            if (mediaPort <= -1000) {
                String s = getString(R.string.hint_server_option_error) + mediaPort;
                Toast.showLong(this, s);
            }
            return;
        }
        // The player reads the stream from the local port that VideoClient opened.
        String playUrl = "http://127.0.0.1:" + mediaPort;
        Log.i(playUrl);
        player.setPlayUrl(playUrl);
        player.start();
    }

    private void doStop() {
        // Stops the player before ending the VideoClient session it reads from.
        player.stop();
        VideoClient.playbackStop();
    }
}
