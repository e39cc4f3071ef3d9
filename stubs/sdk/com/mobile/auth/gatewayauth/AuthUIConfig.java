// Stand-in for the carrier one-tap SDK's AuthUIConfig: the auth page's look, built by its Builder.
// Every setter stores its value; the plain page uses the login button text, the privacy state and
// the two privacy names (image paths, offsets, colours and the privacy alert are stored only).
package com.mobile.auth.gatewayauth;

/**
 * Holds the auth page's settings in package-private fields that LoginAuthActivity reads directly,
 * with no getters; the Builder fills one instance made up front, and create returns that same
 * object each time, so a setter called after create still changes a config already handed out.
 */
public class AuthUIConfig {
    boolean navHidden;
    int statusBarColor;
    boolean lightColor;
    String authPageActInEnter;
    String authPageActInExit;
    String authPageActOutEnter;
    String authPageActOutExit;
    String pageBackgroundPath;
    String logoImgPath;
    int logoOffsetY;
    int logoWidth;
    int logoHeight;
    int sloganTextSizeDp;
    int sloganTextColor;
    int sloganOffsetY;
    int numberColor;
    int numberSizeDp;
    int numFieldOffsetY;
    String logBtnText;
    int logBtnTextColor;
    String logBtnBackgroundPath;
    int logBtnOffsetY;
    boolean switchAccHidden;
    String appPrivacyOneName;
    String appPrivacyOneUrl;
    String appPrivacyTwoName;
    String appPrivacyTwoUrl;
    int appPrivacyColorBase;
    int appPrivacyColorLink;
    boolean privacyState;
    String checkedImgPath;
    String uncheckedImgPath;
    int checkBoxWidth;
    int checkBoxHeight;
    int privacyOffsetY;
    boolean privacyAlertIsNeedShow;
    boolean privacyAlertIsNeedAutoLogin;
    boolean privacyAlertMaskIsNeedShow;
    int privacyAlertAlignment;
    int privacyAlertWidth;
    int privacyAlertHeight;
    int privacyAlertBackgroundColor;
    int[] privacyAlertCornerRadiusArray;
    int privacyAlertTitleTextSize;
    int privacyAlertTitleOffsetY;
    int privacyAlertTitleColor;
    int privacyAlertContentTextSize;
    int privacyAlertContentHorizontalMargin;
    int privacyAlertContentVerticalMargin;
    int privacyAlertContentColor;
    int privacyAlertContentBaseColor;
    String privacyAlertBtnContent;
    int privacyAlertBtnWidth;
    int privacyAlertBtnHeigth;
    int privacyAlertBtnTextSize;
    String privacyAlertBtnBackgroundImgPath;
    int privacyAlertBtnTextColor;
    boolean privacyAlertCloseBtnShow;

    public static class Builder {
        private final AuthUIConfig c = new AuthUIConfig();

        public Builder setNavHidden(boolean v) { c.navHidden = v; return this; }
        public Builder setStatusBarColor(int v) { c.statusBarColor = v; return this; }
        public Builder setLightColor(boolean v) { c.lightColor = v; return this; }

        public Builder setAuthPageActIn(String enter, String exit) {
            c.authPageActInEnter = enter;
            c.authPageActInExit = exit;
            return this;
        }

        public Builder setAuthPageActOut(String enter, String exit) {
            c.authPageActOutEnter = enter;
            c.authPageActOutExit = exit;
            return this;
        }

        public Builder setPageBackgroundPath(String v) { c.pageBackgroundPath = v; return this; }
        public Builder setLogoImgPath(String v) { c.logoImgPath = v; return this; }
        public Builder setLogoOffsetY(int v) { c.logoOffsetY = v; return this; }
        public Builder setLogoWidth(int v) { c.logoWidth = v; return this; }
        public Builder setLogoHeight(int v) { c.logoHeight = v; return this; }
        public Builder setSloganTextSizeDp(int v) { c.sloganTextSizeDp = v; return this; }
        public Builder setSloganTextColor(int v) { c.sloganTextColor = v; return this; }
        public Builder setSloganOffsetY(int v) { c.sloganOffsetY = v; return this; }
        public Builder setNumberColor(int v) { c.numberColor = v; return this; }
        public Builder setNumberSizeDp(int v) { c.numberSizeDp = v; return this; }
        public Builder setNumFieldOffsetY(int v) { c.numFieldOffsetY = v; return this; }
        public Builder setLogBtnText(String v) { c.logBtnText = v; return this; }
        public Builder setLogBtnTextColor(int v) { c.logBtnTextColor = v; return this; }
        public Builder setLogBtnBackgroundPath(String v) { c.logBtnBackgroundPath = v; return this; }
        public Builder setLogBtnOffsetY(int v) { c.logBtnOffsetY = v; return this; }
        public Builder setSwitchAccHidden(boolean v) { c.switchAccHidden = v; return this; }

