/*
 * Describes one script file on the VS Code side. The same type goes both ways: it reports local
 * files when the tree data arrives, and it carries the files to write when a download is sent.
 */
package kd.bos.kingscript.vscode.download;

/**
 * VS Code 本地脚本文件
 */
public class FileInfo {
    private String fileName;
    private String filePath;
    /**
     * In the tests this holds the SHA-256 of the local text when tree data arrives, and the real
     * script text when a download writes files.
     */
    private String content;
    private String rawContent;
    /**
     * Filled in on the server after comparison; null until then.
     */
    private CompareResult compareResult;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setRawContent(String rawContent) {
        this.rawContent = rawContent;
    }

    public CompareResult getCompareResult() {
        return compareResult;
    }

    public void setCompareResult(CompareResult compareResult) {
        this.compareResult = compareResult;
    }

    /**
     * Files are added to the tree in path order.
     */
    public String getSortCode() {
        // Ordering is by plain string comparison of paths, so "sal01/local.ts" sorts before
        // "sal01/order/submit.ts".
        return filePath;
    }
}
