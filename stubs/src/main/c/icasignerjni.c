/*
 * Stand-in for the native signing library icasignerjni, which the applet's update installs beside
 * its files and which drove the system's certificate store and smart cards. It can't be had, so
 * this small library plays it for cz.valsanix.applet.jsigner.JSignerNative: its certificate store
 * is the file store.pem (private keys and certificates) in the folder passed to Initialize, the
 * "card" is that store, and the cryptography is OpenSSL's libcrypto. No dialog is shown: what the
 * product showed goes to its log.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <iconv.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <openssl/bio.h>
#include <openssl/bn.h>
#include <openssl/cms.h>
#include <openssl/crypto.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/x509.h>

#define JNI_FN(name) Java_cz_valsanix_applet_jsigner_JSignerNative_##name

/* the codes of JSignerNative's scheme: severity in bit 31, facility 1922 in bits 16 to 26 */
#define ERR_JNI_BASE 0x87820000LL
#define ERR_JNI_NO_SIGNER_CERTIFICATE (ERR_JNI_BASE + 11)
#define ERR_JNI_LOAD_FILE_FAILED (ERR_JNI_BASE + 14)
#define ERR_JNI_BAD_PARAM (ERR_JNI_BASE + 17)

#define STORE_FILE "store.pem"
#define PROVIDER_NAME "icasignerjni store provider"
#define PROVIDER_TYPE 1
#define CP_UTF8 65001L

#define VERIFY_VALID 0x1
#define VERIFY_SIGNER_IN_STORE 0x2

/* the store: certificates, each with the private key that matches it, or none */
static X509 **g_certs = NULL;
static EVP_PKEY **g_keys = NULL;
static int g_count = 0;

/* settings, kept until Reset */
static int g_language = 0;
static int g_cert_sel_flags = 0;
static int g_crypt_flags = 0;
static int g_app_profile = 0;
static char *g_cert4card_url = NULL;
static char *g_qc_url = NULL;
static char *g_sc_url = NULL;
static char *g_rtf = NULL;
static char *g_serials = NULL;
static long g_codepage = CP_UTF8;
static int g_days_notice = 0;
static int g_days_warning = 0;
static int g_log_level = 0;

static int g_sign_cert = -1;
static int g_auth_cert = -1;
static int g_verify_flags = 0;
static const char *g_provider = "";

static char *g_log = NULL;
static size_t g_log_len = 0;

/* ---------------------------------------------------------------- log and errors */

static void log_line(const char *fmt, ...)
{
	char line[1024];
	va_list ap;
	va_start(ap, fmt);
	int len = vsnprintf(line, sizeof(line) - 1, fmt, ap);
	va_end(ap);
	if (len < 0)
		return;
	if (len > (int)sizeof(line) - 2)
		len = sizeof(line) - 2;
	line[len++] = '\n';
	char *grown = realloc(g_log, g_log_len + len + 1);
	if (grown == NULL)
		return;
	g_log = grown;
	memcpy(g_log + g_log_len, line, len);
	g_log_len += len;
	g_log[g_log_len] = '\0';
}

/* every call is logged from log level 2 on */
static void trace(const char *fn)
{
	if (g_log_level >= 2)
		log_line("%s: called", fn);
}

/* throws cz.valsanix.applet.JNIException(status, message); a failed call is logged from level 1 on */
static void fail(JNIEnv *env, const char *fn, jlong status, const char *message, const char *detail)
{
	char text[768];
	unsigned long ossl = ERR_get_error();
	const char *reason = ossl ? ERR_reason_error_string(ossl) : NULL;
	snprintf(text, sizeof(text), "%s%s%s%s%s", message, detail ? ", " : "", detail ? detail : "",
			reason ? ", " : "", reason ? reason : "");
	ERR_clear_error();
	if (g_log_level > 0)
		log_line("%s: failed: %s", fn, text);
	if ((*env)->ExceptionCheck(env))
		return;
	jclass cls = (*env)->FindClass(env, "cz/valsanix/applet/JNIException");
	if (cls == NULL)
		return;
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(JLjava/lang/String;)V");
	if (ctor == NULL)
		return;
	jobject ex = (*env)->NewObject(env, cls, ctor, status, (*env)->NewStringUTF(env, text));
	if (ex != NULL)
		(*env)->Throw(env, (jthrowable)ex);
}

