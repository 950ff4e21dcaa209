/*
 * Models one stored ticket: its descriptive strings, purchase, activation and expiry times, and
 * flags, with a fixed binary layout that getHEX and setHEX wrap as hex text. The touched, useMe
 * and previewMe methods copy the ticket into the shared activeticket_* fields inherited from
 * ApplicationFramework before switching the host activity to state 302. Activating a ticket stamps
 * the current time, derives the expiry through Time, saves the ticket database and can expire
 * other tickets. autoClipTicket compares ticketClippedDate with today's yyyyMMdd string to decide
 * whether PMHandler action 10 runs. drawTicket paints one list row whose button positions match
 * the x thresholds in touched.
 */
package com.zaltevio.TMT.util.tickets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;

import com.zaltevio.TMT.util.chrono.Time;
import com.zaltevio.TMT.util.crypto.Hex;
import com.zaltevio.TMT.util.general.ApplicationFramework;
import com.zaltevio.TMT.util.server.PMHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

public class Ticket extends ApplicationFramework {
	
	private String Region = "";
	private String Zone = "";
	private String Class = "";
	private String Type = "";
	private String Code = "";
	private long ActivationDate = 0;
	private long PurchaseDate = 0;
	private long ExpiryDate = 0;
	private boolean Activated = false;
	
	/**
	 * Compared with getCurrentDate's yyyyMMdd text in autoClipTicket, so the initial "INACTIVE"
	 * never matches and the first clip check always runs the action.
	 */
	public String ticketClippedDate = "INACTIVE";
	private boolean AutoActivated = false;
	private boolean WeekendFreedom = false;
	public boolean clipped = false;
	private String Rule = "";
	/**
	 * Serialised with writeShort, so only values from -32768 to 32767 survive a round trip through
	 * Serialise and DeSerialise; SeqNo follows the same rule.
	 */
	private int ExpiryDays = 0;
	private int SeqNo = 0;
	private long FixedStartDate = 0;
	private long FixedEndDate = 0;
	private String expDateString = "";
	

	public Ticket() {
		
	}
	
	/**
	 * Fields not read because the buffer is short or malformed keep their initial defaults, since
	 * DeSerialise stops silently at the first failure.
	 */
	public Ticket(byte[] buffer) {
		DeSerialise(buffer);
	}
	
	public void setExpiryDays(int v) {
		this.ExpiryDays = v;
	}
	
	public int getExpiryDays()
	{
		return this.ExpiryDays;
	}

	public void setSequenceNumber(int v) {
		this.SeqNo = v;
	}
	
	public int getSequenceNumber()
	{
		return this.SeqNo;
	}

	/**
	 * @param v the expDateString to set
	 */
	public void setExpiryDateString(String v) {
		this.expDateString = v;
	}

	/**
	 * @return the expDateString
	 */
	public String getExpiryDateString() {
		return this.expDateString;
	}
	
	public void setFixedStartDate(long v) {
		this.FixedStartDate = v;
	}
	
	public long getFixedStartDate()
	{
		return this.FixedStartDate;
	}

	public void setFixedEndDate(long v) {
		this.FixedEndDate = v;
	}
	
