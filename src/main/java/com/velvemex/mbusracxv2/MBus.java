/*
 * Parses one received M-Bus frame held in a byte array into public fields: the link-layer header,
 * an optional ELL block, an optional AFL block, the TPL header and up to 40 data records. The
 * payload is deciphered through MBusCrypto when those headers call for it. Interpret is the entry
 * point. It runs InterpretELL, InterpretAFL, InterpretTPL and InterpretLL in that order, because
 * each later step reads start indexes, lengths and flags that the earlier steps leave in shared
 * fields. It then copies the frame, deciphers the copy and hands it to InterpretDR. The Convert
 * helpers turn little-endian, BCD, variable-length and date fields into text, and the CryptoKeys
 * methods edit the key table held by the MBusCrypto instance. Each Interpret call overwrites the
 * results of the previous one.
 */
package com.velvemex.mbusracxv2;

import android.content.Context;

import java.util.Calendar;

/**
 * Callers read the decoded values from public fields after Interpret returns. The arrays are
 * allocated once in the constructor and reused for every frame.
 */
public final class MBus
{

  public String   LibVersion = "1.03";

  private Context    MainAppContext;
  /**
   * Holds the key table (KeyArray plus per-type start offsets, counts and maxima) and the decipher
   * routine. Both the CryptoKeys methods and Interpret work directly on its fields.
   */
  private MBusCrypto MBC;
  /**
   * Supplies the VIFText and VIFMulti lookups that give each record its unit text and its number
   * of decimal places. This class only indexes them within 0 to 511.
   */
  private MBusText   MBT;

  /**
   * Set to false at the start of Interpret and to true once the headers have been parsed. A true
   * value does not mean the payload was deciphered; CIPDeciphOK tells that.
   */
  public  boolean IsValid;

  public  int AddrInterpretation;

  /**
   * Snapshot of the device clock taken by Interpret. The Rec fields copy the reception time from
   * it, with Calendar's zero-based month shifted to the range 1 to 12.
   */
  private Calendar Calend;

  public  int RecSecond;
  public  int RecMinute;
  public  int RecHour;
  public  int RecDay;
  public  int RecMonth;
  public  int RecYear;

  /**
   * First frame byte: the count of bytes that follow it, so a frame spans LField + 1 bytes. The
   * encrypted-byte counts and the end of the record loop are derived from it.
   */
  public  int LField;
  public  int CField;

  /**
   * Link-layer identity decoded by InterpretLL. The layout of AdrFieldLL depends on ManFieldType.
   */
  public  String  ManFieldLL;
  /**
   * Result of ManufactType, from 0 to 5. It picks which InterpretLLAddr_ routine decodes the six
   * address bytes.
   */
  private int     ManFieldType;
  public  String  AdrFieldLL;
  public  int     VerFieldLL;
  public  int     DevFieldLL;
  /**
   * Identity passed to the decipher routine. It is set from a TPL header with CI 0x72; otherwise
   * InterpretLL copies it from the link-layer fields.
   */
  public  String  ManFieldTPL;
  public  String  AdrFieldTPL;
  public  int     VerFieldTPL;
  public  int     DevFieldTPL;

  /**
   * Absolute index into the caller's buffer. It is BInStart + 10 after every InterpretELL call,
   * and the AFL and TPL start offsets are computed from it.
   */
  private int ELLStartIndx;
  /**
   * 0 when no ELL block is present, otherwise 1 to 4 for the four recognised ELL CI bytes. It
   * fixes the ELL length (3, 9, 11 or 17 bytes) and, for types 2 and 4, makes deciphering start
   * inside the ELL.
   */
  public  int ELLType;
  public  int ELLCC;
  public  int ELLCC_RepAccess;
  public  int ELLCC_Accessib;
  public  int ELLCC_Priority;
  public  int ELLCC_HopCtr;
  public  int ELLCC_Synchr;
  public  int ELLCC_Delay;
  public  int ELLCC_BiDi;
  public  int ELLACC;
  /**
   * Four-byte little-endian value from ELL types 2 and 4. It is split into ELLSN_Enc (top three
   * bits), ELLSN_Time (bits 4 to 28) and ELLSN_Session (low four bits). A nonzero ELLSN_Enc makes
   * Interpret decipher.
   */
  public  int ELLSN;
  public  int ELLSN_Enc;
  public  int ELLSN_Time;
  public  int ELLSN_Session;
  public  int ELLSN_CRC;
  public  String  ELLMan;
  public  String  ELLAdr;
  public  int ELLVer;
  public  int ELLDev;

  /**
   * Absolute index of the AFL block, which is the same position the TPL would take before the AFL
   * is skipped.
   */
  private int AFLStartIndx;
  /**
   * 0x90 when an AFL block was found, else 0.
   */
  public  int AFLCI;
  /**
   * Length byte of the AFL, counting the bytes after itself. InterpretTPL adds it plus two to
   * reach the TPL.
   */
  public  int AFLLen;
  /**
   * Two-byte little-endian control field. Its presence bits decide which optional AFL fields
   * follow.
   */
  public  int AFLFCL;
  public  int AFLFCL_FID;
  public  int AFLFCL_KIP;
  public  int AFLFCL_MACP;
  public  int AFLFCL_MCRP;
  public  int AFLFCL_MLP;
  public  int AFLFCL_MCLP;
  public  int AFLFCL_MF;
  public  int AFLMCL;
  public  int AFLMCL_AT;
  public  int AFLMCL_KIMP;
  public  int AFLMCL_MCMP;
  public  int AFLMCL_MLMP;
  public  int AFLKI;
  public  int AFLKI_KID;
  public  int AFLKI_KDFS;
  public  int AFLKI_KVer;
  /**
   * Four-byte counter, read only when AFLFCL_MCRP is set. Interpret copies it into MBC for TPL
   * mode 7.
   */
  public  int AFLMCR;
  /**
   * Holds AFLMACLen MAC bytes at the front. The remaining bytes stay zero from the reset in
   * InterpretAFL.
   */
  public  byte[] AFLMAC;
  /**
   * Sixteen bytes assembled by InterpretTPL from header fields, according to the ELL type, the CI
   * and the mode. Interpret assigns this array to MBC.IV before each decipher call.
   */
  private byte[] TPLIV;
  public  int AFLMACLen;
  public  int AFLML;

  private int TPLStartIndx;
  /**
   * Absolute index of the access-number byte. The status byte and the two configuration bytes
   * follow it directly.
   */
  private int TPLAccIndx;
  /**
   * CI byte of the TPL. It stays 0 for ELL types 2 and 4, so InterpretDR uses its generic record
   * walk for those frames.
   */
  public  int TPLCI;
  public  int TPLAcc;
  public  int TPLStatus;
  public  int TPLConfig;
  /**
   * Bits 8 to 12 of TPLConfig. 0 is plain, 5 and 7 select the two encrypted layouts, and any other
   * value takes the real-data branch.
   */
  public  int TPLConfig_Mode;
  /**
   * Number of bytes handed to the decipher routine, taken from the configuration field or from
   * LField depending on the layout.
   */
  public  int TPLConfig_EncBytes;
  public  int TPLConfig_HopCtr;
  public  int TPLConfig_RepAccess;
  public  int TPLConfig_ContentMessage;
  public  int TPLConfig_ContentIndex;
  public  int TPLConfig_Synchr;
  public  int TPLConfig_Accessib;
  public  int TPLConfig_BiDi;
  public  int TPLConfig_CtrSize;
  public  int TPLConfigExt;
  public  int TPLConfigExt_KID;
  public  int TPLConfigExt_KDFS;
  public  int TPLConfigExt_Ver;
  public  int TPLConfigExt_PType;
  /**
   * Set when the configuration is exactly zero in mode 0, and for every mode other than 0, 5 and
   * 7. ManufactType reads it to choose the address layout.
   */
  public  boolean TPLConfig_RealData;
  public  boolean TPLConfig_RealDataCiph;

  /**
   * Number of filled entries in the DR arrays, from 0 to 40. Entry i of every array describes the
   * same record.
   */
  public  int DRCount;
  /**
   * The VIB and DIB bytes of each record, as upper-case hex text in frame order.
   */
  public  String[] DRVIB;
  public  String[] DRDIB;
  public  String[] DRVIFTxt;
  public  int[] DRVIFComma;
  /**
   * Low four bits of the DIF. InterpretDR switches on this value to get the value length and
   * coding; 0x0F marks a record whose remaining bytes are dumped raw.
   */
  public  int[] DRDIF_Dat;
  public  int[] DRDIF_Func;
  public  int[] DRDIF_Unit;
  public  int[] DRDIF_Tariff;
  public  int[] DRDIF_Storage;
  /**
   * Lookup index into the MBT tables: the VIF without its extension bit, plus 128, 256 or 384 for
   * the prefixes and flags that ExtractVIB recognises.
   */
  public  int[] DRVIF;
  /**
   * Decoded value text. It carries a decimal point placed by DRVIFComma when the coding is
   * numeric.
   */
  public  String[] DRValueStr;

  /**
   * Absolute index where deciphering starts. 0 means no deciphering, because Interpret requires
   * the index to exceed BInStart.
   */
  private int CIPDeciphCheckIndx;
  /**
   * Handed to MBC.CTRBCndx for ELL-driven deciphering. InterpretTPL sets it to 15 for ELL types 2
   * and 4, and InterpretLL may lower it to 14.
   */
  private int CIPCTRBlockCtrIndx;
  /**
   * True when the payload is plain, or when the decipher routine reported success and, for ELL
   * encryption, the 0x78 check passed. Only then does Interpret parse the records.
   */
  public  boolean CIPDeciphOK;

  /**
   * Absolute index in the caller's buffer where the first data record begins. InterpretDR
   * subtracts the caller's BInStart to index the frame copy.
   */
  private int DRStartIndx;

  /**
   * Maps a nibble from 0 to 15 to its upper-case hex digit. Every hex string in this class is
   * built through it.
   */
  private String[] HexToAscii;

  /**
   * Frame and FrameDeCiphered hold copies of the current frame, L + 1 bytes at offset 0. L is a
   * single byte, so at most 256 of the 300 bytes are used. InterpretDR reads FrameDeCiphered.
   */
  public  byte[] Frame;
  public  byte[] FrameDeCiphered;

  /**
   * Puts every field into a known empty state, so the getters work before the first Interpret
   * call.
   */
  public MBus(Context MAContext, byte[] KFKey)
  {
    this.MainAppContext = MAContext;

    this.IsValid = false;

    // KFKey goes only to MBusCrypto; MBus keeps no reference to it.
    this.MBC = new MBusCrypto(MAContext, KFKey);

    this.MBT = new MBusText();

    this.AddrInterpretation = 0;

    this.RecSecond = 0;
    this.RecMinute = 0;
    this.RecHour = 0;
    this.RecDay = 1;
    this.RecMonth = 1;
    this.RecYear = 2010;

    this.LField = 0;
    this.CField = 0;
    this.ManFieldLL = "";
    this.ManFieldType = 0;
    this.AdrFieldLL = "";
    this.VerFieldLL = 0;
    this.DevFieldLL = 0;
    this.ManFieldTPL = "";
    this.AdrFieldTPL = "";
    this.VerFieldTPL = 0;
    this.DevFieldTPL = 0;
    this.ELLStartIndx = 0;
    this.ELLType = 0;
    this.ELLCC = 0;
    this.ELLCC_RepAccess = 0;
    this.ELLCC_Accessib = 0;
    this.ELLCC_Priority = 0;
    this.ELLCC_HopCtr = 0;
    this.ELLCC_Synchr = 0;
    this.ELLCC_Delay = 0;
    this.ELLCC_BiDi = 0;
    this.ELLACC = 0;
    this.ELLSN = 0;
    this.ELLSN_Enc = 0;
    this.ELLSN_Time = 0;
    this.ELLSN_Session = 0;
    this.ELLSN_CRC = 0;
    this.ELLMan = "";
    this.ELLAdr = "";
    this.ELLVer = 0;
    this.ELLDev = 0;
    this.AFLStartIndx = 0;
    this.AFLCI = 0;
    this.AFLLen = 0;
    this.AFLFCL = 0;
    this.AFLFCL_FID = 0;
    this.AFLFCL_KIP = 0;
    this.AFLFCL_MACP = 0;
    this.AFLFCL_MCRP = 0;
    this.AFLFCL_MLP = 0;
    this.AFLFCL_MCLP = 0;
    this.AFLFCL_MF = 0;
    this.AFLMCL = 0;
    this.AFLMCL_AT = 0;
    this.AFLMCL_KIMP = 0;
    this.AFLMCL_MCMP = 0;
    this.AFLMCL_MLMP = 0;
    this.AFLKI = 0;
    this.AFLKI_KID = 0;
    this.AFLKI_KDFS = 0;
    this.AFLKI_KVer = 0;
    this.AFLMCR = 0;
    // Sixteen bytes matches the largest AFLMACLen (16) and the sixteen IV positions that
    // InterpretTPL writes.
    this.AFLMAC = new byte[16];
    this.TPLIV = new byte[16];
    for (int Counter = 0; Counter < 16; Counter++)
    {
      this.AFLMAC[Counter] = 0;
      this.TPLIV[Counter] = 0;
    }
    this.AFLMACLen = 0;
    this.AFLML = 0;
    this.TPLStartIndx = 0;
    this.TPLAccIndx = 0;
    this.TPLCI = 0;
    this.TPLAcc = 0;
    this.TPLStatus = 0;
    this.TPLConfig = 0;
    this.TPLConfig_Mode = 0;
    this.TPLConfig_EncBytes = 0;
    this.TPLConfig_HopCtr = 0;
    this.TPLConfig_RepAccess = 0;
    this.TPLConfig_ContentMessage = 0;
    this.TPLConfig_ContentIndex = 0;
    this.TPLConfig_Synchr = 0;
    this.TPLConfig_Accessib = 0;
    this.TPLConfig_BiDi = 0;
    this.TPLConfig_CtrSize = 0;
    this.TPLConfigExt = 0;
    this.TPLConfigExt_KID = 0;
    this.TPLConfigExt_KDFS = 0;
    this.TPLConfigExt_Ver = 0;
    this.TPLConfigExt_PType = 0;
    this.TPLConfig_RealData = false;
    this.TPLConfig_RealDataCiph = false;
    this.DRCount = 0;
    // Forty slots cap the number of records. ExtractDIB, ExtractVIB and the record loop all stop
    // at this bound.
    this.DRVIB = new String[40];
    this.DRDIB = new String[40];
    this.DRVIFTxt = new String[40];
    this.DRVIFComma = new int[40];
    this.DRDIF_Dat = new int[40];
    this.DRDIF_Func = new int[40];
    this.DRDIF_Unit = new int[40];
    this.DRDIF_Tariff = new int[40];
    this.DRDIF_Storage = new int[40];
    this.DRVIF = new int[40];
    this.DRValueStr = new String[40];
    this.CIPDeciphCheckIndx = 0;
    this.CIPCTRBlockCtrIndx = 0;
    this.CIPDeciphOK = false;
    this.DRStartIndx = 0;

    this.HexToAscii = new String[16];
    this.HexToAscii[0] = "0";
    this.HexToAscii[1] = "1";
    this.HexToAscii[2] = "2";
    this.HexToAscii[3] = "3";
    this.HexToAscii[4] = "4";
    this.HexToAscii[5] = "5";
    this.HexToAscii[6] = "6";
    this.HexToAscii[7] = "7";
    this.HexToAscii[8] = "8";
    this.HexToAscii[9] = "9";
    this.HexToAscii[10] = "A";
    this.HexToAscii[11] = "B";
    this.HexToAscii[12] = "C";
    this.HexToAscii[13] = "D";
    this.HexToAscii[14] = "E";
    this.HexToAscii[15] = "F";
    this.Frame = new byte[300];
    this.FrameDeCiphered = new byte[300];
  }

  public void Destroy()
  {
    this.MBC.Destroy();
  }

