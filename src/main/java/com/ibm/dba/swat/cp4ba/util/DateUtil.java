package com.ibm.dba.swat.cp4ba.util;

import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Date and duration formatting used in log lines and console output.
 */
public class DateUtil {
	private static final String GENERALDATETIMEFORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	public static String convertGeneralDateTime(Date date) {
		return new SimpleDateFormat(GENERALDATETIMEFORMAT).format(date);
	}

	public static String formatDateTime(FileTime fileTime) {
		return convertGeneralDateTime(new Date(fileTime.toMillis()));
	}

	/**
	 * For example 3723004 ms gives "01:02:03.004".
	 */
	public static String convertMillisToString(long millis) {
		return convertMillisToString(millis, false);
	}

	/**
	 * With humanReadable, units of zero in front are left out: 3723004 ms gives "1h 2m 3s 4ms",
	 * 4005 ms gives "4s 5ms"; otherwise "HH:mm:ss.SSS".
	 */
	public static String convertMillisToString(long millis, boolean humanReadable) {
		long ms = millis % 1000;
		long totalSec = millis / 1000;
		long s = totalSec % 60;
		long m = (totalSec / 60) % 60;
		long h = totalSec / 3600;
		if (!humanReadable) {
			return String.format("%02d:%02d:%02d.%03d", h, m, s, ms);
		}
		StringBuilder sb = new StringBuilder();
		if (h > 0) sb.append(h).append("h ");
		if (h > 0 || m > 0) sb.append(m).append("m ");
		if (h > 0 || m > 0 || s > 0) sb.append(s).append("s ");
		return sb.append(ms).append("ms").toString();
	}

	/**
	 * Parses a GraphQL date such as "2023-04-01T10:15:30.000Z" or "2023-04-01T12:15:30+02:00"
	 * into the wall-clock time of the given zone.
	 */
	public static LocalDateTime parseGraphQLDateWithTimezone(ZoneId zoneId, String date) {
		return OffsetDateTime.parse(date).atZoneSameInstant(zoneId).toLocalDateTime();
	}

	/**
	 * The designer reports times as milliseconds since the epoch.
	 */
	public static LocalDateTime convertADSIntegerTimeToLocalDateTime(ZoneId zoneId, long time) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(time), zoneId);
	}
}
