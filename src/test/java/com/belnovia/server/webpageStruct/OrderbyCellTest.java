/*
 * Checks that OrderbyCell.orderWork turns request parameters into an ORDER BY fragment for the
 * table with the given index. It also sets selected, reverseOrder and href on the sortable cells.
 * JUnit 4 makes a new instance per test, so each test gets new cells.
 */
package com.belnovia.server.webpageStruct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class OrderbyCellTest {
	private final OrderbyCell name = new OrderbyCell("Name", "ddname");
	private final OrderbyCell created = new OrderbyCell("Created", "creation", true);
	private final Cell[] cells = {new Cell("#"), name, created};

	/**
	 * Takes alternating keys and values and stores each value as a one-element array; an odd count
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, String[]> params(String... kv) {
		Map<String, String[]> m = new HashMap<String, String[]>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], new String[] {kv[i + 1]});
		}
		return m;
	}

	@Test
	public void defaultsToFirstColumnAndLinksFlipIt() {
		// With no orderby0 the first sortable cell is chosen. Its link offers reverseOrder0=1 and
		// keeps page=2, while the plain Cell gets no link.
		assertEquals("ddname", OrderbyCell.orderWork(params("page", "2"), cells, 0));
		assertTrue(name.selected);
		assertFalse(created.selected);
		assertTrue(name.href.contains("orderby0=ddname") && name.href.contains("reverseOrder0=1") && name.href.contains("page=2"));
		assertFalse(created.href.contains("reverseOrder0"));
		assertNull(cells[0].href);
	}

	@Test
	public void reverseOrderFlips() {
		// The created cell was built with true, so without reverseOrder1 it sorts DESC and its
		// link offers reverseOrder1=0.
		assertEquals("creation DESC", OrderbyCell.orderWork(params("orderby1", "creation"), cells, 1));
		assertTrue(created.reverseOrder);
		assertTrue(created.href.contains("reverseOrder1=0"));

		// An explicit reverseOrder1=0 gives ascending order, and both hrefs then carry only the
		// orderby1 parameter.
		assertEquals("creation", OrderbyCell.orderWork(params("orderby1", "creation", "reverseOrder1", "0"), cells, 1));
		assertFalse(created.reverseOrder);
		assertEquals("?orderby1=creation", created.href);
		assertEquals("?orderby1=ddname", name.href);
	}
}
