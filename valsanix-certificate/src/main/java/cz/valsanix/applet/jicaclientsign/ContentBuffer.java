/*
 * Holds one piece of content as Base64 text together with its ID, content type, name and two file
 * names, and also creates and recognizes content IDs. An ID is the "ICS_" prefix followed by a
 * random UUID, and isContentID checks only that prefix. putContent sets all fields at once and
 * refuses content whose ID or data is missing, leaving earlier values untouched.
 */
package cz.valsanix.applet.jicaclientsign;

import java.util.UUID;

public class ContentBuffer {
    
    private static final String CONTENT_ID_PREFIX = "ICS_";

    private String  m_contentID = null;
    private String  m_contentType = null;
    private String  m_contentB64 = null;
    private String  m_name = null;
    private String  m_fileName = null;
    private String  m_fileNameEncoded = null;
    private boolean m_fileInBase64 = false;

    public ContentBuffer(){
    }

    public static String generateContentID() {
        // A UUID prints as 36 characters, so every generated ID is 4 + 36 = 40 characters long.
        return CONTENT_ID_PREFIX + String.valueOf(UUID.randomUUID());
    }

    /**  Test contentID prefix. If the prefix does not exist, it is not a ContentID
     */
    public static boolean isContentID(String contentID) {
        if (contentID == null || contentID.isEmpty() ) {
            return false;
        }
        return contentID.startsWith(CONTENT_ID_PREFIX);
    }

    /**
     * Returns false and changes nothing when contentID or contentB64 is null or empty. All other
     * arguments are stored as given, null included.
     */
    public boolean putContent(String contentID, String contentB64, String contentType, String name, String file, String fileNodiak, boolean fileFromDisk) {
        // validate parameters
        if (contentID == null || contentID.isEmpty() ) return false;
        if (contentB64 == null || contentB64.isEmpty()) return false;
    
        m_contentID = contentID;
        m_contentB64 = contentB64;
        m_contentType = contentType;
        m_name = name;
        m_fileName = file;
        m_fileNameEncoded = fileNodiak;
        m_fileInBase64 = fileFromDisk;
        return true;
    }

    /**
     * Returns false for a null or empty argument, so a buffer that was never filled never matches.
     */
    public boolean equalsContentID(String contentID) {
        if (contentID == null || contentID.isEmpty() ) return false;
        return contentID.equals(m_contentID);
    }

    public String getContentID() {
        return m_contentID;
    }

    public String getContentType() {
        return m_contentType;
    }

    public String getContentBase64() {
        return m_contentB64;
    }

    public String getName() {
        return m_name;
    }

    public String getFileName() {
        return m_fileName;
    }

    public String getFileNameEncoded() {
        return m_fileNameEncoded;
    }

    public boolean isFileInBase64() {
        return m_fileInBase64;
    }
}
