/*
 * Builds the SpEL evaluation context for each web access check of the OAuth2 resource server. The
 * parent class fills the standard OAuth2 context first. Then a new CustomOauth2Expersionn wrapping
 * the current authentication is bound as the variable custom, so access rules can call its methods
 * as #custom.
 */
package bap.pp.strongbox.security.oauth2.service;

import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.provider.expression.OAuth2WebSecurityExpressionHandler;
import org.springframework.security.web.FilterInvocation;

/**
 * 资源服务器的表达式handler：规则中的 #custom 为 CustomOauth2Expersionn
 */
public class OAuth2ExpressionHandler extends OAuth2WebSecurityExpressionHandler {

	@Override
	protected StandardEvaluationContext createEvaluationContextInternal(Authentication authentication, FilterInvocation invocation) {
		StandardEvaluationContext context = super.createEvaluationContextInternal(authentication, invocation);
		context.setVariable("custom", new CustomOauth2Expersionn(authentication));
		return context;
	}
}
