/* STAND-IN: quarter 4 of the erased placeholder firmware image (see MBWBLUE2_P0Update). */
package com.velvemex.mbusracxv2;

final class MBWBLUE2_P4Update {
	final int[] FWCode = MBWBLUE2_P0Update.Erased();
}