  /**
   * The range matches ExtractVIB, whose largest index is 127 + 384 = 511, so any DRVIF value can
   * be passed here. An index outside the range yields an empty string.
   */
  public String GetVifText(int Indx)
  {
    if (Indx >= 0 && Indx < 512) return(this.MBT.VIFText[Indx]);
    else return("");
  }

  /**
   * Same guard as GetVifText; an index outside the range yields 0 decimal places.
   */
  public int GetVifComma(int Indx)
  {
    if (Indx >= 0 && Indx < 512) return(this.MBT.VIFMulti[Indx]);
    else return(0);
  }

  /**
   * Parses hex text, two characters per byte, into OutB and writes at most OutBLen bytes.
   * Characters outside 0-9, A-F and a-f count as 0. Example: "1A2" gives 0x1A and then 0x20, with
   * the missing last nibble taken as zero.
   */
  private void StringToByteArr(String InStr, byte[] OutB, int OutBLen)
  {
    int Counter;
    int DInt;
    int DInt2;
    char DChar;

    // Counter advances twice per pass, so after the second increment Counter/2 is the index of the
    // byte just built: characters 0-1 go to byte 0, characters 2-3 to byte 1.
    for (Counter = 0; Counter < InStr.length(); Counter++)
    {
      DChar = InStr.charAt(Counter);
      DInt = DChar;
      if (DInt < 0) DInt += 256;
      // Maps ASCII '0'-'9', 'A'-'F' and 'a'-'f' to 0 to 15 by subtracting 48, 55 or 87.
      if (DInt >= 48 && DInt <= 57) DInt -= 48;
      else if (DInt >= 65 && DInt <= 70) DInt -= 55;
      else if (DInt >= 97 && DInt <= 102) DInt -= 87;
      else DInt = 0;
      DInt *= 16;
      Counter++;
      if (Counter < InStr.length())
      {
        DChar = InStr.charAt(Counter);
        DInt2 = DChar;
        if (DInt2 < 0) DInt2 += 256;
        if (DInt2 >= 48 && DInt2 <= 57) DInt2 -= 48;
        else if (DInt2 >= 65 && DInt2 <= 70) DInt2 -= 55;
        else if (DInt2 >= 97 && DInt2 <= 102) DInt2 -= 87;
        else DInt2 = 0;
      }
      else
      {
        DInt2 = 0;
      }
      DInt += DInt2;
      // Input beyond OutBLen bytes is read but dropped. A 40-character string for a 16-byte key
      // keeps only its first 32 characters.
      if (Counter/2 < OutBLen)
      {
        OutB[Counter/2] = (byte)DInt;
      }
    }
  }

  /**
   * Hands the key table to MBC for writing. The edit methods below only change MBC's arrays and
   * counts.
   */
  public boolean CryptoKeysWrite()
  {
    return this.MBC.MBusCryptoKeysWrite();
  }

  /**
   * Key types 0 to 3 select the four regions of MBC.KeyArray. Any other type returns -1.
   */
  public int CryptoKeysGetKeyCount(int KeyType)
  {
    switch (KeyType)
    {
      case 0: return (this.MBC.KeyGeneral128Len);
      case 1: return (this.MBC.KeyGeneral64Len);
      case 2: return (this.MBC.KeyManufactLen);
      case 3: return (this.MBC.KeySerialLen);
    }
    return(-1);
  }

  /**
   * Reads slot KeyIndx of the given type from MBC.KeyArray and returns its key bytes as upper-case
   * hex: 16 characters for type 1 (eight bytes) and 32 for the other types. Slots are 32 bytes
   * apart, so slot 2 starts 64 bytes past its region's start. An index at or past the type's
   * maximum returns an empty string.
   */
  public String CryptoKeysGetKey(int KeyType, int KeyIndx)
  {
    int DInt1;
    int DInt2;
    byte[] RetKey = new byte[16];
    String RetString = "";

    switch (KeyType)
    {
      case 0:
        if (KeyIndx >= this.MBC.KeyGeneral128Max) return(RetString);
        for (DInt2 = 0; DInt2 < 16; DInt2++)
        {
          DInt1 = this.MBC.KeyGeneral128Start + KeyIndx*32;
          RetKey[DInt2] = this.MBC.KeyArray[DInt1 + DInt2];
        }
        break;
      case 1:
        if (KeyIndx >= this.MBC.KeyGeneral64Max) return(RetString);
        for (DInt2 = 0; DInt2 < 8; DInt2++)
        {
          DInt1 = this.MBC.KeyGeneral64Start + KeyIndx*32;
          RetKey[DInt2] = this.MBC.KeyArray[DInt1 + DInt2];
        }
        break;
      case 2:
        if (KeyIndx >= this.MBC.KeyManufactMax) return(RetString);
        for (DInt2 = 0; DInt2 < 16; DInt2++)
        {
          DInt1 = this.MBC.KeyManufactStart + KeyIndx*32;
          RetKey[DInt2] = this.MBC.KeyArray[DInt1 + DInt2];
        }
        break;
      case 3:
        if (KeyIndx >= this.MBC.KeySerialMax) return(RetString);
        for (DInt2 = 0; DInt2 < 16; DInt2++)
        {
          DInt1 = this.MBC.KeySerialStart + KeyIndx*32;
          RetKey[DInt2] = this.MBC.KeyArray[DInt1 + DInt2];
        }
        break;
    }
    RetString += this.HexToAscii[(((int)RetKey[0] >> 4) & 0xF)];
    RetString += this.HexToAscii[(((int)RetKey[0]) & 0xF)];
    RetString += this.HexToAscii[(((int)RetKey[1] >> 4) & 0xF)];
    RetString += this.HexToAscii[(((int)RetKey[1]) & 0xF)];
    RetString += this.HexToAscii[(((int)RetKey[2] >> 4) & 0xF)];
    RetString += this.HexToAscii[(((int)RetKey[2]) & 0xF)];
    RetString += this.HexToAscii[(((int)RetKey[3] >> 4) & 0xF)];
    RetString += this.HexToAscii[(((int)RetKey[3]) & 0xF)];
    RetString += this.HexToAscii[(((int)RetKey[4] >> 4) & 0xF)];
    RetString += this.HexToAscii[(((int)RetKey[4]) & 0xF)];
    RetString += this.HexToAscii[(((int)RetKey[5] >> 4) & 0xF)];
    RetString += this.HexToAscii[(((int)RetKey[5]) & 0xF)];
    RetString += this.HexToAscii[(((int)RetKey[6] >> 4) & 0xF)];
    RetString += this.HexToAscii[(((int)RetKey[6]) & 0xF)];
    RetString += this.HexToAscii[(((int)RetKey[7] >> 4) & 0xF)];
    RetString += this.HexToAscii[(((int)RetKey[7]) & 0xF)];
    // Type 1 keys are eight bytes long, so only the first 16 hex digits are produced for them.
    if (KeyType != 1)
    {
      RetString += this.HexToAscii[(((int)RetKey[8] >> 4) & 0xF)];
      RetString += this.HexToAscii[(((int)RetKey[8]) & 0xF)];
      RetString += this.HexToAscii[(((int)RetKey[9] >> 4) & 0xF)];
      RetString += this.HexToAscii[(((int)RetKey[9]) & 0xF)];
      RetString += this.HexToAscii[(((int)RetKey[10] >> 4) & 0xF)];
      RetString += this.HexToAscii[(((int)RetKey[10]) & 0xF)];
      RetString += this.HexToAscii[(((int)RetKey[11] >> 4) & 0xF)];
      RetString += this.HexToAscii[(((int)RetKey[11]) & 0xF)];
      RetString += this.HexToAscii[(((int)RetKey[12] >> 4) & 0xF)];
      RetString += this.HexToAscii[(((int)RetKey[12]) & 0xF)];
      RetString += this.HexToAscii[(((int)RetKey[13] >> 4) & 0xF)];
      RetString += this.HexToAscii[(((int)RetKey[13]) & 0xF)];
      RetString += this.HexToAscii[(((int)RetKey[14] >> 4) & 0xF)];
      RetString += this.HexToAscii[(((int)RetKey[14]) & 0xF)];
      RetString += this.HexToAscii[(((int)RetKey[15] >> 4) & 0xF)];
      RetString += this.HexToAscii[(((int)RetKey[15]) & 0xF)];
    }
    return(RetString);
  }

  /**
   * Returns the text stored in a slot after its 16 key bytes: three characters for type 2 and
   * eight for type 3, each byte cast directly to a char. Types 0 and 1 store no such text and
   * return an empty string.
   */
  public String CryptoKeysGetKey2(int KeyType, int KeyIndx)
  {
    int DInt1;
    int DInt2;
    byte[] RetKey = new byte[8];
    String RetString = "";

    switch (KeyType)
    {
      case 0: return(RetString);
      case 1: return(RetString);
      case 2:
        if (KeyIndx >= this.MBC.KeyManufactMax) return(RetString);
        for (DInt2 = 0; DInt2 < 3; DInt2++)
        {
          DInt1 = this.MBC.KeyManufactStart + KeyIndx*32 + 16;
          RetKey[DInt2] = this.MBC.KeyArray[DInt1 + DInt2];
        }
        RetString += (char)RetKey[0];
        RetString += (char)RetKey[1];
        RetString += (char)RetKey[2];
        break;        
      case 3:
        if (KeyIndx >= this.MBC.KeySerialMax) return(RetString);
        for (DInt2 = 0; DInt2 < 8; DInt2++)
        {
          DInt1 = this.MBC.KeySerialStart + KeyIndx*32 + 16;
          RetKey[DInt2] = this.MBC.KeyArray[DInt1 + DInt2];
        }
        RetString += (char)RetKey[0];
        RetString += (char)RetKey[1];
        RetString += (char)RetKey[2];
        RetString += (char)RetKey[3];
        RetString += (char)RetKey[4];
        RetString += (char)RetKey[5];
        RetString += (char)RetKey[6];
        RetString += (char)RetKey[7];
        break;
    }

    return(RetString);
  }

  /**
   * Removes slot KeyIndx by moving each later 32-byte slot of the same region one place down, then
   * decrements the count. KeyIndx must lie between 0 and count - 1, otherwise the method returns
   * false. Example: with count 3 and KeyIndx 0, slots 1 and 2 move to 0 and 1 and the count
   * becomes 2.
   */
  public boolean CryptoKeysDelete(int KeyType, int KeyIndx)
  {
    int Counter;
    int DInt1;
    int DInt2;
    
    switch (KeyType)
    {
      case 0: 
        if (KeyIndx < 0 || KeyIndx >= this.MBC.KeyGeneral128Len) return(false);
        for (Counter = KeyIndx; Counter < this.MBC.KeyGeneral128Len-1; Counter++)
        {
          DInt1 = this.MBC.KeyGeneral128Start + Counter*32;
          DInt2 = this.MBC.KeyGeneral128Start + Counter*32 + 32; 
          System.arraycopy(this.MBC.KeyArray, DInt2, this.MBC.KeyArray, DInt1, 32);
        }
        if (this.MBC.KeyGeneral128Len > 0) this.MBC.KeyGeneral128Len--;
        return(true);
      case 1:
        if (KeyIndx < 0 || KeyIndx >= this.MBC.KeyGeneral64Len) return(false);
        for (Counter = KeyIndx; Counter < this.MBC.KeyGeneral64Len-1; Counter++)
        {
          DInt1 = this.MBC.KeyGeneral64Start + Counter*32;
          DInt2 = this.MBC.KeyGeneral64Start + Counter*32 + 32; 
          System.arraycopy(this.MBC.KeyArray, DInt2, this.MBC.KeyArray, DInt1, 32);
        }
        if (this.MBC.KeyGeneral64Len > 0) this.MBC.KeyGeneral64Len--;
        return(true);
      case 2:
        if (KeyIndx < 0 || KeyIndx >= this.MBC.KeyManufactLen) return(false);
        for (Counter = KeyIndx; Counter < this.MBC.KeyManufactLen-1; Counter++)
        {
          DInt1 = this.MBC.KeyManufactStart + Counter*32;
          DInt2 = this.MBC.KeyManufactStart + Counter*32 + 32; 
          System.arraycopy(this.MBC.KeyArray, DInt2, this.MBC.KeyArray, DInt1, 32);
        }
        if (this.MBC.KeyManufactLen > 0) this.MBC.KeyManufactLen--;
        return(true);
      case 3:
        if (KeyIndx < 0 || KeyIndx >= this.MBC.KeySerialLen) return(false);
        for (Counter = KeyIndx; Counter < this.MBC.KeySerialLen-1; Counter++)
        {
          DInt1 = this.MBC.KeySerialStart + Counter*32;
          DInt2 = this.MBC.KeySerialStart + Counter*32 + 32; 
          System.arraycopy(this.MBC.KeyArray, DInt2, this.MBC.KeyArray, DInt1, 32);
        }
        if (this.MBC.KeySerialLen > 0) this.MBC.KeySerialLen--;
        return(true);
      default: return(false);
    }
  }

  /**
   * Writes a key into one region of MBC.KeyArray. A negative KeyIndx appends after the last used
   * slot, if the region is below its maximum; otherwise KeyIndx must name an existing slot, which
   * is overwritten. KeyStr is parsed as hex by StringToByteArr, and the count grows only on
   * append, after the bytes are in place.
   */
  public boolean CryptoKeysAddOrModify(int KeyType, int KeyIndx, String KeyStr, String Key2Str)
  {
    int DInt1;
    byte[] DBArr = new byte[16];

    switch (KeyType)
    {
      case 0:
        if (KeyIndx < 0)
        {
          if (this.MBC.KeyGeneral128Len >= this.MBC.KeyGeneral128Max) return(false);
          DInt1 = this.MBC.KeyGeneral128Start + this.MBC.KeyGeneral128Len*32;
        }
        else
        {
          if (KeyIndx >= this.MBC.KeyGeneral128Len) return(false);
          DInt1 = this.MBC.KeyGeneral128Start + KeyIndx*32;
        }
        this.StringToByteArr(KeyStr, DBArr, 16);
        System.arraycopy(DBArr, 0, this.MBC.KeyArray, DInt1, 16);
        if (KeyIndx < 0)
        {
          this.MBC.KeyGeneral128Len++;
        }
        return(true);
      case 1:
        if (KeyIndx < 0)
        {
          if (this.MBC.KeyGeneral64Len >= this.MBC.KeyGeneral64Max) return(false);
          DInt1 = this.MBC.KeyGeneral64Start + this.MBC.KeyGeneral64Len*32;
        }
        else
        {
          if (KeyIndx >= this.MBC.KeyGeneral64Len) return(false);
          DInt1 = this.MBC.KeyGeneral64Start + KeyIndx*32;
        }
        // Only eight bytes are parsed and copied, so bytes 8 to 15 of an overwritten type-1 slot
        // are left unchanged.
        this.StringToByteArr(KeyStr, DBArr, 8);
        System.arraycopy(DBArr, 0, this.MBC.KeyArray, DInt1, 8);
        if (KeyIndx < 0)
        {
          this.MBC.KeyGeneral64Len++;
        }
        return(true);
      case 2:
        if (KeyIndx < 0)
        {
          if (this.MBC.KeyManufactLen >= this.MBC.KeyManufactMax) return(false);
          DInt1 = this.MBC.KeyManufactStart + this.MBC.KeyManufactLen*32;
        }
        else
        {
          if (KeyIndx >= this.MBC.KeyManufactLen) return(false);
          DInt1 = this.MBC.KeyManufactStart + KeyIndx*32;
        }
        this.StringToByteArr(KeyStr, DBArr, 16);
        System.arraycopy(DBArr, 0, this.MBC.KeyArray, DInt1, 16);
        // Key2Str needs at least three characters, or charAt throws
        // StringIndexOutOfBoundsException after the key bytes are already written and with the
        // count unchanged. The low bytes of the three chars go to slot offsets 16 to 18, where
        // CryptoKeysGetKey2 reads them.
        DBArr[0] = (byte)Key2Str.charAt(0);
        DBArr[1] = (byte)Key2Str.charAt(1);
        DBArr[2] = (byte)Key2Str.charAt(2);
        System.arraycopy(DBArr, 0, this.MBC.KeyArray, DInt1 + 16, 3);
        if (KeyIndx < 0)
        {
          this.MBC.KeyManufactLen++;
        }
        return(true);
      case 3:
        if (KeyIndx < 0)
        {
          if (this.MBC.KeySerialLen >= this.MBC.KeySerialMax) return(false);
          DInt1 = this.MBC.KeySerialStart + this.MBC.KeySerialLen*32;
        }
        else
        {
          if (KeyIndx >= this.MBC.KeySerialLen) return(false);
          DInt1 = this.MBC.KeySerialStart + KeyIndx*32;
        }
        this.StringToByteArr(KeyStr, DBArr, 16);
        System.arraycopy(DBArr, 0, this.MBC.KeyArray, DInt1, 16);
        // Type 3 needs at least eight characters in Key2Str; they go to slot offsets 16 to 23.
        DBArr[0] = (byte)Key2Str.charAt(0);
        DBArr[1] = (byte)Key2Str.charAt(1);
        DBArr[2] = (byte)Key2Str.charAt(2);
        DBArr[3] = (byte)Key2Str.charAt(3);
        DBArr[4] = (byte)Key2Str.charAt(4);
        DBArr[5] = (byte)Key2Str.charAt(5);
        DBArr[6] = (byte)Key2Str.charAt(6);
        DBArr[7] = (byte)Key2Str.charAt(7);
        System.arraycopy(DBArr, 0, this.MBC.KeyArray, DInt1 + 16, 8);
        if (KeyIndx < 0)
        {
          this.MBC.KeySerialLen++;
        }
        return(true);
    }

    return(false);
  }

