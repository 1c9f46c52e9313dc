/*
 * Stand-in for the Baidu navigation SDK (com.baidu.navisdk.adapter), a host program that is not
 * rebuilt: init reports a failed key check, then initSuccess; launchNavigator plans between the two
 * nodes (refusing what cannot be planned); the guidance view shows where the route goes.
 */
package com.baidu.navisdk.adapter;

public interface BNOuterTTSPlayerCallback {

    int getTTSState();

    int playTTSText(String speech, int preempt);

    void phoneCalling();

    void phoneHangUp();

    void initTTSPlayer();

    void releaseTTSPlayer();

    void stopTTS();

    void resumeTTS();

    void pauseTTS();
}
