package kd.bos.kingscript.vscode;

import kd.bos.openapi.common.result.CustomApiResult;

/**
 * 处理 VS Code 发来的消息
 */
public interface IvsCodeListener {

    void doAction(PushContent pushContent);

    /**
     * Runs doAction and answers "ok".
     */
    default CustomApiResult<String> doActionWithPage(PushContent pushContent) {
        doAction(pushContent);
        return CustomApiResult.success("ok");
    }
}