        public Builder setAppPrivacyOne(String name, String url) {
            c.appPrivacyOneName = name;
            c.appPrivacyOneUrl = url;
            return this;
        }

        public Builder setAppPrivacyTwo(String name, String url) {
            c.appPrivacyTwoName = name;
            c.appPrivacyTwoUrl = url;
            return this;
        }

        public Builder setAppPrivacyColor(int base, int link) {
            c.appPrivacyColorBase = base;
            c.appPrivacyColorLink = link;
            return this;
        }

        public Builder setPrivacyState(boolean v) { c.privacyState = v; return this; }
        public Builder setCheckedImgPath(String v) { c.checkedImgPath = v; return this; }
        public Builder setUncheckedImgPath(String v) { c.uncheckedImgPath = v; return this; }
        public Builder setCheckBoxWidth(int v) { c.checkBoxWidth = v; return this; }
        public Builder setCheckBoxHeight(int v) { c.checkBoxHeight = v; return this; }
        public Builder setPrivacyOffsetY(int v) { c.privacyOffsetY = v; return this; }
        public Builder setPrivacyAlertIsNeedShow(boolean v) { c.privacyAlertIsNeedShow = v; return this; }
        public Builder setPrivacyAlertIsNeedAutoLogin(boolean v) { c.privacyAlertIsNeedAutoLogin = v; return this; }
        public Builder setPrivacyAlertMaskIsNeedShow(boolean v) { c.privacyAlertMaskIsNeedShow = v; return this; }
        public Builder setPrivacyAlertAlignment(int v) { c.privacyAlertAlignment = v; return this; }
        public Builder setPrivacyAlertWidth(int v) { c.privacyAlertWidth = v; return this; }
        public Builder setPrivacyAlertHeight(int v) { c.privacyAlertHeight = v; return this; }
        public Builder setPrivacyAlertBackgroundColor(int v) { c.privacyAlertBackgroundColor = v; return this; }
        public Builder setPrivacyAlertCornerRadiusArray(int[] v) { c.privacyAlertCornerRadiusArray = v; return this; }
        public Builder setPrivacyAlertTitleTextSize(int v) { c.privacyAlertTitleTextSize = v; return this; }
        public Builder setPrivacyAlertTitleOffsetY(int v) { c.privacyAlertTitleOffsetY = v; return this; }
        public Builder setPrivacyAlertTitleColor(int v) { c.privacyAlertTitleColor = v; return this; }
        public Builder setPrivacyAlertContentTextSize(int v) { c.privacyAlertContentTextSize = v; return this; }
        public Builder setPrivacyAlertContentHorizontalMargin(int v) { c.privacyAlertContentHorizontalMargin = v; return this; }
        public Builder setPrivacyAlertContentVerticalMargin(int v) { c.privacyAlertContentVerticalMargin = v; return this; }
        public Builder setPrivacyAlertContentColor(int v) { c.privacyAlertContentColor = v; return this; }
        public Builder setPrivacyAlertContentBaseColor(int v) { c.privacyAlertContentBaseColor = v; return this; }
        public Builder setPrivacyAlertBtnContent(String v) { c.privacyAlertBtnContent = v; return this; }
        public Builder setPrivacyAlertBtnWidth(int v) { c.privacyAlertBtnWidth = v; return this; }
        public Builder setPrivacyAlertBtnHeigth(int v) { c.privacyAlertBtnHeigth = v; return this; }
        public Builder setPrivacyAlertBtnTextSize(int v) { c.privacyAlertBtnTextSize = v; return this; }
        public Builder setPrivacyAlertBtnBackgroundImgPath(String v) { c.privacyAlertBtnBackgroundImgPath = v; return this; }
        public Builder setPrivacyAlertBtnTextColor(int v) { c.privacyAlertBtnTextColor = v; return this; }
        public Builder setPrivacyAlertCloseBtnShow(boolean v) { c.privacyAlertCloseBtnShow = v; return this; }

        public AuthUIConfig create() {
            return c;
        }
    }
}
