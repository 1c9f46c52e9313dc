/*
 * Callbacks for an action finishing with a key, failing with an error code, scanning being in
 * progress, and a key being found.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

public interface MDActionListener {
    void onComplete(int action, MDVirtualKey key);

    void onError(int action, int errorCode);

    void scaningDevices();

    void findAvaliableKey(MDVirtualKey key);
}
