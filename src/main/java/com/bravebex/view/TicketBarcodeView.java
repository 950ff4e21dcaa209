/*
 * Renders the active ticket as a barcode card: onSizeChanged computes a grid of cell edges, and
 * onDraw uses it to place a coloured frame, a QR code and the ticket code down both sides. Each
 * frame builds a token from the current date-time and re-renders the QR only when the token
 * changes. When the ticket is clipped, the frame colour comes from a hash of today's date. The
 * screen depends on shared Global state: activeTicket, the activeticket_* flags and the traveller
 * type. An expired flag, or any touch-down, returns to the previous state and clears activeTicket.
 */
package com.bravebex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bravebex.BravebexActivity;
import com.bravebex.common.Global;
import com.zaltevio.TMT.component.QRCodeEncoder;
import com.zaltevio.TMT.util.chrono.Time;
import com.zaltevio.TMT.util.crypto.Encryption;
import com.zaltevio.TMT.util.crypto.Hex;
import com.zaltevio.TMT.util.tickets.Ticket;

public class TicketBarcodeView extends View 
{

	private Paint day;
	private String day_text;
	/**
	 * Static, so it is shared by all instances; init resets it whenever a view is built, and
	 * onDraw sets it after the first alert so the alert shows once.
	 */
	private static boolean alertAndContinued=false;

	private Paint dayTextNormal;
	private Paint dayTextSmall;

	/**
	 * Text offset equal to 0.65 of a cell width: (int)(26.666666*0.65) is 17, and pad>>1 gives 8.
	 */
	private int pad;
	float tHeight, tWidth, viewWidth, viewHeight;
	private Bitmap QRimage;
	/**
	 * Holds the token that QRimage was built from, so the code can tell when a new QR is needed.
	 */
	private String lastOTP="";

	/**
	 * Column edges 0 to 12 and row edges 0 to 16; both stay zero until onSizeChanged fills them.
	 */
	private int[] X = new int[13];
	private int[] Y = new int[17];

	private boolean clipped = false;

	private int counter = 0;

	public TicketBarcodeView(Context context)
	{
		super( context);
		init();
	}

	public TicketBarcodeView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public TicketBarcodeView (Context context, AttributeSet attrs, int defStyle)
	{
		super( context, attrs, defStyle );
		init();
	}

	/**
	 * The two text paints are white, bold and centred, at sizes 16 and 14 in scaled units, since
	 * onDraw scales the canvas before drawing text.
	 */
	public void init()
	{
		dayTextNormal = new Paint();
		dayTextSmall = new Paint();

		dayTextNormal.setARGB(255, 255, 255, 255);
		dayTextNormal.setAntiAlias(true);
		dayTextNormal.setTypeface  (Typeface.DEFAULT_BOLD);
		dayTextNormal.setTextSize  (16.0f);
		dayTextNormal.setTextAlign (Paint.Align.CENTER);

		dayTextSmall.setARGB(255, 255, 255, 255);
		dayTextSmall.setAntiAlias(true);
		dayTextSmall.setTypeface  (Typeface.DEFAULT_BOLD);
		dayTextSmall.setTextSize  (14.0f);
		dayTextSmall.setTextAlign (Paint.Align.CENTER);

		day = new Paint();
		day.setAntiAlias(true);
		
		alertAndContinued=false;
	}

	/**
	 * Any touch-down leaves the screen and clears the active ticket; every other action returns
	 * false.
	 */
	@Override public boolean onTouchEvent(MotionEvent me)
	{
		if (me.getAction() == MotionEvent.ACTION_DOWN)     //kick back to the previous state on touch
		{
			Global.previousState();
			Global.activeTicket = null;

			return true;
		}
		return false;
	}

