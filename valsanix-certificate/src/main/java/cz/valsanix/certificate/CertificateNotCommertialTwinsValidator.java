/*
 * Rejects a certificate that carries the private extension 1.3.6.1.4.1.23624.4.3 unless its
 * qcStatements extension also contains the QcCompliance OID. Certificates without the private
 * extension pass unchecked. getExtensionValue returns the extension's raw DER bytes, wrapped in an
 * OCTET STRING, so presence is tested by searching those bytes for OID_QC_COMPLIANCE_DER instead
 * of parsing the statements.
 */
package cz.valsanix.certificate;

import cz.valsanix.certificate.exception.CommercialTwinsCertificateException;
import cz.valsanix.utils.Utils;

import java.security.cert.X509Certificate;

public class CertificateNotCommertialTwinsValidator extends ICertificateValidator {

    public static final String OID_QC_STATEMENTS_EXT = "1.3.6.1.5.5.7.1.3";

    // DER encoding of the OID id-etsi-qcs-QcCompliance (0.4.0.1862.1.1):
    // 06 (OID tag), 06 (length), 04 00 8e 46 01 01 (OID value)
    public static final byte[] OID_QC_COMPLIANCE_DER = new byte[] { 0x06, 0x06, 0x04, 0x00, (byte) 0x8e, 0x46, 0x01, 0x01 };

    public CertificateNotCommertialTwinsValidator() {
        super();
    }

    @Override
    public void validate(X509Certificate cert) throws CommercialTwinsCertificateException {

        byte[] keyTemp = null;
        boolean isQCCompliance = false;

        keyTemp = cert.getExtensionValue("1.3.6.1.4.1.23624.4.3");
        // Is the private extension present?
        if (keyTemp != null && keyTemp.length > 0) {

            // QcCompliance extensions not exist?
            keyTemp = cert.getExtensionValue(OID_QC_STATEMENTS_EXT);
            // A null or empty value means there is no qcStatements extension; otherwise the
            // encoded OID may match anywhere in the bytes, and a result of -1 from Utils.indexOf
            // counts as not found.
            isQCCompliance = (keyTemp != null && keyTemp.length > 0 && Utils.indexOf(keyTemp, OID_QC_COMPLIANCE_DER) != -1);

            if (!isQCCompliance) {
                throw new CommercialTwinsCertificateException("commercial twins certificate"); // commercial
                                                                                               // twins
                                                                                               // certificate!
            }
        }

    }

}