  /**
   * Decodes one frame that starts at BIn[BInStart] and returns IsValid. Input shorter than 8
   * bytes, or shorter than the L + 1 bytes the L field announces, returns false before anything
   * but IsValid changes. The header steps read bytes at fixed offsets past BInStart, so the buffer
   * must hold the whole frame. DoNotDecipher skips the whole decipher block, so records are parsed
   * only for frames that InterpretTPL already marked plain.
   */
  public boolean Interpret(byte[] BIn, int BInStart, int BInLen, boolean DoNotDecipher)
  {
    int DInt;

    this.IsValid = false;

    if (BInLen < 8) return(this.IsValid);

    // The L byte counts the bytes after itself, so it must be at most BInLen - 1. Example: a
    // BInLen of 30 accepts L up to 29.
    if (MBConvertByteToInt(BIn, BInStart) > BInLen - 1) return(this.IsValid);

    // Records of the previous frame are cleared here because the Extract routines reset only the
    // slots they fill, and InterpretDR appends to DRVIB[0] for the fixed-layout CIs.
    this.DRCount = 0;
    for (DInt = 0; DInt < 40; DInt++)
    {
      this.DRVIB[DInt] = "";
      this.DRDIB[DInt] = "";
      this.DRVIFTxt[DInt] = "";
      this.DRVIFComma[DInt] = 0;
      this.DRDIF_Dat[DInt] = 0;
      this.DRDIF_Func[DInt] = 0;
      this.DRDIF_Unit[DInt] = 0;
      this.DRDIF_Tariff[DInt] = 0;
      this.DRDIF_Storage[DInt] = 0;
      this.DRVIF[DInt] = 0;
      this.DRValueStr[DInt] = "";
    }

    // The reception time comes from the device clock at this moment, not from the frame.
    this.Calend = Calendar.getInstance();

    this.RecSecond = this.Calend.get(Calendar.SECOND);
    this.RecMinute = this.Calend.get(Calendar.MINUTE);
    this.RecHour = this.Calend.get(Calendar.HOUR_OF_DAY);
    this.RecDay = this.Calend.get(Calendar.DATE);
    this.RecMonth = this.Calend.get(Calendar.MONTH) + 1;
    this.RecYear = this.Calend.get(Calendar.YEAR);

    this.LField = MBConvertByteToInt(BIn, BInStart + 0);
    this.CField = MBConvertByteToInt(BIn, BInStart + 1);

    // The order matters. InterpretAFL and InterpretTPL start from ELLType and ELLStartIndx, and
    // InterpretTPL skips AFLLen bytes. InterpretLL must come last because it reads TPLCI,
    // TPLConfig_RealData and CIPCTRBlockCtrIndx, and it fills the TPL identity only after
    // InterpretTPL has cleared it.
    this.InterpretELL(BIn, BInStart, BInLen);

    this.InterpretAFL(BIn, BInStart, BInLen);

    this.InterpretTPL(BIn, BInStart, BInLen);

    this.InterpretLL(BIn, BInStart, BInLen);

    // L + 1 bytes fit the 300-byte buffers. Frame is the cipher input and FrameDeCiphered the
    // output, and both start as the received frame.
    DInt = MBConvertByteToInt(BIn, BInStart) + 1;
    System.arraycopy(BIn, BInStart, this.Frame, 0, DInt);
    System.arraycopy(BIn, BInStart, this.FrameDeCiphered, 0, DInt);

    // Deciphering runs only when the payload is not already plain, the caller allows it, and
    // InterpretTPL recorded a start index. Each index is made relative to the frame copies by
    // subtracting BInStart.
    if (!this.CIPDeciphOK && !DoNotDecipher && this.CIPDeciphCheckIndx > BInStart)
    {
      // With ELL types 2 and 4 the encrypted part starts inside the ELL. An ELLSN_Enc of 0 there
      // means the bytes are taken as plain.
      if (this.ELLType == 2 || this.ELLType == 4)
      {
        if (this.ELLSN_Enc == 0)
        {
          this.CIPDeciphOK = true;
        }
        else
        {
          this.MBC.IV = this.TPLIV;
          this.MBC.CTRBCndx = this.CIPCTRBlockCtrIndx;
          this.CIPDeciphOK = this.MBC.MBusCryptoDecipher(1, this.Frame, this.CIPDeciphCheckIndx - BInStart, this.TPLConfig_EncBytes, this.FrameDeCiphered, this.AdrFieldTPL, this.ManFieldTPL);
        }
        // Two bytes past the check index lies the TPL CI position for both ELL types (ELLStartIndx
        // + 9 or + 17). The plain payload must carry 0x78 there; any other value clears
        // CIPDeciphOK, even when ELLSN_Enc was 0. InterpretDR then starts right after that byte.
        if ((int)this.FrameDeCiphered[this.CIPDeciphCheckIndx - BInStart + 2] != 0x78) this.CIPDeciphOK = false;
      }
      else
      {
        // Without ELL encryption the TPL decides the variant passed as the first argument: first
        // the real-data layout with its cipher bit, then the CIs 0xA0 to 0xB7, then the TPL mode.
        if (this.TPLConfig_RealData && this.TPLConfig_RealDataCiph)
        {
          this.MBC.IV = this.TPLIV;
          this.CIPDeciphOK = this.MBC.MBusCryptoDecipher(3, this.Frame, this.CIPDeciphCheckIndx - BInStart, this.TPLConfig_EncBytes, this.FrameDeCiphered, this.AdrFieldTPL, this.ManFieldTPL);
        }
        else if (this.TPLCI >= 0xA0 && this.TPLCI <= 0xB7)
        {
          this.MBC.IV = this.TPLIV;
          this.CIPDeciphOK = this.MBC.MBusCryptoDecipher(4, this.Frame, this.CIPDeciphCheckIndx - BInStart, this.TPLConfig_EncBytes, this.FrameDeCiphered, this.AdrFieldTPL, this.ManFieldTPL);
        }
        else
        {
          this.MBC.IV = this.TPLIV;
          switch (this.TPLConfig_Mode)
          {
            case 7:
              // Mode 7 also needs the AFL counter and the AFL start, the start made relative to
              // the frame copy.
              this.MBC.AFLMCR = this.AFLMCR;
              this.MBC.AFLStartIndx = this.AFLStartIndx - BInStart;
              this.CIPDeciphOK = this.MBC.MBusCryptoDecipher(2, this.Frame, this.CIPDeciphCheckIndx - BInStart, this.TPLConfig_EncBytes, this.FrameDeCiphered, this.AdrFieldTPL, this.ManFieldTPL);
              break;
            default:
              this.CIPDeciphOK = this.MBC.MBusCryptoDecipher(0, this.Frame, this.CIPDeciphCheckIndx - BInStart, this.TPLConfig_EncBytes, this.FrameDeCiphered, this.AdrFieldTPL, this.ManFieldTPL);
              break;
          }
        }
      }
    }

    // Records are read from the deciphered copy at offset 0. Passing BInStart as the offset lets
    // InterpretDR turn DRStartIndx into an index within the copy.
    if (this.CIPDeciphOK)
    {
      this.InterpretDR(this.FrameDeCiphered, 0, BInStart);
    }

    // A frame that fails deciphering is still reported valid. Callers tell the cases apart through
    // CIPDeciphOK and DRCount.
    this.IsValid = true;

    return(this.IsValid);
  }

  /**
   * Reads one byte as an unsigned value from 0 to 255. Java bytes are signed, so 0xFF arrives as
   * -1 and becomes 255.
   */
  private int MBConvertByteToInt(byte[] BBuf, int BStart)
  {
    int DInt;
    int RetValue;

    DInt = (int)BBuf[BStart];
    if (DInt < 0) DInt += 256;
    RetValue = DInt;

    return(RetValue);
  }

  /**
   * Little-endian unsigned 16-bit read: bytes 0x34 0x12 give 0x1234 = 4660.
   */
  private int MBConvertByte2ToInt(byte[] BBuf, int BStart)
  {
    int DInt;
    int RetValue;

    DInt = (int)BBuf[BStart + 0];
    if (DInt < 0) DInt += 256;
    RetValue = DInt;
    DInt = (int)BBuf[BStart + 1];
    if (DInt < 0) DInt += 256;
    DInt *= 256;
    RetValue += DInt;

    return(RetValue);
  }

  /**
   * Little-endian unsigned 24-bit read, giving 0 to 16777215.
   */
  private int MBConvertByte3ToInt(byte[] BBuf, int BStart)
  {
    int DInt;
    int RetValue;

    DInt = (int)BBuf[BStart + 0];
    if (DInt < 0) DInt += 256;
    RetValue = DInt;
    DInt = (int)BBuf[BStart + 1];
    if (DInt < 0) DInt += 256;
    DInt *= 256;
    RetValue += DInt;
    DInt = (int)BBuf[BStart + 2];
    if (DInt < 0) DInt += 256;
    DInt *= 65536;
    RetValue += DInt;

    return(RetValue);
  }

  /**
   * Little-endian 32-bit read into an int. When the last byte is 0x80 or more, the sum wraps into
   * the negative range.
   */
  private int MBConvertByte4ToInt(byte[] BBuf, int BStart)
  {
    int DInt;
    int RetValue;

    DInt = (int)BBuf[BStart + 0];
    if (DInt < 0) DInt += 256;
    RetValue = DInt;
    DInt = (int)BBuf[BStart + 1];
    if (DInt < 0) DInt += 256;
    DInt *= 256;
    RetValue += DInt;
    DInt = (int)BBuf[BStart + 2];
    if (DInt < 0) DInt += 256;
    DInt *= 65536;
    RetValue += DInt;
    DInt = (int)BBuf[BStart + 3];
    if (DInt < 0) DInt += 256;
    DInt *= 16777216;
    RetValue += DInt;

    return(RetValue);
  }

  /**
   * Little-endian 48-bit read into a long, so the result is never negative.
   */
  private long MBConvertByte6ToLong(byte[] BBuf, int BStart)
  {
    long DInt;
    long RetValue;

    DInt = (long)BBuf[BStart + 0];
    if (DInt < 0) DInt += 256;
    RetValue = DInt;
    DInt = (long)BBuf[BStart + 1];
    if (DInt < 0) DInt += 256;
    DInt *= 256;
    RetValue += DInt;
    DInt = (long)BBuf[BStart + 2];
    if (DInt < 0) DInt += 256;
    DInt *= 65536;
    RetValue += DInt;
    DInt = (long)BBuf[BStart + 3];
    if (DInt < 0) DInt += 256;
    DInt *= 16777216;
    RetValue += DInt;
    DInt = (long)BBuf[BStart + 4];
    if (DInt < 0) DInt += 256;
    DInt *= 4294967296L;
    RetValue += DInt;
    DInt = (long)BBuf[BStart + 5];
    if (DInt < 0) DInt += 256;
    DInt *= 1099511627776L;
    RetValue += DInt;

    return(RetValue);
  }

  /**
   * Little-endian 64-bit read. A last byte of 0x80 or more wraps the long negative, and
   * ConvertIntBArrToStr uses that as the sign of 8-byte values.
   */
  private long MBConvertByte8ToLong(byte[] BBuf, int BStart)
  {
    long DInt;
    long RetValue;

    DInt = (long)BBuf[BStart + 0];
    if (DInt < 0) DInt += 256;
    RetValue = DInt;
    DInt = (long)BBuf[BStart + 1];
    if (DInt < 0) DInt += 256;
    DInt *= 256;
    RetValue += DInt;
    DInt = (long)BBuf[BStart + 2];
    if (DInt < 0) DInt += 256;
    DInt *= 65536;
    RetValue += DInt;
    DInt = (long)BBuf[BStart + 3];
    if (DInt < 0) DInt += 256;
    DInt *= 16777216;
    RetValue += DInt;
    DInt = (long)BBuf[BStart + 4];
    if (DInt < 0) DInt += 256;
    DInt *= 4294967296L;
    RetValue += DInt;
    DInt = (long)BBuf[BStart + 5];
    if (DInt < 0) DInt += 256;
    DInt *= 1099511627776L;
    RetValue += DInt;
    DInt = (long)BBuf[BStart + 6];
    if (DInt < 0) DInt += 256;
    DInt *= 281474976710656L;
    RetValue += DInt;
    DInt = (long)BBuf[BStart + 7];
    if (DInt < 0) DInt += 256;
    DInt *= 72057594037927936L;
    RetValue += DInt;

    return(RetValue);
  }

  /**
   * Chooses the address layout for a three-letter code. "MPR" gives 2 in every case; the other
   * codes are checked only when the TPL CI lies in 0xA0 to 0xB7 or the TPL set RealData, and
   * everything else gives 0.
   */
  private int ManufactType(String ManCode)
  {
    if (ManCode.equals("MPR")) return (2);  // MPR
    else if (this.TPLCI >= 0xA0 && this.TPLCI <= 0xB7)
    {
      if (ManCode.equals("SAP")) return (1); // SPDE
      else if (ManCode.equals("CBB")) return (1); // SPDE
      else if (ManCode.equals("SPL")) return (1); // SPDE
      else if (ManCode.equals("MON")) return (1); // SPDE
      else if (ManCode.equals("CRT")) return (1); // SPDE
      else if (ManCode.equals("HYD")) return (5); // Real data
      else if (ManCode.equals("DME")) return (5); // Real data
      else if (ManCode.equals("DMG")) return (5); // Real data
      else if (ManCode.equals("EDF")) return (3); // EDF
      else if (ManCode.equals("TCH")) return (4); // TCH
      else return(0); // OMS
    }
    else if (this.TPLConfig_RealData)
    {
      if (ManCode.equals("HYD")) return (5); // Real data
      else if (ManCode.equals("SAP")) return (5); // Real data
      else if (ManCode.equals("DMG")) return (5); // Real data
      else if (ManCode.equals("DME")) return (5); // Real data
      else if (ManCode.equals("MDE")) return (5); // Real data
      else if (ManCode.equals("SPL")) return (5); // Real data
      else if (ManCode.equals("HYG")) return (5); // Real data
      return (0); // OMS
    }
    else return(0); // OMS
  }

