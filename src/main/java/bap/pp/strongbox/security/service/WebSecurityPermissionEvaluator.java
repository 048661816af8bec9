/*
 * Supplies web access decisions and the lists of exempt URLs and files. createNoFilterConfig
 * splits two configured URL lists into static per-method arrays plus an Ant pattern array, and
 * noFilterFile builds file patterns from two other config items. protectResource and noFilterMatch
 * each take an Authentication and the current request, write the request attributes #req_start,
 * #req_method, #access_path and #is_pass, and return the decision. noFilterMatch always allows,
 * while protectResource grants by resource type and permission lookups. Both build the resource
 * mapping cache on first use, when the servlet context has no mapping attribute.
 */
package bap.pp.strongbox.security.service;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.config.util.web.ServletContextHolder;
import bap.core.dao.BaseDao;
import bap.core.service.BaseService;
import bap.pp.core.config.item.domain.ConfigItem;
import bap.pp.core.staff.domain.Staff;
import bap.pp.strongbox.permission.service.ResourcePermissionService;
import bap.pp.strongbox.resource.domain.Resource;
import bap.pp.strongbox.resource.service.ResourceService;
import bap.pp.strongbox.security.config.CustomerSecurityUser;
import bap.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 保护资源和保护控制对象实例封装类
 * 
 */
@Service("webSecurityPermissionEvaluator")
public class WebSecurityPermissionEvaluator extends BaseService {

	/**
	 * 权限服务
	 */
	@Autowired
	private ResourcePermissionService permissionService;

	/**
	 * 资源服务
	 */
	@Autowired
	private ResourceService resourceService;

	/**
	 * POST无需过滤访问路径
	 */
	public static String postNoFilterUrl[];

	/**
	 * GET无需过滤访问路径
	 */
	public static String getNoFilterUrl[];

	/**
	 * PUT无需过滤访问路径
	 */
	public static String putNoFilterUrl[];

	/**
	 * DELETE无需过滤访问路径
	 */
	public static String deleteNoFilterUrl[];

	/**
	 * 无需过滤Ant匹配路径
	 */
	public static String antMatchNoFilterUrl[];

	/**
	 * 处理无需过滤url配置
	 */
	public void createNoFilterConfig() {
		List<String> postUrlList = new ArrayList<String>();
		List<String> getUrlList = new ArrayList<String>();
		List<String> putUrlList = new ArrayList<String>();
		List<String> deleteUrlList = new ArrayList<String>();
		List<String> antMatchUrlList = new ArrayList<String>();

		/* 从配置项获取无需过滤url配置 */
		String sysNoFilterUrl = ConfigItem.SysNoFilterUrl.getVal();
		String noFilterUrl = ConfigItem.NoFilterUrl.getVal();
		// Joining with a comma lets both lists be split in one pass; String.split drops trailing
		// empty strings, so an empty custom value adds no entry.
		sysNoFilterUrl += "," + noFilterUrl;
		String[] sysNoFilterUrlList = sysNoFilterUrl.split(",");
		String method = "";
		if (sysNoFilterUrlList != null && sysNoFilterUrlList.length > 0) {
			/*
			 * 形如[POST]/path，区分方法名得到GET/POST等操作的URL
			 */
			for (String noFilterUrlType : sysNoFilterUrlList) {
				// An entry is method-scoped only if it starts with '['. The method is the text up
				// to the last ']' and the path is everything after it, so [post]/api/login puts
				// /api/login into postUrlList, with the method matched case-insensitively. A
				// bracketed entry naming another method is dropped; an entry without a leading
				// bracket goes to the Ant list unchanged.
				if (noFilterUrlType.indexOf("[") == 0) {
					method = noFilterUrlType.substring(1, noFilterUrlType.lastIndexOf(']'));
					if ("GET".equalsIgnoreCase(method))
						getUrlList.add(noFilterUrlType.substring(noFilterUrlType.lastIndexOf(']') + 1));
					else if ("POST".equalsIgnoreCase(method))
						postUrlList.add(noFilterUrlType.substring(noFilterUrlType.lastIndexOf(']') + 1));
					else if ("PUT".equalsIgnoreCase(method))
						putUrlList.add(noFilterUrlType.substring(noFilterUrlType.lastIndexOf(']') + 1));
					else if ("DELETE".equalsIgnoreCase(method))
						deleteUrlList.add(noFilterUrlType.substring(noFilterUrlType.lastIndexOf(']') + 1));

				} else {
					antMatchUrlList.add(noFilterUrlType);
				}
			}
		}
		// Every array is replaced on each call, so a call rebuilds them from the current config
		// values; before the first call these static fields are null.
		getNoFilterUrl = getUrlList.toArray(new String[getUrlList.size()]);
		postNoFilterUrl = postUrlList.toArray(new String[postUrlList.size()]);
		putNoFilterUrl = putUrlList.toArray(new String[putUrlList.size()]);
		deleteNoFilterUrl = deleteUrlList.toArray(new String[deleteUrlList.size()]);
		antMatchNoFilterUrl = antMatchUrlList.toArray(new String[antMatchUrlList.size()]);

	}

