/*
 * Draws and refreshes an on-screen ticket. init copies the active ticket into static strings and
 * paints, onSizeChanged lays out a 16-by-20 grid and pre-renders the fixed text into the
 * staticData bitmap, and prepareTicketStatus is called repeatedly to refresh the time, token, QR
 * image and border state. The border colour and day label come from a daily value made by
 * AES-encrypting today's date with the root key and reducing it to one of eleven colours. When
 * borderFlashing is set, the border instead cycles through precomputed frames indexed by a
 * clock-driven counter. All state lives in shared static fields, so init must run before
 * onSizeChanged and before prepareTicketStatus.
 */
package com.bravebex.view;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import com.bravebex.BravebexActivity;
import com.bravebex.R;
import com.bravebex.common.Global;
import com.zaltevio.TMT.component.QRCodeEncoder;
import com.zaltevio.TMT.util.chrono.Time;
import com.zaltevio.TMT.util.crypto.Encryption;
import com.zaltevio.TMT.util.crypto.Hex;
import com.zaltevio.TMT.util.tickets.TicketCosmos;

public class TicketsShowViewUtils {

	static Paint backGroundPaint;
	/**
	 * Created in init, anti-aliased, with text sizes multiplied by Global.scaler; dayTextNormal
	 * and dayTextSmall are recoloured later to match the border state.
	 */
	static Paint black_bold_centre_small;
	static Paint red_bold_left_medium;
	static Paint red_bold_centre_large;
	static Paint red_bold_centre_huge;
	static Paint green_bold_centre_medium;
	static Paint black_bold_centre_medium;
	static Paint arriva_bold_centre_large;
	static Paint black_bold_centre_large;
	static Paint titleFont;
	static Paint dayTextNormal;
	static Paint dayTextSmall;
	static Paint titleFont2; // Resized in onSizeChanged.
	static Paint green_bold_centre_small;
	static Paint antiAliasPaint;

	
	static String date;
	static String time;
	/**
	 * Packed 0xRRGGBB value with no alpha byte, set from the day colour, or to white when the
	 * ticket is not clipped or is before activation.
	 */
	static int borderColour;
	static String day_text;
	static boolean borderFlashing = false;
	/**
	 * Text spacing unit, 65% of one grid column width, set in onSizeChanged.
	 */
	static int F;
	/**
	 * Pixel offsets of the grid lines: X has 17 entries for columns 0..16 and Y has 21 entries for
	 * rows 0..20.
	 */
	static int[] X;
	static int[] Y;
	static boolean barcodeOn = false;


	/**
	 * One row per animation frame holding r, g and b as signed bytes; readers mask with 0xFF to
	 * get back 0..255.
	 */
	private static byte[][] colourFrames;
	static Bitmap staticData;
	public static Bitmap QRimage;
	
	static float tWidth;
	static float tHeight;
    /**
     * Advanced by getFrame and kept below 65535.
     */
    private static int frame;
    private static int numberOfColourFrames;
    public static final int spinnerAnimationSpeed=6;
    public static final int glowAnimationSpeed=4;
    private static long thisTime;
    private static long lastTime;
    
    static String ticketClass;
    static String ticketType;
    static String pseudoZone;
    static String actDateTime;
    static String expDateTime;
    
    static boolean clipped = false;
    static boolean alertAndContinued = false;

    static float viewWidth;
    static float viewHeight;
 
    
    /**
     * Mutable RGB holder used to pass colours out of refreshTicketData.
     */
    static class Colour3 {
    	public int r=0,g=0,b=0;
    	
    	public Colour3() {}
    	
    	public void setRGB(int r,int g,int b) {
    		this.r=r; this.g=g; this.b=b;
    	}
    }