  /**
   * Default layout: a four-byte little-endian BCD address followed by the version and device
   * bytes. Example: bytes 78 56 34 12 give 0x12345678 and the text "12345678". A nibble above 9
   * becomes the ASCII character after '9', not a hex letter.
   */
  private void InterpretLLAddr_OMS(byte[] BIn, int BInStart)
  {
    int DInt;
    char AChar[] = new char[8];

    DInt = MBConvertByte4ToInt(BIn, BInStart);
    AChar[0] = (char)((DInt >> 28 & 0x0F) + 0x30);
    AChar[1] = (char)((DInt >> 24 & 0x0F) + 0x30);
    AChar[2] = (char)((DInt >> 20 & 0x0F) + 0x30);
    AChar[3] = (char)((DInt >> 16 & 0x0F) + 0x30);
    AChar[4] = (char)((DInt >> 12 & 0x0F) + 0x30);
    AChar[5] = (char)((DInt >> 8 & 0x0F) + 0x30);
    AChar[6] = (char)((DInt >> 4 & 0x0F) + 0x30);
    AChar[7] = (char)((DInt & 0x0F) + 0x30);
    this.AdrFieldLL = String.valueOf(AChar);
    this.VerFieldLL = MBConvertByteToInt(BIn, BInStart + 4);
    this.DevFieldLL = MBConvertByteToInt(BIn, BInStart + 5);
  }

  /**
   * Same digit conversion as the default layout, but the version and device bytes come first and
   * the address follows at offset 2.
   */
  private void InterpretLLAddr_RealData(byte[] BIn, int BInStart)
  {
    int DInt;
    char AChar[] = new char[8];

    this.VerFieldLL = MBConvertByteToInt(BIn, BInStart);
    this.DevFieldLL = MBConvertByteToInt(BIn, BInStart + 1);
    DInt = MBConvertByte4ToInt(BIn, BInStart + 2);
    AChar[0] = (char)((DInt >> 28 & 0x0F) + 0x30);
    AChar[1] = (char)((DInt >> 24 & 0x0F) + 0x30);
    AChar[2] = (char)((DInt >> 20 & 0x0F) + 0x30);
    AChar[3] = (char)((DInt >> 16 & 0x0F) + 0x30);
    AChar[4] = (char)((DInt >> 12 & 0x0F) + 0x30);
    AChar[5] = (char)((DInt >> 8 & 0x0F) + 0x30);
    AChar[6] = (char)((DInt >> 4 & 0x0F) + 0x30);
    AChar[7] = (char)((DInt & 0x0F) + 0x30);
    this.AdrFieldLL = String.valueOf(AChar);
  }

