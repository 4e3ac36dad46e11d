/*
 * Supplies message rows to a list for FragmentMessageBoxs: the fragment fills the public data list
 * and sets msgType, and getView binds each MessageInfo to a reused or newly inflated row view.
 * Tapping a subject passes that message and msgType to ActivityMainWindow.showFragmentMessage.
 * Tapping delete opens a confirmation dialog whose OK button passes the row position to the
 * fragment's removeMessage. The fields message and index are shared by every row and its handlers,
 * which read them when a click happens rather than when the row was bound.
 */
package com.bratara.datingapp.main.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.bratara.datingapp.Global;
import com.bratara.datingapp.R;
import com.bratara.datingapp.main.activity.ActivityMainWindow;
import com.bratara.datingapp.main.bean.MessageInfo;
import com.bratara.datingapp.main.fragment.FragmentMessageBoxs;

import java.util.ArrayList;

public class MessageListAdapter extends BaseAdapter {

  
    /**
     * Used to reach the hosting activity for dialogs and navigation, and to hand deletions back to
     * the fragment.
     */
    private FragmentMessageBoxs fragment=null;
	public ArrayList<MessageInfo> data=null;
    /**
     * Static, so each adapter's constructor replaces the inflater that all instances use.
     */
    private static LayoutInflater inflater=null;

    private MessageInfo message = null;
    
    private int index;
    /**
     * Passed unchanged to showFragmentMessage with each opened message; nothing in this adapter
     * changes it.
     */
    public int msgType = 0;
    
    public MessageListAdapter(FragmentMessageBoxs fragment) {
    	this.fragment = fragment;
        inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Starts empty, so getCount returns 0 until the fragment adds messages.
        data = new ArrayList<MessageInfo>();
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
        // The position doubles as the ID, so an ID names a slot in the list, not a particular
        // message.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A row is inflated only when the list has none to reuse; a reused row keeps its views and
        // gets fresh text, tags and listeners below.
        if(convertView == null) {
            vi = inflater.inflate(R.layout.list_message_item, null);
        }
        
        message = data.get(position);
        TextView txtDate = (TextView) vi.findViewById(R.id.lblMsgDate);
        TextView txtUserName = (TextView) vi.findViewById(R.id.lblMsgUserName);
        TextView txtSubject = (TextView) vi.findViewById(R.id.lblMsgSubject);
                
        // The tag carries this row's position, so the listener can look up the right message at
        // click time; it is reset whenever the row is rebound.
        txtSubject.setTag(position);
        txtSubject.setOnClickListener(new OnClickListener() {
			
        	@Override
            public void onClick(View v) {
            	// This tag is an Integer and the delete tag is a String, so toString followed by
            	// parseInt handles both.
            	index = Integer.parseInt(v.getTag().toString());
            	Log.d("check", "subject click");
            	ActivityMainWindow ac =  (ActivityMainWindow)fragment.getActivity();
            	message = data.get(index);
            	ac.showFragmentMessage(null, message, msgType);
            }
        });

        TextView btnMsgDelete = (TextView) vi.findViewById(R.id.btnMsgDelete);
        btnMsgDelete.setTag("" + position);
        btnMsgDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				index = Integer.parseInt(v.getTag().toString());
				AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
				builder.setTitle("confirm delete")
				       .setMessage("Are you sure want to delete message?")
				       .setCancelable(false)
				       .setPositiveButton("ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Uses the index stored when delete was tapped; Cancel closes the
								// dialog without touching the list.
								fragment.removeMessage(index);
							}
						})
					   .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}); 
				AlertDialog dialog = builder.create();
				dialog.show();
				
			}
        });
        
        
        txtUserName.setText(message.username);
        txtDate.setText(message.posted_date);
        txtSubject.setText(message.subject);
        
        // Set user photo.
        AQuery aq = new AQuery(vi);
        String realPhotoPath = "";
        // An empty photo leaves the path empty, so AQuery has nothing to load and shows the
        // fallback drawable.
        if (message.photo.length() != 0)
        	realPhotoPath = Global.getRealPhotoPath(message.photo);
        // Caches in both memory and file, uses 0 as the target width, and falls back to a
        // placeholder: exactly "Male" gives the male one, while any other value, including an
        // empty gender, gives the female one.
        aq.id(R.id.imgMsgPhoto).image(realPhotoPath, true, true, 0, 
				(message.gender.equals("Male") == true) ? R.drawable.photo_male : R.drawable.photo_female);
        
        return vi;
    }
}
