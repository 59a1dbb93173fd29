package com.baidu.android.captain;

/**
 * Get Notified when being canceled
 */
interface Cancelable {

    /**
     * Whether the mission should be canceled
     *
     * @return true if canceled
     */
    boolean isCanceled();

    /**
     * Do when the mission is actually being canceled
     */
    void onCancel();
}
