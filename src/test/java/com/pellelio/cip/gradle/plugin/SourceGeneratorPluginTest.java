/*
 * The test builds a throwaway Gradle project from the example entities and runs the real gradle
 * command on generateSource. It then inspects and compiles the output. createProject copies the
 * fixture and writes the settings and build files. writeBuildFile puts the tested plugin's
 * classpath into that build. generateSource runs gradle and returns its exit code.
 */
package com.pellelio.cip.gradle.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 在临时项目上用真实的gradle命令运行插件, 以example/的entity为fixture
 */
public class SourceGeneratorPluginTest {
    /**
     * The rule gives each test a fresh directory that is deleted afterwards, so every test can
     * call newFolder("project") once without a clash.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void generatesSuitePerEntityThatCompiles() throws Exception {
        File projectDir = createProject(true);
        runGenerateSource(projectDir);

        // The output lands under generated/ followed by outputPackage as a path, which here is
        // demo.
        Path generated = projectDir.toPath().resolve("generated/demo");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(generated)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (String model : new String[]{"Book", "Author"}) {
            // Each model must yield exactly 17 files whose names start with the model name,
            // counted across all subfolders.
            assertEquals(17, files.stream().filter(file -> file.getFileName().toString().startsWith(model)).count());
            assertTrue(Files.exists(generated.resolve("rest/controller/" + model + "RestController.java")));
        }

        // pages只在List中
        assertTrue(read(generated, "rest/support/view/BookListView.java").contains("getPages()"));
        // The capitalised form is the one that accessors such as getPages or setPages would
        // contain.
        for (String other : new String[]{"rest/support/view/BookDetailView.java", "rest/support/param/BookSearchParam.java",
                "rest/support/param/BookSaveParam.java", "model/request/BookSaveRequest.java", "model/request/BookSearchRequest.java"}) {
            assertFalse(other, read(generated, other).contains("Pages"));
        }

        // reference字段变为<field>Id加上moreFields
        for (String referencing : new String[]{"rest/support/param/BookSaveParam.java", "rest/support/param/BookSearchParam.java"}) {
            String source = read(generated, referencing);
            assertTrue(source.contains("private String authorId;"));
            assertTrue(source.contains("private String authorName;"));
            assertTrue(source.contains("private Integer authorBirthYear;"));
            assertFalse(source.contains("Author author"));
        }
        assertTrue(read(generated, "model/request/BookSaveRequest.java").contains("setAuthorId(String authorId)"));

        // 没有@FieldSource的字段不出现
        for (Path file : files) {
            // A file is decoded as UTF-8 and its path is used as the failure message.
            assertFalse(file.toString(), new String(Files.readAllBytes(file), StandardCharsets.UTF_8).contains("internalNote"));
        }

        // 生成的代码(包括mock)与entity一起编译通过
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics, null, StandardCharsets.UTF_8)) {
            List<File> sources = files.stream().map(Path::toFile).collect(Collectors.toList());
            // The compile classpath is the test's own classpath plus the fixture's compiled
            // entities in build/classes/java/main, which the classes task produced before
            // generateSource.
            List<String> options = Arrays.asList("-d", temporaryFolder.newFolder("compiled").getPath(), "-classpath",
                    System.getProperty("java.class.path") + File.pathSeparator + new File(projectDir, "build/classes/java/main"));
            compiler.getTask(null, fileManager, diagnostics, options, null, fileManager.getJavaFileObjectsFromFiles(sources)).call();
        }
        List<Diagnostic<? extends JavaFileObject>> errors = diagnostics.getDiagnostics().stream()
                .filter(diagnostic -> diagnostic.getKind() == Diagnostic.Kind.ERROR).collect(Collectors.toList());
        // Only ERROR diagnostics fail the test, so warnings are ignored, and the error list
        // becomes the message.
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void alwaysCleanRemovesPreviousOutput() throws Exception {
        // Cleaning is off at first, and a stale file is planted in generated/ before any run.
        File projectDir = createProject(false);
        File stale = new File(projectDir, "generated/Stale.java");
        stale.getParentFile().mkdirs();
        stale.createNewFile();

        runGenerateSource(projectDir);
        // With alwaysClean false, the stale file has to survive the run.
        assertTrue(stale.exists());

        // The same project is reused, but its build.gradle is rewritten with alwaysClean = true.
        writeBuildFile(projectDir, true);
        runGenerateSource(projectDir);
        assertFalse(stale.exists());
    }

    @Test
    public void failedGenerationFailsTheBuild() throws Exception {
        File projectDir = createProject(false);
        // generated是文件而不是文件夹, 写入失败
        new File(projectDir, "generated").createNewFile();

        // Gradle exits with 1 when the build fails, so the task must turn a write failure into a
        // build failure.
        assertEquals(1, generateSource(projectDir));
    }

    private static String read(Path generated, String file) throws Exception {
        return new String(Files.readAllBytes(generated.resolve(file)), StandardCharsets.UTF_8);
    }

    private File createProject(boolean alwaysClean) throws Exception {
        File projectDir = temporaryFolder.newFolder("project");
        // This relative path resolves against the working directory, so the test must run from the
        // repository root.
        Path fixture = Paths.get("example/src/main/java");
        try (Stream<Path> walk = Files.walk(fixture)) {
            for (Path source : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path target = projectDir.toPath().resolve("src/main/java").resolve(fixture.relativize(source));
                Files.createDirectories(target.getParent());
                Files.copy(source, target);
            }
        }
        // A settings.gradle makes the temporary folder the build's root and fixes the project
        // name.
        Files.write(new File(projectDir, "settings.gradle").toPath(), "rootProject.name = 'fixture'\n".getBytes(StandardCharsets.UTF_8));
        writeBuildFile(projectDir, alwaysClean);
        return projectDir;
    }

    private void writeBuildFile(File projectDir, boolean alwaysClean) throws Exception {
        Properties metadata = new Properties();
        // The plugin-under-test metadata lists the built plugin's implementation classpath.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin-under-test-metadata.properties")) {
            metadata.load(in);
        }
        // Backslashes become forward slashes so Windows paths survive Groovy's single-quoted
        // strings. The quoted entries are joined into the argument list of files(...).
        String pluginClasspath = Arrays.stream(metadata.getProperty("implementation-classpath").split(File.pathSeparator))
                .map(entry -> "'" + entry.replace('\\', '/') + "'").collect(Collectors.joining(", "));
        // The same classpath goes on the buildscript to load the plugin and on compile so the
        // entities' annotations compile.
        String buildFile = "buildscript {\n"
                + "    dependencies {\n"
                + "        classpath files(" + pluginClasspath + ")\n"
                + "    }\n"
                + "}\n"
                + "apply plugin: 'java'\n"
                + "apply plugin: 'com.pellelio.cip.source-generator'\n"
                + "dependencies {\n"
                + "    compile files(" + pluginClasspath + ")\n"
                + "}\n"
                + "sourceGenerator {\n"
                + "    inputPackage = 'demo.model'\n"
                + "    outputPackage = 'demo'\n"
                + "    alwaysClean = " + alwaysClean + "\n"
                + "}\n";
        Files.write(new File(projectDir, "build.gradle").toPath(), buildFile.getBytes(StandardCharsets.UTF_8));
    }

    private static void runGenerateSource(File projectDir) throws Exception {
        // A successful generation must exit with 0.
        assertEquals(0, generateSource(projectDir));
    }

    private static int generateSource(File projectDir) throws Exception {
        // --no-daemon leaves no background Gradle process once the run ends. inheritIO sends the
        // build's output to the test's console.
        Process process = new ProcessBuilder("gradle", "--no-daemon", "generateSource")
                .directory(projectDir).inheritIO().start();
        return process.waitFor();
    }
}
