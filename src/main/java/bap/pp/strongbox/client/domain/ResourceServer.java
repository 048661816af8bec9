/*
 * Persistent resource server row in sys_oauth_resource: a display name plus the key that
 * ClientDetailConfig reads through its join.
 */
package bap.pp.strongbox.client.domain;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 资源服务器，resourceKey 即资源服务器的资源id(ResourceServerConfig.RESOURCE_ID)
 */
@Description("资源服务器")
@Entity
@Table(name = "sys_oauth_resource")
public class ResourceServer extends IdEntity {

	@Description("名称")
	@Column(length = 255, name = "name")
	private String name;

	/**
	 * ClientDetailConfig reaches this through sys_oauth_client.resourceServerId and passes it to
	 * BaseClientDetails as the client's resource id.
	 */
	@Description("资源id")
	@Column(length = 255, name = "resourceKey")
	private String resourceKey;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getResourceKey() {
		return resourceKey;
	}

	public void setResourceKey(String resourceKey) {
		this.resourceKey = resourceKey;
	}
}
