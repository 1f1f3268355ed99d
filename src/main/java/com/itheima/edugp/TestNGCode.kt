/*
 * Holds the Java sources of a small TestNG harness as Kotlin string constants, and @JvmField
 * exposes each one to Java callers as a plain static field. TestMain runs the class TestItheima
 * and registers MyReporter to receive its results. MyReporter gathers the passed, failed, skipped
 * and failed-configuration results of every suite and sorts them by start time. It builds one
 * ReportBean and one HTML table row per result and writes the table to test.html in the output
 * directory. It also prints the beans as JSON and the table as HTML on stdout, each after a
 * #educational_plugin CONGRATS_MESSAGE marker. The sources declare no package and name each other
 * by simple class name, so they only compile together in one package.
 */
package com.itheima.edugp

// Java sources of the TestNG runner, reporter and report bean, kept as text
@JvmField
val MyReporter = """import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.testng.IReporter;
import org.testng.IResultMap;
import org.testng.ISuite;
import org.testng.ISuiteResult;
import org.testng.ITestContext;
import org.testng.ITestResult;
import org.testng.internal.thread.ThreadTimeoutException;
import org.testng.xml.XmlSuite;

import com.google.gson.Gson;

public class MyReporter implements IReporter {
    @Override
    public void generateReport(List<XmlSuite> xmlSuites, List<ISuite> suites, String outputDirectory) {
        List<ITestResult> list = new ArrayList<ITestResult>();
        for (ISuite suite : suites) {
            Map<String, ISuiteResult> suiteResults = suite.getResults();
            for (ISuiteResult suiteResult : suiteResults.values()) {
                ITestContext testContext = suiteResult.getTestContext();
                IResultMap passedTests = testContext.getPassedTests();
                IResultMap failedTests = testContext.getFailedTests();
                IResultMap skippedTests = testContext.getSkippedTests();
                IResultMap failedConfig = testContext.getFailedConfigurations();
                list.addAll(this.listTestResult(passedTests));
                list.addAll(this.listTestResult(failedTests));
                list.addAll(this.listTestResult(skippedTests));
                list.addAll(this.listTestResult(failedConfig));
            }
        }
        this.sort(list);
        File outDir = new File(outputDirectory);
        outDir.mkdirs();
        this.outputResult(list, outputDirectory + "/test.html");
    }

    private ArrayList<ITestResult> listTestResult(IResultMap resultMap) {
        Set<ITestResult> results = resultMap.getAllResults();
        return new ArrayList<ITestResult>(results);
    }

    private void sort(List<ITestResult> list) {
        Collections.sort(list, new Comparator<ITestResult>() {
            @Override
            public int compare(ITestResult r1, ITestResult r2) {
                if (r1.getStartMillis() > r2.getStartMillis()) {
                    return 1;
                } else if (r1.getStartMillis() < r2.getStartMillis()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }

    private void outputResult(List<ITestResult> list, String path) {
        try (BufferedWriter output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(path)), "UTF-8"))) {

            List<ReportBean> rBeans = new ArrayList<>();

            StringBuilder sb = new StringBuilder();
            sb.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"> </head>");
            sb.append("<table><tbody><tr width:60px; height:20px;><th width:60px; height:20px;>Expected</th><th width:60px; height:20px;>Run</th><th width:60px; height:20px;></th><th width:60px; height:20px;></th></tr>");
            ReportBean bean;
            for (ITestResult result : list) {
                bean = new ReportBean();
                rBeans.add(bean);

                String className = result.getTestClass().getRealClass().getName();
                bean.setClassname(className);

                String methodName = result.getMethod().getMethodName();
                bean.setMethodname(methodName);

                bean.setTestDate(formatDate(result.getStartMillis()));
                long runtime = result.getEndMillis() - result.getStartMillis();

                bean.setRunningtime(runtime);

                bean.setStatus(result.getStatus());

                Object[] allParameters = result.getParameters();
                Object[] methodParameters = allParameters;
                Object returnParameters = null;

                if (allParameters.length > 1) {
                    methodParameters = Arrays.copyOfRange(allParameters, 0, allParameters.length - 1);
                    returnParameters = allParameters[allParameters.length - 1];
                }
                bean.setMethodParameters(ToStringBuilder.reflectionToString(methodParameters, ToStringStyle.SIMPLE_STYLE));
                bean.setExpectreturnParameters(String.valueOf(returnParameters));
//						ToStringBuilder.reflectionToString(returnParameters, ToStringStyle.SIMPLE_STYLE));

                Throwable exception = result.getThrowable();
                if (exception != null) {

                    if (exception instanceof AssertionError) {
                        System.out.println("AssertionError: " + exception.toString());
                        String regex = "(?<=\\[)(\\S*)(?=\\])";
                        Pattern pattern = Pattern.compile(regex);
                        Matcher matcher = pattern.matcher(exception.toString());
                        String[] values = new String[2];
                        boolean find = matcher.find();
                        values[0] = find ? matcher.group() : "NaN";
                        find = matcher.find();
                        values[1] = find ? matcher.group() : "NaN";
                        bean.setExceptionDesc("AssertionError");
                        bean.setYourErrorReturnParameters(exception.getMessage());
                    } else if (exception instanceof ThreadTimeoutException) {
                        bean.setExceptionDesc("timeout");
                    }else {
                        bean.setExceptionDesc(exception.toString());
                        StackTraceElement[] elements = exception.getStackTrace();
                        System.out.println("Exception: " + exception.toString());
                        for (StackTraceElement element : elements) {
                            if ("Task".equals(element.getClassName())) {
                                bean.setCausedby(element.toString());
                                System.out.println("Causedby: " + element.toString());
                            }
                        }
                    }
                }
//				System.out.println(bean);
                if (bean.getStatus() == ITestResult.SUCCESS) {
                    sb.append("<tr><td>" + bean.getMethodParameters() + " → " + bean.getExpectreturnParameters()
                            + "</td><td>" + toHtml(bean.getExpectreturnParameters())
                            + "</td><td>√</td><td bgcolor=\"#00FF00\"></td></tr>");
                } else {
                    if (bean.getYourErrorReturnParameters() != null) {
                        sb.append("<tr><td>" + bean.getMethodParameters() + " → " + bean.getExpectreturnParameters()
                                + "</td><td>" + toHtml(bean.getYourErrorReturnParameters())
                                + "</td><td>×</td><td bgcolor=\"#FF0000\"></td></tr>");
                    }else{
                        sb.append("<tr><td>" + bean.getMethodParameters() + " → " + bean.getExpectreturnParameters()
                        + "</td><td>" + bean.getExceptionDesc()+ "<br/>" + bean.getCausedby()
                        + "</td><td>×</td><td bgcolor=\"#FF0000\"></td></tr>");
                    }
                }
            }
            sb.append("</tbody></table>");

            String json = new Gson().toJson(rBeans);
            System.out.println("#educational_plugin CONGRATS_MESSAGE " + json);

            String html = sb.toString();
            System.out.println("#educational_plugin CONGRATS_MESSAGE_HTML " + html);

            output.write(html);
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String toHtml(String s){
        return s.replace("\r\n", "<br/>")
                .replace("\n", "<br/>");
    }

    private String formatDate(long date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(date);
    }
}
"""