/* ---------------------------------------------------------------- strings */

/* a Java string as a new modified UTF-8 C string; null gives "" */
static char *dup_jstring(JNIEnv *env, jstring str)
{
	if (str == NULL)
		return strdup("");
	const char *utf = (*env)->GetStringUTFChars(env, str, NULL);
	if (utf == NULL)
		return NULL;
	char *copy = strdup(utf);
	(*env)->ReleaseStringUTFChars(env, str, utf);
	return copy;
}

static void set_string(JNIEnv *env, char **field, jstring value)
{
	char *copy = dup_jstring(env, value);
	if (copy == NULL)
		return;
	free(*field);
	*field = copy;
}

static jstring get_string(JNIEnv *env, const char *value)
{
	return (*env)->NewStringUTF(env, value ? value : "");
}

#if __BYTE_ORDER__ == __ORDER_LITTLE_ENDIAN__
#define JAVA_CHARS "UTF-16LE"
#else
#define JAVA_CHARS "UTF-16BE"
#endif

static void codepage_name(long cp, char *name, size_t size)
{
	if (cp == CP_UTF8)
		snprintf(name, size, "UTF-8");
	else
		snprintf(name, size, "CP%ld", cp);
}

/* converts with iconv; returns a new buffer, or NULL when the text doesn't fit the code page */
static char *convert(const char *to, const char *from, const char *in, size_t in_len, size_t *out_len)
{
	iconv_t cd = iconv_open(to, from);
	if (cd == (iconv_t)-1)
		return NULL;
	size_t size = in_len * 4 + 4;
	char *out = malloc(size);
	char *src = (char *)in, *dst = out;
	size_t left = in_len, room = size;
	if (out == NULL || iconv(cd, &src, &left, &dst, &room) == (size_t)-1) {
		free(out);
		iconv_close(cd);
		return NULL;
	}
	iconv_close(cd);
	*out_len = size - room;
	return out;
}

/* the message encoded in the code page set */
static char *encode_message(JNIEnv *env, jstring msg, size_t *len)
{
	char cp[32];
	codepage_name(g_codepage, cp, sizeof(cp));
	const jchar *chars = (*env)->GetStringChars(env, msg, NULL);
	if (chars == NULL)
		return NULL;
	char *out = convert(cp, JAVA_CHARS, (const char *)chars, (*env)->GetStringLength(env, msg) * sizeof(jchar), len);
	(*env)->ReleaseStringChars(env, msg, chars);
	return out;
}

/* content decoded from the code page set */
static jstring decode_message(JNIEnv *env, const char *data, size_t len)
{
	char cp[32];
	size_t out_len = 0;
	codepage_name(g_codepage, cp, sizeof(cp));
	char *chars = convert(JAVA_CHARS, cp, data, len, &out_len);
	if (chars == NULL)
		return NULL;
	jstring str = (*env)->NewString(env, (const jchar *)chars, out_len / sizeof(jchar));
	free(chars);
	return str;
}

static char *base64_encode(const unsigned char *data, int len)
{
	char *out = malloc(4 * ((len + 2) / 3) + 1);
	if (out != NULL)
		EVP_EncodeBlock((unsigned char *)out, data, len);
	return out;
}

/* Base64 with or without line breaks; NULL when it isn't Base64 */
static unsigned char *base64_decode(const char *text, int *len)
{
	size_t size = strlen(text);
	char *clean = malloc(size + 1);
	unsigned char *out = malloc(size + 1);
	int n = 0;
	if (clean == NULL || out == NULL)
		goto bad;
	for (size_t ii = 0; ii < size; ii++)
		if (!strchr(" \t\r\n", text[ii]))
			clean[n++] = text[ii];
	if (n == 0 || n % 4 != 0)
		goto bad;
	*len = EVP_DecodeBlock(out, (unsigned char *)clean, n);
	if (*len < 0)
		goto bad;
	*len -= (clean[n - 1] == '=') + (clean[n - 2] == '=');
	free(clean);
	return out;
bad:
	free(clean);
	free(out);
	return NULL;
}

/* ---------------------------------------------------------------- store */

static void store_free(void)
{
	for (int ii = 0; ii < g_count; ii++) {
		X509_free(g_certs[ii]);
		EVP_PKEY_free(g_keys[ii]);
	}
	free(g_certs);
	free(g_keys);
	g_certs = NULL;
	g_keys = NULL;
	g_count = 0;
	g_sign_cert = g_auth_cert = -1;
}

