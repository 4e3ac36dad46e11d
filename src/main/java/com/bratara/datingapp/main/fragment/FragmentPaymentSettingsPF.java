/*
 * Shows a screen of eight buttons with fixed amounts. A tap stores the chosen amount as a
 * two-decimal string under the key "payvalue" in the static ActivityMainWindow.payvalue and then
 * starts the PurchaseWebView activity. Every listener runs the same steps with only the amount
 * changed. The amount therefore travels through that shared static field, not through the Intent.
 * The layout must be inflated first, because each button lookup goes through rootView.
 */
package com.bratara.datingapp.main.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.bratara.datingapp.R;
import com.bratara.datingapp.main.activity.ActivityMainWindow;
import com.bratara.datingapp.main.bean.MessageSend;
import com.bratara.datingapp.util.PurchaseWebView;

public class  FragmentPaymentSettingsPF extends Fragment
{
	private View rootView		= null;
	private EditText etSubject	= null;
	private EditText etMessage	= null;
	private ProgressDialog dlg_wait	= null;
    private MessageSend msgSend = null;
	private PurchaseWebView pwebview = null;

	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself. Passing container still lets the layout's root take its layout params.
		rootView = inflater.inflate( R.layout.payment_settings_pf, container, false );
		
		// The layout must hold all eight IDs; otherwise findViewById returns null and the matching
		// setOnClickListener call throws a NullPointerException. Each ID suffix names its amount.
		// Suffixes 25, 50, 150, 300, 500 and 900 are in hundredths, so btnPF150 sends "1.50". The
		// suffixes of btnPF1 and btnPF10 are whole units, sending "1.00" and "10.00".
		Button btn1 = (Button) rootView.findViewById( R.id.btnPF25 );
		Button btn2 = (Button) rootView.findViewById( R.id.btnPF50 );
		Button btn3 = (Button) rootView.findViewById( R.id.btnPF1 );
		Button btn4 = (Button) rootView.findViewById( R.id.btnPF150 );
		Button btn5 = (Button) rootView.findViewById( R.id.btnPF300 );
		Button btn6 = (Button) rootView.findViewById( R.id.btnPF500 );
		Button btn7 = (Button) rootView.findViewById( R.id.btnPF900 );
		Button btn8 = (Button) rootView.findViewById( R.id.btnPF10 );

		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pwebview = new PurchaseWebView();
				// The explicit intent carries no extras, so the amount reaches the purchase screen
				// only through the static holder.
				final Intent intent = new Intent(getActivity(),PurchaseWebView.class);
				// The amount is written before startActivity, so it is already set when the
				// activity is launched. Each later tap overwrites it under the same key, so only
				// the last choice remains.
				ActivityMainWindow.payvalue.putString("payvalue", "0.25");
				startActivity(intent);
			}
		});

		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pwebview = new PurchaseWebView();
				final Intent intent = new Intent(getActivity(),PurchaseWebView.class);
				ActivityMainWindow.payvalue.putString("payvalue", "0.50");
				startActivity(intent);
			}
		});
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pwebview = new PurchaseWebView();
				final Intent intent = new Intent(getActivity(),PurchaseWebView.class);
				ActivityMainWindow.payvalue.putString("payvalue", "1.00");
				startActivity(intent);
			}
		});

		btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pwebview = new PurchaseWebView();
				final Intent intent = new Intent(getActivity(),PurchaseWebView.class);
                ActivityMainWindow.payvalue.putString("payvalue", "1.50");
                startActivity(intent);
			}
		});

		btn5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pwebview = new PurchaseWebView();
				final Intent intent = new Intent(getActivity(),PurchaseWebView.class);
				ActivityMainWindow.payvalue.putString("payvalue", "3.00");
				startActivity(intent);
			}
		});

		btn6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pwebview = new PurchaseWebView();
				final Intent intent = new Intent(getActivity(),PurchaseWebView.class);
				ActivityMainWindow.payvalue.putString("payvalue", "5.00");
				startActivity(intent);
			}
		});

		btn7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pwebview = new PurchaseWebView();
				final Intent intent = new Intent(getActivity(),PurchaseWebView.class);
				ActivityMainWindow.payvalue.putString("payvalue", "9.00");
				startActivity(intent);
			}
		});

		btn8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pwebview = new PurchaseWebView();
				final Intent intent = new Intent(getActivity(),PurchaseWebView.class);
				// This is the largest amount offered, handled with the same steps as the others.
				ActivityMainWindow.payvalue.putString("payvalue", "10.00");
				startActivity(intent);
			}
		});


		// onCreateView re-inflates rootView each time it runs, so the listeners are attached again
		// whenever the fragment's view is recreated.
		return rootView;
	}
}