	public long getFixedEndDate()
	{
		return this.FixedEndDate;
	}

	
	public void setRegion(String val) {
		this.Region = val;
	}
	public String getRegion() {
		return this.Region;
	}
	public void setZone(String val) {
		this.Zone = val;
	}
	public String getZone() {
		return this.Zone;
	}
	public void setTicketClass(String val) {
		this.Class = val;
	}
	public String getTicketClass() {
		return this.Class;
	}
	public void setType(String val) {
		this.Type = val;
	}
	public String getType() {
		return this.Type;
	}
	public void setRule(String val) {
		this.Rule = val;
	}
	public String getRule() {
		return this.Rule;
	}
	public void setCode(String val) {
		this.Code = val;
	}
	public String getCode() {
		return this.Code;
	}
	public void setActivationDate(long val) {
		this.ActivationDate = val;
	}
	public long getActivationDate() {
		return this.ActivationDate;
	}
	public void setPurchaseDate(long val) {
		this.PurchaseDate = val;
	}
	public long getPurchaseDate() {
		return this.PurchaseDate;
	}
	public void setExpiryDate(long val) {
		this.ExpiryDate = val;
	}
	public long getExpiryDate() {
		return this.ExpiryDate;
	}
	public void setActivated(boolean val) {
		this.Activated = val;
	}
	public boolean getActivated() {
		return this.Activated;
	}
	public void setAutoActivated(boolean val) {
		this.AutoActivated = val;
	}
	public boolean getAutoActivated() {
		return this.AutoActivated;
	}
	
	public void setWeekendFreedom(boolean val) {
		this.WeekendFreedom = val;
	}
	public boolean getWeekendFreedom() {
		return this.WeekendFreedom;
	}
	
	public String getHEX() {
		// Hex text of the Serialise bytes, which setHEX reverses, so the two stay compatible only
		// while Serialise and DeSerialise keep the same field order.
		byte[] srec = Serialise();
        String hexRec = new String(Hex.encode(srec));
        return hexRec;
	}
	
	public void setHEX(String value) {
		byte[] unhex = Hex.decode(value);
		DeSerialise(unhex);
	}

    public byte[] Serialise() {
    	System.out.println("Serializing...");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // The field order here is the wire format, and DeSerialise must read in exactly this
        // order; each string is written with a two-byte length prefix.
        try {
        	dos.writeUTF(Region);
        	dos.writeUTF(Zone);
        	dos.writeUTF(Class);
        	dos.writeUTF(Type);
        	dos.writeUTF(Code);
        	dos.writeLong(ActivationDate);
        	dos.writeLong(PurchaseDate);
        	dos.writeLong(ExpiryDate);
        	dos.writeBoolean(Activated);
        	dos.writeBoolean(AutoActivated);
        	dos.writeBoolean(WeekendFreedom);
        	dos.writeBoolean(clipped);
        	dos.writeUTF(ticketClippedDate);
        	dos.writeUTF(Rule);
        	dos.writeShort(ExpiryDays);
        	dos.writeShort(SeqNo);
        	dos.writeLong(FixedStartDate);
        	dos.writeLong(FixedEndDate);
        	dos.writeUTF(expDateString);
        } catch( Exception e) {}
        return baos.toByteArray();  
    }

    public void DeSerialise(byte[] buffer) {
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        DataInputStream dis = new DataInputStream(bais);
        // Reads stop at the first exception, leaving every later field at its previous value.
        try {
        	Region = dis.readUTF();
        	Zone = dis.readUTF();
        	Class = dis.readUTF();
        	Type = dis.readUTF();
        	Code = dis.readUTF();
        	ActivationDate = dis.readLong();
        	PurchaseDate = dis.readLong();
        	ExpiryDate = dis.readLong();
        	Activated = dis.readBoolean();
        	AutoActivated = dis.readBoolean();
        	WeekendFreedom = dis.readBoolean();
        	clipped = dis.readBoolean();
        	ticketClippedDate = dis.readUTF();
        	Rule = dis.readUTF();
        	// readShort sign-extends, so a stored 40000 comes back as -25536.
        	ExpiryDays = dis.readShort();
        	SeqNo = dis.readShort();
        	FixedStartDate = dis.readLong();
        	FixedEndDate = dis.readLong();
        	expDateString = dis.readUTF();
        } catch(Exception e) {}
    }
    
