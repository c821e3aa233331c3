package com.valneza.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valneza.R;
import com.valneza.ui.base.dialog.BaseFragment;

/**
 * A spinner with a message while work runs; closed with DialogUtils.dismiss.
 */
public class LoadingDialog extends BaseFragment {

    private static final String TAG = "loading_dialog";

    public static LoadingDialog newInstance(String message) {
        LoadingDialog dialog = new LoadingDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.loading_dialog, container, false);
        TextView message = view.findViewById(R.id.message);
        message.setText(getArguments() != null ? getArguments().getString("message") : null);
        return view;
    }

    public void show(FragmentManager manager) {
        show(manager, TAG);
    }
}
