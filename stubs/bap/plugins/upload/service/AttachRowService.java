/*
 * Stand-in for the maker's platform class bap.plugins.upload.service.AttachRowService (not part
 * of this repository): links attachments to the entity row and field they belong to.
 */
package bap.plugins.upload.service;

import bap.core.dao.BaseDao;
import bap.plugins.upload.domain.Attachment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 附件与业务记录的对应
 */
@Service
public class AttachRowService {

	@Resource
	private BaseDao baseDao;

	/**
	 * 某条记录某个字段的附件，按上传时间排序；没有时为空列表
	 */
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<Attachment> getAttachmentList(Class<?> clazz, String field, String rowId) {
		return baseDao.findByHql("from Attachment where entityName=? and fieldName=? and rowId=? order by uploadTime asc",
				clazz.getName(), field, rowId);
	}

	/**
	 * 删除若干记录某个字段的附件记录（不删除文件本身）
	 * @param rowIds 记录id
	 * @param deleteAttachment 调用方的标记，附件记录本身即对应关系，两种取值都删除附件记录
	 */
	@Transactional
	public void deleteAttachmentRow(String[] rowIds, Class<?> clazz, String field, boolean deleteAttachment) {
		if (rowIds == null) {
			return;
		}
		for (String rowId : rowIds) {
			baseDao.execNoResultHql("delete from Attachment where entityName=? and fieldName=? and rowId=?",
					clazz.getName(), field, rowId);
		}
	}

	/**
	 * 把附件对应到某条记录的某个字段
	 */
	@Transactional
	public void saveAttachRelation(Class<?> clazz, String field, String rowId, String[] attachIds) {
		if (attachIds == null || attachIds.length == 0) {
			return;
		}
		List<Object> params = new ArrayList<Object>(Arrays.asList((Object) clazz.getName(), field, rowId));
		StringBuilder in = new StringBuilder();
		for (String attachId : attachIds) {
			in.append(in.length() == 0 ? "?" : ",?");
			params.add(attachId);
		}
		baseDao.execNoResultHql("update Attachment set entityName=?, fieldName=?, rowId=? where id in (" + in + ")",
				params.toArray());
	}
}
