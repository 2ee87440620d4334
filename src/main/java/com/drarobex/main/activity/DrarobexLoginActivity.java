/*
 * Drives a screen that either signs a user in or creates an account, chosen by an int mode read
 * from the launching Intent and switched by two tab views. onCreate binds the views and attaches
 * one TextWatcher that re-validates the inputs on every edit and enables the submit button only
 * when they pass. It then calls updateModeTabs to clear the fields and show or hide the
 * mode-specific views. The submit button and the keyboard done action both route to login or
 * register by mode; each shows a cancellable loading dialog, calls the ApiClient singleton, and on
 * the callback dismisses the dialog, posts a toast through the activity handler and finishes on
 * success. The forgotten-password view starts another activity for result, and a RESULT_FIRST_USER
 * answer closes this screen too.
 */
package com.drarobex.main.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.feilun.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.AppContext;
import unnamed.ApkUtils;
import unnamed.ApiClient;
import unnamed.ConfirmDialog;
import unnamed.LoadingDialog;
import unnamed.RequestCallback;
import unnamed.StringDecoder;

public class DrarobexLoginActivity extends BaseActivity {
    /**
     * Intent extra key whose int value selects the starting mode in onCreate; a caller that omits
     * it gets mode 1.
     */
    public static final String modeExtraKey = StringDecoder.decode("", "");
    /**
     * Starts false, so the first tap on the eye button reveals the password; only
     * togglePasswordVisibility changes it.
     */
    public boolean passwordVisible = false;
    public EditText usernameInput;
    public EditText passwordInput;
    /**
     * Optional hint text that is sent only by register; its group is visible only in mode 2.
     */
    public EditText passwordTipsInput;
    public ViewGroup passwordTipsGroup;
    public View forgetPasswordView;
    public TextView accountDescription;
    public ImageView accountIcon;
    public TextView passwordDescription;
    public ImageView passwordIcon;
    public TextView loginModeTab;
    public TextView registerModeTab;
    public ImageView showPasswordButton;
    public Button loginButton;
    public View tipsHelpView;
    // 1 = login, 2 = register
    public int mode = 1;

    /**
     * Applies the opposite state to the current flag, swapping both the transformation method and
     * the icon, then inverts passwordVisible so the next tap undoes it.
     */
    private void togglePasswordVisibility(final View v) {
        if (!passwordVisible) {
            showPasswordButton.setImageResource(R.drawable.login_activity_hide_password_icon);
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            // Puts the cursor after the last character so typing continues at the end after the
            // switch.
            passwordInput.setSelection(passwordInput.getText().length());
        } else {
            showPasswordButton.setImageResource(R.drawable.login_activity_show_password_icon);
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordInput.setSelection(passwordInput.getText().length());
        }
        passwordVisible = !passwordVisible;
    }

