/*
 * String constants for request header and parameter names, so callers that build requests spell
 * them the same way.
 */
package com.global.iop.util;

/**
 * 定义头部常量
 */
public class Header {
	/**
	 * Only Content-Type is capitalised; the other names are lowercase, and HTTP header names are
	 * case-insensitive.
	 */
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String X_TIMESTAMP="x-timestamp";
	public static final String X_SIGNATURE="x-signature";
	public static final String GRANT_TYPE = "grant_type";
	public static final String AUTHORIZATION = "authorization";
	public static final String AUTHORIZATION_CUSTOMER = "authorization-customer";
	public static final String X_PARTNER_ID = "x-partner-id";
	public static final String X_EXTERNAL_ID = "x-external-id";
	public static final String CHANNEL_ID = "channel-id";
	public static final String X_CLIENT_KEY = "x-client-key";
}
