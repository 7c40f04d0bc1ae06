/*
 * Integer codes 1 to 10, each naming one certificate property: the serial number in decimal or
 * hex, a name or DN, a validity check or date, days to expiry, or the SHA-1 hash in hex.
 */
package cz.valsanix.applet.jicaclientsign;

class CertificateValueTypes {

    public static final int CERTVAL_SN_DEC = 1;
    public static final int CERTVAL_SN_HEX = 2;
    public static final int CERTVAL_CN = 3;
    public static final int CERTVAL_SUBJECT_DN = 4;
    public static final int CERTVAL_ISSUER_DN = 5;
    public static final int CERTVAL_CHECK_VALIDITY = 6;
    public static final int CERTVAL_DAYS_TO_NOTAFTER = 7;
    public static final int CERTVAL_NOTBEFORE = 8;
    public static final int CERTVAL_NOTAFTER = 9;
    public static final int CERTVAL_SHA1_HASH_HEX = 10;

    public CertificateValueTypes() {
    }
}
