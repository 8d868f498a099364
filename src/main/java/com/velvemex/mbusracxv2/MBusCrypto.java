/*
 * Keeps a 32000-byte key table in an AES-encrypted private file and tries its keys against
 * received data until one gives a valid plaintext. The constructor reads and decrypts the file
 * into KeyArray and checks a CRC32 stored in its last four bytes. If the file is missing or the
 * CRC fails, it lays out a fresh table in memory instead; Destroy and MBusCryptoKeysWrite save the
 * table back. MBusCryptoDecipher walks candidate slots through MBusCryptoGetKey, copies each key
 * into the shared Key array and calls one of the AES-CBC, AES-CTR, CMAC-checked CBC or
 * shift-register routines. Callers set IV, CTRBCndx, AFLStartIndx and AFLMCR before deciphering,
 * because the routines read these public fields directly.
 */
package com.velvemex.mbusracxv2;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every routine works on instance fields (Key, IV, MBCiph, the CMAC buffers) rather than locals,
 * so each call leaves its results and scratch values behind for the next one.
 */
final class MBusCrypto
{
	/**
	 * Scratch copy of the MAC'd region in MBusCryptoCompMAC: at most 280 copied bytes plus 16
	 * padding bytes, which fits in 300.
	 */
	private byte[] WorkBuffer;
	/**
	 * Holds the final MAC block after it is XORed with the subkey in CMAC_K1.
	 */
	private byte[] CMACBlockBuffer1;
	/**
	 * Holds the running chain value of the MAC, and the computed MAC once MBusCryptoCompMAC
	 * finishes.
	 */
	private byte[] CMACBlockBuffer2;

	/**
	 * Candidate key copied from KeyArray by MBusCryptoDecipher. The AES routines use all 16 bytes,
	 * MBusCryptoRealDataDecipher only the first 8, and MBusCryptoKeysWrite zeroes it.
	 */
	public byte[] Key;
	/**
	 * Set by the caller. CBC uses it as is, CTR overwrites byte CTRBCndx, the key derivations take
	 * bytes 2..5, and the shift-register routine XORs bytes 0..11. MBusCryptoKeysRead and
	 * MBusCryptoKeysWrite reset it to all zeros.
	 */
	public byte[] IV;
	public byte[] WorkKey;
	public byte[] WorkIV;
	/**
	 * AES key for the key file; a non-null constructor argument is stored as the same array
	 * reference, not copied.
	 */
	public byte[] KeyFileKey;

	public byte[] WorkCMAC_K1;
	/**
	 * After the derivation steps in MBusCryptoAESCMACDecipher, this no longer holds the subkey of
	 * Key. It holds the second subkey of CMAC_KMAC, which MBusCryptoCompMAC XORs into the final
	 * block.
	 */
	public byte[] CMAC_K1;
	/**
	 * Derived decryption key for cipher type 2, produced by MBusCryptoCalcKEnc.
	 */
	public byte[] CMAC_KEnc;
	public byte[] WorkCMAC_KEnc;
	/**
	 * Derived MAC key, produced by MBusCryptoCalcKMAC and used as WorkKey in MBusCryptoCompMAC.
	 */
	public byte[] CMAC_KMAC;
	public byte[] WorkCMAC_KMAC;
	/**
	 * Absolute index in the input array where the MAC'd region starts; AFLMCR is written
	 * little-endian into bytes 1..4 of both derivation blocks.
	 */
	public int AFLStartIndx;
	public int AFLMCR;

	/**
	 * Index into IV that MBusCryptoAESCTRDecipher replaces with the block number, so it must be in
	 * 0..15.
	 */
	public int CTRBCndx;

	/**
	 * Running value of the table-driven CRC in MBusCryptoAESCTRDecipher; only its low 16 bits are
	 * kept between steps.
	 */
	private int CRCValue16;

	/**
	 * 256 entries, indexed by (high byte of the running CRC XOR data byte) in
	 * MBusCryptoAESCTRDecipher.
	 */
	private int[] CRCTable =
	{
		0, 15717, 31434, 18351, 62868, 51441, 36702, 45627,
		54861, 60200, 44167, 37346, 9177, 7868, 22803, 25718,
		37375, 44186, 60213, 54864, 25707, 22798, 7841, 9156,
		18354, 31447, 15736, 29, 45606, 36675, 51436, 62857,
		7835, 9214, 25681, 22836, 60175, 54890, 37317, 44192,
		51414, 62899, 45596, 36729, 15682, 39, 18312, 31469,
		36708, 45569, 62894, 51403, 31472, 18325, 58, 15711,
		22825, 25676, 9187, 7814, 44221, 37336, 54903, 60178,
		15670, 83, 18428, 31385, 51362, 62919, 45672, 36621,
		60283, 54814, 37297, 44244, 7919, 9098, 25637, 22848,
		44233, 37292, 54787, 60262, 22877, 25656, 9111, 7922,
		31364, 18401, 78, 15659, 36624, 45685, 62938, 51391,
		9133, 7880, 22887, 25602, 54841, 60252, 44275, 37270,
		62944, 51333, 36650, 45647, 116, 15633, 31422, 18395,
		45650, 36663, 51352, 62973, 18374, 31395, 15628, 105,
		25631, 22906, 7893, 9136, 37259, 44270, 60225, 54820,
		31340, 18185, 166, 15811, 36856, 45725, 62770, 51287,
		44065, 37188, 55019, 60302, 22965, 25808, 9087, 7706,
		60307, 55030, 37209, 44092, 7687, 9058, 25805, 22952,
		15838, 187, 18196, 31345, 51274, 62767, 45696, 36837,
		25847, 22930, 7741, 9048, 37219, 44038, 60329, 54988,
		45754, 36831, 51312, 62741, 18222, 31307, 15844, 129,
		62728, 51309, 36802, 45735, 156, 15865, 31318, 18227,
		9029, 7712, 22927, 25834, 54993, 60340, 44059, 37246,
		18266, 31295, 15760, 245, 45774, 36779, 51204, 62817,
		37143, 44146, 60381, 54968, 25731, 23014, 7753, 9004,
		54949, 60352, 44143, 37130, 9009, 7764, 23035, 25758,
		232, 15757, 31266, 18247, 62844, 51225, 36790, 45779,
		22977, 25764, 8971, 7790, 44117, 37168, 54943, 60410,
		36748, 45801, 62790, 51235, 31256, 18301, 210, 15799,
		51262, 62811, 45812, 36753, 15786, 207, 18272, 31237,
		7795, 8982, 25785, 23004, 60391, 54914, 37165, 44104
	};

	private Context MainAppContext;
	/**
	 * Recreated with getInstance and init before every use, so no cipher state carries over from
	 * one call to the next.
	 */
	private Cipher MBCiph;
	private CRC32 CRCC;
	/**
	 * CRC32 kept as an unsigned 32-bit value in a long, as getValue returns it.
	 */
	private long CRCValue;

	private byte[] RDWork;

