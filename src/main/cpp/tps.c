/*
 * libtps: the native half of TPSDeviceManager. Every method returns a new byte[]:
 * a card command "LenH LenL body..." (Len = body length), except processData and encryptData.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNIEXPORT jbyteArray JNICALL Java_com_garvivan_bleSdk_TPSDeviceManager_##name
#define SELF JNIEnv *env, jobject self

typedef struct {
    JNIEnv *env;
    unsigned char *b;
    int n;
} cmd_t;

static void begin(cmd_t *c, JNIEnv *env) {
    c->env = env;
    c->b = malloc(2 + 0xFFFF);
    c->n = 2;
}

static void put(cmd_t *c, int v) {
    if (c->n < 2 + 0xFFFF) c->b[c->n++] = (unsigned char) v;
}

static void put_arr(cmd_t *c, jbyteArray a) {
    if (a == NULL) return;
    jsize len = (*c->env)->GetArrayLength(c->env, a);
    if (c->n + len > 2 + 0xFFFF) len = 2 + 0xFFFF - c->n;
    (*c->env)->GetByteArrayRegion(c->env, a, 0, len, (jbyte *) c->b + c->n);
    c->n += len;
}

static int arr_len(JNIEnv *env, jbyteArray a) {
    return a == NULL ? 0 : (*env)->GetArrayLength(env, a);
}

/* copies b[from..n) into a new byte[] and frees the buffer */
static jbyteArray finish_from(cmd_t *c, int from) {
    jbyteArray out = (*c->env)->NewByteArray(c->env, c->n - from);
    if (out != NULL) (*c->env)->SetByteArrayRegion(c->env, out, 0, c->n - from, (jbyte *) c->b + from);
    free(c->b);
    return out;
}

/* LenH LenL body */
static jbyteArray finish(cmd_t *c) {
    c->b[0] = (unsigned char) ((c->n - 2) >> 8);
    c->b[1] = (unsigned char) (c->n - 2);
    return finish_from(c, 0);
}

/* CLA INS P1 P2 */
static void header(cmd_t *c, int cla, int ins, int p1, int p2) {
    put(c, cla);
    put(c, ins);
    put(c, p1);
    put(c, p2);
}

/* ---- DESFire native commands: command code, then the arguments in the order given ---- */

FN(sendApduCmd_1native)(SELF, jbyteArray frame) {
    cmd_t c; begin(&c, env); put_arr(&c, frame); return finish(&c);
}

FN(sendMifareCmd_1native)(SELF, jbyteArray frame) {
    cmd_t c; begin(&c, env); put_arr(&c, frame); return finish(&c);
}

FN(sendOneByteCmd_1native)(SELF, jbyte cla) {
    cmd_t c; begin(&c, env); put(&c, cla); return finish(&c);
}

FN(sendTwoBytesCmd_1native)(SELF, jbyte cla, jbyte ins) {
    cmd_t c; begin(&c, env); put(&c, cla); put(&c, ins); return finish(&c);
}

static jbyteArray code_arr(JNIEnv *env, int code, jbyteArray a) {
    cmd_t c; begin(&c, env); put(&c, code); put_arr(&c, a); return finish(&c);
}

static jbyteArray code_byte_arr(JNIEnv *env, int code, jbyte v, jbyteArray a) {
    cmd_t c; begin(&c, env); put(&c, code); put(&c, v); put_arr(&c, a); return finish(&c);
}

static jbyteArray code_file(JNIEnv *env, int code, jbyte fID, jbyteArray a1, jbyteArray a2, jbyteArray a3) {
    cmd_t c; begin(&c, env); put(&c, code); put(&c, fID); put_arr(&c, a1); put_arr(&c, a2); put_arr(&c, a3);
    return finish(&c);
}

static jbyteArray create_file(JNIEnv *env, int code, jbyte fID, jbyte comm, jbyteArray rights, jbyteArray size) {
    cmd_t c; begin(&c, env); put(&c, code); put(&c, fID); put(&c, comm); put_arr(&c, rights); put_arr(&c, size);
    return finish(&c);
}

