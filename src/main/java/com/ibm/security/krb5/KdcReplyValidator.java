/*
 * Checks a decoded KDC reply against the request that produced it and throws `KrbApErrException`
 * at the first mismatch. It compares client and server names, realm, addresses, selected option
 * flags, and the start, end and renew-until times. Before throwing on a name, realm, address or
 * time mismatch, it destroys the reply's key. Every check reads `reply.encKDCRepPart` directly, so
 * the encrypted part must already be decoded.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;

abstract class KdcReplyValidator {
    private static final String noRequestBody = decryptString("".toCharArray());

    static void validate(KDCReq request, KDCRep reply)
        throws KrbApErrException {
        KDCReqBody reqBody = request.getRequestBody();
        if (reqBody == null) {
            // A request without a body is reported through `I18NException` with the message held
            // in `noRequestBody`.
            I18NException.throwIllegalArgumentException(noRequestBody);
        }
        if (!reqBody.getClient().match(reply.cname)) {
            reply.encKDCRepPart.key.destroy();
            throw new KrbApErrException(41);
        }
        if (!reqBody.getServer().match(reply.encKDCRepPart.sname)) {
            reply.encKDCRepPart.key.destroy();
            throw new KrbApErrException(41);
        }
        if (!reqBody.getRealm().equals(reply.encKDCRepPart.srealm)) {
            reply.encKDCRepPart.key.destroy();
            throw new KrbApErrException(41);
        }
        // Addresses are compared only when both the request and the reply carry them; if either is
        // null, the check is skipped.
        if ((reqBody.getAddresses() != null)
            && (reply.encKDCRepPart.caddr != null)) {
            if (!reqBody.getAddresses().equals(reply.encKDCRepPart.caddr)) {
                reply.encKDCRepPart.key.destroy();
                throw new KrbApErrException(41);
            }
        }
        KDCOptions options = reqBody.getOptions();
        // Option bits 1 to 5 and bit 8 must have the same value in the request and the reply: both
        // set or both clear.
        for (int i = 1; i <= 5; i++) {
            if (options.get(i) != reply.encKDCRepPart.flags.get(i))
                throw new KrbApErrException(41);
        }
        if (options.get(8) !=
            reply.encKDCRepPart.flags.get(8))
            throw new KrbApErrException(41);
        KerberosTime startTime = reqBody.getStartTime();
        // With no requested start (null or zero), any start time in the reply must pass
        // `inClockSkew`.
        if (((startTime == null) || (startTime.isZero()))
            && (reply.encKDCRepPart.starttime != null)
            && (!reply.encKDCRepPart.starttime.inClockSkew())) {
            reply.encKDCRepPart.key.destroy();
            throw new KrbApErrException(37);
        }
        // With an explicit requested start, any start time in the reply must equal it exactly.
        if ((startTime != null) && (!startTime.isZero())
            && (reply.encKDCRepPart.starttime != null)) {
            if (!startTime.equals(reply.encKDCRepPart.starttime)) {
                reply.encKDCRepPart.key.destroy();
                throw new KrbApErrException(41);
            }
        }
        KerberosTime endTime = reqBody.getEndTime();
        // `endTime` is used without a null check, so the request body must supply one. A zero end
        // time means no upper bound is checked, and an equal reply end time passes.
        if ((!endTime.isZero()) &&
            (reply.encKDCRepPart.endtime.greaterThan(endTime))) {
            reply.encKDCRepPart.key.destroy();
            throw new KrbApErrException(41);
        }
        KerberosTime renewTill = reqBody.getRenewableTillTime();
        // When RENEWABLE is requested with a nonzero renew-until time, the reply must carry a
        // renew-until time that is not later than the requested one.
        if ((options.get(8)
            /* RENEWABLE */) &&
            (renewTill != null) && (!renewTill.isZero()) &&
            ((reply.encKDCRepPart.renewTill == null) ||
             (reply.encKDCRepPart.renewTill.greaterThan(renewTill)))) {
            reply.encKDCRepPart.key.destroy();
            throw new KrbApErrException(41);
        }
        // When RENEWABLE-OK is requested and the reply is marked renewable, its renew-until time
        // must exist and must not be later than the requested end time, unless that end time is
        // zero.
        if ((options.get(27)
            /* RENEWABLE-OK */) &&
            (reply.encKDCRepPart.flags.get(8)) &&
            (!endTime.isZero()) &&
            ((reply.encKDCRepPart.renewTill == null) ||
             (reply.encKDCRepPart.renewTill.greaterThan(endTime)))) {
            reply.encKDCRepPart.key.destroy();
            throw new KrbApErrException(41);
        }
    }

    // Decodes an obfuscated string literal.
    private static String decryptString(char[] chars) {
        // Each character is XORed with a key that repeats every five positions. Index 6 gives 6 %
        // 5 = 1, so its key is 23.
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[i] ^= key;
            i++;
        }
        return new String(chars).intern();
    }
}
