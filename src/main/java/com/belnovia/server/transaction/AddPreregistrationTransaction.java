/*
 * Carries a set of user preregistrations as a transaction and converts it to and from XML. It can
 * be built from a list, or from a transaction data element that holds an add-preregistration-set
 * element. In that case the override attribute and each child element are read into
 * PreRegistration objects. toXml wraps the transaction type, the override flag and each
 * PreRegistration's own XML in a transaction/data envelope and ends it with a newline.
 */
package com.belnovia.server.transaction;

import com.belnovia.data.PreRegistration;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class AddPreregistrationTransaction implements WiKIDTransaction {
	
	/**
	 * Written into the type element by toXml, so a receiver can tell this transaction from the
	 * other WiKIDTransaction types.
	 */
	public static final int type = WiKIDTransaction.ADDPREREG;	
	static Logger logger = Logger.getLogger(AddPreregistrationTransaction.class);
	
	List<PreRegistration> preRegistrations;
	/**
	 * Stays false unless a constructor, setOverrideExisting or an override attribute in parsed XML
	 * sets it; toXml writes it as the override attribute.
	 */
	boolean overrideExisting = false;
	

	public AddPreregistrationTransaction() {
		super();
	}

	public AddPreregistrationTransaction(List<PreRegistration> preRegistrations) {
		super();
		this.preRegistrations = preRegistrations;
	}

	public AddPreregistrationTransaction(List<PreRegistration> preRegistrations, boolean overrideExisting) {
		super();
		this.preRegistrations = preRegistrations;
		this.overrideExisting = overrideExisting;
	}

	public AddPreregistrationTransaction(Element dataElement) {
		// dataElement must have an add-preregistration-set child; if it does not, getChild returns
		// null and parsing throws a NullPointerException.
		preRegistrations = preRegistrationsFromXML(dataElement.getChild("add-preregistration-set"));
	}
	
	
	/**
	 * Parse the XML in a <add-preregistration-set override="false"> element into a List of PreRegistration objects
	 * 
	 * @param addPreregistrationSetElem
	 */
	private List<PreRegistration> preRegistrationsFromXML(Element addPreregistrationSetElem) {
		String overrideAttributeValue = addPreregistrationSetElem.getAttributeValue("override");
		if (overrideAttributeValue != null) {
			// The Boolean(String) constructor gives true only for "true" in any letter case, so
			// override="yes" reads as false.
			overrideExisting = new Boolean(overrideAttributeValue);
		}
	
		List<PreRegistration> prs = new ArrayList<PreRegistration>();
		
		// Every child is parsed as a preregistration whatever its element name, so the set element
		// should contain only preregistration elements.
		for (Element preregElement : (List<Element>) addPreregistrationSetElem.getChildren()) {
			prs.add(preRegFromXml(preregElement));		
		}
		return prs;
	}
	
	/**
	 * Parse the XML in a <preregistration> element into a PreRegistration object
	 * 
	 *    <preregistration>
         	<result>true</result>
            <user-id>7b8d2a89a99b173f-1665f0420db-e395ebe7437b5f2-1b5861aecc5-1c77b969a994a66</user-id>
            <preregistration-code>123123</preregistration-code>
            <domaincode>blarsh</domaincode>
        </preregistration>
	 *  
	 * @param preregElement
	 */
	private PreRegistration preRegFromXml(Element preregElement) {
		PreRegistration pr = new PreRegistration();
		
		// user-id, preregistration-code and domaincode are required; any of them missing makes
		// getChild return null and this throws.
		pr.setUserID(preregElement.getChild("user-id").getValue());
		pr.setPreregistrationCode(preregElement.getChild("preregistration-code").getValue());
		pr.setDomainCode(preregElement.getChild("domaincode").getValue());
		// result and result-message are optional: without result the entry is marked unsuccessful,
		// and without result-message the message is null.
		pr.setSuccessful(preregElement.getChild("result") != null ? Boolean.parseBoolean(preregElement.getChild("result").getValue()) : false);
		pr.setMessage(preregElement.getChild("result-message") != null ? preregElement.getChild("result-message").getValue() : null);
		
		return pr;
	}
	
	
	/**
	 * @see com.belnovia.server.transaction.WiKIDTransaction#toXml()
	 */
	@Override
	public String toXml() {
	
		String s = 
            "<transaction>" +
            "       <type>" + type + "</type>" + 
            "           <data>" + 
            "               <add-preregistration-set override=\"" + this.overrideExisting + "\">" + 
            
            getPreRegistrationXML() +
            
            "               </add-preregistration-set>" +
            "           </data>" +
            "</transaction>".replaceAll("\n", "");
        
        s += "\n";
		return s;
	}
	
	
	/**
     * @return The XML describing this PreRegistrationSet.
     */
    private String getPreRegistrationXML() {

        // With a null or empty list the set element is written with no children.
        if (preRegistrations == null || preRegistrations.size() == 0) return ""; 
        
        StringBuffer sb = new StringBuffer();
                
        for (PreRegistration pr : preRegistrations) {
            sb.append(pr.toXml());
        }
        
        return sb.toString();
    }


	public List<PreRegistration> getPreRegistrations() {
		return preRegistrations;
	}


	public void setPreRegistrations(List<PreRegistration> preRegistrations) {
		this.preRegistrations = preRegistrations;
	}


	public boolean isOverrideExisting() {
		return overrideExisting;
	}


	public void setOverrideExisting(boolean overrideExisting) {
		this.overrideExisting = overrideExisting;
	}

}
