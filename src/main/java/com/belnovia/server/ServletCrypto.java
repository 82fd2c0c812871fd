/*
 * Loads a domain's public/private key pair and the matching key factory for a domain code and
 * crypto type. Raw key bytes are cached in a static map, so later requests skip the database.
 * Callers pass a one-element array that receives the factory; the method returns the keys built
 * from it, or null when the domain or its key rows are not found. clearKeyCache empties the cache,
 * so the next call reads the database again.
 */
package com.belnovia.server;

import com.belnovia.crypto.wCryptoException;
import com.belnovia.crypto.wEncKeys;
import com.belnovia.crypto.wEncKeysFactory;
import com.belnovia.crypto.wJceEncKeysFactory;
import com.belnovia.crypto.wNtruEncKeysFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ServletCrypto
{
    /**
     * Keys have the form sid/type/pub or sid/type/priv; S='ABC' with CT='1' gives 'ABC/1/pub' and
     * 'ABC/1/priv'. The map is shared by all request threads.
     */
    private final static Map<String,byte[]> wDomainKeysMap = new ConcurrentHashMap<String,byte[]>();

    static Logger logger = Logger.getLogger(ServletCrypto.class);

    public static final int CRYPTO_TYPE_NTRU = 0;
    public static final int CRYPTO_TYPE_RSA = 1;

    private ServletCrypto() {}

    /*
     * Resolves the domain code ("S") and cryptotype ("CT") from the request.
     */
    protected static wEncKeys getDomKeyAndFactory(HttpServletRequest req, Connection con,
            wEncKeysFactory wkeyfactoryReturnValue[])
            throws SQLException, wCryptoException
    {
        return getDomKeyAndFactory(req.getParameter("S"), req.getParameter("CT"), con, wkeyfactoryReturnValue);
    }

    protected static wEncKeys getDomKeyAndFactory(
            String sid,
            String cryptoType,
            Connection con,
            wEncKeysFactory wkeyfactoryReturnValue[])
            throws SQLException, wCryptoException {

        logger.debug("getDomKeyAndFactory()");
        // Only the exact string '1' selects RSA; null, '0' or any other value is treated as NTRU.
        int crypto_type = "1".equals(cryptoType) ? CRYPTO_TYPE_RSA : CRYPTO_TYPE_NTRU;
        String hashKey = sid + "/" + crypto_type;
        logger.debug("hashKey: " + hashKey);

        // check if we've already seen this incoming sid
        byte[] domkeyspub = wDomainKeysMap.get(hashKey + '/' + "pub");
        // On a hit a new factory is built on each call; for RSA it uses a fixed algorithm,
        // transformation and 1024-bit size, not the cryptotype table values read on a miss.
        if(domkeyspub != null)
        {
            wEncKeysFactory wkeyfactory;
            if(crypto_type == CRYPTO_TYPE_NTRU)
            {
                wkeyfactory = new wNtruEncKeysFactory();
            }
            else
            {
                wkeyfactory = new wJceEncKeysFactory("RSA", "RSA/ECB/PKCS1PADDING", 1024);
            }
            wkeyfactoryReturnValue[0] = wkeyfactory;
            return wkeyfactory.create(domkeyspub, wDomainKeysMap.get(hashKey + '/' + "priv"));
        } // end if

        // we've never seen this sid -- find our key from the SID
        PreparedStatement pstmt = con.prepareStatement(
            "SELECT id_domain, publickey, privatekey FROM domain WHERE code=?");
        pstmt.setString(1, sid);

        ResultSet rs = pstmt.executeQuery();
        // An unknown domain code returns null and leaves wkeyfactoryReturnValue[0] untouched.
        if (!rs.next()) {
            pstmt.close();
            return null;
        }

        long id_domain = rs.getLong("id_domain");
        byte[] ntruPub = rs.getBytes("PublicKey");
        byte[] ntruPriv = rs.getBytes("PrivateKey");
        pstmt.close();
        logger.debug("loaded the public and private keys for domain: " + id_domain);

        wEncKeysFactory wkeyfactory;
        byte[] pub;
        byte[] priv;
        // True only when cryptoType is '1', so id_ct below is always 1.
        if(!(crypto_type == CRYPTO_TYPE_NTRU) && null != cryptoType)
        {
            int id_ct = Integer.parseInt(cryptoType);
            PreparedStatement ps = con.prepareStatement(
                "SELECT dompublickey, domprivatekey, offlinekeysize FROM domain_keys WHERE (id_domain = ? AND id_cryptotype = ?)");
            ps.setLong(1,id_domain);
            ps.setInt(2,id_ct);

            ResultSet rs1 = ps.executeQuery();

            if (!rs1.next())
            {
                logger.error("no results for domain key lookup!");
                ps.close();
                return null;
            }
            pub = rs1.getBytes(1);
            priv = rs1.getBytes(2);
            // The RSA factory takes its key size from this row.
            int offlinekeysize = rs1.getInt(3);
            ps.close();

            PreparedStatement ps1 = con.prepareStatement(
                "SELECT keyalg, ciphertransformation AS ct FROM cryptotype WHERE id_cryptotype=?");
            ps1.setInt(1, id_ct);
            ResultSet rs2 = ps1.executeQuery();
            if(!rs2.next())
            {
                ps1.close();
                return null;
            }

            String keyalg = rs2.getString("keyalg");
            String ct = rs2.getString("ct");
            ps1.close();
            logger.debug("setting up rsa key factory ...");
            try
            {
                wkeyfactory = new wJceEncKeysFactory(keyalg, ct, offlinekeysize);
            }
            catch(Throwable t)
            {
                // Any failure building the JCE factory, checked or not, is rethrown unchecked.
                throw new RuntimeException(t);
            }
        }
        else
        {
            logger.debug("setting up ntru key factory ...");
            // NTRU uses the key pair stored on the domain row itself.
            wkeyfactory = new wNtruEncKeysFactory();
            pub = ntruPub;
            priv = ntruPriv;
        }

        wEncKeys domKeys = wkeyfactory.create(pub, priv);

        wkeyfactoryReturnValue[0] = wkeyfactory;

        // priv is stored before pub because a hit is detected through the pub entry, so a thread
        // that finds pub also finds priv.
        wDomainKeysMap.put(hashKey + '/' + "priv", priv);
        wDomainKeysMap.put(hashKey + '/' + "pub", pub);
        return domKeys;
    } // end getDomKeyAndFactory()

    /**
     * Until this runs, cached key bytes keep being used even if the database rows change.
     */
    public static void clearKeyCache() {
      wDomainKeysMap.clear();
    }
}
