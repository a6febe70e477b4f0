/*
 * Binds TransactionRecord items to list_item_record rows, labelling the from, to and amount fields
 * and showing the date as given.
 */
package com.selsafen.ui2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jeoprime.dialer.app.R;
import com.selsafen.ui2.model.TransactionRecord;

import java.util.ArrayList;

/* Shows each transfer: from, to, amount and date. */
public class RecordAdapter extends ArrayAdapter<TransactionRecord>
{
	public RecordAdapter(final Context context, final ArrayList<TransactionRecord> records)
	{
		super(context, R.layout.list_item_record, records);
	}

	public View getView(final int position, View view, final ViewGroup parent)
	{
		// A recycled row is reused, and a new row is inflated only when the list has none to give.
		// attachToRoot is false because the list adds the row itself.
		if (view == null)
		{
			view = LayoutInflater.from(this.getContext()).inflate(R.layout.list_item_record, parent, false);
		}
		// Fields are shown as they are, so a null amount reads "Amount: $null".
		final TransactionRecord record = this.getItem(position);
		((TextView)view.findViewById(R.id.record_from)).setText("From: " + record.fromAccount);
		((TextView)view.findViewById(R.id.record_to)).setText("To: " + record.toAccount);
		((TextView)view.findViewById(R.id.record_amount)).setText("Amount: $" + record.amount);
		((TextView)view.findViewById(R.id.record_date)).setText(record.transferredDate);
		return view;
	}
}
