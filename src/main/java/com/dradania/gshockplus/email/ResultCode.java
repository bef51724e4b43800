package com.dradania.gshockplus.email;

/**
 * Outcome of a mail check.
 */
public enum ResultCode {
    /** The check ran; a new mail may or may not have been found. */
    SUCCESS,
    /** The server could not be reached or did not answer. */
    NOT_RESPONDING_SERVER,
    /** The server refused the account name or password. */
    INCORRECT_ACCOUNT,
    /** The server does not support what the check needs. */
    UNSUPPORTED_SERVER,
    /** Any other failure. */
    UNKNOWN_ERR,
    /** Mail alerts are off, so nothing was checked. */
    DISABLE_ALERT,
    /** A check is already running; this request was not run. */
    BEFORE_RUNNING,
}
