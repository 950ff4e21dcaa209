/*
 * Draws a vertically scrolling list of the tickets held in Global.activity.ticketDB under a fixed
 * "My Tickets" header, and turns taps into a selected row. Scrolling is driven by a velocity:
 * onScroll adds to it, onDown damps it, and each onDraw calls movePlane, which applies it once to
 * the offset, clamps the offset and decays the velocity. The offset, limit and velocity are
 * static, so every instance and the static movePlane share them. On API 14 and above taps are
 * found in onTouchEvent on ACTION_UP; below that they come through the gesture detector's
 * onSingleTapUp.
 */
package com.bravebex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.bravebex.common.Global;

public class TicketsListView extends View implements GestureDetector.OnGestureListener {

    /**
     * Set once in init; onTouchEvent and onSingleTapUp compare it with API 14 so that each tap is
     * handled on only one of the two paths.
     */
    int SDK_INT;

    public TicketsListView(Context c) {
        super(c);
        init();
    }

    public TicketsListView(Context c, AttributeSet a) {
        super(c, a);
        init();
    }

    public TicketsListView(Context c, AttributeSet a, int d) {
        super(c, a, d);
        init();
    }

    /**
     * moved is set by a real drag in onScroll and cleared by onDown; go is cleared by a drag and
     * set again by any event other than ACTION_UP. An ACTION_UP counts as a tap only when neither
     * a drag nor its flag state says the finger moved.
     */
    boolean moved = false;
    boolean go = true;

    /**
     * Kept between -scroll_vmax and 0 in scaled canvas units by movePlane; init puts it back to 0,
     * so each newly built list starts at the top.
     */
    private static float scroll_offset;
    private GestureDetector mGestureDetector;

    private static int scroll_vmax;

    public void init() {
        // Get the API Level
        SDK_INT = Build.VERSION.SDK_INT;
        mGestureDetector = new GestureDetector(this);
        scroll_offset = 0;
    }

