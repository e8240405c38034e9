/*
 * Passes isEmpty, avoidNull and the phone checks straight to MyUtil, and adds a decimal formatter.
 */
package com.common.utils;

import com.obrelio.mobile.utils.MyUtil;

import java.math.BigDecimal;

/** The checks that MyUtil holds, under the name the common code uses. */
public class CUtil {
	public static boolean isEmpty(Object o) {
		return MyUtil.isEmpty(o);
	}

	public static String avoidNull(Object o) {
		return MyUtil.avoidNull(o);
	}

	public static boolean checkCellError(String str) {
		return MyUtil.checkCellError(str);
	}

	public static boolean checkHomePhoneError(String str) {
		return MyUtil.checkHomePhoneError(str);
	}

	/** d rounded half up to the given number of decimal digits, e.g. (116.40739, 4) gives "116.4074". */
	public static String doubleToStr(double d, int digits) {
		// BigDecimal.valueOf takes the double's shortest decimal text, so 2.675 at two digits
		// rounds to 2.68. Fewer digits are padded with zeros, so (1.5, 3) gives "1.500", and
		// toPlainString never uses exponent form.
		return BigDecimal.valueOf(d).setScale(digits, BigDecimal.ROUND_HALF_UP).toPlainString();
	}
}
