/*
 * Lists the tickets in the activity's ticket database as rows, each with a title, a detail line
 * and two buttons. The static hostActivity must be set before the view is built, because the
 * constructor reads it for the data and for the adapter context. setData copies each ticket into a
 * RowData, and TicketAdapter binds each RowData to an inflated new_row layout through a ViewHolder
 * kept in the row's tag. The static refresh rebuilds the data of the most recently constructed
 * list and notifies its adapter.
 */
package com.bravebex.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.ParseException;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bravebex.R;
import com.zaltevio.TMT.util.general.TMTActivity;
import com.zaltevio.TMT.util.tickets.Ticket;

import java.util.List;
import java.util.Vector;

public class TicketListView extends ListView {
	public static TMTActivity hostActivity;
	private LayoutInflater mInflater;
	private Vector<RowData> data;
	TicketAdapter adapter;
	/**
	 * Last list constructed; refresh acts on this one only and does nothing while it is null.
	 */
	private static TicketListView current = null;
	/**
	 * Scratch fields reused by setData for each ticket.
	 */
	private Ticket tmpTicket;
	RowData rd;
	private Paint linePaint;
	Drawable activeDrawable;
	Drawable previewDrawable;
	private Context context;

	public TicketListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		current = this;
		linePaint = new Paint();
		linePaint.setARGB(255, 0, 0, 0);
		linePaint.setStrokeWidth(4 * Global.scaler);
		activeDrawable = context.getResources().getDrawable(
				R.drawable.active);
		previewDrawable = context.getResources().getDrawable(
				R.drawable.button_preview);
		this.context = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		data = new Vector<RowData>();
		setData();
		adapter = new TicketAdapter(hostActivity, R.layout.new_row,
				R.id.title, data);
		setAdapter(adapter);
		setTextFilterEnabled(true);
		setDivider(null);
		setDividerHeight(0);
	}

	private void setData() {
		data.clear();
		// The loop includes getLastIndex, so that value is treated as the last valid index, not a
		// count.
		for (int i = 0; i <= hostActivity.ticketDB.getLastIndex(); i++) {
			try {
				tmpTicket = Global.activity.ticketDB.ticketAt(i);
				rd = new RowData(i, tmpTicket.getListingMajor(),
						tmpTicket.getListingMinor(), tmpTicket);
			} catch (ParseException e) {
				e.printStackTrace();
				continue;
			}
			data.add(rd);
		}
	}

	public static void refresh() {
		if (current != null) {
			current.setData();
			// setData refills the same Vector the adapter wraps, so notifying the adapter is
			// enough for the list to show the new rows.
			current.adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDraw(Canvas c) {
		// Rows are child views drawn after onDraw, so this only paints the white background and,
		// for an empty database, the message.
		c.drawARGB(255, 255, 255, 255);
		if (hostActivity.ticketDB.isEmpty()) {
			c.drawText("You do not possess any tickets at this time.", 8,
					19, Global.black_bold_left_small);
		}
	}

	private class RowData {
		protected int mId;
		protected String mTitle;
		protected String mDetail;
		protected Ticket mRef;

		RowData(int i, String title, String detail, Ticket reference) {
			mId = i;
			mTitle = title;
			mDetail = detail;
			mRef = reference;
		}

		@Override
		public String toString() {
			return mId + " " + mTitle + " " + mDetail;
		}
	}

	/**
	 * Caches a row's child views, looking each one up only on first use.
	 */
	private class ViewHolder {
		private View mRow;
		private TextView title = null;
		private TextView detail = null;
		private ImageButton previewButton = null;
		private ImageButton useButton = null;

		public ViewHolder(View row) {
			mRow = row;
		}

		public TextView gettitle() {
			if (null == title) {
				title = (TextView) mRow.findViewById(R.id.title);
			}
			return title;
		}

		public TextView getdetail() {
			if (null == detail) {
				detail = (TextView) mRow.findViewById(R.id.detail);
			}
			return detail;
		}

		public ImageButton getPreviewButton() {
			if (null == previewButton) {
				previewButton = (ImageButton) mRow
						.findViewById(R.id.button_preview);
			}
			return previewButton;
		}

		public ImageButton getUseButton() {
			if (null == useButton) {
				useButton = (ImageButton) mRow
						.findViewById(R.id.button_use);
			}
			return useButton;
		}
	}

	public class TicketAdapter extends ArrayAdapter<RowData> {

		public TicketAdapter(Context context, int resource,
				int textViewResourceId, List<RowData> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final RowData rowData = this.getItem(position);
			View row = convertView;
			ViewHolder holder = null;

			// Only a fresh row gets a new holder; a recycled convertView already carries one in
			// its tag.
			if (row == null) {
				row = new View(context);

				try {
					row = mInflater.inflate(R.layout.new_row, null);
				} catch (Exception e) {
					e.printStackTrace();
				}

				holder = new ViewHolder(row);
				row.setTag(holder);
			}
			// The background is set on every bind because rows are recycled: odd positions get
			// background_gradient, even ones background_other_gradient.
			row.setBackgroundResource(position % 2 == 1 ? R.drawable.background_gradient
					: R.drawable.background_other_gradient);
			holder = (ViewHolder) row.getTag();
			TextView title = holder.gettitle();
			title.setText(rowData.mTitle);
			TextView detail = holder.getdetail();
			detail.setText(rowData.mDetail);
			ImageButton previewButton = holder.getPreviewButton();
			ImageButton useButton = holder.getUseButton();

			// An activated ticket shows the active image and has its listener cleared, so a
			// recycled row does not keep a preview click from an earlier ticket.
			if (rowData.mRef.getActivated()) {
				previewButton.setBackgroundDrawable(activeDrawable);
				previewButton.setOnClickListener(null);
			} else {
				previewButton.setBackgroundDrawable(previewDrawable);
				previewButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						rowData.mRef.previewMe();
					}
				});
			}
			// The use listener is replaced on every bind so it points at the ticket now shown in
			// this row.
			useButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					rowData.mRef.useMe();
				}
			});

			return row;
		}
	}
}