    /**
     * One-button dialog explaining the password hint field; its only button just dismisses it.
     */
    private void showPasswordTips(final View v) {
        final ConfirmDialog dialog= ConfirmDialog.create(this);
        dialog.setTitle(R.string.password_tips_help_title);
        dialog.setMessage(getString(R.string.password_tips_help));
        dialog.setPositiveText(getString(R.string.app_make_sure));
        dialog.setOnPositiveButtonClickListener(v1 -> {
            dialog.dismiss();
        });
        dialog.show();
    }
    /**
     * Called from onCreate after setContentView, since the title bar view must already be inflated
     * for findViewById to find it.
     */
    public final void setupBackButton() {
        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrarobexLoginActivity.this.finish();
            }
        });
    }

    /**
     * The loading dialog is shown before the request starts, so a user cancel can call cancelLogin
     * while the request is pending.
     */
    public final void login() {
        LoadingDialog.show(DrarobexLoginActivity.this, getText(
                R.string.login_activity_loading), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ApiClient.getInstance().cancelLogin();
            }
        });
        ApiClient.getInstance().login(usernameInput.getText().toString(),
                passwordInput.getText().toString(), new RequestCallback() {
                    @Override
                    public void onFailure(int code, final String message) {
                        LoadingDialog.dismiss();
                        // The toast is posted through the activity handler so it runs on that
                        // handler's thread whatever thread the callback arrives on.
                        DrarobexLoginActivity.this.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DrarobexLoginActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onSuccess() {
                        LoadingDialog.dismiss();
                        DrarobexLoginActivity.this.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DrarobexLoginActivity.this,
                                        getText(R.string.login_activity_login_success), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                });
    }

    /**
     * Clearing the username and password fires the shared watcher, so the submit button state is
     * recomputed for the empty fields whenever the mode changes.
     */
    public final void updateModeTabs() {
        usernameInput.setText(null);
        passwordInput.setText(null);
        passwordTipsInput.setText(null);
        // A mode other than 1 or 2 matches neither case, leaving tab styling and the visibility of
        // the hint group and forgotten-password view as they were.
        switch (mode) {
            case 1: {
                // Login mode hides the hint field and offers password recovery; the selected tab
                // gets white text and the selected background, the other grey text.
                passwordTipsGroup.setVisibility(View.GONE);
                forgetPasswordView.setVisibility(View.VISIBLE);
                loginModeTab.setTextColor(AppContext.getColor(R.color.white_color));
                loginModeTab.setBackgroundResource(R.drawable.login_left_backgroud_selected
                );
                registerModeTab.setTextColor(AppContext.getColor(R.color.grey_color));
                registerModeTab.setBackgroundResource(R.drawable.login_right_backgroud
                );
                break;
            }
            case 2: {
                passwordTipsGroup.setVisibility(View.VISIBLE);
                forgetPasswordView.setVisibility(View.GONE);
                registerModeTab.setTextColor(AppContext.getColor(R.color.white_color));
                registerModeTab.setBackgroundResource(R.drawable.login_right_backgroud_selected
                );
                loginModeTab.setTextColor(AppContext.getColor(R.color.grey_color));
                loginModeTab.setBackgroundResource(R.drawable.login_left_backgroud
                );
                break;
            }
        }
    }

    /**
     * Same request flow as login, with the hint as an extra argument and cancelRegister as the
     * cancel action.
     */
    public final void register() {
        // A 20-character hint passes here; a 21-character one returns early with the toast, before
        // any loading dialog or request.
        if (passwordTipsInput.getText().toString().length() > 20) {
            Toast.makeText(DrarobexLoginActivity.this, getString(R.string.password_tips_help_toast
            ), Toast.LENGTH_SHORT).show();
            return;
        }
        LoadingDialog.show(DrarobexLoginActivity.this, getText(
                R.string.register_activity_loading), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ApiClient.getInstance().cancelRegister();
            }
        });
        ApiClient.getInstance().register(usernameInput.getText().toString(),
                passwordInput.getText().toString(), passwordTipsInput.getText().toString(), new RequestCallback() {
                    @Override
                    public void onFailure(int code, final String message) {
                        LoadingDialog.dismiss();
                        DrarobexLoginActivity.this.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DrarobexLoginActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onSuccess() {
                        LoadingDialog.dismiss();
                        DrarobexLoginActivity.this.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                        DrarobexLoginActivity.this, getText(R.string.register_activity_login_success), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                });
    }

    /**
     * One button serves both modes, so the click is dispatched on the current mode.
     */
    private void onLoginClick(final View v) {
        if (mode == 1) {
            login();
        } else if (mode == 2) {
            register();
        }
    }

    /**
     * Skips the switch when already in register mode, because updateModeTabs also wipes the inputs
     * and a repeat tap would erase what was typed.
     */
    private void onRegisterClick(final View v) {
        if (mode != 2) {
            mode = 2;
            updateModeTabs();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is the one used to start the forgotten-password screen; only a
        // RESULT_FIRST_USER answer from it closes this screen.
        if (requestCode == 100) {
            if (resultCode == RESULT_FIRST_USER) {
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setupBackButton();
        // Only the updateModeTabs call near the end of onCreate applies this mode to the views,
        // after every view is bound.
        mode = getIntent().getIntExtra(modeExtraKey, 1);

        usernameInput = findViewById(R.id.login_activity_username);
        tipsHelpView = findViewById(R.id.login_activity_tips_help_view);
        passwordInput = findViewById(R.id.login_activity_password);
        passwordTipsInput = findViewById(R.id.login_activity_password_tips);
        passwordTipsGroup = findViewById(R.id.login_activity_password_tips_group);
        passwordDescription = findViewById(R.id.login_activity_password_description);
        accountDescription = findViewById(R.id.login_activity_account_description);
        passwordIcon = findViewById(R.id.login_activity_password_icon);
        accountIcon = findViewById(R.id.login_activity_account_icon);
        forgetPasswordView = findViewById(R.id.login_activity_forget_password);
        loginModeTab = findViewById(R.id.login_activity_login_model);
        registerModeTab = findViewById(R.id.login_activity_register_model);

        showPasswordButton = findViewById(R.id.login_activity_show_password);
        showPasswordButton.setOnClickListener(v -> togglePasswordVisibility(v));

        tipsHelpView.setOnClickListener(v -> showPasswordTips(v));

        loginButton = findViewById(R.id.login_activity_login);
        // Recomputes every check from the current field contents rather than from the edited
        // Editable, so the same result follows no matter which field changed.
        final TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                final boolean passbleAccount = ApkUtils.matchesPattern(usernameInput.getText().toString());
                final boolean passblePassword = ApkUtils.isLongEnough(passwordInput.getText().toString());
                // The hint is acceptable when blank or shorter than 20 characters: 19 characters
                // pass, 20 fail.
                final boolean passblePasswordTips = ApkUtils.isBlank(passwordTipsInput.getText().toString()) || passwordTipsInput.getText().toString().length() < 20;
                boolean passbleAll = false;
                if (passbleAccount && passblePassword && passblePasswordTips) {
                    passbleAll = true;
                }
                // Only the account and password rows get colour and icon feedback; the hint result
                // affects just the button.
                if (passbleAccount) {
                    accountDescription.setTextColor(AppContext.getColor(R.color.tips_right));
                    accountIcon.setImageResource(R.drawable.param_right_icon);
                } else {
                    accountDescription.setTextColor(AppContext.getColor(R.color.main_color));
                    accountIcon.setImageResource(R.drawable.param_error_icon);
                }
                if (passblePassword) {
                    passwordDescription.setTextColor(AppContext.getColor(R.color.tips_right));
                    passwordIcon.setImageResource(R.drawable.param_right_icon);
                } else {
                    passwordDescription.setTextColor(AppContext.getColor(R.color.main_color));
                    passwordIcon.setImageResource(R.drawable.param_error_icon);
                }

                // The done-key listener checks isEnabled before submitting, so this flag gates
                // both the click and the keyboard paths.
                loginButton.setEnabled(passbleAll);
                if (!passbleAll) {
                    loginButton.setTextColor(AppContext.getColor(R.color.grey1_color));
                } else {
                    loginButton.setTextColor(Color.WHITE);
                }
            }
        };
        usernameInput.addTextChangedListener(watcher);
        passwordInput.addTextChangedListener(watcher);
        // Attached to the password and hint fields so pressing done on the keyboard submits in the
        // current mode, but only while the button is enabled.
        final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (mode == 1) {
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            && loginButton.isEnabled()) {
                        login();
                    }
                } else if (mode == 2) {
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            && loginButton.isEnabled()) {
                        register();
                    }
                }
                // Reports the action as not consumed, so the framework's default handling for it
                // still runs.
                return false;
            }
        };
        passwordInput.setOnEditorActionListener(editorActionListener);
        passwordTipsInput.setOnEditorActionListener(editorActionListener);
        loginButton.setOnClickListener(v -> onLoginClick(v));
        findViewById(R.id.login_activity_register_model).setOnClickListener(v -> onRegisterClick(v));

        // Mirrors onRegisterClick for login mode, again skipping the reset when already selected.
        findViewById(R.id.login_activity_login_model).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mode != 1) {
                    mode = 1;
                    updateModeTabs();
                }
            }
        });
        // Runs after the watcher and every view are in place, so the cleared fields are validated
        // and the tabs match the mode taken from the Intent.
        updateModeTabs();

        findViewById(R.id.login_activity_forget_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Uses request code 100, which onActivityResult checks for.
                startActivityForResult(new Intent(DrarobexLoginActivity.this, DrarobexForgetPasswordActivity.class), 100);
                overridePendingTransition(R.anim.loop_push_left_in, R.anim.loop_push_left_out);
            }
        });
    }


}
