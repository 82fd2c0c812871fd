/*
 * Serves the device side of token registration and passcode issuing against a SQL store. A new
 * device first gets its domain configuration and a fresh device ID from sendDeviceConfig, or only
 * the domain public key from sendPublicKey. getPreRegDomain finds the domain from a
 * pre-registration code and then calls sendDeviceConfig. setDevicePIN or preRegister then decrypts
 * the chosen PIN with the domain keys, stores it AES-encrypted in a new devicemap row, and replies
 * with offline key material. processPasscodeRequest later compares a submitted PIN with that
 * stored value and records a new numeric code in curr_codes. Failures come back as short status
 * byte arrays; successes are packaged with the device key and, when usingAES is set, wrapped again
 * with a seed the client supplies.
 */
package com.belnovia.server;

import com.belnovia.client.TokenClientType;
import com.belnovia.crypto.wCryptoException;
import com.belnovia.crypto.wEncKeys;
import com.belnovia.crypto.wEncKeysFactory;
import com.belnovia.data.UserHelper;
import com.belnovia.data.WiKIDEvent;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.tacacs.TacPlusWriter;
import com.belnovia.util.AESBlockCrypt;
import com.belnovia.util.B64;
import com.belnovia.util.Config;
import com.belnovia.util.keyList;
import com.belnovia.util.wUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Holds only configuration and two token flags. Connections and key objects arrive as method
 * arguments, except in processPasscodeRequest, which takes and releases its own pooled connection.
 */
public class DeviceTransactionExec {
    static Logger logger;
    /**
     * Configuration lookups by name. The TTL entries UnRegDeviceTTL, RegCodeTTL and
     * IncompDeviceTTL are parsed as whole minutes, so a missing or non-numeric entry raises
     * NumberFormatException inside the callers' catch-all and becomes their generic error byte.
     */
    private keyList keys;
    /**
     * When true, request payloads carry a length-prefixed AES seed after the PIN, and each
     * encrypted reply is wrapped a second time with that seed. In sendDeviceConfig it instead
     * means the last 16 bytes of txData are dropped from the device key material.
     */
    boolean usingAES = true;
    /**
     * Set when the calling token declared itself locked. Registration then requires a non-empty,
     * length-prefixed lock code in the payload, and sendDeviceConfig accepts it for domains that
     * demand locked tokens.
     */
    boolean lockedToken = false;
    /**
     * processPasscodeRequest reads this after decryption: when true, devices with no user mapping
     * get an encrypted "0" instead of a passcode.
     */
    private boolean DISABLE_UNREGISTERED_PASSCODES;

    static {
        // Registers the BouncyCastle JCA provider once per class load, before any instance exists,
        // so that digest and random-number lookups made below can be served by it.
        Security.addProvider(new BouncyCastleProvider());
        logger = Logger.getLogger(DeviceTransactionExec.class);
    }

    /** What a used pre_registration_code is overwritten with; it is never a valid code. */
    private final static String REGISTERED = "-- Registered --";

    /**
     * Cache of domain rows keyed by domain code, shared by every instance. It is a
     * ConcurrentHashMap so that request threads can put and clear concurrently. Each value is the
     * six-element array built in processPasscodeRequest, in the order id_domain, maxbads, valid,
     * tacacs flag, lockrequired, clients_allowed.
     */
    private final static ConcurrentHashMap<String, Object[]> domainMap =
            new ConcurrentHashMap<String, Object[]>();

    /**
     * Clears the cached domain values.
     */
    public static void clearDomainMapCache() {
        // processPasscodeRequest always queries the domain table and puts a fresh entry back on
        // its next request for that domain, so clearing loses no data.
        domainMap.clear();
    }

    /**
     * Both feature switches are resolved from keys once, here, and never re-read. The two boolean
     * arguments describe the token behind the current request.
     */
    protected DeviceTransactionExec(keyList keys, boolean usingAES,
                                    boolean lockedToken) {
        this.keys = keys;
        this.usingAES = usingAES;
        this.lockedToken = lockedToken;
        // A null entry counts as false, and the comparison ignores case, so "TRUE" and "true" both
        // enable the switch.
        this.DISABLE_UNREGISTERED_PASSCODES =
                (keys.get("DISABLE_UNREGED_PASSCODES") != null && keys
                        .get("DISABLE_UNREGED_PASSCODES").equalsIgnoreCase(
                                "True"));

        // DENY_UNVALIDATED_REQUESTS is not stored on its own; it only feeds the combined flag
        // below.
        final boolean DENY_UNVALIDATED_REQUESTS =
                (keys.get("DENY_UNVALIDATED_REQUESTS") != null && keys
                        .get("DENY_UNVALIDATED_REQUESTS").equalsIgnoreCase(
                                "True"));

        // Either switch alone is enough. For example, DISABLE_UNREGED_PASSCODES absent and
        // DENY_UNVALIDATED_REQUESTS "True" gives true.
        this.DISABLE_UNREGISTERED_PASSCODES =
                this.DISABLE_UNREGISTERED_PASSCODES || DENY_UNVALIDATED_REQUESTS;
    }

