/*
 * Carries the visible-signature settings that SignPades passes to native code: the display type
 * stored as an enum ordinal int, signer text, page, position, size and Base64 images. The
 * constructor resets the fields through clearAll. Setting the type resets them again, so set the
 * type before filling in the other fields. getSignatureType maps the stored int back to the enum.
 */
package cz.valsanix.applet.jicaclientsign;

class PdfOptions {
            
    /**
     * Typy signature profilu
     */
    public enum PAdESProfiles {
        PAdESBES
    };
    
    /**
     * Typy zobrazeni podpisu
     */   
    public enum PdfSignatureVisibleTypes {
        /**
         * The ordinals 0 to 3 are the values stored in signatureType, so reordering these
         * constants changes what an int means.
         */
        PdfTextOnly,
        PdfGraphicOnly, 
        PdfGraphicAndText, 
        PdfNotVisible
    }; 
	
    public String       pdfSignerName;
    public String       pdfSignLocation;
    public String       pdfSignReason;
    public int	        signatureType;
    public int	        signaturePage;
    public String       description;
    public float	posX;
    public float	posY;
    public float	width;
    public float	height;
    public String       signatureImageB64;
    public String       backgroundImageB64;

    /**
     * Vycisteni dat
     */
    private void clearAll() {

        this.pdfSignerName  = "";
        this.pdfSignLocation= "";
        this.pdfSignReason  = "";
        // The default is PdfNotVisible, ordinal 3.
        this.signatureType  = PdfSignatureVisibleTypes.PdfNotVisible.ordinal();
        this.signaturePage  = -1;
        this.description    = "";
        this.posX           = 0;
        this.posY           = 0;
        this.width          = 0;
        this.height         = 0;
    }  
    
    /**
     * Konstruktor struktury pro podepisovani PDF
     */
    public PdfOptions() {
        clearAll();
    }
    
    /**
     * @param sigType ciselny typ zobrazeni
     * @return nastaven v poradku (false kdyby nemel zadny typ zobrazeni cislo sigType) 
     */
    public boolean setSignatureType(int sigType) {
        // Scans the enum for a matching ordinal. For example, 2 matches PdfGraphicAndText, which
        // goes through the enum overload and returns true. 5 matches nothing, returns false and
        // leaves every field unchanged.
        boolean fLegalSigType=false;
        for (PdfSignatureVisibleTypes sigTypeV: PdfSignatureVisibleTypes.values()) {
            if (sigTypeV.ordinal()==sigType) {
                setSignatureType(sigTypeV);
                fLegalSigType = true;
                break;
            }          
        }
        return fLegalSigType;
    }
    
    /**
     * @param sigType typ zobrazeni
     */
    public void setSignatureType(PdfSignatureVisibleTypes sigType) {
        // Clearing first wipes the name, location, reason, description, page and geometry. It
        // leaves the two image strings as they are.
        clearAll();
        this.signatureType = sigType.ordinal();
    } 
    
    /**
     * @return typ zobrazeni podpisu
     */
    public PdfSignatureVisibleTypes getSignatureType() {                
        // signatureType is public, so it may hold any int. Any value outside 0 to 3 is read back
        // as PdfNotVisible.
        PdfSignatureVisibleTypes sigType = PdfSignatureVisibleTypes.PdfNotVisible;
        for (PdfSignatureVisibleTypes sigTypeV: PdfSignatureVisibleTypes.values()) {
            if (sigTypeV.ordinal()==this.signatureType) {
                sigType = sigTypeV;
                break;
            }           
        } 
        return sigType;
    } 
}
