/*
 * Keeps a local directory in step with a signed list of files published under a base URL. update()
 * downloads the definition properties, verifies them against a signature file the list itself
 * names, and turns each key for the running OS and architecture into a FileUpdateStruct holding
 * required and local SHA-256 digests. If any listed file is not ready, the install zip is fetched,
 * checked and unpacked into a temp directory. The unpacked files are then moved into the
 * destination, and checkFiles() rehashes them. The list in m_update_states is rebuilt by each
 * update() and read afterwards by checkFiles() and uninstall().
 */
package cz.valsanix.applet;

import cz.valsanix.comm.SimpleConnectionHttp;
import cz.valsanix.exception.CannotWriteException;
import cz.valsanix.gui.ProgressDownloadDialog;
import cz.valsanix.utils.SystemUtils;
import cz.valsanix.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpdateFiles {

    /**
     * Static, so it is shared by all instances; handlers added through addLogHandler() receive the
     * output of every instance.
     */
    private static final Logger m_logger = Logger.getLogger(UpdateFiles.class.getName());

    /**
     * A definition key is a file entry only if it starts with one of these three prefixes; the
     * "install." entry names the zip package and is not tracked as a file.
     */
    public static final String FILETYPE_INSTALL        = "install.";
    public static final String FILETYPE_DATAFILE       = "datafile.";
    public static final String FILETYPE_LIBRARY        = "library.";
    /**
     * Keys with this prefix describe no file; update() copies them verbatim into the application
     * properties.
     */
    public static final String PROPERTY_APPLET_PREFIX  = "prop.applet.";
    public static final String PROPERTY_APPLET_ZIP     = PROPERTY_APPLET_PREFIX + "zip";
    public static final String PROPERTY_APPLET_INSTALL_TRUSTEDCA = PROPERTY_APPLET_PREFIX + "install.trustedca";
    /**
     * Key whose value is the signature file name, relative to the base URL, that
     * verifyDefinitionFile() downloads.
     */
    public static final String PROPERTY_APPLET_SIGNATURE       = PROPERTY_APPLET_PREFIX + "def.signature";

    /**
     * One entry per listed file that matches this OS and architecture, rebuilt by update() and
     * reused by checkFiles(), downloadInstallPackageAndUnzip() and uninstall().
     */
    private final List<FileUpdateStruct> m_update_states = new ArrayList<>();
    /**
     * Directory entries met in the install zip, recreated under the destination before files are
     * moved into it.
     */
    private final List<String> mRequiredDirectories = new ArrayList<>();
    /**
     * Used both for the listed digests and for hashing local or downloaded data; hex digests are
     * compared ignoring case.
     */
    public  final static String FILE_HASH_ALG= "SHA-256";

    /**
     * update() does not clear this, so entries from earlier calls remain unless the same key
     * overwrites them.
     */
    private final Properties m_ApplicationProperties = new Properties();
    private String mAppTitle = null;
    
    /**
     * @param appTitle title shown in the download progress dialogs
     */
    public UpdateFiles(String appTitle) {
        mAppTitle = appTitle;
    }
    
    //==========================================================================
    public Properties getApplicationProperties(){
        return m_ApplicationProperties;
    }

    public String getApplicationProperty(String key){
        return m_ApplicationProperties.getProperty(key);
    }

    //==========================================================================
    public void update(URL url, String def_fname, String dest_path, String tmp_path, PublicKey pubkey)
            throws URISyntaxException, MalformedURLException, IOException, UpdateFailedException, CannotWriteException, NoSuchAlgorithmException {

        // Both lists are cleared so that a repeated call does not carry entries from an earlier
        // definition.
        m_update_states.clear();
        mRequiredDirectories.clear();

        String urlInstallPackage = null;
        // Stays empty when no install key matches; it is then never read, because the package step
        // returns early on a null URL.
        String urlInstallPackageHash = "";

        //============================================================================
        //stahnu uplne prvni soubor ktery by mel obsahovat definici verzi
        //dalsich souboru
        Properties prop = downloadDefinitionFile(url, def_fname, pubkey);
        m_logger.info("list of files which need updating (filename:crc_required:crc_local:state):");

        // Property enumeration order is unspecified, so if several install keys match, whichever
        // comes last overwrites the earlier ones.
        Enumeration en = prop.propertyNames();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            String value = prop.getProperty(key);

            if (key != null && value != null) {

                //pokud je prefix property pak to je aplet property
                if (key.startsWith(PROPERTY_APPLET_PREFIX)) {
                    m_ApplicationProperties.put(key, value);
                    continue;
                }

                //Kontroluju zda je to datovy soubor knihovna nebo instalacni soubor
                if (!(key.startsWith(FILETYPE_LIBRARY) || key.startsWith(FILETYPE_DATAFILE) || key.startsWith(FILETYPE_INSTALL))) {
                    continue;
                }

                // For "library.windows.x64.Default.dll" the tokens are library, windows, x64,
                // Default, dll; the name rebuilt from token 3 onward is "Default.dll". Keys with
                // fewer than four tokens are only logged as unsupported.
                String[] tokens = key.split("\\.");
                // library.windows.x64.Default.dll=hexstring
                if (tokens != null && tokens.length >= 4) {

                    String osName  = tokens[1];
                    String arch    = tokens[2];
                    String fname   = tokens[3];

                    // Rejoins the remaining tokens because the split also broke the file name at
                    // its own dots.
                    for (int ii = 4; ii < tokens.length; ii++) {
                        fname = fname + "." + tokens[ii];
                    }
                    fname = fname.trim();

                    // The OS token may be "general" or the detected OS; the architecture token
                    // must be x86 or x64, equal to the running one.
                    if (isFileForOS(osName) && isFileForArchitecture(arch)) {

                        // Upper-cased and trimmed so that it can be compared with computed
                        // digests.
                        String digest_hex = value.toUpperCase().trim();

                        // The package URL is the base URL plus the listed name; the package is
                        // checked later against this digest.
                        if (key.startsWith(FILETYPE_INSTALL)) {
                            urlInstallPackage = url.toExternalForm() + fname;
                            urlInstallPackageHash = digest_hex;
                            continue;
                        }

                        //kontrola na nedovolene znaky
                        if (fname.contains(":") || fname.contains("<") || fname.contains(">") || fname.contains("<") || fname.contains("\"") || fname.contains("|") || fname.contains("!") || fname.contains("*") || fname.startsWith("/") || fname.startsWith("\\")) {
                            throw new UpdateFailedException("Reserved character in filename. " + fname);
                        }

                        //zjistim zda si vadlehle soubory lisi v s
                        //skuteneho vyplneneho s toho co je definovano
                        String local_digest_hex = null;
                        // Stays null when the local file cannot be hashed, for example when it
                        // does not exist yet.
                        try {
                            local_digest_hex = Utils.getFileDigestHexString(dest_path + File.separatorChar + fname, FILE_HASH_ALG);
                        } catch (IOException ex) {
                            //je to v poradku. Zkratka soubor neexistuje prostě si kouknu na další.

                        } catch (NoSuchAlgorithmException ex) {
                            //je to v poradku. Zkratka soubor neexistuje prostě si kouknu na další.
                        }

                        FileUpdateStruct fus = new FileUpdateStruct(fname, digest_hex, local_digest_hex);
                        m_logger.info(fus.toString());

                        m_update_states.add(fus);
                    } else {
                        m_logger.log(Level.INFO, "skip file {0}", key);
                    }
                } else {
                    m_logger.log(Level.WARNING, "unsupported key: {0}", key);
                }
            }
        }

        //============================================================================
        //Nahraju install package s updaty
        downloadInstallPackageAndUnzip(urlInstallPackage, urlInstallPackageHash, tmp_path);

        //vytvorim vsechny adresare
        for(String dir : mRequiredDirectories) {
            String path = dest_path + File.separatorChar + dir;
            File file = new File(path);
            if( file.mkdirs() ){
                m_logger.log(Level.INFO, "mkdirs(): {0}", path);                
            }
        }
        
        //============================================================================        
        //Presunu vsechny stazene soubory do ciloveho adresare
        for (FileUpdateStruct fus : m_update_states) {
            //preskakuju soubory co jsou ready
            if (fus.isReady()) {
                continue;
            }
            
            String tmp_fname = tmp_path + File.separatorChar + fus.getFName();
            String dst_fname = dest_path + File.separatorChar + fus.getFName();
            if( ! Utils.Movefile(tmp_fname, dst_fname)) {
                m_logger.log(Level.WARNING, "Movefile(): failed {0}", dst_fname);
                continue;
            }
            m_logger.log(Level.INFO, "Movefile(): moved {0}", dst_fname);
        }

        //projedu vsechny soubory a zcontroluju jej
        checkFiles(dest_path);
    }

    /**
     * Names are compared ignoring case; "general" matches any OS, and "linux" matches the Unix OS
     * type.
     */
    private boolean isFileForOS(String osName) {
        boolean stat = false;

        if( osName.compareToIgnoreCase("general") == 0 ) {
            stat = true;
        }
        else if (osName.compareToIgnoreCase("windows") == 0 && SystemUtils.detectOS() == SystemUtils.eOSType.Windows) {
            stat = true;
        }
        else if (osName.compareToIgnoreCase("osx") == 0 && SystemUtils.detectOS() == SystemUtils.eOSType.OSX) {
            stat = true;
        }
        else if (osName.compareToIgnoreCase("linux") == 0 && SystemUtils.detectOS() == SystemUtils.eOSType.Unix) {
            stat = true;
        }
        return stat;
    }

    /**
     * Only the x86 and x64 tokens are recognised; any other token never matches.
     */
    private boolean isFileForArchitecture(String platformName) {
        boolean stat = false;
        SystemUtils.tArchType type = SystemUtils.getOsArchitecture();

        if (platformName.compareToIgnoreCase("x86") == 0 && type == SystemUtils.tArchType.x86) {
            stat = true;
        }
        else if (platformName.compareToIgnoreCase("x64") == 0 && type == SystemUtils.tArchType.x64) {
            stat = true;
        }
        return stat;
    }

    //==========================================================================
    public void checkFiles(String path) throws UpdateFailedException {
        String fname;
        m_logger.info("list of files (filename:crc_required:crc_local:state):");
        for (FileUpdateStruct fus : m_update_states) {

            fname = path + File.separatorChar + fus.getFName();
            try {
                // Cleared first so that a file which cannot be hashed no longer carries the digest
                // from an earlier pass.
                fus.setLocalDigest(null);
                fus.setLocalDigest(Utils.getFileDigestHexString(fname, FILE_HASH_ALG));
            } catch (IOException ex) {
                m_logger.log(Level.SEVERE, "GetFileCRC32():" + fname, ex);
            } catch (NoSuchAlgorithmException ex) {
                m_logger.log(Level.SEVERE, "GetFileCRC32():" + fname, ex);
            }
            m_logger.info(fus.toString());
        }

        //projedu vsechny soubory a podivam se samply na structu
        //jsou vsechny ready
        for (FileUpdateStruct fus : m_update_states) {
            if (!fus.isReady()) {
                throw new UpdateFailedException(fus.toString());
            }
        }
    }

    //==========================================================================
    public Properties downloadDefinitionFile(URL url, String def_fname, PublicKey pubkey) throws MalformedURLException, IOException, UpdateFailedException {

        String fullname = url.toExternalForm() + def_fname;

        //def soubor ktereej definuje verzi dalsich souboru
        m_logger.log(Level.INFO, "get definition file {0}", fullname);
        byte[] fdata = downloadFile(fullname, true);

        verifyDefinitionFile(url, fdata, pubkey);
        
        Properties prop = new Properties();
        prop.load(new ByteArrayInputStream(fdata));
        return prop;
    }

    //==========================================================================
    public void verifyDefinitionFile(URL url, byte[] bytes, PublicKey pubkey) throws IOException, UpdateFailedException {

        Properties prop = new Properties();
        prop.load(new ByteArrayInputStream(bytes));
       
        
        String fname_signature = (String)prop.get(UpdateFiles.PROPERTY_APPLET_SIGNATURE);
        if(fname_signature == null){
            throw new UpdateFailedException("The service definition file not found");
        }
        
        // get file
        String fullname = url.toExternalForm() + fname_signature;
        m_logger.log(Level.FINE, "get signature file {0}", fullname);
        byte[] signature = downloadFile(fullname, true);

        try {
            boolean verified = Utils.VerifySignature(bytes, signature, pubkey);
            if (!verified) {
                throw new UpdateFailedException("The service definition file not verified");
            }
        } catch (NoSuchAlgorithmException ex) {
            throw new UpdateFailedException(ex.toString());
        } catch (NoSuchProviderException ex) {
            throw new UpdateFailedException(ex.toString());
        } catch (InvalidKeyException ex) {
            throw new UpdateFailedException(ex.toString());
        } catch (SignatureException ex) {
            throw new UpdateFailedException(ex.toString());
        }

        m_logger.log(Level.FINE, "The service definition file verified.");
    }
    
    /**
     * Does nothing without a package URL, or when every listed file is already ready. Otherwise
     * the whole package is hashed and compared with the listed digest before any entry is
     * unpacked, and each entry is checked against its own listed digest.
     */
    public void downloadInstallPackageAndUnzip(String urlInstallPackage, String urlInstallPackageHash, String pathTmp) throws UpdateFailedException, CannotWriteException, NoSuchAlgorithmException, IOException{
        if(urlInstallPackage == null){
            return;
        }
        m_logger.log(Level.INFO, "Install package to download {0}", urlInstallPackage);

        //Pokud nejaký soubor neml stav ready pak je treba udelart zip pro dodani updatu
        boolean download = false;
        for (FileUpdateStruct fus : m_update_states) {
            //preskakuju soubory co jsou ready
            if (!fus.isReady()) {
                download = true;
                break;
            }
        }
        
        if(!download){
            m_logger.log(Level.INFO, "Update is not necessary.");
            return; // nejsou updaty
        }
                       
        //stahnu data
        byte[] downloadedData = downloadFile(urlInstallPackage, true);
        String downloadedDataHash = Utils.getDigestHexString(downloadedData, FILE_HASH_ALG);
        // The listed digest was upper-cased, so the comparison ignores case in case the computed
        // hex is lower case.
        if (urlInstallPackageHash.compareToIgnoreCase(downloadedDataHash) != 0) {
            throw new UpdateFailedException("install package wrong HASH " + downloadedDataHash);
        }
        
        //je to zip
        ByteArrayInputStream bais = new ByteArrayInputStream(downloadedData);
        ZipInputStream zis = new ZipInputStream(bais);
        ZipEntry entry = zis.getNextEntry();
        
        byte[] unzipedFileData;                
        // Each entry is read fully into memory before its type is looked at; a directory entry
        // simply yields no data.
        for ( ; entry != null; entry = zis.getNextEntry()) {
            //vyBAL
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buff = new byte[1048576]; //1MB buffer
            int count;
            while ( (count = zis.read(buff)) > 0) {
                bos.write(buff, 0, count);
            }
            bos.close();
            
            boolean saved = false;            
            String unzipedFileName = entry.getName();
            
            // The directory is made in the temp path and remembered, so that update() recreates it
            // under the destination.
            if(entry.isDirectory()){
                String filePath = pathTmp + File.separatorChar + unzipedFileName;
                File file = new File(filePath);
                if( file.mkdirs() ){
                    m_logger.log(Level.INFO, "mkdirs(): {0}", filePath);
                }
                mRequiredDirectories.add(unzipedFileName);
                saved = true;
            }
            else {
            
                unzipedFileData = bos.toByteArray();
                String unzipedFileDataHash = Utils.getDigestHexString(unzipedFileData, FILE_HASH_ALG);
                
                //ulozim vybalil
                for (FileUpdateStruct fus : m_update_states) {
                    // Entries are matched to listed files ignoring case and saved under the listed
                    // name, which the move step looks for. An entry that matches no file needing an
                    // update is not written and is only logged.
                    if (unzipedFileName.compareToIgnoreCase(fus.getFName()) == 0) {
                        if (fus.isReady()) {
                            continue;
                        }
                        // A single mismatching entry aborts the whole update, even if other
                        // entries were already written.
                        if (unzipedFileDataHash.compareToIgnoreCase(fus.getRequiredDigest()) != 0) {
                            throw new UpdateFailedException(unzipedFileName + " wrong HASH " + unzipedFileDataHash + "!=" + fus.getRequiredDigest());
                        }

                        // Marks the entry as downloaded before the write; a failed write then
                        // throws CannotWriteException.
                        fus.setDownloaded();

                        String dstFname = pathTmp + File.separatorChar + fus.getFName();
                        try {
                            Utils.WriteFile(dstFname, unzipedFileData);
                            saved = true;
                        } catch (IOException ex) {
                            throw new CannotWriteException("WriteFile failed", ex);
                        }
                    }
                }
            }
            // Reached for file entries that matched no listed file, or only files that were
            // already ready.
            if( ! saved ){
                m_logger.log(Level.INFO, "file skipped {0}", unzipedFileName);
            }
        }
    }

    //==========================================================================
    public void getFileToTmp(String src_path, String tmp_path, boolean zipped) throws MalformedURLException, URISyntaxException, IOException, UpdateFailedException, CannotWriteException {

        byte[] fdata;
        
        String zip_extension = ".zip";

        if( zipped == true ){
            src_path = src_path + zip_extension;
        }
        
        String fname = SimpleConnectionHttp.URIGetFile(src_path);
        fdata = downloadFile(src_path, false);
        
        if (zipped == true) {
            ByteArrayInputStream bais = new ByteArrayInputStream(fdata);
            ZipInputStream zis = new ZipInputStream(bais);            

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZipEntry entry = zis.getNextEntry();
            
            // zip should be a file.
            if(entry == null){
                throw new UpdateFailedException("ZipEntry is null!");
            }

            byte[] buff = new byte[1048576]; //1MB buffer
            int count;
            while ( (count = zis.read(buff)) != -1) {
                bos.write(buff, 0, count);
            }
            bos.close();

            fdata = bos.toByteArray();
            fname = entry.getName();
        }

        //ulozim to do temp adresare
        File dst_fname = new File(tmp_path + File.separatorChar + fname);
        // The name may come from the downloaded zip, so it must not lead out of the temp directory.
        if (!dst_fname.getCanonicalPath().startsWith(new File(tmp_path).getCanonicalPath() + File.separator)) {
            throw new UpdateFailedException("File outside the temp directory: " + fname);
        }
        try {
            Utils.WriteFile(dst_fname.getPath(), fdata);
        } catch (IOException ex) {
            throw new CannotWriteException("WriteFile failed", ex);
        }

    }

    //==========================================================================
    public byte[] downloadFile(String url, boolean lazy) throws MalformedURLException, IOException {

        m_logger.log(Level.INFO, "downloadFile {0}", url);

        byte[] fdata = null;
        ProgressDownloadDialog pdd = new ProgressDownloadDialog(this.mAppTitle, url);
        try {
            fdata = SimpleConnectionHttp.DownloadFile(url, pdd, lazy);      
            m_logger.log(Level.INFO, "file downloaded {0}, size {1}", new Object[]{url, fdata.length});
        } finally {
            pdd.closeProgress();
        }        
        return fdata;
    }

    //==========================================================================
    public void uninstall(String path) {
        String fname;

        for (FileUpdateStruct fus : m_update_states) {
            fname = path + File.separatorChar + fus.getFName();
            try {
                Utils.RemoveFile(fname);
            } catch (SecurityException ex) {
            }
        }
    }

    /**
     * The handler is added to the static logger, so it also receives messages from other
     * instances.
     */
    public void addLogHandler(Handler handler) throws SecurityException {
        m_logger.addHandler(handler);
    }
    
}