	/**
	 * Encrypts today's date string with rootKey, hex-encodes it and sums the character codes from
	 * index 2 onward. That sum mod 11 picks one of 11 colours. For example, a sum of 2300 gives
	 * 2300 % 11 = 1, which is Yellow. If encryption throws, the sum stays 0 and the colour is Red.
	 */
	public void getTicketColour()
	{
		//Create a colour based on today's date
		String pText = Time.TodaysDate();
		String hash = "";

		int i, myValue = 0, thisVal;

		try
		{
			byte[] buf = Hex.encode( Encryption.AESEncodeMe( pText, BravebexActivity.rootKey ) );
			hash =  new String(buf);

			for (i = 2; i < hash.length(); i++)
			{
				thisVal = hash.charAt(i);
				myValue+=thisVal;
			}
		}
		catch (Exception e)
		{
		}

		if (clipped)
		{
			switch (myValue%11)
			{
			case 0:  day.setARGB(255, 255, 0, 0); day_text = "Red";
			dayTextNormal.setARGB(255, 255, 255, 255);
			dayTextSmall.setARGB(255, 255, 255, 255);
			break;
			// Yellow here and Cyan below are the only cases that switch the text paints to black;
			// every other colour keeps them white.
			case 1:
				day.setARGB(255, 249, 235, 5);
				day_text = "Yellow";
				dayTextNormal.setARGB(255, 0, 0, 0);
				dayTextSmall.setARGB(255, 0, 0, 0);
				break;
			case 2:  day.setARGB(255, 0, 0, 255);   day_text = "Blue";
			dayTextNormal.setARGB(255, 255, 255, 255);
			dayTextSmall.setARGB(255, 255, 255, 255);
			break;
			case 3:  day.setARGB(255, 0, 0, 0);     day_text = "Black";
			dayTextNormal.setARGB(255, 255, 255, 255);
			dayTextSmall.setARGB(255, 255, 255, 255);
			break;
			case 4:  day.setARGB(255, 228, 96, 5);day_text = "Orange";
			dayTextNormal.setARGB(255, 255, 255, 255);
			dayTextSmall.setARGB(255, 255, 255, 255);
			break;
			case 5:  day.setARGB(255, 238, 130, 238); day_text = "Purple";
			dayTextNormal.setARGB(255, 255, 255, 255);
			dayTextSmall.setARGB(255, 255, 255, 255);
			break;
			case 6:  day.setARGB(255, 0, 255, 255); day_text = "Cyan";
			dayTextNormal.setARGB(255, 0, 0, 0);
			dayTextSmall.setARGB(255, 0, 0, 0);
			break;
			case 7:  day.setARGB(255, 0, 0, 128); day_text = "Navy";
			dayTextNormal.setARGB(255, 255, 255, 255);
			dayTextSmall.setARGB(255, 255, 255, 255);
			break;
			case 8:  day.setARGB(255, 128, 128, 128); day_text = "Grey";
			dayTextNormal.setARGB(255, 255, 255, 255);
			dayTextSmall.setARGB(255, 255, 255, 255);
			break;
			case 9:  day.setARGB(255, 210, 105, 30); day_text = "Brown";
			dayTextNormal.setARGB(255, 255, 255, 255);
			dayTextSmall.setARGB(255, 255, 255, 255);
			break;
			case 10: day.setARGB(255, 0, 128, 128); day_text = "Aqua";
			dayTextNormal.setARGB(255, 255, 255, 255);
			dayTextSmall.setARGB(255, 255, 255, 255);
			break;
			default:;
			}
		}
		else
		{
			// An unclipped ticket gets a white frame labelled No Signal. onDraw then draws its
			// text with the black global paint rather than these white ones.
			day.setARGB(255, 255, 255, 255); day_text = "No Signal";
		}
		return;
	}
	
	/**
	 * Cell sizes are fixed in scaled units. yOffset places grid row 6.3 at 38.8% of the view
	 * height. With h 800 and scaler 1.5, that is 800*0.388/1.5 - 121.86 = 85.07, so Y[0] is 85 and
	 * Y[16] is (int)(309.48+85.07) = 394.
	 */
	@Override protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		// Fixed text cell height and width
		tHeight = 19.3423f;
		tWidth  = 26.666666f;

		float yOffset = (h*0.388f / Global.scaler) - (tHeight*6.3f);
		pad = (int)(tWidth * 0.65f);

		// Set the X and Y coordinates
		for (int i = 0; i < 17; i ++)
		{
			// Only 13 column edges are needed, so X stops at index 12 while Y fills all 17; X[12]
			// is (int)319.99999 = 319.
			if (i <=  12) X[i] = (int)(tWidth * i);
			Y[i] = (int)(tHeight * i + yOffset);
		}

		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Reads activeTicket and activity.Token, so it must run after onDraw has set the token for
	 * this frame.
	 */
	protected void generateNewQRCode()
	{
		QRimage = QRCodeEncoder.renderQRCode("0",Global.activeTicket.getRegion(),
				Time.getQRExpiryDate(Global.activeTicket.getExpiryDate()),Global.activeTicket.getTicketClass(),
				Global.activity.Token,Global.activity.MSISDN);
	}

