package com.lanvebex.evp.messaging.utils;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * Runs MQL commands through the kernel.
 */
public class MqlUtil {

	/**
	 * @param context
	 * @param command MQL command, with $1..$n standing for args
	 * @param args
	 * @return the command's output
	 * @throws EVPMqlException when the kernel reports an error
	 */
	public static String mqlCommand(Context context, String command, String[] args) throws EVPMqlException {
		try {
			return new MQLCommand().executeCommand(context, command, args);
		} catch (MatrixException e) {
			throw new EVPMqlException("MQL command failed : " + command + ". Error : " + e.getMessage(), e);
		}
	}
}
