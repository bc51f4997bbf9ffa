package kd.bos.kingscript.vscode;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.session.SessionDAOFactory;

/**
 * 开发平台权限校验
 */
public class DevPortalPermissionUtil {
    private static final String DEVPORTAL_ENTITY = "bos_devportal_bizapp";
    private static final String VIEW_PERMISSION = "47150e89000000ac";

    /**
     * Whether the user of the current request has this permission item on the dev portal.
     */
    public static boolean hasPermission(String permItemId) {
        return checkPermission(RequestContext.get().getUserId(), permItemId);
    }

    /**
     * Whether the user of this session may view the dev portal. A blank session, or a session with no
     * user, has no permission.
     */
    public static boolean hasViewPermission(String session) {
        if (StringUtils.isBlank(session)) {
            return false;
        }
        Map<String, String> attributes = SessionDAOFactory.getSessionDAO(session).getAttributesAsMap(new String[]{"userId"});
        return checkPermission(attributes.get("userId"), VIEW_PERMISSION);
    }

    private static boolean checkPermission(String userId, String permItemId) {
        if (StringUtils.isBlank(userId)) {
            return false;
        }
        return PermissionServiceHelper.checkPermission(Long.parseLong(userId), DEVPORTAL_ENTITY, permItemId);
    }
}
