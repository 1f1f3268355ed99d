/*
 * Gradle plugin that makes a Java build with main sources directly under src and tests under
 * src/test, then wires up tasks and default libraries. apply applies the base Java plugin first,
 * because the source-set convention read later needs it. It then adds source sets, tasks, Maven
 * Central and the compile configuration. The tasks chain together: copy depends on init, which
 * resets the test folders. exec depends on build and launches TestMain on main's runtime
 * classpath.
 */
package com.itheima.edugp

import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.model.ObjectFactory
import org.gradle.api.plugins.JavaBasePlugin
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.plugins.JavaPluginConvention
import javax.inject.Inject

/**
 * 自定义插件，定义 源码导入，依赖导入，任务执行
 */
open class ItheimaPlugin @Inject constructor(var objectFactory: ObjectFactory) : JavaPlugin(objectFactory){
    override fun apply(p: ProjectInternal){
        p.pluginManager.apply(JavaBasePlugin::class.java)
        defineSourceSet(p)
        defineTasks(p)
        defineRepository(p)
        addDependency(p)
    }

    /**
     * 定义源代码目录
     */
    private fun defineSourceSet(p: ProjectInternal) {
        p.convention.getPlugin(JavaPluginConvention::class.java).also {
            it.sourceSets.add(it.sourceSets.create("main"){
                it.java.srcDir("src")
                it.resources.srcDir("src")
            })

            it.sourceSets.add(it.sourceSets.create("test"){
                it.java.srcDir("src/test/java")
                it.resources.srcDir("src/test/resources")
            })
        }
    }

    private fun defineTasks(p: ProjectInternal) {
        var initTask = p.task("init")
        // doFirst runs at execution time, so the folders are reset only when init itself runs, not
        // while the build is configured.
        initTask.doFirst {
            listOf("src/test/java", "src/test/resources").forEach {
                p.file(it).delete()
                p.file(it).mkdirs()
            }
        }
        var copyTask = p.tasks.create("copy", CopyCodeTask::class.java)
        copyTask.dependsOn("init")

        var testTask = p.task("exec")
        testTask.doFirst {// 在测试任务执行前，动态设置类路径，主类名
            p.javaexec{
                it.main = "TestMain"
                //从编译后的class文件中加载
                it.classpath = p.convention.getPlugin(JavaPluginConvention::class.java).sourceSets.getByName("main").runtimeClasspath
            }
        }
        testTask.dependsOn("build")
        p.tasks.getByName("build").dependsOn("classes")
    }

    /**
     * 引入中央仓库
     */
    private fun defineRepository(p: ProjectInternal) {
        p.repositories.mavenCentral()
    }

    /**
     * 添加依赖库
     */
    private fun addDependency(p: ProjectInternal) {
        p.configurations.maybeCreate("compile").also {
            // These three dependencies apply only when compile has no declared dependencies;
            // declaring any one of its own replaces all three.
            it.defaultDependencies {
                it.add(p.dependencies.create("org.testng:testng:6.10"))
                it.add(p.dependencies.create("commons-lang:commons-lang:2.4"))
                it.add(p.dependencies.create("com.google.code.gson:gson:2.8.2"))
            }
        }
    }
}
