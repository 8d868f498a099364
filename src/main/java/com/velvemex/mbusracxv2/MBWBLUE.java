/*
 * Talks to a paired Bluetooth wireless M-Bus module over an RFCOMM socket. It lists bonded devices
 * whose name contains a type string, connects by MAC address, and then runs request/reply
 * commands. Each command fills BTOutBuffer with a header and payload, sets BTInBufferLen to the
 * exact reply length it expects, and calls BTSend. BTSend appends a table-driven 16-bit CRC, tries
 * up to three times, and accepts only a reply of exactly that length with a matching CRC. The
 * commands then decode fixed offsets of BTInBuffer into public fields, so the two buffers and
 * their lengths are shared state and commands must not overlap. BTConnect must succeed before any
 * command; the firmware update chains a version request, a clearing write and four runs of
 * 128-byte writes.
 */
package com.velvemex.mbusracxv2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public final class MBWBLUE{

	/**
	 * Service UUID passed to createRfcommSocketToServiceRecord in BTConnect; the socket is opened
	 * against the module's service record with this value.
	 */
	private final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
// constants ******************************************************************	
	// class for handling bluetooth communication with M-BUS Wireless Modules
	private Set<BluetoothDevice> BTPairedDevices;
// exposed variables **********************************************************
	public int BTInBufferLen;
	/**
	 * BTOutBufferLen is the frame length to send; BTSend adds 2 when it appends the CRC.
	 * BTInBufferLen is set by each command to the expected reply length, CRC included, and BTSend
	 * compares the received count with it.
	 */
	public int BTOutBufferLen;
	/**
	 * Eight characters taken from reply bytes 4 to 11; it is empty after a failed read.
	 */
	public String BTSerialNumber; // set by BTCMDReadROMLeg

// private variables **********************************************************
	private int CRCValue; // current CRC (calculated from outgoing buffer) (calculated from incoming buffer)
	/**
	 * Lookup table for BTCalcOutCRC and BTCalcInCRC, indexed by the running CRC's high byte XOR
	 * the data byte, so every index lies in 0..255; outgoing CRCs and the checks on replies both
	 * use it, so changing an entry changes both.
	 */
	private int[] CRCTable = { 0,15717,31434,18351,62868,51441,36702,45627,54861,60200,44167,37346,9177,7868,22803,25718,37375,44186,60213,54864,25707,22798,7841,9156,18354,31447,15736 ,29,
	45606,36675,51436,62857,7835,9214,25681,22836,60175,54890,37317,44192,51414,62899,45596,36729,15682,39,18312,31469,36708,45569,62894,51403,31472,18325,58,15711,22825,25676,9187
	,7814,44221,37336,54903,60178,15670,83,18428,31385,51362,62919,45672,36621,60283,54814,37297,44244,7919,9098,25637,22848,44233,37292,54787,60262,22877,25656,9111,7922,31364
	,18401,78,15659,36624,45685,62938,51391,9133,7880,22887,25602,54841,60252,44275,37270,62944,51333,36650,45647,116,15633,31422,18395,45650,36663,51352,62973,18374,31395,15628,105
	,25631,22906,7893,9136,37259,44270,60225,54820,31340,18185,166,15811,36856,45725,62770,51287,44065,37188,55019,60302,22965,25808,9087,7706,60307,55030,37209,44092,7687,9058,25805,22952,15838,187
	,18196,31345,51274,62767,45696,36837,25847,22930,7741,9048,37219,44038,60329,54988,45754,36831,51312,62741,18222,31307,15844,129,62728,51309,36802,45735,156,15865,31318,18227,9029,7712,22927,25834
	,54993,60340,44059,37246,18266,31295,15760,245,45774,36779,51204,62817,37143,44146,60381,54968,25731,23014,7753,9004,54949,60352,44143,37130,9009,7764,23035,25758,232,15757,31266,18247,62844
	,51225,36790,45779,22977,25764,8971,7790,44117,37168,54943,60410,36748,45801,62790,51235,31256,18301,210,15799,51262,62811,45812,36753,15786,207,18272,31237,7795,8982,25785,23004,60391,54914
	,37165,44104 };


// class variables  ***********************************************************
	private MBWBLUE2_P0Update BTUpdateP0 = new MBWBLUE2_P0Update(); // first firmware part, holds version and addresses
	/**
	 * P1 to P4 supply the FWCode word arrays sent in order by BTCMDMBWBLUEFirmwareUpdate; each
	 * array is indexed from 0 for its own quarter of the image.
	 */
	private MBWBLUE2_P1Update BTUpdateP1 = new MBWBLUE2_P1Update(); // first code part
	private MBWBLUE2_P2Update BTUpdateP2 = new MBWBLUE2_P2Update(); // second code part
	private MBWBLUE2_P3Update BTUpdateP3 = new MBWBLUE2_P3Update(); // third code part
	private MBWBLUE2_P4Update BTUpdateP4 = new MBWBLUE2_P4Update(); // last code part



// exposed variables **********************************************************
	public String BTUpdateFWVersion = BTUpdateP0.FWVersion;

	/**
	 * Starts at 100 (idle). The update sets it to 0, raises it to 4 during the setup steps, adds 1
	 * every 11 data packets, and sets it to 100 only on success, so a value below 100 after the
	 * call means the update stopped.
	 */
	public int BTProgress = 100; // used for display update progress
	public boolean BTAdapterOK = false; // Is the android Built in Bluetoothadapter available
	public int BTGen3 = 0; // the installed Board is a Gen3 Board only then set to 1
	/**
	 * Set to 0 by BTCMDRequestFirmwareVersionLeg before decoding; it stays 0 when the reply's type
	 * byte is not one of the known codes.
	 */
	public int BTFreq = 868; // installed module frequency 868 / 434
	/**
	 * Set this and BTCurReceiverFreq before calling BTCMDReceiverModeLeg, which combines them into
	 * the single mode byte it sends.
	 */
	public int BTCurReceiveMode = 0; // used by BTCMDReceiverModeLeg: 0 or 1
	public int BTCurReceiverFreq = 868; // used by BTCMDReceiverModeLeg: 868 / 434
	/**
	 * Each successful radio read overwrites these telegram fields; BTCMDReadRadioLeg sets year,
	 * month and day to -1 as markers.
	 */
	public int BTTelgRSSI = 0; // only from last queried telegram: RSSI
	public int BTTelgTimeType = 0; // only from last queried telegram: time type
	public int BTTelgYear = 0; // only from last queried telegram: year
	public int BTTelgMonth = 0; // only from last queried telegram: month
	public int BTTelgDay = 0; // only from last queried telegram: day
	public int BTTelgSeconds = 0; // only from last queried telegram: seconds
	public int BTTelgMicrosec = 0; // only from last queried telegram: microseconds
	/**
	 * Filled only by BTCMDReadRadio; BTCMDReceiverModeLeg, BTCMDClearRadioFrameBuffer and
	 * BTCMDReadRadioLeg zero them.
	 */
	public int BTStatisticsGoodFrameTS = 0; // set by BTCMDReadRadio
	public int BTStatisticsGoodFrameCA = 0; // set by BTCMDReadRadio
	public int BTStatisticsGoodFrameCB = 0; // set by BTCMDReadRadio
	public int BTStatisticsError36 = 0; // set by BTCMDReadRadio
	public int BTStatisticsErrorCRC = 0; // set by BTCMDReadRadio
	public String BTDeviceName = "";
	/**
	 * Cleared at the start of every BTConnect and set only when it succeeds; BTDisConnect leaves
	 * it unchanged.
	 */
	public String BTMACAddress = ""; // accessible after BTConnect
	/**
	 * Built from four reply bytes with a dot after the first, e.g. bytes '1','0','4','2' give
	 * "1.042", which the firmware update parses as a double.
	 */
	public String BTFWVersion = ""; // Firmware Version (detected by BTCMDRequestFirmwareVersionLeg)
	public String BTDevType = ""; // Device Type (detected by BTCMDRequestFirmwareVersionLeg)
// private variables **********************************************************
	private BluetoothAdapter BTAdapter = null;
	private BluetoothSocket BTSocket = null;
	private OutputStream BTOutStream = null;
	private InputStream BTInStream = null;
	private int MBWThreadStep = 0;
	public boolean MBWThreadRuns = false;
	public boolean MBWThreadBreak = false;
	/**
	 * Scratch holder for each bonded device name while AvailableDevicesList filters them.
	 */
	private String DummyString = "";
	private MBWBLUE.AvailDev AvailableDevices = new MBWBLUE.AvailDev();
    /**
     * DeviceTypeName becomes the filter for AvailableDevicesList and defaults to "MBWBLUE" when an
     * empty string is passed. It is assigned only when an adapter exists; otherwise it stays null,
     * and AvailableDevicesList returns before using it.
     */
    public MBWBLUE(String DTypeName) {
		// Constructor Class
		BTAdapter = BluetoothAdapter.getDefaultAdapter(); // get a handle on the bluetooth radio
		// getDefaultAdapter returns null when the hardware has no Bluetooth support.
		if (BTAdapter == null) {BTAdapterOK = false;}
		else {BTAdapterOK = true; DeviceTypeName = DTypeName; if ("".equals(DeviceTypeName)){DeviceTypeName="MBWBLUE";}}
	}
	/**
	 * Fixed 1024-byte buffers; BTSend reads a reply only when its expected length is below 1023,
	 * so every command's reply must be shorter than that.
	 */
	public byte[] BTOutBuffer = new byte[1024]; // outgoing Buffer. BTOutBufferLen holds current size
	public byte[] BTInBuffer = new byte[1024]; // incoming Buffer. BTInBufferLen holds current size
	private String DeviceTypeName;
	/**
	 * Sets the break flag, closes socket and streams, and drops the buffers and the device list;
	 * the instance cannot run commands or list devices afterwards.
	 */
	public void Destroy(){
		if (AvailableDevices != null) {AvailableDevices = null;}
		if (BTOutBuffer != null){BTOutBuffer = null;}
		if (BTInBuffer != null){BTInBuffer = null;}
		MBWThreadBreak = true;
		try {if (BTSocket != null){BTSocket.close();}} catch(IOException e){;}
		try {if (BTOutStream != null){BTOutStream.close();}}catch(IOException e){;}
		try {if (BTInStream != null){BTInStream.close();}}catch(IOException e){;}
	}
	/**
	 * Clears the list first, so the count is 0 when no adapter is present. Matching is by
	 * substring, so filter "MBWBLUE" keeps a bonded device named "MBWBLUE 868".
	 */
	public void AvailableDevicesList(){
		AvailableDevices.Clear();
		if (BTAdapterOK == false) {return;}
		BTPairedDevices = BTAdapter.getBondedDevices();

		// keep only the paired devices whose name contains the device type name
		for (BluetoothDevice device : BTPairedDevices) {
			DummyString = device.getName();
			if (DummyString != null && DummyString.contains(DeviceTypeName) == true) {
				AvailableDevices.Add(device.getName(), device.getAddress());
			}
		}
	}
	/**
	 * Never exceeds 99, because Add stops counting at that value.
	 */
	public int AvailableDevicesCount(){
		return AvailableDevices.ADCount;
	}
	/**
	 * Slots past the filled ones hold "" after Clear.
	 */
	public String AvailableDevicesName(int Indx){
		if (Indx > AvailableDevices.ADCount) {return "";}
		else return AvailableDevices.Name[Indx];
	}
	public String AvailableDevicesAddress(int Indx){
		if (Indx > AvailableDevices.ADCount) {return "";}
		else return AvailableDevices.Address[Indx];
	}
	/**
	 * Returns the address of the lowest-index entry whose name contains BTName, so a short BTName
	 * matching several devices picks the first; returns "" when none match.
	 */
	public String AvailableDevicesGetAddressFromName(String BTName){
		for (int Indx = 0; Indx < AvailableDevicesCount(); Indx++) {
			if (AvailableDevices.Name[Indx].contains(BTName) == true) {return AvailableDevices.Address[Indx];}
		}
		return "";
	}
	/**
	 * Tears down any earlier connection, opens a new RFCOMM socket to MACAdr, and returns true
	 * only after connect succeeds and the socket reports it is connected.
	 */
	public boolean BTConnect(String MACAdr){
		BluetoothDevice device;
		BTMACAddress = "";

		// Closing the old socket and streams first lets a second BTConnect replace the connection
		// instead of leaving the previous socket open.
		try {if (BTSocket != null){BTSocket.close(); BTSocket = null;}} catch(IOException e){;}
		try {if (BTOutStream != null){BTOutStream.close(); BTOutStream = null;}}catch(IOException e){;}
		try {if (BTInStream != null){BTInStream.close(); BTInStream = null;}}catch(IOException e){;}
		device  = BTAdapter.getRemoteDevice(MACAdr);
		// Create a socket to use with this device
		try { BTSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);} catch (IOException e) {return false;}
		// Discovery is cancelled before connect() because an inquiry running alongside slows the
		// connection.
		BTAdapter.cancelDiscovery(); // always cancel discovery -> speed up

		// Make a connection to the socket
		try{BTSocket.connect();}
		catch (IOException e) {
			// A failed connect closes and nulls the socket, so BTIsConnected and every command
			// then report false.
			try {if (BTSocket != null){BTSocket.close(); BTSocket = null; return false;}} catch(IOException e2){;}
		}
		if (BTSocket.isConnected() == false) {
			try {if (BTSocket != null){BTSocket.close(); BTSocket = null;}} catch(IOException e2){;}
			try {if (BTOutStream != null){BTOutStream.close(); BTOutStream = null;}}catch(IOException e2){;}
			try {if (BTInStream != null){BTInStream.close(); BTInStream = null;}}catch(IOException e2){;}
			return false;
		}

		// Streams are taken only after the connection is confirmed; the commands rely on them
		// being non-null.
		try {BTOutStream = BTSocket.getOutputStream();}catch(IOException e){;}
		try {BTInStream = BTSocket.getInputStream();}catch(IOException e){;}
		BTMACAddress = MACAdr; // set the connected device address
		return true;
	}
	/**
	 * Closes and nulls socket and streams, so every command returns false until the next
	 * BTConnect.
	 */
	public void BTDisConnect(){
		try {if (BTSocket != null){BTSocket.close(); BTSocket = null;}} catch(IOException e){;}
		try {if (BTOutStream != null){BTOutStream.close(); BTOutStream = null;}}catch(IOException e){;}
		try {if (BTInStream != null){BTInStream.close(); BTInStream = null;}}catch(IOException e){;}
	}
	public boolean BTIsConnected(){
		if (BTSocket == null) {return false;}
		if (BTSocket.isConnected() == false) {return false;}
		else {return true;}
	}
	/**
	 * Runs the CRC over bytes 0 to BTOutBufferLen-1 and appends it high byte first. Call it only
	 * once per frame, because a second call would include the first CRC and add two more bytes.
	 * For the 4-byte frame 1,0xFE,6,9 the length becomes 6, the value the frame carries in byte 2.
	 */
	private void BTCalcOutCRC(){
		int BTCCounter;
		int DummyInt;
		// calculate and insert CRC Bytes (high byte first) at the end of the outgoing buffer
		// CRCValue holds the CRC on exit
		CRCValue = 0;
		for (BTCCounter = 0; BTCCounter < BTOutBufferLen; BTCCounter++){
			// Java bytes are signed, so (byte)0xFE reads as -2; adding 256 gives 254 and keeps the
			// table index within 0..255.
			DummyInt = BTOutBuffer[BTCCounter]; if (DummyInt < 0){DummyInt += 256;}
			// One table step: the low byte moves up into the high byte, and the result is XORed
			// with the entry picked by the old high byte XOR the data byte.
			CRCValue = (((CRCValue << 8) & 0xFF00) ^ CRCTable[((CRCValue >> 8) & 0xFF) ^ DummyInt] );
		}
		// add 2 bytes at the end of the outgoing buffer for the CRC, increase BTOutBufferLen correspondingly
		BTOutBuffer[BTOutBufferLen++] = (byte)((CRCValue >> 8) & 0xFF);
		BTOutBuffer[BTOutBufferLen++] = (byte)(CRCValue & 0xFF);
	}
	/**
	 * The reply must hold at least one data byte plus two CRC bytes. The CRC is recomputed over
	 * all but the last two bytes and compared high byte first; CRCValue keeps the computed value.
	 */
	private boolean BTCalcInCRC(){
		// check the CRC Bytes (high byte first) at the end of the incoming buffer
		if (BTInBufferLen < 3) {return false;}
		CRCValue = 0;
		int BTCCounter;
		int DummyInt;
		for (BTCCounter = 0; BTCCounter < BTInBufferLen - 2; BTCCounter++){
			DummyInt = BTInBuffer[BTCCounter]; if (DummyInt < 0){DummyInt += 256;}
			CRCValue = (((CRCValue << 8) & 0xFF00) ^ CRCTable[((CRCValue >> 8) & 0xFF) ^ DummyInt] );
		}
		// check
		if (BTInBuffer[BTInBufferLen - 2] != (byte)((CRCValue >> 8) & 0xFF)) {return false;}
		if (BTInBuffer[BTInBufferLen - 1] != (byte)(CRCValue & 0xFF)) {return false;}
		return true;
	}
	/**
	 * Core exchange used by every command. The caller fills BTOutBuffer and BTOutBufferLen and
	 * sets BTInBufferLen to the exact reply size. It returns true only when a reply of that size
	 * arrives with a valid CRC, leaving the reply at the start of BTInBuffer.
	 */
	public boolean BTSend(){
		int TimeoutCtr;
		// Three attempts in total before the exchange is reported as failed.
		int RepeatCtr = 3;
		int RecLen;
		boolean TROK = false;
		if (BTSocket == null) {return false;}
		if (BTOutStream == null) {return false;}
		if (BTInStream == null) {return false;}

		// The CRC is appended once, before the loop, so each retry resends the same bytes without
		// growing the frame.
		BTCalcOutCRC(); // add 2 CRC bytes at the end of the outgoing buffer
		//retry the transmission 3 times on error.....with really empty input buffer
		while ((RepeatCtr > 0) && (TROK == false)){
			RepeatCtr--;
			// clean the input buffer
			try{
				// Stale bytes from an earlier or failed exchange are drained first; otherwise they
				// would count toward this reply's length.
				RecLen = BTInStream.available();
				BTInStream.skip(RecLen); // remove curent data
			}
			catch (IOException e) {;}
			try {BTOutStream.write(BTOutBuffer,0,BTOutBufferLen);} catch (IOException e){;}
			// wait for the full expected reply (max 2 seconds)
			RecLen = 0;
			// Polls available() up to 20 times with 100 ms sleeps, about 2 s in all, and leaves as
			// soon as exactly the expected count is waiting.
			TimeoutCtr = 20;
			do{
				try {RecLen = BTInStream.available();}catch (IOException e) {;}
				if (RecLen != BTInBufferLen) {SystemClock.sleep(100);}
			} while((--TimeoutCtr > 0) && (RecLen != BTInBufferLen)); // exit if timeout*100mS reached or buffer filled
			// Only an exact count is accepted. If 8 bytes arrive when 7 are expected, the attempt
			// fails and the bytes are drained. The 1023 bound keeps the read inside the 1024-byte
			// buffer.
			if ((RecLen == BTInBufferLen) && (BTInBufferLen < 1023)){
				try{
					BTInStream.read( BTInBuffer, 0, BTInBufferLen); // read the received data to local buffer
					if (BTCalcInCRC() == true) {TROK = true;}
				}
				catch (IOException e) {;}
			}
			else { // unexpected length: drop the data already received
				// Partial or excess data is removed so the next attempt starts with an empty input
				// stream.
				if (RecLen > 0) {
					try{
						BTInStream.skip(RecLen); // remove curent data
					}
					catch (IOException e) {;}
				}// end of if RecLen > 0
			}// end of else part of if ((RecLen == BTInBufferLen) && (BTInBufferLen < 1023))
		}// end of while
		// False after three failed attempts; BTInBuffer may then hold bytes from a rejected
		// attempt.
		return TROK;
	}
	/**
	 * Returns the byte as an unsigned value from 0 to 255.
	 */
	private int BTConvertByteToInt(byte[] BBuf, int BStart){
		// convert the byte value to one unsigned int
		// BBuf original data, BStart start offset
		int DInt;
		int RetValue;
		DInt = BBuf[BStart]; if (DInt < 0){DInt += 256;}
		RetValue = DInt;
		return RetValue;
	} // end of BTConvertByteToInt
	
	/**
	 * Low byte first: bytes 0x34,0x12 give 0x34 + 0x12*256 = 4660.
	 */
	private int BTConvertByte2ToInt(byte[] BBuf, int BStart){
		// convert the 2 byte values to one int (low byte first)
		// BBuf original data, BStart start offset
		int DInt;
		int RetValue;
		DInt = BBuf[BStart]; if (DInt < 0){DInt += 256;}
		RetValue = DInt;
		DInt = BBuf[BStart+1]; if (DInt < 0){DInt += 256;} DInt *= 256;
		RetValue += DInt;
		return RetValue;
	} // end of BTConvertByte2ToInt
		/**
		 * Low byte first, range 0 to 16777215.
		 */
		private int BTConvertByte3ToInt(byte[] BBuf, int BStart){
		// convert the 3 byte values to one int (low byte first)
		// BBuf original data, BStart start offset
		int DInt;
		int RetValue;
		DInt = BBuf[BStart]; if (DInt < 0){DInt += 256;}
		RetValue = DInt;
		DInt = BBuf[BStart+1]; if (DInt < 0){DInt += 256;} DInt *= 256;
		RetValue += DInt;
		DInt = BBuf[BStart+2]; if (DInt < 0){DInt += 256;} DInt *= 65536;
		RetValue += DInt;
		return RetValue;
	} // end of BTConvertByte3ToInt
	/**
	 * Low byte first. When the top byte is 0x80 or more, the sum overflows int and comes out
	 * negative, e.g. bytes 0,0,0,0x80 give Integer.MIN_VALUE.
	 */
	private int BTConvertByte4ToInt(byte[] BBuf, int BStart){
		// convert the 4 byte values to one int (low byte first)
		// BBuf original data, BStart start offset
		int DInt;
		int RetValue;
		DInt = BBuf[BStart]; if (DInt < 0){DInt += 256;}
		RetValue = DInt;
		DInt = BBuf[BStart+1]; if (DInt < 0){DInt += 256;} DInt *= 256;
		RetValue += DInt;
		DInt = BBuf[BStart+2]; if (DInt < 0){DInt += 256;} DInt *= 65536;
		RetValue += DInt;
		DInt = BBuf[BStart+3]; if (DInt < 0){DInt += 256;} DInt *= 16777216;
		RetValue += DInt;
		return RetValue;
	} // end of BTConvertByte4ToInt
	/**
	 * The fields are reset before sending, so a failed request leaves them empty or 0. The request
	 * is marker 1,0xFE, length byte 6 (4 bytes plus 2 CRC) and command 9, and the reply must be 11
	 * bytes.
	 */
	public boolean BTCMDRequestFirmwareVersionLeg(){
		if (BTSocket == null) {return false;}
		if (BTOutStream == null) {return false;}
		if (BTInStream == null) {return false;}
		if (BTIsConnected() == false) {return false;}

		char[] DChar = new char[5];
		BTFreq = 0; // unknown
		BTGen3 = 0; // no GEN3
		BTFWVersion = "";
		BTDevType = "";
		BTOutBuffer[0] = 1; BTOutBuffer[1] = (byte)254; BTOutBuffer[2] = 6; BTOutBuffer[3] = 9; // Packet marker, command
		BTOutBufferLen = 4;
		BTInBufferLen = 11;
		if (BTSend() == false) {return false;}
		if (BTInBufferLen != 11) {return false;}
		// Reply byte 4 becomes the part before the dot and bytes 5 to 7 the part after it, each
		// byte cast straight to a char.
		DChar[0] = (char)BTInBuffer[4];
		DChar[1] = '.';
		DChar[2] = (char)BTInBuffer[5];
		DChar[3] = (char)BTInBuffer[6];
		DChar[4] = (char)BTInBuffer[7];
		BTFWVersion = String.valueOf(DChar);
		// Device Type
		switch (BTInBuffer[8]){
        	// A type code outside these six leaves BTDevType empty and BTFreq 0, yet the method
        	// still returns true.
        	case 80: 	BTDevType = "MBT1BLUE 868";
					 	BTFreq = 868;
					 	BTGen3 = 0;
           			 	break;
			case 81: 	BTDevType = "MBT1BLUE 434";
						BTFreq = 434;
						BTGen3 = 0;
			 			break;
			case 84: 	BTDevType = "MBWBLUE 868 V2";
					 	BTFreq = 868;
						BTGen3 = 0;
					 	break;
			case 85: 	BTDevType = "MBWBLUE 434 V2";
						BTFreq = 434;
						BTGen3 = 0;
						break;
			case 88: 	BTDevType = "MBWBLUE 868 V3";
				 		BTFreq = 868;
				 		BTGen3 = 1;
				 		break;
			case 89: 	BTDevType = "MBWBLUE 434 V3";
			 			BTFreq = 434;
			 			BTGen3 = 1;
			 			break;
		}		return true;
	}
	/**
	 * Sends command 7 with payload 0,32; the length byte is 7 (5 bytes plus CRC). It expects a
	 * 70-byte reply and keeps only bytes 4 to 11 as the serial number.
	 */
	public boolean BTCMDReadROMLeg(){
		if (BTSocket == null) {return false;}
		if (BTOutStream == null) {return false;}
		if (BTInStream == null) {return false;}
		if (BTIsConnected() == false) {return false;}

		char[] DChar = new char[8];
		BTSerialNumber = "";
		BTOutBuffer[0] = 1; BTOutBuffer[1] = (byte)254; BTOutBuffer[2] = 7; BTOutBuffer[3] = 0; BTOutBuffer[4] = 32;
		BTOutBufferLen = 5;
		BTInBufferLen = 70;
		if (BTSend() == false) {return false;}
		if (BTInBufferLen != 70) {return false;}
		DChar[0] = (char)BTInBuffer[4];
		DChar[1] = (char)BTInBuffer[5];
		DChar[2] = (char)BTInBuffer[6];
		DChar[3] = (char)BTInBuffer[7];
		DChar[4] = (char)BTInBuffer[8];
		DChar[5] = (char)BTInBuffer[9];
		DChar[6] = (char)BTInBuffer[10];
		DChar[7] = (char)BTInBuffer[11];
		BTSerialNumber = String.valueOf(DChar);
		return true;
	}
	/**
	 * Zeroes the statistics, then sends command 21 with one mode byte and expects a 7-byte reply.
	 */
	public boolean BTCMDReceiverModeLeg() {
		if (BTSocket == null) {return false;}
		if (BTOutStream == null) {return false;}
		if (BTInStream == null) {return false;}
		if (BTIsConnected() == false) {return false;}
	BTStatisticsGoodFrameTS = 0;
	BTStatisticsGoodFrameCA = 0;
	BTStatisticsGoodFrameCB = 0;
	BTStatisticsError36 = 0;
	BTStatisticsErrorCRC =0;


	// Length byte 7 covers the 5 frame bytes plus the 2 CRC bytes appended by BTSend.
	BTOutBuffer[0] = 1; BTOutBuffer[1] = (byte)254; BTOutBuffer[2] = 7; BTOutBuffer[3] = 21; // Packet marker, command
		// receive mode byte from frequency and mode
		if ((BTCurReceiverFreq == 868) && (BTCurReceiveMode == 0)) {BTOutBuffer[4] = (byte)0;}
		else if ((BTCurReceiverFreq == 868) && (BTCurReceiveMode == 1)) {BTOutBuffer[4] = (byte)1;}
		else if ((BTCurReceiverFreq == 434) && (BTCurReceiveMode == 0)) {BTOutBuffer[4] = (byte)16;}
		else if ((BTCurReceiverFreq == 434) && (BTCurReceiveMode == 1)) {BTOutBuffer[4] = (byte)17;}
	BTOutBufferLen = 5;
	BTInBufferLen = 7;
		if (BTSend() == false) {return false;}
		if (BTInBufferLen != 7) {return false;}
	return true;
	}
	/**
	 * Zeroes the local statistics, then sends the 4-byte command 0x45 and expects a 7-byte reply.
	 */
	public boolean BTCMDClearRadioFrameBuffer() {
		// command $45
		if (BTSocket == null) {return false;}
		if (BTOutStream == null) {return false;}
		if (BTInStream == null) {return false;}
		if (BTIsConnected() == false) {return false;}
		BTStatisticsGoodFrameTS = 0;
		BTStatisticsGoodFrameCA = 0;
		BTStatisticsGoodFrameCB = 0;
		BTStatisticsError36 = 0;
		BTStatisticsErrorCRC = 0;

		BTOutBuffer[0] = 1; BTOutBuffer[1] = (byte)254; BTOutBuffer[2] = 6; BTOutBuffer[3] = 0x45; // Packet marker, command
		BTOutBufferLen = 4;
		BTInBufferLen = 7;
		if (BTSend() == false) {return false;}
		if (BTInBufferLen != 7) {return false;}
		return true;
	}
	/**
	 * Requests a telegram with command 16 and expects 255 reply bytes. It decodes only RSSI and a
	 * 4-byte internal time, and marks the date fields as unavailable.
	 */
	public boolean BTCMDReadRadioLeg() {
		if (BTSocket == null) {return false;}
		if (BTOutStream == null) {return false;}
		if (BTInStream == null) {return false;}
		if (BTIsConnected() == false) {return false;}

		BTOutBuffer[0] = 1; BTOutBuffer[1] = (byte)254; BTOutBuffer[2] = 6; BTOutBuffer[3] = 16; // Packet marker, command
		BTOutBufferLen = 4;
		BTInBufferLen = 255;
		if (BTSend() == false) {return false;}
		if (BTInBufferLen != 255) {return false;}
		// The reply must echo the marker 1,0xFE and command 16, and byte 4 must not be 255;
		// otherwise the method returns false with the telegram fields unchanged.
		if (BTInBuffer[0] != 1){return false;}
		if (BTInBuffer[1] != (byte)254){return false;}
		if (BTInBuffer[3] != 16){return false;}
		if (BTInBuffer[4] == (byte)255){return false;}

		BTTelgRSSI = BTConvertByteToInt(BTInBuffer,11); // 11: RSSI from telegram
		BTTelgTimeType = 16;
		BTTelgYear = -1; // force unprintable
		BTTelgMonth = -1; // force unprintable
		BTTelgDay = -1; // force unprintable
		BTTelgSeconds = 0;
		BTTelgMicrosec = -1; // force unprintable
		// Overwrites the -1 set just above with reply bytes 6 to 9, low byte first.
		BTTelgMicrosec = BTConvertByte4ToInt(BTInBuffer,6); // internal time
		
	// This reply carries no counters, so the statistics are zeroed.
	BTStatisticsGoodFrameTS = 0;
	BTStatisticsGoodFrameCA = 0;
	BTStatisticsGoodFrameCB = 0;
	BTStatisticsError36 = 0;
	BTStatisticsErrorCRC = 0;
		return true;
	}
	/**
	 * Requests a telegram with command 64 and expects 296 reply bytes, under BTSend's 1023 limit.
	 * It decodes the telegram's time stamp and the receiver counters from fixed offsets near the
	 * end.
	 */
	public boolean BTCMDReadRadio() {
		if (BTSocket == null) {return false;}
		if (BTOutStream == null) {return false;}
		if (BTInStream == null) {return false;}
		if (BTIsConnected() == false) {return false;}

		BTOutBuffer[0] = 1; BTOutBuffer[1] = (byte)254; BTOutBuffer[2] = 6; BTOutBuffer[3] = 64; // Packet marker, command
		BTOutBufferLen = 4;
		BTInBufferLen = 296;
		if (BTSend() == false) {return false;}
		if (BTInBufferLen != 296) {return false;}
		if (BTInBuffer[0] != 1){return false;}
		if (BTInBuffer[1] != (byte)254){return false;}
		if (BTInBuffer[3] != 64){return false;}
		// Byte 4 must be 0 and byte 5 non-zero; otherwise the method returns false with all fields
		// unchanged.
		if (BTInBuffer[4] != 0){return false;}
		if (BTInBuffer[5] == 0){return false;}

		// Offsets 261 to 273 hold the telegram data; BTTelgSeconds, for example, comes from bytes
		// 266 to 269, low byte first.
		BTTelgRSSI = BTConvertByteToInt(BTInBuffer,261); // 261: RSSI from telegram
		BTTelgTimeType = BTConvertByteToInt(BTInBuffer,262); // 262: time type
		BTTelgYear = BTConvertByteToInt(BTInBuffer,263); // 263: year
		BTTelgMonth = BTConvertByteToInt(BTInBuffer,264); // 264: month
		BTTelgDay = BTConvertByteToInt(BTInBuffer,265);   // 265: day
		BTTelgSeconds = BTConvertByte4ToInt(BTInBuffer,266); // 266: seconds
		BTTelgMicrosec = BTConvertByte4ToInt(BTInBuffer,270); // 270: microseconds

		// Five 4-byte counters fill bytes 274 to 293; the last two reply bytes are the CRC.
		BTStatisticsGoodFrameTS = BTConvertByte4ToInt(BTInBuffer,274); // 274: Good Frames TS
		BTStatisticsGoodFrameCA = BTConvertByte4ToInt(BTInBuffer,278); // 278: Good Frames CA
		BTStatisticsGoodFrameCB = BTConvertByte4ToInt(BTInBuffer,282); // 282: Good Frames CB
		BTStatisticsError36 = BTConvertByte4ToInt(BTInBuffer,286); // 286: ERROR 36 Counter
		BTStatisticsErrorCRC = BTConvertByte4ToInt(BTInBuffer,290); // 290: ERROR CRC Counter
		return true;
	}
	/**
	 * Sends the 4-byte command 0x7F and expects a 7-byte reply; a false return means the reply was
	 * not confirmed.
	 */
	public boolean BTCMDSwitchOff() {
		// command $7F
		if (BTSocket == null) {return false;}
		if (BTOutStream == null) {return false;}
		if (BTInStream == null) {return false;}
		if (BTIsConnected() == false) {return false;}

		BTOutBuffer[0] = 1; BTOutBuffer[1] = (byte)254; BTOutBuffer[2] = 6; BTOutBuffer[3] = 127; // Packet marker, command
		BTOutBufferLen = 4;
		BTInBufferLen = 7;
		if (BTSend() == false) {return false;}
		if (BTInBufferLen != 7) {return false;}
		return true;
	}
	/**
	 * Reads the device version, proceeds only if the update is newer, writes one 0xFF block, then
	 * writes the image from P1 to P4 as 128-byte packets with command 0x7E. Any failed exchange
	 * returns false at once, leaving the device partly written.
	 */
	public boolean BTCMDMBWBLUEFirmwareUpdate() {
		long DAddr;
		long DEndAddr;
		long D4EndAddr;
		int PCounter;
		int DCounter;
		int DInt;
		Double DVerDevice;
		Double DVerUpd;
		BTProgress = 0;
		if (BTSocket == null) {return false;}
		if (BTOutStream == null) {return false;}
		if (BTInStream == null) {return false;}
		if (BTIsConnected() == false) {return false;}
		BTProgress += 1; // 1

		// Procedure
		// Step1: get device Firmware version
		// Step2: compare with firmware update version
		// Step3: clear Firmware
		// Step4: transmit Firmware

		// Step1: get device Firmware version
			if (BTCMDRequestFirmwareVersionLeg() == false){return false;}  // fills BTFWVersion
		BTProgress += 1; // 2
		if ((BTFWVersion.isEmpty())) {return false;}
		BTProgress += 1; // 3

		// Step2: compare with firmware update version
			DVerDevice =Double.parseDouble(BTFWVersion) + 0.0000001; // Device version
		DVerUpd = Double.parseDouble(BTUpdateP0.FWVersion); // File version
		// The 0.0000001 added to the device version makes equal versions skip the update: device
		// "1.042" becomes 1.0420001, file "1.042" is smaller and the method returns false, while
		// file "1.043" proceeds.
		if (DVerUpd < DVerDevice) {return false;} // No update necessary

		// Step3: clear Firmware
			DAddr = (BTUpdateP0.FWUprAddr + 1L);
			// Clear address is ((FWUprAddr + 1) masked to 24 bits) + FWBufferlen - 0x800. With
			// FWUprAddr 0x1FFFF and FWBufferlen 0x20000 this gives 0x20000 + 0x20000 - 0x800 =
			// 0x3F800.
			DAddr = (DAddr & 0x00FFFFFFL);
			DAddr = DAddr + (BTUpdateP0.FWBufferlen + 0x00000000L) - 0x00000800L;
			BTOutBuffer[0] = 1; BTOutBuffer[1] = (byte)0xFE; // Packet marker
			// Length byte 0x8a = 138: 136 frame bytes plus the 2 CRC bytes.
			BTOutBuffer[2] = (byte)0x8a; BTOutBuffer[3] = 0x7E; // command 0x7E
			BTOutBuffer[4] = (byte)((DAddr) & 0xFF); // Address 1
			BTOutBuffer[5] = (byte)((DAddr >> 8) & 0xFF); // Address 2
			BTOutBuffer[6] = (byte)((DAddr >> 16) & 0xFF); // Address 3
			BTOutBuffer[7] = (byte)((DAddr >> 24) & 0xFF); // Address 4
			// The block after the 4 address bytes is 128 bytes of 0xFF, the same size as a code
			// packet.
			for (DCounter = 0; DCounter < 128; DCounter++){BTOutBuffer[8+DCounter] = (byte)0xFF;} // fill with 0xff
			BTOutBufferLen = 136; // send current buffer
			BTInBufferLen = 7;
			if (BTSend() == false) {return false;}
			if (BTInBufferLen != 7) {return false;}
			if (BTInBuffer[4] == (byte)255) {return false;}
		BTProgress += 1; // 4

		// Step4: transmit Firmware Code
			PCounter = 0;

					// write 1st part
					DAddr = (BTUpdateP0.FWLowAddr + 0x00000000L);
					// Start is (FWLowAddr masked to 24 bits) + FWBufferlen, and each part covers
					// FWBufferlen/4 bytes. With FWLowAddr 0 and FWBufferlen 0x20000, part 1 runs
					// from 0x20000 to 0x28000 in 256 packets.
					DAddr = (DAddr & 0x00FFFFFF);
					DAddr += BTUpdateP0.FWBufferlen;
					D4EndAddr = (BTUpdateP0.FWBufferlen >> 2L);
					DEndAddr =  (DAddr + D4EndAddr);

					while (DAddr < DEndAddr) // write first part
					{
						BTOutBuffer[0] = 1; BTOutBuffer[1] = (byte)0xFE; // Packet marker
						BTOutBuffer[2] = (byte)0x8a; BTOutBuffer[3] = 0x7E; // command 0x7E
						BTOutBuffer[4] = (byte)((DAddr) & 0xFF); // Address 1
						BTOutBuffer[5] = (byte)((DAddr >> 8) & 0xFF); // Address 2
						BTOutBuffer[6] = (byte)((DAddr >> 16) & 0xFF); // Address 3
						BTOutBuffer[7] = (byte)((DAddr >> 24) & 0xFF); // Address 4
						for (DCounter = 0; DCounter < 32; DCounter++)
						{
							// Word index is (address low 17 bits) / 4 + DCounter. With the numbers
							// above, address 0x20000 gives index 0 and 0x20080 gives index 32, so
							// the packets take consecutive 32-word runs; each word is sent low
							// byte first.
							DInt = BTUpdateP1.FWCode[(int)( ((DAddr & 0x0001FFFFL) >> 2L) +( (long)  DCounter))];
							BTOutBuffer[8+(DCounter*4)] = (byte)(DInt & 0xFF); // Data 1
							BTOutBuffer[9+(DCounter*4)] = (byte)((DInt >> 8) & 0xFF); // Data 2
							BTOutBuffer[10+(DCounter*4)] =  (byte)((DInt >> 16) & 0xFF); // Data 3
							BTOutBuffer[11+(DCounter*4)] =  (byte)((DInt >> 24) & 0xFF); // Data 4
						}
						BTOutBufferLen = 136; // send current buffer
						BTInBufferLen = 7;
						if (BTSend() == false) {return false;}
						if (BTInBufferLen != 7) {return false;}
						if (BTInBuffer[4] == (byte)255) {return false;}

						// 128 bytes per packet, matching the 32 words of 4 bytes just copied.
						DAddr += (0x00000080L);
						PCounter++;
						// Progress goes up by 1 every 11 packets.
						if (PCounter > 10){PCounter = 0; BTProgress += 1;}
					}

					// write 2nd part
					DEndAddr =  (D4EndAddr + DAddr);
					// Part 2 continues from where part 1 ended, for another FWBufferlen/4 bytes.
					while (DAddr < DEndAddr) // write second part
					{
						BTOutBuffer[0] = 1; BTOutBuffer[1] = (byte)0xFE; // Packet marker
						BTOutBuffer[2] = (byte)0x8a; BTOutBuffer[3] = 0x7E; // command 0x7E
						BTOutBuffer[4] = (byte)((DAddr) & 0xFF); // Address 1
						BTOutBuffer[5] = (byte)((DAddr >> 8) & 0xFF); // Address 2
						BTOutBuffer[6] = (byte)((DAddr >> 16) & 0xFF); // Address 3
						BTOutBuffer[7] = (byte)((DAddr >> 24) & 0xFF); // Address 4
						for (DCounter = 0; DCounter < 32; DCounter++)
						{
							// Subtracting one quarter lets P2 start at index 0: 0x28000 - 0x8000 =
							// 0x20000, which masks to 0.
							DInt = BTUpdateP2.FWCode[(int)( (((DAddr - D4EndAddr) & 0x0001FFFFL) >> 2) +( DCounter))];
							BTOutBuffer[8+(DCounter*4)] = (byte)(DInt & 0xFF); // Data 1
							BTOutBuffer[9+(DCounter*4)] = (byte)((DInt >> 8) & 0xFF); // Data 2
							BTOutBuffer[10+(DCounter*4)] = (byte)((DInt >> 16) & 0xFF); // Data 3
							BTOutBuffer[11+(DCounter*4)] = (byte)((DInt >> 24) & 0xFF); // Data 4
						}
						BTOutBufferLen = 136; // send current buffer
						BTInBufferLen = 7;
						if (BTSend() == false) {return false;}
						if (BTInBufferLen != 7) {return false;}
						if (BTInBuffer[4] == (byte)255) {return false;}

						DAddr += (0x00000080L);
						PCounter++;
						if (PCounter > 10){PCounter = 0; BTProgress += 1;}
					}

					// write 3rd part
					DEndAddr =  (D4EndAddr + DAddr);
					while (DAddr < DEndAddr) // write third part
					{
						BTOutBuffer[0] = 1; BTOutBuffer[1] = (byte)0xFE; // Packet marker
						BTOutBuffer[2] = (byte)0x8a; BTOutBuffer[3] = 0x7E; // command 0x7E
						BTOutBuffer[4] = (byte)((DAddr) & 0xFF); // Address 1
						BTOutBuffer[5] = (byte)((DAddr >> 8) & 0xFF); // Address 2
						BTOutBuffer[6] = (byte)((DAddr >> 16) & 0xFF); // Address 3
						BTOutBuffer[7] = (byte)((DAddr >> 24) & 0xFF); // Address 4
						for (DCounter = 0; DCounter < 32; DCounter++)
						{
							// Two quarters are subtracted so P3 also starts at index 0.
							DInt = BTUpdateP3.FWCode[(int)( (((DAddr - (2L *D4EndAddr)) & 0x0001FFFFL) >> 2) +(DCounter))];
							BTOutBuffer[8+(DCounter*4)] = (byte)(DInt & 0xFF); // Data 1
							BTOutBuffer[9+(DCounter*4)] = (byte)((DInt >> 8) & 0xFF); // Data 2
							BTOutBuffer[10+(DCounter*4)] = (byte)((DInt >> 16) & 0xFF); // Data 3
							BTOutBuffer[11+(DCounter*4)] = (byte)((DInt >> 24) & 0xFF); // Data 4
						}
						BTOutBufferLen = 136; // send current buffer
						BTInBufferLen = 7;
						if (BTSend() == false) {return false;}
						if (BTInBufferLen != 7) {return false;}
						if (BTInBuffer[4] == (byte)255) {return false;}

						DAddr += (0x00000080L);
						PCounter++;
						if (PCounter > 10){PCounter = 0; BTProgress += 1;}
					}

					// write 4th part
					DEndAddr =  (D4EndAddr + DAddr);
					while (DAddr < DEndAddr) // write fourth part
					{
						BTOutBuffer[0] = 1; BTOutBuffer[1] = (byte)0xFE; // Packet marker
						BTOutBuffer[2] = (byte)0x8a; BTOutBuffer[3] = 0x7E; // command 0x7E
						BTOutBuffer[4] = (byte)((DAddr) & 0xFF); // Address 1
						BTOutBuffer[5] = (byte)((DAddr >> 8) & 0xFF); // Address 2
						BTOutBuffer[6] = (byte)((DAddr >> 16) & 0xFF); // Address 3
						BTOutBuffer[7] = (byte)((DAddr >> 24) & 0xFF); // Address 4
						for (DCounter = 0; DCounter < 32; DCounter++)
						{
							// Three quarters are subtracted so P4 starts at index 0.
							DInt = BTUpdateP4.FWCode[(int)( (((DAddr - (3L*D4EndAddr)) & 0x0001FFFFL) >> 2) +(DCounter))];
							BTOutBuffer[8+(DCounter*4)] = (byte)(DInt & 0xFF); // Data 1
							BTOutBuffer[9+(DCounter*4)] = (byte)((DInt >> 8) & 0xFF); // Data 2
							BTOutBuffer[10+(DCounter*4)] = (byte)((DInt >> 16) & 0xFF); // Data 3
							BTOutBuffer[11+(DCounter*4)] = (byte)((DInt >> 24) & 0xFF); // Data 4
						}
						BTOutBufferLen = 136; // send current buffer
						BTInBufferLen = 7;
						if (BTSend() == false) {return false;}
						if (BTInBufferLen != 7) {return false;}
						if (BTInBuffer[4] == (byte)255) {return false;}

						DAddr += (0x00000080L);
						PCounter++;
						if (PCounter > 10){PCounter = 0; BTProgress += 1;}
					}
		// Set only after all four parts were acknowledged.
		BTProgress = 100;
		return true;
	}

	/**
	 * Fixed-size list of 100 name/address slots, filled by AvailableDevicesList and read through
	 * the AvailableDevices accessors.
	 */
	private class AvailDev {
		// list of the paired devices found
		public int ADCount = 0; // current count
		public String[] Name = new String[100];
		public String[] Address = new String[100];

		public AvailDev() {Clear();}
		public void Clear(){
			ADCount = 0;
			for (int ADC = 0; ADC < 100; ADC++) {
				Name[ADC]= "";
				Address[ADC] = "";
			}

		}
		/**
		 * Once ADCount reaches 99 it stops rising, so each later Add overwrites slot 99.
		 */
		public void Add(String ADN, String ADA) {
			Name[ADCount] = ADN;
			Address[ADCount] = ADA;
			if (ADCount < 99) {ADCount++;}
		}
	}



}
