/*
 * Static helpers for number parsing, hex conversion and hex dumps, byte searching, and file
 * reading, writing, copying and removal. They also cover RSA key building and signature checks,
 * digests and CRC32 checksums, and right trimming. File methods open their own streams and close
 * them in finally blocks, ignoring errors on close. The digest and CRC methods that take a stream
 * read it to the end and close it. Hex text produced here is upper-case, two digits per byte.
 */
package cz.valsanix.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class Utils 
{
	
	/**
	 * Logs directory and file changes at info level.
	 */
	private static final Logger m_logger = Logger.getLogger(Utils.class.getName());
	
  
  public static boolean isInteger(String sval)
  {
    // Accepts an optional sign and decimal digits within int range; null, empty or out-of-range
    // text gives false.
    boolean stat = false;
    
    try
    {
      Integer.parseInt(sval, 10);
      stat = true;
    } 
    catch (Exception ex) 
    {
      stat = false;
    }
    
    return stat;
  }

  public static int str2Int(String sval, int defval)
  {
    // Returns defval for null or unparsable text, so str2Int("12x", 7) gives 7.
    int ival = defval;
    
    try
    {
      ival = Integer.parseInt(sval, 10);
    } 
    catch (NumberFormatException ex) 
    {
    }
    
    return ival;
  }

  public static String getStackTrace(final Throwable throwable)
  {
    // Renders the full stack trace, including causes, into a string in the same form
    // printStackTrace writes to a console.
    final StringWriter sw = new StringWriter();
    final PrintWriter pw = new PrintWriter(sw, true);
    throwable.printStackTrace(pw);
    pw.flush();
    sw.flush();
    return sw.toString();
  }

  private static String btos(byte bb)
  {
   // Pads to at least two digits and keeps the last two. 10 gives "00A" and then "0A", and byte -1
   // widens to int ffffffff and gives "FF".
   String ss = "00" + Integer.toHexString(bb).toUpperCase();
   ss = ss.substring(ss.length() - 2, ss.length());
   
   return ss;
  }
  
  public static String rSub(String s, int len)
  {
    // Returns the last len characters; len must not exceed the string length.
    return s.substring(s.length() - len, s.length());
  }


  private static int toByte(char cc) throws IllegalArgumentException 
  {
      // Maps one hex digit of either case to 0 to 15; any other character throws.
      if (cc >= '0' && cc <= '9') 
      {
          return cc - '0';
      } 
      else if (cc >= 'A' && cc <= 'F') 
      {
          return cc - 'A' + 10;
      } 
      else if (cc >= 'a' && cc <= 'f') {
          return cc - 'a' + 10;
      }
      
      throw new IllegalArgumentException("Invalid hex char '" + cc + "'"); 
  }
  
  public static byte[] hexStringToByteArray(String hexString) throws IllegalArgumentException
  {
	  // Null or empty input gives a zero-length array; an odd length throws.
	  if(hexString == null || hexString.isEmpty()) 
	  {
		  return new byte[0];
	  }

	  if(hexString.length() % 2 != 0){
		  throw new IllegalArgumentException("Invalid hex string length'" + hexString.length() + "'");
	  }
	  
	  int len = hexString.length();
      byte[] bytes = new byte[len / 2];
      
      for (int ii = 0; ii < len; ii += 2)
      {
          // Each pair of digits gives one byte, high digit first, so "1F" gives 1<<4 | 15 = 31.
          bytes[ii / 2] = (byte) ((toByte(hexString.charAt(ii)) << 4) | toByte(hexString.charAt(ii + 1)));
      }
      
      return bytes;
  }

  
  public static String Bytes2HexString(byte[] bb)
  {
    // Null gives an empty string; otherwise each byte becomes two hex digits through btos.
    if(bb == null) return "";
	  
    StringBuffer sb = new StringBuffer();
    int cl = bb.length;
    
    for(int ii=0; ii<cl; ii++)
    {
      sb.append(btos(bb[ii]));
    }
    
    return sb.toString();
  }  
  
  
  /**
   * Builds a hex dump of 16 bytes per row. Each row has a four-digit hex offset and ": ", then the
   * bytes as space-separated hex pairs, then two spaces and a character column, and rows end with
   * CRLF. Every row but the first starts with three tabs, and the first row does too when first is
   * true.
   */
  public static String Bytes2HexAsciiString(byte[] b, boolean first)
  {
  	if(b == null) return "";
  	
    StringBuffer r = new StringBuffer();
    StringBuffer t = new StringBuffer();
    String s;
    int i;
    int rad = 0;

    for(i=0; i<b.length; i++)
    {
      if( i == 0 || i % 16 == 0)
      {
    	if(first || i != 0) 
        {
          r.append("\t\t\t");
        }
        
    	r.append(rSub("0000" + Integer.toHexString(rad), 4).toUpperCase() + ": ");
        rad += 16;
      }
      // Each byte is decoded alone with the platform charset. Letters, digits, spaces and the
      // punctuation ranges ! to / and : to @ are shown as they are; anything else shows as a dot.
      s = new String(b, i, 1);
      
      if(Character.isLetterOrDigit(s.charAt(0)) || Character.isSpaceChar(s.charAt(0)) ||
    		 (s.charAt(0) >= '!' && s.charAt(0) <= '/') || (s.charAt(0) >= ':' && s.charAt(0) <= '@'))
      {
        t.append(s);
      }
      else
      {
        t.append(".");
      }
            
      r.append(btos(b[i]));
        
      if(i != b.length - 1)
      {
        // After the 16th byte of a row (i = 15, 31, ...) the character column and CRLF close the
        // row. Other bytes are followed by a space, and the last byte by nothing.
        if(i != 0 && (i + 1) % 16 == 0)
        {
          r.append("  " + t.toString() + "\r\n");
          t = new StringBuffer();
        }
        if((i + 1) % 16 != 0) r.append(' ');
      }
    }
    
    // Pads the last row with three spaces per missing byte so its character column lines up. With
    // 20 bytes the last row holds 4, so 12 pads are added; a full last row of 16 gets none.
    int j = (i - 1) % 16 + 1;
    for(; j<16; j++) r.append("   ");
    r.append( "  " + t.toString());
    
    return r.toString();
  }
  
  /**
   ** This method finds target byte string into the byte array
   **
   ** @param target  the byte string to find into the byte array.
   ** @param array  byte array where searching the target string.
   **
   ** @return the index at which the matching at first occurred,
   **   or -1.
   */
  public static int indexOf( byte[] array, byte[] target)
  {
    // Null arguments throw; an empty target matches at index 0.
    if (array == null)
    {
      throw new NullPointerException("bad array");
    }
    if (target == null)
    {
      throw new NullPointerException("bad target");
    }
    if (target.length == 0)
    {
      return(0);
    }

    outer:
    for (int i = 0; i < array.length - target.length + 1; i++)
    {
      for (int j = 0; j < target.length; j++)
      {
        if (array[i + j] != target[j])
        {
          continue outer;
        }
      }
      return(i);
    }
    return(-1);
  }


  /**
   ** Returns the version of the Java runtime.
   */
  public static String GetJavaVersion()
  {
    return System.getProperty("java.version");
  }

  public static byte[] LoadFile(String fname)
  {
    byte dta[] = null;
    FileInputStream fis = null;
    	
    try 
    {
    	fis = new FileInputStream(fname);
    	// The array is sized from available() and filled by a single read. If the file cannot be
    	// opened, the method returns null.
    	dta = new byte[fis.available()];
    	fis.read(dta);
    } 
    catch (IOException ex) 
    {
    }
    finally
    {
        try
        {
          if(fis != null) fis.close();
        }
        catch (IOException ex) 
        {	
        }
    }
    
    return dta;
  }
  
  public static void WriteFile(String fname, byte[] dta) throws IOException
  {
    FileOutputStream fos = null;
    	
	try
	{
		// Creates or truncates the file, and errors from open or write propagate. The close in
		// finally covers a failed write; after a successful write the second close has no effect.
		fos = new FileOutputStream(fname);
		fos.write(dta);
		fos.close();
		
	} 
	finally
	{
		try
		{
			if(fos != null) fos.close();
			
		} 
		catch (IOException ex) 
		{	
		}
	}
  }
  
  
  public static boolean Movefile(String src, String dst) throws FileNotFoundException, IOException
  {
    File fsrc = new File(src); //source file name
    // The copy runs first, so a failed copy throws before the source is deleted. The result
    // reports only whether the delete succeeded.
    Copyfile(src, dst);
    return fsrc.delete();
  }
  
  public static void Copyfile(String src, String dst) throws FileNotFoundException, IOException
  {
	  File fsrc = new File(src);
	  File fdst = new File(dst);
	  InputStream is = null;
	  OutputStream os = null;
	    
	  try
	  {
		  is = new FileInputStream(fsrc);
		  os = new FileOutputStream(fdst);
		  
		  // Copies in 1 KB blocks until read returns -1, and an existing destination is
		  // overwritten. Errors on close are ignored.
		  byte[] buf = new byte[1024];
		  int len;
		  while ((len = is.read(buf)) > 0) 
		  {
			os.write(buf, 0, len);
		  }
	  } 
	  finally
	  {
		  try
		  {
			  if(is != null) 
				  is.close();
		  } 
		  catch (IOException ex) {
		  }
		  
		  try
		  {
			  if(os != null) 
				  os.close();
		  } 
		  catch (IOException ex) {
		  }
	  }
  }
  
  public static void CreateDirectory(String name) throws FileNotFoundException
  {
	  File ff = new File(name);
	  boolean stat = ff.exists();
	  
	  if(!stat)
	  {
		  // mkdir creates one level only, so a missing parent makes it fail and throw. Any
		  // existing path, even a plain file, counts as present.
		  stat = ff.mkdir();
		  
		  if(!stat){
		      throw new FileNotFoundException("directory: " + name + " not created");    	  
		  }
		  else{
		      m_logger.info("directory: " + name + " created");    	  
		  }
	  }
	  else
	  {
		  m_logger.info("directory: " + name + " exists");
	  }
  }
  
  public static boolean RemoveFile(String name)
  {
	  if(name == null || name.isEmpty()){
		  return false;
	  }
	  
	  File ff = new File(name);
	  // True when the path is absent or was deleted. False for a null or empty name or a failed
	  // delete, such as on a non-empty directory.
	  boolean not_exist = true;
	  
	  if(ff.exists())
	  {
		  not_exist = ff.delete();
		  
		  if(not_exist)
		  {
			  m_logger.info("file or directory: " + name + " removed");
		  }
	  }
	  
	  return not_exist;
  }

  
  public static PublicKey MakePublicKey(String pubExpHex, String modulusHex) throws NoSuchAlgorithmException, InvalidKeySpecException
  {
	  	// Both values are hex text, and invalid hex throws NumberFormatException. The spec takes
	  	// the modulus first, the reverse of this method's parameter order.
	  	BigInteger biPubExp = new BigInteger(pubExpHex, 16);
		BigInteger biModulus = new BigInteger(modulusHex, 16);

		RSAPublicKeySpec pubKeyRsa = new RSAPublicKeySpec(biModulus, biPubExp);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return kf.generatePublic(pubKeyRsa);
  }
  
  
  public static boolean VerifySignature(byte[] bytes, byte[] signature, PublicKey publicKey) 
		  				throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, IOException, SignatureException
 {
	  // Verifies an RSA signature over the SHA-1 hash of bytes. A false result means no match; a
	  // malformed signature may throw instead.
	  Signature sig = Signature.getInstance("SHA1withRSA");
	  sig.initVerify(publicKey);
	  
	  ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
	  BufferedInputStream bufin = new BufferedInputStream(bais);
	  
	  byte[] buffer = new byte[1024];
	  int len;
	  // available() on a byte array stream is the exact remaining count, so this loop feeds every
	  // byte in chunks of up to 1 KB.
	  while (bufin.available() != 0) 
	  {
	        len = bufin.read(buffer);
	        sig.update(buffer, 0, len);
	  };
	  
	  bufin.close();
	  
	  return sig.verify(signature);
 }
  
  public static String getFileDigestHexString(String fname, String hash_alg) throws FileNotFoundException, IOException, NoSuchAlgorithmException 
  {
	  	String digest_hex = null;
	    FileInputStream fis = null;
	 		
	    try 
	    {
	    	fis = new FileInputStream(fname);
	    	// getDigest closes fis itself, so the close in finally then has no further effect.
	    	byte[] digest = getDigest(fis, hash_alg);
	    	
	    	if(digest != null){
	    	  digest_hex = Bytes2HexString(digest);
	    	}
	    } 
	    finally
	    {
	        try
	        {
	          if(fis != null) fis.close();
	        }
	        catch (IOException ex) 
	        {	
	        }
	    }
	    
	    return digest_hex;
  }

  public static byte[] getFileDigest(String fname, String hash_alg) throws FileNotFoundException, IOException, NoSuchAlgorithmException 
  {
	  	byte[] digest = null;
	    FileInputStream fis = null;
	 		
	    try 
	    {
	    	fis = new FileInputStream(fname);
	    	digest = getDigest(fis, hash_alg);
	    } 
	    finally
	    {
	        try
	        {
	          if(fis != null) fis.close();
	        }
	        catch (IOException ex) 
	        {	
	        }
	    }
	    
	    return digest;
  }

  
  public static String getDigestHexString(byte[] data, String hash_alg) throws IOException, NoSuchAlgorithmException 
  {
	ByteArrayInputStream bais = new ByteArrayInputStream(data);
	byte[] digest = getDigest(bais, hash_alg);
	return Bytes2HexString(digest);
  }
  
  public static byte[] getDigest(byte[] data, String hash_alg) throws IOException, NoSuchAlgorithmException 
  {
	ByteArrayInputStream bais = new ByteArrayInputStream(data);
	return getDigest(bais, hash_alg);
  }
  
  public static byte[] getDigest(InputStream is, String hash_alg) throws IOException, NoSuchAlgorithmException 
  {
	// An unknown algorithm name throws before anything is read.
	MessageDigest md = MessageDigest.getInstance(hash_alg);
	
    DigestInputStream cis = null;
 		
    try 
    {
    	cis = new DigestInputStream(is, md);
    	byte[] buf = new byte[8192];
        
    	// reading the whole stream feeds the digest
    	while (cis.read(buf) >= 0) {
        }
    	
    } 
    finally
    {
        try
        {
          // Closing the digest stream also closes the stream the caller passed in.
          if(cis != null) cis.close();
        }
        catch (IOException ex) 
        {	
        }
    }
    
    // digest() returns the hash and resets md.
    return md.digest();
  }
  
  public static long GetFileCRC32(String fname) throws FileNotFoundException, IOException  
  {
	    long checksum = 0;
	    FileInputStream fis = null;
	 		
	    try 
	    {
	    	fis = new FileInputStream(fname);
	    	checksum = GetCRC32(fis);
	    } 
	    finally
	    {
	        try
	        {
	          if(fis != null) fis.close();
	        }
	        catch (IOException ex) 
	        {	
	        }
	    }
	    
	    return checksum;
  }
  
  public static long GetCRC32(InputStream is) throws  IOException 
  {
    long checksum = 0;
    CheckedInputStream cis = null;
 		
    try 
    {
    	// As in getDigest, the stream passed in is closed on return.
    	cis = new CheckedInputStream(is, new CRC32());
        byte[] buf = new byte[8192];
        
        // reading the whole stream updates the checksum
        while (cis.read(buf) >= 0) {
        }
        
        // The CRC32 value is an unsigned 32-bit number held in a long, from 0 to 4294967295.
        checksum = cis.getChecksum().getValue();
    } 
    finally
    {
        try
        {
          if(cis != null) cis.close();
        }
        catch (IOException ex) 
        {	
        }
    }
    
    return checksum;
  }

  
  public static String rtrim(String str) 
  {
      if(str == null){
        return null;
      }

      int len = str.length();
      int index = len;

      // Walks back over trailing whitespace: "ab \t" stops at index 2 and gives "ab".
      // All-whitespace input gives an empty string.
      while (index > 0 && Character.isWhitespace(str.charAt(index - 1))) {
          index--;
      }

      if(index <= 0){
        return "";
      }

      return str.substring(0, index);
  }

  public static String rtrim(String str, char ch) 
  {
      if(str == null){
        return null;
      }

      int len = str.length();
      int index = len;

      // Strips only trailing copies of ch, so "1.500" with '0' gives "1.5"; null stays null.
      while (index > 0 && str.charAt(index - 1) == ch) {
          index--;
      }

      if(index <= 0){
        return "";
      }

      return str.substring(0, index);
  }

  
}
