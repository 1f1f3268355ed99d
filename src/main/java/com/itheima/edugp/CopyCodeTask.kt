/*
 * Gradle task that, when run, writes three Java source texts into src/test/java, plus helpers that
 * write any text file relative to the project directory. The private writeFile is the shared path:
 * it resolves the key against the project, creates missing parent folders and writes UTF-8 text.
 * When isReplace is false, it skips files that already exist.
 */
package com.itheima.edugp

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

open class CopyCodeTask: DefaultTask() {
    /**
     * 构造代码测试所需的参数
     */
    var codeArgs: Map<String, String>? = null

    @TaskAction
    fun doCopy(){//将java代码复制到src
        // This step assumes src/test/java already exists; the init task recreates it first.
        project.file("src/test/java/TestMain.java").writeText(TestMain, Charsets.UTF_8)
        project.file("src/test/java/MyReporter.java").writeText(MyReporter, Charsets.UTF_8)
        project.file("src/test/java/ReportBean.java").writeText(ReportBean, Charsets.UTF_8)

        codeArgs?.let {
            if(it.isNotEmpty()){
                it.forEach {
                }
            }
        }
    }


    /**
     * Returns null when fileMap is null; otherwise it writes each entry in map order and returns
     * Unit.
     */
    fun initFiles(fileMap: Map<String, String>?, isReplace: Boolean = true): Unit? {
        return fileMap?.forEach { key, text ->
            writeFile(key, text, isReplace)
        }
    }

    fun initFile(filePath: String, fileText: String, isReplace: Boolean = true){
        writeFile(filePath, fileText, isReplace)
    }

    private fun writeFile(key: String, text: String, isReplace: Boolean = true) {
        val file = project.file(key)
        // Example: if isReplace is false and the file is already present, nothing is written.
        if (isReplace || !file.exists()) {
            if (!file.parentFile.exists() || file.parentFile.isFile)
                file.parentFile.mkdirs()
            file.writeText(text, Charsets.UTF_8)
        }
    }

}