FN(cmdAF_1native)(SELF, jbyteArray data) { return code_arr(env, 0xAF, data); }
FN(changeKeySettings_1native)(SELF, jbyteArray s) { return code_arr(env, 0x54, s); }
FN(changeKey_1native)(SELF, jbyte keyNo, jbyteArray keys) { return code_byte_arr(env, 0xC4, keyNo, keys); }
FN(deleteApplication_1native)(SELF, jbyteArray aid) { return code_arr(env, 0xDA, aid); }
FN(selectApplication_1native)(SELF, jbyteArray aid) { return code_arr(env, 0x5A, aid); }
FN(changeFilesettings_1native)(SELF, jbyte fID, jbyteArray r) { return code_byte_arr(env, 0x5F, fID, r); }

FN(createApplication_1native)(SELF, jbyte aid0, jbyte aid1, jbyteArray aid2) {
    cmd_t c; begin(&c, env); put(&c, 0xCA); put(&c, aid0); put(&c, aid1); put_arr(&c, aid2); return finish(&c);
}

FN(createStdDataFile_1native)(SELF, jbyte f, jbyte cs, jbyteArray r, jbyteArray s) {
    return create_file(env, 0xCD, f, cs, r, s);
}
FN(createBackupDataFile_1native)(SELF, jbyte f, jbyte cs, jbyteArray r, jbyteArray s) {
    return create_file(env, 0xCB, f, cs, r, s);
}
FN(createValueFile_1native)(SELF, jbyte f, jbyte cs, jbyteArray r, jbyteArray s) {
    return create_file(env, 0xCC, f, cs, r, s);
}
FN(createLinearRecordFile_1native)(SELF, jbyte f, jbyte cs, jbyteArray r, jbyteArray s) {
    return create_file(env, 0xC1, f, cs, r, s);
}
FN(createCyclicRecordFile_1native)(SELF, jbyte f, jbyte cs, jbyteArray r, jbyteArray s) {
    return create_file(env, 0xC0, f, cs, r, s);
}

FN(readData_1native)(SELF, jbyte f, jbyteArray o, jbyteArray s) { return code_file(env, 0xBD, f, o, s, NULL); }
FN(writeData_1native)(SELF, jbyte f, jbyteArray o, jbyteArray s, jbyteArray d) {
    return code_file(env, 0x3D, f, o, s, d);
}
FN(credit_1native)(SELF, jbyte f, jbyteArray a) { return code_byte_arr(env, 0x0C, f, a); }
FN(debit_1native)(SELF, jbyte f, jbyteArray a) { return code_byte_arr(env, 0xDC, f, a); }
FN(limitCredit_1native)(SELF, jbyte f, jbyteArray a) { return code_byte_arr(env, 0x1C, f, a); }
FN(writeRecord_1native)(SELF, jbyte f, jbyteArray o, jbyteArray s, jbyteArray d) {
    return code_file(env, 0x3B, f, o, s, d);
}
FN(readRecord_1native__B_3B_3B)(SELF, jbyte f, jbyteArray o, jbyteArray s) {
    return code_file(env, 0xBB, f, o, s, NULL);
}

/* ---- ISO 7816-4 / EMV / PBOC commands ---- */

/* CLA INS P1 P2 Lc data..., the data being the arrays in the order given */
static jbyteArray apdu_data(JNIEnv *env, int cla, int ins, int p1, int p2, int pre,
                            jbyteArray a1, jbyteArray a2, jbyteArray a3, jbyteArray a4) {
    cmd_t c; begin(&c, env); header(&c, cla, ins, p1, p2);
    put(&c, (pre >= 0) + arr_len(env, a1) + arr_len(env, a2) + arr_len(env, a3) + arr_len(env, a4));
    if (pre >= 0) put(&c, pre);
    put_arr(&c, a1); put_arr(&c, a2); put_arr(&c, a3); put_arr(&c, a4);
    return finish(&c);
}

