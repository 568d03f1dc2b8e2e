package com.pelvolio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pelvolio.coredata.CoreData;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Replay timeline: the day's programmes on a time axis that scrolls under a cursor fixed at the
 * centre. Times are seconds in the clock CoreData.sdfZero reads the programme times with, so
 * baseSecond + currentSecond lines up with the programmes' start times.
 */
public class TimeShiftView extends View {

    // 时间轴显示的时长: two hours across the view's width
    private static final int SPAN_SECOND = 2 * 3600;

    // 每秒的像素数, set once the view is sized. The activity divides drag distances by it.
    public static float ratio;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private Map<String, ArrayList<String>> drawData = new HashMap<>();
    private long baseSecond;//所选日期零点的秒数
    private long currentSecond;//游标位置 为从baseSecond算起的秒数
    private boolean isLive;

    public TimeShiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setTextSize(16 * density);
        paint.setStrokeWidth(2 * density);
    }

    public void setDrawData(Map<String, ArrayList<String>> drawData) {
        this.drawData = drawData;
    }

    public void setBaseSecond(long baseSecond) {
        this.baseSecond = baseSecond;
    }

    public void setCurrentSecond(long currentSecond) {
        this.currentSecond = currentSecond;
        invalidate();
    }

    public void setIsLive(boolean isLive) {
        this.isLive = isLive;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ratio = (float) w / SPAN_SECOND;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, y = getHeight() / 2f, pad = 4 * density;
        paint.setColor(Color.WHITE);
        canvas.drawLine(0, y, getWidth(), y, paint);
        for (Map.Entry<String, ArrayList<String>> entry : drawData.entrySet()) {
            ArrayList<String> programs = entry.getValue();
            // Pairs of start time and name; date + time is read as BackPlayProgramAdapter reads it.
            for (int i = 0; i + 1 < programs.size(); i += 2) {
                try {
                    long start = Objects.requireNonNull(CoreData.sdfZero.parse(entry.getKey() + programs.get(i))).getTime() / 1000;
                    float x = cx + (start - baseSecond - currentSecond) * ratio;
                    canvas.drawLine(x, y - 2 * pad, x, y + 2 * pad, paint);
                    canvas.drawText(programs.get(i), x + pad, y - pad, paint);
                    canvas.drawText(programs.get(i + 1), x + pad, y + pad + paint.getTextSize(), paint);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        // The cursor, with its clock time at the top
        paint.setColor(isLive ? Color.RED : Color.YELLOW);
        canvas.drawLine(cx, 0, cx, getHeight(), paint);
        long s = (baseSecond + currentSecond) % (24 * 3600);
        String time = String.format(Locale.ENGLISH, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        canvas.drawText(isLive ? time + " LIVE" : time, cx + pad, paint.getTextSize(), paint);
    }
}
