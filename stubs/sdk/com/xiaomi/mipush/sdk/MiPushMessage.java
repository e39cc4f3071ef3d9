// Stand-in for the Xiaomi push SDK's MiPushMessage: a pushed message; its content is the
// payload the sender put in.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    private final String content;

    public MiPushMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
