/*
 * Build-script extension that configures the plugin's copy task.
 */
package com.itheima.edugp

import org.gradle.api.Project

fun Project.copyCode(block: CopyCodeTask.()->Unit) {
    (tasks.getByName("copy") as CopyCodeTask).also {
        block(it)
    }
}
