/*
 * Dialog fragment that asks for a user name and requests a password reset from the Tuku server.
 * newInstance stores an initial user name in the arguments. onCreateView inflates the layout and
 * binds the field and the two buttons, and onViewCreated fills the field and wires the buttons.
 * Pressing OK with an empty field only marks the field with an error. Otherwise a progress dialog
 * stays up until the proxy calls back, and the fragment closes only on success.
 */
package com.seltevo.tukuoroclient;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.seltevo.tukuoroclient.TukuProxy.TukuServiceProxy;
import com.seltevo.tukuoroclient.TukuProxy.TukuServiceProxyFactory;
import com.seltevo.tukuoroclient.settings.SettingsAccess;
import com.seltevo.tukuoroclient.utils.ActivityInstanceUtils;
import com.seltevo.tukuoroclient.utils.BundleBuilder;
import com.seltevo.tukuoroclient.utils.StringUtils;

public class ResetPasswordDialogFragment extends DialogFragment {

    private static class IntentArgs {
        /**
         * The same key writes the argument in newInstance and reads it in onViewCreated, so both
         * always agree.
         */
        public static final String Username = "Username";
    }

    private EditText tfUserName;

    private Button btnCancel;

    private Button btnOk;

    /**
     * Android recreates fragments through this no-argument constructor, so the user name is passed
     * in the arguments Bundle and not as a constructor parameter.
     */
    public ResetPasswordDialogFragment() {
        // Required empty public constructor
    }

    public static ResetPasswordDialogFragment newInstance(String username) {
        ResetPasswordDialogFragment fragment = new ResetPasswordDialogFragment();
        Bundle args = new BundleBuilder()
                .Put(IntentArgs.Username, username)
                .build();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_reset_password_dialog, container, false);

        // The user-name field is the view with id email in this layout.
        tfUserName = (EditText) view.findViewById(R.id.email);
        btnCancel = (Button)view.findViewById(R.id.button_cancel);
        btnOk = (Button)view.findViewById(R.id.button_ok);

        return view;
    }

    @Override
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title is set on the dialog that super creates; it shows only when the fragment is
        // displayed as a dialog.
        Dialog dialog=super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.ResetPasswordDialogTitle);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Arguments are null when the fragment is made with the plain constructor instead of
        // newInstance; the field then stays empty.
        if (getArguments() != null) {
            tfUserName.setText(getArguments().getString(IntentArgs.Username));
        }
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.empty(tfUserName)) {
                    tfUserName.setError(getString(R.string.PleaseEnterYouUserName));
                } else {
                    tfUserName.setError(null);

                    // Created at click time from the current activity and reused by both proxy
                    // callbacks to show the toast.
                    final ActivityInstanceUtils utils = new ActivityInstanceUtils(getActivity());
                    final ProgressDialog pd = utils.buildProgress()
                            .setEndless()
                            .setMessage(R.string.communicating_with_tuku_server)
                            .Show();

                    SettingsAccess settings = new SettingsAccess(getActivity());
                    TukuServiceProxyFactory proxyFactory = new TukuServiceProxyFactory();
                    // A new proxy is made for each click, using the server address read from
                    // settings at that moment.
                    TukuServiceProxy proxy = proxyFactory.GetProxy(getActivity(), settings.getServerAddress());

                    // The field text at click time is sent. Both callbacks dismiss the progress
                    // dialog. On error the fragment stays open, so the user can edit the name and
                    // press OK again.
                    proxy.ResetPassword(
                            tfUserName.getText().toString(),
                            new TukuServiceProxy.ResetPasswordListener() {
                                @Override
                                public void OnSuccess() {
                                    pd.dismiss();
                                    utils.toast(R.string.PasswordResetEmailSent);
                                    dismiss();
                                }

                                @Override
                                public void OnError(Exception err) {
                                    pd.dismiss();
                                    utils.toast(R.string.error_communicating_with_tuku_server);
                                }
                            }
                    );
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes the fragment without contacting the server.
                dismiss();
            }
        });
    }
}
