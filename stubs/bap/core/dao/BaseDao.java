/*
 * Stand-in for the maker's platform class bap.core.dao.BaseDao (not part of this repository):
 * the common Hibernate 4 DAO, with only the members the application code calls.
 */
package bap.core.dao;

import bap.core.dao.cache.CacheContract;
import bap.core.domain.IdEntity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.hibernate.NonUniqueObjectException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.hibernate.internal.AbstractQueryImpl;
import org.hibernate.transform.Transformers;
import org.hibernate.type.Type;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * 通用数据访问对象
 * <br/>
 * HQL/SQL 中的参数一律用 ? 占位，按 params 的顺序（从0开始）绑定。
 * 每个方法自带事务：调用方已有事务时加入，没有时自开自提交。
 */
@Repository("baseDao")
public class BaseDao {

	@Resource
	private SessionFactory sessionFactory;

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	/**
	 * 当前事务绑定的会话（只能在事务内使用）
	 */
	public Session getCurrentSession() {
		return sessionFactory.getCurrentSession();
	}

	// ------------------------------------------------------------------ 实体

	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public <T> T get(Class<T> clazz, Serializable id) {
		if (id == null) {
			return null;
		}
		return (T) getCurrentSession().get(clazz, id);
	}

	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public <T> T load(Class<T> clazz, Serializable id) {
		return (T) getCurrentSession().load(clazz, id);
	}

	/**
	 * 按某个属性取唯一对象，没有时返回null
	 */
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public <T> T getUniqueByPk(Class<T> clazz, String property, Object value) {
		List<T> list = getCurrentSession().createCriteria(clazz)
				.add(Restrictions.eq(property, value)).setMaxResults(1).list();
		return list.isEmpty() ? null : list.get(0);
	}

	@Transactional
	public Serializable save(Object entity) {
		return getCurrentSession().save(entity);
	}

	/**
	 * 更新；会话中已有同id的对象时改为合并
	 */
	@Transactional
	public void update(Object entity) {
		Session session = getCurrentSession();
		try {
			session.update(entity);
		} catch (NonUniqueObjectException e) {
			session.merge(entity);
		}
	}

	@Transactional
	public void delete(IdEntity... entities) {
		if (entities == null) {
			return;
		}
		Session session = getCurrentSession();
		for (IdEntity entity : entities) {
			if (entity != null) {
				Object persistent = session.contains(entity) ? entity : session.merge(entity);
				session.delete(persistent);
			}
		}
	}

	/**
	 * 删除某实体的全部记录
	 * @return 删除的行数
	 */
	@Transactional
	public int delete(Class<?> clazz) {
		return getCurrentSession().createQuery("delete from " + clazz.getName()).executeUpdate();
	}

	// ------------------------------------------------------------------ HQL

	@Transactional(readOnly = true)
	@SuppressWarnings("rawtypes")
	public List findByHql(String hql, Object... params) {
		return bind(getCurrentSession().createQuery(hql), params).list();
	}

	/**
	 * 带缓存标记的查询（查询缓存开启时生效）
	 */
	@Transactional(readOnly = true)
	@SuppressWarnings("rawtypes")
	public List findByHql(CacheContract cache, String hql, Object... params) {
		Query query = bind(getCurrentSession().createQuery(hql), params);
		query.setCacheable(cache == CacheContract.CACHEABLE);
		return query.list();
	}

