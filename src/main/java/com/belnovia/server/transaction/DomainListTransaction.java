package com.belnovia.server.transaction;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Lists every domain as a name mapped to its code, loaded from the database or parsed from a
 * domain-list element, and writes them back out as transaction XML.
 */
public class DomainListTransaction implements WiKIDTransaction {

	public static final int type = WiKIDTransaction.DOMAINS;	
	static Logger logger = Logger.getLogger(DomainListTransaction.class);
	
	/**
	 * Maps each domain name to its domain code; a repeated name keeps only the last code put.
	 */
	private Hashtable<String, String> domain_list = new Hashtable<String, String>();
	
	
	public DomainListTransaction() {
		super();
	
	}

	
	public DomainListTransaction(Element dataElement) {
		this.domain_list = makeDomainList(dataElement.getChild("domain-list"));
 	}
	
	

	@Override
	public String toXml() {

            String s = "<transaction>" +
                "<type>" + type + "</type>" +
                "<data>" +
                "<domain-list>" +
                    domainListToXml() +
                "</domain-list>" +
                "</data>" +
            "</transaction>".replaceAll("\n", "");
        s += "\n";
		return s;
	}
	
	
	private String domainListToXml() {
	    StringBuffer sb = new StringBuffer();
	    
	    // Keys come out in Hashtable iteration order, which need not match the name order used in
	    // load.
	    for (String k : domain_list.keySet()) {
	        sb.append("<domain><name>").append(k).append("</name>").append("<domaincode>").append(domain_list.get(k))
	            .append("</domaincode></domain>");
	    }
	    
	    return sb.toString();
	    
	}
	
	public void load(Connection con) {
		// Clearing first means the map holds only the current rows after a reload.
		this.domain_list.clear();
		try (Statement stmt = con.createStatement()) {
			ResultSet rs = stmt.executeQuery("SELECT ddname,code from domain" +
			" order by ddname asc");
			while (rs.next()) {
				// Hashtable rejects null keys and values, so a null ddname or code throws a
				// NullPointerException; that is not an SQLException and is not caught here.
				this.domain_list.put(rs.getString(1),rs.getString(2));
			}
		} catch (SQLException sqle) { logger.error(sqle,sqle); }
	}
	
	private Hashtable<String, String> makeDomainList(Element e) {
		Hashtable<String, String> ht = new Hashtable<String, String>();
		
		for (Element el : (List<Element>) e.getChildren()) {
		    // Each child must have name and domaincode children, or getChild returns null and this
		    // throws.
		    ht.put(el.getChild("name").getValue(), el.getChild("domaincode").getValue());
		}
		
		return ht;
	}


	public Hashtable<String, String> getDomain_list() {
		return domain_list;
	}


	public void setDomain_list(Hashtable<String, String> domain_list) {
		this.domain_list = domain_list;
	}

}