	/**
	 * Each key region has a byte offset into KeyArray (Start), a slot count from the default
	 * layout (Max) and the number of slots MBusCryptoGetKey searches (Len). Slots are 32 bytes:
	 * the key sits in the first 16 bytes (8 in the 64 region), and manufacturer and serial slots
	 * keep their match bytes at offset 16.
	 */
	public int KeyGeneral128Start;
	public int KeyGeneral128Max;
	public int KeyGeneral128Len;
	public int KeyGeneral64Start;
	public int KeyGeneral64Max;
	public int KeyGeneral64Len;
	public int KeyManufactStart;
	public int KeyManufactMax;
	public int KeyManufactLen;
	public int KeySerialStart;
	public int KeySerialMax;
	public int KeySerialLen;

	/**
	 * Plaintext key table. It holds the regions, then a header of 12 little-endian ints at
	 * 31936..31983 in field order, then the CRC32 at 31996..31999.
	 */
	public byte[] KeyArray;

	/**
	 * Loads the table before returning, so the region fields are usable right after construction;
	 * MAContext must be able to open the app's files.
	 */
	public MBusCrypto(Context MAContext, byte[] KFKey)
		{

			MainAppContext = MAContext;
			Key = new byte[16];
			WorkKey = new byte[16];
			IV = new byte[16];
			WorkIV = new byte[16];
			WorkCMAC_K1 = new byte[16];
			CMAC_K1 = new byte[16];
			CMAC_KEnc = new byte[16];
			WorkCMAC_KEnc = new byte[16];
			CMAC_KMAC = new byte[16];
			WorkCMAC_KMAC = new byte[16];
			WorkBuffer = new byte[300];
			CMACBlockBuffer1 = new byte[16];
			CMACBlockBuffer2 = new byte[16];
			KeyFileKey = new byte[16];
			if (KFKey != null)
				{
					KeyFileKey = KFKey;
				}
			else
				{

					KeyFileKey[ 0] = (byte)0x00;
					KeyFileKey[ 1] = (byte)0x00;
					KeyFileKey[ 2] = (byte)0x00;
					KeyFileKey[ 3] = (byte)0x00;
					KeyFileKey[ 4] = (byte)0x00;
					KeyFileKey[ 5] = (byte)0x00;
					KeyFileKey[ 6] = (byte)0x00;
					KeyFileKey[ 7] = (byte)0x00;
					KeyFileKey[ 8] = (byte)0x00;
					KeyFileKey[ 9] = (byte)0x00;
					KeyFileKey[10] = (byte)0x00;
					KeyFileKey[11] = (byte)0x00;
					KeyFileKey[12] = (byte)0x00;
					KeyFileKey[13] = (byte)0x00;
					KeyFileKey[14] = (byte)0x00;
					KeyFileKey[15] = (byte)0x00;
				}

			CTRBCndx = 0;

			KeyGeneral128Start = 0;
			KeyGeneral128Max = 0;
			KeyGeneral128Len = 0;
			KeyGeneral64Start = 0;
			KeyGeneral64Max = 0;
			KeyGeneral64Len = 0;
			KeyManufactStart = 0;
			KeyManufactMax = 0;
			KeyManufactLen = 0;
			KeySerialStart = 0;
			KeySerialMax = 0;
			KeySerialLen = 0;
			// Allocated before MBusCryptoKeysRead, which fills it straight from the file.
			KeyArray = new byte[32000];
			CRCC = new CRC32();

			MBusCryptoKeysRead();
		}

	public void Destroy()
		{

			// The boolean result is dropped, so callers of Destroy can't tell whether the save
			// worked.
			MBusCryptoKeysWrite();
		}

	/**
	 * Parses hex digit pairs into bytes. For example, "ABC" gives OutB[0] = 0xAB and OutB[1] =
	 * 0xC0, because a lone last digit becomes the high nibble with a zero low nibble.
	 */
	private void StringToByteArr(String InStr, byte[] OutB, int OutBLen)
		{
			int Counter;
			int DInt, DInt2;
			char DChar;

			for(Counter = 0;Counter < InStr.length();Counter++)
				{
					DChar = InStr.charAt(Counter);
					DInt = (int)DChar;
					if (DInt < 0) DInt += 256;
					// Maps '0'..'9', 'A'..'F' and 'a'..'f' to 0..15; any other character counts as
					// 0.
					if ((DInt >= 48) && (DInt <= 57)) DInt -= 48;
					else if ((DInt >= 65) && (DInt <= 70)) DInt -= 55;
					else if ((DInt >= 97) && (DInt <= 102)) DInt -= 87;
					else DInt = 0;
					DInt *= 16;
					// Counter now points at the second digit of the pair (an odd index), so
					// Counter / 2 is the output byte index.
					Counter++;
					if (Counter < InStr.length())
						{
							DChar = InStr.charAt(Counter);
							DInt2 = (int)DChar;
							if (DInt2 < 0) DInt2 += 256;
							if ((DInt2 >= 48) && (DInt2 <= 57)) DInt2 -= 48;
							else if ((DInt2 >= 65) && (DInt2 <= 70)) DInt2 -= 55;
							else if ((DInt2 >= 97) && (DInt2 <= 102)) DInt2 -= 87;
							else DInt2 = 0;
						}
					else DInt2 = 0;
					DInt += DInt2;
					// Pairs beyond OutBLen bytes are parsed but dropped.
					if ((Counter / 2) < OutBLen) OutB[Counter / 2] = (byte)DInt;
				}
		}

	/**
	 * Copies the low 8 bits of the first OutBLen characters; a shorter InStr throws
	 * StringIndexOutOfBoundsException.
	 */
	private void StringToAscArr(String InStr, byte[] OutB, int OutBLen)
		{
			int Counter;
			int DInt;
			char DChar;

			for(Counter = 0;Counter < OutBLen;Counter++)
				{
					DChar = InStr.charAt(Counter);
					DInt = (int)DChar;
					OutB[Counter] = (byte)DInt;
				}
		}

