/*
 * Receives a request's ServerResult in place of a post on the default EventBus.
 */
package com.ralberen.tiexincha.request;

import com.ralberen.tiexincha.result.ServerResult;

public interface ResultCallback {
    void onResult(ServerResult result);
}