    public void onDraw(Canvas c) {

        Rect r = c.getClipBounds();
        // The size passed is the content height in canvas units, one row per ticket plus one spare
        // row, plus 4.
        movePlane((Global.ticket_database_size + 1) * (int) (Global.TICKET_ITEM_HEIGHT / Global.scaler) + 4);
        c.clipRect(new Rect(r.left, r.top, r.right, r.height()), Region.Op.REPLACE);

        c.scale(Global.scaler, Global.scaler);

        // Each row's top is the offset plus the 45-unit header. With height 80, scaler 1 and
        // offset -120, row 2 starts at -120 + 45 + 160 = 85.
        for (int i = 0; i < Global.ticket_database_size; i++) {
            Global.activity.ticketDB.ticketAt(i).drawTicket(c, (int) (scroll_offset + (45 + i * (Global.TICKET_ITEM_HEIGHT / Global.scaler))),
                    i % 2 == 0, i == Global.selected);
        }

        // Draw Header
        c.drawBitmap(Global.image_headerBg, 0, 0, Global.antialias);
        // The header is drawn after the rows, so rows scrolled up beneath it are covered.
        c.drawText("My Tickets", 23, 33, Global.white_bold_left_medium);

        // If no tickets in database.
        if (Global.ticket_database_size < 1) {
            c.drawText("You do not possess any tickets at this time.", 13, 64, Global.black_bold_left_small);
        }
        c.clipRect(r, Region.Op.REPLACE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        boolean eventConsumed = true;
        invalidate();
        if (SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            eventConsumed = mGestureDetector.onTouchEvent(me);
        } else { // SDK_INT >= 14
            if (me.getAction() == MotionEvent.ACTION_UP) {
                // An ACTION_UP that ends a drag returns here without reaching the gesture
                // detector.
                if (moved) {
                    return eventConsumed;
                } else {
                    if (go) {
                        int offsetTouch = (int) me.getY() - (int) (43 * Global.scaler);
                        int touchX = (int) me.getX();
                        try {
                            // Row index is touch Y, minus the 43*scaler header, plus the scrolled
                            // distance in pixels, divided by row height and rounded down. With
                            // y=243, scaler 1, offset -120 and height 80: (200+120)/80 = 4. An
                            // index out of range (a tap on the header gives -1) stays in selected
                            // but touches no ticket.
                            Global.selected = (int) Math.floor((offsetTouch + Math.abs(scroll_offset) * Global.scaler) / Global.TICKET_ITEM_HEIGHT);
                            if (Global.selected > -1 && Global.selected < Global.ticket_database_size) {
                                Global.activity.ticketDB.ticketAt(Global.selected).touched(touchX);
                            }
                            return eventConsumed;
                        } catch (Exception e) {
                            Global.selected = -1;
                            return eventConsumed;
                        }
                    }

                }
            } else {
                // Any non-UP event re-arms tapping, so a drag's cleared go flag lasts only until
                // the next gesture.
                go = true;
            }

            // Down and move events, plus an UP that is not taken as a tap, still reach the
            // detector, which drives onDown and onScroll.
            eventConsumed = mGestureDetector.onTouchEvent(me);
        }
        return eventConsumed;
    }

    private static float scroll_velocity;

    public static void movePlane(int size) {
        if (!Global.isLoading()) {
            // Content height is raised to at least 400 on screens taller than 480 (315 otherwise),
            // then 400 or 115 is taken off. Height 800 with size 884 gives 484, so the offset stays
            // within [-484, 0].
            scroll_vmax = (size < (Global.height > 480 ? 400 : 315) ? (Global.height > 480 ? 400 : 315) : size)
                    - (Global.height <= 480 ? 115 : 400);
            // The velocity moves the offset once per frame and then shrinks by 1 toward 0. Offset
            // -100 with velocity 5 becomes -95, and the velocity becomes 4; a velocity between -1
            // and 1 becomes 0.
            scroll_offset += scroll_velocity;
            if (scroll_offset > 0)
                scroll_offset = 0;
            if (scroll_offset < -scroll_vmax)
                scroll_offset = -scroll_vmax;
            if (scroll_velocity > 1)
                scroll_velocity -= 1;
            else if (scroll_velocity < -1)
                scroll_velocity += 1;
            else
                scroll_velocity = 0;
        }
    }

    public boolean onDown(MotionEvent e) {
        // The cast to int drops the fraction, and the shift divides by 8 rounding down, so 20
        // becomes 2 and -20 becomes -3, slowing a scroll that is still moving.
        scroll_velocity = (int) scroll_velocity >> 3;
        moved = false;
        return true;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        invalidate();
        // Filter small scroll pixel values
        if (distanceY > -1.2 && distanceY < 1.2) {
            moved = false;
            return true;
        } else {
            moved = true;
            go = false;
            // The sign is flipped and the integer is divided by 5 with truncation: distanceY 12
            // adds -2, and 4.9 adds 0.
            scroll_velocity += -((int) distanceY) / 5;
            return false;

        }
    }

    public void onShowPress(MotionEvent e) {
    }

    /* Only used by API Level < 14 */
    public boolean onSingleTapUp(MotionEvent ev) {
        boolean eventConsumed = false;
        if (SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            eventConsumed = true;
            int offsetTouch = (int) ev.getY() - (int) (43 * Global.scaler);
            int touchX = (int) ev.getX();
            try {
                // This is the same row arithmetic as the API 14+ path in onTouchEvent; an
                // out-of-range index stays in selected without touching a ticket.
                Global.selected = (int) Math.floor((offsetTouch + Math.abs(scroll_offset) * Global.scaler) / Global.TICKET_ITEM_HEIGHT);
                if (Global.selected > -1 && Global.selected < Global.ticket_database_size) {
                    Global.activity.ticketDB.ticketAt(Global.selected).touched(touchX);
                }
            } catch (Exception e) {
                Global.selected = -1;
                return eventConsumed;
            }
        }
        return eventConsumed;
    }
};