    static float xDpi;
    static float yDpi;
    
    
    static public void calculateColourAnimation(int r,int g,int b) {
    	numberOfColourFrames = 90;
    	colourFrames = new byte[numberOfColourFrames][3];
    	double theta;
    	double oscillation;
    	// 360/90 is integer division giving 4 degrees per frame, so the 90 frames cover one full
    	// sine period.
    	double arc = 360/numberOfColourFrames;
    	
    	//iterate through frames
    	for(int i=0;i<numberOfColourFrames;i++) {
    		// Taking the absolute value makes the brightness peak twice per cycle, near frames 22
    		// and 67, and return to the base colour at frames 0 and 45.
    		theta = 255 * Math.sin(Math.toRadians(arc*i));
    		
    		oscillation = Math.abs(theta);
    		double headroom;
    		// Each channel moves toward 255 by the share of headroom it has left, so a full swing
    		// reaches 255 exactly; r=100 has headroom 155/255 and peaks at 100+155=255, while
    		// r=255 never changes.
    		headroom = (255.0 - r) / 255;
    		// Values above 127 wrap to negative bytes here; getColourByFrame masks them back.
    		colourFrames[i][0] = (byte)(r + (oscillation * headroom));
    		headroom = (255.0 - g) / 255;
    		colourFrames[i][1] = (byte)(g + (oscillation * headroom));
    		headroom = (255.0 - b) / 255;
    		colourFrames[i][2] = (byte)(b + (oscillation * headroom));
    	}
    } 
   
    /**
     * Requires calculateColourAnimation to have run first, otherwise colourFrames is null and
     * numberOfColourFrames is zero.
     */
    static public int getColourByFrame() {
    	// frame modulo 90 wraps the counter onto the frame table, so frame 95 reads row 5.
    	return ((colourFrames[frame%numberOfColourFrames][0] & 0xFF) << 16) | 
    		   ((colourFrames[frame%numberOfColourFrames][1] & 0xFF) << 8) |
    		   ((colourFrames[frame%numberOfColourFrames][2] & 0xFF));
    }

    static Object[] refreshTicketData() {
        /* 
         * Derive a value from today's encrypted date, used to define the border colour.
        */
        byte[] hashedString;
        int myValue = 0;
        String hash;
        
        // This local shadows the static date field, which is left unchanged here.
        String date = Time.TodaysDate();

				// If encryption or encoding throws, myValue stays 0 and the switch below picks
				// case 0, red.
				try {
					//raw key
					hashedString = Hex.encode(Encryption.AESEncodeMe(date, BravebexActivity.rootKey));
	
					hash = new String(hashedString);
					// Sums the character codes of the hex text, skipping its first two characters;
					// only the sum modulo 11 is used, so the colour changes only when the date
					// string does.
					for (int i=2; i < hash.length(); i++) {
						int thisVal = hash.charAt(i);
						myValue += thisVal;
					}
					
				} catch (Exception e) {
					// do nothing
				}

						
        
				
        String dayText = "";

        Colour3 borderColour=new Colour3();
        // Black for the yellow and cyan borders and white for the other nine colours.
        Colour3 bTextCol=new Colour3();
        
        //have 11 colours, select using our rand
        switch ((myValue % 11)) {
       case 0: {
    	   borderColour.setRGB(255,0,0);
    	   bTextCol.setRGB(255, 255, 255);
    	   dayText = "Red";
    	   }
           break;
       case 1: 
    	   borderColour.setRGB(249,235,5);
    	   bTextCol.setRGB(0, 0, 0);
    	   dayText = "Yellow";
    	   break;
       case 2: 
    	   borderColour.setRGB(0,0,255);
    	   bTextCol.setRGB(255, 255, 255);
           dayText = "Blue";
           break;
       case 3: 
    	   borderColour.setRGB(0,0,0);
    	   bTextCol.setRGB(255, 255, 255);
           dayText = "Black";
           break;
       case 4: 
    	   borderColour.setRGB(228,96,5);
    	   bTextCol.setRGB(255, 255, 255);
           dayText = "Orange";
           break;
       case 5: 
    	   borderColour.setRGB(238,130,238);
    	   bTextCol.setRGB(255, 255, 255);
           dayText = "Purple";
           break;
       case 6: 
    	   borderColour.setRGB(0,255,255);
    	   bTextCol.setRGB(0, 0, 0);
           dayText = "Cyan";
           break;
       case 7: 
    	   borderColour.setRGB(0,0,128);
    	   bTextCol.setRGB(255, 255, 255);
           dayText = "Navy";
           break;
       case 8: 
    	   borderColour.setRGB(128,128,128);
    	   bTextCol.setRGB(255, 255, 255);
           dayText = "Grey";
           break;
       case 9: 
    	   borderColour.setRGB(210,105,30);
    	   bTextCol.setRGB(255, 255, 255);
           dayText = "Brown";
           break;
       case 10: 
    	   borderColour.setRGB(0,128,128);
    	   bTextCol.setRGB(255, 255, 255);
           dayText = "Aqua";
           break;
        }
        //return a 3 length array
        // index 0 = border colour
        // index 1 = day text colour
        // index 2 = day text actual    
        return new Object[]{borderColour, bTextCol, dayText};

	}
    
