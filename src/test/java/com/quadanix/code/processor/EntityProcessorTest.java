/*
 * Runs the annotation processor end to end by compiling one in-memory source per test, with
 * optional -A options, through compile. compile writes classes and generated sources under the
 * temp directory and records every diagnostic in the shared collector. Each test then reads the
 * emitted .java files with generated, picks out field lines with fields, and searches warnings or
 * errors with messages. JUnit makes a new instance per test method by default, so dir and
 * diagnostics only hold what that test's compile produced.
 */
package com.quadanix.code.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Compiles small sources with javac in-process. The test class path is both class path and
 * processor path, so javac finds the processor through its META-INF/services entry, and Lombok
 * expands the generated classes in the same compile.
 */
class EntityProcessorTest {

    /**
     * Placed right after each package line so that test sources can use the annotations, Lombok
     * and collection types without qualifying them.
     */
    private static final String IMPORTS = "import com.quadanix.code.annotation.*;\nimport lombok.*;\nimport java.util.*;\n";

    /**
     * Warning fragment the tests look for: present after a compile with no options, absent after
     * one that passes defaultLombok options.
     */
    private static final String HINT = "可以在pom.xml添加以下信息";

    /**
     * compile creates classes and generated under this directory, so each test writes to its own
     * tree.
     */
    @TempDir
    Path dir;

    private final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();

