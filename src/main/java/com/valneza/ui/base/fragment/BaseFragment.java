package com.valneza.ui.base.fragment;

import android.support.v4.app.Fragment;

/**
 * The base of the app's screens' fragments (support library).
 */
public abstract class BaseFragment extends Fragment {
}
