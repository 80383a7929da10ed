/*
 * Callback contract where success delivers an IapModel and failure delivers an index with a
 * product ID.
 */
package com.example.iaplibrary;

import com.example.iaplibrary.model.IapModel;

public interface SubscribeInterface {
    void subscribeSuccess(IapModel iapModel);
    void subscribeError(int index, String productID);
}
