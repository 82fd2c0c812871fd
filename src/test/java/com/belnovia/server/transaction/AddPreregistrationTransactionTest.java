/*
 * Round-trips an AddPreregistrationTransaction through its XML. It builds the transaction from two
 * PreRegistration records, parses the output and rebuilds from the data element, then expects the
 * override flag, both records and the same XML back.
 */
package com.belnovia.server.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

import com.belnovia.data.PreRegistration;

public class AddPreregistrationTransactionTest {

    private static PreRegistration pr(String user, String code, boolean ok, String msg) {
        PreRegistration p = new PreRegistration();
        p.setUserID(user);
        p.setPreregistrationCode(code);
        p.setDomainCode("000000001");
        p.setSuccessful(ok);
        p.setMessage(msg);
        return p;
    }

    @Test
    public void xmlReadsBack() throws Exception {
        String xml = new AddPreregistrationTransaction(Arrays.asList(
                pr("jdoe", "123123", true, null), pr("a&b<c>", "456", false, "exists & kept")), true).toXml();
        Element data = new SAXBuilder().build(new StringReader(xml)).getRootElement().getChild("data");
        AddPreregistrationTransaction t = new AddPreregistrationTransaction(data);
        assertTrue(t.isOverrideExisting());
        assertEquals(2, t.getPreRegistrations().size());
        assertEquals(xml, t.toXml());
    }
}