    @Test
    void singleMappingCopiesModifiersFieldsAndDefaultsToGetterSetter() throws Exception {
        // With no FieldMapping, all four fields are expected: final and initializers are dropped
        // (private final long id = 1L becomes private long id;) while static and the generic type
        // are kept.
        assertTrue(compile("p.User", "package p;\n" + IMPORTS
                + "@ClassMapping(topic = \"dto\", className = \"UserDto\")\n"
                + "public final class User { private String name; protected List<Map<String, Integer>> scores;\n"
                + "  private final long id = 1L; public static final int MAX = 1; }"));
        String dto = generated("p/UserDto.java");
        // With no Lombok settings, Getter and Setter are added, and the class keeps the source's
        // public final modifiers.
        assertTrue(dto.contains("@Getter\n@Setter\npublic final class UserDto {"), dto);
        assertTrue(dto.contains("private String name;"), dto);
        assertTrue(dto.contains("private long id;") && dto.contains("public static int MAX;"), dto);
        assertTrue(dto.contains("protected List<Map<String, Integer>> scores;"), dto);
        assertTrue(messages(Diagnostic.Kind.WARNING).contains(HINT));
        // getScores exists only if Lombok expanded the generated class in the same compile, so
        // loading it from the classes directory proves that.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{dir.resolve("classes").toUri().toURL()})) {
            assertNotNull(loader.loadClass("p.UserDto").getMethod("getScores"));
        }
    }

    @Test
    void repeatedMappingsGiveOneClassPerTopicWithTheirOwnPackageAndLombok() throws Exception {
        // packageName moves only the dto class; the vo class, which names ToString, gets no Getter
        // or Setter.
        assertTrue(compile("p.User", "package p;\n" + IMPORTS
                + "@ClassMapping(topic = \"dto\", className = \"UserDto\", packageName = \"q.dto\")\n"
                + "@ClassMapping(topic = \"vo\", className = \"UserVo\", ToString = @ToString(includeFieldNames = false))\n"
                + "public class User { private String name; }"));
        String dto = generated("q/dto/UserDto.java");
        assertTrue(dto.startsWith("package q.dto;") && dto.contains("@Getter\n@Setter\npublic class UserDto {"), dto);
        assertFalse(dto.contains("ToString"), dto);
        String vo = generated("p/UserVo.java");
        // The annotation is printed with each member on its own indented line.
        assertTrue(vo.contains("@ToString(\n    includeFieldNames = false\n)\npublic class UserVo {"), vo);
        assertFalse(vo.contains("Getter") || vo.contains("Setter"), vo);
    }

    @Test
    void fieldMappingsIncludeRenameAndExcludePerTopic() throws Exception {
        assertTrue(compile("p.User", "package p;\n" + IMPORTS
                + "@ClassMapping(topic = \"dto\", className = \"UserDto\")\n"
                + "@ClassMapping(topic = \"vo\", className = \"UserVo\", includeAllFields = false)\n"
                + "public class User {\n"
                + "  @FieldMapping(topic = \"dto\", name = \"userName\") @FieldMapping(topic = \"vo\") private String name;\n"
                + "  @FieldMapping(topic = \"dto\", excluded = true) private String password;\n"
                + "  private int age;\n}"));
        // The dto class renames name to userName, drops password and keeps the plain age field;
        // the vo class, with includeAllFields = false, keeps only the field that has a vo
        // FieldMapping.
        assertEquals(List.of("private String userName;", "private int age;"), fields(generated("p/UserDto.java")));
        assertEquals(List.of("private String name;"), fields(generated("p/UserVo.java")));
    }

    @Test
    void optionsGiveDefaultPackageAndLombokPerTopic() throws Exception {
        // The defaultPackage.dto option applies to UserDto but not to OtherDto, which sets
        // packageName. The unknown Lombok class is left out, the vo class keeps its explicit
        // ToString instead of Data, and an option with no value must not break the compile.
        assertTrue(compile("p.User", "package p;\n" + IMPORTS
                        + "@ClassMapping(topic = \"dto\", className = \"UserDto\")\n"
                        + "@ClassMapping(topic = \"dto\", className = \"OtherDto\", packageName = \"r\")\n"
                        + "@ClassMapping(topic = \"vo\", className = \"UserVo\", ToString = @ToString)\n"
                        + "public class User { private String name; }",
                "-Aentitystruct.defaultPackage.dto=q.dto",
                "-Aentitystruct.defaultLombok.dto=lombok.Data,no.such.Missing",
                "-Aentitystruct.defaultLombok.vo=lombok.Data", "-Aentitystruct.defaultPackage.noValue"));
        String dto = generated("q/dto/UserDto.java");
        assertTrue(dto.contains("import lombok.Data;\n\n@Data\npublic class UserDto {"), dto);
        assertFalse(dto.contains("Missing"), dto);
        assertTrue(generated("r/OtherDto.java").contains("@Data\npublic class OtherDto {"));
        String vo = generated("p/UserVo.java");
        assertTrue(vo.contains("@ToString\npublic class UserVo {") && !vo.contains("Data"), vo);
        assertFalse(messages(Diagnostic.Kind.WARNING).contains(HINT));
    }

    @Test
    void nestedTypeGetsItsClassInTheOuterTypesPackage() throws Exception {
        // Both nested types get classes in the outer type's package p.sub.
        assertTrue(compile("p.sub.Outer", "package p.sub;\n" + IMPORTS
                + "public class Outer {\n"
                + "  @ClassMapping(topic = \"dto\", className = \"InnerDto\")\n"
                + "  public class Inner { private String name; }\n"
                + "  @ClassMapping(topic = \"vo\", className = \"NestedVo\")\n"
                + "  private static class Nested { private String name; }\n}"));
        assertTrue(generated("p/sub/InnerDto.java").contains("package p.sub;"));
        // Neither private nor static carries over, so NestedVo is package-private.
        assertTrue(generated("p/sub/NestedVo.java").contains("@Setter\nclass NestedVo {"));
    }

    @Test
    void twoMappingsWithOneQualifiedNameFailTheCompile() {
        // Both mappings resolve to p.Same, so writing the second file fails; the test expects call
        // to throw instead of returning false.
        assertThrows(RuntimeException.class, () -> compile("p.User", "package p;\n" + IMPORTS
                + "@ClassMapping(topic = \"dto\", className = \"Same\")\n"
                + "@ClassMapping(topic = \"vo\", className = \"Same\")\n"
                + "public class User { private String name; }"));
        // The failure is also reported as an error diagnostic containing this fragment.
        assertTrue(messages(Diagnostic.Kind.ERROR).contains("写入:"), messages(Diagnostic.Kind.ERROR));
    }

    /**
     * Returns call's result, which is true only if the compile had no errors. Options go after the
     * fixed arguments, so -A keys reach the processor.
     */
    private boolean compile(String className, String source, String... options) throws IOException {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        Path classes = Files.createDirectories(dir.resolve("classes"));
        Path sources = Files.createDirectories(dir.resolve("generated"));
        String classPath = System.getProperty("java.class.path");
        List<String> arguments = new ArrayList<>(List.of("-classpath", classPath, "-processorpath", classPath,
                "-d", classes.toString(), "-s", sources.toString()));
        arguments.addAll(List.of(options));
        JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///" + className.replace('.', '/') + ".java"),
                JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return source;
            }
        };
        // The null arguments mean extra output goes to System.err and the standard file manager is
        // used.
        return compiler.getTask(null, null, diagnostics, arguments, null, List.of(file)).call();
    }

    private String generated(String path) throws IOException {
        // path is relative to the -s directory, with the package as folders, for example
        // q/dto/UserDto.java.
        return Files.readString(dir.resolve("generated").resolve(path));
    }

    private String messages(Diagnostic.Kind kind) {
        // getMessage(null) uses the default locale; the result is an empty string when no
        // diagnostic of that kind was reported.
        return diagnostics.getDiagnostics().stream().filter(diagnostic -> diagnostic.getKind() == kind)
                .map(diagnostic -> diagnostic.getMessage(null)).collect(Collectors.joining("\n"));
    }

    private static List<String> fields(String source) {
        // Treats every trimmed line ending in ';' as a field, except package and import lines, and
        // keeps source order. Annotation lines such as @Getter don't end in ';', and an indented "
        // private int age;" becomes "private int age;".
        return Stream.of(source.split("\n")).map(String::trim).filter(line -> line.endsWith(";"))
                .filter(line -> !line.startsWith("package") && !line.startsWith("import")).collect(Collectors.toList());
    }
}
