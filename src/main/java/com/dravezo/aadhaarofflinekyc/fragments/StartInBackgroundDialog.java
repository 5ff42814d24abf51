/*
 * Shows a title-less dialog with two choices: carry on, or open the permission-manager screen that
 * MIPermissionUtils supplies. Each button first dismisses the dialog and then reports the choice
 * to the ActionListener given at construction. The host Activity is captured in onAttach so that
 * the settings button can launch that screen for a result on the Activity itself.
 */
package com.dravezo.aadhaarofflinekyc.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dravezo.aadhaarofflinekyc.R;
import com.dravezo.aadhaarofflinekyc.utils.MIPermissionUtils;

public class StartInBackgroundDialog extends DialogFragment {

    public static final String TAG = StartInBackgroundDialog.class.getSimpleName();

    /**
     * Request code for the settings screen's result, which arrives in the host Activity's
     * onActivityResult so it can tell this return from its other requests.
     */
    public static final int REQUEST_MI_START_IN_BG_PERMISSION = 1011;

    private ActionListener actionListener;
    private Activity activity;

    /**
     * The fragment manager re-creates the dialog through this constructor, after a rotation for
     * one. Such a copy has no listener, so it closes itself.
     */
    public StartInBackgroundDialog() {
    }

    public StartInBackgroundDialog(ActionListener listener) {
        actionListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (actionListener == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be an Activity or this cast throws ClassCastException; it is kept for the
        // settings click.
        activity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog alertDialog = new Dialog(getActivity());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogView;
        dialogView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.dialog_enable_auto_start, null);
        alertDialog.setContentView(dialogView);
        if (alertDialog.getWindow() != null) {
            // A transparent window background lets the inflated layout draw its own background
            // instead of the default dialog frame.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView proceed = dialogView.findViewById(R.id.tv_proceed);
        TextView settings = dialogView.findViewById(R.id.tv_settings);
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing with state loss allowed avoids an IllegalStateException if the host
                // has already saved its state.
                dismissAllowingStateLoss();
                actionListener.onProceed();
            }
        });

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
                Intent intent = MIPermissionUtils.getPermissionManagerIntent(getActivity());
                // Launching from the Activity rather than the fragment sends the result to the
                // Activity's onActivityResult with 1011 unchanged.
                activity.startActivityForResult(intent, REQUEST_MI_START_IN_BG_PERMISSION);
                actionListener.onLaunchSettings();
            }
        });
        return alertDialog;
    }

    public interface ActionListener {
        void onProceed();

        void onLaunchSettings();

    }
}
