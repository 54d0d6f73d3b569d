/*
 * Holds the string keys used for the SDK's shared preferences, the init configuration and the
 * fields of callback tables sent to the game, such as ret, uuid, nick and email.
 */
package net.mellalor.sdk;

final public class FN {
	public static final String FIRST_TIP = "mellalor_first_tip";
	public static final String SDK_SHARED = "mellalor_sdk";
	public static final String SRC_SDK_ID = "sdkId";
	public static final String SRC_SDK_NM = "sdkNm";
	public static final String SDK_INIT_TARGET = "sdkInitTarget";
	public static final String FUNC = "func";
	public static final String ERROR = "error";
	public static final String RET = "ret";
	public static final String UUID = "uuid";
	public static final String NICK = "nick";
	public static final String EMAIL = "email";
}