/* reads every certificate and private key of the PEM file and gives each certificate its key */
static int store_load(const char *fname)
{
	BIO *bio = BIO_new_file(fname, "r");
	if (bio == NULL)
		return 0;
	STACK_OF(X509) *certs = sk_X509_new_null();
	EVP_PKEY **keys = NULL;
	int nkeys = 0;
	char *name = NULL, *header = NULL;
	unsigned char *data = NULL;
	long len = 0;
	int ok = 1;
	while (ok && PEM_read_bio(bio, &name, &header, &data, &len)) {
		const unsigned char *pp = data;
		if (strcmp(name, PEM_STRING_X509) == 0) {
			X509 *cert = d2i_X509(NULL, &pp, len);
			ok = cert != NULL && sk_X509_push(certs, cert);
		} else if (strstr(name, "PRIVATE KEY") != NULL) {
			EVP_PKEY *key = d2i_AutoPrivateKey(NULL, &pp, len);
			EVP_PKEY **grown = realloc(keys, (nkeys + 1) * sizeof(EVP_PKEY *));
			ok = key != NULL && grown != NULL;
			if (grown != NULL)
				keys = grown;
			if (ok)
				keys[nkeys++] = key;
		}
		OPENSSL_free(name);
		OPENSSL_free(header);
		OPENSSL_free(data);
	}
	ERR_clear_error();
	BIO_free(bio);
	int count = sk_X509_num(certs);
	if (ok && count > 0) {
		store_free();
		g_certs = calloc(count, sizeof(X509 *));
		g_keys = calloc(count, sizeof(EVP_PKEY *));
		for (int ii = 0; g_certs && g_keys && ii < count; ii++) {
			g_certs[ii] = sk_X509_value(certs, ii);
			for (int kk = 0; kk < nkeys; kk++) {
				if (X509_check_private_key(g_certs[ii], keys[kk])) {
					EVP_PKEY_up_ref(keys[kk]);
					g_keys[ii] = keys[kk];
					break;
				}
			}
			g_count++;
		}
		ERR_clear_error();
		sk_X509_free(certs);
	} else {
		ok = 0;
		sk_X509_pop_free(certs, X509_free);
	}
	for (int kk = 0; kk < nkeys; kk++)
		EVP_PKEY_free(keys[kk]);
	free(keys);
	return ok;
}

/* while the serial number list is not empty, only certificates with a listed serial are selectable */
static int serial_listed(X509 *cert)
{
	if (g_serials == NULL || g_serials[strspn(g_serials, ",; \t\r\n")] == '\0')
		return 1;
	BIGNUM *serial = ASN1_INTEGER_to_BN(X509_get0_serialNumber(cert), NULL);
	BIGNUM *listed = NULL;
	char *list = strdup(g_serials), *save = NULL;
	int found = 0;
	for (char *tok = strtok_r(list, ",; \t\r\n", &save); tok && !found; tok = strtok_r(NULL, ",; \t\r\n", &save))
		found = BN_hex2bn(&listed, tok) == (int)strlen(tok) && BN_cmp(serial, listed) == 0;
	BN_free(listed);
	BN_free(serial);
	free(list);
	return found;
}

/* a name as RFC 2253 text */
static void name_text(X509_NAME *name, char *text, size_t size)
{
	BIO *bio = BIO_new(BIO_s_mem());
	X509_NAME_print_ex(bio, name, 0, XN_FLAG_RFC2253);
	int len = BIO_read(bio, text, size - 1);
	text[len > 0 ? len : 0] = '\0';
	BIO_free(bio);
}

/* the first selectable certificate whose issuer DN contains issuer_dn, ignoring case; -1 for none */
static int find_cert(const char *issuer_dn)
{
	char issuer[512];
	for (int ii = 0; ii < g_count; ii++) {
		if (g_keys[ii] == NULL || !serial_listed(g_certs[ii]))
			continue;
		name_text(X509_get_issuer_name(g_certs[ii]), issuer, sizeof(issuer));
		if (issuer_dn[0] == '\0' || strcasestr(issuer, issuer_dn) != NULL)
			return ii;
	}
	return -1;
}

