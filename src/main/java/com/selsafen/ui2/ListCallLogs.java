/*
 * Loads every contacts_log row into memory, highest id first, and lists each with its name, count,
 * number and time. The cursor and the database are closed before the list is shown, so the adapter
 * works only from items. Tapping a row finishes with RESULT_OK and puts that row's number in the
 * "result" extra.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jeoprime.dialer.app.R;
import com.selsafen.db.DatabaseHelper;
import com.selsafen.ui2.model.CallLogItem;

import java.util.ArrayList;

/* The logged calls, newest first; picking one hands its number back to the dial screen. */
public class ListCallLogs extends Activity
{
	final ArrayList<CallLogItem> items = new ArrayList<CallLogItem>();

	protected void onCreate(final Bundle bundle)
	{
		super.onCreate(bundle);
		this.setContentView(R.layout.activity_listview);
		final DatabaseHelper db = new DatabaseHelper(this);
		final Cursor cursor = db.rawQuery("select * from contacts_log ORDER BY _id DESC");
		while (cursor.moveToNext())
		{
			final CallLogItem item = new CallLogItem();
			// The number is read from the contact_id column.
			item.number = cursor.getString(cursor.getColumnIndex("contact_id"));
			item.name = cursor.getString(cursor.getColumnIndex("name"));
			item.count = cursor.getString(cursor.getColumnIndex("count"));
			item.time = cursor.getLong(cursor.getColumnIndex("time"));
			this.items.add(item);
		}
		cursor.close();
		db.close();
		// With no rows the toast shows, but an empty list is still set up and the screen stays
		// open.
		if (this.items.isEmpty())
		{
			Toast.makeText(this, "No call logs", Toast.LENGTH_SHORT).show();
		}
		final ListView listView = (ListView)this.findViewById(R.id.list_view);
		listView.setAdapter(new ArrayAdapter<CallLogItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, this.items)
		{
			public View getView(final int position, final View convertView, final ViewGroup parent)
			{
				// super.getView reuses convertView and fills text1 from the item's toString. Both
				// lines are then overwritten.
				final View view = super.getView(position, convertView, parent);
				// With name null, count "3" and number "9001", the first line is "Unknown  (3)"
				// and the second is "9001   " followed by the time in milliseconds, formatted as
				// yyyy-MM-dd HH:mm.
				final CallLogItem item = this.getItem(position);
				((TextView)view.findViewById(android.R.id.text1)).setText((item.name == null ? "Unknown" : item.name) + "  (" + item.count + ")");
				((TextView)view.findViewById(android.R.id.text2)).setText(item.number + "   " + DateFormat.format("yyyy-MM-dd HH:mm", item.time));
				return view;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				ListCallLogs.this.setResult(RESULT_OK, new Intent().putExtra("result", ListCallLogs.this.items.get(position).number));
				ListCallLogs.this.finish();
			}
		});
	}
}
