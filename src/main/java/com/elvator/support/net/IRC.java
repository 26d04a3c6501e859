package com.elvator.support.net;

/**
 * Result codes of the background tasks and network requests.
 */
public interface IRC {
    int RC_OK = 200;
    int RC_NO_NETWORK = -3;
    int RC_EXCEPTION = 1000;
    int RC_NO_BODY = 1002;
}
