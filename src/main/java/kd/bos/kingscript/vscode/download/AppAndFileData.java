/*
 * Holds one app from the tree data that VS Code sends back: its id, number, name and cloud number,
 * and the local script files under it.
 */
package kd.bos.kingscript.vscode.download;

import java.util.List;

/**
 * VS Code 本地应用及其脚本文件
 */
public class AppAndFileData {
    private String id;
    private String number;
    private String name;
    private String cloudnumber;
    private List<FileInfo> files;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCloudnumber(String cloudnumber) {
        this.cloudnumber = cloudnumber;
    }

    /**
     * In the tests an app with no local files arrives with an empty list, as pur01 does, rather
     * than with no list at all.
     */
    public List<FileInfo> getFiles() {
        return files;
    }

    public void setFiles(List<FileInfo> files) {
        this.files = files;
    }
}
