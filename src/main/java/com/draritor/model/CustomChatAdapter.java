/*
 * Feeds a ListView from a ChatMessage list held by reference, so changes to that list show once
 * the view redraws. Each row gets name, text and time, and is aligned and coloured by whether the
 * message is the user's own.
 */
package com.draritor.model;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draritor.vp.R;

import java.util.ArrayList;

/** One row a chat message; own messages stand on the right on their own colour. */
public class CustomChatAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ChatMessage> messages;

	public CustomChatAdapter(Context context, ArrayList<ChatMessage> messages) {
		this.context = context;
		this.messages = messages;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A recycled row is reused and only a missing one is inflated; false leaves attaching to
		// the ListView.
		if (rowView == null) {
			rowView = LayoutInflater.from(context).inflate(R.layout.chat_listitem, parent, false);
		}
		ChatMessage message = messages.get(position);
		((TextView) rowView.findViewById(R.id.tvChatUsername)).setText(message.getUsername());
		((TextView) rowView.findViewById(R.id.tvChatMessage)).setText(message.getMsg());
		((TextView) rowView.findViewById(R.id.tvChatTime)).setText(message.getTime());
		LinearLayout row = (LinearLayout) rowView.findViewById(R.id.llChatMessage);
		// Alignment and colour are set on every call, so a recycled row never keeps the look of
		// the message it showed before.
		row.setGravity(message.isOwn() ? Gravity.RIGHT : Gravity.LEFT);
		row.setBackgroundColor(context.getResources().getColor(message.isOwn() ? R.color.ownMessage : R.color.white));
		return rowView;
	}
}
