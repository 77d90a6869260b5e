/*
 * Checks the form, builds the full account name, and submits a RegisterController to
 * InternetWorksAgent while a progress dialog is shown. The controller's result comes back through
 * mHandler, which dismisses the dialog and, on success, stores the logon in SettingManager and
 * finishes.
 */
package com.sohu.inputmethod.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.sohu.inputmethod.settings.internet.InternetConnection;
import com.sohu.inputmethod.settings.internet.InternetWorksAgent;
import com.sohu.inputmethod.settings.internet.RegisterController;
import com.sohu.inputmethod.sogoupad.R;
import com.sohu.inputmethod.ui.AlertProgressDialog;

/**
 * Creates an account. On success the new user is logged on and the result is 10, as LoginActivity
 * returns after a login.
 */
public class RegisterActivity extends Activity {
    private EditText mUsername;

    private EditText mPassword;

    private EditText mPassword2;

    private EditText mPhone;

    private Spinner mEmails;

    private RegisterController mController;

    private AlertProgressDialog mProgressDialog;

    /**
     * The full account name with the chosen suffix, kept because the success branch must store
     * exactly what was registered.
     */
    private String mUser;

    /**
     * Created on the main thread, so results posted from the controller's onFinish, wherever it
     * runs, are handled where the views and dialog may be touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every result closes the dialog first; an unlisted code closes it and does nothing
            // else.
            mProgressDialog.dismiss();
            switch (msg.what) {
                case InternetConnection.REGISTER_SUCCESS:
                    SettingManager sm = SettingManager.getInstance(RegisterActivity.this);
                    sm.setLogon(true);
                    sm.setUser(mUser);
                    // The password is read again from the field, not kept from the moment of
                    // submission.
                    sm.setPassword(mPassword.getText().toString());
                    Toast.makeText(getApplicationContext(), R.string.msg_reg_success,
                            Toast.LENGTH_LONG).show();
                    // Only success sets a result; failure leaves the activity open for a new try.
                    setResult(10);
                    finish();
                    break;
                case InternetConnection.REGISTER_FAIL:
                    showTip(mController.getErrorMessage());
                    break;
                case InternetConnection.INTERNET_CONNECTION_FAIL:
                    showTip(getString(R.string.msg_internet_fail));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        mUsername = (EditText) findViewById(R.id.reg_username);
        mPassword = (EditText) findViewById(R.id.reg_password);
        mPassword2 = (EditText) findViewById(R.id.reg_password2);
        mPhone = (EditText) findViewById(R.id.reg_phone);
        mEmails = (Spinner) findViewById(R.id.reg_emails);
        mProgressDialog = new AlertProgressDialog(this);
        mProgressDialog.setTitle(R.string.title_register);
        mProgressDialog.setIcon(R.drawable.logo);
        mProgressDialog.setMessage(getString(R.string.msg_wait));
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is shown only after register has made mController, so its
                        // cancel button always has a controller to stop.
                        mController.cancel();
                    }
                });
        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                register();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void register() {
        // The name is trimmed, so a name of spaces counts as empty; the password is used exactly
        // as typed.
        String name = mUsername.getText().toString().trim();
        String password = mPassword.getText().toString();
        if (name.length() == 0) {
            showTip(getString(R.string.txt_empty_username));
        } else if (!password.matches("\\S{6,16}")) {
            showTip(getString(R.string.txt_illegal_password));
        } else if (!password.equals(mPassword2.getText().toString())) {
            showTip(getString(R.string.txt_diff_password));
        } else {
            // The spinner position selects the suffix from the same signup_emails array, so the
            // array and the spinner entries must stay in the same order.
            mUser = name + getResources().getStringArray(R.array.signup_emails)[mEmails
                    .getSelectedItemPosition()];
            // A new controller per attempt; the dialog's cancel always stops the latest one.
            mController = new RegisterController(mUser, password, mPhone.getText().toString(), this);
            mController.setOnRegisterListener(new RegisterController.onRegisterListener() {
                public void onStart() {
                }

                public void onFinish(int result) {
                    mHandler.sendEmptyMessage(result);
                }
            });
            mProgressDialog.show();
            InternetWorksAgent.getInstance().submit(mController);
        }
    }

    private void showTip(String tip) {
        Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
    }
}
