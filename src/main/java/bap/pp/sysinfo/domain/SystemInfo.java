package bap.pp.sysinfo.domain;

import bap.core.annotation.Description;
import bap.core.domain.IdEntity;
import bap.util.json.AliJSONUtil;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.json.JSONString;

/**
 * 系统信息
 *
 */
@Description("系统信息")
@Entity
@Table(name="sys_config")
@DynamicInsert(true) @DynamicUpdate(true) public class SystemInfo extends IdEntity implements JSONString {

	@Description("系统名称")
	@Column(length=100, name="name")
	private String name;
	
	@Description("版权")
	@Column(length=100, name="copyright")
	private String copyRight;
	
	@Description("单位名称")
	@Column(length=200, name="company")
	private String company;
	
	@Description("单位传真")
	@Column(length=20, name="fax")
	private String fax;
	
	@Description("单位电话")
	@Column(length=50, name="phone")
	private String phone;
	
	@Description("单位地址")
	@Column(length=200, name="address")
	private String address;
	
	/**
	 * The 6-character limit applies to the escaped text, so "a<b" is stored as "a&lt;b", which is
	 * exactly 6 characters.
	 */
	@Description("单位邮编")
	@Column(length=6, name="postcode")
	private String postCode;
	
	@Description("技术支持单位信息")
	@Column(length=200, name="support")
	private String support;
	
	@Description("备案号")
	@Column(length=50, name="recordcode")
	private String recordCode;
	
	@Description("描述")
	@Column(length=500, name="description")
	private String description;

	@Override
	public String toString() {
		// Only the name is shown here; the full field list comes from toLocalString.
		return "【系统名为："+name+"】";
	}

	public String toLocalString(){
	    String str = "name:" + name + ",copyRight:" + copyRight + ",company:" + company + ",fax:" + fax + ",phone:" + phone + ",address:" + address + ",postCode:" + postCode + ",support:" + support + ",recordCode:" + recordCode + ",description:" + description;
	    // A null name yields a fixed message in place of the field list, although str has already
	    // been built from every field.
	    if(name == null)
	        return "系统信息还原。";
        return str;
    }
	
	public String getName() {
		return name;
	}

	public void setName(String value) {
		// Escaping happens at assignment, so the getters return the escaped form rather than the
		// raw input.
		this.name = escapeHtml(value);
	}

	public String getCopyRight() {
		return copyRight;
	}

	public void setCopyRight(String value) {
		this.copyRight = escapeHtml(value);
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String value) {
		this.company = escapeHtml(value);
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String value) {
		this.fax = escapeHtml(value);
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = escapeHtml(phone);
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = escapeHtml(address);
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		this.postCode = escapeHtml(postCode);
	}

	public String getSupport() {
		return support;
	}

	public void setSupport(String value) {
		this.support = escapeHtml(value);
	}

	public String getRecordCode() {
		return recordCode;
	}

	public void setRecordCode(String value) {
		this.recordCode = escapeHtml(value);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = escapeHtml(value);
	}
	
	/**
	 * Null passes through unchanged. Only < and > are replaced, and they have no special meaning
	 * in the regex, so "a<b>" becomes "a&lt;b&gt;". Because & is left alone, existing entities are
	 * kept as they are.
	 */
	private String escapeHtml(String value){
		if (value == null) {
			return null;
		}
		return value.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}

	@Override
	public String toJSONString() {
		// A new AliJSONUtil is created on each call and serialises this entity.
		AliJSONUtil json = new AliJSONUtil();
		return json.toJson(this);
	}
}
