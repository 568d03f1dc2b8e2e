/*
 * Lets the user browse playback history by channel, date and program, then start time-shifted
 * playback of the chosen program. The channel list is loaded once in the background and kept in a
 * static list; picking a channel fetches its history over HTTP. The history is parsed into a map
 * from date to a flat list of time/title pairs, which fills the date row and the program list.
 * Every change to the lists and selection indices runs on the UI thread, and the background
 * callbacks post their results there. Remote-control keys drive wrap-around focus, paging and date
 * switching.
 */
package com.pelvolio.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvolio.BuildConfig;
import com.pelvolio.R;
import com.pelvolio.adapter.BackPlayChannelAdapter;
import com.pelvolio.adapter.BackPlayDateAdapter;
import com.pelvolio.adapter.BackPlayProgramAdapter;
import com.pelvolio.coredata.CoreData;
import com.pelvolio.coredata.SerializableMap;
import com.pelvolio.coredata.XmlParser;
import com.pelvolio.model.Channel;
import com.pelvolio.ui.DividerItemDecoration;
import com.pelvolio.util.HttpHelper;
import com.pelvolio.util.Log;
import com.pelvolio.util.Toast;

import dnet.VideoClient;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 回看
 */
public class BackPlayActivity extends BasicTransNavActivity {
    /**
     * Loading spinner, shown until the channel-list request finishes.
     */
    private ProgressBar m_pb;
    private BackPlayChannelAdapter channelAdapter;
    private BackPlayDateAdapter dateAdapter;
    private BackPlayProgramAdapter programAdapter;
    private RecyclerView m_rvChannel, m_rvProgram;
    /**
     * Index of the selected channel in channels, or -1 before the first selection; the same -1
     * convention applies to the date and program positions.
     */
    private int currentChannelPosition = -1;
    private ExecutorService executorService; // 线程池
    /**
     * Static, so the channel list outlives this activity and initData reuses it on the next launch
     * instead of fetching it again.
     */
    private static final List<Channel> channels = new ArrayList<>();
    private final List<String> dates = new ArrayList<>();
    private int currentDatePosition = -1;
    private final List<String> programs = new ArrayList<>();
    private int currentProgramPosition = -1;
    /**
     * History of the current channel, mapping each date to a flat list that alternates a start
     * time and a title, so program n occupies indices 2n and 2n+1.
     */
    private Map<String, ArrayList<String>> mapHistory;
    private long pressTime = 0;// 用户第一次点击的时间
    /**
     * Positions of the rows that last reported gaining focus, used by the key handlers to detect
     * the list ends.
     */
    private int focusChannelPosition, focusProgramPosition;
    /**
     * Kept so fetchProgram's callbacks can tell whether their channel is still the selected one.
     */
    private Channel currentChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_play);
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pool is created in initData, which onCreate always calls, so it is non-null here.
        executorService.shutdown();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up on the first channel wraps focus to the last one and consumes the key.
                // Otherwise, when the focused row is at the top of the visible window, the list is
                // scrolled back one page and the default focus search then moves up.
                if (m_rvChannel.getFocusedChild() != null) {
                    Log.i("focusItemIndex " + channelAdapter.getFocusItemIndex() + " focusChannelPosition " + focusChannelPosition);
                    if (focusChannelPosition == 0) {
                        channelAdapter.setFocusPosition(channels.size() - 1);
                        m_rvChannel.scrollToPosition(channels.size() - 1);
                        channelAdapter.notifyItemChanged(channels.size() - 1, BackPlayChannelAdapter.PAYLOAD_UPDATE_GET_FOCUS);
                        return true;
                    } else {
                        if (channelAdapter.getFocusItemIndex() == 0) {
                            ((LinearLayoutManager) Objects.requireNonNull(m_rvChannel.getLayoutManager())).scrollToPositionWithOffset(Math.max(focusChannelPosition - channelAdapter.getVisibleItemCount(), 0), 0);
                        }
                    }
                } else if (m_rvProgram.getFocusedChild() != null) {
                    // In the program list, a focused index of 1 scrolls back a page; on the first
                    // program the current date is re-selected and the key is consumed.
                    if (programAdapter.getFocusItemIndex() == 1) {
                        ((LinearLayoutManager) Objects.requireNonNull(m_rvProgram.getLayoutManager())).scrollToPositionWithOffset(Math.max(focusProgramPosition - programAdapter.getVisibleItemCount(), 0), 0);
                    } else if (focusProgramPosition == 0) {
                        dateAdapter.notifyItemChanged(currentDatePosition, BackPlayDateAdapter.PAYLOAD_UPDATE_GET_SELECT);
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (m_rvChannel.getFocusedChild() != null) {
                    Log.i("focusItemIndex " + channelAdapter.getFocusItemIndex() + " focusChannelPosition " + focusChannelPosition);
                    // Down on the last channel wraps to the first. With 8 visible rows, a focused
                    // index of 7 gives 7 % 8 == 7, so the focused channel is scrolled to the top
                    // before focus moves on.
                    if (focusChannelPosition == channels.size() - 1) {
                        channelAdapter.setFocusPosition(0);
                        m_rvChannel.scrollToPosition(0);
                        channelAdapter.notifyItemChanged(0, BackPlayChannelAdapter.PAYLOAD_UPDATE_GET_FOCUS);
                        return true;
                    } else {
                        if (channelAdapter.getFocusItemIndex() % channelAdapter.getVisibleItemCount() == channelAdapter.getVisibleItemCount() - 1) {
                            ((LinearLayoutManager) Objects.requireNonNull(m_rvChannel.getLayoutManager())).scrollToPositionWithOffset(focusChannelPosition, 0);
                        }
                    }
                } else if (m_rvProgram.getFocusedChild() != null) {
                    // Same bottom-of-page check as for channels, applied to the program list.
                    if (programAdapter.getFocusItemIndex() % programAdapter.getVisibleItemCount() == programAdapter.getVisibleItemCount() - 1) {
                        ((LinearLayoutManager) Objects.requireNonNull(m_rvProgram.getLayoutManager())).scrollToPositionWithOffset(focusProgramPosition, 0);
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Repeated left/right events within 250 ms are swallowed so a held key does not
                // flip through dates too fast; onKeyUp resets pressTime so separate presses are
                // never throttled.
                if (System.currentTimeMillis() - pressTime < 250) {
                    return true;
                } else {
                    pressTime = System.currentTimeMillis();
                }
                // While the program list has focus, left and right step to the previous or next
                // date. At the first or last date the key falls through to the default handling.
                if (m_rvProgram.getFocusedChild() != null) {
                    if (currentDatePosition > 0) {
                        changeDate(currentDatePosition - 1);
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (System.currentTimeMillis() - pressTime < 250) {
                    return true;
                } else {
                    pressTime = System.currentTimeMillis();
                }
                if (m_rvProgram.getFocusedChild() != null) {
                    if (currentDatePosition < dates.size() - 1) {
                        changeDate(currentDatePosition + 1);
                        return true;
                    }
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Clearing the timestamp lets the next left/right press act immediately.
                pressTime = 0;
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
                // Page keys are handled on key up, so one press moves exactly one page.
                changePage(-1);
                return true;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                changePage(1);
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void initView() {
        m_pb = findViewById(R.id.pb);
        String nowDate = CoreData.sdfLocal.format(new Date());
        TextView m_tvDate = findViewById(R.id.tv_date);
        // Only the first 10 characters of the formatted local time are shown.
        m_tvDate.setText(nowDate.substring(0, 10));
        m_rvChannel = findViewById(R.id.rv_channel);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        m_rvChannel.setLayoutManager(linearLayoutManager);
        channelAdapter = new BackPlayChannelAdapter(channels);
        channelAdapter.setOnItemClickListener(position -> {
            if (currentChannelPosition == position) return;
            changeChannel(position);
        });
        // Focus is tracked separately from selection: moving focus only records the position, and
        // a click is needed to load a channel.
        channelAdapter.setOnItemFocusChangedListener((position, isFocused) -> {
            if (isFocused) {
                Log.i("get focus " + position);
                focusChannelPosition = position;
                channelAdapter.setFocusPosition(focusChannelPosition);
            }
        });
        m_rvChannel.setAdapter(channelAdapter);
        m_rvChannel.addItemDecoration(new DividerItemDecoration(this, RecyclerView.VERTICAL));
        RecyclerView m_rvDate = findViewById(R.id.rv_date);
        LinearLayoutManager dateManager = new LinearLayoutManager(this);
        dateManager.setOrientation(RecyclerView.HORIZONTAL);
        m_rvDate.setLayoutManager(dateManager);
        dateAdapter = new BackPlayDateAdapter(dates);
        dateAdapter.setOnItemClickListener(position -> {
            Log.i("click position:" + position);
            if (currentDatePosition == position) return;
            changeDate(position);
        });
        // Unlike channels, a date is selected as soon as it gains focus, so moving along the date
        // row reloads the program list.
        dateAdapter.setOnItemFocusChangedListener((position, hasFocus) -> {
            if (hasFocus) {
                if (currentDatePosition == position) return;
                changeDate(position);
            }
        });
        m_rvDate.setAdapter(dateAdapter);
        m_rvProgram = findViewById(R.id.rv_program);
        LinearLayoutManager programManager = new LinearLayoutManager(this);
        programManager.setOrientation(RecyclerView.VERTICAL);
        m_rvProgram.setLayoutManager(programManager);
        programAdapter = new BackPlayProgramAdapter(programs);
        // A click first makes the row the current program, because toPlay reads
        // currentProgramPosition.
        programAdapter.setOnItemClickListener(position -> {
            if (currentProgramPosition != position) changeProgram(position);
            toPlay();
        });
        programAdapter.setOnItemFocusChangedListener((position, hasFocus) -> {
            if (hasFocus) {
                focusProgramPosition = position;
                programAdapter.setFocusPosition(focusProgramPosition);
            }
        });
        m_rvProgram.setAdapter(programAdapter);
        m_rvProgram.addItemDecoration(new DividerItemDecoration(this, RecyclerView.VERTICAL));
    }

    private void initData() {
        executorService = Executors.newCachedThreadPool();
        // With a cached list the channel request is skipped; the first channel is selected after a
        // 100 ms delay, once the adapter has had a chance to lay out its rows.
        if (!channels.isEmpty()) {
            m_pb.setVisibility(View.GONE);
            channelAdapter.notifyDataSetChanged();
            m_rvChannel.postDelayed(() -> changeChannel(0), 100);
        } else {
            executorService.submit(() -> {
                // Account, password, device id, language and version code are sent as query
                // parameters; only the account and password are URL-encoded.
                String query = "name=" + Uri.encode(CoreData.g_account) +
                        "&pass=" + Uri.encode(CoreData.g_password) +
                        "&androidid=" + CoreData.g_mac +
                        "&lang=" + CoreData.LANGS[CoreData.langIndex] +
                        "&ver=" + BuildConfig.VERSION_CODE;
                String inp = String.format(Locale.ENGLISH, "%s/%s?%s", CoreData.PLAYBACKCHANNEL_URL, CoreData.urlBackPlay, query);
                // The returned text is used as the channel XML; a reply beginning with '-' or '+'
                // is treated as an error.
                inp = VideoClient.icStaticDecode(inp);
                // Long replies are truncated to 1000 characters before logging.
                if (inp.length() > 1000) {
                    Log.i(inp.substring(0, 1000));
                } else {
                    Log.i(inp);
                }
                // The spinner is hidden before the checks, so it disappears whether the request
                // succeeds or fails.
                runOnUiThread(() -> m_pb.setVisibility(View.GONE));
                if (inp.startsWith("-") || inp.startsWith("+")) {
                    runOnUiThread(() -> Toast.showShort(BackPlayActivity.this, R.string.hint_get_back_play_channel_list_error));
                    return;
                }
                List<Channel> parseChannels = XmlParser.parseBackPlayChannelXml(inp);
                if (parseChannels != null) {
                    // The static list and the adapter change together on the UI thread, and the
                    // first channel is then selected.
                    runOnUiThread(() -> {
                        channels.addAll(parseChannels);
                        channelAdapter.notifyDataSetChanged();
                        changeChannel(0);
                    });
                } else {
                    runOnUiThread(() -> Toast.showShort(BackPlayActivity.this, R.string.hint_get_back_play_channel_list_error));
                }
            });
        }
    }

    /**
     * Clears the old highlight, marks the new row, empties the date and program lists, then starts
     * the history request for the new channel.
     */
    private void changeChannel(int position) {
        if (currentChannelPosition != -1) {
            channelAdapter.notifyItemChanged(currentChannelPosition, BackPlayChannelAdapter.PAYLOAD_UPDATE_LOSE_SELECT);
        }
        channelAdapter.notifyItemChanged(position, BackPlayChannelAdapter.PAYLOAD_UPDATE_GET_SELECT);
        currentChannelPosition = position;
        channelAdapter.setCurrentPosition(position);
        dates.clear();
        dateAdapter.notifyDataSetChanged();
        programs.clear();
        programAdapter.notifyDataSetChanged();
        // Set before fetchProgram so that replies for the previously selected channel are ignored.
        currentChannel = channels.get(currentChannelPosition);
        fetchProgram(currentChannel);
    }

    /**
     * direct <= 0 pages up, anything else pages down, both measured from the first fully visible
     * channel.
     */
    private void changePage(int direct) {
        LinearLayoutManager layoutManager = ((LinearLayoutManager) m_rvChannel.getLayoutManager());
        if (layoutManager == null || channels.isEmpty()) return;
        int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        int offset = channelAdapter.getVisibleItemCount();
        Log.i("firstPosition " + topPosition + " visibleCount " + offset);
        offset = (direct <= 0) ? channels.size() - offset : offset;
        // Paging wraps around the channel list. With 50 channels, 8 visible and the top at 45,
        // page down gives (45 + 8) % 50 = 3; page up adds 50 - 8 = 42, giving (45 + 42) % 50 = 37,
        // which is 45 - 8. floorMod keeps page up non-negative in a list shorter than a page.
        int newFocusChannelPosition = Math.floorMod(topPosition + offset, channels.size());
        // The new position gets focus and is scrolled to the top row.
        channelAdapter.setFocusPosition(newFocusChannelPosition);
        layoutManager.scrollToPositionWithOffset(newFocusChannelPosition, 0);
        channelAdapter.notifyItemChanged(newFocusChannelPosition, BackPlayChannelAdapter.PAYLOAD_UPDATE_GET_FOCUS);
    }

    private void fetchProgram(final Channel channel) {
        executorService.submit(() -> {
            // The history is read from the channel's own URL with a synchronous request on the
            // pool thread.
            String realUrl = channel.getHttpurl();
            HttpHelper httpHelper = new HttpHelper();
            httpHelper.setUrl(realUrl);
            httpHelper.setOnFailureListener(error -> {
                if (isDestroyed()) return;
                // Drops the error if the activity is gone or the user has already moved to another
                // channel.
                if (channel != currentChannel) return;
                runOnUiThread(() -> Toast.showShort(BackPlayActivity.this, R.string.hint_get_back_play_program_list_error));
            }).setOnResponseListener(response -> {
                if (isDestroyed()) return;
                // Same staleness check as the failure path, so a slow reply cannot overwrite a
                // newer channel's history.
                if (channel != currentChannel) return;
                // A non-successful response or a missing body leaves result null, which is
                // reported as a program-list error.
                String result = null;
                if (response.isSuccessful() && response.body() != null) {
                    result = response.body().string();
                }
                if (result == null) {
                    runOnUiThread(() -> Toast.showShort(BackPlayActivity.this, R.string.hint_get_back_play_program_list_error));
                    return;
                }
                Map<String, ArrayList<String>> parsedHistory = XmlParser.parseHistoryXml(result);
                // An unparsable reply is dropped without a message.
                if (parsedHistory == null) return;
                // Each date with no programs is filled with 24 hourly slots, each a time such as
                // "05:00" followed by the no-EPG text, giving 48 entries in the same pair layout.
                for (ArrayList<String> program : parsedHistory.values()) {
                    if (program.isEmpty()) {
                        // 无节目单时按小时填充占位
                        for (int i = 0; i < 24; i++) {
                            program.add(String.format(Locale.ENGLISH, "%02d:00", i));
                            program.add(getString(R.string.txt_no_epg));
                        }
                    }
                }
                // The map and the dates that the adapters show change on the UI thread only.
                runOnUiThread(() -> {
                    mapHistory = parsedHistory;
                    dates.clear();
                    // The date row follows the key order of the map the parser returns, and the
                    // first date is selected.
                    dates.addAll(mapHistory.keySet());
                    dateAdapter.notifyDataSetChanged();
                    changeDate(0);
                });
            });
            httpHelper.httpGetSync();
        });
    }

    /**
     * Moves the date highlight, then refills programs from mapHistory; the date always comes from
     * that map's keys, so the lookup is non-null.
     */
    private void changeDate(int position) {
        if (currentDatePosition != -1) {
            dateAdapter.notifyItemChanged(currentDatePosition, BackPlayDateAdapter.PAYLOAD_UPDATE_LOSE_SELECT);
        }
        dateAdapter.notifyItemChanged(position, BackPlayDateAdapter.PAYLOAD_UPDATE_GET_SELECT);
        currentDatePosition = position;
        dateAdapter.setCurrentPosition(currentDatePosition);
        String currentDate = dates.get(currentDatePosition);
        // The adapter gets the date along with the new list.
        programAdapter.setDate(currentDate);
        programs.clear();
        programs.addAll(Objects.requireNonNull(mapHistory.get(currentDate)));
        // Program selection is cleared because positions from another date do not apply.
        currentProgramPosition = -1;
        programAdapter.setCurrentPosition(currentProgramPosition);
        programAdapter.notifyDataSetChanged();
    }

    /**
     * Moves the program highlight from the previous row to the new one with partial rebinds.
     */
    private void changeProgram(int position) {
        if (currentProgramPosition != -1) {
            programAdapter.notifyItemChanged(currentProgramPosition, BackPlayProgramAdapter.PAYLOAD_UPDATE_LOSE_SELECT);
        }
        programAdapter.notifyItemChanged(position, BackPlayProgramAdapter.PAYLOAD_UPDATE_GET_SELECT);
        currentProgramPosition = position;
        programAdapter.setCurrentPosition(currentProgramPosition);
    }

    private void toPlay() {
        // The date key prefixes the program's start time, taken from index 2n of the pair list;
        // program 3 on a placeholder day gives the date followed by "03:00".
        String beginTime = dates.get(currentDatePosition);
        String toPlayBeginTime = beginTime + programs.get(currentProgramPosition * 2);
        Log.i(toPlayBeginTime);
        // Only the selected date's entry is passed to the player, wrapped in SerializableMap so it
        // can travel in the Bundle.
        Map<String, ArrayList<String>> mapPlayback = new HashMap<>();
        mapPlayback.put(beginTime, mapHistory.get(beginTime));
        SerializableMap smap = new SerializableMap();
        smap.setMap(mapPlayback);
        long beginTimeMillis = 0;
        try {
            Date beginTimeDate = CoreData.sdfZero.parse(toPlayBeginTime);
            beginTimeMillis = Objects.requireNonNull(beginTimeDate).getTime();
            // The current time is shifted by CoreData.timeDiff before it is compared with the
            // start time.
            long nowtime = System.currentTimeMillis() + CoreData.timeDiff;
            // A start time later than the server-adjusted clock is not played. If parsing fails,
            // beginTimeMillis stays 0 and playback still starts with CURRENT_SECOND 0.
            if (beginTimeMillis > nowtime) return;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Playback position is passed as epoch seconds.
        final long currentSecond = beginTimeMillis / 1000;
        Intent intent = new Intent(this, TimeShiftPlayActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(TimeShiftPlayActivity.BUNDLE_CHANNEL_ID, String.valueOf(currentChannel.getChId()));
        bundle.putString(TimeShiftPlayActivity.BUNDLE_DATE, beginTime);
        bundle.putString(TimeShiftPlayActivity.BUNDLE_CHANNEL_NAME, currentChannel.getName());
        // The icon path points into the app's files directory under "icon" and is skipped when the
        // logo is empty or the literal text "null".
        if (!TextUtils.isEmpty(currentChannel.getLogo()) &&
                !"null".equalsIgnoreCase(currentChannel.getLogo())) {
            bundle.putString(TimeShiftPlayActivity.BUNDLE_CHANNEL_ICON, getFilesDir().getAbsolutePath() +
                    File.separator + "icon" + File.separator + currentChannel.getLogo());
        }
        bundle.putLong(TimeShiftPlayActivity.BUNDLE_CURRENT_SECOND, currentSecond);
        bundle.putSerializable(TimeShiftPlayActivity.BUNDLE_MAP_PLAYBACK, smap);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
