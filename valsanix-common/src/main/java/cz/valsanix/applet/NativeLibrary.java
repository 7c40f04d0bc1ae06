/*
 * Holds one native library name and loads it inside a privileged block, either by bare name
 * through the library search path or as a file in a given directory, whose file name GetFullName
 * maps to the platform form.
 */
package cz.valsanix.applet;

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
        return System.mapLibraryName(m_libname);
    }

    public String GetFullName(String path)
    {
        String libname = System.mapLibraryName(m_libname);
        String fullname = libname;
        // With "foo" on Linux, path "/opt/lib" gives "/opt/lib/libfoo.so"; a null or empty path
        // leaves only "libfoo.so".
        if(path != null && !path.isEmpty())
        {
            fullname = path + File.separatorChar + libname;
        }
        
        return fullname;
    }

    public void Load()throws UnsatisfiedLinkError,AccessControlException
    {
        class TLoadLibrary implements PrivilegedAction<Object>
        {
            private String m_libname = null;
            
            public TLoadLibrary(String libname)
            {
                m_libname = libname;
            }
            
            @Override
            public Object run() throws UnsatisfiedLinkError
            {
                System.loadLibrary(m_libname);
                return null;
            }
        }
        // The privileged block runs the load with this class's permissions even if less-privileged
        // code is on the call stack.
        AccessController.doPrivileged(new TLoadLibrary(m_libname));
    }

    public void Load(String path)throws UnsatisfiedLinkError,AccessControlException
    {
        String fullname = GetFullName(path);
        
        class TLoadLibrary implements PrivilegedAction<Object>
        {
            private String m_libname = null;
            
            public TLoadLibrary(String libname)
            {
                m_libname = libname;
            }
            
            @Override
            public Object run() throws UnsatisfiedLinkError
            {
                // System.load needs an absolute path, so a relative or empty directory makes this
                // throw UnsatisfiedLinkError.
                System.load(m_libname);
                return null;
            }
        }
        AccessController.doPrivileged(new TLoadLibrary(fullname));
    }
}
