package bap.pp.strongbox.client.domain;

/**
 * 客户端认证异常类型，序号(ordinal)存入 sys_oauth_client_log.type
 */
public enum AuthenticationType {
	/** 客户端不存在或已失效 */
	CLIENTVALIDEXCEPTION,
	/** 黑名单访问 */
	BLACKLISTVISITE,
	/** 不在白名单内 */
	IPlIMITEEXCEPTION,
	/** 客户端已锁定 */
	LOCKEDEXCEPTION,
	/** 客户端密码错误 */
	PASSWORDEXCEPTION,
	/** 密码模式下用户登录失败 */
	STAFFLOGINEXCEPTION,
	/** 刷新token失败 */
	REFRESHTOKENEXCEPTION
}
