/*
 * Class-based enum of configuration keys that is also the JPA entity for sys_config_item rows
 * keyed by name. Each public constant carries its key and a default value. values() and valueOf
 * work only over the VALUES array, in its order. getVal looks in ConfigItemService's static
 * configItemMap first and falls back to the instance's own val. The constants therefore report
 * stored settings without being changed themselves.
 */
package bap.pp.core.config.item.domain;

import bap.core.annotation.Description;
import bap.pp.core.config.item.service.ConfigItemService;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

/**
 * 配置项
 * <br/>
 * 既是配置项的枚举（常量、values()、valueOf），也是保存配置项的实体（name/val）。
 * 常量带有默认值；getVal()先取ConfigItemService缓存中的值（库中保存的值），没有时取默认值。
 */
@Description(value = "配置项")
@Entity(name = "ConfigItem")
@Table(name = "sys_config_item")
@Proxy(lazy = false)
public final class ConfigItem implements Serializable {

	/** 默认密码 */
	public static final ConfigItem DefaultPw = new ConfigItem("DefaultPw", "666666");
	/** 人员树中人员与部门的显示顺序：0部门在前，1人员在前 */
	public static final ConfigItem DeptStaffOrder = new ConfigItem("DeptStaffOrder", "0");
	/** 用户组树中用户组与部门的显示顺序：0部门在前，1用户组在前 */
	public static final ConfigItem DeptRoleOrder = new ConfigItem("DeptRoleOrder", "0");
	/** 头像保存路径（相对web根目录） */
	public static final ConfigItem HeaderPath = new ConfigItem("HeaderPath", "/upload/head");
	/** 密码有效期（天），为空时不限制 */
	public static final ConfigItem TimeLimit = new ConfigItem("TimeLimit", "");
	/** 登录错误次数，为空时不限制 */
	public static final ConfigItem LoginErrorTimes = new ConfigItem("LoginErrorTimes", "5");
	/** 是否只允许同一账户一处登录：true只允许一处，false允许多处 */
	public static final ConfigItem OnlyLogin = new ConfigItem("OnlyLogin", "true");
	/** iframe加载：1只允许同源，2不限制 */
	public static final ConfigItem FrameOptions = new ConfigItem("FrameOptions", "1");
	/** 系统无需过滤的url，逗号分隔，可带[GET]等方法前缀 */
	public static final ConfigItem SysNoFilterUrl = new ConfigItem("SysNoFilterUrl",
			"/system/login,/system/validCode,/system/err,/system/loginout,/system/getBackPwd,/system/modifyPwd/**,/oauth/**");
	/** 自定义无需过滤的url，逗号分隔 */
	public static final ConfigItem NoFilterUrl = new ConfigItem("NoFilterUrl", "");
	/** 系统无需过滤的文件（正则表达式），逗号分隔 */
	public static final ConfigItem SysNoFilterFile = new ConfigItem("SysNoFilterFile",
			"^[^?]*[.](js|css|png|jpg|jpeg|gif|ico|woff|woff2|ttf|svg)([?].*)?$");
	/** 自定义无需过滤的文件后缀，逗号分隔 */
	public static final ConfigItem NoFilterFile = new ConfigItem("NoFilterFile", "");
	/** 不做xss过滤的请求，逗号分隔 */
	public static final ConfigItem NoHtmlFilter = new ConfigItem("NoHtmlFilter", "");
	/** 令牌存储：0内存 */
	public static final ConfigItem TokenStore = new ConfigItem("TokenStore", "0");
	/** 请求签名：空不验证，1验证TokenSignatureURL中的接口，2全部验证 */
	public static final ConfigItem TokenSignature = new ConfigItem("TokenSignature", "");
	/** 需要签名的接口，逗号分隔 */
	public static final ConfigItem TokenSignatureURL = new ConfigItem("TokenSignatureURL", "");
	/** 是否启用ticket：1启用 */
	public static final ConfigItem TokenApiTicket = new ConfigItem("TokenApiTicket", "0");
	/** 获取ticket的接口 */
	public static final ConfigItem TokenApiTicketUrl = new ConfigItem("TokenApiTicketUrl", "");
	/** 签名时间戳有效期（毫秒） */
	public static final ConfigItem Oauth2TimeStampValid = new ConfigItem("Oauth2TimeStampValid", "300000");

	/**
	 * Single registry behind values() and valueOf. A new constant must also be listed here, or
	 * valueOf will not find it and values() will leave it out.
	 */
	private static final ConfigItem[] VALUES = {DefaultPw, DeptStaffOrder, DeptRoleOrder, HeaderPath, TimeLimit,
			LoginErrorTimes, OnlyLogin, FrameOptions, SysNoFilterUrl, NoFilterUrl, SysNoFilterFile, NoFilterFile,
			NoHtmlFilter, TokenStore, TokenSignature, TokenSignatureURL, TokenApiTicket, TokenApiTicketUrl,
			Oauth2TimeStampValid};

	/**
	 * Primary key; for the constants it equals the constant's name, which is also the key getVal
	 * looks up in the cache.
	 */
	@Description(value = "配置项名称")
	@Id
	@Column(name = "name", length = 64)
	private String name;

	/**
	 * For a constant this is the default value; for a row loaded by JPA it is the stored value. Up
	 * to 4000 characters.
	 */
	@Description(value = "配置项值")
	@Column(name = "val", length = 4000)
	private String val;

	/**
	 * No-argument constructor that JPA uses to instantiate rows; it leaves name and val null.
	 */
	ConfigItem() {
	}

	private ConfigItem(String name, String val) {
		this.name = name;
		this.val = val;
	}

	/** 全部配置项 */
	public static ConfigItem[] values() {
		// Returns a copy, so callers cannot reorder or replace entries in the shared array.
		return VALUES.clone();
	}

	/** 按名称取配置项，名称不存在时抛出IllegalArgumentException */
	public static ConfigItem valueOf(String name) {
		// Linear search in VALUES order. A null name matches nothing, because equals(null) is
		// false, so it ends in the exception below.
		for (ConfigItem item : VALUES) {
			if (item.name.equals(name)) {
				return item;
			}
		}
		throw new IllegalArgumentException("No config item " + name);
	}

	public String getName() {
		return name;
	}

	/** 库中保存的值（已缓存时），否则为默认值 */
	public String getVal() {
		// Example: TimeLimit defaults to "" but returns "90" once the map holds "90" under
		// "TimeLimit". A null cached entry counts as absent.
		String cached = ConfigItemService.configItemMap.get(name);
		return cached != null ? cached : val;
	}

	/**
	 * Changes only this instance's field. On a constant this replaces the default for every user,
	 * but getVal still prefers a cached value.
	 */
	public void setVal(String val) {
		this.val = val;
	}

	@Override
	public String toString() {
		// Returns the key name, so string concatenation and logging show the key rather than the
		// value.
		return name;
	}
}
