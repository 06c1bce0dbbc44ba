/*
 * Checks that DateUtils.getDateInStringFormat cuts an ISO timestamp string or a java.sql.Date to
 * the second, with midnight for a date, and gives null for text in another format.
 */
package com.raltaro.api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Date;

import org.junit.jupiter.api.Test;

class DateUtilsTest {

	@Test
	void datesAreFormattedToTheSecond() {
		assertEquals("2024-03-05T07:08:09", DateUtils.getDateInStringFormat("2024-03-05T07:08:09.000+00:00"));
		assertEquals("2024-03-05T00:00:00", DateUtils.getDateInStringFormat(Date.valueOf("2024-03-05")));
		assertNull(DateUtils.getDateInStringFormat("5 March 2024"));
	}
}
