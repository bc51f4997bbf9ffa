/*
 * Receives editor notifications posted to the "vs/sendVsCode" endpoint and routes them one of two
 * ways. When the JSON payload carries a pageId, it builds a request context under the identity of
 * the session that owns that page. It hands the payload to every IvsCodeListener plugin on the
 * page's view, then pushes the root view's pending actions to the browser page. Without a pageId,
 * it instantiates the class named by pushClass and returns that object's own result. The caller's
 * RequestContext is rebound in a finally block before the page path returns, and the failures it
 * checks for come back as coded CustomApiResult errors.
 */
package kd.bos.kingscript.openapi.development;

import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.kingscript.vscode.IvsCodeListener;
import kd.bos.kingscript.vscode.PushContent;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;

/**
 * 前端到后端的通知
 */
@ApiController(value = "vs", desc = "vs")
public class VsCodeNotice {

    /**
     * 处理存在pageId的vs通知消息，与view交互处理意图。
     * 没有pageId时，pushClass是一个实现了IvsCodeListener的类的全路径，它不加载在View上，直接实例化后处理。
     *
     * @param content 命令参数
     * @return ok
     */
    @ApiPostMapping("sendVsCode")
    public CustomApiResult<String> sendVsCode(@ApiParam("命令参数") String content) {
        // 1.get content map
        Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(content, Map.class);
        // 2.get pageId
        String pageId = (String) paramMap.get("pageId");
        // 2.1  如果 是空的话 就 pushClass取出来 然后通知给这个 static 类
        if (StringUtils.isBlank(pageId)) {
            // A blank or missing pageId means there is no view to drive, so the payload goes to
            // the pushClass listener instead.
            return handleVsRightClick(paramMap, content);
        }
        // 3. get formshowParam from pageId
        PageCache pageCache = new PageCache(pageId);
        // The page cache keeps the page's FormShowParameter as JSON under the class's simple name;
        // if it is absent or blank the method skips to the 1002 failure at the end.
        String parameter = pageCache.get(FormShowParameter.class.getSimpleName());
        if (StringUtils.isNotBlank(parameter)) {
            FormShowParameter formShowParameter = FormShowParameter.fromJsonString(parameter);
            // The caller's context is kept so the finally block can restore it after the page
            // owner's context has been bound to this thread.
            RequestContext current = RequestContext.get();
            try {
                //页面的sessionId 是pc GlobalSessionId  而非当前请求的sessionId
                String pcSessionId = formShowParameter.getSessionId();
                // The owner is read from the stored PC session, not from the current request,
                // because the page belongs to that session.
                SessionInfo pcSessionInfo = getPCSessionInfo(pcSessionId);
                // 页面属于其他用户时，不以该用户身份处理
                if (!Objects.equals(current.getUserId(), pcSessionInfo.getUserId())) {
                    // This check compares the raw session user id, before the guest mapping below,
                    // and returns without binding any context.
                    return CustomApiResult.fail("1002", "can't get view info ");
                }
                //重新构建一个上下文，请求ID由当前上下文取，其他的信息需要根据当前pc请求中的ID取。global SessionId 需要pc 的sessionId
                RequestContext ctx = RequestContext.create(true);
                ctx.setRequestId(current.getRequestId());
                ctx.setTraceId(current.getTraceId());
                ctx.setSandboxId(current.getSandboxId());
                ctx.setClient(current.getClient());
                ctx.setUserAgent(current.getUserAgent());
                ctx.setLocalSessionId(current.getLocalSessionId());
                ctx.setTenantCode(current.getTenantCode());
                // The org id is stored as text in the session and must parse as a long; a parse
                // failure propagates, but the finally block still restores the caller's context.
                ctx.setOrgId(Long.parseLong(pcSessionInfo.getOrgId()));
                ctx.setClientFullContextPath(current.getClientFullContextPath());
                ctx.setClientContextPath(current.getClientContextPath());
                ctx.setClientUrl(current.getClientUrl());
                ctx.setQueryString(current.getQueryString());
                ctx.setLang(current.getLang());
                ctx.setLoginIP(current.getLoginIP());
                ctx.setLoginTime(current.getLoginTime());
                ctx.setDebugInfo(current.getDebugInfo());
                ctx.setYzjAppId(current.getYzjAppId());
                ctx.setYzjAppTicket(current.getYzjAppTicket());
                ctx.setTccTransactionId(current.getTccTransactionId());
                ctx.setTccBranchId(current.getTccBranchId());
                ctx.setAccCompanyId(current.getAccCompanyId());
                ctx.setApi3rdAppId(current.getApi3rdAppId());
                ctx.setBizPartnerId(current.getBizPartnerId());
                ctx.setOperationType(current.getOperationType());
                ctx.setAuthType(current.getAuthType());
                ctx.setUserOpenId(current.getUserOpenId());
                ctx.setAccountId(current.getAccountId());
                ctx.setTenantId(current.getTenantId());
                ctx.setUid(pcSessionInfo.getUid());
                String userId = pcSessionInfo.getUserId();
                // A guest session is carried forward with user id "-1".
                if ("guest".equals(userId)) {
                    userId = "-1";
                }
                ctx.setUserId(userId);
                // Setting the PC session id as the global session lets the session-manager lookups
                // below find this page's views.
                ctx.setGlobalSessionId(pcSessionId);
                ctx.setUserType(pcSessionInfo.getUserType());
                ctx.setUserName(pcSessionInfo.getUserName());

                RequestContextThreadBinder.bind(ctx);
                IFormView view = null;

                try {
                    // Each plugin implementing IvsCodeListener receives its own PushContent parsed
                    // from the raw payload; other plugins are skipped.
                    view = SessionManager.getCurrent().getView(pageId);
                    FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
                    for (IFormPlugin plugIn : pluginProxy.getPlugIns()) {
                        if (plugIn instanceof IvsCodeListener) {
                            ((IvsCodeListener) plugIn).doAction(SerializationUtils.fromJsonString(content, PushContent.class));
                        }
                    }
                } catch (Exception ex) {
                    // An exception with no view means the page could not be resolved, so the
                    // result is the 1003 failure carrying the exception message.
                    if (view == null) {
                        return CustomApiResult.fail("1003", ex.getMessage());
                    }

                    // When the view exists, the plugin error is shown on that page and processing
                    // continues, so the actions are still pushed.
                    view.showErrMessage(ex.getMessage(), "Plugin Errror");
                }
                // The root view is loaded without plugins; sendFormAction collects this view's
                // actions into it, and its action result is pushed as JSON to the root page.
                IFormView rootView = SessionManager.getCurrent().getViewNoPlugin(view.getFormShowParameter().getRootPageId());
                rootView.sendFormAction(view);
                PushMessage message = new PushMessage(PushMessageRange.RootPage, rootView.getPageId(), SerializationUtils.toJsonString(rootView.getActionResult()));
                PushServiceHelper.push(message);
            } finally {
                // Restores the caller's context on every exit path, including the early returns
                // inside the try.
                RequestContextThreadBinder.bind(current);
            }
            return CustomApiResult.success("ok");
        }
        return CustomApiResult.fail("1002", "can't get view info ");
    }