/* the certificate that issuer_dn selects; with an empty one the selected, else the first selectable */
static int choose_cert(const char *issuer_dn, int selected)
{
	return issuer_dn[0] != '\0' ? find_cert(issuer_dn) : selected >= 0 ? selected : find_cert("");
}

static void select_cert(JNIEnv *env, const char *fn, jstring issuer_dn, int *selected)
{
	trace(fn);
	char *dn = dup_jstring(env, issuer_dn);
	int found = dn ? find_cert(dn) : -1;
	if (found < 0)
		fail(env, fn, ERR_JNI_NO_SIGNER_CERTIFICATE, "no signer certificate", dn);
	else
		*selected = found;
	free(dn);
}

static void show_cert(JNIEnv *env, const char *fn, int selected)
{
	char subject[512], issuer[512];
	trace(fn);
	if (selected < 0) {
		fail(env, fn, ERR_JNI_NO_SIGNER_CERTIFICATE, "no signer certificate", "none selected");
		return;
	}
	name_text(X509_get_subject_name(g_certs[selected]), subject, sizeof(subject));
	name_text(X509_get_issuer_name(g_certs[selected]), issuer, sizeof(issuer));
	log_line("%s: subject: %s; issuer: %s", fn, subject, issuer);
}

/* a warning, or a notice, when the certificate expires within the days set */
static void check_expiry(int index)
{
	int days = 0, secs = 0;
	if (!ASN1_TIME_diff(&days, &secs, NULL, X509_get0_notAfter(g_certs[index])))
		return;
	char subject[512];
	name_text(X509_get_subject_name(g_certs[index]), subject, sizeof(subject));
	if (g_days_warning > 0 && days < g_days_warning)
		log_line("warning: certificate %s expires in %d days", subject, days);
	else if (g_days_notice > 0 && days < g_days_notice)
		log_line("notice: certificate %s expires in %d days", subject, days);
}

static jstring cms_to_base64(JNIEnv *env, CMS_ContentInfo *cms)
{
	unsigned char *der = NULL;
	int len = i2d_CMS_ContentInfo(cms, &der);
	if (len <= 0)
		return NULL;
	char *b64 = base64_encode(der, len);
	OPENSSL_free(der);
	jstring result = b64 ? (*env)->NewStringUTF(env, b64) : NULL;
	free(b64);
	return result;
}

static CMS_ContentInfo *cms_from_base64(JNIEnv *env, jstring signed_b64)
{
	char *text = dup_jstring(env, signed_b64);
	int len = 0;
	unsigned char *der = text ? base64_decode(text, &len) : NULL;
	const unsigned char *pp = der;
	CMS_ContentInfo *cms = der ? d2i_CMS_ContentInfo(NULL, &pp, len) : NULL;
	if (cms != NULL && OBJ_obj2nid(CMS_get0_type(cms)) != NID_pkcs7_signed) {
		CMS_ContentInfo_free(cms);
		cms = NULL;
	}
	free(der);
	free(text);
	return cms;
}

/* signs the message with the certificate that choose_cert gives */
static jstring sign_message(JNIEnv *env, const char *fn, jstring msg, jint add_cert, jstring issuer_dn, int selected)
{
	trace(fn);
	if (msg == NULL) {
		fail(env, fn, ERR_JNI_BAD_PARAM, "bad param", "no message");
		return NULL;
	}
	char *dn = dup_jstring(env, issuer_dn);
	if (dn == NULL)
		return NULL;
	int index = choose_cert(dn, selected);
	if (index < 0) {
		fail(env, fn, ERR_JNI_NO_SIGNER_CERTIFICATE, "no signer certificate", dn);
		free(dn);
		return NULL;
	}
	free(dn);
	size_t len = 0;
	char *data = encode_message(env, msg, &len);
	if (data == NULL) {
		fail(env, fn, ERR_JNI_BAD_PARAM, "bad param", "message does not fit the code page");
		return NULL;
	}
	check_expiry(index);
	unsigned int flags = CMS_BINARY | CMS_PARTIAL | (add_cert ? 0 : CMS_NOCERTS);
	BIO *in = BIO_new_mem_buf(data, len);
	CMS_ContentInfo *cms = CMS_sign(NULL, NULL, NULL, NULL, flags);
	jstring result = NULL;
	if (cms != NULL && CMS_add1_signer(cms, g_certs[index], g_keys[index], EVP_sha256(), flags) != NULL
			&& CMS_final(cms, in, NULL, flags))
		result = cms_to_base64(env, cms);
	if (result == NULL && !(*env)->ExceptionCheck(env))
		fail(env, fn, ERR_JNI_BAD_PARAM, "bad param", "signing failed");
	CMS_ContentInfo_free(cms);
	BIO_free(in);
	free(data);
	return result;
}

