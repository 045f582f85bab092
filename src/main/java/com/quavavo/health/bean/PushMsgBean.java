package com.quavavo.health.bean;

/**
 * Event posted when a push message arrives.
 */
public class PushMsgBean {
}