	public void useMe() {
		// Publishes this ticket through the shared activeticket_* fields that the ticket viewer in
		// state 302 reads.
		activeticket_period = getType();
		activeticket_region = getZone();
		activeticket_traveller = getTicketClass();
		activeticket_ticketID = getCode();
		activeticket_expiry = Time.getDisplayDate(getExpiryDate());
		activeticket_date = Time.getDisplayDate(getActivationDate());
		activeTicket = this;
		activeticket_isPreview = false;
		if(Activated) {
			// A true result from checkTime shows the future-activation warning and keeps the
			// viewer closed.
			if(checkTime()){
				AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
			builder.setTitle("Ticket Date Error").setMessage("This ticket appears to have been activated in the future\n\nit will be valid for use on \n" + Time.getDisplayDate(getActivationDate()))
			       .setCancelable(false)
			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();            
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
			}
			else{
				hostActivity.switchState(302, false);	//ticket viewer
				autoClipTicket();

			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
			builder.setTitle(this.getRegion() + " - " + this.getZone() + " " + this.getType())
			       .setMessage("Are you sure you want to activate your ticket?")
			       .setCancelable(false)
			       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        		   
			        		   // activateTicket changes ExpiryDate, so the expiry display text is
			        		   // rebuilt, and checkTime then refreshes activeticket_BEFORE against
			        		   // the new activation time.
			        		   activateTicket();
			        		   activeticket_expiry = Time.getDisplayDate(getExpiryDate());
			        		   checkTime();
			        		   hostActivity.switchState(302, false);	//ticket viewer
			        		   autoClipTicket();
			           }
			       });
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	public void previewMe() {
		activeticket_period = getType();
		activeticket_region = getZone();
		activeticket_traveller = getTicketClass();
		activeticket_ticketID = getCode();
		activeticket_expiry = Time.getDisplayDate(getExpiryDate());
		activeticket_date = Time.getDisplayDate(getActivationDate());
		activeTicket = this;
		// An activated ticket only updates the shared fields; the viewer opens in preview mode
		// only for a ticket that is not yet activated.
		if(!Activated) {
			activeticket_isPreview = true;
			hostActivity.switchState(302, false);	//ticket viewer
		}
	}
	
	public void touched(int x) {
		// With scaler 2, x below 310 is ignored, 310 to 459 previews and 460 or more uses,
		// matching the preview and use bitmaps drawn at 157 and 233 times scaler.
		if(x < (int)(155*scaler)) {
			// touches left of the buttons are ignored
		} else if(x < (int)(230*scaler)) {
			previewMe();
		} else {
			useMe();
		}
	}
	
	public boolean checkTime()
	{
		Date d = new Date();
		Calendar c = Calendar.getInstance();			//current date
		Calendar b = Calendar.getInstance();			//ticket date
		c.setTime(d);
		// Only year, month and day are passed on, so two times on the same calendar day compare
		// the same whatever their time of day.
		Date d1 = new Date(ActivationDate);
		b.setTime(d1);
		// The result is the negation of Time.timePlacement for now against the activation date,
		// and it is stored in shared state as well as returned.
		activeticket_BEFORE = !Time.timePlacement(c.get(Calendar.YEAR), b.get(Calendar.YEAR),
							  c.get(Calendar.MONTH), b.get(Calendar.MONTH),
							  c.get(Calendar.DATE), b.get(Calendar.DATE));
		return activeticket_BEFORE;
	}
	
	private String getCurrentDate()
	{
		Date d = new Date();
		Calendar c = Calendar.getInstance();			//current date
		// Gives yyyyMMdd: Calendar.MONTH counts from 0, so it is padded when below 9 and then
		// incremented; for example, MONTH 2 and DATE 5 give "03" and "05".
		return c.get(Calendar.YEAR) + (c.get(Calendar.MONTH) < 9 ? "0" : "") + (c.get(Calendar.MONTH) + 1) + (c.get(Calendar.DATE) < 10 ? "0" : "") + c.get(Calendar.DATE);
	}
	
