/*
 * Sends any GET to the URL in the RedirectServletURL context init parameter, or answers 404 when
 * that parameter is not set.
 */
package com.belnovia.openid;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Webapps dont allow for a redirect from something in the root....
 */
public class Redirect extends HttpServlet {

    protected void doGet(
            HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException {

        //get app's context
        ServletContext ctx = request.getSession().getServletContext();
        // Read from the context's init parameters, not the servlet's own.
        String redirectTo = ctx.getInitParameter("RedirectServletURL");
        if (redirectTo != null) {
            response.sendRedirect(redirectTo);
        } else {
            // Sets only the status, with no body.
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