	/**
	 * Builds the default table in memory only; it reaches the file on the next
	 * MBusCryptoKeysWrite. All Len fields are zero, so MBusCryptoGetKey finds no key until they
	 * are raised.
	 */
	public void MBusCryptoKeysInit()
		{
			int Counter, DInt;

			// Each byte gets the low 8 bits of its index, so every slot holds a repeating 0..255
			// pattern rather than real keys.
			for(Counter = 0;Counter < 32000;Counter++) KeyArray[Counter] = (byte)Counter;

			KeyGeneral128Start = 0; KeyGeneral128Max = 10; KeyGeneral128Len = 0;
			// Regions are packed back to back: 10*32 = 320, 320 + 5*32 = 480, 480 + 50*32 = 2080,
			// and 2080 + 933*32 = 31936, where the header begins.
			KeyGeneral64Start = 320; KeyGeneral64Max = 5; KeyGeneral64Len = 0;
			KeyManufactStart = 480; KeyManufactMax = 50; KeyManufactLen = 0;
			KeySerialStart = 2080; KeySerialMax = 933; KeySerialLen = 0;

			// Table header: little-endian ints from offset 31936
			DInt = 31936;

			KeyArray[DInt++] = (byte)(KeyGeneral128Start & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral128Start >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral128Start >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral128Start >> 24) & 0xff);
			KeyArray[DInt++] = (byte)(KeyGeneral128Max & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral128Max >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral128Max >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral128Max >> 24) & 0xff);
			KeyArray[DInt++] = (byte)(KeyGeneral128Len & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral128Len >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral128Len >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral128Len >> 24) & 0xff);

			KeyArray[DInt++] = (byte)(KeyGeneral64Start & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral64Start >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral64Start >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral64Start >> 24) & 0xff);
			KeyArray[DInt++] = (byte)(KeyGeneral64Max & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral64Max >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral64Max >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral64Max >> 24) & 0xff);
			KeyArray[DInt++] = (byte)(KeyGeneral64Len & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral64Len >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral64Len >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral64Len >> 24) & 0xff);

			KeyArray[DInt++] = (byte)(KeyManufactStart & 0xff);
			KeyArray[DInt++] = (byte)((KeyManufactStart >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeyManufactStart >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeyManufactStart >> 24) & 0xff);
			KeyArray[DInt++] = (byte)(KeyManufactMax & 0xff);
			KeyArray[DInt++] = (byte)((KeyManufactMax >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeyManufactMax >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeyManufactMax >> 24) & 0xff);
			KeyArray[DInt++] = (byte)(KeyManufactLen & 0xff);
			KeyArray[DInt++] = (byte)((KeyManufactLen >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeyManufactLen >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeyManufactLen >> 24) & 0xff);

			KeyArray[DInt++] = (byte)(KeySerialStart & 0xff);
			KeyArray[DInt++] = (byte)((KeySerialStart >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeySerialStart >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeySerialStart >> 24) & 0xff);
			KeyArray[DInt++] = (byte)(KeySerialMax & 0xff);
			KeyArray[DInt++] = (byte)((KeySerialMax >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeySerialMax >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeySerialMax >> 24) & 0xff);
			KeyArray[DInt++] = (byte)(KeySerialLen & 0xff);
			KeyArray[DInt++] = (byte)((KeySerialLen >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeySerialLen >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeySerialLen >> 24) & 0xff);

			CRCC.reset();
			// The CRC covers everything before it, including the header and the bytes 31984..31995
			// that the header code does not write.
			CRCC.update(KeyArray, 0, 31996);

			CRCValue = CRCC.getValue();

			// CRC32 of the first 31996 bytes is stored in the last 4 bytes
			DInt = 31996;

			KeyArray[DInt++] = (byte)(CRCValue & 0xff);
			KeyArray[DInt++] = (byte)((CRCValue >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((CRCValue >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((CRCValue >> 24) & 0xff);
		}

	public void MBusCryptoKeysRead()
		{

			try
				{
					// Throws an IOException when the file does not exist yet, which takes the
					// default-table path below.
					FileInputStream fos = MainAppContext.openFileInput("MBusRacXV2Keys");
					fos.read(KeyArray);
					fos.close();
				}
			catch(IOException e)
				{

					// On this path the IV reset and the decryption are both skipped.
					MBusCryptoKeysInit();
					return;
				}

			// A zero IV matches the one MBusCryptoKeysWrite encrypts with, and it also leaves IV
			// zeroed for later decipher calls.
			IV[0] = 0; IV[1] = 0; IV[2] = 0; IV[3] = 0;
			IV[4] = 0; IV[5] = 0; IV[6] = 0; IV[7] = 0;
			IV[8] = 0; IV[9] = 0; IV[10] = 0; IV[11] = 0;
			IV[12] = 0; IV[13] = 0; IV[14] = 0; IV[15] = 0;

			try
				{
					MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
					MBCiph.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KeyFileKey, "AES"), new IvParameterSpec(IV));
					// NoPadding needs a whole number of blocks; 32000 bytes is exactly 2000 AES
					// blocks. Input and output are the same array.
					MBCiph.doFinal(KeyArray, 0, 32000, KeyArray);
				}
			catch(Exception e) {}

			// Read as unsigned little-endian so it compares directly with CRCC.getValue().
			CRCValue = MBusCryptoConvertByte4ToLong(KeyArray, 31996);

			CRCC.reset();
			CRCC.update(KeyArray, 0, 31996);

			if (CRCValue != CRCC.getValue())
				{
					// On a mismatch the decrypted contents are discarded and replaced by the
					// default layout.
					MBusCryptoKeysInit();
				}
			else
				{
					// Offsets follow the header order that MBusCryptoKeysInit and
					// MBusCryptoKeysWrite use: 12 ints of 4 bytes each, starting at 31936.
					KeyGeneral128Start = MBusCryptoConvertByte4ToInt(KeyArray, 31936);
					KeyGeneral128Max = MBusCryptoConvertByte4ToInt(KeyArray, 31940);
					KeyGeneral128Len = MBusCryptoConvertByte4ToInt(KeyArray, 31944);
					KeyGeneral64Start = MBusCryptoConvertByte4ToInt(KeyArray, 31948);
					KeyGeneral64Max = MBusCryptoConvertByte4ToInt(KeyArray, 31952);
					KeyGeneral64Len = MBusCryptoConvertByte4ToInt(KeyArray, 31956);
					KeyManufactStart = MBusCryptoConvertByte4ToInt(KeyArray, 31960);
					KeyManufactMax = MBusCryptoConvertByte4ToInt(KeyArray, 31964);
					KeyManufactLen = MBusCryptoConvertByte4ToInt(KeyArray, 31968);
					KeySerialStart = MBusCryptoConvertByte4ToInt(KeyArray, 31972);
					KeySerialMax = MBusCryptoConvertByte4ToInt(KeyArray, 31976);
					KeySerialLen = MBusCryptoConvertByte4ToInt(KeyArray, 31980);
				}
		}

	/**
	 * Refreshes the header from the region fields, recomputes the CRC, encrypts into a separate
	 * buffer and writes the file. It returns false when encryption or the write fails.
	 */
	public boolean MBusCryptoKeysWrite()
		{
			int DInt;
			// A separate output buffer keeps KeyArray in plaintext after encryption.
			byte[] FileArray = new byte[32000];

			DInt = 31936;

			KeyArray[DInt++] = (byte)(KeyGeneral128Start & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral128Start >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral128Start >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral128Start >> 24) & 0xff);
			KeyArray[DInt++] = (byte)(KeyGeneral128Max & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral128Max >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral128Max >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral128Max >> 24) & 0xff);
			KeyArray[DInt++] = (byte)(KeyGeneral128Len & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral128Len >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral128Len >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral128Len >> 24) & 0xff);

			KeyArray[DInt++] = (byte)(KeyGeneral64Start & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral64Start >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral64Start >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral64Start >> 24) & 0xff);
			KeyArray[DInt++] = (byte)(KeyGeneral64Max & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral64Max >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral64Max >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral64Max >> 24) & 0xff);
			KeyArray[DInt++] = (byte)(KeyGeneral64Len & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral64Len >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral64Len >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeyGeneral64Len >> 24) & 0xff);

			KeyArray[DInt++] = (byte)(KeyManufactStart & 0xff);
			KeyArray[DInt++] = (byte)((KeyManufactStart >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeyManufactStart >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeyManufactStart >> 24) & 0xff);
			KeyArray[DInt++] = (byte)(KeyManufactMax & 0xff);
			KeyArray[DInt++] = (byte)((KeyManufactMax >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeyManufactMax >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeyManufactMax >> 24) & 0xff);
			KeyArray[DInt++] = (byte)(KeyManufactLen & 0xff);
			KeyArray[DInt++] = (byte)((KeyManufactLen >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeyManufactLen >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeyManufactLen >> 24) & 0xff);

			KeyArray[DInt++] = (byte)(KeySerialStart & 0xff);
			KeyArray[DInt++] = (byte)((KeySerialStart >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeySerialStart >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeySerialStart >> 24) & 0xff);
			KeyArray[DInt++] = (byte)(KeySerialMax & 0xff);
			KeyArray[DInt++] = (byte)((KeySerialMax >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeySerialMax >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeySerialMax >> 24) & 0xff);
			KeyArray[DInt++] = (byte)(KeySerialLen & 0xff);
			KeyArray[DInt++] = (byte)((KeySerialLen >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((KeySerialLen >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((KeySerialLen >> 24) & 0xff);

			CRCC.reset();
			CRCC.update(KeyArray, 0, 31996);

			CRCValue = CRCC.getValue();

			DInt = 31996;

			KeyArray[DInt++] = (byte)(CRCValue & 0xff);
			KeyArray[DInt++] = (byte)((CRCValue >> 8) & 0xff);
			KeyArray[DInt++] = (byte)((CRCValue >> 16) & 0xff);
			KeyArray[DInt++] = (byte)((CRCValue >> 24) & 0xff);

			Key[ 0] = (byte)0x00;
			Key[ 1] = (byte)0x00;
			Key[ 2] = (byte)0x00;
			Key[ 3] = (byte)0x00;
			Key[ 4] = (byte)0x00;
			Key[ 5] = (byte)0x00;
			Key[ 6] = (byte)0x00;
			Key[ 7] = (byte)0x00;
			Key[ 8] = (byte)0x00;
			Key[ 9] = (byte)0x00;
			Key[10] = (byte)0x00;
			Key[11] = (byte)0x00;
			Key[12] = (byte)0x00;
			Key[13] = (byte)0x00;
			Key[14] = (byte)0x00;
			Key[15] = (byte)0x00;

			IV[0] = 0; IV[1] = 0; IV[2] = 0; IV[3] = 0;
			IV[4] = 0; IV[5] = 0; IV[6] = 0; IV[7] = 0;
			IV[8] = 0; IV[9] = 0; IV[10] = 0; IV[11] = 0;
			IV[12] = 0; IV[13] = 0; IV[14] = 0; IV[15] = 0;

			try
				{
					MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
					MBCiph.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KeyFileKey, "AES"), new IvParameterSpec(IV));
					MBCiph.doFinal(KeyArray, 0, 32000, FileArray);
				}
			catch(Exception e) {return false;}

			// The keys in memory stay as they are when the file can't be written.
			try (FileOutputStream fos = MainAppContext.openFileOutput("MBusRacXV2Keys", Context.MODE_PRIVATE))
				{
					fos.write(FileArray);
				}
			catch(IOException e) {return false;}

			// Reads back the file just written, which decrypts it, checks the CRC and reloads the
			// region fields from the stored header.
			MBusCryptoKeysRead();
			return true;
		}

	/**
	 * KeyIndx is the last slot returned, or -1 to start; the result is the next slot index or -1.
	 * Types 0 and 1 ignore the strings; with KeyGeneral128Len = 3, calls with -1, 0, 1, 2 return
	 * 0, 1, 2, -1.
	 */
	public int MBusCryptoGetKey(int KeyType, int KeyIndx, String AdrStr, String ManStr)
		{
			int Counter, DInt;
			byte[] AdrA, ManA, AdrB, ManB;

			switch(KeyType)
				{
					case 0:
						if ((KeyIndx + 1) < KeyGeneral128Len) return(KeyIndx + 1); else return(-1);
					case 1:
						if ((KeyIndx + 1) < KeyGeneral64Len) return(KeyIndx + 1); else return(-1);
					case 2:
						ManA = new byte[3];
						ManB = new byte[3];
						// Only the first three characters of ManStr are compared, and a shorter
						// string throws.
						StringToAscArr(ManStr, ManB, 3);
						for(Counter = KeyIndx + 1;Counter < KeyManufactLen;Counter++)
							{
								// Match bytes sit 16 bytes into the slot; for example,
								// manufacturer slot 2 is checked at 480 + 64 + 16 = 560 in the
								// default layout.
								DInt = KeyManufactStart + (Counter * 32) + 16;
								System.arraycopy(KeyArray, DInt, ManA, 0, 3);
								if (Arrays.equals(ManA, ManB)) return(Counter);
							}
						return(-1);
					case 3:
						AdrA = new byte[8];
						AdrB = new byte[8];
						// AdrStr needs at least 8 characters, which are compared with the 8 bytes
						// at offset 16 of each serial slot.
						StringToAscArr(AdrStr, AdrB, 8);
						for(Counter = KeyIndx + 1;Counter < KeySerialLen;Counter++)
							{
								DInt = KeySerialStart + (Counter * 32) + 16;
								System.arraycopy(KeyArray, DInt, AdrA, 0, 8);
								if (Arrays.equals(AdrA, AdrB)) return(Counter);
							}
						return(-1);
					default:
						return(-1);
				}
		}

	/**
	 * Type 0 uses CBC, type 1 CTR, type 2 CMAC-checked CBC, and types 3 and 4 the shift register
	 * from the 64 region, without and with Prios. Any other type returns false. Each attempt
	 * writes to BOut, so after a failure BOut holds the output of the last key tried.
	 */
	public boolean MBusCryptoDecipher(int DeciphType, byte[] BIn, int BInStart, int BInLen, byte[] BOut, String AdrStr, String ManStr)
		{
			int DInt;
			boolean DeciphResult;

			DeciphResult = false;
			DInt = -1;

			// Keys are tried in order: serial number, manufacturer, general
			switch(DeciphType)
				{
					case 0:
						do
							{
								// DInt carries the slot just tried into the next search; the loop
								// ends when a key passes its check or GetKey returns -1.
								DInt = MBusCryptoGetKey(3, DInt, AdrStr, ManStr);
								if (DInt >= 0)
									{
										System.arraycopy(KeyArray, KeySerialStart + (DInt * 32), Key, 0, 16);
										DeciphResult = MBusCryptoAESCBCDecipher(BIn, BInStart, BInLen, BOut);
									}
								}
							while((DInt >= 0) && (!DeciphResult));
						if (DeciphResult) return(DeciphResult);
						// Restarts the search at the first slot of the next region.
						DInt = -1;
						do
							{
								DInt = MBusCryptoGetKey(2, DInt, AdrStr, ManStr);
								if (DInt >= 0)
									{
										System.arraycopy(KeyArray, KeyManufactStart + (DInt * 32), Key, 0, 16);
										DeciphResult = MBusCryptoAESCBCDecipher(BIn, BInStart, BInLen, BOut);
									}
								}
							while((DInt >= 0) && (!DeciphResult));
						if (DeciphResult) return(DeciphResult);
						DInt = -1;
						do
							{
								DInt = MBusCryptoGetKey(0, DInt, AdrStr, ManStr);
								if (DInt >= 0)
									{
										System.arraycopy(KeyArray, KeyGeneral128Start + (DInt * 32), Key, 0, 16);
										DeciphResult = MBusCryptoAESCBCDecipher(BIn, BInStart, BInLen, BOut);
									}
								}
							while((DInt >= 0) && (!DeciphResult));
						break;
					case 1:
						do
							{
								DInt = MBusCryptoGetKey(3, DInt, AdrStr, ManStr);
								if (DInt >= 0)
									{
										System.arraycopy(KeyArray, KeySerialStart + (DInt * 32), Key, 0, 16);
										DeciphResult = MBusCryptoAESCTRDecipher(BIn, BInStart, BInLen, BOut);
									}
								}
							while((DInt >= 0) && (!DeciphResult));
						if (DeciphResult) return(DeciphResult);
						DInt = -1;
						do
							{
								DInt = MBusCryptoGetKey(2, DInt, AdrStr, ManStr);
								if (DInt >= 0)
									{
										System.arraycopy(KeyArray, KeyManufactStart + (DInt * 32), Key, 0, 16);
										DeciphResult = MBusCryptoAESCTRDecipher(BIn, BInStart, BInLen, BOut);
									}
								}
							while((DInt >= 0) && (!DeciphResult));
						if (DeciphResult) return(DeciphResult);
						DInt = -1;
						do
							{
								DInt = MBusCryptoGetKey(0, DInt, AdrStr, ManStr);
								if (DInt >= 0)
									{
										System.arraycopy(KeyArray, KeyGeneral128Start + (DInt * 32), Key, 0, 16);
										DeciphResult = MBusCryptoAESCTRDecipher(BIn, BInStart, BInLen, BOut);
									}
								}
							while((DInt >= 0) && (!DeciphResult));
						break;
					case 2:
						do
							{
								DInt = MBusCryptoGetKey(3, DInt, AdrStr, ManStr);
								if (DInt >= 0)
									{
										System.arraycopy(KeyArray, KeySerialStart + (DInt * 32), Key, 0, 16);
										DeciphResult = MBusCryptoAESCMACDecipher(BIn, BInStart, BInLen, BOut);
									}
								}
							while((DInt >= 0) && (!DeciphResult));
						if (DeciphResult) return(DeciphResult);
						DInt = -1;
						do
							{
								DInt = MBusCryptoGetKey(2, DInt, AdrStr, ManStr);
								if (DInt >= 0)
									{
										System.arraycopy(KeyArray, KeyManufactStart + (DInt * 32), Key, 0, 16);
										DeciphResult = MBusCryptoAESCMACDecipher(BIn, BInStart, BInLen, BOut);
									}
								}
							while((DInt >= 0) && (!DeciphResult));
						if (DeciphResult) return(DeciphResult);
						DInt = -1;
						do
							{
								DInt = MBusCryptoGetKey(0, DInt, AdrStr, ManStr);
								if (DInt >= 0)
									{
										System.arraycopy(KeyArray, KeyGeneral128Start + (DInt * 32), Key, 0, 16);
										DeciphResult = MBusCryptoAESCMACDecipher(BIn, BInStart, BInLen, BOut);
									}
								}
							while((DInt >= 0) && (!DeciphResult));
						break;
					case 3:
						do
							{
								DInt = MBusCryptoGetKey(1, DInt, AdrStr, ManStr);
								if (DInt >= 0)
									{
										// Only 8 bytes are copied; Key[8..15] keep earlier
										// contents, which MBusCryptoRealDataDecipher does not
										// read.
										System.arraycopy(KeyArray, KeyGeneral64Start + (DInt * 32), Key, 0, 8);
										DeciphResult = MBusCryptoRealDataDecipher(BIn, BInStart, BInLen, BOut, false);
									}
								}
							while((DInt >= 0) && (!DeciphResult));
						break;
					case 4:
						do
							{
								DInt = MBusCryptoGetKey(1, DInt, AdrStr, ManStr);
								if (DInt >= 0)
									{
										System.arraycopy(KeyArray, KeyGeneral64Start + (DInt * 32), Key, 0, 8);
										DeciphResult = MBusCryptoRealDataDecipher(BIn, BInStart, BInLen, BOut, true);
									}
								}
							while((DInt >= 0) && (!DeciphResult));
						break;
				}

			return(DeciphResult);
		}

	/**
	 * Uses the Key and IV fields and writes the plaintext into BOut at the same offset BInStart.
	 * With NoPadding, a BInLen that is not a multiple of 16 throws and yields false.
	 */
	public boolean MBusCryptoAESCBCDecipher(byte[] BIn, int BInStart, int BInLen, byte[] BOut)
		{

			try
				{
					MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
					MBCiph.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Key, "AES"), new IvParameterSpec(IV));
					MBCiph.doFinal(BIn, BInStart, BInLen, BOut, BInStart);
				}
			catch(Exception e) {return false;}

			// Correct decryption starts with the 0x2F 0x2F check bytes
			return (BOut[BInStart] == 0x2F && BOut[BInStart + 1] == 0x2F);
		}

	public boolean MBusCryptoAESCTRDecipher(byte[] BIn, int BInStart, int BInLen, byte[] BOut)
		{
			int Counter, DummyInt, BlockCounter;

			BlockCounter = 0;

			while(BlockCounter * 16 < BInLen)
				{

					try
						{
							// Each block gets a new CTR cipher whose IV has byte CTRBCndx set to
							// the block number. The cast keeps only the low 8 bits, and IV keeps
							// the last block number after the loop.
							IV[CTRBCndx] = (byte)BlockCounter;
							MBCiph = Cipher.getInstance("AES/CTR/NoPadding");
							MBCiph.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Key, "AES"), new IvParameterSpec(IV));
							MBCiph.doFinal(BIn, BInStart + (BlockCounter * 16), 16, BOut, BInStart + (BlockCounter * 16));
							BlockCounter++;
					}
				catch(Exception e)
					{
						// An exception stops decryption, leaving later blocks of BOut unwritten,
						// but the CRC check below still runs.
						break;
					}
				}

			// CRC16 over the plaintext after the two leading CRC bytes
			CRCValue16 = 0;

			// The CRC runs over BOut from BInStart + 2 up to BInStart + BInLen - 1, skipping the
			// two stored check bytes.
			for(Counter = 2;Counter < BInLen;Counter++)
				{
					DummyInt = (int)(BOut[Counter + BInStart]);
					if (DummyInt < 0) DummyInt += 256;
					CRCValue16 = ((CRCTable[((CRCValue16 >> 8) & 0xFF) ^ DummyInt]) ^ ((CRCValue16 << 8) & 0xFF00));
				}

			// The check bytes hold the complement, low byte first; for example, a CRC of 0x1234
			// must appear as 0xCB then 0xED.
			if (BOut[BInStart] != ((byte)((~CRCValue16) & 0xFF))) return false;

			return (BOut[BInStart + 1] == ((byte)((~(CRCValue16 >> 8)) & 0xFF)));
		}

	public boolean MBusCryptoAESCMACDecipher(byte[] BIn, int BInStart, int BInLen, byte[] BOut)
		{

			// The subkey of Key must exist before MBusCryptoCalcKEnc and MBusCryptoCalcKMAC, since
			// both XOR it into their blocks.
			MBusCryptoCalcK1(false);
			MBusCryptoCalcKEnc();
			MBusCryptoCalcKMAC();
			// Only after both derived keys exist is CMAC_K1 overwritten with the subkey of
			// CMAC_KMAC. MBusCryptoCalcK2 then doubles it once more, giving the value
			// MBusCryptoCompMAC needs. Reordering these calls changes every derived key.
			MBusCryptoCalcK1(true);
			MBusCryptoCalcK2();

			if (MBusCryptoCompMAC(BIn, BInStart, BInLen))
				{
					// The decryption under CMAC_KEnc uses a zero IV, not the IV field.
					WorkIV[0] = 0; WorkIV[1] = 0; WorkIV[2] = 0; WorkIV[3] = 0;
					WorkIV[4] = 0; WorkIV[5] = 0; WorkIV[6] = 0; WorkIV[7] = 0;
					WorkIV[8] = 0; WorkIV[9] = 0; WorkIV[10] = 0; WorkIV[11] = 0;
					WorkIV[12] = 0; WorkIV[13] = 0; WorkIV[14] = 0; WorkIV[15] = 0;

					try
						{
							MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
							MBCiph.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CMAC_KEnc, "AES"), new IvParameterSpec(WorkIV));
							MBCiph.doFinal(BIn, BInStart, BInLen, BOut, BInStart);
						}
					catch(Exception e) {return false;}
				}
			else return false;

			return (BOut[BInStart] == 0x2F && BOut[BInStart + 1] == 0x2F);
		}

	public boolean MBusCryptoRealDataDecipher(byte[] BIn, int BInStart, int BInLen, byte[] BOut, boolean Prios)
		{
			int Counter, Counter2, Out, ByteOut, RDChecksum, DPtr;
			byte[] RDWork = new byte[4];
			boolean ByteOutFlag;
			long WorkingReg, WorkingReg2;

			ByteOutFlag = false;

			// Initial shift register value from IV and 64-bit key
			RDWork[0] = (byte)(IV[0] ^ IV[4]);
			RDWork[1] = (byte)(IV[1] ^ IV[5]);
			RDWork[2] = (byte)(IV[2] ^ IV[6]);
			RDWork[3] = (byte)(IV[3] ^ IV[7]);
			RDWork[0] ^= IV[8];
			RDWork[1] ^= IV[9];
			RDWork[2] ^= IV[10];
			RDWork[3] ^= IV[11];
			// Key bytes are XORed in reverse order within each half, so Key[3] and Key[7] land on
			// RDWork[0].
			RDWork[0] ^= Key[3];
			RDWork[1] ^= Key[2];
			RDWork[2] ^= Key[1];
			RDWork[3] ^= Key[0];
			RDWork[0] ^= Key[7];
			RDWork[1] ^= Key[6];
			RDWork[2] ^= Key[5];
			RDWork[3] ^= Key[4];

			// Little-endian, so RDWork[0] becomes the lowest byte of the register.
			WorkingReg = MBusCryptoConvertByte4ToLong(RDWork, 0);

			RDChecksum = 0;
			DPtr = BInStart;

			// Without Prios, output and checksum start one byte later, and the byte at BInStart is
			// compared below exactly as the caller left it in BOut.
			if (!Prios) DPtr++;

			WorkingReg2 = WorkingReg;
			for(Counter = 0;Counter < BInLen;Counter++)
				{
					// With Prios, the register restarts from the seed at Counter 11, 27, 43 and so
					// on. For Counter below 11 the remainder is negative but nonzero, so the first
					// 11 bytes continue from the initial seed.
					if (Prios && (((Counter - 11) % 16) == 0))
						{
							WorkingReg2 = WorkingReg;
						}

					ByteOut = 0;
					for(Counter2 = 0;Counter2 < 8;Counter2++)
						{
							Out = 0;
							// The feedback bit is the XOR of register bits 1, 2, 11 and 31. It is
							// shifted in at bit 0 and also appended to ByteOut, so the first bit
							// generated ends up as the byte's top bit.
							if ((WorkingReg2 & 2) == 2) Out ^= 1;
							if ((WorkingReg2 & 4) == 4) Out ^= 1;
							if ((WorkingReg2 & 2048) == 2048) Out ^= 1;
							if ((WorkingReg2 & 2147483648L) == 2147483648L) Out ^= 1;
							WorkingReg2 = (WorkingReg2 << 1) + Out;
							ByteOut = (ByteOut << 1) + Out;
						}

					ByteOut &= 0xFF;
					BOut[DPtr] = (byte)(BIn[DPtr] ^ ((byte)ByteOut));
					// Adds signed bytes; the low 8 bits still equal the unsigned byte sum modulo
					// 256.
					RDChecksum += BOut[DPtr++];
					}

			if (Prios)
				{
					// With Prios, success means the first decrypted byte equals 0x4B.
					if (BOut[BInStart] == 0x4B) ByteOutFlag = true;
				}
			else
				{
					// For example, a byte sum of 0x123 gives 0x23 | 0x10 = 0x33 as the expected
					// check byte.
					RDChecksum = 0x10 | (RDChecksum & 0xFF);
					if (BOut[BInStart] == ((byte)RDChecksum)) ByteOutFlag = true;
				}

			return ByteOutFlag;
		}

	/**
	 * Little-endian unsigned 32-bit read, giving a value in 0..4294967295.
	 */
	private long MBusCryptoConvertByte4ToLong(byte[] BBuf, int BStart)
		{
			long DInt, RetValue;

			DInt = BBuf[BStart];
			if (DInt < 0) DInt += 256;
			RetValue = DInt;
			DInt = BBuf[BStart + 1];
			if (DInt < 0) DInt += 256;
			DInt *= 256;
			RetValue += DInt;
			DInt = BBuf[BStart + 2];
			if (DInt < 0) DInt += 256;
			DInt *= 65536;
			RetValue += DInt;
			DInt = BBuf[BStart + 3];
			if (DInt < 0) DInt += 256;
			DInt *= 16777216;
			RetValue += DInt;

			return RetValue;
		}

	/**
	 * Same little-endian read in int arithmetic. A top byte of 0x80 or more wraps in the
	 * multiplication, giving the signed 32-bit value.
	 */
	private int MBusCryptoConvertByte4ToInt(byte[] BBuf, int BStart)
		{
			int DInt, RetValue;

			DInt = BBuf[BStart];
			if (DInt < 0) DInt += 256;
			RetValue = DInt;
			DInt = BBuf[BStart + 1];
			if (DInt < 0) DInt += 256;
			DInt *= 256;
			RetValue += DInt;
			DInt = BBuf[BStart + 2];
			if (DInt < 0) DInt += 256;
			DInt *= 65536;
			RetValue += DInt;
			DInt = BBuf[BStart + 3];
			if (DInt < 0) DInt += 256;
			DInt *= 16777216;
			RetValue += DInt;

			return RetValue;
		}

	/**
	 * Encrypts a zero block under Key or CMAC_KMAC. Single-block CBC with a zero IV is plain AES
	 * encryption, and the result is then doubled into a subkey.
	 */
	private void MBusCryptoCalcK1(boolean UseKMacKey)
		{
			int Counter;
			byte Flag1, Flag2;

			Flag2=0;

			for(Counter = 0;Counter < 16;Counter++) WorkCMAC_K1[Counter] = 0;

			if (UseKMacKey)
				{
					for(Counter = 0;Counter < 16;Counter++) WorkKey[Counter] = CMAC_KMAC[Counter];
				}
			else
				{
					for(Counter = 0;Counter < 16;Counter++) WorkKey[Counter] = Key[Counter];
				}

			WorkIV[0] = 0; WorkIV[1] = 0; WorkIV[2] = 0; WorkIV[3] = 0;
			WorkIV[4] = 0; WorkIV[5] = 0; WorkIV[6] = 0; WorkIV[7] = 0;
			WorkIV[8] = 0; WorkIV[9] = 0; WorkIV[10] = 0; WorkIV[11] = 0;
			WorkIV[12] = 0; WorkIV[13] = 0; WorkIV[14] = 0; WorkIV[15] = 0;

			try
				{
					MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
					MBCiph.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(WorkKey, "AES"), new IvParameterSpec(WorkIV));
					MBCiph.doFinal(WorkCMAC_K1, 0, 16, CMAC_K1);
				}
			catch(Exception e) {}

			// CMAC subkey: shift left by one bit, XOR 0x87 on carry
			for(Counter = 15;Counter > -1;Counter--)
				{
					// Walks from the last byte to the first, so each byte receives the top bit of
					// the byte after it. Flag2 ends up holding the top bit of byte 0, which
					// decides the 0x87 XOR.
					if ((CMAC_K1[Counter] & 0x80) == 0x80)
						Flag1 = 1;
					else
						Flag1 = 0;

					CMAC_K1[Counter] <<= 1;
					CMAC_K1[Counter] |= Flag2;
					Flag2 = Flag1;
				}

			if (Flag2 == 1) CMAC_K1[15] ^= 0x87;
		}

	/**
	 * Applies the same doubling again in place, turning the subkey from MBusCryptoCalcK1 into the
	 * second one; it is only meaningful right after MBusCryptoCalcK1.
	 */
	private void MBusCryptoCalcK2()
		{
			int Counter;
			byte Flag1, Flag2;

			Flag2 = 0;

			for(Counter = 15;Counter > -1;Counter--)
				{
					if ((CMAC_K1[Counter] & 0x80) == 0x80)
						Flag1 = 1;
					else
						Flag1 = 0;

					CMAC_K1[Counter] <<= 1;
					CMAC_K1[Counter] |= Flag2;
					Flag2 = Flag1;
				}

			if (Flag2 == 1) CMAC_K1[15] ^= 0x87;
		}

	/**
	 * Builds the block 0x00, AFLMCR little-endian, IV[2..5] and seven 0x07 bytes. It XORs in
	 * CMAC_K1 and encrypts under Key, which is a one-block CMAC of a complete block.
	 */
	private void MBusCryptoCalcKEnc()
		{
			int Counter;

			WorkCMAC_KEnc[0] = 0;
			WorkCMAC_KEnc[1] = (byte)(AFLMCR & 0xFF);
			WorkCMAC_KEnc[2] = (byte)((AFLMCR >> 8) & 0xFF);
			WorkCMAC_KEnc[3] = (byte)((AFLMCR >> 16) & 0xFF);
			WorkCMAC_KEnc[4] = (byte)((AFLMCR >> 24) & 0xFF);
			WorkCMAC_KEnc[5] = IV[2];
			WorkCMAC_KEnc[6] = IV[3];
			WorkCMAC_KEnc[7] = IV[4];
			WorkCMAC_KEnc[8] = IV[5];
			WorkCMAC_KEnc[9] = 0x07;
			WorkCMAC_KEnc[10] = 0x07;
			WorkCMAC_KEnc[11] = 0x07;
			WorkCMAC_KEnc[12] = 0x07;
			WorkCMAC_KEnc[13] = 0x07;
			WorkCMAC_KEnc[14] = 0x07;
			WorkCMAC_KEnc[15] = 0x07;

			WorkIV[0] = 0; WorkIV[1] = 0; WorkIV[2] = 0; WorkIV[3] = 0;
			WorkIV[4] = 0; WorkIV[5] = 0; WorkIV[6] = 0; WorkIV[7] = 0;
			WorkIV[8] = 0; WorkIV[9] = 0; WorkIV[10] = 0; WorkIV[11] = 0;
			WorkIV[12] = 0; WorkIV[13] = 0; WorkIV[14] = 0; WorkIV[15] = 0;

			for(Counter = 0;Counter < 16;Counter++) WorkCMAC_KEnc[Counter] ^= CMAC_K1[Counter];

			try
				{
					MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
					MBCiph.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Key, "AES"), new IvParameterSpec(WorkIV));
					MBCiph.doFinal(WorkCMAC_KEnc, 0, 16, CMAC_KEnc);
				}
			catch(Exception e) {}
		}

	/**
	 * Same derivation as MBusCryptoCalcKEnc but with a leading byte of 1, so the two derived keys
	 * differ.
	 */
	private void MBusCryptoCalcKMAC()
		{
			int Counter;

			WorkCMAC_KMAC[0] = 1;
			WorkCMAC_KMAC[1] = (byte)(AFLMCR & 0xFF);
			WorkCMAC_KMAC[2] = (byte)((AFLMCR >> 8) & 0xFF);
			WorkCMAC_KMAC[3] = (byte)((AFLMCR >> 16) & 0xFF);
			WorkCMAC_KMAC[4] = (byte)((AFLMCR >> 24) & 0xFF);
			WorkCMAC_KMAC[5] = IV[2];
			WorkCMAC_KMAC[6] = IV[3];
			WorkCMAC_KMAC[7] = IV[4];
			WorkCMAC_KMAC[8] = IV[5];
			WorkCMAC_KMAC[9] = 0x07;
			WorkCMAC_KMAC[10] = 0x07;
			WorkCMAC_KMAC[11] = 0x07;
			WorkCMAC_KMAC[12] = 0x07;
			WorkCMAC_KMAC[13] = 0x07;
			WorkCMAC_KMAC[14] = 0x07;
			WorkCMAC_KMAC[15] = 0x07;

			WorkIV[0] = 0; WorkIV[1] = 0; WorkIV[2] = 0; WorkIV[3] = 0;
			WorkIV[4] = 0; WorkIV[5] = 0; WorkIV[6] = 0; WorkIV[7] = 0;
			WorkIV[8] = 0; WorkIV[9] = 0; WorkIV[10] = 0; WorkIV[11] = 0;
			WorkIV[12] = 0; WorkIV[13] = 0; WorkIV[14] = 0; WorkIV[15] = 0;

			for(Counter = 0;Counter < 16;Counter++) WorkCMAC_KMAC[Counter] ^= CMAC_K1[Counter];

			try
				{
					MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
					MBCiph.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Key, "AES"), new IvParameterSpec(WorkIV));
					MBCiph.doFinal(WorkCMAC_KMAC, 0, 16, CMAC_KMAC);
				}
			catch(Exception e) {}
		}

	private boolean MBusCryptoCompMAC(byte[] BIn, int BInStart, int BInLen)
		{
			int Counter;
			int FLen, BlockCount;
			int BlockNum, BlockNum1;

			// FLen counts bytes from AFLStartIndx to the end of the input. It is capped at 280 so
			// the 16 padding bytes still fit in WorkBuffer.
			FLen = (BInStart + BInLen) - AFLStartIndx;
			if (FLen > 280) FLen = 280;
			if ((AFLStartIndx < 0) || (FLen < 2) || ((AFLStartIndx + FLen) > BIn.length)) return false;
			System.arraycopy(BIn, AFLStartIndx, WorkBuffer, 0, FLen);

			// WorkBuffer[1] is read as a signed byte. For example, FLen 40 with WorkBuffer[1] = 18
			// gives 40 - 18 - 2 + 5 = 25, rounded up to 2 blocks at buffer offsets 12..27 and
			// 28..43.
			BlockNum = FLen - (WorkBuffer[1]) - 2 + 5;
			if ((BlockNum % 16) != 0) BlockNum1 = (BlockNum / 16) + 1; else BlockNum1 = (BlockNum / 16);
			// 12 + BlockNum1 * 16 must stay within the 300-byte buffer so every block read below
			// is in range.
			if ((BlockNum1 < 1) || ((12 + (BlockNum1 * 16)) > WorkBuffer.length)) return false;
			// The 8 received MAC bytes at AFLStartIndx + WorkBuffer[1] - 6 must lie inside BIn
			// before they are compared.
			if (((AFLStartIndx + WorkBuffer[1] - 6) < 0) || ((AFLStartIndx + WorkBuffer[1] - 6 + 8) > BIn.length)) return false;

			// CMAC padding: 0x80 followed by zeros
			WorkBuffer[FLen + 0] = (byte)0x80; WorkBuffer[FLen + 1] = 0x00; WorkBuffer[FLen + 2] = 0x00; WorkBuffer[FLen + 3] = 0x00;
			WorkBuffer[FLen + 4] = 0x00; WorkBuffer[FLen + 5] = 0x00; WorkBuffer[FLen + 6] = 0x00; WorkBuffer[FLen + 7] = 0x00;
			WorkBuffer[FLen + 8] = 0x00; WorkBuffer[FLen + 9] = 0x00; WorkBuffer[FLen + 10] = 0x00; WorkBuffer[FLen + 11] = 0x00;
			WorkBuffer[FLen + 12] = 0x00; WorkBuffer[FLen + 13] = 0x00; WorkBuffer[FLen + 14] = 0x00; WorkBuffer[FLen + 15] = 0x00;
			// Bytes 4..8 are copied to 12..16, so the first MAC block starts with them, followed
			// by the copied bytes from offset 17.
			WorkBuffer[12] = WorkBuffer[4];
			WorkBuffer[13] = WorkBuffer[5];
			WorkBuffer[14] = WorkBuffer[6];
			WorkBuffer[15] = WorkBuffer[7];
			WorkBuffer[16] = WorkBuffer[8];

			// With a zero IV, each single-block CBC call below is plain AES under CMAC_KMAC, so
			// the chaining is done by hand through CMACBlockBuffer2.
			for(Counter = 0;Counter < 16;Counter++)
				{
					WorkKey[Counter] = CMAC_KMAC[Counter];
					WorkIV[Counter] = 0x00;
				}

			for(Counter = 0;Counter < 16;Counter++)
				{
					// The final block is XORed with CMAC_K1, which holds the second subkey at this
					// point.
					CMACBlockBuffer1[Counter] = (byte)(WorkBuffer[12 + ((BlockNum1 - 1) * 16) + Counter] ^ CMAC_K1[Counter]);
					CMACBlockBuffer2[Counter] = (byte)0x00;
				}

			for(BlockCount = 0;BlockCount < BlockNum1 - 1;BlockCount++)
				{

					// WorkCMAC_KMAC is reused as scratch here; the derived key in CMAC_KMAC is
					// unaffected.
					for(Counter = 0;Counter < 16;Counter++) WorkCMAC_KMAC[Counter] = (byte)(CMACBlockBuffer2[Counter] ^ WorkBuffer[12 + (BlockCount * 16) + Counter]);

					try
						{
							MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
							MBCiph.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(WorkKey, "AES"), new IvParameterSpec(WorkIV));
							MBCiph.doFinal(WorkCMAC_KMAC, 0, 16, CMACBlockBuffer2);
						}
					catch(Exception e) {}
				}

			for(Counter = 0;Counter < 16;Counter++) WorkCMAC_KMAC[Counter] = (byte)(CMACBlockBuffer1[Counter] ^ CMACBlockBuffer2[Counter]);

			try
				{
					MBCiph = Cipher.getInstance("AES/CBC/NoPadding");
					MBCiph.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(WorkKey, "AES"), new IvParameterSpec(WorkIV));
					MBCiph.doFinal(WorkCMAC_KMAC, 0, 16, CMACBlockBuffer2);
				}
			catch(Exception e) {}

			// Compare the first 8 bytes of the computed MAC with the received one
			Counter = 0;

			while(Counter < 8)
				{
					// Only 8 of the 16 computed MAC bytes are compared, at the received-MAC offset
					// checked above.
					if (CMACBlockBuffer2[Counter] != BIn[AFLStartIndx + WorkBuffer[1] - 6 + Counter]) return false;
					Counter++;
				}

			return true;
		}
}