    /**
     * Registration phase 2 binds a PIN to an existing device in one domain. It checks the domain,
     * the device and that no mapping exists yet, then decrypts the payload, stores the encrypted
     * PIN with a new offline key pair, issues a registration code and returns it packaged for the
     * device. Status bytes: 5 for empty input or an SQL error; 6 for an unknown domain or
     * wCryptoException; 10 for an unknown device; 8 when a mapping exists; 9 for an undecryptable
     * payload; 12 for a missing lock code; 11 for a short PIN; 7 otherwise. Returns null when the
     * device has no ckey row.
     */
    protected byte[] setDevicePIN(Long deviceID, String domainCode, byte[] txData,
            Connection con, wEncKeysFactory wkeyfactory, wEncKeys domKeys, String eid) {

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        byte[] ciphertext;
        byte[] AESSeed = null;

        // An empty body cannot hold even the PIN string, so it is refused with 5 before any
        // database work.
        if (txData.length == 0) {
            logger.error("Invalid Device ID in Registration Phase 2: domainCode: " + domainCode
                    + " ,deviceID:" + deviceID);
            return new byte[] {
                    5
            };
        }
        logger.debug("Recieved " + txData.length + " bytes from client.");
        try {
            PreparedStatement pstmt = con.prepareStatement("select id_domain, minPIN from domain where code= ?");
            pstmt.setString(1, domainCode);
            ResultSet rs = pstmt.executeQuery();
            if (!rs.next()) {
                logger.error("Error06: Cannot find the domain client requested: domainCode: "
                        + domainCode + " ,deviceID:" + deviceID + " ,domain:" + domainCode);
                return new byte[] {
                        6
                };
            }

            // id_domain is kept as a BigDecimal, so the same value can be bound with setBigDecimal
            // and concatenated into the devicemap queries.
            BigDecimal domID = rs.getBigDecimal("id_domain");
            int minPIN = rs.getInt("minPIN");

            // One plain Statement serves the existence checks and the final devicemap read-back.
            // Its result set must be used before this Statement runs another query, because JDBC
            // closes a Statement's open ResultSet when it executes again.
            Statement stmt = con.createStatement();

            // The device must already exist from sendDeviceConfig before a PIN can be set.
            if (!stmt.executeQuery("select deviceID from devices where deviceID=" + deviceID).next()) {
                logger.error("Invalid Device ID in Registration Phase 2: domainCode: " + domainCode
                        + " ,deviceID:" + deviceID);
                return new byte[] {
                        10
                };
            }

            // An existing device-domain row means this step already ran, so a second attempt gets
            // 8 instead of adding a duplicate mapping.
            rs = stmt.executeQuery("select id_devicemap from devicemap where (deviceID=" + deviceID
                    + " and domainID=" + domID + ")");

            if (rs.next()) {
                logger.error("Error08: PIN has already been established for this device in this domain: domainCode: "
                        + domainCode + " ,deviceID:" + deviceID + " ,domain:" + domainCode);
                return new byte[] {
                        8
                };
            }

            // The key pair is generated before decryption. A later failure simply drops it, and
            // only a successful insert stores it.
            wEncKeys offlineKeys = wkeyfactory.generatePair();

            logger.debug("PIN :: Recieved " + txData.length + " bytes from client: domainCode: " + domainCode + " ,deviceID:" + deviceID);

            byte[] plaintext;
            try {
                // The body is unpacked with the domain's keys. A wCryptoException here yields 9
                // rather than the method-wide 6.
                plaintext = domKeys.unpackagePayload(txData);
            } catch (wCryptoException e) {
                logger.error("Exception in unpackagepayload:domainCode: " + domainCode + " ,deviceID:" + deviceID, e);
                return new byte[] {
                        9
                };
            }

            logger.debug("Decrypted transaction payload:domainCode: " + domainCode + " ,deviceID:" + deviceID);
            ByteArrayInputStream bais = new ByteArrayInputStream(plaintext);
            DataInputStream dis = new DataInputStream(bais);

            logger.debug("Reading payload: domainCode: " + domainCode + " ,deviceID:" + deviceID);
            // Payload order: the modified-UTF PIN; then, if usingAES, a four-byte length and that
            // many seed bytes; then, if lockedToken, a four-byte length and the lock code bytes.
            String PIN = dis.readUTF();

            if (usingAES) {
                // readBoundedLength rejects a negative length or one larger than the bytes left
                // before the array is allocated. Its IOException lands in the catch-all and
                // returns 7.
                AESSeed = new byte[readBoundedLength(dis)];
                int x = dis.read(AESSeed);
                logger.debug("Read " + x + " bytes of data for AES seed.");
            }

            String tokenLockCode = null;
            // Only inside this block does an IOException map to 12. A missing length field, an
            // out-of-range length or a zero length all count as no lock code.
            if (lockedToken) {
                try {
                    int readLength = readBoundedLength(dis);
                    byte[] b = new byte[readLength];
                    int x = dis.read(b);
                    // With a zero length, reading into the empty array returns 0, so either test
                    // catches an empty lock code.
                    if (x == 0 || b.length == 0) {
                        throw new IOException("The lock code was 0 bytes long.");
                    }
                    // Decoded with the platform default charset and stored as devices.lockcode,
                    // which processPasscodeRequest later compares with the code the device sends.
                    tokenLockCode = new String(b);
                } catch (IOException e) {
                    logger.warn("Token claimed to be locked but sent no lockcode data.", e);
                    return new byte[] {
                            12
                    };
                }
            }

            // The length check comes after decryption and lock-code parsing, so 11 is reported
            // only once those steps succeed. For example, minPIN 4 with PIN "123" gives 11.
            if (PIN.length() < minPIN) {
                logger.warn("PIN length less than minimum for this domain. domainCode: " + domainCode + " ,deviceID:" + deviceID + " , Length: " + PIN.length());
                return new byte[] {
                        11
                };
            }

            // The PIN is zero-padded to 64 bytes before encryption. Default-charset PIN bytes
            // longer than 64 make arraycopy throw, and the call returns 7. processPasscodeRequest
            // trims the decrypted value, which removes these zero bytes.
            byte[] padPIN = new byte[64];
            System.arraycopy(PIN.getBytes(), 0, padPIN, 0, PIN.getBytes().length);

            // The storage key is the first 16 bytes of the domain's exported public key.
            // processPasscodeRequest derives its decryption key the same way, so changing this
            // would leave stored PINs unreadable there.
            byte[] aesKeyDBSeed = new byte[16];
            System.arraycopy(domKeys.exportPubKey(), 0, aesKeyDBSeed, 0, aesKeyDBSeed.length);

            byte[] cipherPIN = AESBlockCrypt.AESEncrypt(aesKeyDBSeed, padPIN);

            // A new mapping starts with bads and offs at 0 and disable_cause -1. init_expire is
            // now plus UnRegDeviceTTL minutes.
            pstmt = con.prepareStatement("insert into devicemap (deviceID, domainID, PIN, offKeyPub, offKeyPriv, bads, offs, init_expire, disable_cause) values (?,?,?,?,?,0,0,?,-1)");

            pstmt.setLong(1, deviceID);
            pstmt.setBigDecimal(2, domID);
            pstmt.setBytes(3, cipherPIN);
            pstmt.setBytes(4, offlineKeys.exportPubKey());
            pstmt.setBytes(5, offlineKeys.exportPrivKey());

            // Example: UnRegDeviceTTL "30" gives 30 * 60000L = 1,800,000 ms. The L suffix keeps
            // the multiplication in long.
            long now = new java.util.Date().getTime();
            pstmt.setTimestamp(6, new Timestamp(now
                    + (Integer.parseInt(keys.get("UnRegDeviceTTL")) * 60000L)));

            pstmt.execute();

            logger.debug("Running Query..." );
            // Reads back the id_devicemap just created. This result set stays open on stmt while
            // updStmt, a separate statement, runs.
            rs = stmt.executeQuery("select id_devicemap from devicemap where deviceID="
                    + deviceID + " and domainID=" + domID);

            // The device row gets the lock code (null for unlocked tokens) and the same
            // UnRegDeviceTTL expiry. The expiry is computed from a new clock reading, so it can
            // differ from the devicemap expiry by a few milliseconds.
            PreparedStatement updStmt = con.prepareStatement("update devices set lockcode = ?, init_expire = ?, last_activity = 'now' where deviceid = ?");
            updStmt.setString(1, tokenLockCode);
            updStmt.setTimestamp(2, new Timestamp(new java.util.Date().getTime()
                    + Integer.parseInt(keys.get("UnRegDeviceTTL")) * 60000L));
            updStmt.setLong(3, deviceID);
            updStmt.execute();

            logger.debug("Ran Query");

            // If the read-back finds no row, no registration code is issued and the packaged reply
            // is empty.
            if (rs.next()) { // this gets the regcode for the return message

                // The registration code is a random signed long, so it can be negative. Its
                // decimal text is what the device receives.
                long regCode = SecureRandom.getInstance("SHA1PRNG").nextLong();

                MessageDigest hash = MessageDigest.getInstance("SHA1");
                // The same code is reduced twice, once with each digest, and both strings are
                // stored. A new MessageDigest instance is fetched for the second variant.
                String regcode_sha1 = processRegcode (regCode, hash, domKeys);
                hash = MessageDigest.getInstance("SHA256");
                String regcode_sha256 = processRegcode (regCode, hash, domKeys);

                logger.info("Issued registration code " + regcode_sha1 + " / " + regcode_sha256 + " to deviceID " + deviceID);

                // tempregcodes links both derived strings to the new mapping, with an expiry of
                // RegCodeTTL minutes and the caller's eid.
                PreparedStatement p = con.prepareStatement("insert into tempregcodes (regcode"
                        + ", regcode256, id_devicemap, expiration, embedded_id ) values (?,?,?,?,?)");
                p.setString(1, regcode_sha1);
                p.setString(2, regcode_sha256);
                p.setBigDecimal(3, rs.getBigDecimal(1));

                p.setTimestamp(4, new Timestamp(new java.util.Date().getTime()
                        + (Integer.parseInt(keys.get("RegCodeTTL")) * 60000L)));

                p.setString(5, eid);
                p.execute();

                // Reply plaintext: the decimal regCode as UTF, then the offline public key bytes,
                // then the int 256.
                dout.writeUTF(regCode + "");
                offlineKeys.writePubKeyBytes(dout);
                // key size field
                dout.writeInt(256);
            }

            // The reply is packaged with the ckey that sendDeviceConfig stored. A device row
            // without it returns null instead of a status byte.
            pstmt = con.prepareStatement("select ckey from devices where deviceID= ?");
            pstmt.setLong(1, deviceID);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                byte[] key = rs.getBytes("ckey");
                ciphertext = wkeyfactory.create(key, null).packagePayload(
                        bout.toByteArray());
            } else
                return null;
            // The AES layer goes on after the device-key packaging, so the device removes it
            // first, using the seed it sent.
            if (usingAES) {
                ciphertext = AESBlockCrypt.AESEncrypt(AESSeed, ciphertext);
            }

            // bout is reused for the output: reset drops the plaintext, and writing through dout
            // leaves only the ciphertext, with no length prefix.
            bout.reset();
            dout.write(ciphertext, 0, ciphertext.length);
        } catch (SQLException sqle) {
            logger.error("SQLException while setting PIN.", sqle);
            return new byte[] {
                    5
            };
        } catch (wCryptoException wce) {
            logger.error("wCryptoException while setting PIN.", wce);
            return new byte[] {
                    6
            };
        } catch (Throwable e) {
            logger.error("Caught Exception while setting PIN.", e);
            return new byte[] {
                    7
            };
        }
        // Reached only on success, when bout holds nothing but the ciphertext.
        return bout.toByteArray();
    }

    /**
     * Hashes the decimal text of the code followed by the domain's exported public key. It then
     * sums each digest byte raised to the sixth power, starting from 1, and passes the total to
     * wUtil.b62. digest() resets md, and each caller passes a new instance.
     */
    private String processRegcode (long regCode, MessageDigest md, wEncKeys domKeys) {
        md.update(Long.toString(regCode).getBytes(), 0, Long.toString(regCode).getBytes().length); // encode the original regCode with Hash type
        md.update(domKeys.exportPubKey(), 0, domKeys.exportPubKey().length); // Add on the Domain PubKey to get the Cert Hash of Regcode
        byte[] regHash = md.digest();
        // The even power makes negative bytes count positively: byte -2 adds 64 and byte 3 adds
        // 729. Each byte adds at most 128^6 = 2^42, so 20 SHA1 bytes or 32 bytes stay far below
        // Long.MAX_VALUE.
        long total = 1;
        for (byte aRegHash : regHash) {
            total = total + (long) Math.pow(aRegHash, 6);
        }

        return wUtil.b62(total);
    }

    /**
     * The pre-registration path into registration phase 1: the device sends a pre-registration
     * code instead of naming a domain. The method decrypts the code and the token's key material,
     * finds the domain that owns the code, switches to that domain's keys, sets the DomainCode
     * response header and continues in sendDeviceConfig. The wkeyfactory and domKeys arguments are
     * replaced before use. Returns text "4" for an unknown or used code, 2 for SQL errors and 3
     * for crypto or read errors.
     */
    protected byte[] getPreRegDomain(HttpServletRequest request, byte[] txData, Connection con, wEncKeysFactory wkeyfactory,
                                     wEncKeys domKeys, int id_cryptotype, long clientType, HttpServletResponse response) {
        String domaincode = null;
        try {
            wEncKeysFactory[] wkeyfactoryOut = new wEncKeysFactory[1];
            // The first keys come from the request itself, since the target domain is not known
            // until the code is read.
            domKeys = ServletCrypto.getDomKeyAndFactory(request, con, wkeyfactoryOut);
            wkeyfactory = wkeyfactoryOut[0];

            logger.debug("Decrypting pre-registration code ");
            byte[] plaintext = domKeys.unpackagePayload(txData);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(plaintext));
            // Payload order: the UTF pre-registration code, then a four-byte length and the
            // token's key material. That material replaces txData for sendDeviceConfig.
            String registrationCode = dis.readUTF();
            logger.debug("Pre-registration code decrypted and extracted");
            // A length outside 0 to the remaining byte count raises IOException, which is answered
            // with 3.
            int ptLen = readBoundedLength(dis);
            txData = new byte[ptLen];
            dis.read(txData);
            logger.debug("Token crypto material extracted");

            PreparedStatement pstmt = con.prepareStatement("select code from pre_registration, full_domain "
                    + "where full_domain.id_domain = pre_registration.id_domain and pre_registration_code= ?");
            pstmt.setString(1, registrationCode);
            ResultSet rs = pstmt.executeQuery();
            // After preRegisterUser a used code no longer matches any row. This check also refuses
            // a request that sends the REGISTERED marker itself, which would otherwise match every
            // used row.
            if (rs.next() && !REGISTERED.equals(registrationCode)) {
                domaincode = rs.getString("code");
                logger.debug("Token is pre-registerd for domain code " + domaincode);
            } else {
                logger.error("Could not find configuration for domain "
                        + "referenced by prereg code" + registrationCode
                        + " on this server.");
                // The reply is the single character '4' in the default charset, not the byte value
                // 4 used by the numeric codes.
                return "4".getBytes();
            }
            wEncKeysFactory[] wkeyfactoryOut1 = new wEncKeysFactory[1];
            // Keys are reloaded for the resolved domain and the CT request parameter, so the
            // domain public key sent back later belongs to that domain.
            domKeys = ServletCrypto.getDomKeyAndFactory(domaincode, request.getParameter("CT"), con, wkeyfactoryOut1);
            wkeyfactory = wkeyfactoryOut1[0];

            // Set domain code in headers
            response.setHeader("DomainCode", domaincode);

        } catch (SQLException e) {
            logger.error("SQLException while sending pre-reg domain "
                    + "configuration", e);
            return new byte[] {
                    2
            };
        } catch (wCryptoException e) {
            logger.error("wCryptoException while sending pre-reg "
                    + "domain configuration", e);
            return new byte[] {
                    3
            };
        } catch (IOException e) {
            logger.error("IOException while reading pre-reg data", e);
            return new byte[] {
                    3
            };
        }

        // Reached only on success; every failure path above has already returned, so domaincode is
        // set here.
        return sendDeviceConfig(domaincode, txData, con, wkeyfactory,
                domKeys, id_cryptotype, clientType);
    }

    /**
     * Registration phase 1. It applies the domain's token rules, creates a devices row with a
     * fresh ID and the device key, and replies with the domain configuration packaged for that
     * key, followed by the domain public key. Status bytes: 5 for missing key material or a
     * failing createStatement; text "4" for an unknown domain; 0x76, 0x70 and 0x75 for the token
     * rules; 2 for SQL errors; 3 for crypto errors; 4 otherwise.
     */
    protected byte[] sendDeviceConfig(String domainCode, byte[] txData,
            Connection con, wEncKeysFactory wkeyfactory, wEncKeys domKeys, int id_cryptotype, long clientType) {

        // With usingAES the last 16 bytes of txData are not key material. For example, 300 bytes
        // give a 284-byte devPub, and 16 or fewer give 0 and status 5.
        byte[] devPub = usingAES ? new byte[Math.max(txData.length - 16, 0)] : new byte[txData.length];
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        ResultSet domRs;
        byte[] ciphertext;

        logger.debug("Beginning send device configuration for domain "
                + domainCode);

        if (devPub.length == 0) {
            logger
                    .error("Received no txData data from client (Client error: 5)");
            return new byte[] {
                    5
            };
        }
        logger.debug("Recieved " + txData.length + " bytes from client.");
        System.arraycopy(txData, 0, devPub, 0, devPub.length);
        logger.debug("devPub.length: " + devPub.length);

        try {
            // Only generateID uses stmt. A failure creating it goes to the outer handler and
            // returns 5.
            Statement stmt = con.createStatement();
            try {
                PreparedStatement domPstmt =
                        con.prepareStatement("select ddname, minPIN, valid, code, "
                                + "registered_url, lockrequired, clients_allowed from domain where code= ?");
                domPstmt.setString(1, domainCode);

                domRs = domPstmt.executeQuery();
                if (domRs.next()) {
                    // Only the exact value 2034 takes this branch. There a token passes if it is
                    // locked or its clientType passes validateClientType; otherwise it gets 0x76.
                    boolean eitherLockedOrWireless = domRs.getLong("clients_allowed") == 2034L;
                    if (eitherLockedOrWireless) {
                        if (!lockedToken &&
                                !TokenClientType.validateClientType(clientType, domRs.getLong("clients_allowed"))) {
                            logger.warn("Domain requires either a locked or wireless token: " + domainCode);
                            return new byte[] {0x76};
                        }
                    } else {
                        // For every other value the lock rule and the client-type rule are checked
                        // in that order. An unlocked token in a lock-required domain therefore
                        // gets 0x70 even if its type would also fail.
                        if (domRs.getBoolean("lockrequired") && !lockedToken) {
                            logger.warn("Unlocked token attempted to register for domain "
                                    + domainCode);
                            return new byte[] {0x70};
                        }
                        if (!TokenClientType.validateClientType(clientType, domRs.getLong("clients_allowed"))) {
                            logger.warn("Non-wireless token attmepted to register in wireless-only domain " + domainCode);
                            return new byte[] {0x75};
                        }
                    }
                } else {
                    logger.error("Could not find configuration for domain "
                            + domainCode + " on this server.");
                    return "4".getBytes();
                }

                // generateID draws random IDs until one is unused, and the row is inserted right
                // after.
                long deviceID = generateID(stmt);

                PreparedStatement devPstmt = con.prepareStatement("insert into devices (deviceID, ckey, id_cryptotype, init_expire, client_type, last_activity) values (?, ?, ?, ?, ?, 'now')");
               
                devPstmt.setLong(1, deviceID);
                devPstmt.setBytes(2, devPub);
                // A zero or negative id_cryptotype is stored as SQL NULL.
                if (0 < id_cryptotype) {
                    devPstmt.setInt(3, id_cryptotype);
                } else {
                    devPstmt.setNull(3, Types.INTEGER);
                }

                // Example: IncompDeviceTTL "10" gives an init_expire 600,000 ms from now.
                long now = new java.util.Date().getTime();
                devPstmt.setTimestamp(4, new Timestamp(now
                        + (Integer.parseInt(keys.get("IncompDeviceTTL")) * 60000L)));
                // clientType goes through its decimal text into an int, so a value outside the int
                // range throws NumberFormatException and returns 4.
                devPstmt.setInt(5, Integer.parseInt(clientType + ""));

                devPstmt.execute();
                logger
                        .debug("DeviceID " + deviceID
                                + " generated and added to the DB.");

                // Plaintext order the device reads: ddname, minPIN, valid, the deviceID as decimal
                // text, then registered_url. writeUTF throws on a null ddname or registered_url,
                // which ends in 4.
                dout.writeUTF(domRs.getString("ddname"));
                dout.writeInt(domRs.getInt("minPIN"));
                dout.writeInt(domRs.getInt("valid"));
                dout.writeUTF(deviceID + "");
                dout.writeUTF(domRs.getString("registered_url"));

                logger.debug("Located domain configuration for domain "
                        + domainCode);

                if (wkeyfactory == null)
                    logger.error("wkeyfactory is null!!");

                // The device key is built from devPub, the same bytes stored as ckey, so later
                // replies from setDevicePIN and preRegister are packaged for the same key.
                wEncKeys devCryptoKey = wkeyfactory.create(devPub, null);

                logger
                        .debug("Successfully created encryption key from "
                                + "device key material.");
                ciphertext = devCryptoKey
                        .packagePayload(bout.toByteArray());
                logger.debug("Encrypted payload.");

                // After the reset, the output is a four-byte ciphertext length, the ciphertext, a
                // four-byte length, then the domain public key. setDevicePIN, by contrast, sends
                // the raw ciphertext.
                bout.reset();
                dout.writeInt(ciphertext.length);
                dout.write(ciphertext, 0, ciphertext.length);
                // the client also gets the public key of the domain
                dout.writeInt(domKeys.exportPubKey().length);
                dout.write(domKeys.exportPubKey(), 0,
                        domKeys.exportPubKey().length);

                logger.debug("Payload: " + B64.encodeBytes(bout.toByteArray()));

                logger.info("New device" + deviceID + " added to server.");

            } catch (SQLException sqle) {
                logger.error("SQLException while sending domain "
                        + "configuration", sqle);
                return new byte[] {
                        2
                };
            } catch (wCryptoException wce) {
                logger.error("wCryptoException while sending domain "
                        + "configuration", wce);
                return new byte[] {
                        3
                };
            } catch (Throwable e) {
                logger.error("Exception while sending domain "
                        + "configuration", e);
                return new byte[] {
                        4
                };
            }
        } catch (SQLException SQLE) {
            // Only createStatement can reach this outer handler; SQL errors inside the inner block
            // were already answered with 2.
            logger.error("SQLException while closing db connection in "
                    + "senddeviceconfig", SQLE);
            return new byte[] {
                    5
            };
        }
        return bout.toByteArray();
    }
    
    /**
     * Key-exchange step. It checks that the domain exists and the factory is present, passes
     * txData to wkeyfactory.create, then returns the domain's exported public key as raw bytes
     * with no length prefix. Nothing is written to the database. Status bytes: 5 for empty input
     * or a failing createStatement; text "4" for an unknown domain; text "-1" for a missing
     * factory; 2 for SQL errors; 3 for crypto errors; 4 otherwise.
     */
    protected byte[] sendPublicKey(String domainCode, byte[] txData,
            Connection con, wEncKeysFactory wkeyfactory, wEncKeys domKeys, int id_cryptotype, long clientType) {

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        ResultSet domRs;

        logger.debug("Beginning key exchange. Using initial key for domain "
                + domainCode);

        if (txData.length == 0) {
            logger
                    .error("Received no txData data from client (Client error: 5)");
            return new byte[] {
                    5
            };
        }
        logger.debug("Recieved " + txData.length + " bytes from client.");

        try {
            con.createStatement();
            try {
                PreparedStatement domPstmt =
                        con.prepareStatement("select ddname, minPIN, valid, code, "
                                + "registered_url, lockrequired, clients_allowed from domain where code= ?");
                domPstmt.setString(1, domainCode);

                domRs = domPstmt.executeQuery();
                if (!domRs.next()) {
                    logger.error("Could not find configuration for domain " + domainCode
                            + " on this server.");
                    return "4".getBytes();
                }

                // Unlike sendDeviceConfig, which only logs this case, a null factory returns
                // before any key work.
                if (wkeyfactory == null) {
                    logger.error("wkeyfactory is null!!");
                    return "-1".getBytes();
                }

                wkeyfactory.create(txData, null);

                logger
                        .debug("Successfully created encryption key from "
                                + "device key material.");
                // return the domain's public key
                dout.write(domKeys.exportPubKey(), 0,
                        domKeys.exportPubKey().length);

            } catch (SQLException sqle) {
                logger.error("SQLException while sending domain "
                        + "public key", sqle);
                return new byte[] {
                        2
                };
            } catch (wCryptoException wce) {
                logger.error("wCryptoException while sending domain "
                        + "public key", wce);
                return new byte[] {
                        3
                };
            } catch (Throwable e) {
                logger.error("Exception while sending domain "
                        + "public key", e);
                return new byte[] {
                        4
                };
            }
        } catch (SQLException SQLE) {
            logger.error("SQLException while closing db connection in "
                    + "sendPublicKey", SQLE);
            return new byte[] {
                    5
            };
        }
        return bout.toByteArray();
    }

    /**
     * Returns a random long not yet present as devices.deviceID, drawn from SHA1PRNG. If the
     * algorithm is unavailable the result is 0; on an SQL error it is the last value drawn. Both
     * cases are only logged.
     */
    private long generateID(Statement stmt) {
        SecureRandom sr;
        long id = 0;
        try {
            sr = SecureRandom.getInstance("SHA1PRNG");
            id = sr.nextLong();
            // draw new ids until one is not in use
            ResultSet rs = stmt.executeQuery("select id_devices from devices where deviceID=" + id);
            while (rs.next()) {
                id = sr.nextLong();
                rs = stmt.executeQuery("select id_devices from devices where deviceID=" + id);
            }
        } catch (NoSuchAlgorithmException e) {
            logger.error("Error in Registration Phase 1", e);
        } catch (SQLException e) {
            logger.error("DB Error in Registration Phase 1", e);

        }
        return id;
    }

    /**
     * Online passcode request. Reads the domain code S and the device ID D from the request, takes
     * a pooled connection, and checks the device, the domain, the lock code and the PIN. On
     * success it stores a fresh code in curr_codes and returns it encrypted for the device; a
     * wrong PIN increments the bad counter and may disable the mapping. Each step's duration is
     * added to a StatsCounter field. The finally block hands the connection back even on early
     * returns.
     */
    public byte[] processPasscodeRequest(byte[] txData, HttpServletRequest request) {
        Connection con = null;

        String domainCode = request.getParameter("S");
        long deviceID;

        try {
            // A missing or non-numeric D gets 101 before any connection is taken, since
            // Long.parseLong also throws NumberFormatException for null.
            deviceID = Long.parseLong(request.getParameter("D"));
        } catch (NumberFormatException nfe) {
            logger.error(
                    "Invalid DeviceID Format During Online Passcode Request", nfe);
            return new byte[] {
                    101
            };
        }

        try {
            byte[] AESSeed = null;
            Timer connectionAcquireTimer = Timer.getTimer();
            con = PooledConnectionManager.getConnection();
            StatsCounter.connectionAcquire += connectionAcquireTimer.complete();
            logger.debug("Got database connection");

            // rstmp stays on its own Statement. The domain lookup below uses a separate
            // PreparedStatement, so the device row is still readable when it is checked.
            ResultSet rstmp = con.createStatement().executeQuery("select ckey, lockcode from devices where devices.deviceid="
                    + deviceID);

            Timer inflateDomainKeysTimer = Timer.getTimer();

            wEncKeysFactory[] wkeyfactoryOut = new wEncKeysFactory[1];
            // Domain keys are chosen from the request, the same way getPreRegDomain starts.
            wEncKeys domKeys = ServletCrypto.getDomKeyAndFactory(request, con, wkeyfactoryOut);
            wEncKeysFactory wkeyfactory = wkeyfactoryOut[0];

            StatsCounter.inflateDomainKeys += inflateDomainKeysTimer.complete();

            if (rstmp.next()) {
                wEncKeys clientKey;
                byte[] ckey = rstmp.getBytes("ckey");
                // A null lockcode becomes the empty string. The stored code is trimmed, as the
                // code the device sends is trimmed below.
                String dbLockcode = rstmp.getString("lockcode") == null ? "" : rstmp.getString("lockcode").trim();

                Timer createWencKeysTimer = Timer.getTimer();
                // The client key is created before the domain is checked; a wCryptoException here
                // falls to the outer handler and returns 0x72.
                clientKey = wkeyfactory.create(ckey, null);
                StatsCounter.createClientKey += createWencKeysTimer.complete();

                logger.debug("Loaded domain keys");

                Timer selectDomainTimer = Timer.getTimer(); 
                // row is: id_domain, maxbads, valid, tacacs, lockrequired, clients_allowed
                Object[] values = new Object[6];
                // The domain row is read fresh on every request and then stored in domainMap.
                PreparedStatement pstmt = con.prepareStatement(
                        "select id_domain, maxbads, valid, tacacs, lockrequired, clients_allowed "
                      + " from domain where code= ?");
                pstmt.setString(1, domainCode);
                ResultSet rs = pstmt.executeQuery();
                if (rs.next()) {
                    values[0] = rs.getLong("id_domain");
                    values[1] = rs.getInt("maxbads");
                    values[2] = rs.getInt("valid");
                    values[3] = (rs.getInt("tacacs") == 1);
                    values[4] = rs.getBoolean("lockrequired");
                    values[5] = rs.getLong("clients_allowed");
                    // The array goes into the shared cache before the lock check, so even a
                    // refused request refreshes the cached row.
                    domainMap.put(domainCode, values);

                    long id_domain = (Long)values[0];
                    int maxbads = (Integer)values[1];
                    int ttl = (Integer)values[2];
                    boolean tacacsDomain = (Boolean)values[3];
                    boolean lockRequired = (Boolean)values[4];
                    long clients_allowed = (Long)values[5];

                    // 2034 & 0x7f0 is 2032, which is positive, so the lock condition below is
                    // false exactly when clients_allowed is 2034. For any other value,
                    // lockrequired alone decides.
                    boolean eitherLockedOrWireless = clients_allowed == 2034L;
                    // The same test is repeated after decryption to decide whether a lock code is
                    // read. A request that passes here with lck=1 is therefore also held to the
                    // stored lock code.
                    if (lockRequired && (!eitherLockedOrWireless || (clients_allowed & 0x7f0L) <= 0)) {
                        // a locked domain requires the lck=1 parameter
                        if (request.getParameter("lck") == null || !request.getParameter("lck").equals("1")) {
                            logger.warn("Unlocked device " + deviceID + " requesting pass code for locked domain " + domainCode);
                            return new byte[] {0x70};
                        }
                    }

                    StatsCounter.selectDomain += selectDomainTimer.complete();

                    Timer tacacsSecretTimer = Timer.getTimer();
                    // The TACACS secret is read on every request for a known domain, before
                    // decryption. It is used only when a code is issued in a tacacs domain.
                    String tacacsSecret = TacPlusWriter.getTacacsSecret(con.createStatement());
                    StatsCounter.tacacsSecret += tacacsSecretTimer.complete();

                    byte[] plaintext;
                    String PIN;

                    Timer decryptTransactionTimer = Timer.getTimer();
                    try {
                        Timer unpackagePayloadTimer = Timer.getTimer();
                        // Decryption errors inside this block return 0x6c, while crypto errors
                        // elsewhere return 0x72 from the outer handler.
                        plaintext = domKeys.unpackagePayload(txData);
                        StatsCounter.unpackagePayload += unpackagePayloadTimer.complete();
                        logger.debug("Decrypted client transaction");

                        Timer readPinTimer = Timer.getTimer();
                        ByteArrayInputStream bais = new ByteArrayInputStream(plaintext);
                        DataInputStream dis = new DataInputStream(bais);

                        // Payload order: the UTF PIN; then, if usingAES, a four-byte length and
                        // the seed; then, for lock-checked domains, the lock code as UTF.
                        // Registration sends the lock code length-prefixed instead.
                        PIN = dis.readUTF();
                        StatsCounter.readPin += readPinTimer.complete();
                        logger.debug("Read PIN from transaction");

                        Timer readAESSeedTimer = Timer.getTimer();
                        if (this.usingAES) {
                            AESSeed = new byte[readBoundedLength(dis)];
                            int x = dis.read(AESSeed);
                            logger.debug("Read " + x + " bytes for AESSeed");
                        }
                        StatsCounter.readAESSeed += readAESSeedTimer.complete();

                        if (lockRequired && (!eitherLockedOrWireless
                                || (clients_allowed & 0x7f0L) <= 0)) {
                            String devLockcode = dis.readUTF();
                            // Both sides are trimmed. A mismatch returns 0x70, the same byte as a
                            // missing lck flag.
                            if (!dbLockcode.equals(devLockcode.trim())) {
                                logger.warn("Device " + deviceID + " requesting pass code with lockcode that did not match registration lockcode for domain " + domainCode);
                                return new byte[] {0x70};
                            } else
                                logger.debug("Read " + devLockcode.length() + " bytes for lockcode");
                        }
                    } catch (wCryptoException e) {
                        logger.error("Error decrypting data in passcode request", e);
                        return new byte[] {0x6c};
                    }
                    StatsCounter.decryptTransaction += decryptTransactionTimer.complete();

                    // This runs after decryption, so the "0" reply can be packaged with the device
                    // key and the seed.
                    if (this.DISABLE_UNREGISTERED_PASSCODES) {
                        Timer id_usermapTimer = Timer.getTimer();
                        // -1 means no full_usermap row exists for any mapping of this device, in
                        // any domain, not only this one.
                        long id_usermap = getId_Usermap(deviceID, con);
                        StatsCounter.id_usermap += id_usermapTimer.complete();

                        if (id_usermap == -1L) {
                            logger.debug("Returning 0 to unregistered device");
                            return encryptDataForTX("0", AESSeed, clientKey);
                        }
                    }

                    Timer retrieveDeviceDetailsSql = Timer.getTimer();
                    // Only mappings with status 1 in this domain qualify; the else branch tells
                    // disabled mappings from missing ones.
                    pstmt =
                            con.prepareStatement("select id_devicemap,PIN,deleted, bads from full_devicemap"
                                    + " where domainid = ? and deviceID = ? and status=1");
                    pstmt.setLong(1, id_domain);
                    pstmt.setLong(2, deviceID);

                    ResultSet devDomRs = pstmt.executeQuery();
                    StatsCounter.retrieveDeviceDetailsSql += retrieveDeviceDetailsSql.complete();
                    if (devDomRs.next()) {
                        // A deleted mapping gets 0x6d, the same byte as an unknown device.
                        if (devDomRs.getBoolean("deleted")) {
                            logger.error("Passcode request from deleted device - DeviceID: " + deviceID);
                            return new byte[] {0x6d};
                        }
                        long id_devicemap = devDomRs.getLong("id_devicemap");
                        byte[] pinBytes = devDomRs.getBytes("PIN");
                        int bads = devDomRs.getInt("bads");
                        String dbPIN;

                        Timer pinDecryptionTimer = Timer.getTimer();
                        // Mirrors the encryption at registration: the AES key is the first 16
                        // bytes of the domain public key.
                        byte[] aesKeyDBSeed = new byte[16];
                        System.arraycopy(domKeys.exportPubKey(), 0, aesKeyDBSeed, 0, aesKeyDBSeed.length);
                        byte[] plainPIN = AESBlockCrypt.AESDecrypt(aesKeyDBSeed, pinBytes);
                        dbPIN = new String(plainPIN, 0, plainPIN.length).trim();
                        StatsCounter.pinDecryption += pinDecryptionTimer.complete();

                        Timer pinSuccessTimer = Timer.getTimer();
                        if (PIN.equals(dbPIN)) {
                            logger.debug("Submitted PIN verified");
                            // reset the bad attempt counter only when it is set
                            Timer badsTimer = Timer.getTimer();
                            if (bads != 0)
                                con.createStatement().execute("UPDATE full_devicemap set bads=0 where id_devicemap=" + id_devicemap);
                            StatsCounter.bads += badsTimer.complete();

                            Timer generateCodeTimer = Timer.getTimer();

                            // generateCode yields a number from 99999 to 999999.
                            int code = generateCode();

                            StatsCounter.generateCode += generateCodeTimer.complete();

                            Timer findCurrentSqlTimer = Timer.getTimer();
                            // Earlier codes for this mapping are deleted first, so after this
                            // request the mapping holds only the new code.
                            pstmt = con.prepareStatement("delete from curr_codes where id_devicemap= ?");
                            pstmt.setLong(1, id_devicemap);
                            pstmt.execute();
                            StatsCounter.findCurrentSql += findCurrentSqlTimer.complete();
	    				
                            Timer insertNewTimer = Timer.getTimer();
                            logger.debug("Inserting new valid passcode for device" + deviceID);
                            pstmt = con.prepareStatement("insert into curr_codes (code,creation,expire,id_devicemap) values (?,'now',?,?)");
                            pstmt.setInt(1, code);
                            long now = new java.util.Date().getTime();
                            // valid is taken as seconds here: valid 60 gives an expiry of now plus
                            // 60,000 ms.
                            pstmt.setTimestamp(2, new Timestamp(now + (ttl * 1000)));
                            pstmt.setLong(3, id_devicemap);
                            pstmt.executeUpdate();
                            StatsCounter.insertNew += insertNewTimer.complete();

                            Timer writeTacacsTimer = Timer.getTimer();
                            // For tacacs domains the whole tacacs.conf under BASEPATH is
                            // rewritten, after the new code row is inserted.
                            if (tacacsDomain)
                                TacPlusWriter.write(Config.getValue("BASEPATH") + "private/tacacs.conf", con, tacacsSecret);
                            StatsCounter.writeTacacs += writeTacacsTimer.complete();

                            // Example: code 482913 with valid 60 and withTTL=1 gives the reply
                            // text "482913/60"; any other withTTL value gives "482913".
                            String parameters = "1".equals(request.getParameter("withTTL"))
                                    ? "/" + ttl : "";
	
                            logger.info("Issued passcode to device " + deviceID);
                            Timer encryptReplyTimer = Timer.getTimer();
                            byte[] b = encryptReply(code, AESSeed, parameters, clientKey);
                            StatsCounter.encryptReply += encryptReplyTimer.complete();

                            StatsCounter.pinSuccess += pinSuccessTimer.complete();
                            return b;

                        } else { // PIN does not match what is in DB
                            // increment bads by 1 for user
                            logger.info("Recieved bad passcode request. Incrementing bad attempt counter on device " + deviceID);
                            // status 0 disables the mapping. With maxbads 3, a wrong PIN at bads 2
                            // keeps status 1 and sets bads to 3; the next wrong PIN sees 3 < 3 as
                            // false and sets status 0.
                            int status = 0;
                            if (bads < maxbads)
                                status = 1;
                            else
                                logger.info("Device " + deviceID
                                        + " disabled due to bad passcode attempts.");
                            // bads is incremented through a subquery on the stored value, not from
                            // the bads read earlier. disable_date and disable_cause are written on
                            // every failed attempt, whether or not status changes.
                            pstmt = con.prepareStatement( "UPDATE devicemap set bads=((SELECT bads from devicemap "
                              + "where id_devicemap= ?)+1), status= ?, disable_date='now', disable_cause= ? "
                              + "where id_devicemap= ?");
                            pstmt.setLong(1, id_devicemap);
                            pstmt.setInt(2, status);
                            pstmt.setInt(3, Constant.getDisableCauseIntValue(Constant.DisableCause.BAD_ATTEMPTS));
                            pstmt.setLong(4, id_devicemap);
                            pstmt.executeUpdate();

                            // Only the attempt that disables the mapping is reported, as event
                            // type 2 for the user mapped to it. A failure while reporting is
                            // logged and does not change the 0x68 reply.
                            if (status == 0) {
                                try {
                                    WiKIDEventReporter wer = new WiKIDEventReporter();
                                    WiKIDEvent event = new WiKIDEvent(2, UserHelper.getUserByDeviceMapPK(con, id_devicemap), new Date());
                                    wer.report(event);
                                    wer.close();
                                } catch (Exception e) {
                                    logger.error(e,e);
                                }
                            }

                            return new byte[] {0x68};
                        }
                    } else {
                        // With no active mapping, this reads devicemap regardless of status. A
                        // status of 0 gives 0x6f, any other status 0x71, and no row at all 0x74.
                        pstmt = con.prepareStatement("select status,id_devicemap,id_domain from devicemap,domain"
                                + " where domain.id_domain=devicemap.domainID and code= ? and deviceID= ?");
                        pstmt.setString(1, domainCode);
                        pstmt.setLong(2, deviceID);
                        devDomRs = pstmt.executeQuery();
                        if (devDomRs.next()) {
                            if (devDomRs.getInt(1) == 0) {
                                logger.info("Passcode request from disabled device: " + deviceID);
                                return new byte[] {0x6f};
                            } else {
                                logger.error("Cant find device " + deviceID + " in domain: " + domainCode);
                                return new byte[] {0x71};
                            }
                        } else {
                            logger
                                    .info("Passcode request from unknown device: " + deviceID
                                            + " Most likely this deveice was deleted or never completed the registration process.");
                            return new byte[] {0x74};
                        }
                    }
                } else {
                    logger.error("Cant find the domain client "
                            + "requested: " + domainCode);
                    return new byte[] {0x66};
                }
            } else {
                logger.error("Passcode request from unrecognized device - DeviceID: " + deviceID
                        + " Most likely this token has been deleted from this server.");
                return new byte[] {0x6d};
            }
        } catch (wCryptoException wce) {
            logger.error("Crypto error while generating code", wce);
            return new byte[] {0x72};
        } catch (Throwable e) {
            e.printStackTrace();
            logger.error("Error generating code", e);
            return new byte[] {0x73};
        } finally {
            // closeConnection receives null when getting the pooled connection itself failed.
            PooledConnectionManager.closeConnection(con);
        }
    }

    /**
     * Packages the UTF-encoded string with the device key and, under usingAES, wraps it with the
     * seed. The output is the raw ciphertext with no length prefix, the same framing encryptReply
     * uses.
     */
    private byte[] encryptDataForTX(String data, byte[] AESSeed, wEncKeys key) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        dout.writeUTF(data);
        byte[] ciphertext = key.packagePayload(bout.toByteArray());

        if (usingAES)
            ciphertext = AESBlockCrypt.AESEncrypt(AESSeed, ciphertext);
        logger.debug("ciphertext length: " + ciphertext.length);
        bout.reset();
        dout.write(ciphertext, 0, ciphertext.length);

        return bout.toByteArray();
    }

    /**
     * Same framing as encryptDataForTX, applied to the passcode text code+parms, with each stage
     * timed into StatsCounter.
     */
    private byte[] encryptReply(int code, byte[] AESSeed, String parms, wEncKeys key) throws IOException,
            SQLException, wCryptoException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        byte[] ciphertext;

        Timer writePasscodeBytesTimer = Timer.getTimer();
        // The code and its optional "/ttl" suffix travel together as one UTF string.
        dout.writeUTF(code + parms);
        StatsCounter.writePasscodeBytes += writePasscodeBytesTimer.complete();

        Timer packagePayloadTimer = Timer.getTimer();
        ciphertext = key.packagePayload(bout.toByteArray());
        StatsCounter.packagePayload += packagePayloadTimer.complete();

        Timer AESEncryptTimer = Timer.getTimer();
        if (usingAES) {
            ciphertext = AESBlockCrypt.AESEncrypt(AESSeed, ciphertext);
        }
        StatsCounter.AESEncrypt += AESEncryptTimer.complete();

        logger.debug("ciphertext length: " + ciphertext.length);
        bout.reset();
        dout.write(ciphertext, 0, ciphertext.length);

        return bout.toByteArray();
    }

    /**
     * Reads a four-byte length and accepts it only if 0 <= len <= available(). Every caller reads
     * from a ByteArrayInputStream, where available() is exactly the bytes left: with 20 remaining,
     * a length of 16 passes and 21 throws IOException.
     */
    private static int readBoundedLength(DataInputStream dis) throws IOException {
        int len = dis.readInt();
        if (len < 0 || len > dis.available()) {
            throw new IOException("Invalid length field in payload: " + len);
        }
        return len;
    }

    /**
     * Draws ints from a new SecureRandom and keeps only one between 99999 and 999999 inclusive.
     * That range covers about 900,001 of 2^32 values, so roughly 4,772 draws are expected per
     * code.
     */
    private int generateCode() {
        int code;
        Random r = new SecureRandom();

        code = r.nextInt();

        while (code < 99999 || code > 999999)
            code = r.nextInt();

        return code;
    }

    /**
     * Returns the id_usermap of the first user mapping found for any devicemap row of the device,
     * or -1 when none exists. An SQLException is rethrown unchecked and reaches the caller's
     * catch-all, giving 0x73.
     */
    private long getId_Usermap(long deviceID, Connection con) {
        try {
            ResultSet rs = con.createStatement().executeQuery(
                    "select id_usermap from full_usermap where id_devicemap in "
                    + "(select id_devicemap from full_devicemap where deviceid="
                    + deviceID + ")");
            if (rs.next())
                return rs.getLong("id_usermap");
            else
                return -1L;
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Pre-registration form of phase 2. It works like setDevicePIN, but the payload starts with a
     * pre-registration code, and on success the user named in pre_registration is created for the
     * new mapping and the code is used up. Replies carry an int status, a UTF message and key
     * bytes, packaged by encryptPreRegReply. Bare status bytes mean the same as in setDevicePIN:
     * 5, 6, 10, 8, 9, 0xc, 0xb and 7.
     */
    public byte[] preRegister(long deviceID, String domainCode, byte[] txData,
            Connection con, wEncKeysFactory wkeyfactory, wEncKeys domKeys) {

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        byte[] AESSeed = null;
        HashMap<String, Object> preRegData;

        if (txData.length == 0) {
            logger.error("Invalid Device ID in Pre-Registration Phase 2: domainCode: " + domainCode
                    + " ,deviceID:" + deviceID);
            return new byte[] {
                    5
            };
        }

        logger.debug("Recieved " + txData.length + " bytes from client.");

        try {

            long id_devicemap = -1;

            PreparedStatement pstmt = con.prepareStatement("select id_domain, minPIN from domain where code= ?");
            pstmt.setString(1, domainCode);
            ResultSet rs = pstmt.executeQuery();
            if (!rs.next()) {
                logger.error("Error06: Cannot find the domain client requested: domainCode: "
                        + domainCode + " ,deviceID:" + deviceID + " ,domain:" + domainCode);
                return new byte[] {
                        6
                };
            }

            BigDecimal domID = rs.getBigDecimal("id_domain");
            int minPIN = rs.getInt("minPIN");

            Statement stmt = con.createStatement();

            // Same checks in the same order as setDevicePIN; the device must already exist.
            if (stmt.executeQuery("select deviceID from devices where deviceID=" + deviceID)
                    .next() == false) {
                logger.error("Invalid Device ID in Pre-Registration Phase 2: domainCode: " + domainCode
                        + " ,deviceID:" + deviceID);
                return new byte[] {
                        10
                };
            }

            rs = stmt.executeQuery("select id_devicemap from devicemap where (deviceID=" + deviceID
                    + " and domainID=" + domID + ")");

            if (rs.next()) {
                logger.error("Error07: PIN has already been established for this device in this domain: domainCode: "
                        + domainCode + " ,deviceID:" + deviceID + " ,domain:" + domainCode);
                return new byte[] {
                        8
                };
            }

            // Generated before decryption but stored only on the success path; the invalid-code
            // reply does not carry it.
            wEncKeys offlineKeys = wkeyfactory.generatePair();

            logger.debug("PIN :: Recieved " + txData.length
                    + " bytes from client: domainCode: " + domainCode + " ,deviceID:" + deviceID);

            byte[] plaintext;
            try {

                plaintext = domKeys.unpackagePayload(txData);

            } catch (wCryptoException e) {

                logger.error("Exception in unpackagepayload:domainCode: " + domainCode + " ,deviceID:" + deviceID, e);
                return new byte[] {
                        9
                };
            }

            logger.debug("Decrypted transaction payload:domainCode: " + domainCode + " ,deviceID:" + deviceID);
            ByteArrayInputStream bais = new ByteArrayInputStream(plaintext);
            DataInputStream dis = new DataInputStream(bais);

            logger.debug("Reading payload: domainCode: " + domainCode + " ,deviceID:" + deviceID);
            // Payload order: the UTF pre-registration code, the UTF PIN, then the length-prefixed
            // seed under usingAES and the length-prefixed lock code under lockedToken.
            String preRegCode = dis.readUTF();

            logger.debug("Checking pre-registration code is valid: " + preRegCode);
            String PIN = dis.readUTF();

            if (usingAES) {
                AESSeed = new byte[readBoundedLength(dis)];
                int x = dis.read(AESSeed);
                logger.debug("Read " + x + " bytes of data for AES seed.");
            }

            // The code is checked only after the seed is read, so even the invalid-code reply can
            // be AES-wrapped. On that path the lock code is never read.
            preRegData = checkPRC(preRegCode, con);

            if (preRegData == null) {

                // The invalid-code reply is -301, a message, and an int 0 in place of key bytes.
                // Nothing is written to the database on this path.
                dout.writeInt(-301);
                dout.writeUTF("Registration code not valid");
                dout.writeInt(0);

                return encryptPreRegReply(con, deviceID, wkeyfactory, bout,
                        AESSeed, dout);

            }

            // Reached only with a valid pre-registration code; from here the flow matches
            // setDevicePIN.
            String tokenLockCode = null;
            if (lockedToken) {
                try {
                    int readLength = readBoundedLength(dis);
                    byte[] b = new byte[readLength];
                    int x = dis.read(b);
                    if (x == 0 || b.length == 0)
                        throw new IOException("The lock code was 0 bytes long.");
                    tokenLockCode = new String(b);
                } catch (IOException e) {
                    logger.warn(
                            "Token claimed to be locked but sent no lockcode data.", e);
                    return new byte[] {
                            0xc
                    };
                }
            }

            // The length check comes after the code and lock-code checks. For example, minPIN 6
            // with a 5-character PIN gives 0xb.
            if (PIN.length() < minPIN) {
                logger.warn("PIN length less than minimum for this domain."
                        + "domainCode: " + domainCode + " ,deviceID:"
                        + deviceID + " , Length: " + PIN.length());
                return new byte[] {
                        0xb
                };
            }

            // Same 64-byte padding and 16-byte key derivation as setDevicePIN;
            // processPasscodeRequest depends on both.
            byte[] padPIN = new byte[64];

            System.arraycopy(PIN.getBytes(), 0, padPIN, 0, PIN.getBytes().length);

            byte[] aesKeyDBSeed = new byte[16];
            System.arraycopy(domKeys.exportPubKey(), 0, aesKeyDBSeed, 0, aesKeyDBSeed.length);

            byte[] cipherPIN = AESBlockCrypt.AESEncrypt(aesKeyDBSeed, padPIN);

            // Unlike setDevicePIN, no disable_cause is set, and init_expire uses a fixed offset of
            // 561600000000 ms instead of a configured TTL.
            pstmt = con.prepareStatement("insert into devicemap (deviceID, domainID, PIN, offKeyPub, offKeyPriv, bads, offs, init_expire) values (?,?,?,?,?,0,0,?)");
            pstmt.setLong(1, deviceID);
            pstmt.setBigDecimal(2, domID);
            pstmt.setBytes(3, cipherPIN);
            pstmt.setBytes(4, offlineKeys.exportPubKey());
            pstmt.setBytes(5, offlineKeys.exportPrivKey());

            long now = new java.util.Date().getTime();
            pstmt.setTimestamp(6, new Timestamp(now + 561600000000L));

            pstmt.execute();

            logger.debug("Updating database with PIN value...");

            // id_devicemap stays -1 if the read-back finds nothing, which selects the failure
            // reply below.
            rs = stmt.executeQuery("select id_devicemap from devicemap where deviceID="
                    + deviceID + " and domainID=" + domID);

            if (rs.next()) {
                id_devicemap = rs.getLong("id_devicemap");
            }

            PreparedStatement devUpdt = con.prepareStatement("update devices set " +
                    "lockcode = ?, init_expire = ?, last_activity = 'now' where deviceid = ?");
            devUpdt.setString(1, tokenLockCode);
            // Computed from a new clock reading with the same fixed offset as the devicemap row.
            long expire = (new java.util.Date().getTime()) + 561600000000L;
            devUpdt.setTimestamp(2, new Timestamp(expire));
            devUpdt.setLong(3, deviceID);
            devUpdt.execute();

            logger.debug("PIN set in DB for deviceID:" + deviceID);

            // Pre-register the user
            logger.debug("Pre-registering user: "
                    + preRegData.get("temp_name") + " with deviceID: "
                    + deviceID);

            // Runs before the reply is built. An SQLException from it returns 5 instead of a
            // packaged reply, and a null temp_name ends in 7.
            preRegisterUser(preRegData, con, id_devicemap);

            // The success reply is int 0, "Registration Succeeded" and the offline public key;
            // otherwise it is -1, "Registration Failed" and an int 0.
            if (id_devicemap != -1) {

                dout.writeInt(0);
                dout.writeUTF("Registration Succeeded");
                offlineKeys.writePubKeyBytes(dout);

            } else {
                dout.writeInt(-1);
                dout.writeUTF("Registration Failed");
                dout.writeInt(0);

            }

            return encryptPreRegReply(con, deviceID, wkeyfactory, bout,
                    AESSeed, dout);

        } catch (SQLException sqle) {
            logger.error("SQLException while setting PIN.", sqle);
            return new byte[] {
                    5
            };
        } catch (wCryptoException wce) {
            logger.error("wCryptoException while setting PIN.", wce);
            return new byte[] {
                    6
            };
        } catch (Throwable e) {
            logger.error("Caught Exception while setting PIN.", e);
            return new byte[] {
                    7
            };
        }
    }

    /**
     * Inserts a full_usermap row with bads 0 and status 1 for the given mapping, then reads its id
     * back. If found, the id is recorded on the pre_registration row and the code there is
     * replaced with REGISTERED. If the read-back finds nothing, the code is left as it was and
     * still passes checkPRC.
     */
    private void preRegisterUser(HashMap<String, Object> preRegData, Connection con,
            long id_devicemap) throws SQLException {

        // create the user from temp_name, then mark the pre-registration code as used

        PreparedStatement pstmt;
        pstmt = con.prepareStatement("insert into full_usermap (id_devicemap, userid, bads, status) values (?, ?, 0, 1)");
        pstmt.setLong(1, id_devicemap);
        pstmt.setString(2, preRegData.get("temp_name").toString());
        pstmt.execute();

        long id_usermap = -1;
        // Comparing upper(userid) with the upper-cased temp_name makes the read-back ignore case.
        PreparedStatement p = con.prepareStatement("select id_usermap from full_usermap"
                        + " where upper(full_usermap.userid)= ? and id_devicemap= ?");
        p.setString(1, preRegData.get("temp_name").toString().toUpperCase());
        p.setLong(2, id_devicemap);
        ResultSet rs = p.executeQuery();

        if (rs.next())
            id_usermap = rs.getLong("id_usermap");

        else
            return;

        // The row is found by its current code, so preRegData must still hold the original value.
        // After this update, checkPRC and getPreRegDomain no longer find that code.
        p = con.prepareStatement("update pre_registration set pre_registration_code= ? , id_usermap= ? where pre_registration_code= ?");
        p.setString(1, REGISTERED);
        p.setLong(2, id_usermap);
        p.setString(3, preRegData.get("pre_registration_code").toString());
        p.execute();
    }

    /**
     * Returns the pre_registration row for a code as a map holding id_pre_registration,
     * id_usermap, temp_name, pre_registration_code and email_address. Returns null when no row
     * matches or the code is the REGISTERED marker. An SQLException becomes a RuntimeException
     * carrying only its message, which preRegister answers with 7.
     */
    private HashMap<String, Object> checkPRC(String preRegCode, Connection con) {
        try {

            PreparedStatement pstmt = con.prepareStatement("select * from pre_registration where pre_registration_code= ?");
            pstmt.setString(1, preRegCode);
            ResultSet rs = pstmt.executeQuery();
            if (!rs.next() || REGISTERED.equals(preRegCode))
                return null;
            else {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("id_pre_registration", rs
                        .getString("id_pre_registration"));
                map.put("id_usermap", rs.getLong("id_usermap"));
                map.put("temp_name", rs.getString("temp_name"));
                map.put("pre_registration_code", rs
                        .getString("pre_registration_code"));
                map.put("email_address", rs.getString("email_address"));

                return map;
            }

        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Finishes a preRegister reply. It packages what dout has written into bout with the device's
     * ckey, wraps the result with the seed under usingAES, and rewrites bout to hold only that
     * ciphertext. bout and dout must be the pair the caller wrote to. Returns null when the device
     * row is missing.
     */
    private byte[] encryptPreRegReply(Connection con, long deviceID,
            wEncKeysFactory wkeyfactory, ByteArrayOutputStream bout,
            byte[] AESSeed, DataOutputStream dout) throws IOException,
            SQLException, wCryptoException {

        PreparedStatement pstmt = con.prepareStatement("select ckey from devices where deviceID= ?");
        pstmt.setLong(1, deviceID);
        ResultSet rs = pstmt.executeQuery();
        if (rs.next()) {
            byte[] ciphertext;
            byte[] key = rs.getBytes("ckey");
            ciphertext = wkeyfactory.create(key, null).packagePayload(
                    bout.toByteArray());
            if (usingAES) {
                ciphertext = AESBlockCrypt.AESEncrypt(AESSeed, ciphertext);
            }
            // Reset drops the plaintext, so the returned bytes are the ciphertext alone, with no
            // length prefix.
            bout.reset();
            dout.write(ciphertext, 0, ciphertext.length);

            return bout.toByteArray();

        } else
            return null;

    }

}
