/*
 * Inflates the login form's layout and does nothing else; it keeps no state and sets no listeners,
 * so every action lives in the host activity.
 */
package com.bratara.datingapp.login.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratara.datingapp.R;

/**
 * Login form. Its buttons call LoginActivity.onClickLogin and onClickSignUp through android:onClick.
 */
public class FragmentLog extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_log, container, false);
	}
}
