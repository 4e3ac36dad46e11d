/*
 * Only inflates fragment_payforit; its buttons' android:onClick handlers run in the host activity,
 * which swaps in the next fragment or starts the purchase page.
 */
package com.bratara.datingapp.main.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratara.datingapp.R;

/**
 * PayForIt screen: the amounts list (FragmentPaymentSettingsPF) or the purchase page, through ActivityMainWindow's handlers.
 */
public class FragmentPayForIt extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_payforit, container, false);
	}
}
