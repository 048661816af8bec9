package bap.pp.strongbox.security.oauth2.service;

import org.springframework.security.oauth2.provider.token.TokenStore;

/**
 * 令牌存储（ClientDetailService 删除客户端时按客户端清理令牌）
 */
public interface CustomTokenStore extends TokenStore {
}