	public void autoClipTicket() {
		
		// A ticket not yet clipped today is stored in ticketBox before action 10 runs, so that
		// action reaches this ticket through the shared field.
		if (!this.ticketClippedDate .equals( this.getCurrentDate())) {
			clipped = false;
			ticketBox = this;
			PMHandler.runAction(10);
		} else {
			clipped = true;
		}
		// When the host's clipping option is off, the ticket counts as clipped whatever the date
		// check found.
		clipped =  clipped || !hostActivity.clipping;
	}

	
	public void activateTicket() {
		this.Activated = true;
		// ActivationDate must be set before generateExpiryLong, which receives the whole ticket to
		// compute the expiry.
		this.ActivationDate = System.currentTimeMillis();

		ExpiryDate = Time.generateExpiryLong(this);
		hostActivity.ticketDB.saveTicketDB();
		// Only ticket types containing "Day" trigger expiring others, and only when the host's
		// expireOthers option is on; activation time, code and sequence number are passed to
		// TicketFunctions.
		if(hostActivity.expireOthers && this.getType().indexOf("Day") > -1)
			TicketFunctions.newExpireOtherTickets(this.getActivationDate(),this.getCode(),this.getSequenceNumber());
	}
	
	public String getListingMajor() {
		return getListingMajor(2);
	}
	
	public String getListingMajor(int sub) {
		String purDate = Time.getDisplayDateShort(getPurchaseDate());
		// The class name is cut to at most sub characters, so "Adult" with sub 2 gives "Ad", and
		// the min keeps shorter names from raising an exception.
		return purDate + "-" + getType() + " (" + getTicketClass().subSequence(0, java.lang.Math.min(sub, getTicketClass().length())) + ")";
	}
	
	public String getListingMinor() {
		return getListingMinor(5);
	}
	
	public String getListingMinor(int sub) {
		String tmpRegion;
		try {
			tmpRegion = getRegion();
			String tmpZone = getZone();
			// Both region and zone are cut to at most sub characters; an exception such as a null
			// region yields "NAME ERROR" instead.
			tmpRegion = getRegion().substring(0, Math.min(tmpRegion.length(),sub)) + " - " + tmpZone.substring(0, Math.min(tmpZone.length(),sub));
		} catch(Exception  e) { 
			tmpRegion = "NAME ERROR";
		}
		return tmpRegion;
	}
	
	public void drawTicket(Canvas c, int y, boolean mGrey, boolean selected) {
		// The grey fill is drawn first so that the selection rectangle, when present, is painted
		// over it.
		if(mGrey) {
			c.drawRect(11*scaler, y, c.getWidth() - 11*scaler, y + TICKET_ITEM_HEIGHT, grey);
		}
		
		if(selected) {
			c.drawRect(11*scaler, y, c.getWidth() - 11*scaler, y + TICKET_ITEM_HEIGHT, green_bold_centre_medium);
		}

		String purDate = Time.getDisplayDateShort(getPurchaseDate());
		// Same text as getListingMajor(2), drawn on the row's upper line.
		c.drawText(purDate + "-" + getType() + " (" + getTicketClass().subSequence(0, Math.min(2, getTicketClass().length())) + ")", 16*scaler, y + 18*scaler, black_bold_left_small);
		
		// Region and zone are cut to four characters here, whereas getListingMinor defaults to
		// five.
		c.drawText(this.getRegion().substring(0, Math.min(4, getRegion().length())) + " - " + getZone().subSequence(0, Math.min(4, getZone().length())), 16*scaler, y + 38*scaler, black_bold_left_small);
		c.drawBitmap(button_use, 233*scaler, y + 6*scaler, null);
		// Activated tickets show an "*ACTIVE*" label where the preview button would be, which fits
		// previewMe opening nothing for them.
		if(!Activated) {
			c.drawBitmap(button_preview, 157*scaler, y + 6*scaler, null);
		} else {
			c.drawText("*ACTIVE*", 162*scaler, y + 28*scaler, black_bold_left_small);
		}

	}

}
