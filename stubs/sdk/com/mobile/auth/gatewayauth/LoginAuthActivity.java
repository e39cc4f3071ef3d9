// Stand-in for the carrier one-tap SDK's auth page (LoginAuthActivity): a plain page built in code
// with the masked device number, the login button, the privacy check box and the registered
// custom views. Login hands out a token carrying the number; back cancels.
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.UUID;

/**
 * Builds the auth page in code from the shared PhoneNumberAuthHelper and reports back through it.
 * The page finishes at once unless it has a number and the helper's newest request id. Otherwise
 * it registers itself as the helper's page. A checked login posts the token "pns-" plus the number
 * plus a random hex nonce, and back reports a cancel. Of uiConfig it uses only the login text, the
 * privacy names and the privacy state.
 */
public class LoginAuthActivity extends Activity {
    static final String EXTRA_NUMBER = "number";
    static final String EXTRA_REQUEST = "request";

    private PhoneNumberAuthHelper helper;
    private String number;
    private CheckBox checkBox;
    private Button loginButton;
    private TextView loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = PhoneNumberAuthHelper.current();
        number = getIntent().getStringExtra(EXTRA_NUMBER);
        if (helper == null || number == null || getIntent().getIntExtra(EXTRA_REQUEST, 0) != helper.pageRequest) {
            finish();
            return;
        }
        helper.page = this;
        AuthUIConfig ui = helper.uiConfig != null ? helper.uiConfig : new AuthUIConfig();

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(48, 200, 48, 0);
        TextView numberView = new TextView(this);
        numberView.setText(mask(number));
        body.addView(numberView);
        loginButton = new Button(this);
        loginButton.setText(ui.logBtnText != null ? ui.logBtnText : "本机号码一键登录");
        loginButton.setOnClickListener(v -> onLoginClick());
        body.addView(loginButton);
        loading = new TextView(this);
        loading.setText("正在登录…");
        loading.setVisibility(View.GONE);
        body.addView(loading);
        checkBox = new CheckBox(this);
        checkBox.setText("我已阅读并同意" + nonNull(ui.appPrivacyOneName) + "和" + nonNull(ui.appPrivacyTwoName));
        checkBox.setChecked(ui.privacyState);
        body.addView(checkBox);

        RelativeLayout root = new RelativeLayout(this);
        root.addView(body, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (AuthRegisterViewConfig config : helper.customViews.values()) {
            View view = config.view;
            if (view == null) continue;
            // A view left over from an earlier page is moved onto this one.
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            CustomInterface click = config.customInterface;
            if (click != null) view.setOnClickListener(v -> click.onClick(this));
            root.addView(view);
        }
        setContentView(root);
        helper.reportSuccess(PhoneNumberAuthHelper.CODE_PAGE_SHOWN, "唤起授权页成功", null);
    }

    private void onLoginClick() {
        boolean checked = checkBox.isChecked();
        AuthUIControlClickListener click = helper.uiClickListener;
        if (click != null) click.onClick("700002", this, "{\"isChecked\":" + checked + "}");
        if (!checked) {
            Toast.makeText(this, "请先阅读并同意服务条款", Toast.LENGTH_SHORT).show();
            return;
        }
        loading.setVisibility(View.VISIBLE);
        loginButton.setEnabled(false);
        String nonce = UUID.randomUUID().toString().replace("-", "");
        helper.reportSuccess(PhoneNumberAuthHelper.CODE_TOKEN, "获取token成功", "pns-" + number + "-" + nonce);
    }

    void hideLoading() {
        loading.setVisibility(View.GONE);
        loginButton.setEnabled(true);
    }

    boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    public void onBackPressed() {
        if (helper.page == this) helper.page = null;
        finish();
        helper.reportFailed(PhoneNumberAuthHelper.CODE_CANCEL, "用户取消");
    }

    @Override
    protected void onDestroy() {
        if (helper != null && helper.page == this) helper.page = null;
        super.onDestroy();
    }

    private static String mask(String n) {
        return n.length() < 7 ? n : n.substring(0, 3) + "****" + n.substring(n.length() - 4);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