	static void generateClippingDetails() {
		// Index 0 is the border colour, 1 the day text colour and 2 the day label.
		Object[] clippingData = refreshTicketData();
		Colour3 x = (Colour3)clippingData[0];
    	
		// When flashing, borderColour is not set here; prepareTicketStatus takes it from
		// getColourByFrame on each refresh.
		if (borderFlashing) {
    		calculateColourAnimation(x.r, x.g, x.b);
    	} else {
    		// Packs to 0xRRGGBB; orange 228,96,5 gives 0xE46005.
    		borderColour = (((x.r & 0xFF) << 16) |
    				 	  ((x.g & 0xFF) << 8) |
    				 	  ((x.b & 0xFF)));
    	}
		
		x = (Colour3)clippingData[1];
    	dayTextNormal.setARGB(255, x.r, x.g, x.b);
    	dayTextSmall.setARGB(255, x.r, x.g, x.b);
    	day_text  = (String)clippingData[2];    	
	}

    static void generateToken(){
    	// Regenerate the QR code whenever a different token is produced
    	if (Global.activity.Token != (Global.activity.Token = Global.activity.GenerateToken(Time.DateTime().concat("ArrivaCDT"),11,""))) {
    		generateNewQRCode();
    	}
    }
    static int getFrame() {
    	// Elapsed milliseconds times 0.04 gives one frame per 25 ms, capped at
    	// spinnerAnimationSpeed: a 100 ms gap adds 4 frames, a 500 ms gap adds only 6, and a gap
    	// under 25 ms adds 0.
    	thisTime = SystemClock.elapsedRealtime();
    	int previousFrame = frame;
    			
    	frame = (frame + (int)Math.min((Math.abs(lastTime - thisTime) * 0.04), spinnerAnimationSpeed));

    	// lastTime stays put when no frame was added, so the next call measures from the last real
    	// advance and short gaps add up instead of being lost.
    	if(frame != previousFrame) {
    		lastTime = thisTime;
    	}
    	
    	frame %= 65535;
    	
    	return frame;
    }

