package com.belnovia.server.webpageStruct;

/**
 * One navigation entry: a head label, body text and a link target. The two-argument constructor
 * leaves head null.
 */
public class NavTableOption {
    public String head;
    public String body;
    public String href;

    public NavTableOption(String headParam, String bodyParam, String hrefParam) {
        head = headParam;
        body = bodyParam;
        href = hrefParam;
    }

    public NavTableOption(String bodyParam, String hrefParam) {
        this (null, bodyParam, hrefParam);
    }
}