	/**
	 * 查询结果按 select 中的别名（as）转为 Map
	 */
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> findByHql2Map(String hql, Object... params) {
		return bind(getCurrentSession().createQuery(hql), params)
				.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP).list();
	}

	/**
	 * 分页查询
	 * @param page 页码，从1开始
	 * @param pageSize 每页条数，小于1时不分页
	 */
	@Transactional(readOnly = true)
	@SuppressWarnings("rawtypes")
	public List pageByHql(String hql, int page, int pageSize, Object... params) {
		Query query = bind(getCurrentSession().createQuery(hql), params);
		if (pageSize > 0) {
			query.setFirstResult((Math.max(page, 1) - 1) * pageSize);
			query.setMaxResults(pageSize);
		}
		return query.list();
	}

	/**
	 * 计数（select count(*) ...）
	 */
	@Transactional(readOnly = true)
	public int getCountByHql(String hql, Object... params) {
		return toInt(first(bind(getCurrentSession().createQuery(hql), params).list()));
	}

	/**
	 * 取第一条结果，没有时返回null
	 */
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public <T> T getUniqueResultByHql(String hql, Object... params) {
		return (T) first(bind(getCurrentSession().createQuery(hql), params).setMaxResults(1).list());
	}

	/**
	 * 取单个属性值（select 属性 from ...），没有时返回null
	 */
	@Transactional(readOnly = true)
	public Object getUniquePropertyByHql(String hql, Object... params) {
		return getUniqueResultByHql(hql, params);
	}

	/**
	 * 执行 update/delete 语句
	 * @return 影响的行数
	 */
	@Transactional
	public int execNoResultHql(String hql, Object... params) {
		return bind(getCurrentSession().createQuery(hql), params).executeUpdate();
	}

	// ------------------------------------------------------------------ SQL

	/**
	 * 原生SQL查询，多列时每行为 Object[]
	 */
	@Transactional(readOnly = true)
	@SuppressWarnings("rawtypes")
	public List findBySql(String sql, Object... params) {
		return bind(getCurrentSession().createSQLQuery(sql), params).list();
	}

	/**
	 * 原生SQL查询，每行转为 Map，键为列标签（别名）
	 */
	@Transactional(readOnly = true)
	@SuppressWarnings("rawtypes")
	public List findBySql2Map(String sql, Object... params) {
		return bind(getCurrentSession().createSQLQuery(sql), params)
				.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP).list();
	}

	@Transactional(readOnly = true)
	public int getCountBySql(String sql, Object... params) {
		return toInt(first(bind(getCurrentSession().createSQLQuery(sql), params).list()));
	}

	@Transactional(readOnly = true)
	public Object getUniqueResultBySql(String sql, Object... params) {
		return first(bind(getCurrentSession().createSQLQuery(sql), params).setMaxResults(1).list());
	}

	@Transactional
	public int execNoResultSql(String sql, Object... params) {
		return bind(getCurrentSession().createSQLQuery(sql), params).executeUpdate();
	}

	// ------------------------------------------------------------------ 内部

	/**
	 * 按位置（从0开始）绑定参数。HQL 中参数的预期类型已知而值的类型不同时
	 * （如页面查询条件里的字符串 "0" 对应 int 属性），先把值换成预期类型。
	 */
	private Query bind(Query query, Object[] params) {
		if (params == null) {
			return query;
		}
		for (int i = 0; i < params.length; i++) {
			Object value = params[i];
			Type expected = null;
			if (value != null && query instanceof AbstractQueryImpl) {
				expected = ((AbstractQueryImpl) query).getParameterMetadata().getOrdinalParameterExpectedType(i + 1);
			}
			if (expected == null || expected.getReturnedClass().isInstance(value)) {
				query.setParameter(i, value);
				continue;
			}
			Object converted = convert(value, expected.getReturnedClass());
			if (converted != null) {
				query.setParameter(i, converted, expected);
			} else {
				Type own = getCurrentSession().getTypeHelper().heuristicType(value.getClass().getName());
				if (own != null) {
					query.setParameter(i, value, own);
				} else {
					query.setParameter(i, value);
				}
			}
		}
		return query;
	}

	private static Object convert(Object value, Class<?> target) {
		if (!(value instanceof String || value instanceof Number || value instanceof Boolean)) {
			return null;
		}
		String s = value.toString().trim();
		try {
			if (target == String.class) {
				return value.toString();
			} else if (target == Integer.class) {
				return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(s);
			} else if (target == Long.class) {
				return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(s);
			} else if (target == Short.class) {
				return value instanceof Number ? ((Number) value).shortValue() : Short.valueOf(s);
			} else if (target == Double.class) {
				return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(s);
			} else if (target == Float.class) {
				return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(s);
			} else if (target == BigDecimal.class) {
				return new BigDecimal(s);
			} else if (target == Boolean.class) {
				if (value instanceof Number) {
					return ((Number) value).intValue() != 0;
				}
				if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
					return Boolean.TRUE;
				}
				if ("false".equalsIgnoreCase(s) || "0".equals(s)) {
					return Boolean.FALSE;
				}
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return null;
	}

	private static Object first(List<?> list) {
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	private static int toInt(Object value) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return value == null ? 0 : Integer.parseInt(value.toString());
	}
}
