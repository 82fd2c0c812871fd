/*
 * Holds global named counters as public static long fields that other code reads and updates
 * directly. Helpers turn millisecond values into whole seconds, minutes or hours. getCounters
 * copies every counter's current value into a map keyed by field name for reporting.
 */
package com.belnovia.server;

import java.util.LinkedHashMap;
import java.util.Map;

public class StatsCounter {
    public static long doPost;
    public static long inputStream;
    public static long pinDecryption;
    public static long connectionAcquire;
    public static long tacacsSecret;
    public static long inflateDomainKeys;
    public static long id_usermap;
    public static long selectDomain;
    public static long decryptTransaction;
    public static long retrieveDeviceDetailsSql;
    public static long pinSuccess;
    public static long bads;

    public static long generateCode;
    public static long findCurrentSql;
    public static long updateExisting;
    public static long insertNew;
  
    public static long writeTacacs;
    public static long encryptReply;
    public static long writePasscodeBytes;
    public static long selectEncKeySql;
    public static long createClientKey;
    public static long packagePayload;
  
    public static long AESEncrypt;
    public static long unpackagePayload;
    public static long readPin;
    public static long readAESSeed;
    public static long cipherInit;
    public static long convertBlocks;
    public static long passcodeTX;

    static {
        // Sets the counters to zero, the value Java already gives static longs; passcodeTX is not
        // listed but also starts at 0.
        doPost = inputStream = pinDecryption = connectionAcquire = tacacsSecret = inflateDomainKeys = id_usermap = selectDomain = decryptTransaction = 0;
        retrieveDeviceDetailsSql = pinSuccess = bads = 0;
        generateCode = findCurrentSql = updateExisting = insertNew = 0;
        writeTacacs = encryptReply = writePasscodeBytes = selectEncKeySql = createClientKey = packagePayload = 0;
        AESEncrypt = 0;
        unpackagePayload = readPin = readAESSeed = cipherInit = convertBlocks = 0;
    }

    public static int toSeconds(long ms) {
        // Integer division truncates, so 1999 ms gives 1.
        return (int)(ms / 1000);
    }

    public static int toMinutes(long ms) {
        // 150000 ms gives 2, dropping the half minute.
        return (int)(ms / (60 * 1000));
    }

    public static int toHours(long ms) {
        // 7,199,999 ms gives 1.
        return (int)(ms / (60 * 60 * 1000));
    }

    public static Map<String,Long> getCounters() {
        // LinkedHashMap keeps insertion order, so reports list all 29 counters in the order below,
        // not the declaration order. Each value is boxed at call time, so later updates don't
        // change the returned map.
        Map<String,Long> c = new LinkedHashMap<String,Long>();
        c.put("doPost", Long.valueOf(doPost));
        c.put("inputStream", Long.valueOf(inputStream));
        c.put("pinDecryption", Long.valueOf(pinDecryption));
        c.put("connectionAcquire", Long.valueOf(connectionAcquire));
        c.put("tacacsSecret", Long.valueOf(tacacsSecret));
        c.put("inflateDomainKeys", Long.valueOf(inflateDomainKeys));
        c.put("id_usermap", Long.valueOf(id_usermap));
        c.put("selectDomain", Long.valueOf(selectDomain));
        c.put("decryptTransaction", Long.valueOf(decryptTransaction));
        c.put("unpackagePayload", Long.valueOf(unpackagePayload));
        c.put("cipherInit", Long.valueOf(cipherInit));
        c.put("convertBlocks", Long.valueOf(convertBlocks));
        c.put("readPin", Long.valueOf(readPin));
        c.put("readAESSeed", Long.valueOf(readAESSeed));
        c.put("retrieveDeviceDetailsSql", Long.valueOf(retrieveDeviceDetailsSql));
        c.put("pinSuccess", Long.valueOf(pinSuccess));
        c.put("bads", Long.valueOf(bads));

        c.put("generateCode", Long.valueOf(generateCode));
        c.put("findCurrentSql", Long.valueOf(findCurrentSql));
        c.put("updateExisting", Long.valueOf(updateExisting));
        c.put("insertNew", Long.valueOf(insertNew));

        c.put("writeTacacs", Long.valueOf(writeTacacs));
        c.put("encryptReply", Long.valueOf(encryptReply));
        c.put("writePasscodeBytes", Long.valueOf(writePasscodeBytes));
        c.put("selectEncKeySql", Long.valueOf(selectEncKeySql));
        c.put("createClientKey", Long.valueOf(createClientKey));
        c.put("packagePayload", Long.valueOf(packagePayload));

        c.put("AESEncrypt", Long.valueOf(AESEncrypt));
        c.put("passcodeTX", Long.valueOf(passcodeTX));
  
        return c;
    }
}
