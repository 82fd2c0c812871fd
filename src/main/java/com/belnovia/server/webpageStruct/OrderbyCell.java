package com.belnovia.server.webpageStruct;

import com.belnovia.server.QueryStringUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
* OrderbyCell extends the Cell object with sorting information for a column header.
*/
public class OrderbyCell extends Cell {
    public String orderbyField;
    public boolean selected = false;
    /**
     * selected and reverseOrder are reset and then set by orderWork on each call.
     */
    public boolean reverseOrder = false;
    /**
     * The direction used when this column is first chosen or no reverse parameter is given.
     */
    public boolean defaultReverseOrder = false;

    public OrderbyCell (String bodyParam, String orderbyFieldParam, boolean reverseOrderParam) {
        super(bodyParam);
        orderbyField = orderbyFieldParam;
        defaultReverseOrder = reverseOrderParam;
    }

    public OrderbyCell (String bodyParam, String orderbyFieldParam) {
        this(bodyParam, orderbyFieldParam, false);
    }

    /**
    * orderWork(Map, Cell[], int) creates the column list
    * of an <code>ORDER BY</code> clause which can then be 
    * appended to a SQL statement. It also sets the HREF attribute
    * of the "cells" parameter (which is organized to match the 
    * column headers for a table). This allows a list to be appended
    * to the query String.
    *
    * @param rMap request parameter map. Used to determine if the 
    * list needs to be sorted.
    * @param cells - Cell[] - of the column headers that have the capability to be sorted.
    * Any object which wants to support ordering must be wrapped by the
    * OrderbyCell object.
    * @param tablenum the identifier used to keep multiple paged tables seperate
    *
    * @return sql - String which can be appended to the query
    */
    public static String orderWork(Map rMap, Cell[] cells, int tablenum) {
        // The tablenum suffix keeps sort parameters of several tables on one page apart. For
        // example, tablenum 2 reads orderby2 and reverseOrder2.
        String reverseParam = "reverseOrder" + tablenum;
        String fieldParam = "orderby" + tablenum;
        
        String field = null;
        boolean reverse = false;
        // Links are built in scratchMap, while the requested sort is still read from rMap.
        Map scratchMap = QueryStringUtils.clone(rMap);
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] instanceof OrderbyCell) {
                OrderbyCell ocell = (OrderbyCell) cells[i];
                String orderbyField = ocell.orderbyField;
                // Each column's link starts without a reverse flag, so following it sorts that
                // column in its default direction.
                scratchMap.remove(reverseParam); // remove reverseOrder from previous sort

                scratchMap.put(fieldParam,orderbyField);
                ocell.href = "?" + QueryStringUtils.buildQueryString(scratchMap);
                ocell.selected = false;
                ocell.reverseOrder = false;

                // When no orderby is requested, the first OrderbyCell becomes the sort column.
                // Only the first matching cell is selected.
                if (null == field &&
                    (null == QueryStringUtils.getParam(rMap, fieldParam) ||
                     QueryStringUtils.getParam(rMap, fieldParam).equals(orderbyField))) {
                        field = orderbyField;
                        ocell.selected = true;

                        if (null == QueryStringUtils.getParam(rMap, reverseParam)) {
                            reverse = ocell.defaultReverseOrder;

                        } else {
                            // Any value other than "1" means not reversed.
                            reverse = QueryStringUtils.getParam(rMap, reverseParam).equals("1");
                        }

                        ocell.reverseOrder = reverse;
                        // When the current direction is the default, the selected column's link
                        // flips it. For example, a default of false gives a link with
                        // reverseOrder=1. When the direction is already flipped, the link omits
                        // the flag and so returns to the default.
                        if (reverse == ocell.defaultReverseOrder) {
                            scratchMap.put(reverseParam, (reverse ? "0" : "1"));
                            ocell.href = "?" + QueryStringUtils.buildQueryString(scratchMap);
                        }
                }
            }
        }

        // When no OrderbyCell matches, field stays null and reverse stays false, so null is
        // returned.
        String orderbyString = field;
        
        if (reverse) {
            // For example, field "ddname" reversed gives "ddname DESC".
            orderbyString += " DESC";
        }
        
        return orderbyString;
    }


    public static String orderWork(HttpServletRequest request, Cell[] cells, int tablenum) {
        return orderWork(request.getParameterMap(), cells, tablenum);
    }

    /**
    * orderWork(HttpServletRequest, Cell[]) creates the column list
    * of an <code>ORDER BY</code> clause which can then be 
    * appended to a SQL statement. It also sets the HREF attribute
    * of the "cells" parameter (which is organized to match the 
    * column headers for a table). This allows a list to be appended
    * to the query String.
    *
    * @param request HttpServletRequest whose parameter list is used to determine if the 
    * list needs to be sorted.
    * @param cells - Cell[] - of the column headers that have the capability to be sorted.
    * Any object which wants to support ordering must be wrapped by the
    * OrderbyCell object.
    *
    * @return sql - String which can be appended to the query
    */
    public static String orderWork(HttpServletRequest request, Cell[] cells) {
        return orderWork(request, cells, 0);
    }


}
