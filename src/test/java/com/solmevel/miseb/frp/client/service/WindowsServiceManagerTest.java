/*
 * Checks, only off Windows, that installing the service fails with a message naming schtasks and
 * that the service afterwards reads as not installed.
 */
package com.solmevel.miseb.frp.client.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import org.junit.jupiter.api.Test;

class WindowsServiceManagerTest {

    @Test
    void missingSchtasksGivesFailedResultThatSaysWhy() {
        // On Windows the assumption skips the test instead of failing it.
        assumeFalse(WindowsServiceManager.isWindows());
        WindowsServiceManager.ServiceResult result = WindowsServiceManager.installService();
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("schtasks"), result.getMessage());
        assertFalse(WindowsServiceManager.isServiceInstalled());
    }
}