/**
 * TestMain's suite gives test methods a 6000 ms timeout and runs methods in parallel; when a
 * result's throwable is a ThreadTimeoutException, MyReporter labels it timeout instead of printing
 * the exception. Default listeners are switched off, so TestNG adds none of its own reports beside
 * MyReporter's test.html. If there is a first command-line argument, it becomes the output
 * directory; otherwise TestNG keeps its default directory. System.exit(0) ends the JVM with status
 * 0 whatever the test outcome, so a caller learns the results only from the printed markers and
 * the HTML file, never from the exit code.
 */
@JvmField
val TestMain = """import java.util.ArrayList;
import java.util.List;

import org.testng.TestNG;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlSuite.ParallelMode;
import org.testng.xml.XmlTest;

public class TestMain {
    public static final String STUDENT_CLASSNAME = "Task";

    public void simpleTestNgTest(String outputdir) {

        List<XmlSuite> suites = new ArrayList<XmlSuite>();
        List<XmlClass> classes = new ArrayList<XmlClass>();

        XmlSuite suite = new XmlSuite();
        suite.setTimeOut("6000");
        suite.setParallel(ParallelMode.METHODS);

        XmlTest test = new XmlTest(suite);
        XmlClass clz = new XmlClass("TestItheima");
        classes.add(clz);
        test.setXmlClasses(classes);

        suites.add(suite);

        TestNG tng = new TestNG();
        tng.setXmlSuites(suites);

        tng.addListener(new MyReporter());
        tng.setUseDefaultListeners(false);
        if (outputdir != null) {
            tng.setOutputDirectory(outputdir);
        }
        tng.run();
    }

    public static void main(String[] args) {
        TestMain testMain = new TestMain();
        if (args.length > 0) {
            testMain.simpleTestNgTest(args[0]);
        } else {
            testMain.simpleTestNgTest(null);
        }
        System.exit(0);
    }
}"""

