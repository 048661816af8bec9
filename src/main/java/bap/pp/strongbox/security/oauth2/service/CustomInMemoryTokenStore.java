package bap.pp.strongbox.security.oauth2.service;

import org.springframework.security.oauth2.provider.token.store.InMemoryTokenStore;

/**
 * 内存令牌存储，服务重启后令牌失效
 */
public class CustomInMemoryTokenStore extends InMemoryTokenStore implements CustomTokenStore {
}
