// Stand-in of the platform API: the request context bound to the current thread.
package kd.bos.context;

import java.util.HashMap;
import java.util.Map;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private final Map<String, String> values = new HashMap<>();
    private long orgId;

    public static RequestContext get() { return CURRENT.get(); }

    public static RequestContext create(boolean isNew) { return new RequestContext(); }

    static void bind(RequestContext ctx) { CURRENT.set(ctx); }

    public void setOrgId(long orgId) { this.orgId = orgId; }

    public String getRequestId() { return values.get("requestId"); }
    public void setRequestId(String requestId) { values.put("requestId", requestId); }

    public String getTraceId() { return values.get("traceId"); }
    public void setTraceId(String traceId) { values.put("traceId", traceId); }

    public String getSandboxId() { return values.get("sandboxId"); }
    public void setSandboxId(String sandboxId) { values.put("sandboxId", sandboxId); }

    public String getClient() { return values.get("client"); }
    public void setClient(String client) { values.put("client", client); }

    public String getUserAgent() { return values.get("userAgent"); }
    public void setUserAgent(String userAgent) { values.put("userAgent", userAgent); }

    public String getLocalSessionId() { return values.get("localSessionId"); }
    public void setLocalSessionId(String localSessionId) { values.put("localSessionId", localSessionId); }

    public String getTenantCode() { return values.get("tenantCode"); }
    public void setTenantCode(String tenantCode) { values.put("tenantCode", tenantCode); }

    public String getClientFullContextPath() { return values.get("clientFullContextPath"); }
    public void setClientFullContextPath(String clientFullContextPath) { values.put("clientFullContextPath", clientFullContextPath); }

    public String getClientContextPath() { return values.get("clientContextPath"); }
    public void setClientContextPath(String clientContextPath) { values.put("clientContextPath", clientContextPath); }

    public String getClientUrl() { return values.get("clientUrl"); }
    public void setClientUrl(String clientUrl) { values.put("clientUrl", clientUrl); }

    public String getQueryString() { return values.get("queryString"); }
    public void setQueryString(String queryString) { values.put("queryString", queryString); }

    public String getLang() { return values.get("lang"); }
    public void setLang(String lang) { values.put("lang", lang); }

    public String getLoginIP() { return values.get("loginIP"); }
    public void setLoginIP(String loginIP) { values.put("loginIP", loginIP); }

    public String getLoginTime() { return values.get("loginTime"); }
    public void setLoginTime(String loginTime) { values.put("loginTime", loginTime); }

    public String getDebugInfo() { return values.get("debugInfo"); }
    public void setDebugInfo(String debugInfo) { values.put("debugInfo", debugInfo); }

    public String getYzjAppId() { return values.get("yzjAppId"); }
    public void setYzjAppId(String yzjAppId) { values.put("yzjAppId", yzjAppId); }

    public String getYzjAppTicket() { return values.get("yzjAppTicket"); }
    public void setYzjAppTicket(String yzjAppTicket) { values.put("yzjAppTicket", yzjAppTicket); }

    public String getTccTransactionId() { return values.get("tccTransactionId"); }
    public void setTccTransactionId(String tccTransactionId) { values.put("tccTransactionId", tccTransactionId); }

    public String getTccBranchId() { return values.get("tccBranchId"); }
    public void setTccBranchId(String tccBranchId) { values.put("tccBranchId", tccBranchId); }

    public String getAccCompanyId() { return values.get("accCompanyId"); }
    public void setAccCompanyId(String accCompanyId) { values.put("accCompanyId", accCompanyId); }

    public String getApi3rdAppId() { return values.get("api3rdAppId"); }
    public void setApi3rdAppId(String api3rdAppId) { values.put("api3rdAppId", api3rdAppId); }

    public String getBizPartnerId() { return values.get("bizPartnerId"); }
    public void setBizPartnerId(String bizPartnerId) { values.put("bizPartnerId", bizPartnerId); }

    public String getOperationType() { return values.get("operationType"); }
    public void setOperationType(String operationType) { values.put("operationType", operationType); }

    public String getAuthType() { return values.get("authType"); }
    public void setAuthType(String authType) { values.put("authType", authType); }

    public String getUserOpenId() { return values.get("userOpenId"); }
    public void setUserOpenId(String userOpenId) { values.put("userOpenId", userOpenId); }

    public String getAccountId() { return values.get("accountId"); }
    public void setAccountId(String accountId) { values.put("accountId", accountId); }

    public String getTenantId() { return values.get("tenantId"); }
    public void setTenantId(String tenantId) { values.put("tenantId", tenantId); }

    public String getUserId() { return values.get("userId"); }
    public void setUserId(String userId) { values.put("userId", userId); }

    public void setUid(String uid) { values.put("uid", uid); }

    public void setGlobalSessionId(String globalSessionId) { values.put("globalSessionId", globalSessionId); }

    public void setUserType(String userType) { values.put("userType", userType); }

    public void setUserName(String userName) { values.put("userName", userName); }
}