/* ---------------------------------------------------------------- initialization */

static void reset_settings(void)
{
	g_language = g_cert_sel_flags = g_crypt_flags = g_app_profile = 0;
	g_days_notice = g_days_warning = g_log_level = 0;
	g_codepage = CP_UTF8;
	free(g_cert4card_url);
	free(g_qc_url);
	free(g_sc_url);
	free(g_rtf);
	free(g_serials);
	g_cert4card_url = g_qc_url = g_sc_url = g_rtf = g_serials = NULL;
	g_sign_cert = g_auth_cert = -1;
}

JNIEXPORT void JNICALL JNI_FN(Initialize)(JNIEnv *env, jobject self, jstring path)
{
	trace("Initialize");
	char *dir = dup_jstring(env, path);
	if (dir == NULL)
		return;
	char *fname = malloc(strlen(dir) + sizeof(STORE_FILE) + 1);
	sprintf(fname, "%s/%s", dir, STORE_FILE);
	if (!store_load(fname))
		fail(env, "Initialize", ERR_JNI_LOAD_FILE_FAILED, "error while loading file", fname);
	free(fname);
	free(dir);
}

JNIEXPORT void JNICALL JNI_FN(Reset)(JNIEnv *env, jobject self)
{
	trace("Reset");
	reset_settings();
}

JNIEXPORT jstring JNICALL JNI_FN(GetAbout)(JNIEnv *env, jobject self)
{
	char about[256];
	trace("GetAbout");
	snprintf(about, sizeof(about), "icasignerjni stand-in, %s", OpenSSL_version(OPENSSL_VERSION));
	return get_string(env, about);
}

/* ---------------------------------------------------------------- card and provider */

JNIEXPORT jstring JNICALL JNI_FN(SetPresentCardCSP)(JNIEnv *env, jobject self)
{
	trace("SetPresentCardCSP");
	if (g_count == 0) {
		fail(env, "SetPresentCardCSP", ERR_JNI_NO_SIGNER_CERTIFICATE, "no signer certificate", "no card present");
		return NULL;
	}
	g_provider = PROVIDER_NAME;
	return get_string(env, g_provider);
}

JNIEXPORT jstring JNICALL JNI_FN(GetCryptographicServiceProvider)(JNIEnv *env, jobject self)
{
	trace("GetCryptographicServiceProvider");
	return get_string(env, g_provider);
}

JNIEXPORT jstring JNICALL JNI_FN(GetProviderInfo)(JNIEnv *env, jobject self, jint val_type, jstring csp_name, jint csp_type)
{
	char value[64];
	trace("GetProviderInfo");
	char *name = dup_jstring(env, csp_name);
	int known = name != NULL && strcmp(name, PROVIDER_NAME) == 0;
	free(name);
	if (!known) {
		fail(env, "GetProviderInfo", ERR_JNI_BAD_PARAM, "bad param", "provider not found");
		return NULL;
	}
	switch (val_type) {
	case 1:
		return get_string(env, PROVIDER_NAME);
	case 2:
		snprintf(value, sizeof(value), "%d", PROVIDER_TYPE);
		return get_string(env, value);
	case 3:
		snprintf(value, sizeof(value), "%d", g_count);
		return get_string(env, value);
	}
	fail(env, "GetProviderInfo", ERR_JNI_BAD_PARAM, "bad param", "unknown value type");
	return NULL;
}

/* ---------------------------------------------------------------- certificate selection */

JNIEXPORT void JNICALL JNI_FN(SetSignCert)(JNIEnv *env, jobject self, jstring issuer_dn)
{
	select_cert(env, "SetSignCert", issuer_dn, &g_sign_cert);
}

JNIEXPORT void JNICALL JNI_FN(SetCertAuthentication)(JNIEnv *env, jobject self, jstring issuer_dn)
{
	select_cert(env, "SetCertAuthentication", issuer_dn, &g_auth_cert);
}

