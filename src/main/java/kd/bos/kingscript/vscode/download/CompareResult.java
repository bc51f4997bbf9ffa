/*
 * Lists the three outcomes of comparing a local script with its cloud copy.
 */
package kd.bos.kingscript.vscode.download;

/**
 * 本地脚本与云上脚本的比较结果
 */
public enum CompareResult {
    ADD,
    MODIFIED,
    UNMODIFIED
}