	/**
	 * 保护资源
	 * 
	 * @param authentication 认证信息对象
	 */
	public boolean protectResource(Authentication authentication, HttpServletRequest request) {
		request.setAttribute("#req_start", System.currentTimeMillis());
		if (ServletContextHolder.getServletContext().getAttribute("mapping") == null) {
			resourceService.initMappingCache();
		}
		// Strips the context path, so /app/staff/1 under context /app becomes /staff/1.
		String path = request.getRequestURI().substring(request.getContextPath().length());
		String method = request.getMethod();
		request.setAttribute("#req_method", method);
		// When a registered pattern matches, it replaces the raw path, so the resource lookup and
		// #access_path use the pattern.
		String reqPath = resourceService.findMatchingPath(path, method, 2);
		if (StringUtil.isNotEmpty(reqPath)) {
			path = reqPath;
		}
		request.setAttribute("#access_path", path);
		// Anonymous or nameless callers are denied, and so is any OAuth2Authentication. Any other
		// principal must be a CustomerSecurityUser for the cast below.
		if (StringUtil.isNotEmpty(authentication.getName()) && !"anonymousUser".equals(authentication.getName())) {
			if (authentication instanceof OAuth2Authentication){
				request.setAttribute("#is_pass", false);
				return false;
			}else{
				Staff staff = ((CustomerSecurityUser) authentication.getPrincipal()).getStaff();

				boolean hasMenu = false;
				boolean menuAllowed = false;
				boolean hasGuardedResource = false;
				boolean resourceAllowed = false;
				List<Resource> resourceList = resourceService.findByPathAndRequestType(path, method);
				// A path with no resource records is open to every logged-in staff member, and the
				// administrator login passes any path that has records.
				if (!CollectionUtils.isEmpty(resourceList)) {
					if ("administrator".equals(staff.getLoginName())) {
						request.setAttribute("#is_pass", true);
						return true;
					}
					long count;
					for (Resource resource : resourceList) {
						// Only the first type-0 resource decides menuAllowed; any later type-0
						// resources are skipped.
						if (resource.getType() == 0 && !hasMenu) {
							hasMenu = true;
							if (!CollectionUtils.isEmpty(permissionService.getMenuPermissionList(staff, resource.getId()))) {
								menuAllowed = true;
							} else {
								menuAllowed = false;
							}
						} else if (resource.getType() == 1) {
							// A type-1 resource counts as guarded only if ResourcePermission rows
							// exist for it. Each guarded resource overwrites resourceAllowed, so
							// the last one in the list decides. An unguarded one sets
							// resourceAllowed to true only while no guarded resource has been
							// seen.
							count = baseDao.getCountByHql(
									"select count(*) from ResourcePermission where resource.id=? and resource.type=1 and resourceType=1 ",
									new Object[] { resource.getId() });
							if (count > 0) {
								hasGuardedResource = true;
								if (!CollectionUtils.isEmpty(permissionService.getResourcePermissionList(staff, resource.getId()))) {
									resourceAllowed = true;
								} else {
									resourceAllowed = false;
								}
							} else if (!hasGuardedResource) {
								resourceAllowed = true;
							}
						}
					}
					// With a menu and guarded resources, either permission is enough; with only a
					// menu, menu permission is needed; with no menu, resourceAllowed decides, so a
					// single unguarded type-1 resource passes. Records of other types alone are
					// denied.
					if (hasMenu && hasGuardedResource && (resourceAllowed || menuAllowed)) {
						request.setAttribute("#is_pass", true);
						return true;
					} else if (hasMenu && !hasGuardedResource && menuAllowed) {
						request.setAttribute("#is_pass", true);
						return true;
					} else if (!hasMenu && resourceAllowed) {
						request.setAttribute("#is_pass", true);
						return true;
					} else {
						request.setAttribute("#is_pass", false);
						return false;
					}
				} else {
					request.setAttribute("#is_pass", true);
					return true;
				}
			}
		} else {
			request.setAttribute("#is_pass", false);
			return false;
		}
	}

	/**
	 * 无需过滤资源对象
	 * 
	 * @param authentication 认证信息对象
	 */
	public boolean noFilterMatch(Authentication authentication, HttpServletRequest request) {
		if (ServletContextHolder.getServletContext().getAttribute("mapping") == null) {
			resourceService.initMappingCache();
		}
		request.setAttribute("#req_start", System.currentTimeMillis());
		String path = request.getRequestURI().substring(request.getContextPath().length());
		String method = request.getMethod();
		// A non-empty _method parameter overrides the HTTP method, both for matching and for
		// #req_method; protectResource does not apply this override.
		if (StringUtil.isNotEmpty(request.getParameter("_method"))) {
			method = request.getParameter("_method");
		}
		String reqPath = resourceService.findMatchingPath(path, method, 1);
		if (StringUtil.isNotEmpty(reqPath)) {
			request.setAttribute("#access_path", reqPath);
		} else {
			request.setAttribute("#access_path", path);
		}
		request.setAttribute("#req_method", method);
		// Always passes; the method's only effect is recording the matched path and method.
		request.setAttribute("#is_pass", true);
		return true;
	}

	/**
	 * 无需过滤文件字符串
	 */
	public String[] noFilterFile() {
		List<String> noFilterFilePatterns = new ArrayList<String>();
		String[] sysNoFilterFileList = ConfigItem.SysNoFilterFile.getVal().split(",");

		for (String noFilterFile : sysNoFilterFileList) {
			noFilterFilePatterns.add(noFilterFile);
		}
		BaseDao baseDao = SpringContextHolder.getBean(BaseDao.class);
		// Custom file types are read only when the DAO has a session factory; system entries are
		// added as given.
		if (baseDao.getSessionFactory() != null) {
			String noFilterFile = ConfigItem.NoFilterFile.getVal();
			if (StringUtil.isNotEmpty(noFilterFile)) {
				String[] filterFileList = noFilterFile.split(",");
				for (String filterFile : filterFileList) {
					// Each custom value is turned into a regex string that ends in a dot and that
					// value, so jpg becomes ^*.+[^.][.]{1}jpg$.
					noFilterFilePatterns.add("^*.+[^.][.]{1}" + (filterFile) + "$");
				}
			}
		}
		return noFilterFilePatterns.toArray(new String[noFilterFilePatterns.size()]);
	}
}
