/*
 * Draws a five-tab footer bar and turns a finger lift over a tab into an app-state change through
 * Global.switchState. init publishes the view as BravebexActivity.footerView and precomputes two
 * sets of tab edges. One set is in screen pixels for hit tests; the other is in 320-wide design
 * units for drawing, which onDraw scales by Global.scaler. While a finger is down, the touched tab
 * index goes in pressedButton so that onDraw shows that tab's pressed image. When
 * Global.activity.forceRegistration is set, only the second and fifth tabs react, and the other
 * tabs are drawn with grey icons.
 */
package com.bravebex.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.bravebex.BravebexActivity;

public class FooterView extends ImageView {
    /**
     * Index of the tab under the finger, or -1 when none; onDraw uses it to pick the pressed
     * image.
     */
    private int pressedButton = -1;
    /**
     * Left edge of each tab in the 320-unit drawing space, i.e. {0, 64, 128, 192, 256}.
     */
    private float[] inc;
    /**
     * Left edge of each tab in screen pixels for hit tests; with Global.width 480 it is {0, 96,
     * 192, 288, 384}.
     */
    private float[] incTouch;

    public FooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FooterView(Context context) {
        super(context);
        init();
    }

    public void init() {
        // Publishing this view through a static field lets other code reach the footer; the last
        // instance constructed wins.
        BravebexActivity.footerView = this;
        inc = new float[5];
        incTouch = new float[5];

        for (int i = 0; i < 5; i++) {
            incTouch[i] = (float) (i * Math.ceil(Global.width / 5));
            inc[i] = i * (320 / 5);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clearing the pressed tab first means an up or cancel leaves no tab highlighted; only the
        // down/move branch below sets it again.
        pressedButton = -1;
        invalidate();
        Log.i("ActionStatus", "Action number: " + event.getAction());
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // During forced registration, only the band between incTouch[1] and incTouch[2]
            // (second tab) and the area right of incTouch[4] (fifth tab) change state. This
            // matches the grey icons onDraw puts over tabs 0, 2 and 3.
            if (Global.activity.forceRegistration) {
                if (event.getX() < incTouch[2] && event.getX() > incTouch[1]) {
                    // The second tab picks state 200 when Global.inRegistration is set, otherwise
                    // 199.
                    if (Global.inRegistration) {
                        Global.switchState(200, false);
                        invalidate();
                    } else {
                        Global.switchState(199, false);
                        invalidate();
                    }
                } else if (event.getX() > incTouch[4]) {
                    Global.switchState(501, false);
                    invalidate();
                }
            } else {
                // Bands are tested left to right, so each else-if only sees x at or beyond the
                // previous edge; with 480 pixels, x = 250 fails < 96 and < 192 and lands in the
                // third tab.
                if (event.getX() < incTouch[1]) {
                    Global.switchState(100, false);
                    invalidate();
                } else if (event.getX() < incTouch[2]) {
                    Global.switchState(202, false);
                    invalidate();
                } else if (event.getX() < incTouch[3]) {
                    // The third tab opens state 301 for a child registration and 300 otherwise.
                    Global.switchState(Global.ChildReg ? 301 : 300, false);
                    invalidate();
                } else if (event.getX() < incTouch[4]) {
                    Global.switchState(401, false);
                    invalidate();
                } else {
                    Global.switchState(500, false);
                    invalidate();
                }
            }
        } else if (event.getAction() != MotionEvent.ACTION_CANCEL) {
            // Dividing x by one tab width gives the tab index, e.g. x = 200 with width 96 gives
            // 2.08, truncated to 2.
            pressedButton = (int) ((int) event.getX() / incTouch[1]);
            invalidate();
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // After scaling, all positions below are in the 320-wide design space, so inc rather than
        // incTouch is used.
        canvas.scale(Global.scaler, Global.scaler);
        canvas.drawARGB(255, 0, 0, 0);

        // Image index per tab: 1 when it is the selected tab, else 2 when pressed, else 0, so
        // selection wins over press.
        canvas.drawBitmap(Global.image_tab_left[Global.selected_tab == 0 ? 1 : pressedButton == 0 ? 2 : 0], inc[0], 4, Global.antialias);
        canvas.drawBitmap(Global.image_tab_middle[Global.selected_tab == 1 ? 1 : pressedButton == 1 ? 2 : 0], inc[1], 4, Global.antialias);
        canvas.drawBitmap(Global.image_tab_middle[Global.selected_tab == 2 ? 1 : pressedButton == 2 ? 2 : 0], inc[2], 4, Global.antialias);
        canvas.drawBitmap(Global.image_tab_middle[Global.selected_tab == 3 ? 1 : pressedButton == 3 ? 2 : 0], inc[3], 4, Global.antialias);
        canvas.drawBitmap(Global.image_tab_right[Global.selected_tab == 4 ? 1 : pressedButton == 4 ? 2 : 0], inc[4], 4, Global.antialias);

        // Forced registration greys tabs 0, 2 and 3 and keeps normal icons on tabs 1 and 4, the
        // two that the touch handler still accepts.
        if (Global.activity.forceRegistration) {
            canvas.drawBitmap(Global.image_grey_tab_buttons[0], inc[0], 4, Global.antialias);
            canvas.drawBitmap(Global.image_grey_tab_buttons[1], inc[2], 4, Global.antialias);
            canvas.drawBitmap(Global.image_grey_tab_buttons[2], inc[3], 4, Global.antialias);
            canvas.drawBitmap(Global.image_tab_buttons[1], inc[1], 4, Global.antialias);
            canvas.drawBitmap(Global.image_tab_buttons[4], inc[4], 4, Global.antialias);

        } else {
            canvas.drawBitmap(Global.image_tab_buttons[0], inc[0], 4, Global.antialias);
            canvas.drawBitmap(Global.image_tab_buttons[1], inc[1], 4, Global.antialias);
            canvas.drawBitmap(Global.image_tab_buttons[2], inc[2], 4, Global.antialias);
            canvas.drawBitmap(Global.image_tab_buttons[3], inc[3], 4, Global.antialias);
            canvas.drawBitmap(Global.image_tab_buttons[4], inc[4], 4, Global.antialias);
        }
    }
}
