/*
 * Judges password strength in three steps: a length bound, then every pattern in the first array
 * must match, then none of the patterns in the second array may match. A null password always
 * fails.
 */
package com.selmeria.shmarathon.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 判断是否是弱密码
 */
public class CheckPasswordUtil {
	//  须同时包含数字、字母和其他字符，长度8到30位
	private static final String[] REG_RULE = {"^(?=.*[0-9])(?=.*[a-zA-Z])(?=.*[^a-zA-Z0-9]).{8,30}$"};
	// 三位以上重复字符
	private static final String REG_STRONG = "(.)\\1{2,}";
	// 三位以上数字或字母
	private static final String[] REG_RULE_= {"\\d{3,}|[a-zA-Z]{3,}"}; 
	
	/**
	 * 用于判断密码是否符合强弱规则(前两个规定了长度，第三个是指规律)
	 * 8:最小长度  16:最大长度  2：规则数量
	 * @param pwd 待测试字符串
	 * @return true:待测试字符串符合规则 false:待测试字符串不符合规则
	 */
	public static boolean checkPwd(String pwd){
		// Length 8–16 is checked before REG_RULE's own 8–30 bound, e.g. "ab1!ab1!" passes, while
		// "abc123!@" fails because "abc" is a run of three letters.
		return check(pwd, 8, 16, REG_RULE, REG_RULE_, 2);
		
	}
	
	public static boolean check(String str, int minLength,int maxLength,
		String[] rules,String[] rules_, int version) {
		if(str == null){
			return false;
		}
		if (str.length() >= minLength && str.length() <= maxLength) {
			return check(str, rules,rules_, version);
		} else {
			return false;
		}
	}

	public static boolean check(String email, String[] rules,String[] rules_,
			int version) {
		int marchCount = 0;
		for (String reg : rules) {
			final Pattern pat = Pattern.compile(reg);
			final Matcher mat = pat.matcher(email);
			// find(0) searches from the start, so unanchored patterns match anywhere in the
			// string.
			if (mat.find(0)) {
				marchCount++;
			}
			if (marchCount >= rules.length) {
				break;
			}
		}
		// 必须满足全部规则
		if (marchCount < rules.length) {
			return false;
		}
		int emailCount = 0;
		// Counts patterns that do not match and returns true once all have failed to match; an
		// empty rules_ array always yields false.
		for(String reg : rules_){
			final Pattern pat = Pattern.compile(reg);
			final Matcher mat = pat.matcher(email);
			if (!mat.find(0)) {
				emailCount++;
			}
			if (emailCount >= rules_.length) {
				return true;
			}
		}
		return false;
	}
}
