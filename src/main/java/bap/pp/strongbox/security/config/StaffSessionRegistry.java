/*
 * Session registry that adds one report over the inherited registry data: each principal mapped to
 * the ids of all its sessions.
 */
package bap.pp.strongbox.security.config;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistryImpl;

/**
 * 会话注册表：登录用户与其会话
 */
public class StaffSessionRegistry extends SessionRegistryImpl {

	/**
	 * 登录用户 -> 其会话ID（含已过期的会话）
	 */
	public Map<Object, Set<String>> getPrincipalSessionsMap() {
		Map<Object, Set<String>> map = new HashMap<Object, Set<String>>();
		for (Object principal : getAllPrincipals()) {
			Set<String> sessionIds = new LinkedHashSet<String>();
			// Passing true includes sessions already marked expired, and LinkedHashSet keeps the
			// order the registry returns them in; each principal gets an entry even if its set
			// ends up empty.
			for (SessionInformation info : getAllSessions(principal, true)) {
				sessionIds.add(info.getSessionId());
			}
			map.put(principal, sessionIds);
		}
		return map;
	}
}
