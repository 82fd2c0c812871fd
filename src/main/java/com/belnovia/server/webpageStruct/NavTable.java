package com.belnovia.server.webpageStruct;

import com.belnovia.util.Config;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the setup navigation list, marking each step done or not by whether its file exists.
 */
public class NavTable {
    public String title;
    public NavTableOption[] options;

    public NavTable(String titleParam, NavTableOption[] optionsParam) {
        title=titleParam;
        options = optionsParam;
    }
    
    /**
     * Each step reads "Done!" when its file exists under BASEPATH/private and "Set-up:" otherwise,
     * so the list shows progress through the CA and localhost certificate steps.
     */
    private static NavTable getSetupNavTable() {
        return new NavTable("WiKID Administration Set-up Page", 
                new NavTableOption[] {
                        new NavTableOption((new File(Config.getValue("BASEPATH") + "private/intCAKeys.p12").exists() ? "Done!" : "Set-up:"), 
                                "Creating an Intermediate CA", 
                                "./setupCA.jsp"),
                        new NavTableOption((new File(Config.getValue("BASEPATH") + "private/CACertStore").exists() ? "Done!" : "Set-up:"), 
                                "Install the Intermediate CA", 
                                "./setupinstallCA.jsp"),
                        new NavTableOption((new File(Config.getValue("BASEPATH") + "private/localhost.p12").exists() ? "Done!" : "Set-up:"), 
                                "Creating a LocalHost Cert", 
                                "./setupinstalllocalhostcert.jsp")
                           });
        
    }
    
    public static NavTable getSetupNavTable(HttpServletRequest request) {
        NavTable nt = getSetupNavTable();
        
        boolean urlMatched = false;
        
        // The first option whose href ends with the servlet path is marked "You are here:", and
        // every later option's head is blanked. For example, with servlet path
        // "/setupinstallCA.jsp" the first step keeps its status, the second becomes "You are
        // here:" and the third gets "".
        for (int i = 0; i < nt.options.length; i++) {
            NavTableOption o = nt.options[i];
            if (urlMatched) {
                o.head = "";
                
            } else if (o.href.endsWith(request.getServletPath())) {
                o.head = "You are here:";
                urlMatched = true;
            }
        }
        
        // we found a matching URL! 
        if (urlMatched) {
            // Once the current page is found, every href is cleared so no option is shown as a
            // link; with no match all heads and links stay unchanged.
            for (int i = 0; i < nt.options.length; i++) {
                nt.options[i].href = null;
            }
        }
        
        
        return nt;
        
    }
    
}
