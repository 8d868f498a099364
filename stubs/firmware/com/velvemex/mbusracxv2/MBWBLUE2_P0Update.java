/*
 * STAND-IN for the MBWBLUE receiver firmware image, which cannot be had. It describes an erased
 * image: addresses 0 to 0x1FFFF in a 0x20000-byte buffer, every code word 0xFFFFFFFF (the four
 * quarters are MBWBLUE2_P1Update to MBWBLUE2_P4Update). Its version 1.000 lies below every
 * generation 3/4 receiver, so MBWBLUE.BTCMDMBWBLUEFirmwareUpdate never writes it to one.
 */
package com.velvemex.mbusracxv2;

import java.util.Arrays;

final class MBWBLUE2_P0Update {
	final String FWVersion = "1.000";
	final long FWLowAddr = 0x00000L;
	final long FWUprAddr = 0x1FFFFL;
	final long FWBufferlen = 0x20000L;

	/** One quarter of the erased image: FWBufferlen / 4 bytes as 32-bit words. */
	static int[] Erased() {
		int[] Code = new int[0x20000 / 4 / 4];
		Arrays.fill(Code, 0xFFFFFFFF);
		return Code;
	}
}
