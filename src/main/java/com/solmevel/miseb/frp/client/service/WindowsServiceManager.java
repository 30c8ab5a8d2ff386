/*
 * Manages starting the program at Windows login through the schtasks and net command-line tools.
 * Every check and change runs through runCommand, which turns the exit code and the combined
 * output into a ServiceResult. The boolean checks read only the success flag, or scan the output
 * text. installService creates a task under the fixed TASK_NAME, with /F so a rerun replaces it;
 * uninstallService deletes the task under the same name.
 */
package com.solmevel.miseb.frp.client.service;

import java.io.File;
import java.nio.charset.Charset;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Windows 开机自启动管理：用系统计划任务（schtasks）在用户登录时以 --service 启动本程序
 */
public class WindowsServiceManager {

    private static final Logger log = LoggerFactory.getLogger(WindowsServiceManager.class);

    /**
     * Query, create and delete all find the task by this name, so renaming it leaves tasks made
     * under the old name behind.
     */
    private static final String TASK_NAME = "MISEB FRP Client";

    /**
     * 命令执行结果
     */
    @Data
    @AllArgsConstructor
    public static class ServiceResult {
        private boolean success;
        private String message;
    }

    public static boolean isWindows() {
        // If os.name is missing, it defaults to an empty string, which gives false.
        return System.getProperty("os.name", "").toLowerCase().contains("windows");
    }

    /**
     * "net session" 只有管理员才能执行成功
     */
    public static boolean isRunAsAdmin() {
        // Returns false both for a non-zero exit and when the command cannot start at all.
        return runCommand("net", "session").isSuccess();
    }

    public static boolean isServiceInstalled() {
        return runCommand("schtasks", "/Query", "/TN", TASK_NAME).isSuccess();
    }

    public static boolean isServiceRunning() {
        ServiceResult result = runCommand("schtasks", "/Query", "/TN", TASK_NAME, "/FO", "LIST");
        // Checks for the status text in both English and Chinese output; status output in any
        // other language reads as not running.
        return result.isSuccess() && (result.getMessage().contains("Running") || result.getMessage().contains("正在运行"));
    }

    /**
     * 创建登录时运行的计划任务：javaw -jar 本程序jar --service，工作目录为当前运行目录（配置文件所在）
     */
    public static ServiceResult installService() {
        // Points at the javaw of the JRE that is running now; javaw starts the program without a
        // console window.
        String javaw = System.getProperty("java.home") + File.separator + "bin" + File.separator + "javaw.exe";
        String jar;
        try {
            // When the program runs from a packaged jar, the code source location is the jar file
            // itself.
            jar = new File(WindowsServiceManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        } catch (Exception e) {
            return new ServiceResult(false, "无法确定程序路径: " + e.getMessage());
        }
        // The backslash-quote pairs stay inside the /TR value as escaped quotes, so a path such as
        // C:\Program Files\Java\bin\javaw.exe stays one argument. -Duser.dir keeps the working
        // directory the same as the one used at install time.
        String command = "\\\"" + javaw + "\\\" -Duser.dir=\\\"" + System.getProperty("user.dir")
                + "\\\" -jar \\\"" + jar + "\\\" --service";
        ServiceResult result = runCommand("schtasks", "/Create", "/TN", TASK_NAME, "/TR", command,
                "/SC", "ONLOGON", "/RL", "HIGHEST", "/F");
        if (result.isSuccess()) {
            return new ServiceResult(true, "已设置开机自启动，程序将在用户登录时自动运行");
        }
        // On failure, the caller sees runCommand's message, with its exit code and output.
        return result;
    }

    public static ServiceResult uninstallService() {
        ServiceResult result = runCommand("schtasks", "/Delete", "/TN", TASK_NAME, "/F");
        if (result.isSuccess()) {
            return new ServiceResult(true, "已取消开机自启动");
        }
        return result;
    }

    /**
     * 执行命令：退出码为0时成功，消息为命令输出；否则失败，消息说明原因
     */
    private static ServiceResult runCommand(String... command) {
        try {
            // Merging stderr into stdout lets one read drain all output, so the child process
            // cannot block on a full error pipe.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // All output is read before waitFor; waiting first could hang a process whose output
            // fills the pipe.
            String output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset()).trim();
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                log.warn("命令执行失败: {} 退出码={} {}", command[0], exitCode, output);
                return new ServiceResult(false, "命令 " + command[0] + " 执行失败(退出码 " + exitCode + "): " + output);
            }
            return new ServiceResult(true, output);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the call stack still sees the
            // interrupt.
            Thread.currentThread().interrupt();
            return new ServiceResult(false, "命令 " + command[0] + " 被中断");
        } catch (Exception e) {
            log.warn("无法执行命令: {} - {}", command[0], e.getMessage());
            return new ServiceResult(false, "无法执行命令 " + command[0] + ": " + e.getMessage());
        }
    }
}
