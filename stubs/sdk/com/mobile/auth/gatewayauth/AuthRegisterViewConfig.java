// Stand-in for the carrier one-tap SDK's AuthRegisterViewConfig: a custom view the auth page adds to
// its root, with an optional click handler.
package com.mobile.auth.gatewayauth;

import android.view.View;

public class AuthRegisterViewConfig {
    View view;
    int rootViewId;
    CustomInterface customInterface;

    public static class Builder {
        private final AuthRegisterViewConfig c = new AuthRegisterViewConfig();

        public Builder setView(View view) {
            c.view = view;
            return this;
        }

        public Builder setRootViewId(int rootViewId) {
            c.rootViewId = rootViewId;
            return this;
        }

        public Builder setCustomInterface(CustomInterface customInterface) {
            c.customInterface = customInterface;
            return this;
        }

        public AuthRegisterViewConfig build() {
            return c;
        }
    }
}
