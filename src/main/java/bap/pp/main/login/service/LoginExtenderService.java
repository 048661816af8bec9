package bap.pp.main.login.service;

import bap.pp.core.staff.domain.Staff;
import bap.pp.strongbox.client.domain.ClientDetail;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

/**
 * 登录扩展服务：项目可继承本类并以 loginExtendService 为名注册，改写登录与令牌的校验。
 * 这里是默认实现：不做任何改写，返回 null 表示沿用系统自身的处理。
 */
@Service("loginExtendService")
public class LoginExtenderService {

	/**
	 * 系统账户登录成功后调用
	 *
	 * @return 登录后跳转的路径（相对上下文），null 跳转到 /system
	 */
	public String validationSuccess(HttpServletRequest request, HttpServletResponse response, Staff staff) {
		return null;
	}

	/**
	 * 表单登录前校验用户
	 *
	 * @return 人员，其登录名、密码替换输入的用户名、密码；null 沿用输入的用户名、密码
	 */
	public Staff customerStaffValid(HttpServletRequest request, String username, String password) {
		return null;
	}

	/**
	 * 获取令牌前校验客户端
	 *
	 * @return 客户端，其名称、密钥替换输入的名称、密钥；null 沿用输入的值
	 */
	public ClientDetail customerClientValid(String name, String secret, HttpServletRequest request) {
		return null;
	}

	/**
	 * 密码方式获取令牌前校验人员
	 *
	 * @return 人员，其登录名、密码替换输入的登录名、密码；null 沿用输入的值
	 */
	public Staff customerClientStaffValid(String loginName, String password, HttpServletRequest request) {
		return null;
	}

	/**
	 * 接口签名启用 ticket（配置项 TokenApiTicket=1）时校验临时签名
	 *
	 * @return true 通过；默认不另加校验
	 */
	public boolean checkTempSign(HttpServletRequest request, Authentication authentication, String accessToken,
			String privateKey, String tempSign) {
		return true;
	}
}