  /**
   * Prints the six bytes as 12 hex digits, last byte first. Version and device are set to 0xFF
   * because this layout does not carry them.
   */
  private void InterpretLLAddr_TCH(byte[] BIn, int BInStart)
  {
    this.VerFieldLL = 0xFF;
    this.DevFieldLL = 0xFF;
    this.AdrFieldLL = "";
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 5] >> 4 & 0x0F)];
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 5] & 0x0F)];
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 4] >> 4 & 0x0F)];
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 4] & 0x0F)];
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 3] >> 4 & 0x0F)];
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 3] & 0x0F)];
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 2] >> 4 & 0x0F)];
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 2] & 0x0F)];
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 1] >> 4 & 0x0F)];
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 1] & 0x0F)];
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 0] >> 4 & 0x0F)];
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 0] & 0x0F)];
  }

  /**
   * Reads the six bytes as one little-endian number and prints it in decimal. DevFieldLL keeps the
   * 0 set by InterpretLL.
   */
  private void InterpretLLAddr_EDF(byte[] BIn, int BInStart)
  {
    long DLong;

    this.VerFieldLL = 0xFF;
    
    DLong = MBConvertByte6ToLong(BIn, BInStart);

    this.AdrFieldLL = String.valueOf(DLong);
  }

  /**
   * Prints the six bytes as 12 hex digits in frame order, the reverse of InterpretLLAddr_TCH.
   */
  private void InterpretLLAddr_MPR(byte[] BIn, int BInStart)
  {
    this.VerFieldLL = 0xFF;
    this.DevFieldLL = 0xFF;
    this.AdrFieldLL = "";
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 0] >> 4 & 0x0F)];
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 0] & 0x0F)];
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 1] >> 4 & 0x0F)];
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 1] & 0x0F)];
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 2] >> 4 & 0x0F)];
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 2] & 0x0F)];
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 3] >> 4 & 0x0F)];
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 3] & 0x0F)];
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 4] >> 4 & 0x0F)];
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 4] & 0x0F)];
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 5] >> 4 & 0x0F)];
    this.AdrFieldLL += this.HexToAscii[((int)BIn[BInStart + 5] & 0x0F)];
  }

  /**
   * Builds a mixed letter-and-digit address. The first four bytes, with their top nibble masked
   * off, give an eight-digit decimal string. Bytes 3 to 5 shifted right by five hold three 5-bit
   * letter codes, where 1 stands for 'A'. Leading zeros of the result are stripped at the end.
   */
  private void InterpretLLAddr_SPDE(byte[] BIn, int BInStart)
  {
    String DStr;
    int DInt;
    char DChar;

    this.VerFieldLL = 0xFF;
    this.DevFieldLL = 0xFF;

    DInt = MBConvertByte4ToInt(BIn, BInStart);
    DInt &= 0x0FFFFFFF;
    // Padding and then keeping the last eight characters gives exactly eight digits: 4711 becomes
    // "00004711".
    DStr = "00000000" + String.valueOf(DInt);
    DStr = DStr.substring(DStr.length()-8);

    DInt = MBConvertByte3ToInt(BIn, BInStart+3);
    DInt >>= 5;

    // All three letter codes zero means a purely numeric address.
    if (DInt != 0)
    {
      this.AdrFieldLL = "";
      // When both lower letter codes are zero, the result is digits 2 to 6, the letter, then digit
      // 7. Example: "12345678" with letter K gives "34567K8".
      if ((DInt & 0x03FF) == 0)
      {
        this.AdrFieldLL += DStr.substring(2, 7);
        DChar = (char)((DInt >> 10 & 0x1F) + 64);
        this.AdrFieldLL += String.valueOf(DChar);
        this.AdrFieldLL += DStr.substring(7, 8);
      }
      else
      {
        // Example: digits "12345678" with letters A, B and C give "A12BC345678".
        DChar = (char)((DInt >> 10 & 0x1F) + 64);
        this.AdrFieldLL += String.valueOf(DChar);
        this.AdrFieldLL += DStr.substring(0, 2);
        DChar = (char)((DInt >> 5 & 0x1F) + 64);
        this.AdrFieldLL += String.valueOf(DChar);
        DChar = (char)((DInt & 0x1F) + 64);
        this.AdrFieldLL += String.valueOf(DChar);
        this.AdrFieldLL += DStr.substring(2, 8);
      }
    }
    else
    {
      this.AdrFieldLL = DStr;
    }

    // Counts the leading '0' characters. Setting DInt to the length ends the loop at the first
    // other character.
    int DInt2 = 0;
    for (DInt = 0; DInt < this.AdrFieldLL.length(); DInt++)
    {
      if (this.AdrFieldLL.charAt(DInt) == '0') DInt2++;
      else DInt = this.AdrFieldLL.length();
    }
    if (DInt2 == this.AdrFieldLL.length()) DInt2--; // String consists of '0' only; do not remove the last one
    if (DInt2 > 0) this.AdrFieldLL = this.AdrFieldLL.substring(DInt2);
  }

  /**
   * Decodes the link-layer identity: the manufacturer code at offset 2, then six address bytes
   * whose layout ManufactType picks. When no CI 0x72 header supplied a TPL identity, it fills that
   * identity from these fields.
   */
  private void InterpretLL(byte[] BIn, int BInStart, int BInLen)
  {
    int DInt;
    char MChar[] = new char[3];

    this.ManFieldLL = "";
    this.AdrFieldLL = "";
    this.VerFieldLL = 0;
    this.DevFieldLL = 0;

    // Three letters packed five bits each, high letter first, where 1 means 'A'. Example: "ABC" is
    // 1<<10 | 2<<5 | 3 = 0x0443, sent as bytes 43 04.
    DInt = MBConvertByte2ToInt(BIn, BInStart + 2);
    MChar[2] = (char)((DInt & 0x1F) + 64);
    MChar[1] = (char)(((DInt & 0x3E0) >> 5) + 64);
    MChar[0] = (char)(((DInt & 0x7C00) >> 10) + 64);
    this.ManFieldLL = String.valueOf(MChar);

    // Applies only to ELL-encrypted frames (index 15) with this code. If the byte at offset 8 is
    // 23, 13 or 30, the counter index handed to the cipher becomes 14. This runs before Interpret
    // deciphers, so it takes effect for the current frame.
    if (this.CIPCTRBlockCtrIndx == 15 && this.ManFieldLL.equals("KAM"))
    {
      DInt = MBConvertByteToInt(BIn, BInStart + 8);
      if (DInt == 23 || DInt == 13 || DInt == 30) this.CIPCTRBlockCtrIndx = 14;
    }

    // ManufactType reads TPLCI and TPLConfig_RealData, which InterpretTPL has already set.
    this.ManFieldType = this.ManufactType(ManFieldLL);
    switch (this.ManFieldType)
    {
      case 1: 
        this.InterpretLLAddr_SPDE(BIn, BInStart+4);
        break;
      case 2:
        this.InterpretLLAddr_MPR(BIn, BInStart+4);
        break;
      case 3:
        this.InterpretLLAddr_EDF(BIn, BInStart+4);
        break;
      case 4:
        this.InterpretLLAddr_TCH(BIn, BInStart+4);
        break;
      case 5:
        this.InterpretLLAddr_RealData(BIn, BInStart+4);
        break;
      default:
        this.InterpretLLAddr_OMS(BIn, BInStart+4);
    }

    // InterpretTPL clears ManFieldTPL and only a CI 0x72 header fills it. In all other frames the
    // link-layer identity is the one passed to the decipher routine.
    if (this.ManFieldTPL.isEmpty())
    {
      this.ManFieldTPL = this.ManFieldLL;
      this.AdrFieldTPL = this.AdrFieldLL;
      this.VerFieldTPL = this.VerFieldLL;
      this.DevFieldTPL = this.DevFieldLL;
    }
  }

  /**
   * Decodes the optional ELL block. Every ELL field is reset first, so a frame without an ELL
   * leaves them all zero.
   */
  private void InterpretELL(byte[] BIn, int BInStart, int BInLen)
  {
    char MChar[] = new char[3];
    char AChar[] = new char[8];
    int DInt;
    int DInt1;

    this.ELLStartIndx = 0;
    this.ELLType = 0;
    this.ELLCC = 0;
    this.ELLCC_RepAccess = 0;
    this.ELLCC_Accessib = 0;
    this.ELLCC_Priority = 0;
    this.ELLCC_HopCtr = 0;
    this.ELLCC_Synchr = 0;
    this.ELLCC_Delay = 0;
    this.ELLCC_BiDi = 0;
    this.ELLACC = 0;
    this.ELLSN = 0;
    this.ELLSN_Enc = 0;
    this.ELLSN_Time = 0;
    this.ELLSN_Session = 0;
    this.ELLSN_CRC = 0;
    this.ELLMan = "";
    this.ELLAdr = "";
    this.ELLVer = 0;
    this.ELLDev = 0;

    // Ten bytes precede the ELL: L, C, two manufacturer bytes and six address bytes.
    this.ELLStartIndx = BInStart + 10;
    if (BIn[this.ELLStartIndx] == (byte)0x8C) this.ELLType = 1;
    if (BIn[this.ELLStartIndx] == (byte)0x8D) this.ELLType = 2;
    if (BIn[this.ELLStartIndx] == (byte)0x8E) this.ELLType = 3;
    if (BIn[this.ELLStartIndx] == (byte)0x8F) this.ELLType = 4;
    if (this.ELLType == 0) return;
    this.ELLCC = MBConvertByteToInt(BIn, this.ELLStartIndx + 1);
    // Bit 0 of the control byte is not decoded; bits 1 to 7 each set one flag.
    if ((this.ELLCC & 0x02) == 0x02) this.ELLCC_RepAccess = 1;
    if ((this.ELLCC & 0x04) == 0x04) this.ELLCC_Accessib = 1;
    if ((this.ELLCC & 0x08) == 0x08) this.ELLCC_Priority = 1;
    if ((this.ELLCC & 0x10) == 0x10) this.ELLCC_HopCtr = 1;
    if ((this.ELLCC & 0x20) == 0x20) this.ELLCC_Synchr = 1;
    if ((this.ELLCC & 0x40) == 0x40) this.ELLCC_Delay = 1;
    if ((this.ELLCC & 0x80) == 0x80) this.ELLCC_BiDi = 1;
    this.ELLACC = MBConvertByteToInt(BIn, this.ELLStartIndx + 2);
    // Type 2 carries only the session part after control and access: four bytes at offset 3 and
    // two at offset 7, nine bytes in all.
    if (this.ELLType == 2)
    {
      this.ELLSN = MBConvertByte4ToInt(BIn, this.ELLStartIndx + 3);
      // Example: 0x20000015 gives Enc 1, Time 1 and Session 5.
      this.ELLSN_Enc = (this.ELLSN >> 29) & 0x07;
      this.ELLSN_Time = (this.ELLSN >> 4) & 0x1FFFFFF;
      this.ELLSN_Session = this.ELLSN & 0x0F;
      this.ELLSN_CRC = MBConvertByte2ToInt(BIn, this.ELLStartIndx + 7);
    }
    // Types 3 and 4 carry a second identity: manufacturer at offset 3, address at 5, version at 9
    // and device at 10.
    if (this.ELLType == 3 || this.ELLType == 4)
    {
      DInt = MBConvertByte2ToInt(BIn, this.ELLStartIndx + 3);
      MChar[2] = (char)((DInt & 0x1F) + 64);
      MChar[1] = (char)(((DInt & 0x3E0) >> 5) + 64);
      MChar[0] = (char)(((DInt & 0x7C00) >> 10) + 64);
      this.ELLMan = String.valueOf(MChar);
      DInt1 = MBConvertByte4ToInt(BIn, this.ELLStartIndx + 5);
      AChar[0] = (char)((DInt1 >> 28 & 0x0F) + 0x30);
      AChar[1] = (char)((DInt1 >> 24 & 0x0F) + 0x30);
      AChar[2] = (char)((DInt1 >> 20 & 0x0F) + 0x30);
      AChar[3] = (char)((DInt1 >> 16 & 0x0F) + 0x30);
      AChar[4] = (char)((DInt1 >> 12 & 0x0F) + 0x30);
      AChar[5] = (char)((DInt1 >> 8 & 0x0F) + 0x30);
      AChar[6] = (char)((DInt1 >> 4 & 0x0F) + 0x30);
      AChar[7] = (char)((DInt1 & 0x0F) + 0x30);
      this.ELLAdr = String.valueOf(AChar);
      this.ELLVer = MBConvertByteToInt(BIn, this.ELLStartIndx + 9);
      this.ELLDev = MBConvertByteToInt(BIn, this.ELLStartIndx + 10);
    }
    // Type 4 adds the session part after that identity, at offsets 11 and 15, for 17 bytes in all.
    if (this.ELLType == 4)
    {
      this.ELLSN = MBConvertByte4ToInt(BIn, this.ELLStartIndx + 11);
      this.ELLSN_Enc = (this.ELLSN >> 29) & 0x07;
      this.ELLSN_Time = (this.ELLSN >> 4) & 0x1FFFFFF;
      this.ELLSN_Session = this.ELLSN & 0x0F;
      this.ELLSN_CRC = MBConvertByte2ToInt(BIn, this.ELLStartIndx + 15);
    }
  }

  /**
   * Decodes the optional AFL block that follows the ELL, or that starts at offset 10 when there is
   * no ELL. Only CI 0x90 is recognised. Anything else leaves every AFL field zero, including
   * AFLLen, so InterpretTPL skips nothing.
   */
  private void InterpretAFL(byte[] BIn, int BInStart, int BInLen)
  {
    int Counter;
    int DCounter;

    this.AFLStartIndx = 0;
    this.AFLCI = 0;
    this.AFLLen = 0;
    this.AFLFCL = 0;
    this.AFLFCL_FID = 0;
    this.AFLFCL_KIP = 0;
    this.AFLFCL_MACP = 0;
    this.AFLFCL_MCRP = 0;
    this.AFLFCL_MLP = 0;
    this.AFLFCL_MCLP = 0;
    this.AFLFCL_MF = 0;
    this.AFLMCL = 0;
    this.AFLMCL_AT = 0;
    this.AFLMCL_KIMP = 0;
    this.AFLMCL_MCMP = 0;
    this.AFLMCL_MLMP = 0;
    this.AFLKI = 0;
    this.AFLKI_KID = 0;
    this.AFLKI_KDFS = 0;
    this.AFLKI_KVer = 0;
    this.AFLMCR = 0;
    for (Counter = 0; Counter < 16; Counter++)
    {
      this.AFLMAC[Counter] = 0;
    }
    this.AFLMACLen = 0;
    this.AFLML = 0;

    // These offsets equal the ELL lengths of types 1 to 4: 3, 9, 11 and 17 bytes.
    switch (this.ELLType)
    {
      case 1:
        this.AFLStartIndx = this.ELLStartIndx + 3;
        break;
      case 2:
        this.AFLStartIndx = this.ELLStartIndx + 9;
        break;
      case 3:
        this.AFLStartIndx = this.ELLStartIndx + 11;
        break;
      case 4:
        this.AFLStartIndx = this.ELLStartIndx + 17;
        break;
      default: this.AFLStartIndx = BInStart + 10;
    }
    if (BIn[this.AFLStartIndx] == (byte)0x90) this.AFLCI = 0x90;
    if (this.AFLCI == 0) return;
    this.AFLLen = MBConvertByteToInt(BIn, this.AFLStartIndx + 1);
    this.AFLFCL = MBConvertByte2ToInt(BIn, this.AFLStartIndx + 2);
    this.AFLFCL_FID = this.AFLFCL & 0x00FF;
    if ((this.AFLFCL & 0x0200) == 0x0200) this.AFLFCL_KIP = 1;
    if ((this.AFLFCL & 0x0400) == 0x0400) this.AFLFCL_MACP = 1;
    if ((this.AFLFCL & 0x0800) == 0x0800) this.AFLFCL_MCRP = 1;
    if ((this.AFLFCL & 0x1000) == 0x1000) this.AFLFCL_MLP = 1;
    if ((this.AFLFCL & 0x2000) == 0x2000) this.AFLFCL_MCLP = 1;
    if ((this.AFLFCL & 0x4000) == 0x4000) this.AFLFCL_MF = 1;
    // The optional fields follow the control field in a fixed order: MCL, KI, MCR, MAC, ML.
    // Counter moves past each one only when its presence flag is set. Example: control bytes 00 2C
    // give 0x2C00, which sets MCLP, MCRP and MACP, so one MCL byte, a four-byte counter and a MAC
    // follow.
    Counter = this.AFLStartIndx + 4;
    if (this.AFLFCL_MCLP == 1)
    {
      this.AFLMCL = MBConvertByteToInt(BIn, Counter);
      this.AFLMCL_AT = this.AFLMCL & 0x0F;
      if ((this.AFLMCL & 0x10) == 0x10) this.AFLMCL_KIMP = 1;
      if ((this.AFLMCL & 0x20) == 0x20) this.AFLMCL_MCMP = 1;
      if ((this.AFLMCL & 0x40) == 0x40) this.AFLMCL_MLMP = 1;
      Counter++;
    }
    if (this.AFLFCL_KIP == 1)
    {
      this.AFLKI = MBConvertByte2ToInt(BIn, Counter);
      this.AFLKI_KID = this.AFLKI & 0x0F;
      this.AFLKI_KDFS = (this.AFLKI >> 4) & 0x03;
      this.AFLKI_KVer = (this.AFLKI >> 8) & 0xFF;
      Counter += 2;
    }
    if (this.AFLFCL_MCRP == 1)
    {
      this.AFLMCR = MBConvertByte4ToInt(BIn, Counter);
      Counter += 4;
    }
    if (this.AFLFCL_MACP == 1)
    {
      // The MAC length comes from the authentication type in the MCL byte: types 4 to 7 give 4, 8,
      // 12 or 16 bytes. Any other type, or a missing MCL, gives 0 and no MAC is copied.
      switch (this.AFLMCL_AT)
      {
        case 4: this.AFLMACLen = 4; break;
        case 5: this.AFLMACLen = 8; break;
        case 6: this.AFLMACLen = 12; break;
        case 7: this.AFLMACLen = 16; break;
      }
      for (DCounter = 0; DCounter < this.AFLMACLen; DCounter++)
      {
        this.AFLMAC[DCounter] = BIn[Counter + DCounter];
      }
      Counter += this.AFLMACLen;
    }
    if (this.AFLFCL_MLP == 1)
    {
      this.AFLML = MBConvertByte2ToInt(BIn, Counter);
      Counter += 2;
    }
  }

  /**
   * Locates the TPL, decodes its header and sets what the decipher and record steps need:
   * CIPDeciphCheckIndx, DRStartIndx, TPLConfig_EncBytes, the IV and CIPDeciphOK. ELL types 2 and 4
   * return early because their encrypted part starts inside the ELL. Otherwise the CI selects
   * between the 0xA0-0xB7 family, the 0x72 and 0x7A headers and the headerless 0x78.
   */
  private void InterpretTPL(byte[] BIn, int BInStart, int BInLen)
  {
    int Counter;
    int DInt;
    char AChar[] = new char[8];
    char MChar[] = new char[3];

    // All TPL and decipher state, including the TPL identity, is cleared first so that nothing
    // carries over from the previous frame.
    this.TPLStartIndx = 0;
    this.TPLAccIndx = 0;
    this.TPLCI = 0;
    this.TPLAcc = 0;
    this.TPLStatus = 0;
    this.TPLConfig = 0;
    this.TPLConfig_Mode = 0;
    this.TPLConfig_EncBytes = 0;
    this.TPLConfig_HopCtr = 0;
    this.TPLConfig_RepAccess = 0;
    this.TPLConfig_ContentMessage = 0;
    this.TPLConfig_ContentIndex = 0;
    this.TPLConfig_Synchr = 0;
    this.TPLConfig_Accessib = 0;
    this.TPLConfig_BiDi = 0;
    this.TPLConfig_CtrSize = 0;
    this.TPLConfigExt = 0;
    this.TPLConfigExt_KID = 0;
    this.TPLConfigExt_KDFS = 0;
    this.TPLConfigExt_Ver = 0;
    this.TPLConfigExt_PType = 0;
    this.TPLConfig_RealData = false;
    this.TPLConfig_RealDataCiph = false;
    for (Counter = 0; Counter < 16; Counter++) this.TPLIV[Counter] = 0;
    this.CIPDeciphCheckIndx = 0;
    this.CIPCTRBlockCtrIndx = 0;
    this.CIPDeciphOK = false;
    this.DRStartIndx = 0;
    this.ManFieldTPL = "";
    this.AdrFieldTPL = "";
    this.VerFieldTPL = 0;
    this.DevFieldTPL = 0;

    switch (this.ELLType)
    {
      case 1:
        this.TPLStartIndx = this.ELLStartIndx + 3;
        break;
      case 2:
        this.TPLStartIndx = this.ELLStartIndx + 9;
        // Deciphering starts at ELLStartIndx + 7, the two bytes read as ELLSN_CRC, and runs to the
        // frame end: BInStart + 17 through BInStart + L is L - 16 bytes. Records start at
        // ELLStartIndx + 10, right after the TPL CI byte that Interpret checks for 0x78.
        this.CIPDeciphCheckIndx = this.ELLStartIndx + 7;
        this.DRStartIndx = this.ELLStartIndx + 10;
        this.TPLConfig_EncBytes = this.LField - 16;
        // IV layout: the eight header bytes at offsets 2 to 9, the ELL control byte at offset 11,
        // the four session bytes at offsets 13 to 16, then three zero bytes.
        this.TPLIV[0] = BIn[BInStart + 2];
        this.TPLIV[1] = BIn[BInStart + 3];
        this.TPLIV[2] = BIn[BInStart + 4];
        this.TPLIV[3] = BIn[BInStart + 5];
        this.TPLIV[4] = BIn[BInStart + 6];
        this.TPLIV[5] = BIn[BInStart + 7];
        this.TPLIV[6] = BIn[BInStart + 8];
        this.TPLIV[7] = BIn[BInStart + 9];
        this.TPLIV[8] = BIn[BInStart + 11];
        this.TPLIV[9] = BIn[BInStart + 13];
        this.TPLIV[10] = BIn[BInStart + 14];
        this.TPLIV[11] = BIn[BInStart + 15];
        this.TPLIV[12] = BIn[BInStart + 16];
        this.TPLIV[13] = (byte)0x00;
        this.TPLIV[14] = (byte)0x00;
        this.TPLIV[15] = (byte)0x00;
        this.CIPCTRBlockCtrIndx = 15;
        return;
      case 3:
        this.TPLStartIndx = this.ELLStartIndx + 11;
        break;
      case 4:
        this.TPLStartIndx = this.ELLStartIndx + 17;
        // Same scheme as type 2, moved eight bytes further by the extra identity: deciphering
        // starts at BInStart + 25, so L - 24 bytes, and records begin at ELLStartIndx + 18.
        this.CIPDeciphCheckIndx = this.ELLStartIndx + 15;
        this.DRStartIndx = this.ELLStartIndx + 18;
        this.TPLConfig_EncBytes = this.LField - 24;
        this.TPLIV[0] = BIn[BInStart + 2];
        this.TPLIV[1] = BIn[BInStart + 3];
        this.TPLIV[2] = BIn[BInStart + 4];
        this.TPLIV[3] = BIn[BInStart + 5];
        this.TPLIV[4] = BIn[BInStart + 6];
        this.TPLIV[5] = BIn[BInStart + 7];
        this.TPLIV[6] = BIn[BInStart + 8];
        this.TPLIV[7] = BIn[BInStart + 9];
        this.TPLIV[8] = BIn[BInStart + 11];
        // In type 4 the four session bytes sit at ELLStartIndx + 11 to + 14.
        this.TPLIV[9] = BIn[this.ELLStartIndx + 11];
        this.TPLIV[10] = BIn[this.ELLStartIndx + 12];
        this.TPLIV[11] = BIn[this.ELLStartIndx + 13];
        this.TPLIV[12] = BIn[this.ELLStartIndx + 14];
        this.TPLIV[13] = (byte)0x00;
        this.TPLIV[14] = (byte)0x00;
        this.TPLIV[15] = (byte)0x00;
        this.CIPCTRBlockCtrIndx = 15;
        return;
      default:
        this.TPLStartIndx = BInStart + 10;
    }

    // AFLLen is 0 when no AFL was found, which leaves the TPL where the ELL type put it. Example:
    // an AFL with length 0x10 moves the TPL 18 bytes further.
    this.TPLStartIndx += this.AFLLen;
    if (this.AFLLen > 0) this.TPLStartIndx += 2; // skip also the AFL CI and length bytes

    this.TPLCI = MBConvertByteToInt(BIn, this.TPLStartIndx);

    // CIs 0xA0 to 0xB7 use a fixed short layout: deciphering starts at TPLStartIndx + 5 and
    // records at + 6. Without ELL or AFL the start is BInStart + 15, so L - 14 bytes are
    // deciphered.
    if (this.TPLCI >= 0xA0 && this.TPLCI <= 0xB7)
    {
      this.CIPDeciphCheckIndx = this.TPLStartIndx + 5;
      this.DRStartIndx = this.TPLStartIndx + 6;
      this.TPLConfig_EncBytes = this.LField - 14;
      // The IV takes header offsets 2 to 13 as three four-byte groups, each reversed (5,4,3,2,
      // then 9,8,7,6, then 13,12,11,10), followed by four zero bytes. CIPCTRBlockCtrIndx stays 0
      // in this case.
      this.TPLIV[0] = BIn[BInStart + 5];
      this.TPLIV[1] = BIn[BInStart + 4];
      this.TPLIV[2] = BIn[BInStart + 3];
      this.TPLIV[3] = BIn[BInStart + 2];
      this.TPLIV[4] = BIn[BInStart + 9];
      this.TPLIV[5] = BIn[BInStart + 8];
      this.TPLIV[6] = BIn[BInStart + 7];
      this.TPLIV[7] = BIn[BInStart + 6];
      this.TPLIV[8] = BIn[BInStart + 13];
      this.TPLIV[9] = BIn[BInStart + 12];
      this.TPLIV[10] = BIn[BInStart + 11];
      this.TPLIV[11] = BIn[BInStart + 10];
      this.TPLIV[12] = (byte)0x00;
      this.TPLIV[13] = (byte)0x00;
      this.TPLIV[14] = (byte)0x00;
      this.TPLIV[15] = (byte)0x00;
      return;
    }

    switch (this.TPLCI)
    {
      // CI 0x72 brings its own identity: BCD address at + 1, manufacturer at + 5, version at + 7,
      // device at + 8 and the access number at + 9. The IV is manufacturer, address, version and
      // device, then the access byte repeated eight times.
      case 0x72:
        DInt = MBConvertByte4ToInt(BIn, this.TPLStartIndx + 1);
        AChar[0] = (char)((DInt >> 28 & 0x0F) + 0x30);
        AChar[1] = (char)((DInt >> 24 & 0x0F) + 0x30);
        AChar[2] = (char)((DInt >> 20 & 0x0F) + 0x30);
        AChar[3] = (char)((DInt >> 16 & 0x0F) + 0x30);
        AChar[4] = (char)((DInt >> 12 & 0x0F) + 0x30);
        AChar[5] = (char)((DInt >> 8 & 0x0F) + 0x30);
        AChar[6] = (char)((DInt >> 4 & 0x0F) + 0x30);
        AChar[7] = (char)((DInt & 0x0F) + 0x30);
        this.AdrFieldTPL = String.valueOf(AChar);
        DInt = MBConvertByte2ToInt(BIn, this.TPLStartIndx + 5);
        MChar[2] = (char)((DInt & 0x1F) + 64);
        MChar[1] = (char)(((DInt & 0x3E0) >> 5) + 64);
        MChar[0] = (char)(((DInt & 0x7C00) >> 10) + 64);
        this.ManFieldTPL = String.valueOf(MChar);
        this.VerFieldTPL = MBConvertByteToInt(BIn, this.TPLStartIndx + 7);
        this.DevFieldTPL = MBConvertByteToInt(BIn, this.TPLStartIndx + 8);
        this.TPLAccIndx = this.TPLStartIndx + 9;
        this.TPLIV[0] = BIn[this.TPLStartIndx + 5];
        this.TPLIV[1] = BIn[this.TPLStartIndx + 6];
        this.TPLIV[2] = BIn[this.TPLStartIndx + 1];
        this.TPLIV[3] = BIn[this.TPLStartIndx + 2];
        this.TPLIV[4] = BIn[this.TPLStartIndx + 3];
        this.TPLIV[5] = BIn[this.TPLStartIndx + 4];
        this.TPLIV[6] = BIn[this.TPLStartIndx + 7];
        this.TPLIV[7] = BIn[this.TPLStartIndx + 8];
        this.TPLIV[8] = BIn[this.TPLAccIndx];
        this.TPLIV[9] = BIn[this.TPLAccIndx];
        this.TPLIV[10] = BIn[this.TPLAccIndx];
        this.TPLIV[11] = BIn[this.TPLAccIndx];
        this.TPLIV[12] = BIn[this.TPLAccIndx];
        this.TPLIV[13] = BIn[this.TPLAccIndx];
        this.TPLIV[14] = BIn[this.TPLAccIndx];
        this.TPLIV[15] = BIn[this.TPLAccIndx];
        break;
      // CI 0x7A carries only the part that starts with the access byte. The IV uses the link-layer
      // bytes at offsets 2 to 9, then the access byte eight times.
      case 0x7A:
        this.TPLAccIndx = this.TPLStartIndx + 1;
        this.TPLIV[0] = BIn[BInStart + 2];
        this.TPLIV[1] = BIn[BInStart + 3];
        this.TPLIV[2] = BIn[BInStart + 4];
        this.TPLIV[3] = BIn[BInStart + 5];
        this.TPLIV[4] = BIn[BInStart + 6];
        this.TPLIV[5] = BIn[BInStart + 7];
        this.TPLIV[6] = BIn[BInStart + 8];
        this.TPLIV[7] = BIn[BInStart + 9];
        this.TPLIV[8] = BIn[this.TPLAccIndx];
        this.TPLIV[9] = BIn[this.TPLAccIndx];
        this.TPLIV[10] = BIn[this.TPLAccIndx];
        this.TPLIV[11] = BIn[this.TPLAccIndx];
        this.TPLIV[12] = BIn[this.TPLAccIndx];
        this.TPLIV[13] = BIn[this.TPLAccIndx];
        this.TPLIV[14] = BIn[this.TPLAccIndx];
        this.TPLIV[15] = BIn[this.TPLAccIndx];
        break;
      // Headerless CI: the payload is plain and records start right after the CI byte. A
      // CIPDeciphCheckIndx of 0 keeps Interpret from deciphering.
      case 0x78:
        this.CIPDeciphOK = true;
        this.CIPDeciphCheckIndx = 0;
        this.DRStartIndx = this.TPLStartIndx + 1;
        return;
      // An unknown CI leaves CIPDeciphOK false and DRStartIndx 0, so Interpret parses no records.
      default:
        return;
    }

    // Access, status and the two-byte little-endian configuration follow in that order from
    // TPLAccIndx.
    this.TPLAcc = MBConvertByteToInt(BIn, this.TPLAccIndx);
    this.TPLStatus = MBConvertByteToInt(BIn, this.TPLAccIndx + 1);
    this.TPLConfig = MBConvertByte2ToInt(BIn, this.TPLAccIndx + 2);
    // Example: configuration bytes 30 05 give 0x0530, which is mode 5.
    this.TPLConfig_Mode = (this.TPLConfig >> 8) & 0x1F;
    switch (this.TPLConfig_Mode)
    {
      case 0: // TPL without encryption
        if ((this.TPLConfig & 0x0001) == 0x0001) this.TPLConfig_HopCtr = 1;
        if ((this.TPLConfig & 0x0002) == 0x0002) this.TPLConfig_RepAccess = 1;
        this.TPLConfig_ContentMessage = (this.TPLConfig >> 2) & 0x0003;
        if ((this.TPLConfig & 0x2000) == 0x2000) this.TPLConfig_Synchr = 1;
        if ((this.TPLConfig & 0x4000) == 0x4000) this.TPLConfig_Accessib = 1;
        if ((this.TPLConfig & 0x8000) == 0x8000) this.TPLConfig_BiDi = 1;
        // A configuration of exactly zero marks the frame as real data for ManufactType, while the
        // payload is still handled as plain.
        if (this.TPLConfig == 0) this.TPLConfig_RealData = true;
        this.CIPDeciphOK = true;
        this.CIPDeciphCheckIndx = 0;
        // Records follow the four bytes of access, status and configuration.
        this.DRStartIndx = this.TPLAccIndx + 4;
        break;
      case 5: // TPL with encryption mode 5
        // Bits 4 to 7 hold the block count already multiplied by 16. Example: 0x0530 gives 0x30 =
        // 48 bytes, three blocks of 16.
        this.TPLConfig_EncBytes = this.TPLConfig & 0x00F0;
        if ((this.TPLConfig & 0x0001) == 0x0001) this.TPLConfig_HopCtr = 1;
        if ((this.TPLConfig & 0x0002) == 0x0002) this.TPLConfig_RepAccess = 1;
        this.TPLConfig_ContentMessage = (this.TPLConfig >> 2) & 0x0003;
        if ((this.TPLConfig & 0x2000) == 0x2000) this.TPLConfig_Synchr = 1;
        if ((this.TPLConfig & 0x4000) == 0x4000) this.TPLConfig_Accessib = 1;
        if ((this.TPLConfig & 0x8000) == 0x8000) this.TPLConfig_BiDi = 1;
        // Deciphering starts right after the configuration, and records start two bytes later.
        this.CIPDeciphCheckIndx = this.TPLAccIndx + 4;
        this.DRStartIndx = this.TPLAccIndx + 6;
        break;
      case 7: // TPL with encryption mode 7 and extended configuration byte
        this.TPLConfig_EncBytes = this.TPLConfig & 0x00F0;
        // Mode 7 lays out the configuration bits differently from mode 5: content in bits 14 and
        // 15, counter size in bit 13, content index in the low four bits. One extension byte
        // follows the configuration.
        this.TPLConfig_ContentMessage = (this.TPLConfig >> 14) & 0x0003;
        if ((this.TPLConfig & 0x2000) == 0x2000) this.TPLConfig_CtrSize = 1;
        this.TPLConfig_ContentIndex = this.TPLConfig & 0x000F;
        this.TPLConfigExt = MBConvertByteToInt(BIn, this.TPLAccIndx + 4);
        this.TPLConfigExt_KID = this.TPLConfigExt & 0x0F;
        this.TPLConfigExt_KDFS = (this.TPLConfigExt >> 4) & 0x03;
        if ((this.TPLConfigExt & 0x40) == 0x40) this.TPLConfigExt_Ver = 1;
        // Deciphering starts after the extension byte, and records start two bytes later.
        this.CIPDeciphCheckIndx = this.TPLAccIndx + 5;
        this.DRStartIndx = this.TPLAccIndx + 7;
        break;
      default: // Real data
        this.TPLConfig_RealData = true;
        // Bit 12 is the top bit of the mode field, so every mode of 16 or more marks the data as
        // enciphered. Example: 0x1040 gives mode 16, enciphered, with 0x40 = 64 bytes.
        if ((this.TPLConfig & 0x1000) == 0x1000) this.TPLConfig_RealDataCiph = true;
        this.TPLConfig_EncBytes = this.TPLConfig & 0x00FF;
        // Deciphering starts at the high configuration byte, TPLAccIndx + 3, and records start at
        // + 4.
        this.CIPDeciphCheckIndx = this.TPLAccIndx + 3;
        this.DRStartIndx = this.TPLAccIndx + 4;

        // Same reversed four-byte-group IV as the 0xA0 to 0xB7 family.
        this.TPLIV[0] = BIn[BInStart + 5];
        this.TPLIV[1] = BIn[BInStart + 4];
        this.TPLIV[2] = BIn[BInStart + 3];
        this.TPLIV[3] = BIn[BInStart + 2];
        this.TPLIV[4] = BIn[BInStart + 9];
        this.TPLIV[5] = BIn[BInStart + 8];
        this.TPLIV[6] = BIn[BInStart + 7];
        this.TPLIV[7] = BIn[BInStart + 6];
        this.TPLIV[8] = BIn[BInStart + 13];
        this.TPLIV[9] = BIn[BInStart + 12];
        this.TPLIV[10] = BIn[BInStart + 11];
        this.TPLIV[11] = BIn[BInStart + 10];
        this.TPLIV[12] = (byte)0x00;
        this.TPLIV[13] = (byte)0x00;
        this.TPLIV[14] = (byte)0x00;
        this.TPLIV[15] = (byte)0x00;
        break;
    }
  }

  /**
   * Formats a little-endian two's-complement integer of 1, 2, 3, 4, 6 or 8 bytes as decimal text.
   * It inserts a decimal point Comma digits from the right.
   */
  private String ConvertIntBArrToStr(byte[] BIn, int BInStart, int BInLen, int Comma)
  {
    String RetString;
    boolean NegFlag;
    int DInt;
    long DLong;

    DLong = 0;

    // Any other length leaves the raw value at 0.
    switch (BInLen)
    {
      case 1:
        DLong = (long)MBConvertByteToInt(BIn, BInStart);
        break;
      case 2:
        DLong = (long)MBConvertByte2ToInt(BIn, BInStart);
        break;
      case 3:
        DLong = (long)MBConvertByte3ToInt(BIn, BInStart);
        break;
      case 4:
        DLong = (long)MBConvertByte4ToInt(BIn, BInStart);
        break;
      case 6:
        DLong = MBConvertByte6ToLong(BIn, BInStart);
        break;
      case 8:
        DLong = MBConvertByte8ToLong(BIn, BInStart);
        break;
    }
    // Shifting left and then arithmetically back copies the top bit of the 8*BInLen-bit value into
    // the rest of the long. Example: bytes FE FF read as 65534 and become -2 after both 48-bit
    // shifts.
    DLong = DLong << (64 - 8 * BInLen) >> (64 - 8 * BInLen); // signed (type B) integer

    // The sign is set aside so that zero padding and the decimal point apply to the magnitude
    // only.
    NegFlag = false;
    if (DLong < 0)
    {
      DLong = -DLong;
      NegFlag = true;
    }

    RetString = Long.toString(DLong);
    if (Comma > 0)
    {
      // Pads with zeros until at least one digit stands before the point, for up to nine missing
      // zeros. Example: value 5 with Comma 2 needs 2 + 1 - 1 = 2 zeros, giving "005" and then
      // "0.05". 12345 with Comma 2 needs none and gives "123.45".
      DInt = Comma + 1 - RetString.length();
      switch (DInt)
      {
        case 1:
          RetString = "0" + RetString;
          break;
        case 2:
          RetString = "00" + RetString;
          break;
        case 3:
          RetString = "000" + RetString;
          break;
        case 4:
          RetString = "0000" + RetString;
          break;
        case 5:
          RetString = "00000" + RetString;
          break;
        case 6:
          RetString = "000000" + RetString;
          break;
        case 7:
          RetString = "0000000" + RetString;
          break;
        case 8:
          RetString = "00000000" + RetString;
          break;
        case 9:
          RetString = "000000000" + RetString;
          break;
      }
      StringBuilder DSB = new StringBuilder(RetString);
      DSB.insert(RetString.length() - Comma, ".");
      RetString = DSB.toString();
    }

    if (NegFlag) RetString = "-" + RetString;

    return (RetString);
  }

  /**
   * Decodes BInLen packed BCD bytes, least significant byte first, into decimal text with an
   * optional decimal point.
   */
  private String ConvertBCDBArrToStr(byte[] BIn, int BInStart, int BInLen, int Comma)
  {
    String RetString = "";
    boolean NegFlag;
    boolean NotANumber;
    int Counter;
    int DInt;
    byte DByte;

    NegFlag = false;
    NotANumber = false;

    // Each nibble is prepended, low nibble before high, so the last byte's high nibble ends up
    // first. Example: 45 23 01 gives "012345". Nibbles 0xA to 0xE are written as letters and mark
    // the value as not a number; 0xF adds no digit and makes the value negative, so 34 F2 gives
    // "-234".
    for (Counter = 0; Counter < BInLen; Counter++)
    {
      DByte = BIn[BInStart + Counter];
      DInt = DByte & 0xF;
      switch (DInt)
      {
        case 0: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
        case 1: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
        case 2: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
        case 3: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
        case 4: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
        case 5: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
        case 6: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
        case 7: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
        case 8: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
        case 9: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
        case 10: RetString = "A" + RetString; NotANumber = true; break;
        case 11: RetString = "B" + RetString; NotANumber = true; break;
        case 12: RetString = "C" + RetString; NotANumber = true; break;
        case 13: RetString = "D" + RetString; NotANumber = true; break;
        case 14: RetString = "E" + RetString; NotANumber = true; break;
        case 15: NegFlag = true; break;
      }
      DInt = (DByte >> 4) & 0xF;
      switch (DInt)
      {
        case 0: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
        case 1: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
        case 2: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
        case 3: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
        case 4: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
        case 5: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
        case 6: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
        case 7: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
        case 8: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
        case 9: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
        case 10: RetString = "A" + RetString; NotANumber = true; break;
        case 11: RetString = "B" + RetString; NotANumber = true; break;
        case 12: RetString = "C" + RetString; NotANumber = true; break;
        case 13: RetString = "D" + RetString; NotANumber = true; break;
        case 14: RetString = "E" + RetString; NotANumber = true; break;
        case 15: NegFlag = true; break;
      }
    }
    // Only an all-digit value is trimmed and given a decimal point; text containing letters is
    // returned as built. Example: "012345" becomes "12345", and with Comma 3 it becomes "12.345".
    // All zeros become "0".
    if (!NotANumber) // Only Numbers?
    {
      RetString = RetString.replaceFirst("^0*", "");
      if (RetString.isEmpty()) RetString = "0";
      if (Comma > 0)
      {
        DInt = Comma + 1 - RetString.length();
        switch (DInt)
        {
          case 1:
            RetString = "0" + RetString;
            break;
          case 2:
            RetString = "00" + RetString;
            break;
          case 3:
            RetString = "000" + RetString;
            break;
          case 4:
            RetString = "0000" + RetString;
            break;
          case 5:
            RetString = "00000" + RetString;
            break;
          case 6:
            RetString = "000000" + RetString;
            break;
          case 7:
            RetString = "0000000" + RetString;
            break;
          case 8:
            RetString = "00000000" + RetString;
            break;
          case 9:
            RetString = "000000000" + RetString;
            break;
        }
        StringBuilder DSB = new StringBuilder(RetString);
        DSB.insert(RetString.length() - Comma, ".");
        RetString = DSB.toString();
      }
    }

    if (NegFlag) RetString = "-" + RetString;

    return (RetString);
  }

  /**
   * Decodes a variable-length value whose first byte gives its kind and length. Below 0xC0 it is
   * that many characters stored last-first. From 0xC0 to 0xCF it is that many BCD bytes, and from
   * 0xD0 to 0xDF the same made negative. 0xE0 and above yield an empty string.
   * ConvertVarBArrToStrNextIndex gives the matching byte count.
   */
  private String ConvertVarBArrToStr(byte[] BIn, int BInStart)
  {
    String RetString = "";
    int DInt;
    int Counter;
    int LenF;
    byte DByte;

    LenF = MBConvertByteToInt(BIn, BInStart);

    if (LenF < 0xC0)
    {
      // Reads from the last character back to the one after the length byte, so bytes 03 'C' 'B'
      // 'A' give "ABC".
      for (Counter = BInStart + LenF; Counter > BInStart; Counter--)
      {
        RetString += (char)BIn[Counter];
      }
    }
    else if (LenF < 0xD0)
    {
      // Example: C2 34 12 gives "1234". A 0xF nibble in this branch is written as '-' in place.
      for (Counter = 0; Counter < LenF - 0xC0; Counter++)
      {
        DByte = BIn[BInStart + 1 + Counter];
        DInt = DByte & 0xF;
        switch (DInt)
        {
          case 0: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
          case 1: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
          case 2: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
          case 3: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
          case 4: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
          case 5: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
          case 6: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
          case 7: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
          case 8: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
          case 9: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
          case 10: RetString = "A" + RetString; break;
          case 11: RetString = "B" + RetString; break;
          case 12: RetString = "C" + RetString; break;
          case 13: RetString = "D" + RetString; break;
          case 14: RetString = "E" + RetString; break;
          case 15: RetString = "-" + RetString; break;
        }
        DInt = (DByte >> 4) & 0xF;
        switch (DInt)
        {
          case 0: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
          case 1: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
          case 2: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
          case 3: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
          case 4: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
          case 5: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
          case 6: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
          case 7: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
          case 8: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
          case 9: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
          case 10: RetString = "A" + RetString; break;
          case 11: RetString = "B" + RetString; break;
          case 12: RetString = "C" + RetString; break;
          case 13: RetString = "D" + RetString; break;
          case 14: RetString = "E" + RetString; break;
          case 15: RetString = "-" + RetString; break;
        }
      }
    }
    else if (LenF < 0xE0)
    {
      for (Counter = 0; Counter < LenF - 0xD0; Counter++)
      {
        DByte = BIn[BInStart + 1 + Counter];
        DInt = DByte & 0xF;
        switch (DInt)
        {
          case 0: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
          case 1: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
          case 2: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
          case 3: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
          case 4: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
          case 5: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
          case 6: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
          case 7: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
          case 8: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
          case 9: RetString = (char)(DByte & 0x0F | 0x30) + RetString; break;
          case 10: RetString = "A" + RetString; break;
          case 11: RetString = "B" + RetString; break;
          case 12: RetString = "C" + RetString; break;
          case 13: RetString = "D" + RetString; break;
          case 14: RetString = "E" + RetString; break;
          case 15: RetString = "-" + RetString; break;
        }
        DInt = (DByte >> 4) & 0xF;
        switch (DInt)
        {
          case 0: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
          case 1: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
          case 2: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
          case 3: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
          case 4: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
          case 5: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
          case 6: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
          case 7: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
          case 8: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
          case 9: RetString = (char)(DByte >> 4 & 0x0F | 0x30) + RetString; break;
          case 10: RetString = "A" + RetString; break;
          case 11: RetString = "B" + RetString; break;
          case 12: RetString = "C" + RetString; break;
          case 13: RetString = "D" + RetString; break;
          case 14: RetString = "E" + RetString; break;
          case 15: RetString = "-" + RetString; break;
        }
      }
      RetString = "-" + RetString;
    }

    return (RetString);
  }

  /**
   * Returns how many bytes the variable-length value occupies, its length byte included, so that
   * InterpretDR can step over it. Examples: 0x05 gives 6, 0xC3 gives 4, 0xF0 gives 17, 0xF4 gives
   * 33, 0xF5 gives 7, 0xF6 gives 9, and 0xF7 or more gives 1.
   */
  private int ConvertVarBArrToStrNextIndex(byte[] BIn, int BInStart)
  {
    int LenF;

    LenF = MBConvertByteToInt(BIn, BInStart);

    if (LenF < 0xC0)
    {
      return(LenF + 1);
    }
    else if (LenF < 0xD0)
    {
      return(LenF - 0xC0 + 1);
    }
    else if (LenF < 0xE0)
    {
      return(LenF - 0xD0 + 1);
    }
    else if (LenF < 0xF0)
    {
      return(LenF - 0xE0 + 1);
    }
    else if (LenF < 0xF5)
    {
      return(4 * (LenF - 0xEC) + 1);
    }
    else if (LenF < 0xF6)
    {
      return(7);
    }
    else if (LenF < 0xF7)
    {
      return(9);
    }
    else return(1);
  }

  /**
   * Formats two bytes as year, month and day separated by '-', with "20" before the two-digit
   * year. The day is in bits 0 to 4 and the month in bits 8 to 11; the year is split, its low
   * three bits in bits 5 to 7 and its high four in bits 12 to 15. Example: 0x1C2F gives day 15,
   * month 12 and year value 1 | 8 = 9. A month above 12 prints as "xx".
   */
  private String ConvertTime16BArrToStr(byte[] BIn, int BInStart)
  {
    String RetString = "";
    int DInt;
    int DInt2;

    DInt = MBConvertByte2ToInt(BIn, BInStart);

    DInt2 = (DInt & 0x00E0) >> 5;
    DInt2 |= (DInt & 0xF000) >> 9;

    RetString += "20";
    if (DInt2 < 10) RetString += "0";
    RetString += Integer.toString(DInt2);
    RetString += "-";

    DInt2 = (DInt & 0x0F00) >> 8;
    if (DInt2 > 12) RetString += "xx";
    else
    {
      if (DInt2 < 10) RetString += "0";
      RetString += Integer.toString(DInt2);
    }
    RetString += "-";

    DInt2 = DInt & 0x001F;
    if (DInt2 > 31) RetString += "xx";
    else
    {
      if (DInt2 < 10) RetString += "0";
      RetString += Integer.toString(DInt2);
    }

    return (RetString);
  }

  /**
   * Formats three bytes as "hh:mm:ss": seconds in bits 0 to 5, minutes in bits 8 to 13, hours in
   * bits 16 to 20, each out-of-range field as "xx". Example: bytes 05 1E 0C give "12:30:05".
   */
  private String ConvertTime24BArrToStr(byte[] BIn, int BInStart)
  {
    String RetString = "";
    int DInt;
    int DInt2;

    DInt = MBConvertByte3ToInt(BIn, BInStart);

    DInt2 = (DInt & 0x001F0000) >> 16;
    if (DInt2 > 23) RetString += "xx";
    else
    {
      if (DInt2 < 10) RetString += "0";
      RetString += Integer.toString(DInt2);
    }
    RetString += ":";

    DInt2 = (DInt & 0x00003F00) >> 8;
    if (DInt2 > 59) RetString += "xx";
    else
    {
      if (DInt2 < 10) RetString += "0";
      RetString += Integer.toString(DInt2);
    }
    RetString += ":";

    DInt2 = DInt & 0x0000003F;
    if (DInt2 > 59) RetString += "xx";
    else
    {
      if (DInt2 < 10) RetString += "0";
      RetString += Integer.toString(DInt2);
    }

    return (RetString);
  }

  /**
   * Formats four bytes as date and time without seconds. Minutes are in bits 0 to 5, hours in 8 to
   * 12, day in 16 to 20 and month in 24 to 27. The year comes from bits 21 to 23 (low part) and 28
   * to 31 (high part). An out-of-range month, day, hour or minute prints as "xx".
   */
  private String ConvertTime32BArrToStr(byte[] BIn, int BInStart)
  {
    String RetString = "";
    int DInt;
    int DInt2;

    DInt = MBConvertByte4ToInt(BIn, BInStart);

    DInt2 = (DInt & 0x00E00000) >> 21;
    DInt2 |= (DInt & 0xF0000000) >> 25;

    RetString += "20";
    if (DInt2 < 10) RetString += "0";
    RetString += Integer.toString(DInt2);
    RetString += "-";

    DInt2 = (DInt & 0x0F000000) >> 24;
    if (DInt2 > 12) RetString += "xx";
    else
    {
      if (DInt2 < 10) RetString += "0";
      RetString += Integer.toString(DInt2);
    }
    RetString += "-";

    DInt2 = (DInt & 0x001F0000) >> 16;
    if (DInt2 > 31) RetString += "xx";
    else
    {
      if (DInt2 < 10) RetString += "0";
      RetString += Integer.toString(DInt2);
    }
    RetString += " ";

    DInt2 = (DInt & 0x00001F00) >> 8;
    if (DInt2 > 23) RetString += "xx";
    else
    {
      if (DInt2 < 10) RetString += "0";
      RetString += Integer.toString(DInt2);
    }
    RetString += ":";

    DInt2 = DInt & 0x0000003F;
    if (DInt2 > 59) RetString += "xx";
    else
    {
      if (DInt2 < 10) RetString += "0";
      RetString += Integer.toString(DInt2);
    }

    return (RetString);
  }

  private String ConvertTime48BArrToStr(byte[] BIn, int BInStart)
  {
    String RetString = "";
    int DInt;
    int DInt2;

    DInt = MBConvertByte4ToInt(BIn, BInStart + 1); // first byte holds the seconds, the next four are decoded as in the 32-bit format

    DInt2 = (DInt & 0x00E00000) >> 21;
    DInt2 |= (DInt & 0xF0000000) >> 25;

    RetString += "20";
    if (DInt2 < 10) RetString += "0";
    RetString += Integer.toString(DInt2);
    RetString += "-";

    DInt2 = (DInt & 0x0F000000) >> 24;
    if (DInt2 > 12) RetString += "xx";
    else
    {
      if (DInt2 < 10) RetString += "0";
      RetString += Integer.toString(DInt2);
    }
    RetString += "-";

    DInt2 = (DInt & 0x001F0000) >> 16;
    if (DInt2 > 31) RetString += "xx";
    else
    {
      if (DInt2 < 10) RetString += "0";
      RetString += Integer.toString(DInt2);
    }
    RetString += " ";

    DInt2 = (DInt & 0x00001F00) >> 8;
    if (DInt2 > 23) RetString += "xx";
    else
    {
      if (DInt2 < 10) RetString += "0";
      RetString += Integer.toString(DInt2);
    }
    RetString += ":";

    DInt2 = DInt & 0x0000003F;
    if (DInt2 > 59) RetString += "xx";
    else
    {
      if (DInt2 < 10) RetString += "0";
      RetString += Integer.toString(DInt2);
    }

    RetString += ":";

    DInt = MBConvertByteToInt(BIn, BInStart);
    DInt &= 0x3F;

    if (DInt > 59) RetString += "xx";
    else
    {
      if (DInt < 10) RetString += "0";
      RetString += Integer.toString(DInt);
    }

    return (RetString);
  }

  /**
   * Returns the index of the first byte at or after BInStart that is not the 0x2F filler, stopping
   * at BInLen at the latest. InterpretDR passes the frame end, so filler running to the end yields
   * that end.
   */
  private int StripIdleFiller2F(byte[] BIn, int BInStart, int BInLen)
  {
    int DInt;
    int Counter;

    for (Counter = BInStart; ; Counter++)
    {
      DInt = MBConvertByteToInt(BIn, Counter);
      if (DInt != 0x2F) break;
      if (Counter >= BInLen) break;
    }

    return (Counter);
  }

  /**
   * Reads the DIF and its extension bytes for record DRIndx and returns the index after them. The
   * DIF gives the data coding (low nibble), the function (bits 4 and 5) and storage bit 0 (bit 6).
   * Extension n adds four storage bits at position 1 + 4(n-1), two tariff bits at 2(n-1) and one
   * unit bit at n-1. A slot index of 40 or more changes nothing.
   */
  private int ExtractDIB(byte[] BIn, int BInStart, int DRIndx)
  {
    int DInt;
    int DInt2;
    int BCounter;
    int SCounter;
    int Counter;

    if (DRIndx >= 40)
      return (275);

    Counter = BInStart - 1;
    this.DRDIB[DRIndx] = "";
    this.DRDIF_Dat[DRIndx] = 0;
    this.DRDIF_Func[DRIndx] = 0;
    this.DRDIF_Unit[DRIndx] = 0;
    this.DRDIF_Tariff[DRIndx] = 0;
    this.DRDIF_Storage[DRIndx] = 0;

    BCounter = 0;
    // The loop continues while bit 7 is set, for at most 13 bytes.
    do
    {
      Counter++;
      DInt = MBConvertByteToInt(BIn, Counter);
      // A low nibble of 0x0F, in the DIF or in an extension, ends the block at once and sets
      // DRDIF_Dat to 0x0F. InterpretDR then dumps the rest of the frame as raw hex for this
      // record.
      if ((DInt & 0x0F) == 0x0F)
      {
        this.DRDIB[DRIndx] += this.HexToAscii[((DInt >> 4) & 0x0F)];
        this.DRDIB[DRIndx] += this.HexToAscii[(DInt & 0x0F)];
        this.DRDIF_Dat[DRIndx] = 0x0F;
        return (Counter + 1);
      }
      this.DRDIB[DRIndx] += this.HexToAscii[((DInt >> 4) & 0x0F)];
      this.DRDIB[DRIndx] += this.HexToAscii[(DInt & 0x0F)];

      if (BCounter == 0)
      {
        this.DRDIF_Dat[DRIndx] = DInt & 0x0F;
        this.DRDIF_Func[DRIndx] = (DInt >> 4) & 0x03;
        this.DRDIF_Storage[DRIndx] = ((DInt >> 6) & 0x01);
      }
      else
      {
        // Example: DIF 0x84 followed by extension 0x12 gives coding 4, storage 2 << 1 = 4, tariff
        // 1 and unit 0.
        DInt2 = (DInt & 0x0F) << 1;
        for (SCounter = 1; SCounter < BCounter; SCounter++)
        {
          DInt2 <<= 4;
        }
        this.DRDIF_Storage[DRIndx] |= DInt2;
        DInt2 = (DInt >> 4) & 0x03;
        for (SCounter = 1; SCounter < BCounter; SCounter++)
        {
          DInt2 <<= 2;
        }
        this.DRDIF_Tariff[DRIndx] |= DInt2;
        DInt2 = (DInt >> 6) & 0x01;
        for (SCounter = 1; SCounter < BCounter; SCounter++)
        {
          DInt2 <<= 1;
        }
        this.DRDIF_Unit[DRIndx] |= DInt2;
      }

      BCounter++;
    }
    while ((DInt & 0x80) == 0x80 && (Counter - BInStart) < 12);

    return (Counter + 1);
  }

  /**
   * Reads the VIF, any 0xFB or 0xFD prefix and the VIF extensions for record DRIndx. It sets the
   * MBT lookup index, the text and the decimal places, and returns the index after the block. A
   * slot index of 40 or more changes nothing.
   */
  private int ExtractVIB(byte[] BIn, int BInStart, int DRIndx)
  {
    int DInt;
    int DInt2;
    int Counter;
    int VarLCounter;
    int VarL;
    boolean VIFFD;
    boolean VIFFB;
    boolean NonMetric;
    boolean FirstByte;
    String UsrTxtVif;

    if (DRIndx >= 40)
      return (275);

    Counter = BInStart - 1;
    this.DRVIB[DRIndx] = "";
    this.DRVIF[DRIndx] = 0;
    this.DRVIFTxt[DRIndx] = "";
    this.DRVIFComma[DRIndx] = 0;

    NonMetric = false;
    VIFFD = false;
    VIFFB = false;
    UsrTxtVif = "";

    FirstByte = true;
    do
    {
      Counter++;
      DInt = MBConvertByteToInt(BIn, Counter);

      this.DRVIB[DRIndx] += this.HexToAscii[((DInt >> 4) & 0x0F)];
      this.DRVIB[DRIndx] += this.HexToAscii[(DInt & 0x0F)];

      // A first byte of 0xFB or 0xFD is only noted. FirstByte stays true, so the next byte is read
      // as the VIF itself.
      if (FirstByte)
      {
        switch (DInt)
        {
          case 0xFB:
            VIFFB = true;
            break;
          case 0xFD:
            VIFFD = true;
            break;
          default:
            FirstByte = false;
            this.DRVIF[DRIndx] = DInt & 0x7F;
            // A length byte follows this VIF, then that many characters. They are prepended, so
            // the stored text reads in reverse byte order, and it replaces the table text.
            if ((DInt & 0x7F) == 0x7C) // User Data Text
            {
              Counter++;
              DInt2 = MBConvertByteToInt(BIn, Counter);
              this.DRVIB[DRIndx] += this.HexToAscii[((DInt2 >> 4) & 0x0F)];
              this.DRVIB[DRIndx] += this.HexToAscii[(DInt2 & 0x0F)];
              VarL = DInt2;
              for (VarLCounter = 0; VarLCounter < VarL; VarLCounter++)
              {
                Counter++;
                DInt2 = MBConvertByteToInt(BIn, Counter);
                this.DRVIB[DRIndx] += this.HexToAscii[((DInt2 >> 4) & 0x0F)];
                this.DRVIB[DRIndx] += this.HexToAscii[(DInt2 & 0x0F)];
                UsrTxtVif = (char)DInt2 + UsrTxtVif;
              }
            }
            break;
        }
      }
      else // VIFE
      {
        // Any extension byte equal to 0x3D once bit 7 is removed sets NonMetric.
        if ((DInt & 0x7F) == 0x3D) NonMetric = true;
      }
    }
    while ((DInt & 0x80) == 0x80 && (Counter - BInStart) < 260);
    // Only the first matching offset applies, because each test requires an index below 128.
    // Example: 0xFD then VIF 0x17 gives 23 + 256 = 279, and a 0x3D extension on a plain VIF 0x17
    // gives 23 + 384 = 407.
    if (VIFFB && this.DRVIF[DRIndx] < 128) this.DRVIF[DRIndx] += 128;
    if (VIFFD && this.DRVIF[DRIndx] < 128) this.DRVIF[DRIndx] += 256;
    if (NonMetric && this.DRVIF[DRIndx] < 128) this.DRVIF[DRIndx] += 384;

    if (this.DRVIF[DRIndx] >= 0 && this.DRVIF[DRIndx] < 512)
    {
      this.DRVIFTxt[DRIndx] = this.MBT.VIFText[this.DRVIF[DRIndx]];
      this.DRVIFComma[DRIndx] = this.MBT.VIFMulti[this.DRVIF[DRIndx]];
    }
    if (!UsrTxtVif.isEmpty())
    {
      this.DRVIFTxt[DRIndx] = UsrTxtVif;
      this.DRVIFComma[DRIndx] = 0;
    }

    return (Counter + 1);
  }

  /**
   * Used for records that ExtractDIB marked 0x0F. It dumps every byte from BInStart up to BInLen
   * as hex into the value, clears the VIB fields and returns BInLen, which ends the record loop.
   */
  private int ExtractVIB0F(byte[] BIn, int BInStart, int BInLen, int DRIndx)
  {
    int DInt;
    int Counter;

    this.DRValueStr[DRIndx] = "";
    this.DRVIB[DRIndx] = "";
    this.DRVIF[DRIndx] = 0;
    this.DRVIFTxt[DRIndx] = "";
    this.DRVIFComma[DRIndx] = 0;

    for (Counter = BInStart; Counter < BInLen; Counter++)
    {
      DInt = MBConvertByteToInt(BIn, Counter);
      this.DRValueStr[DRIndx] += this.HexToAscii[((DInt >> 4) & 0x0F)];
      this.DRValueStr[DRIndx] += this.HexToAscii[(DInt & 0x0F)];
    }

    return (Counter);
  }

  /**
   * Parses the data records from the frame copy. CIs 0xA0 to 0xB7 produce fixed records built from
   * known positions. All other CIs walk DIB, VIB and value triples until the frame end or 40
   * records.
   */
  private void InterpretDR(byte[] BIn, int BInStart, int BInOffset)
  {
    int NextIndx;
    int DInt;

    this.DRCount = 0;
    // DRStartIndx is absolute in the caller's buffer. Subtracting BInOffset, the caller's
    // BInStart, gives the index within the copy passed as BIn.
    NextIndx = this.DRStartIndx - BInOffset;

    switch (this.TPLCI)
    {
      case 0xA0:
      case 0xB0:
      case 0xB5:
      case 0xB6:
      case 0xB7:
        this.DRCount = 1;
        this.DRDIB[0] = "04"; // DIB = 4 -> "Instantaneous value
        this.DRDIF_Dat[0] = 4; // DIF = 4
        this.DRDIF_Func[0] = 0;
        this.DRDIF_Unit[0] = 0;
        this.DRDIF_Tariff[0] = 0;
        this.DRDIF_Storage[0] = 0;
        // The byte two before the records is TPLStartIndx + 4, the last header byte before
        // deciphering starts. Its value is used directly as the MBT index.
        DInt = MBConvertByteToInt(BIn, NextIndx - 2); // INF byte
        this.DRVIB[0] += this.HexToAscii[((DInt >> 4) & 0x0F)];
        this.DRVIB[0] += this.HexToAscii[(DInt & 0x0F)];
        this.DRVIF[0] = DInt; // VIF = INF byte
        this.DRVIFTxt[0] = this.MBT.VIFText[this.DRVIF[0]];
        this.DRVIFComma[0] = this.MBT.VIFMulti[this.DRVIF[0]];
        this.DRValueStr[0] = this.ConvertIntBArrToStr(BIn, NextIndx, 4, this.DRVIFComma[0]);
        NextIndx += 4;
        break;
      // Same first record as above. Frames with L of 25 or more also carry a second four-byte
      // value, marked storage 1, and a 16-bit date, giving three records.
      case 0xA1:
      case 0xA2:
      case 0xA3:
      case 0xA4:
      case 0xA5:
      case 0xA7:
        this.DRCount = 1;
        this.DRDIB[0] = "04"; // DIB = 4 -> "Instantaneous value
        this.DRDIF_Dat[0] = 4; // DIF = 4
        this.DRDIF_Func[0] = 0;
        this.DRDIF_Unit[0] = 0;
        this.DRDIF_Tariff[0] = 0;
        this.DRDIF_Storage[0] = 0;
        DInt = MBConvertByteToInt(BIn, NextIndx - 2); // INF byte
        this.DRVIB[0] += this.HexToAscii[((DInt >> 4) & 0x0F)];
        this.DRVIB[0] += this.HexToAscii[(DInt & 0x0F)];
        this.DRVIF[0] = DInt; // VIF = INF byte
        this.DRVIFTxt[0] = this.MBT.VIFText[this.DRVIF[0]];
        this.DRVIFComma[0] = this.MBT.VIFMulti[this.DRVIF[0]];
        this.DRValueStr[0] = this.ConvertIntBArrToStr(BIn, NextIndx, 4, this.DRVIFComma[0]);
        NextIndx += 4;
        if (this.LField >= 25)
        {
          this.DRCount += 2;
          this.DRDIB[1] = "44"; // DIB = 0x44 -> "Instantaneous value
          this.DRDIF_Dat[1] = 4; // DIF = 4
          this.DRDIF_Func[1] = 0;
          this.DRDIF_Unit[1] = 0;
          this.DRDIF_Tariff[1] = 0;
          this.DRDIF_Storage[1] = 1;
          this.DRVIB[1] = this.DRVIB[0];
          this.DRVIF[1] = this.DRVIF[0];
          this.DRVIFTxt[1] = this.DRVIFTxt[0];
          this.DRVIFComma[1] = this.DRVIFComma[0];
          this.DRValueStr[1] = this.ConvertIntBArrToStr(BIn, NextIndx, 4, this.DRVIFComma[1]);
          NextIndx += 4;
          this.DRDIB[2] = "42"; // DIB = 0x42 -> "Instantaneous value
          this.DRDIF_Dat[2] = 2; // DIF = 2
          this.DRDIF_Func[2] = 0;
          this.DRDIF_Unit[2] = 0;
          this.DRDIF_Tariff[2] = 0;
          this.DRDIF_Storage[2] = 1;
          this.DRVIB[2] = "6C"; // VIF = 0x6C -> "Date Time 16-bit
          this.DRVIF[2] = 0x6C;
          this.DRVIFTxt[2] = this.MBT.VIFText[this.DRVIF[2]];
          this.DRVIFComma[2] = this.MBT.VIFMulti[this.DRVIF[2]];
          this.DRValueStr[2] = this.ConvertTime16BArrToStr(BIn, NextIndx);
          NextIndx += 2;
        }
        break;
      // Four fixed records: the value typed by the header byte, a four-byte value with VIF 0x13,
      // one byte minus 32 with VIF 0x5B, and one byte halved with VIF 0x63.
      case 0xA6:
        this.DRCount = 4;
        this.DRDIB[0] = "04"; // DIB = 4 -> "Instantaneous value
        this.DRDIF_Dat[0] = 4; // DIF = 4
        this.DRDIF_Func[0] = 0;
        this.DRDIF_Unit[0] = 0;
        this.DRDIF_Tariff[0] = 0;
        this.DRDIF_Storage[0] = 0;
        DInt = MBConvertByteToInt(BIn, NextIndx - 2); // INF byte
        this.DRVIB[0] += this.HexToAscii[((DInt >> 4) & 0x0F)];
        this.DRVIB[0] += this.HexToAscii[(DInt & 0x0F)];
        this.DRVIF[0] = DInt; // VIF = INF byte
        this.DRVIFTxt[0] = this.MBT.VIFText[this.DRVIF[0]];
        this.DRVIFComma[0] = this.MBT.VIFMulti[this.DRVIF[0]];
        this.DRValueStr[0] = this.ConvertIntBArrToStr(BIn, NextIndx, 4, this.DRVIFComma[0]);
        NextIndx += 4;
        this.DRDIB[1] = "04"; // DIB = 4 -> "Instantaneous value
        this.DRDIF_Dat[1] = 4; // DIF = 4
        this.DRDIF_Func[1] = 0;
        this.DRDIF_Unit[1] = 0;
        this.DRDIF_Tariff[1] = 0;
        this.DRDIF_Storage[1] = 0;
        DInt = 0x13; // VIF
        this.DRVIB[1] = this.HexToAscii[((DInt >> 4) & 0x0F)];
        this.DRVIB[1] += this.HexToAscii[(DInt & 0x0F)];
        this.DRVIF[1] = DInt;
        this.DRVIFTxt[1] = this.MBT.VIFText[this.DRVIF[1]];
        this.DRVIFComma[1] = this.MBT.VIFMulti[this.DRVIF[1]];
        this.DRValueStr[1] = this.ConvertIntBArrToStr(BIn, NextIndx, 4, this.DRVIFComma[1]);
        NextIndx += 4;
        this.DRDIB[2] = "01"; // DIB = 1 -> "Instantaneous value
        this.DRDIF_Dat[2] = 1; // DIF = 1
        this.DRDIF_Func[2] = 0;
        this.DRDIF_Unit[2] = 0;
        this.DRDIF_Tariff[2] = 0;
        this.DRDIF_Storage[2] = 0;
        DInt = 0x5B; // VIF
        this.DRVIB[2] = this.HexToAscii[((DInt >> 4) & 0x0F)];
        this.DRVIB[2] += this.HexToAscii[(DInt & 0x0F)];
        this.DRVIF[2] = DInt;
        this.DRVIFTxt[2] = this.MBT.VIFText[this.DRVIF[2]];
        this.DRVIFComma[2] = this.MBT.VIFMulti[this.DRVIF[2]];
        // Example: byte 0x3A = 58 gives 26.
        DInt = BIn[NextIndx];
        if (DInt < 0) DInt += 256;
        DInt -= 32;
        this.DRValueStr[2] = Integer.toString(DInt);
        NextIndx += 1;
        this.DRDIB[3] = "01"; // DIB = 1 -> "Instantaneous value
        this.DRDIF_Dat[3] = 1; // DIF = 1
        this.DRDIF_Func[3] = 0;
        this.DRDIF_Unit[3] = 0;
        this.DRDIF_Tariff[3] = 0;
        this.DRDIF_Storage[3] = 0;
        DInt = 0x63; // VIF
        this.DRVIB[3] = this.HexToAscii[((DInt >> 4) & 0x0F)];
        this.DRVIB[3] += this.HexToAscii[(DInt & 0x0F)];
        this.DRVIF[3] = DInt;
        this.DRVIFTxt[3] = this.MBT.VIFText[this.DRVIF[3]];
        this.DRVIFComma[3] = this.MBT.VIFMulti[this.DRVIF[3]];
        // Integer division, so 0x2D = 45 gives 22.
        DInt = BIn[NextIndx];
        if (DInt < 0) DInt += 256;
        DInt /= 2;
        this.DRValueStr[3] = Integer.toString(DInt);
        NextIndx += 1;
        break;
      default:
        this.DRCount = 0;

        do // Parse all data records; 0x2F bytes are idle fillers
        {
          // BInStart + LField + 1 is one past the last frame byte in the copy. Leading 0x2F
          // fillers are skipped, and reaching the end leaves the loop before a record slot is
          // used.
          NextIndx = this.StripIdleFiller2F(BIn, NextIndx, BInStart + this.LField + 1);
          if (NextIndx >= BInStart + this.LField + 1) break;
          NextIndx = this.ExtractDIB(BIn, NextIndx, this.DRCount);
          // DRDIF_Dat gives both the value length and its coding. Every branch reads the VIB
          // first, then moves NextIndx past the value.
          switch (this.DRDIF_Dat[this.DRCount])
          {
            // 0x00 and 0x08 have no value bytes here; only the VIB is read and DRValueStr keeps
            // its cleared value.
            case 0x00:
            case 0x08:
              NextIndx = this.ExtractVIB(BIn, NextIndx, this.DRCount);
              break;
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x06:
              NextIndx = this.ExtractVIB(BIn, NextIndx, this.DRCount);
              // VIF 0x6C or 0x6D selects a date or time format by length. Other VIFs, and length 1
              // with those VIFs, give a signed integer.
              if (this.DRVIF[this.DRCount] != 0x6C && this.DRVIF[this.DRCount] != 0x6D)
              {
                this.DRValueStr[this.DRCount] = this.ConvertIntBArrToStr(BIn, NextIndx,
                        this.DRDIF_Dat[this.DRCount], this.DRVIFComma[this.DRCount]);
              }
              else
              {
                switch (this.DRDIF_Dat[this.DRCount])
                {
                  case 0x02:
                    this.DRValueStr[this.DRCount] = this.ConvertTime16BArrToStr(BIn, NextIndx);
                    break;
                  case 0x03:
                    this.DRValueStr[this.DRCount] = this.ConvertTime24BArrToStr(BIn, NextIndx);
                    break;
                  case 0x04:
                    this.DRValueStr[this.DRCount] = this.ConvertTime32BArrToStr(BIn, NextIndx);
                    break;
                  case 0x06:
                    this.DRValueStr[this.DRCount] = this.ConvertTime48BArrToStr(BIn, NextIndx);
                    break;
                  default:
                    this.DRValueStr[this.DRCount] = this.ConvertIntBArrToStr(BIn, NextIndx,
                            this.DRDIF_Dat[this.DRCount], this.DRVIFComma[this.DRCount]);
                    break;
                }
              }
              // For codings 1 to 4 and 6 the coding value equals the byte count, so it doubles as
              // the step.
              NextIndx += this.DRDIF_Dat[this.DRCount];
              break;
            // Four value bytes are skipped and the value is left empty.
            case 0x05:
              NextIndx = this.ExtractVIB(BIn, NextIndx, this.DRCount);
              this.DRValueStr[this.DRCount] = "";
              NextIndx += 4;
              break;
            // Eight-byte signed integer.
            case 0x07:
              NextIndx = this.ExtractVIB(BIn, NextIndx, this.DRCount);
              this.DRValueStr[this.DRCount] = this.ConvertIntBArrToStr(BIn, NextIndx,
                      8, this.DRVIFComma[this.DRCount]);
              NextIndx += 8;
              break;
            // BCD of Dat - 8 bytes: 0x09 to 0x0C give 1 to 4 bytes, and 0x0E gives 6.
            case 0x09:
            case 0x0A:
            case 0x0B:
            case 0x0C:
            case 0x0E:
              NextIndx = this.ExtractVIB(BIn, NextIndx, this.DRCount);
              this.DRValueStr[this.DRCount] = this.ConvertBCDBArrToStr(BIn, NextIndx, this.DRDIF_Dat[this.DRCount] - 0x08, this.DRVIFComma[this.DRCount]);
              NextIndx = this.DRDIF_Dat[this.DRCount] + NextIndx - 0x08;
              break;
            // Variable length: ConvertVarBArrToStrNextIndex supplies the number of bytes to skip,
            // length byte included.
            case 0x0D:
              NextIndx = this.ExtractVIB(BIn, NextIndx, this.DRCount);
              this.DRValueStr[this.DRCount] = this.ConvertVarBArrToStr(BIn, NextIndx);
              NextIndx += this.ConvertVarBArrToStrNextIndex(BIn, NextIndx);
              break;
            // The remaining coding, 0x0F: ExtractVIB0F consumes every byte up to the frame end.
            default:
              NextIndx = this.ExtractVIB0F(BIn, NextIndx, BInStart + this.LField + 1, this.DRCount);
          }

          // The loop also ends after slot 39, so records beyond the fortieth are not parsed.
          this.DRCount++;
        }
        while (NextIndx < BInStart + this.LField + 1 && this.DRCount < 40);
    }
  }
}
