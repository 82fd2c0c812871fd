package com.belnovia.server.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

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
        List<PreRegistration> prs = t.getPreRegistrations();
        assertEquals(2, prs.size());
        assertEquals("jdoe", prs.get(0).getUserID());
        assertEquals("123123", prs.get(0).getPreregistrationCode());
        assertEquals("000000001", prs.get(0).getDomainCode());
        assertTrue(prs.get(0).isSuccessful());
        assertNull(prs.get(0).getMessage());
        assertEquals("a&b<c>", prs.get(1).getUserID());
        assertFalse(prs.get(1).isSuccessful());
        assertEquals("exists & kept", prs.get(1).getMessage());
    }
}
