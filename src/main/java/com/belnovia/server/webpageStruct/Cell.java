package com.belnovia.server.webpageStruct;

/**
 * A table cell with body text and an optional link target, null when the cell has none.
 */
public class Cell {
    public String body;
    public String href;

    public Cell(String bodyParam, String hrefParam) {
        body = bodyParam;
        href = hrefParam;
    }

    public Cell(String bodyParam) {
        this (bodyParam, null);
    }
}