/**
 * ReportBean holds one row of the report, and Gson serializes its fields by name into the JSON
 * that MyReporter prints, so renaming a field changes that JSON. The status field stores
 * ITestResult's status value, and MyReporter paints only SUCCESS rows green. For parameters (2, 3,
 * 5), methodParameters holds the reflection text of the array [2, 3] and expectreturnParameters
 * holds "5". With one or zero parameters, the whole array stays in methodParameters and the
 * expected value is the text null. When yourErrorReturnParameters holds a non-null AssertionError
 * message, it replaces exceptionDesc and causedby in a failed row. causedby keeps the last stack
 * frame whose class is Task.
 */
@JvmField
val ReportBean = """
public class ReportBean {
    private String testDate;
    private String classname;
    private String methodname;
    private long runningtime;
    /**
     * 1. success
     * 2. failed
     */
    private int status;
    private String methodParameters;
    private String expectreturnParameters;
    private String exceptionDesc;
    private String causedby;
    private String yourErrorReturnParameters;


    public String getYourErrorReturnParameters() {
        return yourErrorReturnParameters;
    }
    public void setYourErrorReturnParameters(String yourErrorReturnParameters) {
        this.yourErrorReturnParameters = yourErrorReturnParameters;
    }
    public String getTestDate() {
        return testDate;
    }
    public void setTestDate(String testDate) {
        this.testDate = testDate;
    }
    public String getClassname() {
        return classname;
    }
    public void setClassname(String classname) {
        this.classname = classname;
    }
    public String getMethodname() {
        return methodname;
    }
    public void setMethodname(String methodname) {
        this.methodname = methodname;
    }
    public long getRunningtime() {
        return runningtime;
    }
    public void setRunningtime(long runningtime) {
        this.runningtime = runningtime;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public String getMethodParameters() {
        return methodParameters;
    }
    public void setMethodParameters(String methodParameters) {
        this.methodParameters = methodParameters;
    }
    public String getExpectreturnParameters() {
        return expectreturnParameters;
    }
    public void setExpectreturnParameters(String expectreturnParameters) {
        this.expectreturnParameters = expectreturnParameters;
    }
    public String getExceptionDesc() {
        return exceptionDesc;
    }
    public void setExceptionDesc(String exceptionDesc) {
        this.exceptionDesc = exceptionDesc;
    }
    public String getCausedby() {
        return causedby;
    }
    public void setCausedby(String causedby) {
        this.causedby = causedby;
    }

    @Override
    public String toString() {
        return " [testDate=" + testDate + ", classname=" + classname + ", methodname=" + methodname
                + ", runningtime=" + runningtime + ", status=" + status + ", methodParameters=" + methodParameters
                + ", expectreturnParameters=" + expectreturnParameters + ", exceptionDesc=" + exceptionDesc
                + ", causedby=" + causedby + ", yourreturnParameters=" + yourErrorReturnParameters + "]";
    }


}"""
