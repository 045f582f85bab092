package com.valbedor.audio.uart;

import java.io.Closeable;

/**
 * Exposes the decoding input stream and encoding output stream of one link.
 */
public interface UartSockect extends Closeable {

	UartInputStream getInputStream();
	UartOutputStream getOutputStream();
	
}
