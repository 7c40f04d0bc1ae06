/*
 * Loads a native library, either by base name through the JVM library search path or from a given
 * directory. Each load is wrapped in a privileged action. The base name is given to the
 * constructor of a concrete subclass.
 */
package cz.valsanix.jni;

import java.io.File;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;

public abstract class NativeLibrary 
{
	private String m_libname = null;
	
	public NativeLibrary(String libname)
	{
		m_libname = libname;
	}
	
	public String getLibName()
	{
		return m_libname;
	}


    public String GetFullName()
    {
	  // Maps the base name to the platform file name, for example foo to foo.dll on Windows or
	  // libfoo.so on Linux.
	  return System.mapLibraryName(m_libname);
    }
  
    public String GetFullName(String path)
    {
  	  String libname = System.mapLibraryName(m_libname);
	  // A null or empty path yields the bare mapped name; otherwise path, separator and name are
	  // joined.
	  return path != null && !path.isEmpty() ? path + File.separatorChar + libname : libname;
    }

    public void Load() throws UnsatisfiedLinkError, AccessControlException
    {
  	  class TLoadLibrary implements PrivilegedAction<Object>
  	  {
  		  private String m_libname = null;
  		  
  		  public TLoadLibrary(String libname)
  		  {
  			  m_libname = libname;
  		  }
  		  
  		  public Object run() throws UnsatisfiedLinkError
  		  {
  			System.loadLibrary(m_libname);
  			return null;
  		  }
  	  }
  	  
  	  // doPrivileged has the load checked against this class's permissions rather than every
  	  // caller's. System.loadLibrary searches java.library.path.
  	  AccessController.doPrivileged(new TLoadLibrary(m_libname));
    }
    
    public void Load(String path) throws UnsatisfiedLinkError, AccessControlException
    {
    	// System.load needs an absolute path name, so path should be an absolute directory.
    	String fullname = GetFullName(path);

  	  class TLoadLibrary implements PrivilegedAction<Object>
  	  {
  		  private String m_libname = null;
  		  
  		  public TLoadLibrary(String libname)
  		  {
  			  m_libname = libname;
  		  }
  		  
  		  public Object run() throws UnsatisfiedLinkError
  		  {
  			System.load(m_libname);
  			return null;
  		  }
  	  }

  	  AccessController.doPrivileged(new TLoadLibrary(fullname));
    }
  

}
