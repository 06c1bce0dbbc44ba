/*
 * Formats dates as yyyy-MM-dd'T'HH:mm:ss text in the default time zone. The input is either a
 * java.sql.Date or a string in that same pattern, which is parsed and formatted again. A parse
 * failure is logged through LookerUtils and gives null.
 */
package com.raltaro.api.utils;

import com.raltaro.bi.looker.LookerUtils;

import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DateUtils {

	private static final Logger logger = Logger.getLogger(DateUtils.class);
	
	public static String getDateInStringFormat (Date date) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
	}
	
	public static String getDateInStringFormat (String date) {
		try {
			// Parsing stops at the first text that does not fit, so trailing characters are
			// ignored. The lenient parser also rolls out-of-range fields over: month 13 of 2020
			// becomes January 2021.
			java.sql.Date startDate = new java.sql.Date(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(date).getTime());
			DateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			return dfDate.format(startDate);
		} catch ( ParseException p) {
			LookerUtils.logMessage(p, p.getMessage(), Level.ERROR);
			return null;
		} 
	}
	
	public static String getDateTimeInStringFormat (String date) {
		try {
			java.sql.Date startDate = new java.sql.Date(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(date).getTime());
			DateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			return dfDate.format(startDate);
		} catch ( ParseException p) {
			LookerUtils.logMessage(p, p.getMessage(), Level.ERROR);
			return null;
		} 
	}
}
