/*
 * Lists the stages of one feedback submit, beginning at NOT_STARTED.
 */
package com.evretix.easycamscanner.feedback;

public enum FeedbackStatus {
    NOT_STARTED,
    STARTED,
    SUCCESSFUL,
    ERROR,
    NETWORK_ISSUE
}
