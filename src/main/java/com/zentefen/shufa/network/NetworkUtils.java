/*
 * Helpers for signed, traceable requests. getSignature hashes sorted key=value pairs plus a secret
 * into lowercase hex MD5, and getTransactionId builds a timestamp-plus-random-digit id;
 * OkHttpUtils calls both for each form POST. transitionEntity turns an object's fields into a
 * parameter map, and toURLDecoder decodes percent-encoded text.
 */
package com.zentefen.shufa.network;

import android.os.Build;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public class NetworkUtils {

	public static String getSignature(HashMap<String, Object> paramTreeMap, String secret) throws IOException {
		// The TreeMap orders entries by key, so the result does not depend on HashMap iteration
		// order; for example {b=2, a=1} with secret s hashes "a=1|b=2|s". A null value throws
		// NullPointerException at toString.
		Set<Map.Entry<String, Object>> treeSet = new TreeMap<>(paramTreeMap).entrySet();
		StringBuilder paramStr = new StringBuilder();
		for (Map.Entry<String, Object> entry : treeSet) {
			paramStr.append(entry.getKey()).append("=").append(entry.getValue().toString()).append("|");
		}
		StringBuilder str = paramStr.append(secret);
		byte[] bt;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			bt = md.digest(str.toString().getBytes("UTF-8"));
		} catch (GeneralSecurityException exception) {
			throw new IOException(exception);
		}

		StringBuilder strResult = new StringBuilder();
		for (int i = 0; i < bt.length; i++) {
			String hex = Integer.toHexString(0xff & bt[i]);
			// Pads bytes below 0x10 so each byte gives two characters, such as 0x0a becoming "0a",
			// for 32 characters from the 16-byte digest.
			if (hex.length() == 1) {
				strResult.append("0");
			}
			strResult.append(hex);
		}
		return strResult.toString();
	}

	public static String toURLDecoder(String str) {
		if (str == null || str.equals("")) return "";
		else {
			try {
				// Null, empty or malformed input, such as a lone "%", yields "".
				return URLDecoder.decode(new String(str.getBytes(), "UTF-8"), "UTF-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				e.printStackTrace();
				return "";
			}
		}
	}

	/**
	 * 获取唯一标识
	 */
	public static String getTransactionId() {
		String transactionId = "";
		// On API 26 and above a 17-digit local timestamp comes first, giving 32 characters in
		// total; older versions get only the 15 random digits.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
			//获取当前时间
			transactionId = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").format(LocalDateTime.now());
		}
		//获取15位的随机数
		transactionId = transactionId + getRandomString(15);
		return transactionId;
	}
	/**
	 * 获取指定位数的纯数字随机数字符串
	 *
	 * @param length 长度
	 * @return 随机数字符串
	 */
	private static String getRandomString(int length) {
		Random random = new Random();
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < length; i++) {
			stringBuffer.append("0123456789".charAt(random.nextInt(10)));
		}
		return stringBuffer.toString().toUpperCase();
	}

	/**
	 * Covers the fields declared by the runtime class, private ones included via setAccessible but
	 * not inherited ones; a field that still cannot be read is skipped.
	 */
	public static HashMap<String, Object> transitionEntity(Object object){
		HashMap<String,Object> map = new HashMap<String,Object>();
		Field[] fields = object.getClass().getDeclaredFields();
		for(Field field:fields){
			field.setAccessible(true);
			try {
				Object data =  field.get(object);
				map.put(field.getName(),data);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
}