    /**
     * Alpha is always opaque, and textSize is in base units scaled by Global.scaler.
     */
    private static Paint generatePaint(int r,int g,int b,Typeface typeface,int textSize,Align alignment) {
        Paint paint=new Paint();
        paint.setARGB(255, r, g, b);
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize*Global.scaler);
        paint.setTextAlign(alignment);
        return paint;
    }
    
    static void init()
    {
    	// Must run before onSizeChanged, which reads the paints, ticketClass, ticketType and
    	// pseudoZone set here.
    	clipped = Global.activeTicket.clipped;
    	
    	// Resets the animation and the one-shot alert latch used by checkTicketValidity for each
    	// newly shown ticket.
    	frame=0;
    	alertAndContinued = false;
    	antiAliasPaint = new Paint();
		antiAliasPaint.setAntiAlias(true);
		
		ticketClass = Global.activeTicket.getTicketClass();
		ticketType = Global.activeTicket.getType();
		actDateTime = Time.getDisplayDate(Global.activeTicket.getActivationDate())+" "+Time.getDisplayTime(Global.activeTicket.getActivationDate());
		expDateTime = Time.getDisplayDate(Global.activeTicket.getExpiryDate());

		black_bold_centre_small = generatePaint(0,0,0, Typeface.DEFAULT_BOLD, 15, Align.CENTER);
        red_bold_left_medium = generatePaint(255,0,0, Typeface.DEFAULT, 18, Align.LEFT);
        red_bold_centre_huge = generatePaint(255,0,0, Typeface.DEFAULT_BOLD, 33, Align.CENTER);
        green_bold_centre_medium = generatePaint(5,70,138, Typeface.DEFAULT_BOLD, 22, Align.CENTER);
        green_bold_centre_small= generatePaint(5,70,138, Typeface.DEFAULT_BOLD, 17, Align.CENTER);
        black_bold_centre_medium = generatePaint(0,0,0, Typeface.DEFAULT_BOLD, 18, Align.CENTER);
        black_bold_centre_large = generatePaint(0,0,0, Typeface.DEFAULT_BOLD, 26, Align.CENTER);
        arriva_bold_centre_large = generatePaint(2,113,132, Typeface.DEFAULT_BOLD, 26, Align.CENTER);
        red_bold_centre_large = generatePaint(255,0,0, Typeface.DEFAULT_BOLD, 26, Align.CENTER);
        titleFont = generatePaint(5,70,138, Typeface.DEFAULT_BOLD, 26, Align.CENTER);
        titleFont2 = generatePaint(5,70,138, Typeface.DEFAULT_BOLD, 26, Align.CENTER);
        dayTextNormal = generatePaint(255,255,255, Typeface.DEFAULT_BOLD, 18, Align.CENTER);
        dayTextSmall = generatePaint(255,255,255, Typeface.DEFAULT_BOLD, 16, Align.CENTER);
        
        
        // Only name the ticket if it's NOT the preview ticket.
        if (Global.activeticket_isPreview != true) {

            // A '+' in the zone code is shown as '&'.
            pseudoZone = TicketCosmos.getZoneDisplayName(Global.activeTicket.getZone().replace("+", "&"), 
    				Global.activeticket_traveller, Global.activeticket_period);    
            
            backGroundPaint = new Paint();
            // The traveller type picks the background colour, with white for any type other than
            // Student or Child.
            if(Global.activeticket_traveller.equalsIgnoreCase("Student")) {
         	   backGroundPaint.setARGB(255,231,138,29);
         	  } else if(Global.activeticket_traveller.equalsIgnoreCase("Child")) {
         	   backGroundPaint.setARGB(255,169,208,249);
         	  } else {
         	   backGroundPaint.setARGB(255,255,255,255); //"Normal (Adult)"  "OAP"
         	  }
            
            backGroundPaint.setAntiAlias(true);
            
            generateClippingDetails();
            
            // Starts the frame clock here so the first getFrame call measures from now.
            lastTime = SystemClock.elapsedRealtime();
        }
    }
    
    public static void onSizeChanged(int w,int h,int oldw,int oldh) {
    	/*
         * VIEW UNITS RANGE IS:
         * 0->16 (Horizontal)
         * 0->20 (Vertical)
         */
    	X = new int[17];
        Y = new int[21];
        
        // Twenty rows share the height left after reserving 20*scaler pixels; tWidth uses integer
        // division, so w=480 gives 30 and F=(int)19.5=19.
        tHeight = (h - (20 * Global.scaler)) / 20.0f;
        tWidth = w / 16;

        float yOffset = 0;
        F = (int)(tWidth * 0.65f);
        
        // X is filled only for i up to 16 because it has 17 entries.
        for(int i=0; i<21; i++) {
        	if(i <= 16) {
        		X[i] = (int)(tWidth * i);
        	}
        	Y[i] = (int)((tHeight * i) + yOffset);
        }
        
        DisplayMetrics metrics = new DisplayMetrics();
        Global.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        xDpi = metrics.xdpi;
        yDpi = metrics.ydpi;

        // Scale the zone title to fit its length, capped at 30
        double titleSize = Math.floor(metrics.widthPixels * 1.3);
        // Size is 1.3 times the screen width over name length times density: 480 px, 12 characters
        // and density 1.5 give 624/18=34.67, cast to 34, then capped at 30, both multiplied by
        // Global.scaler.
        titleSize /= (Global.activeticket_isPreview ?Global.activeTicket.getZone().length() : pseudoZone.length()) * metrics.density;
        
        titleFont2.setTextSize(Math.min((int)titleSize* Global.scaler, 30*Global.scaler));
        
        // Must follow the grid and titleFont2 setup, since the pre-render reads both.
        preRenderStaticComponents(w,h);
    }
    
    private static void preRenderStaticComponents(int width, int height) {
    	// Everything drawn here stays fixed for the ticket, so it is rendered once per size change
    	// rather than on every frame.
    	Bitmap b = Bitmap.createBitmap(width, height, Config.ARGB_8888);
    	Canvas canvas = new Canvas(b);
    
		// In barcode mode only the conditions line and the side code columns are drawn; the titles
		// are skipped.
		if (barcodeOn) {
			canvas.drawText("Conditions of Carriage apply", X[8], Y[20] + F, dayTextSmall);
		    // Each character of the ticket code goes down both side columns, X[1] and X[15], one
		    // per 2F from Y[5]; a 6-character code ends at Y[5]+10F.
		    for (int i=0;i<Global.activeTicket.getCode().length();i++){
		    	canvas.drawText(Global.activeTicket.getCode().substring(i, i+1), X[1], Y[5] + (F*2)*i, dayTextNormal);
		    	canvas.drawText(Global.activeTicket.getCode().substring(i, i+1), X[15], Y[5] + (F*2)*i, dayTextNormal);
		    }	
		} else {
			
			if (Global.activeticket_isPreview) {
				Bitmap image = BitmapFactory.decodeResource(Global.context.getResources(), R.drawable.ticketprev);
				// The preview image is stretched to fill the whole view, ignoring its aspect
				// ratio.
				canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), new Rect(0,0,width,height), antiAliasPaint);
				canvas.drawText("Tap Screen to Exit", X[8], Y[2]+(F>>1), black_bold_centre_large);
				canvas.drawText("Tap Screen to Exit", X[8],Y[18], black_bold_centre_large); 
				canvas.drawText("Preview", X[8], Y[12] , red_bold_centre_huge);
			} else {
				// Two nested rounded rectangles: the outer one uses arriva_bold_centre_large's
				// colour as a frame, and the inner one, inset by F/2, is filled with the traveller
				// background.
				canvas.drawRoundRect(new RectF(X[2], Y[13]+(F>>1), X[14], Y[19]+(F>>1)), 12, 12, arriva_bold_centre_large);
				canvas.drawRoundRect(new RectF(X[2] + (F>>1), Y[13]+F, X[14] - (F>>1), Y[19]), 9, 9, backGroundPaint);
				canvas.drawText("Conditions of Carriage apply", X[8], Y[20] + F, dayTextSmall);
				canvas.drawText((Global.activeTicket.getAutoActivated() ? "Activated (Auto)" : "Activated"),X[4], Y[9]+(F>>1), red_bold_left_medium);
				canvas.drawText(actDateTime, X[8], Y[11]-(F>>1)-2, green_bold_centre_small);
				canvas.drawText("Exp:" + expDateTime, X[8], Y[13]-F, red_bold_centre_large);
				
			    for (int i=0;i<Global.activeTicket.getCode().length();i++){
			    	canvas.drawText(Global.activeTicket.getCode().substring(i, i+1), X[1], Y[5] + (F*2)*i, dayTextNormal);
			    	canvas.drawText(Global.activeTicket.getCode().substring(i, i+1), X[15], Y[5] + (F*2)*i, dayTextNormal);
			    }
			} 
			
			canvas.drawText(ticketClass, X[8], Y[4]-(F>>1), titleFont);
			canvas.drawText(ticketType, X[8], Y[6]-F, titleFont);
			
			canvas.drawText((Global.activeticket_isPreview ? Global.activeTicket.getZone().replace("+", "&") : pseudoZone.replace("+", "&")),
							X[8], Y[7] + (F>>1), titleFont2);
		
		}
		// staticData keeps the finished image; b serves only as the drawing surface.
		staticData = Bitmap.createBitmap(b);
		System.gc();
    }
    
    public static void checkTicketValidity() {
    	// The latch makes only one alert show per init, and a killed ticket takes precedence over
    	// one not yet active.
    	if(!alertAndContinued) {
    		if (Global.activeticket_KILLED == true) {
        		Global.alertAndContinue("Time Sync Error", "Your phones date/time settings appear to be incorrect.  Please adjust them in order to activate the ticket.", true); 
        		alertAndContinued = true;
    		} else if (Global.activeticket_BEFORE == true) {
        		Global.alertAndContinue("Date Surmount Error", "The activation date on this ticket, is subsequent to the current!", false);
        		alertAndContinued = true;
    		}
    	}
    }
    
	public static void generateNewQRCode() {
		// generateToken calls this after replacing Token, so the QR image always carries the
		// current token with the region, QR expiry date, class and MSISDN.
		QRimage = QRCodeEncoder.renderQRCode("0", 
				Global.activeTicket.getRegion(), 
				Time.getQRExpiryDate(Global.activeTicket.getExpiryDate()), 
				Global.activeTicket.getTicketClass(), 
				Global.activity.Token, 
				Global.activity.MSISDN);
	}
	
    public static void prepareTicketStatus() {
	        time = Time.getTicketTimeString();
	        date = Time.getTicketDateString();
	        generateToken();
	
	        // On expiry the ticket is cleared and every status flag reset, so the branch below
	        // uses only the static clipped value and falls into the unclipped or clipped display.
	        if (Global.activeticket_EXPIRED) {
	        	Global.previousState();
	        	Global.activeTicket = null;
	        	Global.showPopup("Ticket Expired","Sorry the ticket that you were displaying has expired.",false, true);
	        	Global.activeticket_BEFORE = false;
	            Global.activeticket_KILLED = false;
	        	Global.activeticket_EXPIRED = false;
	        } else {
	        	 // The assignment inside the condition stores the ticket's clipped flag; clipping
	        	 // details are regenerated only when it changed to true, while a change to false
	        	 // just updates clipped.
	        	 if(clipped!=Global.activeTicket.clipped && (clipped = Global.activeTicket.clipped))
	        		 generateClippingDetails();
	        }
	        
	        if(Global.activeticket_BEFORE!=true) {
    	     // An unclipped ticket shows a white border, black text and "No Signal"; a clipped one
    	     // keeps its day colour, or takes the current animation frame when flashing.
    	     if (clipped != true) {
    	    	 borderColour = 0xFFFFFF;

    	    	 dayTextNormal.setARGB(0xff, 0x00, 0x00, 0x00); 
    	    	 dayTextSmall.setARGB(0xff, 0x00, 0x00, 0x00); 
    	    	 
    	       day_text  = "No Signal";
    	     } else if(borderFlashing) {
    	       borderColour = getColourByFrame();
    	     }
	        } else {
    	     // Before activation overrides the clipped state with the same white border and black
    	     // text.
    	     borderColour = 0xFFFFFF;

	    	 dayTextNormal.setARGB(0xff, 0x00, 0x00, 0x00); 
	    	 dayTextSmall.setARGB(0xff, 0x00, 0x00, 0x00); 
	    	 
    	     day_text  = "Before Activation";
    	    }
    }
}
