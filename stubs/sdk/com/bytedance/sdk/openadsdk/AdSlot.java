// Stand-in for the ad SDK's AdSlot and its Builder: which slot (code id) to load, for which user,
// with the media's extra string.
package com.bytedance.sdk.openadsdk;

public final class AdSlot {
    final String codeId;
    final String userId;
    final String mediaExtra;

    private AdSlot(Builder b) {
        codeId = b.codeId;
        userId = b.userId;
        mediaExtra = b.mediaExtra;
    }

    public static final class Builder {
        private String codeId;
        private String userId;
        private String mediaExtra;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setUserID(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setMediaExtra(String mediaExtra) {
            this.mediaExtra = mediaExtra;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
