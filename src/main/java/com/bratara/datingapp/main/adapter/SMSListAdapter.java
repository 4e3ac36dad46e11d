/*
 * Feeds SMS rows to a ListView from the public data list, binding sender, text and time into
 * recycled row views. Each row's delete button carries its position as a tag. A click reads that
 * tag back and asks for confirmation in a modal dialog; on ok it hands the index to the owning
 * fragment's removeMessage, which does the removal. Callers that change data must call
 * notifyDataSetChanged for the list to redraw.
 */
package com.bratara.datingapp.main.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratara.datingapp.R;
import com.bratara.datingapp.main.bean.SMSInfo;
import com.bratara.datingapp.main.fragment.FragmentSMS;

import java.util.ArrayList;

/**
 * Lists SMSInfo rows for a FragmentSMS: number, text and time. The delete button asks for
 * confirmation before FragmentSMS.removeMessage removes the SMS.
 */
public class SMSListAdapter extends BaseAdapter {

	private FragmentSMS fragment = null;
	public ArrayList<SMSInfo> data = null;
	private LayoutInflater inflater = null;

	/**
	 * Global.MSG_TYPE_INBOX while the inbox is shown, MSG_TYPE_SENT for the sent box.
	 */
	public int msgType = 0;

	/**
	 * The fragment must be attached here, because getActivity() returns null otherwise.
	 */
	public SMSListAdapter(FragmentSMS fragment) {
		this.fragment = fragment;
		inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		data = new ArrayList<SMSInfo>();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift after a row is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// Inflates only when the list has no recycled row to offer; otherwise the old row's views
		// are overwritten below.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.list_sms_item, null);
		}

		SMSInfo sms = data.get(position);
		((TextView) vi.findViewById(R.id.lblSmsFrom)).setText(sms.smsfrom);
		((TextView) vi.findViewById(R.id.lblSmsMessage)).setText(sms.smsmessage);
		((TextView) vi.findViewById(R.id.lblSmsTime)).setText(sms.timestamp);

		TextView btnSmsDelete = (TextView) vi.findViewById(R.id.btnSmsDelete);
		// The tag is reset on every bind, so a recycled row reports its current position, not the
		// one it first showed.
		btnSmsDelete.setTag(position);
		btnSmsDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final int index = Integer.parseInt(v.getTag().toString());
				AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
				// The dialog is not cancelable, so only ok or cancel closes it; cancel has no
				// listener and just dismisses.
				builder.setTitle("confirm delete")
				       .setMessage("Are you sure want to delete SMS?")
				       .setCancelable(false)
				       .setPositiveButton("ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								fragment.removeMessage(index);
							}
						})
				       .setNegativeButton("cancel", null);
				builder.create().show();
			}
		});

		return vi;
	}
}