/* CLA INS P1 P2 Le */
static jbyteArray apdu_read(JNIEnv *env, int cla, int ins, int p1, int p2, int le) {
    cmd_t c; begin(&c, env); header(&c, cla, ins, p1, p2); put(&c, le); return finish(&c);
}

/* binary files: P1 = 0x80|SFI and P2 = offset when an SFI is given, else P1P2 = offset */
#define BINARY_P1(sfi, offset) ((sfi) != 0 ? 0x80 | ((sfi) & 0x1F) : ((offset) >> 8) & 0x7F)
#define RECORD_P2(sfi) ((((sfi) & 0x1F) << 3) | 0x04)

FN(selectFileByAID_1native)(SELF, jbyteArray aid) {
    return apdu_data(env, 0x00, 0xA4, 0x04, 0x00, -1, aid, NULL, NULL, NULL);
}
FN(selectFileByFID_1native)(SELF, jbyteArray fid) {
    return apdu_data(env, 0x00, 0xA4, 0x00, 0x00, -1, fid, NULL, NULL, NULL);
}
FN(readBinary_1native)(SELF, jbyte sfi, jshort offset, jbyte p3) {
    return apdu_read(env, 0x00, 0xB0, BINARY_P1(sfi, offset), offset & 0xFF, p3);
}
FN(updateBinary_1native)(SELF, jbyte sfi, jshort offset, jbyteArray p3) {
    return apdu_data(env, 0x00, 0xD6, BINARY_P1(sfi, offset), offset & 0xFF, -1, p3, NULL, NULL, NULL);
}
FN(readRecord_1native__BBB)(SELF, jbyte recordNo, jbyte sfi, jbyte p3) {
    return apdu_read(env, 0x00, 0xB2, recordNo, RECORD_P2(sfi), p3);
}
FN(updateRecord_1native)(SELF, jbyte recordNo, jbyte sfi, jbyteArray p3) {
    return apdu_data(env, 0x00, 0xDC, recordNo, RECORD_P2(sfi), -1, p3, NULL, NULL, NULL);
}
FN(getChallenge_1native)(SELF, jbyte p3) {
    return apdu_read(env, 0x00, 0x84, 0x00, 0x00, p3);
}
/* CREDIT FOR LOAD data: date, time, MAC2 */
FN(creditForLoad_1native)(SELF, jbyteArray p1, jbyteArray p2, jbyteArray p3) {
    return apdu_data(env, 0x80, 0x52, 0x00, 0x00, -1, p1, p2, p3, NULL);
}
/* DEBIT data in the standard's order: terminal transaction number (updateRecord), date, time, MAC1 */
FN(debitForPurchaseCashWithdraw_1native)(SELF, jbyteArray u, jbyteArray p2, jbyteArray p3, jbyteArray p4) {
    return apdu_data(env, 0x80, 0x54, 0x01, 0x00, -1, u, p2, p3, p4);
}
FN(debitForCappPurchase_1native)(SELF, jbyteArray u, jbyteArray p2, jbyteArray p3, jbyteArray p4) {
    return apdu_data(env, 0x80, 0x54, 0x01, 0x00, -1, u, p2, p3, p4);
}
FN(getBalance_1native)(SELF, jbyte p2) {
    return apdu_read(env, 0x80, 0x5C, 0x00, p2, 0x04);
}
/* INITIALIZE: p6 = key index (first data byte), p7 = P2; data: key index, amount (p3), terminal number (p4) */
FN(initializeForLoad_1native)(SELF, jbyte p6, jbyte p7, jbyteArray p3, jbyteArray p4) {
    return apdu_data(env, 0x80, 0x50, 0x00, p7 & 0xFF, p6 & 0xFF, p3, p4, NULL, NULL);
}
FN(initializeForPurchase_1native)(SELF, jbyte p6, jbyte p7, jbyteArray p3, jbyteArray p4) {
    return apdu_data(env, 0x80, 0x50, 0x01, p7 & 0xFF, p6 & 0xFF, p3, p4, NULL, NULL);
}
/* no P2 is given: 0x02, the electronic purse */
FN(initializeForCappPurchase_1native)(SELF, jbyte p6, jbyteArray p3, jbyteArray p4) {
    return apdu_data(env, 0x80, 0x50, 0x03, 0x02, p6 & 0xFF, p3, p4, NULL, NULL);
}
FN(updateCappDataCache_1native)(SELF, jbyte recordNo, jbyte sfi, jbyteArray p3) {
    return apdu_data(env, 0x80, 0xDC, recordNo, RECORD_P2(sfi), -1, p3, NULL, NULL, NULL);
}
FN(generateAC_1native)(SELF, jbyte p1, jbyteArray p3) {
    return apdu_data(env, 0x80, 0xAE, p1, 0x00, -1, p3, NULL, NULL, NULL);
}
FN(getData_1native)(SELF, jshort p12) {
    return apdu_read(env, 0x80, 0xCA, (p12 >> 8) & 0xFF, p12 & 0xFF, 0x00);
}
FN(getProcessingOption_1native)(SELF, jbyteArray p3) {
    return apdu_data(env, 0x80, 0xA8, 0x00, 0x00, -1, p3, NULL, NULL, NULL);
}
FN(putData_1native)(SELF, jshort p12, jbyteArray p3) {
    return apdu_data(env, 0x04, 0xDA, (p12 >> 8) & 0xFF, p12 & 0xFF, -1, p3, NULL, NULL, NULL);
}
/* the record number (updateRecord, recordNo) is P1, P2 = 00 */
FN(readCappData_1native)(SELF, jbyte updateRecord, jbyteArray p3) {
    return apdu_data(env, 0x80, 0xB4, updateRecord, 0x00, -1, p3, NULL, NULL, NULL);
}
FN(pboc_1UpdateCappDataCache_1native)(SELF, jbyte recordNo, jbyteArray p3) {
    return apdu_data(env, 0x80, 0xDE, recordNo, 0x00, -1, p3, NULL, NULL, NULL);
}
FN(pboc_1ExternalAuthenticate_1native)(SELF, jbyteArray p3) {
    return apdu_data(env, 0x00, 0x82, 0x00, 0x00, -1, p3, NULL, NULL, NULL);
}
FN(pboc_1InternalAuthenticate_1native)(SELF, jbyteArray p3) {
    return apdu_data(env, 0x00, 0x88, 0x00, 0x00, -1, p3, NULL, NULL, NULL);
}
/* APPEND RECORD: p6 = SFI, P1 = 00, P2 = SFI<<3 */
FN(appendRecord_1native)(SELF, jbyte p6, jbyteArray p3) {
    return apdu_data(env, 0x00, 0xE2, 0x00, (p6 & 0x1F) << 3, -1, p3, NULL, NULL, NULL);
}
/* GET TRANSACTION PROVE: transIndex = transaction type (P2) << 16 | the transaction's 2-byte counter (data) */
FN(getTransProve_1native)(SELF, jint transIndex) {
    cmd_t c; begin(&c, env); header(&c, 0x80, 0x5A, 0x00, (transIndex >> 16) & 0xFF);
    put(&c, 0x02); put(&c, transIndex >> 8); put(&c, transIndex);
    return finish(&c);
}

/* ---- framing ---- */

/* cmd, data..., one last byte for the checksum that sendFrame writes */
FN(processData_1native)(SELF, jbyte cmd, jbyteArray data) {
    cmd_t c; begin(&c, env); put(&c, cmd); put_arr(&c, data); put(&c, 0); return finish_from(&c, 2);
}

/* data zero-padded to a multiple of 8, for 3DES */
FN(encryptData_1native)(SELF, jbyteArray data) {
    cmd_t c; begin(&c, env); put_arr(&c, data);
    while ((c.n - 2) % 8 != 0) put(&c, 0);
    return finish_from(&c, 2);
}
