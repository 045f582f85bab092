/*
 * Stand-in for usb-serial-for-android's ProbeTable (com.hoho.android.usbserial, not served by the
 * registry): only the members the project calls. Maps a vendor/product ID pair to a driver class.
 */
package com.hoho.android.usbserial.driver;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProbeTable {

    private final Map<Long, Class<? extends UsbSerialDriver>> products = new LinkedHashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        products.put(((long) vendorId << 16) | (productId & 0xFFFF), driverClass);
        return this;
    }
}