	@Override public void onDraw(Canvas c)
	{
		counter = (counter + 1) % 36000;
		
		// The expired path clears all three ticket flags and returns before drawing, so nothing is
		// painted and no further invalidate is requested from this frame.
		if (Global.activeticket_EXPIRED)
		{
			Global.previousState();
			Global.activeTicket = null;
			
			Global.showPopup("Ticket Expired", "Sorry the ticket that you were displaying has expired.", false, true);

			Global.activeticket_BEFORE=false;
			Global.activeticket_KILLED=false;
			Global.activeticket_EXPIRED=false;
			return;
		}
		else
		{
			// Past this point activeTicket must be non-null, since its fields are read directly.
			clipped = Global.activeTicket.clipped;
		}

		String dt=Time.DateTime().concat("ArrivaCDT");

		// The token is rebuilt on every frame from the current date-time plus a fixed suffix. The
		// QR bitmap is re-rendered only when the token differs from the last one used.
		Global.activity.Token = Global.activity.GenerateToken(dt, 11, "");
		
		if(!Global.activity.Token.equals(lastOTP))
		{
			generateNewQRCode();
			lastOTP = Global.activity.Token;
		}

		// Before activation the frame is white and labelled accordingly, and getTicketColour is
		// skipped. The text paint checks below then choose black.
		if (Global.activeticket_BEFORE)
		{
			day.setARGB(255, 255, 255, 255);  day_text = "Before Activation";
		}
		else
		{
			//Get today's colour
			getTicketColour();
		}

		c.scale(Global.scaler, Global.scaler);

		c.drawARGB(255, 30, 30, 30);
		
		// White panel inside the frame, from column 1 to 11 and row 1 to 16; Student and Child
		// tickets fill it light blue instead.
		Rect viewRect = new Rect (X[1], Y[1], X[11], Y[16]);
		
		Paint painter = new Paint();
		painter.setARGB(255, 255, 255, 255);
		
		//Here it shall check if the Traveler type is either Child or Student to then set the view background colour
		//a different colour
		if(Global.activeticket_traveller.equalsIgnoreCase("Student"))
		{
			painter.setARGB(255, 169,208,249);    //set it to this colour for Student tickets
			c.drawRect(viewRect, painter);
		}
		else if (Global.activeticket_traveller.equalsIgnoreCase("Child"))
		{
			painter.setARGB(255, 169,208,249);    //set it to this colour for Child tickets
			c.drawRect(viewRect, painter);
		}
		else
		{
			c.drawRect(viewRect, painter);
		}

		// The ticket does a background colour now, no corners.
		c.drawRect (X[0], Y[0], X[12], Y[2], day);    // Banner at the top
		// The bottom banner extends 8 units below Y[16], past the side legs.
		c.drawRect (X[0], Y[15], X[12], Y[16] + 8, day);  // Banner at the bottom
		c.drawRect (X[0], Y[0], X[1], Y[16], day);    // This is the left leg
		c.drawRect (X[11], Y[0], X[12], Y[16], day);  // This is the right leg

		// Day colour banner text
		c.drawText  (day_text, X[6], Y[1] + (pad>>1), (clipped && !Global.activeticket_BEFORE?dayTextNormal:Global.black_bold_centre_medium));
		// Bottom conditions text
		c.drawText  ("Conditions of Carriage apply", X[6], Y[15] + pad, (clipped && !Global.activeticket_BEFORE?dayTextSmall:Global.black_bold_centre_medium));

		// About 14*0.99726 = 13.96. This grows the 200-unit QR square by nearly 14 units on each
		// side, so it spans about 228 units. Its left edge is X[2]+8-13.96, which is 53+8-13.96 =
		// 47.04.
		float myScale = (float)(14 *  Math.cos(0.074));

		// The QR code image
		c.drawBitmap(QRimage, null, new RectF(X[2]+(pad>>1)-myScale, Y[3]+(pad>>1)-myScale, 
				X[2]+(pad>>1)+200+myScale, Y[3]+(pad>>1)+200+myScale),Global.antialias);
		
		Ticket t = Global.activeTicket;
		
		// The ticket code vertical text bars
		for (int i = 0; i < t.getCode().length(); i ++)
		{
			// Character i of the code goes at row i+7 on both legs, at x 17 on the left and
			// X[11]+8 = 301 on the right.
			c.drawText(t.getCode().substring(i, i + 1), X[0] + pad, Y[i + 7], (clipped && !Global.activeticket_BEFORE?dayTextNormal:Global.black_bold_centre_medium));
			c.drawText(t.getCode().substring(i, i + 1), X[11] + (pad>>1), Y[i + 7], (clipped && !Global.activeticket_BEFORE?dayTextNormal:Global.black_bold_centre_medium));
		}
		
		// A killed ticket takes precedence over one not yet active, and at most one alert fires
		// until init resets the flag.
		if(!alertAndContinued)
		{
			if (Global.activeticket_KILLED)
			{
				Global.alertAndContinue("Time Sync Error", "Your phones date/time settings appear to be incorrect.  Please adjust them in order to activate the ticket.",true);
				alertAndContinued=true; //Make sure that the alert does not appear again every time this view loads.
			}
			else if (Global.activeticket_BEFORE)
			{
				Global.alertAndContinue("Date Surmount Error","The activation date on this ticket, is subsequent to the current!",false);
				alertAndContinued=true; //Make sure that the alert does not appear again every time this view loads.
			}
		}

		// Continuous redraws keep the token, the QR and the expiry check current.
		invalidate();
	}
}
