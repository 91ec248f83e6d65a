package com.quanemex.sdk.state;

/**
 * The login states of the SDK. START_LOGIN is set by QuanemexCore on each new instance; the login
 * dialog moves to the others from the result page's status.
 */
public enum QuanemexState {
    START_LOGIN,
    CREATE_ACCOUNT,
    PLAY_BY_QUANEMEX,
    LOAD,
    DIRECT_PLAY,
    ERROR;

    public boolean isDirectPlay() {
        return this == DIRECT_PLAY;
    }

    public boolean isPlayByQuanemex() {
        return this == PLAY_BY_QUANEMEX;
    }

    public boolean isLoad() {
        return this == LOAD;
    }

    public boolean hasError() {
        return this == ERROR;
    }
}