JNIEXPORT void JNICALL JNI_FN(ShowDefaultCertSenderSignature)(JNIEnv *env, jobject self)
{
	show_cert(env, "ShowDefaultCertSenderSignature", g_sign_cert);
}

JNIEXPORT void JNICALL JNI_FN(ShowDefaultCertSenderAuthentication)(JNIEnv *env, jobject self)
{
	show_cert(env, "ShowDefaultCertSenderAuthentication", g_auth_cert);
}

JNIEXPORT void JNICALL JNI_FN(SetCertSelFlags)(JNIEnv *env, jobject self, jint flags)
{
	trace("SetCertSelFlags");
	g_cert_sel_flags = flags;
}

JNIEXPORT jint JNICALL JNI_FN(GetCertSelFlags)(JNIEnv *env, jobject self)
{
	trace("GetCertSelFlags");
	return g_cert_sel_flags;
}

JNIEXPORT void JNICALL JNI_FN(SetCertSelSerialNumbers)(JNIEnv *env, jobject self, jstring serials)
{
	trace("SetCertSelSerialNumbers");
	set_string(env, &g_serials, serials);
}

JNIEXPORT jstring JNICALL JNI_FN(GetCertSelSerialNumbers)(JNIEnv *env, jobject self)
{
	trace("GetCertSelSerialNumbers");
	return get_string(env, g_serials);
}

/* ---------------------------------------------------------------- signing */

JNIEXPORT jstring JNICALL JNI_FN(Sign)(JNIEnv *env, jobject self, jstring msg, jint add_cert, jstring issuer_dn)
{
	return sign_message(env, "Sign", msg, add_cert, issuer_dn, g_sign_cert);
}

JNIEXPORT jstring JNICALL JNI_FN(SignAuthenticationString)(JNIEnv *env, jobject self, jstring msg, jstring issuer_dn)
{
	return sign_message(env, "SignAuthenticationString", msg, 1, issuer_dn, g_auth_cert);
}

JNIEXPORT jstring JNICALL JNI_FN(SignAddSigner)(JNIEnv *env, jobject self, jstring pkcs7, jint add_cert, jstring issuer_dn)
{
	const char *fn = "SignAddSigner";
	trace(fn);
	CMS_ContentInfo *cms = cms_from_base64(env, pkcs7);
	if (cms == NULL) {
		fail(env, fn, ERR_JNI_BAD_PARAM, "bad param", "not a Base64 SignedData");
		return NULL;
	}
	char *dn = dup_jstring(env, issuer_dn);
	int index = dn == NULL ? -1 : choose_cert(dn, g_sign_cert);
	jstring result = NULL;
	if (index < 0) {
		fail(env, fn, ERR_JNI_NO_SIGNER_CERTIFICATE, "no signer certificate", dn);
	} else {
		check_expiry(index);
		/* the new signer signs the digest of the same content that the first signer signed */
		unsigned int flags = CMS_BINARY | CMS_REUSE_DIGEST | (add_cert ? 0 : CMS_NOCERTS);
		if (CMS_add1_signer(cms, g_certs[index], g_keys[index], EVP_sha256(), flags) != NULL)
			result = cms_to_base64(env, cms);
		if (result == NULL && !(*env)->ExceptionCheck(env))
			fail(env, fn, ERR_JNI_BAD_PARAM, "bad param", "adding the signer failed");
	}
	free(dn);
	CMS_ContentInfo_free(cms);
	return result;
}

