// Stand-in for the edge REST library's principal: the account a request is made for.
package com.fenvetra.edge.services.common.rest.auth;

public class RequestPrincipal {
    private final long accountId;
    private final String name;

    public RequestPrincipal(long accountId, String name) {
        this.accountId = accountId;
        this.name = name;
    }
}
