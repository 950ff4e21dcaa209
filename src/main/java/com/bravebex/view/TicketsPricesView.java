/*
 * Draws the static ticket price search screen: a background bitmap, a green header and five field
 * labels, all on a canvas scaled by Global.scaler.
 */
package com.bravebex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.bravebex.R;
import com.bravebex.common.Global;

public class TicketsPricesView extends View {

    public TicketsPricesView(Context c, AttributeSet a, int d) {
        super(c, a, d);
        init();
    }

    public TicketsPricesView(Context c) {
        super(c);
        init();
    }

    public TicketsPricesView(Context c, AttributeSet a) {
        super(c, a);
        init();
    }

    // Image for main background
    private Bitmap bg;

    /**
     * The bitmap is decoded once here and drawn again on every onDraw.
     */
    public void init() {
        // Set background
        bg = BitmapFactory.decodeResource(Global.context.getResources(), R.drawable.ticketsearch);
    }

    public void onDraw(Canvas c) {
        // Scale canvas
        c.scale(Global.scaler, Global.scaler);
        // Clear background
        c.drawARGB(255, 255, 255, 255);
        // Background image
        c.drawBitmap(bg, 0, 0, Global.antialias);
        // Header
        c.drawText("Ticket Price Search", 32, 36, Global.green_bold_left_medium);

        // Menu labels
        c.drawText("Bus Co:", 32, 81, Global.black_bold_left_small);
        // The labels sit 40 canvas units apart, from 81 to 241.
        c.drawText("Zone:", 32, 121, Global.black_bold_left_small);
        c.drawText("Type:", 32, 161, Global.black_bold_left_small);
        c.drawText("Period:", 32, 201, Global.black_bold_left_small);
        c.drawText("Promo:", 32, 241, Global.black_bold_left_small);

    }
};