JNIEXPORT jstring JNICALL JNI_FN(Verify)(JNIEnv *env, jobject self, jstring signed_msg)
{
	const char *fn = "Verify";
	trace(fn);
	g_verify_flags = 0;
	CMS_ContentInfo *cms = cms_from_base64(env, signed_msg);
	if (cms == NULL) {
		fail(env, fn, ERR_JNI_BAD_PARAM, "bad param", "not a Base64 SignedData");
		return NULL;
	}
	/* the store's certificates stand in for signers' certificates the message leaves out */
	STACK_OF(X509) *store = sk_X509_new_null();
	for (int ii = 0; ii < g_count; ii++)
		sk_X509_push(store, g_certs[ii]);
	BIO *out = BIO_new(BIO_s_mem());
	jstring result = NULL;
	if (CMS_verify(cms, store, NULL, NULL, out, CMS_BINARY | CMS_NO_SIGNER_CERT_VERIFY)) {
		g_verify_flags = VERIFY_VALID;
		STACK_OF(X509) *signers = CMS_get0_signers(cms);
		for (int ss = 0; ss < sk_X509_num(signers); ss++)
			for (int ii = 0; ii < g_count; ii++)
				if (X509_cmp(sk_X509_value(signers, ss), g_certs[ii]) == 0)
					g_verify_flags |= VERIFY_SIGNER_IN_STORE;
		sk_X509_free(signers);
		char *data = NULL;
		long len = BIO_get_mem_data(out, &data);
		result = decode_message(env, data, len);
		if (result == NULL && !(*env)->ExceptionCheck(env))
			fail(env, fn, ERR_JNI_BAD_PARAM, "bad param", "content does not fit the code page");
	} else {
		fail(env, fn, ERR_JNI_BAD_PARAM, "bad param", "signature not valid");
	}
	BIO_free(out);
	sk_X509_free(store);
	CMS_ContentInfo_free(cms);
	return result;
}

JNIEXPORT jint JNICALL JNI_FN(GetVerifyFlags)(JNIEnv *env, jobject self)
{
	trace("GetVerifyFlags");
	return g_verify_flags;
}

/* ---------------------------------------------------------------- settings */

#define INT_SETTING(setter, getter, field) \
	JNIEXPORT void JNICALL JNI_FN(setter)(JNIEnv *env, jobject self, jint value) \
	{ \
		trace(#setter); \
		field = value; \
	} \
	JNIEXPORT jint JNICALL JNI_FN(getter)(JNIEnv *env, jobject self) \
	{ \
		trace(#getter); \
		return field; \
	}

#define STRING_SETTING(setter, getter, field) \
	JNIEXPORT void JNICALL JNI_FN(setter)(JNIEnv *env, jobject self, jstring value) \
	{ \
		trace(#setter); \
		set_string(env, &field, value); \
	} \
	JNIEXPORT jstring JNICALL JNI_FN(getter)(JNIEnv *env, jobject self) \
	{ \
		trace(#getter); \
		return get_string(env, field); \
	}

INT_SETTING(SetCfgLanguageNumber, GetCfgLanguageNumber, g_language)
INT_SETTING(SetCryptFlags, GetCryptFlags, g_crypt_flags)
INT_SETTING(SetApplicationProfile, GetApplicationProfile, g_app_profile)
INT_SETTING(SetCertDaysToExpireNotice, GetCertDaysToExpireNotice, g_days_notice)
INT_SETTING(SetCertDaysToExpireWarning, GetCertDaysToExpireWarning, g_days_warning)
INT_SETTING(SetLogLevel, GetLogLevel, g_log_level)

STRING_SETTING(SetGetCert4CardURL, GetGetCert4CardURL, g_cert4card_url)
STRING_SETTING(SetCertInfoQCURL, GetCertInfoQCURL, g_qc_url)
STRING_SETTING(SetCertInfoSCURL, GetCertInfoSCURL, g_sc_url)
STRING_SETTING(SetMessagePreviewRTF, GetMessagePreviewRTF, g_rtf)

/* a code page that iconv can't convert to is refused */
JNIEXPORT void JNICALL JNI_FN(SetCodePage)(JNIEnv *env, jobject self, jlong cp)
{
	char name[32];
	trace("SetCodePage");
	codepage_name(cp, name, sizeof(name));
	iconv_t cd = iconv_open(name, JAVA_CHARS);
	if (cd == (iconv_t)-1) {
		fail(env, "SetCodePage", ERR_JNI_BAD_PARAM, "bad param", name);
		return;
	}
	iconv_close(cd);
	g_codepage = cp;
}

JNIEXPORT jlong JNICALL JNI_FN(GetCodePage)(JNIEnv *env, jobject self)
{
	trace("GetCodePage");
	return g_codepage;
}

/* ---------------------------------------------------------------- log */

JNIEXPORT jstring JNICALL JNI_FN(GetLogString)(JNIEnv *env, jobject self)
{
	trace("GetLogString");
	return get_string(env, g_log);
}

JNIEXPORT void JNICALL JNI_FN(LogClear)(JNIEnv *env, jobject self)
{
	free(g_log);
	g_log = NULL;
	g_log_len = 0;
	trace("LogClear");
}
