/*
 * These tests write a throwaway Gradle project whose build.gradle loads the plugin from its
 * implementation classpath and applies it. They then run the installed gradle executable as a
 * separate process and check the files and console output it leaves behind. exercise writes the
 * project, gradle runs it and fails the test on a non-zero exit, and each test uses the two in
 * that order. The only shared state is the temporary folder rule, which JUnit recreates for every
 * test.
 */
package com.itheima.edugp

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.Properties

/**
 * Runs the real gradle command on a temporary exercise whose buildscript classpath is the plugin
 * under test (GradleRunner does not work on Debian's Gradle).
 */
class ItheimaPluginTest {
    /**
     * JUnit only finds rules on a public field or getter, so the annotation targets the Kotlin
     * property's getter.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private fun exercise(script: String = ""): File {
        val metadata = Properties().apply {
            // The implementation-classpath entry of this test resource lists the directories and
            // jars that make up the plugin under test.
            ItheimaPluginTest::class.java.getResourceAsStream("/plugin-under-test-metadata.properties").use { load(it) }
        }
        // Turns "a.jar:b" into "a.jar', 'b", so that inside files('...') it reads files('a.jar',
        // 'b').
        val classpath = metadata.getProperty("implementation-classpath").replace(File.pathSeparator, "', '")
        // The fixed folder name means each test can create only one exercise.
        return tmp.newFolder("exercise").also {
            File(it, "build.gradle").writeText("""
                buildscript { dependencies { classpath files('$classpath') } }
                apply plugin: 'com.itheima.edugp'
                $script
            """.trimIndent())
        }
    }

    private fun gradle(workDir: File, vararg args: String): String {
        // --no-daemon leaves no background Gradle process behind, and plain console output keeps
        // progress rendering out of the lines that are parsed.
        val process = ProcessBuilder(listOf("gradle", "--no-daemon", "--console=plain") + args)
            .directory(workDir).redirectErrorStream(true).start()
        // Reading all output before waitFor keeps the child from blocking on a full pipe, and
        // stderr is already merged into this stream.
        val output = process.inputStream.bufferedReader().readText()
        // The build log is the assertion message, so a failed build shows why.
        assertEquals(output, 0, process.waitFor())
        return output
    }

    @Test
    fun copyWritesTheRunnerIntoTheExerciseFromAnotherFolder() {
        val dir = exercise("com.itheima.edugp.ExtsKt.copyCode(project) { it.initFile('src/Extra.java', 'class Extra {}', true) }")
        val other = tmp.newFolder("other")
        // -p builds the exercise while the working directory is another folder, and the last
        // assertion checks that nothing was written there.
        gradle(other, "-p", dir.path, "copy")
        assertTrue(File(dir, "src/test/resources").isDirectory)
        listOf("TestMain", "MyReporter", "ReportBean").forEach {
            assertTrue(it, File(dir, "src/test/java/$it.java").isFile)
        }
        assertEquals("class Extra {}", File(dir, "src/Extra.java").readText())
        assertEquals(listOf<String>(), other.list().toList())
    }

    @Test
    fun copyCodeInitFilesKeepsExistingFilesWithoutReplace() {
        val dir = exercise("""
            com.itheima.edugp.ExtsKt.copyCode(project) {
                it.initFile('src/New.java', 'class New {}', true)
                it.initFiles(['src/Old.java': 'class Changed {}', 'src/res/missing.txt': 'missing'], false)
            }
        """.trimIndent())
        // Old.java exists before Gradle runs, so initFiles with false must leave it alone, while
        // missing.txt gets its parent folders created.
        File(dir, "src/Old.java").apply { parentFile.mkdirs() }.writeText("class Old {}")
        // help runs no plugin task, so these files must be written while the project is
        // configured.
        gradle(dir, "help")
        assertEquals("class New {}", File(dir, "src/New.java").readText())
        assertEquals("class Old {}", File(dir, "src/Old.java").readText())
        assertEquals("missing", File(dir, "src/res/missing.txt").readText())
    }

    @Test
    fun execReportsPassFailureExceptionAndTimeout() {
        val dir = exercise()
        File(dir, "src").mkdirs()
        File(dir, "src/Task.java").writeText("""
            public class Task {
                public int add(int a, int b) throws Exception {
                    if (a < 0) throw new IllegalArgumentException("negative");
                    if (a == 99) Thread.sleep(10000);
                    return a + b;
                }
            }
        """.trimIndent())
        File(dir, "src/TestItheima.java").writeText("""
            import org.testng.Assert;
            import org.testng.annotations.DataProvider;
            import org.testng.annotations.Test;

            public class TestItheima {
                @DataProvider
                public Object[][] cases() {
                    return new Object[][]{{1, 2, 3}, {2, 2, 5}, {-1, 1, 0}, {99, 1, 100}};
                }

                // Its own time-out: a case that only runs past the suite's 6000 ms is reported or
                // dropped depending on which of TestNG's two timers fires first.
                @Test(dataProvider = "cases", timeOut = 2000)
                public void add(int a, int b, int expected) throws Exception {
                    Assert.assertEquals(new Task().add(a, b), expected);
                }

                @Test
                public void noParameters() throws Exception {
                    Assert.assertEquals(new Task().add(1, 1), 2);
                }
            }
        """.trimIndent())
        // copy has to run before exec so the runner sources are in place.
        val output = gradle(dir, "copy", "exec")
        val json = output.lines().single { it.startsWith("#educational_plugin CONGRATS_MESSAGE [") }
        @Suppress("UNCHECKED_CAST")
        val rows = (Gson().fromJson(json.substringAfter("CONGRATS_MESSAGE "), List::class.java) as List<Map<String, Any>>)
            .associateBy { it["methodParameters"] }
        assertEquals(1.0, rows["{1,2}"]!!["status"])
        assertEquals("AssertionError", rows["{2,2}"]!!["exceptionDesc"])
        assertEquals("expected [5] but found [4]", rows["{2,2}"]!!["yourErrorReturnParameters"])
        assertEquals("java.lang.IllegalArgumentException: negative", rows["{-1,1}"]!!["exceptionDesc"])
        assertTrue(rows["{-1,1}"]!!["causedby"].toString().startsWith("Task.add(Task.java:"))
        assertEquals("timeout", rows["{99,1}"]!!["exceptionDesc"])
        assertEquals(1.0, rows["{}"]!!["status"])
        assertTrue(output, output.contains("#educational_plugin CONGRATS_MESSAGE_HTML <head>"))
        // Splitting on the row marker and subtracting one counts rows: four data cases plus
        // noParameters make five.
        assertEquals(5, File(dir, "test-output/test.html").readText().split("<tr><td>").size - 1)
    }
}
