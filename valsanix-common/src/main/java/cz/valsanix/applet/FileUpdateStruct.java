package cz.valsanix.applet;

/**
 * Tracks one file by its required digest, the digest of the local copy and an UpdateState.
 */
public class FileUpdateStruct
{
    private final String m_fname;
    private String m_required_digest = null;
    private String m_local_digest = null;
    private UpdateState m_state = UpdateState.STATE_INSERTED;


    /**
     * Constructor 1
     * 
     * @param fname  filename to update
     * @param req_digest required digest
     * @param local_digest digest of local file (already downloaded)
     */

    public FileUpdateStruct(String fname, String req_digest, String local_digest) {
        m_fname = fname;
        m_required_digest = req_digest;
        m_local_digest = local_digest;
        // The state is computed at once from the supplied local digest.
        setReady();
    }

    /**
     * Constructor 2
     * 
     * @param fname  filename to update
     * @param req_digest required digest
     */

    public FileUpdateStruct(String fname, String req_digest) {
        // Without a local digest the state stays STATE_INSERTED.
        m_fname = fname;
        m_required_digest = req_digest;
    }

    /**
     * Get filename to update
     * @return fname
     */

    public String getFName() {
        return m_fname;
    }


    /**
     * Compare digest
     * @return true when both digests are identical
     */

    public boolean cmpDigest() {
        
        // A missing local digest never matches.
        if (m_local_digest == null)
            return false;

        // Case-insensitive so hex digests in upper and lower case compare equal. The required
        // digest must not be null here.
        return (m_required_digest.compareToIgnoreCase(m_local_digest) == 0);
    }


    /**
     * Get required digest
     * @return required digest
     */

    public String getRequiredDigest() {
        return m_required_digest;
    }


    /**
     * Get local digest
     * @return local digest
     */

    public String getLocalDigest() {
        return m_local_digest;
    }


    /**
     * Set local digest
     * @param val digest value
     */

    public void setLocalDigest(String val) {
        m_local_digest = val;
        setReady();
    }


    /**
     * Get State
     * @return Status (see UpdateState)
     */

    public UpdateState getState() {
        return m_state;
    }


    public boolean isReady() {
        return m_state.isReady();
    }


    /**
     * Set file as downloaded, not yet checked and updated
     */

    public void setDownloaded() {
        // Does not check the digest; a later setLocalDigest recomputes the state.
        m_state = UpdateState.STATE_DOWNLOADED;
    }


    /**
     * Update state according to the digest comparison
     * @return new state, STATE_READY when digests match
     */

    public final UpdateState setReady() {
        // A match gives STATE_READY. A mismatch demotes STATE_READY back to STATE_INSERTED and
        // keeps any other state, such as STATE_DOWNLOADED.
        m_state = cmpDigest() ? UpdateState.STATE_READY :
                                (m_state.equals(UpdateState.STATE_READY) ? UpdateState.STATE_INSERTED : m_state);
        return m_state;
    }


    @Override
    public String toString() {
        // Format is name:required:local:state, with a null digest written as the text null.
        return m_fname + ":" +
                    (m_required_digest == null ? "null" : m_required_digest) + ":" +
                    (m_local_digest == null ? "null" : m_local_digest) + ":" +
                    m_state.toString();
    }
}
