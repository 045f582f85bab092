/*
 * Stand-in for usb-serial-for-android's UsbSerialProber (com.hoho.android.usbserial, not served by
 * the registry): only the members the project calls (a prober built on a ProbeTable, and the default
 * table of FTDI single-port adapters).
 */
package com.hoho.android.usbserial.driver;

public class UsbSerialProber {

    private final ProbeTable probeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        this.probeTable = probeTable;
    }

    public static ProbeTable getDefaultProbeTable() {
        ProbeTable table = new ProbeTable();
        table.addProduct(0x0403, 0x6001, FtdiSerialDriver.class); // FT232R
        table.addProduct(0x0403, 0x6015, FtdiSerialDriver.class); // FT-X
        return table;
    }
}
