/*
 * Stand-in for the maker's platform class bap.core.serial.CheckProduct (not part of this
 * repository): the maker's product-registration check. This stand-in never finds a
 * registration, so every check refuses.
 */
package bap.core.serial;

/**
 * 产品注册检查
 */
public class CheckProduct {

	/**
	 * 未注册时的检查结果
	 */
	public static final String NOT_REGISTERED = "产品未注册，请凭机器码向厂商申请注册";

	/**
	 * 产品检查的结果信息
	 */
	public static String get() {
		return NOT_REGISTERED;
	}

	/**
	 * 是否已注册：本替代类找不到任何注册，始终为false
	 */
	public static boolean isRegistered() {
		return false;
	}
}
