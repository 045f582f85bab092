/*
 * Shared integer constants: a retry count of 3, a retry period of 5000, a default buffer length,
 * connection states numbered 0 to 3 and message codes 1 to 7.
 */
package com.valbedor.protocol;

public interface State {
	int DEF_TRY_MAX_TIME = 3 ;
	int DEF_TRY_PERIOD = 5 * 1000 ;
	int DEFAULT_BUFFER_LENGTH = 115200 ;
	int STATE_NONE = 0 + 0;
    int STATE_LISTEN = 0 + 1;
    int STATE_CONNECTING = 0 + 2;
    int STATE_CONNECTED = 0 + 3;
    
    int MESSAGE_STATE_CHANGE = 1;
    int MESSAGE_READ = 2;
    int MESSAGE_WRITE = 3;
    int MESSAGE_DEVICE_NAME = 4;
    int MESSAGE_TOAST_FAILED = 5;
    int MESSAGE_TOAST_LOST = 6;
    int MESSAGE_FIND = 7 ;
}
