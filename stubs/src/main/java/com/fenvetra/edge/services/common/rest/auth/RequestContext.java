// Stand-in for the edge REST library's request context: who the requests are for and where their
// token comes from.
package com.fenvetra.edge.services.common.rest.auth;

import com.fenvetra.datapipeline.auth.registry.AuthTokenRegistry;

public class RequestContext {
    private RequestPrincipal principal;
    private AuthTokenRegistry authTokenRegistry;

    public void setPrincipal(RequestPrincipal principal) {
        this.principal = principal;
    }

    public AuthTokenRegistry getAuthTokenRegistry() {
        return authTokenRegistry;
    }

    public void setAuthTokenRegistry(AuthTokenRegistry authTokenRegistry) {
        this.authTokenRegistry = authTokenRegistry;
    }
}