    /**
     * 根据pc传过来的sessionId获取srcSessionInfo。
     */
    private SessionInfo getPCSessionInfo(String pcSessionId) {
        // The DAO is chosen by the PC session id; only the listed attributes are read and turned
        // into a SessionInfo.
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(pcSessionId);
        Map<String, String> map = sessionDAO.getAttributesAsMap(new String[]{"tenantId", "sandboxId", "language", "userId", "userName", "userOpenId", "orgId", "userType", "yzjAppId", "yzjAppTicket", "accountId", "uid", "loginOrg", "client", "api3rdAppId", "api3rdAppNum"});
        return kd.bos.session.SessionManager.getSessionInfo(map);
    }

    /**
     * 用于non-view plugin，由pushClass指定的IvsCodeListener处理。
     *
     * @return CustomApiResult
     */
    private CustomApiResult<String> handleVsRightClick(Map<String, Object> paramMap, String content) {
        String pushClass = (String) paramMap.get("pushClass");
        try {
            Class<?> clz = Class.forName(pushClass);
            // 只实例化IvsCodeListener的实现类
            if (!IvsCodeListener.class.isAssignableFrom(clz)) {
                return CustomApiResult.fail("102", "class not implements IvsCodeListener");
            }
            // The class needs an accessible no-argument constructor; otherwise the reflection
            // exceptions below map to failure 001, as does an unknown class name.
            Object o = clz.newInstance();
            if (o instanceof IvsCodeListener) {
                PushContent pushContent = SerializationUtils.fromJsonString(content, PushContent.class);
                // The listener's result is returned unchanged as the endpoint response.
                return ((IvsCodeListener) o).doActionWithPage(pushContent);
            } else {
                return CustomApiResult.fail("102", "class not implements IvsCodeListener");
            }
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            return CustomApiResult.fail("001", e.getMessage());
        }
    }
}
