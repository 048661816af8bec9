/*
 * Persistent grant of one resource to one OAuth client in sys_oauth_client_permission. Plain
 * string columns carry both keys, and two read-only many-to-one links load the client and the
 * resource from those same columns. LogHandler.checkLimit reads visitlimit and this row's id to
 * count the day's passed calls.
 */
package bap.pp.strongbox.permission.domain;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;
import bap.pp.strongbox.client.domain.ClientDetail;
import bap.pp.strongbox.resource.domain.Resource;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 客户端资源权限：把一个资源(resourceId)授予一个客户端(clientId)。
 * validTimeStart/validTimeEnd 为每天可访问的时间段(HHmmss)，visitlimit 为每天的访问次数上限(空或0不限)。
 */
@Description("客户端资源权限")
@Entity
@Table(name = "sys_oauth_client_permission")
public class ClientPermission extends IdEntity {

	/**
	 * This is the written column behind clientDetail, so change the grant here; a loaded
	 * clientDetail only reflects the new value after the entity is reloaded.
	 */
	@Description("客户端id")
	@Column(length = 255, name = "clientId")
	private String clientId;

	@Description("资源id")
	@Column(length = 255, name = "resourceId")
	private String resourceId;

	/**
	 * Stored as text and must be empty or a decimal integer, because LogHandler parses it with
	 * Integer.parseInt; empty, zero or negative values mean no limit.
	 */
	@Description("访问次数限制")
	@Column(length = 255, name = "visitlimit")
	private String visitlimit;

	/**
	 * Time-of-day bound as HHmmss text; for example, 083000 to 180000 covers half past eight to
	 * six.
	 */
	@Description("有效开始时间")
	@Column(length = 255, name = "validTimeStart")
	private String validTimeStart;

	@Description("有效结束时间")
	@Column(length = 255, name = "validTimeEnd")
	private String validTimeEnd;

	/**
	 * The clientId and resourceId columns carry the values on insert and update; these two
	 * relations are read-only.
	 */
	@Description("客户端")
	@ManyToOne
	@JoinColumn(name = "clientId", insertable = false, updatable = false)
	private ClientDetail clientDetail;

	/**
	 * Joined on the same resourceId column; setResource by itself is not persisted, so set
	 * resourceId as well.
	 */
	@Description("资源")
	@ManyToOne
	@JoinColumn(name = "resourceId", insertable = false, updatable = false)
	private Resource resource;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getVisitlimit() {
		return visitlimit;
	}

	public void setVisitlimit(String visitlimit) {
		this.visitlimit = visitlimit;
	}

	public String getValidTimeStart() {
		return validTimeStart;
	}

	public void setValidTimeStart(String validTimeStart) {
		this.validTimeStart = validTimeStart;
	}

	public String getValidTimeEnd() {
		return validTimeEnd;
	}

	public void setValidTimeEnd(String validTimeEnd) {
		this.validTimeEnd = validTimeEnd;
	}

	public ClientDetail getClientDetail() {
		return clientDetail;
	}

	public void setClientDetail(ClientDetail clientDetail) {
		this.clientDetail = clientDetail;
	}

	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}
}
