/*
 * Inflates the main menu layout for its host activity with attachToRoot false, leaving the
 * fragment manager to add the view; it holds no state and no listeners.
 */
package com.bratara.datingapp.main.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratara.datingapp.R;

/**
 * Main menu. txtBalance shows the credit; each button calls an ActivityMainWindow method through android:onClick.
 */
public class FragmentMainWindow extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main_window, container, false);
	}
}
