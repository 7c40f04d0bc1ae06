/*
 * Reads JVM system properties to classify the processor architecture and the operating system, and
 * to return the raw OS name, version and language. detectOS reads os.name again on every call, and
 * the is-methods build on it.
 */
package cz.valsanix.utils;

public class SystemUtils 
{
	//enum for hardware architecture type
	public static enum tArchType { x86, x64, UNKNOWN }
	
	public static final String LF = System.getProperty("line.separator", "\n");

	public static tArchType getOsArchitecture()
	{
	    // Only x86 and i386 map to x86, and only amd64 and x86_64 map to x64. Any other value,
	    // such as aarch64, or a missing property gives UNKNOWN.
	    String os_arch = System.getProperty("os.arch", "UNKNOWN").toLowerCase();
	    
	    if("x86".equals(os_arch) || "i386".equals(os_arch)) {
	        return tArchType.x86;
	    }
	    else if("amd64".equals(os_arch) || "x86_64".equals(os_arch)) {
	        return tArchType.x64;
	    }
	    else {
	    	return tArchType.UNKNOWN;
	    }
	}
	  
	public static String getOsArch()
	{
	    return System.getProperty("os.arch", "UNKNOWN");
	}
	  
	
	public static String getOSName()
	{
		return System.getProperty("os.name");
	}
	
	public static enum eOSType 
	{
		  Windows,
		  OSX,
		  Unix,
		  Solaris,
		  UNKNOWN
	}
	 
	public static eOSType detectOS() 
	{
		eOSType type = eOSType.UNKNOWN;
		String os = getOSName();
		
		// A missing os.name leaves UNKNOWN.
		if(os != null)
		{
			os = os.toLowerCase();

			// Checks run in this order on the lower-cased name, so "mac os x" matches "mac" and
			// "linux" matches "nux".
			if (os.indexOf("windows") >= 0) {
				type = eOSType.Windows;
			}
			else if (os.indexOf("mac") >= 0 || os.indexOf("os x") >= 0) {
				type = eOSType.OSX;
			}
			else if (os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0 || os.indexOf("aix") > 0) {
				type = eOSType.Unix;
			}
			else if (os.indexOf("sunos") >= 0) {
				type = eOSType.Solaris;
			}
		}
		
		return type;
	}
	
	   
    public static boolean isWindows() 
    {
        return detectOS() == eOSType.Windows;
    }

    public static boolean isOSX() 
    {
        return detectOS() == eOSType.OSX;
    }

    public static boolean isLinux() 
    {
        // True for every name classed as Unix, not just Linux.
        return detectOS() == eOSType.Unix;
    }
	
    
	public static String getOSVersion()
	{
		return System.getProperty("os.version");
	}

	
	public static boolean isWindowsVistaOrNewer()
	{
		if(!SystemUtils.isWindows())
		{
			return false;
		}	
		
		boolean stat = false;
		String osver = SystemUtils.getOSVersion();
	    try
	    {
			// The version is parsed as a number: 6.1 or 10.0 give true, 5.1 gives false, and text
			// that does not parse gives false.
			stat =  osver != null && Double.parseDouble(osver) >= 6;
	    } 
	    catch (NumberFormatException ex) 
	    {
	    	
	    }		
	    
	    return stat;
	}
	
	public static String getUserLanguage()
	{
		return System.getProperty("user.language");
	}
}
