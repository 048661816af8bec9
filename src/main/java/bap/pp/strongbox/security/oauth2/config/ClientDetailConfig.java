/*
 * Builds OAuth2 client details by querying sys_oauth_client joined to sys_oauth_resource by client
 * name, fetching the DAO from the Spring context on each call. The first matching row supplies the
 * secret and the resource key. Grant types and scope are the same fixed values for every client,
 * and no authorities are set.
 */
package bap.pp.strongbox.security.oauth2.config;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.dao.BaseDao;

import java.util.List;
import java.util.Map;

import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.ClientRegistrationException;
import org.springframework.security.oauth2.provider.NoSuchClientException;
import org.springframework.security.oauth2.provider.client.BaseClientDetails;
import org.springframework.util.CollectionUtils;

/**
 * 客户端详情：从 sys_oauth_client 读取（AuthorizationServerConfig 中用 new 创建，不经注入）。
 * client_id 为 clientName，密码为加密后的 clientSecret，资源id为所属资源服务器的 resourceKey；
 * 三种授权方式（client_credentials、password、refresh_token），范围 view。
 * 黑白名单、锁定和删除由 OAuth2ClientAuthenticationFilter 校验。
 */
public class ClientDetailConfig implements ClientDetailsService {

	@Override
	public ClientDetails loadClientByClientId(String clientId) throws ClientRegistrationException {
		BaseDao baseDao = SpringContextHolder.getBean(BaseDao.class);
		// The left join keeps a client that has no resource server, and the lower-case aliases
		// must match the map keys read below.
		List<Map<String, Object>> clientList = baseDao.findBySql2Map("select c.clientName clientname,c.clientSecret clientsecret,r.resourceKey resourcekey"
				+ " from sys_oauth_client c left join sys_oauth_resource r on c.resourceServerId=r.id where c.clientName=? ", new Object[]{clientId});
		if (CollectionUtils.isEmpty(clientList)) {
			throw new NoSuchClientException("No client with requested id: " + clientId);
		}
		// If several rows share the name, only the first is used.
		Map<String, Object> client = clientList.get(0);
		// The requested id becomes the client id; a null resource key leaves the client with no
		// resource ids, and the authorities argument is null.
		BaseClientDetails clientDetails = new BaseClientDetails(clientId,
				client.get("resourcekey") == null ? null : client.get("resourcekey").toString(),
				"view", "client_credentials,password,refresh_token", null);
		clientDetails.setClientSecret(client.get("clientsecret") == null ? null : client.get("clientsecret").toString());
		return clientDetails;
	}
}
