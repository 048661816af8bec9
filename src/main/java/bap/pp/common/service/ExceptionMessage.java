/*
 * Defines the numeric result codes and messages, each paired with a ready-made JSON string. Every
 * string is built once, when the class initializes, by passing its code and message to
 * buildResult.
 */
package bap.pp.common.service;

import org.json.JSONObject;

/**
 * @ClassName: ExceptionMessage 
 * @Description: 系统错误
 */
public class ExceptionMessage {
	public static final String CLIENT_STAFF_ID = "clientStaffId";
	
	public static final int SUCCESS_CODE = 1000;
	public static final String SUCCESS_MSG = "执行成功";
	/**
	 * The code and message are compile-time constants, so they already hold their values when this
	 * initializer calls buildResult.
	 */
	public static final String SUCCESS = buildResult(SUCCESS_CODE,SUCCESS_MSG);
	
	public static final int RUNTIME_EXCEPTION_CODE = 1001;
	public static final String RUNTIME_EXCEPTION_MSG = "执行异常";
	public static final String RUNTIME_EXCEPTION = buildResult(RUNTIME_EXCEPTION_CODE,RUNTIME_EXCEPTION_MSG);
	
	public static final int CONSTRAINT_VIOLATION_CODE = 1002;
	public static final String CONSTRAINT_VIOLATION_MSG = "违反唯一约束";
	public static final String CONSTRAINT_VIOLATION_ = buildResult(CONSTRAINT_VIOLATION_CODE,CONSTRAINT_VIOLATION_MSG);
	
	public static final int EXISTENCE_EXCEPTION_CODE = 1003;
	public static final String EXISTENCE_EXCEPTION_MSG = "对象或数据不存在";
	public static final String EXISTENCE_EXCEPTION = buildResult(EXISTENCE_EXCEPTION_CODE,EXISTENCE_EXCEPTION_MSG);
	
	public static final int LOGIN_REFUSE_CODE = 1004;
	public static final String LOGIN_REFUSE_MSG = "禁止登陆";
	public static final String LOGIN_REFUSE_EXCEPTION = buildResult(LOGIN_REFUSE_CODE,LOGIN_REFUSE_MSG);
	
	public static final int PASSWORD_REFUSE_CODE = 1005;
	public static final String PASSWORD_REFUSE_MSG = "密码过期";
	public static final String PASSWORD_REFUSE_EXCEPTION = buildResult(PASSWORD_REFUSE_CODE,PASSWORD_REFUSE_MSG);
	
	public static final int SESSION_REFUSE_CODE = 1006;
	public static final String SESSION_REFUSE_MSG = "会话过期";
	public static final String SESSION_REFUSE_EXCEPTION = buildResult(SESSION_REFUSE_CODE,SESSION_REFUSE_MSG);
	
	/**
	 * Codes jump from 1006 to 1010 here; 1007 to 1009 have no constant in this class.
	 */
	public static final int AUTH_EXCEPTION_CODE = 1010;
	public static final String AUTH_EXCEPTION_MSG = "认证失败";
	public static final String AUTH_EXCEPTION = buildResult(AUTH_EXCEPTION_CODE,AUTH_EXCEPTION_MSG);

	public static final int ACCESS_DEINE_CODE = 1011;
	public static final String ACCESS_DEINE_MSG = "权限不足";
	public static final String ACCESS_DEINE = buildResult(ACCESS_DEINE_CODE,ACCESS_DEINE_MSG);
	
	public static final int USER_EXIST_EXCEPTION_CODE = 1012;
	public static final String USER_EXIST_EXCEPTION_MSG = "无效的用户";
	public static final String USER_EXIST_EXCEPTION = buildResult(USER_EXIST_EXCEPTION_CODE,USER_EXIST_EXCEPTION_MSG);

	/**
	 * Puts the message under "msg" and the code under "code", then serializes the object. For
	 * example, (1000, "执行成功") gives an object whose code is the number 1000, not a string.
	 * org.json's JSONObject does not guarantee key order, so the two keys may appear in either
	 * order in the text.
	 */
	private static String buildResult(int code,String msg) {
		JSONObject result = new JSONObject();
		result.put("msg", msg);
		result.put("code", code);
		return result.toString();
	}
}
