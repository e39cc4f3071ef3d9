// Stand-in for the vivo push SDK's IPushQueryActionListener: the answer to PushClient.getRegId.
package com.vivo.push.listener;

public interface IPushQueryActionListener {
    void onSuccess(String regId);

    void onFail(Integer state);
}
