package bap.pp.core.access.domain;

/**
 * 可被访问授权的对象（人员、部门、用户组）
 */
public interface AccessInterface {
}
